/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.utils;

import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;

import org.eclipse.milo.opcua.stack.core.AttributeId;

public final class AttributesUtil {
    private AttributesUtil() {
    }

    /**
     * The attribute's name, such as NodeId for 1.
     */
    public static String toString(UnsignedInteger attributeId) {
        return AttributeId.from(attributeId.intValue()).map(Enum::name).orElse(attributeId.toString());
    }
}
