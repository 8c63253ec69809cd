/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.utils;

/**
 * An index range of an array value, in its text form such as 1:3.
 */
public final class NumericRange {
    private final String range;

    public NumericRange(String range) {
        // The text is stored as given and never parsed or checked, unlike the Prosys SDK's range.
        this.range = range;
    }

    @Override
    public String toString() {
        return range;
    }
}
