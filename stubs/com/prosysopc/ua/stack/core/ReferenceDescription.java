/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.NodeId;

/**
 * A reference found by browsing: the node it points at.
 */
public class ReferenceDescription {
    private final NodeId nodeId;

    public ReferenceDescription(NodeId nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Returns a NodeId, whereas the Prosys SDK's getter returns an ExpandedNodeId.
     */
    public NodeId getNodeId() {
        return nodeId;
    }
}
