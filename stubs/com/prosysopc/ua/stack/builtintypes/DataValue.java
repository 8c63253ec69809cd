/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.builtintypes;

/**
 * A value with its status and source timestamp.
 */
public final class DataValue {
    /**
     * No server timestamp or picoseconds are kept here, unlike the stack's DataValue, which
     * carries both.
     */
    private final Variant value;
    private final StatusCode statusCode;
    private final DateTime sourceTimestamp;

    public DataValue(Variant value, StatusCode statusCode, DateTime sourceTimestamp) {
        this.value = value;
        this.statusCode = statusCode;
        this.sourceTimestamp = sourceTimestamp;
    }

    public Variant getValue() {
        return value;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public DateTime getSourceTimestamp() {
        return sourceTimestamp;
    }

    @Override
    public String toString() {
        return value + " " + statusCode + " " + sourceTimestamp;
    }
}
