/*
 * Holder for an image candidates list. The field and candidates() both hand back the very list
 * passed in, not a copy.
 */
package com.instagram.model.mediasize;

import java.util.List;

/** Test stand-in for the host's image candidates holder. */
public class ImmutablePandoImageInfo {
    public final List<?> candidates;

    public ImmutablePandoImageInfo(List<?> candidates) { this.candidates = candidates; }

    public List<?> candidates() { return candidates; }
}
