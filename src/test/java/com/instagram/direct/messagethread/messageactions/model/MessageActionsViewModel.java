package com.instagram.direct.messagethread.messageactions.model;

import android.content.Context;

import java.util.List;

/** Test stand-in for the host's DM long-press menu, built from its rows. */
public class MessageActionsViewModel {
    public final List<Object> rows;

    public MessageActionsViewModel(List<Object> rows) { this.rows = rows; }

    public static MessageActionsViewModel of(Context context, List<Object> rows) {
        return new MessageActionsViewModel(rows);
    }
}
