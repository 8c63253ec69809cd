/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.builtintypes;

/**
 * An XML fragment as text.
 */
public final class XmlElement {
    private final String value;

    public XmlElement(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
