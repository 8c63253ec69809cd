/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.nodes;

import com.prosysopc.ua.stack.builtintypes.LocalizedText;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.QualifiedName;

import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;

/**
 * A data type node.
 */
public class UaDataType extends UaNode {
    public UaDataType(NodeId nodeId, QualifiedName browseName, LocalizedText displayName) {
        super(nodeId, NodeClass.DataType, browseName, displayName);
    }
}
