/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.builtintypes;

import java.math.BigInteger;

/**
 * A 64 bit unsigned integer.
 */
public final class UnsignedLong extends Number {
    private final BigInteger value;

    public UnsignedLong(BigInteger value) {
        if (value.signum() < 0 || value.bitLength() > 64) {
            throw new NumberFormatException("Not an unsigned 64 bit value: " + value);
        }
        this.value = value;
    }

    public static UnsignedLong valueOf(String value) {
        return new UnsignedLong(new BigInteger(value));
    }

    public BigInteger bigIntegerValue() {
        return value;
    }

    @Override
    public int intValue() {
        return value.intValue();
    }

    @Override
    public long longValue() {
        return value.longValue();
    }

    @Override
    public float floatValue() {
        return value.floatValue();
    }

    @Override
    public double doubleValue() {
        return value.doubleValue();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
