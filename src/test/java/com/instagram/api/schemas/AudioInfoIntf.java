package com.instagram.api.schemas;

/** Test stand-in for the host's voice-note audio info. */
public interface AudioInfoIntf {
}
