/*
 * Part of the stand-in for the Prosys OPC UA SDK, which no registry serves: the common part of its
 * 8 and 16 bit unsigned integers. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.builtintypes;

abstract class SmallUnsigned extends Number {
    private final int value;

    SmallUnsigned(int value, int bits) {
        if (value < 0 || value >= 1 << bits) {
            throw new NumberFormatException("Not an unsigned " + bits + " bit value: " + value);
        }
        this.value = value;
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
