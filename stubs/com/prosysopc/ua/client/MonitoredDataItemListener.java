/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.client;

import com.prosysopc.ua.stack.builtintypes.DataValue;

/**
 * Gets each change of a monitored value; the first has no previous value.
 */
public interface MonitoredDataItemListener {
    void onDataChange(MonitoredDataItem sender, DataValue prevValue, DataValue value);
}
