package de.lanritro.integration.adapter.amqp.util;

import com.google.common.base.Strings;
import com.swiftmq.amqp.v100.generated.messaging.message_format.AmqpValue;
import com.swiftmq.amqp.v100.generated.messaging.message_format.Header;
import com.swiftmq.amqp.v100.messaging.AMQPMessage;
import com.swiftmq.amqp.v100.types.AMQPBinary;
import com.swiftmq.amqp.v100.types.AMQPDecimal128;
import com.swiftmq.amqp.v100.types.AMQPType;
import com.swiftmq.amqp.v100.types.AMQPUnsignedLong;

import de.lanritro.integration.adapter.amqp.beans.AmqpX4GlobalMessage;
import de.lanritro.integration.adapter.amqp.beans.AmqpX4Message;
import de.lanritro.integration.adapter.amqp.beans.AmqpX4MessageElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class does the main job of translating AMQPX4 messages types to common
 * java native types and vice versa. It build, validates and translates AMQP
 * messages.
 * 
 */
public class AmqpMessageTranslator {

	private static final Logger LOGGER = LoggerFactory.getLogger(AmqpMessageTranslator.class);

	private static final String BINARY = "BINARY";
	private static final String CHAR = "CHAR";
	private static final String DECIMAL128 = "DECIMAL128";
	private static final String LIST = "LIST";
	private static final String MAP = "MAP";
	private static final String STRING = "STRING";
	private static final String TIMESTAMP = "TIMESTAMP";
	private static final String ULONG = "ULONG";

	private AmqpMessageTranslator() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * This method builds an AMQPMessage from an AmqpX4Message and the given header
	 * parameters.
	 * 
	 * @param amqpX4InputMessage
	 *            Input message to be send.
	 * @param durable
	 *            Optional message durable parameter.
	 * @param priority
	 *            Optional message priority parameter.
	 * @param expirationTime
	 *            Optional message expiration time parameter.
	 * @return AMQPMessage to be send
	 */
	public static AMQPMessage createMessage(AmqpX4Message amqpX4InputMessage, Boolean durable, Integer priority,
			Integer expirationTime) {
		AMQPMessage amqpMessage = new AMQPMessage();
		// Invalid elements do not stop the message from being built; they are sent as AMQPNull.
		amqpMessage.setAmqpValue(new AmqpValue(buildAmqpValue(amqpX4InputMessage.getElement())));
		// Header fields whose argument is null are left unset.
		amqpMessage.setHeader(buildHeader(durable, priority, expirationTime));
		return amqpMessage;
	}

	/**
	 * This method validates if the AMQP message is well formed
	 *
	 * @param inputMessage
	 *            The message that is going to be validated.
	 */
	public static boolean isWellFormed(AMQPMessage inputMessage) {
		// The message must carry an AmqpValue body section; the check covers its whole value tree.
		return AmqpComplexTypes.isWellFormed(inputMessage.getAmqpValue().getValue());
	}

	/**
	 * This method reads an AMQPMessage, parses the AMQP fabric objects and returns
	 * an AmqpX4GlobalMessage.
	 * 
	 * @param message
	 *            The message that is going to be parsed.
	 * @return AmqpX4GlobalMessage built with the result of the parsing functionality.
	 */
	public static AmqpX4GlobalMessage readMessage(AMQPMessage message) {
		return new AmqpX4GlobalMessage(buildAmqpX4Message(message));
	}

	/**
	 * This method validates the input message content.
	 *
	 * @param inputMessage
	 *            The message that is going to be validated.
	 */
	public static boolean validateInputMessage(AmqpX4GlobalMessage inputMessage) {
		// An empty message list passes, because allMatch is true on an empty stream.
		return inputMessage.getMessages().stream().allMatch(AmqpMessageTranslator::validateMessageElements);
	}

	private static Header buildHeader(Boolean durable, Integer priority, Integer expirationTime) {
		Header header = new Header();
		addDurableField(durable, header);
		addPriorityField(priority, header);
		addTtlField(expirationTime, header);
		return header;
	}

	/**
	 * The shape predicates exclude each other. A list needs child elements only, a map needs map
	 * elements only, and a simple type needs a value only, except STRING, which may have a null or
	 * empty value. Anything else is replaced by AMQPNull, which makes isWellFormed false for the
	 * whole message.
	 */
	private static AMQPType buildAmqpValue(AmqpX4MessageElement element) {
		if (isValidComplexType(element)) {
			return buildComplexType(element);
		}
		if (isValidSimpleType(element)) {
			return AmqpSimpleTypes.buildSimpleType(element.getType(), element.getValue());
		}
		LOGGER.warn("Type {} is not a valid type. This message is going to be discarded.", element.getType());
		return AmqpComplexTypes.buildNullType();
	}

	private static boolean isValidComplexType(AmqpX4MessageElement element) {
		return isValidListType(element) || isValidMapType(element);
	}

	private static boolean isValidListType(AmqpX4MessageElement element) {
		return !CollectionUtils.isEmpty(element.getElements()) && LIST.equalsIgnoreCase(element.getType())
				&& Strings.isNullOrEmpty(element.getValue()) && MapUtils.isEmpty(element.getMapElements());
	}

	private static boolean isValidMapType(AmqpX4MessageElement element) {
		return !MapUtils.isEmpty(element.getMapElements()) && MAP.equalsIgnoreCase(element.getType())
				&& CollectionUtils.isEmpty(element.getElements()) && Strings.isNullOrEmpty(element.getValue());
	}

	private static boolean isValidSimpleType(AmqpX4MessageElement element) {
		return hasNonEmptyElementValue(element) || isEmptyString(element);
	}

