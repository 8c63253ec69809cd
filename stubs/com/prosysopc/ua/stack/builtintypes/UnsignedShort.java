/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.builtintypes;

/**
 * A 16 bit unsigned integer.
 */
public final class UnsignedShort extends SmallUnsigned {
    public UnsignedShort(int value) {
        super(value, 16);
    }

    public static UnsignedShort valueOf(String value) {
        return new UnsignedShort(Integer.parseInt(value));
    }
}
