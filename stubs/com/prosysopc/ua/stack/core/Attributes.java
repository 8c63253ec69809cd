/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;

/**
 * Attribute ids.
 */
public final class Attributes {
    /**
     * Only three ids are defined here, while the SDK's Attributes has one for every standard
     * attribute.
     */
    public static final UnsignedInteger NodeId = UnsignedInteger.valueOf(1);
    public static final UnsignedInteger Value = UnsignedInteger.valueOf(13);
    public static final UnsignedInteger UserExecutable = UnsignedInteger.valueOf(22);

    private Attributes() {
    }
}
