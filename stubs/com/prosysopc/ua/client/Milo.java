/*
 * Part of the stand-in for the Prosys OPC UA SDK, which no registry serves: converts its types to
 * Eclipse Milo's and back. See README, "Stand-ins".
 */
package com.prosysopc.ua.client;

import com.prosysopc.ua.stack.builtintypes.DataValue;
import com.prosysopc.ua.stack.builtintypes.DateTime;
import com.prosysopc.ua.stack.builtintypes.LocalizedText;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.QualifiedName;
import com.prosysopc.ua.stack.builtintypes.StatusCode;
import com.prosysopc.ua.stack.builtintypes.UnsignedByte;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.builtintypes.UnsignedLong;
import com.prosysopc.ua.stack.builtintypes.UnsignedShort;
import com.prosysopc.ua.stack.builtintypes.Variant;
import com.prosysopc.ua.stack.builtintypes.XmlElement;
import com.prosysopc.ua.stack.core.ContentFilterElement;
import com.prosysopc.ua.stack.core.ElementOperand;
import com.prosysopc.ua.stack.core.EventFilter;
import com.prosysopc.ua.stack.core.FilterOperand;
import com.prosysopc.ua.stack.core.LiteralOperand;
import com.prosysopc.ua.stack.core.SimpleAttributeOperand;
import com.prosysopc.ua.stack.core.TimestampsToReturn;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Function;

import org.eclipse.milo.opcua.stack.core.serialization.SerializationContext;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.FilterOperator;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;

final class Milo {
    private Milo() {
    }

    static org.eclipse.milo.opcua.stack.core.types.builtin.NodeId nodeId(NodeId id) {
        Object value = id.getValue();
        UShort namespace = Unsigned.ushort(id.getNamespaceIndex());
        if (value instanceof UnsignedInteger) {
            return new org.eclipse.milo.opcua.stack.core.types.builtin.NodeId(namespace, Unsigned.uint(((UnsignedInteger) value).getValue()));
        }
        if (value instanceof UUID) {
            return new org.eclipse.milo.opcua.stack.core.types.builtin.NodeId(namespace, (UUID) value);
        }
        if (value instanceof byte[]) {
            return new org.eclipse.milo.opcua.stack.core.types.builtin.NodeId(namespace, ByteString.of((byte[]) value));
        }
        return new org.eclipse.milo.opcua.stack.core.types.builtin.NodeId(namespace, (String) value);
    }

    static NodeId nodeId(org.eclipse.milo.opcua.stack.core.types.builtin.NodeId id) {
        Object value = id.getIdentifier();
        if (value instanceof UInteger) {
            value = UnsignedInteger.valueOf(((UInteger) value).longValue());
        } else if (value instanceof ByteString) {
            value = ((ByteString) value).bytesOrEmpty();
        }
        return new NodeId(id.getNamespaceIndex().intValue(), value);
    }

    static ReadValueId readValueId(com.prosysopc.ua.stack.core.ReadValueId id) {
        return new ReadValueId(nodeId(id.getNodeId()), Unsigned.uint(id.getAttributeId().getValue()), id.getIndexRange(),
                id.getDataEncoding() == null ? org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName.NULL_VALUE
                        : qualifiedName(id.getDataEncoding()));
    }

    static org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName qualifiedName(QualifiedName name) {
        return new org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName(name.getNamespaceIndex(), name.getName());
    }

    static org.eclipse.milo.opcua.stack.core.types.builtin.DateTime dateTime(DateTime time) {
        return time == null ? null : new org.eclipse.milo.opcua.stack.core.types.builtin.DateTime(time.getValue());
    }

    static org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn timestamps(TimestampsToReturn timestamps) {
        return org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn.valueOf(timestamps.name());
    }

    static StatusCode statusCode(org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode code) {
        return new StatusCode(code == null ? 0 : code.getValue());
    }

    static DataValue dataValue(org.eclipse.milo.opcua.stack.core.types.builtin.DataValue value) {
        org.eclipse.milo.opcua.stack.core.types.builtin.DateTime source = value.getSourceTime();
        return new DataValue(variant(value.getValue()), statusCode(value.getStatusCode()),
                source == null ? null : new DateTime(source.getUtcTime()));
    }

    static Variant variant(org.eclipse.milo.opcua.stack.core.types.builtin.Variant variant) {
        return new Variant(map(variant.getValue(), Milo::fromMilo));
    }

    static Variant[] variants(org.eclipse.milo.opcua.stack.core.types.builtin.Variant[] variants) {
        return Arrays.stream(variants).map(Milo::variant).toArray(Variant[]::new);
    }

    /**
     * A Variant, or a plain value, to Milo's Variant; byte[] is a ByteString.
     */
    static org.eclipse.milo.opcua.stack.core.types.builtin.Variant variant(Object value) {
        Object plain = value instanceof Variant ? ((Variant) value).getValue() : value;
        return new org.eclipse.milo.opcua.stack.core.types.builtin.Variant(map(plain, Milo::toMilo));
    }

    /**
     * Converts a value, or each element of an array of values.
     */
    private static Object map(Object value, Function<Object, Object> convert) {
        if (value == null || !value.getClass().isArray() || value instanceof byte[]) {
            return convert.apply(value);
        }
        int length = Array.getLength(value);
        Object[] converted = new Object[length];
        for (int i = 0; i < length; i++) {
            converted[i] = map(Array.get(value, i), convert);
        }
        Class<?> type = length > 0 && converted[0] != null ? converted[0].getClass() : value.getClass().getComponentType();
        Object array = Array.newInstance(type.isPrimitive() ? Object.class : type, length);
        System.arraycopy(converted, 0, array, 0, length);
        return array;
    }

