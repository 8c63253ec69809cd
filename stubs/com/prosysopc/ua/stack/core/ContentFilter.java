/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.core;

/**
 * A where clause; element 0 is evaluated.
 */
public class ContentFilter {
    private final ContentFilterElement[] elements;

    public ContentFilter(ContentFilterElement[] elements) {
        this.elements = elements;
    }

    public ContentFilterElement[] getElements() {
        return elements;
    }
}
