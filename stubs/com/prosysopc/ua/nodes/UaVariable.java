/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.nodes;

import com.prosysopc.ua.stack.builtintypes.LocalizedText;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.QualifiedName;
import com.prosysopc.ua.stack.core.AccessLevelType;

import java.util.EnumSet;

import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;

/**
 * A variable node: its data type (looked up on demand) and access levels.
 */
public class UaVariable extends UaNode {
    private final NodeId dataTypeId;
    private final EnumSet<AccessLevelType> accessLevel;
    private final EnumSet<AccessLevelType> userAccessLevel;
    private UaDataType dataType;

    public UaVariable(NodeId nodeId, QualifiedName browseName, LocalizedText displayName, NodeId dataTypeId,
            EnumSet<AccessLevelType> accessLevel, EnumSet<AccessLevelType> userAccessLevel) {
        super(nodeId, NodeClass.Variable, browseName, displayName);
        this.dataTypeId = dataTypeId;
        this.accessLevel = accessLevel;
        this.userAccessLevel = userAccessLevel;
    }

    public NodeId getDataTypeId() {
        return dataTypeId;
    }

    public UaDataType getDataType() {
        return dataType;
    }

    public void setDataType(UaDataType dataType) {
        this.dataType = dataType;
    }

    public EnumSet<AccessLevelType> getAccessLevel() {
        return accessLevel;
    }

    public EnumSet<AccessLevelType> getUserAccessLevel() {
        return userAccessLevel;
    }
}
