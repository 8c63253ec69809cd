/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.client;

import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.core.EventFilter;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoringParameters;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;

/**
 * Watches the events that a node notifies, filtered and selected by an event filter.
 */
public class MonitoredEventItem extends MonitoredItem {
    private final EventFilter filter;
    private MonitoredEventItemListener eventListener;

    public MonitoredEventItem(NodeId nodeId, EventFilter filter) {
        super(nodeId);
        this.filter = filter;
    }

    public void setEventListener(MonitoredEventItemListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    MonitoredItemCreateRequest createRequest(OpcUaClient client, UInteger clientHandle) {
        ExtensionObject encodedFilter = ExtensionObject.encode(client.getStaticSerializationContext(),
                Milo.eventFilter(filter, client.getStaticSerializationContext()));
        return new MonitoredItemCreateRequest(new ReadValueId(Milo.nodeId(getNodeId()), AttributeId.EventNotifier.uid(), null,
                QualifiedName.NULL_VALUE), MonitoringMode.Reporting,
                new MonitoringParameters(clientHandle, 0d, encodedFilter, Unsigned.uint(100), true));
    }

    @Override
    void created(UaMonitoredItem item) {
        item.setEventConsumer(values -> {
            if (eventListener != null) {
                eventListener.onEvent(this, Milo.variants(values));
            }
        });
    }
}
