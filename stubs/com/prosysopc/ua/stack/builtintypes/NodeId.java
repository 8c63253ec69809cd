/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.builtintypes;

import java.util.Base64;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.milo.opcua.stack.core.types.enumerated.IdType;

/**
 * A node's id: a namespace index with a numeric (UnsignedInteger), string, GUID (UUID) or opaque
 * (byte[]) identifier.
 */
public final class NodeId {
    private final int namespaceIndex;
    private final Object value;

    public NodeId(int namespaceIndex, Object value) {
        if (!(value instanceof UnsignedInteger || value instanceof String || value instanceof UUID || value instanceof byte[])) {
            throw new IllegalArgumentException("Not a node identifier: " + value);
        }
        this.namespaceIndex = namespaceIndex;
        this.value = value;
    }

    public int getNamespaceIndex() {
        return namespaceIndex;
    }

    public Object getValue() {
        return value;
    }

    public IdType getIdType() {
        if (value instanceof UnsignedInteger) {
            return IdType.Numeric;
        }
        return value instanceof String ? IdType.String : value instanceof UUID ? IdType.Guid : IdType.Opaque;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeId && ((NodeId) o).namespaceIndex == namespaceIndex && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespaceIndex, toString());
    }

    /**
     * The usual text form, such as ns=2;s=Name or i=85.
     */
    @Override
    public String toString() {
        String kind = getIdType() == IdType.Numeric ? "i" : getIdType() == IdType.String ? "s" : getIdType() == IdType.Guid ? "g" : "b";
        String id = value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : value.toString();
        return (namespaceIndex == 0 ? "" : "ns=" + namespaceIndex + ";") + kind + "=" + id;
    }
}
