/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.builtintypes;

/**
 * A 32 bit unsigned integer.
 */
public final class UnsignedInteger extends Number {
    private final long value;

    /**
     * The constructor is private in this stub, so values come only from the factories, while the
     * stack's UnsignedInteger also has public constructors.
     */
    private UnsignedInteger(long value) {
        if (value < 0 || value > 0xFFFFFFFFL) {
            throw new NumberFormatException("Not an unsigned 32 bit value: " + value);
        }
        this.value = value;
    }

    public static UnsignedInteger valueOf(long value) {
        return new UnsignedInteger(value);
    }

    public static UnsignedInteger valueOf(String value) {
        return new UnsignedInteger(Long.parseLong(value));
    }

    /**
     * The int's bits read as unsigned: -1 gives 4294967295.
     */
    public static UnsignedInteger getFromBits(int bits) {
        return new UnsignedInteger(bits & 0xFFFFFFFFL);
    }

    public long getValue() {
        return value;
    }

    @Override
    public int intValue() {
        return (int) value;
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
    public boolean equals(Object o) {
        return o instanceof UnsignedInteger && ((UnsignedInteger) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
