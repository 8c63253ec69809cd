/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.client;

import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.nodes.UaDataType;
import com.prosysopc.ua.nodes.UaNode;
import com.prosysopc.ua.nodes.UaVariable;
import com.prosysopc.ua.stack.builtintypes.DataValue;
import com.prosysopc.ua.stack.builtintypes.DateTime;
import com.prosysopc.ua.stack.builtintypes.LocalizedText;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.QualifiedName;
import com.prosysopc.ua.stack.builtintypes.UnsignedByte;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.builtintypes.UnsignedLong;
import com.prosysopc.ua.stack.builtintypes.UnsignedShort;
import com.prosysopc.ua.stack.builtintypes.Variant;
import com.prosysopc.ua.stack.builtintypes.XmlElement;
import com.prosysopc.ua.stack.core.AccessLevelType;
import com.prosysopc.ua.stack.core.ReadValueId;
import com.prosysopc.ua.stack.core.ReferenceDescription;
import com.prosysopc.ua.stack.core.TimestampsToReturn;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResult;
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription;

/**
 * The server's nodes, browsed and read through the client's session.
 */
public class AddressSpace {
    private static final AttributeId[] NODE_ATTRIBUTES = {AttributeId.NodeClass, AttributeId.BrowseName, AttributeId.DisplayName,
        AttributeId.DataType, AttributeId.AccessLevel, AttributeId.UserAccessLevel};

    private final UaClient client;
    private final Cache cache = new Cache();
    private final DataTypeConverter dataTypeConverter = new DataTypeConverter();

    AddressSpace(UaClient client) {
        this.client = client;
    }

    public Cache getCache() {
        return cache;
    }

    public DataTypeConverter getDataTypeConverter() {
        return dataTypeConverter;
    }

    /**
     * The nodes that the node's hierarchical references point at.
     */
    public List<ReferenceDescription> browse(NodeId nodeId) throws ServiceException, StatusException {
        OpcUaClient milo = client.client();
        BrowseDescription browse = new BrowseDescription(Milo.nodeId(nodeId), BrowseDirection.Forward, Identifiers.HierarchicalReferences,
                true, Unsigned.uint(0), Unsigned.uint(BrowseResultMask.All.getValue()));
        BrowseResult result = client.await(milo.browse(ViewDescription.builder().build(), Unsigned.uint(0), List.of(browse))).getResults()[0];
        List<ReferenceDescription> references = new ArrayList<>();
        while (true) {
            if (result.getStatusCode().isBad()) {
                throw new StatusException("Browse of " + nodeId + " failed", Milo.statusCode(result.getStatusCode()));
            }
            for (org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription reference : result.getReferences()) {
                // Only the target node id is carried over, although the mask asks for every field,
                // and targets that Milo cannot turn into a local NodeId (on another server, or in
                // a namespace missing from the table) are dropped; the Prosys SDK's browse hands
                // back each reference as the server sent it, with its reference type, names, node
                // class and type definition.
                reference.getNodeId().toNodeId(milo.getNamespaceTable())
                        .ifPresent(target -> references.add(new ReferenceDescription(Milo.nodeId(target))));
            }
            ByteString next = result.getContinuationPoint();
            if (next == null || next.isNull()) {
                return references;
            }
            result = client.await(milo.browseNext(false, List.of(next))).getResults()[0];
        }
    }

    /**
     * Reads the node's class and names, and for a variable its data type id and access levels.
     */
    public UaNode getNode(NodeId nodeId) throws ServiceException, AddressSpaceException {
        ReadValueId[] ids = new ReadValueId[NODE_ATTRIBUTES.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new ReadValueId(nodeId, UnsignedInteger.valueOf(NODE_ATTRIBUTES[i].id()), null, null);
        }
        DataValue[] values = client.read(cache.nodeMaxAge, TimestampsToReturn.Neither, ids);
        if (values[0].getStatusCode().isBad()) {
            throw new AddressSpaceException("Node " + nodeId + " not found: " + values[0].getStatusCode());
        }
        NodeClass nodeClass = NodeClass.from(((Number) values[0].getValue().getValue()).intValue());
        QualifiedName browseName = (QualifiedName) values[1].getValue().getValue();
        LocalizedText displayName = (LocalizedText) values[2].getValue().getValue();
        if (nodeClass != NodeClass.Variable) {
            return new UaNode(nodeId, nodeClass, browseName, displayName);
        }
        return new UaVariable(nodeId, browseName, displayName, (NodeId) values[3].getValue().getValue(),
                AccessLevelType.fromValue(((UnsignedByte) values[4].getValue().getValue()).intValue()),
                AccessLevelType.fromValue(((UnsignedByte) values[5].getValue().getValue()).intValue()));
    }

    public UaDataType getDataType(NodeId dataTypeId) throws ServiceException, AddressSpaceException {
        UaNode node = getNode(dataTypeId);
        return new UaDataType(dataTypeId, node.getBrowseName(), node.getDisplayName());
    }

    public static class Cache {
        private int maxQueueLength;
        private double nodeMaxAge;

        public void setMaxQueueLength(int maxQueueLength) {
            this.maxQueueLength = maxQueueLength;
        }

        /**
         * How old the attributes that getNode reads may be.
         */
        public void setNodeMaxAgeInMillis(int nodeMaxAge) {
            this.nodeMaxAge = nodeMaxAge;
        }
    }

    /**
     * Turns text into a value of a built-in data type.
     */
    public static class DataTypeConverter {
        /**
         * Numbers, booleans, GUIDs and names are parsed from their usual text; a DateTime is an
         * ISO-8601 instant such as 2024-01-01T10:00:00Z. Other types keep the text.
         */
        public Variant parseVariant(String text, UaDataType dataType) {
            Object id = dataType.getNodeId().getValue();
            int builtIn = dataType.getNodeId().getNamespaceIndex() == 0 && id instanceof UnsignedInteger ? ((UnsignedInteger) id).intValue() : 0;
            switch (builtIn) {
                case 1:
                    return new Variant(Boolean.valueOf(text));
                case 2:
                    return new Variant(Byte.valueOf(text));
                case 3:
                    return new Variant(UnsignedByte.valueOf(text));
                case 4:
                    return new Variant(Short.valueOf(text));
                case 5:
                    return new Variant(UnsignedShort.valueOf(text));
                case 6:
                    return new Variant(Integer.valueOf(text));
                case 7:
                    return new Variant(UnsignedInteger.valueOf(text));
                case 8:
                    return new Variant(Long.valueOf(text));
                case 9:
                    return new Variant(UnsignedLong.valueOf(text));
                case 10:
                    return new Variant(Float.valueOf(text));
                case 11:
                    return new Variant(Double.valueOf(text));
                case 13:
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(Instant.parse(text).toEpochMilli());
                    return new Variant(new DateTime(calendar));
                case 14:
                    return new Variant(UUID.fromString(text));
                case 16:
                    return new Variant(new XmlElement(text));
                case 20:
                    return new Variant(new QualifiedName(text));
                case 21:
                    return new Variant(new LocalizedText(text));
                default:
                    return new Variant(text);
            }
        }
    }
}
