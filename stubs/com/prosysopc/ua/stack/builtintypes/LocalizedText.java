/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.builtintypes;

/**
 * A text with its locale, which may be null.
 */
public final class LocalizedText {
    private final String text;
    private final String locale;

    public LocalizedText(String text) {
        this(text, null);
    }

    public LocalizedText(String text, String locale) {
        this.text = text;
        this.locale = locale;
    }

    public String getText() {
        return text;
    }

    public String getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return locale == null ? String.valueOf(text) : "(" + locale + ") " + text;
    }
}
