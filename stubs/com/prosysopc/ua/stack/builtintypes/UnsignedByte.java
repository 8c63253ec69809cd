/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.builtintypes;

/**
 * An 8 bit unsigned integer.
 */
public final class UnsignedByte extends Number {
    private final int value;

    public UnsignedByte(int value) {
        if (value < 0 || value >= 1 << 8) {
            throw new NumberFormatException("Not an unsigned 8 bit value: " + value);
        }
        this.value = value;
    }

    public static UnsignedByte valueOf(String value) {
        return new UnsignedByte(Integer.parseInt(value));
    }

    @Override
    public int intValue() {
        return value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