    private static Object fromMilo(Object value) {
        if (value instanceof UByte) {
            return new UnsignedByte(((UByte) value).intValue());
        } else if (value instanceof UShort) {
            return new UnsignedShort(((UShort) value).intValue());
        } else if (value instanceof UInteger) {
            return UnsignedInteger.valueOf(((UInteger) value).longValue());
        } else if (value instanceof ULong) {
            return new UnsignedLong(((ULong) value).toBigInteger());
        } else if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.DateTime) {
            return new DateTime(((org.eclipse.milo.opcua.stack.core.types.builtin.DateTime) value).getUtcTime());
        } else if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText) {
            org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText text =
                    (org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText) value;
            return new LocalizedText(text.getText(), text.getLocale());
        } else if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName) {
            org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName name =
                    (org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName) value;
            return new QualifiedName(name.getNamespaceIndex().intValue(), name.getName());
        } else if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.NodeId) {
            return nodeId((org.eclipse.milo.opcua.stack.core.types.builtin.NodeId) value);
        } else if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode) {
            return statusCode((org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode) value);
        } else if (value instanceof ByteString) {
            return ((ByteString) value).bytesOrEmpty();
        } else if (value instanceof org.eclipse.milo.opcua.stack.core.types.builtin.XmlElement) {
            return new XmlElement(((org.eclipse.milo.opcua.stack.core.types.builtin.XmlElement) value).getFragment());
        }
        return value;
    }

    private static Object toMilo(Object value) {
        if (value instanceof UnsignedByte) {
            return Unsigned.ubyte(((UnsignedByte) value).intValue());
        } else if (value instanceof UnsignedShort) {
            return Unsigned.ushort(((UnsignedShort) value).intValue());
        } else if (value instanceof UnsignedInteger) {
            return Unsigned.uint(((UnsignedInteger) value).getValue());
        } else if (value instanceof UnsignedLong) {
            return ULong.valueOf(((UnsignedLong) value).bigIntegerValue());
        } else if (value instanceof DateTime) {
            return dateTime((DateTime) value);
        } else if (value instanceof LocalizedText) {
            return new org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText(((LocalizedText) value).getLocale(),
                    ((LocalizedText) value).getText());
        } else if (value instanceof QualifiedName) {
            return qualifiedName((QualifiedName) value);
        } else if (value instanceof NodeId) {
            return nodeId((NodeId) value);
        } else if (value instanceof byte[]) {
            return ByteString.of((byte[]) value);
        } else if (value instanceof XmlElement) {
            return new org.eclipse.milo.opcua.stack.core.types.builtin.XmlElement(value.toString());
        }
        return value;
    }

    static org.eclipse.milo.opcua.stack.core.types.structured.EventFilter eventFilter(EventFilter filter, SerializationContext context) {
        ContentFilterElement[] elements = filter.getWhereClause() == null ? new ContentFilterElement[0] : filter.getWhereClause().getElements();
        org.eclipse.milo.opcua.stack.core.types.structured.ContentFilter where = new org.eclipse.milo.opcua.stack.core.types.structured.ContentFilter(
                Arrays.stream(elements).map(e -> element(e, context))
                        .toArray(org.eclipse.milo.opcua.stack.core.types.structured.ContentFilterElement[]::new));
        return new org.eclipse.milo.opcua.stack.core.types.structured.EventFilter(Arrays.stream(filter.getSelectClauses())
                .map(Milo::operand).toArray(org.eclipse.milo.opcua.stack.core.types.structured.SimpleAttributeOperand[]::new), where);
    }

    private static org.eclipse.milo.opcua.stack.core.types.structured.ContentFilterElement element(ContentFilterElement element,
            SerializationContext context) {
        ExtensionObject[] operands = new ExtensionObject[element.getFilterOperands().length];
        for (int i = 0; i < operands.length; i++) {
            FilterOperand operand = element.getFilterOperands()[i];
            org.eclipse.milo.opcua.stack.core.serialization.UaStructure structure;
            if (operand instanceof LiteralOperand) {
                structure = new org.eclipse.milo.opcua.stack.core.types.structured.LiteralOperand(
                        variant(((LiteralOperand) operand).getValue()));
            } else if (operand instanceof ElementOperand) {
                structure = new org.eclipse.milo.opcua.stack.core.types.structured.ElementOperand(
                        Unsigned.uint(((ElementOperand) operand).getIndex().getValue()));
            } else {
                structure = operand((SimpleAttributeOperand) operand);
            }
            operands[i] = ExtensionObject.encode(context, structure);
        }
        return new org.eclipse.milo.opcua.stack.core.types.structured.ContentFilterElement(
                FilterOperator.valueOf(element.getFilterOperator().name()), operands);
    }

    private static org.eclipse.milo.opcua.stack.core.types.structured.SimpleAttributeOperand operand(SimpleAttributeOperand operand) {
        QualifiedName[] path = operand.getBrowsePath();
        return new org.eclipse.milo.opcua.stack.core.types.structured.SimpleAttributeOperand(nodeId(operand.getTypeDefinitionId()),
                path == null ? new org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName[0]
                        : Arrays.stream(path).map(Milo::qualifiedName).toArray(org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName[]::new),
                Unsigned.uint(operand.getAttributeId().getValue()), operand.getIndexRange());
    }
}
