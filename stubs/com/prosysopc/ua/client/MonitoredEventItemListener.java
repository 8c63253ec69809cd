/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.client;

import com.prosysopc.ua.stack.builtintypes.Variant;

/**
 * Gets each event, as the values of the event filter's select clauses.
 */
public interface MonitoredEventItemListener {
    void onEvent(MonitoredEventItem sender, Variant[] eventFields);
}
