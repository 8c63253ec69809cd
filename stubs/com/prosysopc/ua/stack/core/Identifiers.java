/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;

/**
 * Node ids of the standard address space, taken from Milo's list.
 */
public final class Identifiers {
    public static final NodeId BaseEventType = of(org.eclipse.milo.opcua.stack.core.Identifiers.BaseEventType);
    public static final NodeId ConditionType = of(org.eclipse.milo.opcua.stack.core.Identifiers.ConditionType);
    public static final NodeId AggregateFunction_Average = of(org.eclipse.milo.opcua.stack.core.Identifiers.AggregateFunction_Average);
    public static final NodeId AggregateFunction_Count = of(org.eclipse.milo.opcua.stack.core.Identifiers.AggregateFunction_Count);
    public static final NodeId AggregateFunction_Delta = of(org.eclipse.milo.opcua.stack.core.Identifiers.AggregateFunction_Delta);
    public static final NodeId AggregateFunction_End = of(org.eclipse.milo.opcua.stack.core.Identifiers.AggregateFunction_End);
    public static final NodeId AggregateFunction_Maximum = of(org.eclipse.milo.opcua.stack.core.Identifiers.AggregateFunction_Maximum);
    public static final NodeId AggregateFunction_MaximumActualTime =
            of(org.eclipse.milo.opcua.stack.core.Identifiers.AggregateFunction_MaximumActualTime);
    public static final NodeId AggregateFunction_Minimum = of(org.eclipse.milo.opcua.stack.core.Identifiers.AggregateFunction_Minimum);
    public static final NodeId AggregateFunction_MinimumActualTime =
            of(org.eclipse.milo.opcua.stack.core.Identifiers.AggregateFunction_MinimumActualTime);
    public static final NodeId AggregateFunction_Range = of(org.eclipse.milo.opcua.stack.core.Identifiers.AggregateFunction_Range);
    public static final NodeId AggregateFunction_Start = of(org.eclipse.milo.opcua.stack.core.Identifiers.AggregateFunction_Start);
    public static final NodeId AggregateFunction_WorstQuality =
            of(org.eclipse.milo.opcua.stack.core.Identifiers.AggregateFunction_WorstQuality);

    private Identifiers() {
    }

    /**
     * The Prosys SDK's Identifiers lists every standard node id, but this stub has only these.
     * Each one is rebuilt in namespace 0 from Milo's numeric id.
     */
    private static NodeId of(org.eclipse.milo.opcua.stack.core.types.builtin.NodeId id) {
        return new NodeId(0, UnsignedInteger.valueOf(((Number) id.getIdentifier()).longValue()));
    }
}
