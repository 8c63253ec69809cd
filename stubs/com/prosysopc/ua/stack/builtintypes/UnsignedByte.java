/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.builtintypes;

/**
 * An 8 bit unsigned integer.
 */
public final class UnsignedByte extends SmallUnsigned {
    public UnsignedByte(int value) {
        super(value, 8);
    }

    public static UnsignedByte valueOf(String value) {
        return new UnsignedByte(Integer.parseInt(value));
    }
}