	private static boolean hasNonEmptyElementValue(AmqpX4MessageElement element) {
		return !Strings.isNullOrEmpty(element.getValue()) && CollectionUtils.isEmpty(element.getElements())
				&& MapUtils.isEmpty(element.getMapElements());
	}

	/**
	 * An empty or null value is accepted only for STRING; every other simple type needs text to
	 * parse.
	 */
	private static boolean isEmptyString(AmqpX4MessageElement element) {
		return Strings.isNullOrEmpty(element.getValue()) && STRING.equalsIgnoreCase(element.getType());
	}

	private static AMQPType buildComplexType(AmqpX4MessageElement element) {
		if (isValidListType(element)) {
			return buildListType(element);
		} else if (isValidMapType(element)) {
			return buildMapType(element);
		}
		LOGGER.warn("Type {} is not a valid type. This message is going to be discarded.", element.getType());
		return AmqpComplexTypes.buildNullType();
	}

	private static AMQPType buildListType(AmqpX4MessageElement element) {
		List<AMQPType> valueList = element.getElements().stream().map(AmqpMessageTranslator::buildAmqpValue)
				.collect(Collectors.toList());
		return AmqpComplexTypes.buildListType(valueList);
	}

	private static AMQPType buildMapType(AmqpX4MessageElement element) {
		Map<AMQPType, AMQPType> map = new HashMap<>();
		// Keys and values are converted recursively. An invalid key or value becomes AMQPNull
		// instead of the entry being dropped.
		element.getMapElements().forEach((k, v) -> map.put(buildAmqpValue(k), buildAmqpValue(v)));
		return AmqpComplexTypes.buildMapType(map);
	}

	private static void addDurableField(Boolean durable, Header header) {
		if (durable != null) {
			header.setDurable(AmqpSimpleTypes.getAmqpDurableValue(durable));
		}
	}

	private static void addPriorityField(Integer priority, Header header) {
		if (priority != null) {
			header.setPriority(AmqpSimpleTypes.getAmqpPriorityValue(priority));
		}
	}

	private static void addTtlField(Integer expirationTime, Header header) {
		if (expirationTime != null) {
			header.setTtl(AmqpSimpleTypes.getAmqpTtlValue(expirationTime));
		}
	}

	private static AmqpX4Message buildAmqpX4Message(AMQPMessage message) {
		return new AmqpX4Message(buildAmqpX4MessageElement(message.getAmqpValue().getValue()));
	}

	private static AmqpX4MessageElement buildAmqpX4MessageElement(AMQPType value) {
		if (isSimpleType(value.getName())) {
			return buildAmqpSimpleType(value);
		} else if (LIST.equalsIgnoreCase(value.getName())) {
			return buildAmqpListType(value);
		}
		// Every name other than the simple ones and LIST is read as a map, and getMapTypes casts
		// the value to AMQPMap.
		return buildAmqpMapType(value);
	}

	/**
	 * Unlike the check in AmqpComplexTypes, NULL counts as simple here, so a null body is read
	 * back as a simple element rather than as a map.
	 */
	private static boolean isSimpleType(String type) {
		return !LIST.equalsIgnoreCase(type) && !MAP.equalsIgnoreCase(type);
	}

	private static AmqpX4MessageElement buildAmqpSimpleType(AMQPType value) {
		return new AmqpX4MessageElement(value.getName(), getAmqpValue(value));
	}

	@SuppressWarnings("rawtypes")
	private static String getAmqpValue(AMQPType value) {
		// TIMESTAMP and CHAR value strings are parsed as numbers, epoch milliseconds and a code
		// point, before being rendered as text. DECIMAL128 and BINARY are read from their raw
		// bytes, and a ULONG is shown unsigned.
		if (TIMESTAMP.equalsIgnoreCase(value.getName())) {
			return AmqpSimpleTypes.getTimestampValue(value.getValueString());
		} else if (CHAR.equalsIgnoreCase(value.getName())) {
			return AmqpSimpleTypes.getCharValue(value.getValueString());
		} else if (DECIMAL128.equalsIgnoreCase(value.getName())) {
			return AmqpSimpleTypes.getDecimal128Value((AMQPDecimal128) value);
		} else if (BINARY.equalsIgnoreCase(value.getName())) {
			return AmqpSimpleTypes.getBinaryValue((AMQPBinary) value);
		} else if (ULONG.equalsIgnoreCase(value.getName())) {
			return Long.toUnsignedString(((AMQPUnsignedLong) value).getValue());
		}
		return value.getValueString();
	}

	private static AmqpX4MessageElement buildAmqpListType(AMQPType value) {
		return new AmqpX4MessageElement(value.getName(), buildListElements(AmqpComplexTypes.getListTypes(value)));
	}

	private static List<AmqpX4MessageElement> buildListElements(List<AMQPType> listType) {
		return listType.stream().map(AmqpMessageTranslator::buildAmqpX4MessageElement).collect(Collectors.toList());
	}

	private static AmqpX4MessageElement buildAmqpMapType(AMQPType value) {
		Map<AMQPType, AMQPType> types = AmqpComplexTypes.getMapTypes(value);
		Map<AmqpX4MessageElement, AmqpX4MessageElement> mapElements = new HashMap<>();

		types.forEach((k, v) -> mapElements.put(buildAmqpX4MessageElement(k), buildAmqpX4MessageElement(v)));

		return new AmqpX4MessageElement(mapElements);
	}

	private static boolean validateMessageElements(AmqpX4Message amqpX4Message) {
		// Only the shape of the top element is checked here. Nested elements are not validated,
		// and an invalid nested element is later sent as AMQPNull by buildAmqpValue.
		return isValidSimpleType(amqpX4Message.getElement()) || isValidComplexType(amqpX4Message.getElement());
	}
}
