package com.instagram.direct.messagethread.interaction.longpressaction;

/** Test stand-in for a row of the host's DM long-press menu. */
public class LongPressActionData {
    public enum Action { FORWARD, COPY_TEXT }

    public final Action action;
    public final Integer icon;
    public final String label;

    public LongPressActionData(Object a, Object b, Action action, Object d, Object e, Integer icon,
                               Object g, String label, Object i, Object j, Object k) {
        this.action = action;
        this.icon = icon;
        this.label = label;
    }
}
