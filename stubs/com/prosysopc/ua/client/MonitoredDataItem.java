/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.client;

import com.prosysopc.ua.stack.builtintypes.DataValue;
import com.prosysopc.ua.stack.builtintypes.NodeId;

import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoringParameters;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;

/**
 * Watches the value of a node; the sampling interval is the subscription's publishing interval
 * unless set.
 */
public class MonitoredDataItem extends MonitoredItem {
    private double samplingInterval = -1;
    private MonitoredDataItemListener dataChangeListener;
    private DataValue previous;

    public MonitoredDataItem(NodeId nodeId) {
        super(nodeId);
    }

    public void setSamplingInterval(double interval, TimeUnit unit) {
        samplingInterval = interval * unit.toNanos(1) / 1_000_000d;
    }

    public void setDataChangeListener(MonitoredDataItemListener dataChangeListener) {
        this.dataChangeListener = dataChangeListener;
    }

    @Override
    MonitoredItemCreateRequest createRequest(OpcUaClient client, UInteger clientHandle) {
        return new MonitoredItemCreateRequest(new ReadValueId(Milo.nodeId(getNodeId()), AttributeId.Value.uid(), null,
                QualifiedName.NULL_VALUE), MonitoringMode.Reporting,
                new MonitoringParameters(clientHandle, samplingInterval, null, Unsigned.uint(10), true));
    }

    @Override
    void created(UaMonitoredItem item) {
        item.setValueConsumer(value -> {
            DataValue current = Milo.dataValue(value);
            DataValue before = previous;
            previous = current;
            if (dataChangeListener != null) {
                dataChangeListener.onDataChange(this, before, current);
            }
        });
    }
}
