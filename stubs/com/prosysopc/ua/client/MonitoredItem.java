/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.client;

import com.prosysopc.ua.MonitoredItemBase;
import com.prosysopc.ua.stack.builtintypes.NodeId;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateRequest;

/**
 * An item that a subscription creates on the server.
 */
public abstract class MonitoredItem extends MonitoredItemBase {
    protected MonitoredItem(NodeId nodeId) {
        super(nodeId);
    }

    abstract MonitoredItemCreateRequest createRequest(OpcUaClient client, UInteger clientHandle);

    /**
     * Hands the notifications of the created item to the listener.
     */
    abstract void created(UaMonitoredItem item);
}
