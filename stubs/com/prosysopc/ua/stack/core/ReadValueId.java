/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.QualifiedName;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;

/**
 * An attribute of a node to read.
 */
public class ReadValueId {
    private final NodeId nodeId;
    private final UnsignedInteger attributeId;
    private final String indexRange;
    private final QualifiedName dataEncoding;

    public ReadValueId(NodeId nodeId, UnsignedInteger attributeId, String indexRange, QualifiedName dataEncoding) {
        this.nodeId = nodeId;
        this.attributeId = attributeId;
        this.indexRange = indexRange;
        this.dataEncoding = dataEncoding;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public UnsignedInteger getAttributeId() {
        return attributeId;
    }

    public String getIndexRange() {
        return indexRange;
    }

    public QualifiedName getDataEncoding() {
        return dataEncoding;
    }
}
