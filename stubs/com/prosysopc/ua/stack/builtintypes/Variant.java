/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.builtintypes;

import java.util.Arrays;

/**
 * A value of any of the built-in types, or an array of one of them; empty when it holds null.
 */
public final class Variant {
    private final Object value;

    public Variant(Object value) {
        this.value = value instanceof Variant ? ((Variant) value).value : value;
    }

    public Object getValue() {
        return value;
    }

    public boolean isEmpty() {
        return value == null;
    }

    /**
     * The class of the value, or of its elements for an array.
     */
    public Class<?> getCompositeClass() {
        if (value == null) {
            return null;
        }
        return value.getClass().isArray() ? value.getClass().getComponentType() : value.getClass();
    }

    public boolean isNumber() {
        return value instanceof Number;
    }

    public Number toNumber() {
        return (Number) value;
    }

    /**
     * An array is written as [a, b, c].
     */
    @Override
    public String toString() {
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        if (value instanceof byte[]) {
            return Arrays.toString((byte[]) value);
        }
        return String.valueOf(value);
    }
}
