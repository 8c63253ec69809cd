package de.lanritro.integration.adapter.amqp.util;

import com.swiftmq.amqp.v100.types.AMQPList;
import com.swiftmq.amqp.v100.types.AMQPMap;
import com.swiftmq.amqp.v100.types.AMQPNull;
import com.swiftmq.amqp.v100.types.AMQPType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used for abstracting the complex types handling.
 * 
 */
public final class AmqpComplexTypes {

	private static final Logger LOGGER = LoggerFactory.getLogger(AmqpComplexTypes.class);

	private static final String LIST = "LIST";
	private static final String MAP = "MAP";
	private static final String NULL = "NULL";

	private AmqpComplexTypes() {
	}

	/**
	 * This method builds an AMQPNull.
	 *
	 * @return An AMQPNull.
	 */
	public static AMQPNull buildNullType() {
		return new AMQPNull();
	}

	/**
	 * This method builds an AMQPType holding a list type.
	 *
	 * @param list
	 *            The list type that is going to be wrapped.
	 * @return An AMQPType corresponding to the list type.
	 */
	public static AMQPType buildListType(List<AMQPType> list) {
		try {
			// The IOException is not rethrown. The AMQPNull returned instead makes isWellFormed
			// reject the value later.
			return new AMQPList(list);
		} catch (IOException e) {
			LOGGER.warn("Error creating list message. This message is going to be discarded.");
			return new AMQPNull();
		}
	}

	/**
	 * This method builds an AMQPType holding a map type.
	 *
	 * @param map
	 *            The map type that is going to be wrapped.
	 * @return An AMQPType corresponding to the map type.
	 */
	public static AMQPType buildMapType(Map<AMQPType, AMQPType> map) {
		try {
			return new AMQPMap(map);
		} catch (IOException e) {
			LOGGER.warn("Error creating map message. This message is going to be discarded.");
			return new AMQPNull();
		}
	}

	/**
	 * This method returns all types that are contained in an AMQPType that
	 * represents a list.
	 *
	 * @param value
	 *            The amqp type that contains the list of types.
	 * @return The list of AMQPType's contained in the AMQPValue object.
	 */
	public static List<AMQPType> getListTypes(AMQPType value) {
		try {
			// The caller must pass an AMQPList, otherwise the cast throws ClassCastException. A
			// decoding failure is thrown on, so the message is not read without its elements.
			return ((AMQPList) value).getValue();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * This method returns all types that are contained in an AMQPType that
	 * represents a map.
	 *
	 * @param value
	 *            The amqp type that contains the map of types.
	 * @return The map of AMQPType's contained in the AMQPValue object.
	 */
	@SuppressWarnings("unchecked")
	public static Map<AMQPType, AMQPType> getMapTypes(AMQPType value) {
		try {
			// Same contract as getListTypes: the value must be an AMQPMap, and a decoding failure
			// is thrown on.
			return ((AMQPMap) value).getValue();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * This method check if the AMQPType is a well formed type.
	 *
	 * @param value
	 *            The amqp type that is going to be checked.
	 * @return true if the amqp type is well formed or false if its not.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static boolean isWellFormed(AMQPType value) {
		// A value named NULL is neither simple nor a list, so it falls through to the map check
		// and is reported malformed. Because the builders return AMQPNull on failure, one failed
		// element marks the whole tree as malformed.
		if (isSimpleType(value.getName())) {
			return AmqpSimpleTypes.isWellFormedSimpleType(value);
		} else if (LIST.equalsIgnoreCase(value.getName())) {
			return isWellFormedListType(value);
		}
		return isWellFormedMapType(value);
	}

	private static boolean isSimpleType(String type) {
		// Names are compared ignoring case, and every name other than LIST, MAP and NULL is
		// treated as simple.
		return !LIST.equalsIgnoreCase(type) && !MAP.equalsIgnoreCase(type) && !NULL.equalsIgnoreCase(type);
	}

	@SuppressWarnings("unchecked")
	private static boolean isWellFormedListType(AMQPType value) {
		try {
			return value instanceof AMQPList
					&& ((AMQPList) value).getValue().stream().allMatch(AmqpComplexTypes::isWellFormed);
		} catch (IOException exception) {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private static boolean isWellFormedMapType(AMQPType value) {
		try {
			return value instanceof AMQPMap
					&& areMapElementsWellFormed(((AMQPMap) value).getValue());
		} catch (IOException exception) {
			return false;
		}
	}

	/**
	 * Keys are checked as strictly as values, so a map with an AMQPNull key is malformed.
	 */
	private static boolean areMapElementsWellFormed(Map<AMQPType, AMQPType> map) {
		return map.keySet().stream().allMatch(AmqpComplexTypes::isWellFormed)
				&& map.values().stream().allMatch(AmqpComplexTypes::isWellFormed);
	}
}
