/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;

/**
 * Refers to another element of the same content filter by its index.
 */
public class ElementOperand extends FilterOperand {
    private final UnsignedInteger index;

    public ElementOperand(UnsignedInteger index) {
        this.index = index;
    }

    public UnsignedInteger getIndex() {
        return index;
    }
}
