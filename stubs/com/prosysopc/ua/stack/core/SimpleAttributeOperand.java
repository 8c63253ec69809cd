/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.QualifiedName;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;

/**
 * An attribute of a node reached by a browse path from an event type.
 */
public class SimpleAttributeOperand extends FilterOperand {
    private final NodeId typeDefinitionId;
    private final QualifiedName[] browsePath;
    private final UnsignedInteger attributeId;
    private final String indexRange;

    public SimpleAttributeOperand(NodeId typeDefinitionId, QualifiedName[] browsePath, UnsignedInteger attributeId,
            String indexRange) {
        this.typeDefinitionId = typeDefinitionId;
        this.browsePath = browsePath;
        this.attributeId = attributeId;
        this.indexRange = indexRange;
    }

    public NodeId getTypeDefinitionId() {
        return typeDefinitionId;
    }

    public QualifiedName[] getBrowsePath() {
        return browsePath;
    }

    public UnsignedInteger getAttributeId() {
        return attributeId;
    }

    public String getIndexRange() {
        return indexRange;
    }
}
