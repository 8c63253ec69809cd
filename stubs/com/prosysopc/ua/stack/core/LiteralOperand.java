/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.Variant;

/**
 * A constant value.
 */
public class LiteralOperand extends FilterOperand {
    private final Variant value;

    public LiteralOperand(Variant value) {
        this.value = value;
    }

    public Variant getValue() {
        return value;
    }
}
