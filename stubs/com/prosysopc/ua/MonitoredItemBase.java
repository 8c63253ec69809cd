/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua;

import com.prosysopc.ua.stack.builtintypes.NodeId;

/**
 * An item of a subscription: the node it watches.
 */
public abstract class MonitoredItemBase {
    private final NodeId nodeId;

    protected MonitoredItemBase(NodeId nodeId) {
        this.nodeId = nodeId;
    }

    public NodeId getNodeId() {
        return nodeId;
    }
}
