package de.lanritro.integration.adapter.amqp.util;

import com.swiftmq.amqp.v100.generated.transport.definitions.Milliseconds;
import com.swiftmq.amqp.v100.types.AMQPBinary;
import com.swiftmq.amqp.v100.types.AMQPBoolean;
import com.swiftmq.amqp.v100.types.AMQPByte;
import com.swiftmq.amqp.v100.types.AMQPChar;
import com.swiftmq.amqp.v100.types.AMQPDecimal128;
import com.swiftmq.amqp.v100.types.AMQPDecimal32;
import com.swiftmq.amqp.v100.types.AMQPDecimal64;
import com.swiftmq.amqp.v100.types.AMQPDouble;
import com.swiftmq.amqp.v100.types.AMQPFloat;
import com.swiftmq.amqp.v100.types.AMQPInt;
import com.swiftmq.amqp.v100.types.AMQPLong;
import com.swiftmq.amqp.v100.types.AMQPNull;
import com.swiftmq.amqp.v100.types.AMQPShort;
import com.swiftmq.amqp.v100.types.AMQPString;
import com.swiftmq.amqp.v100.types.AMQPSymbol;
import com.swiftmq.amqp.v100.types.AMQPTimestamp;
import com.swiftmq.amqp.v100.types.AMQPType;
import com.swiftmq.amqp.v100.types.AMQPUnsignedByte;
import com.swiftmq.amqp.v100.types.AMQPUnsignedInt;
import com.swiftmq.amqp.v100.types.AMQPUnsignedLong;
import com.swiftmq.amqp.v100.types.AMQPUnsignedShort;
import com.swiftmq.amqp.v100.types.AMQPUuid;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used for abstracting the simple types handling.
 *
 */
public final class AmqpSimpleTypes {

	private static final Logger LOGGER = LoggerFactory.getLogger(AmqpSimpleTypes.class);

	private static final String BINARY = "BINARY";
	private static final String BOOLEAN = "BOOLEAN";
	private static final String BYTE = "BYTE";
	private static final String CHAR = "CHAR";
	private static final String DECIMAL32 = "DECIMAL32";
	private static final String DECIMAL64 = "DECIMAL64";
	private static final String DECIMAL128 = "DECIMAL128";
	private static final String DOUBLE = "DOUBLE";
	private static final String FLOAT = "FLOAT";
	private static final String INT = "INT";
	private static final String LONG = "LONG";
	private static final String SHORT = "SHORT";
	private static final String STRING = "STRING";
	private static final String SYMBOL = "SYMBOL";
	private static final String TIMESTAMP = "TIMESTAMP";
	private static final String UNSIGNEDBYTE = "UBYTE";
	private static final String UNSIGNEDSHORT = "USHORT";
	private static final String UNSIGNEDINT = "UINT";
	private static final String UNSIGNEDLONG = "ULONG";
	private static final String UUID_TYPE = "UUID";
	private static final int DECIMAL128_EXPONENT_BIAS = 6176;
	private static final int DECIMAL128_COEFFICIENT_BITS = 113;

	private AmqpSimpleTypes() {
	}

	/**
	 * This method returns the define durable value into an AmqpBoolean.
	 *
	 * @param durable
	 *            The input message durable parameter.
	 * @return AmqpBoolean of success durable value.
	 */
	public static AMQPBoolean getAmqpDurableValue(Boolean durable) {
		return new AMQPBoolean(durable);
	}

	/**
	 * This method returns the define priority value into an AmqpUnsignedByte.
	 *
	 * @param priority
	 *            The input message priority parameter.
	 * @return AmqpUnsignedByte of success priority value.
	 */
	public static AMQPUnsignedByte getAmqpPriorityValue(Integer priority) {
		return new AMQPUnsignedByte(priority);
	}

	/**
	 * This method returns the define ttl value into an Milliseconds type.
	 *
	 * @param expirationTime
	 *            The input message expiration time parameter.
	 * @return Milliseconds of success ttl value.
	 */
	public static Milliseconds getAmqpTtlValue(Integer expirationTime) {
		return new Milliseconds(expirationTime);
	}

	/**
	 * This method maps the type and value into the their respective AMQPType.
	 *
	 * @param type
	 *            The type of the simple type in a string format.
	 * @param value
	 *            The value of the simple type in a string format.
	 * @return the AMQPType of the simple type parameters.
	 */
	public static AMQPType buildSimpleType(String type, String value) {
		// Unknown numeric type names give AMQPNull, but parse failures are not caught in this
		// class and propagate out of this method.
		if (isNonNumericType(type)) {
			return buildNonNumericType(type, value);
		}
		return buildNumericType(type, value);
	}

	/**
	 * This method validates if the simple AMQPType is well formed.
	 *
	 * @param type
	 *            The simple type to be validated.
	 * @return true if is a well formed simple type and false if it's malformed.
	 */
	public static boolean isWellFormedSimpleType(AMQPType type) {
		// Any value other than AMQPNull counts as well formed, because the builders use AMQPNull
		// to mark a discarded value.
		return !(type instanceof AMQPNull);
	}

	/**
	 * This method returns a timestamp with the long value handled.
	 *
	 * @param value
	 *            The input Amqp Timestamp type long value.
	 * @return The string timestamp determined by the long value.
	 */
	public static String getTimestampValue(String value) {
		// The value string holds epoch milliseconds, and the result uses the Date.toString form in
		// the JVM default time zone.
		return new Date(Long.valueOf(value)).toString();
	}

	/**
	 * This method handles the char type value and returns a string with the being.
	 *
	 * @param value
	 *            The Amqp Char type value.
	 * @return The transformed char value to string.
	 */
	public static String getCharValue(String value) {
		// This is the inverse of buildChar: the value is the character's code point.
		return new String(Character.toChars(Integer.valueOf(value)));
	}

	/**
	 * This method handles the decimal128 type unscaled value and returns a string
	 * with the being.
	 *
	 * @param value
	 *            The Amqp decimal128 type value.
	 * @return The transformed decimal128 value to string.
	 */
	public static String getDecimal128Value(AMQPDecimal128 value) {
		// The inverse of buildDecimal128: sign bit, biased exponent and coefficient, so the bytes
		// that buildDecimal128 makes of "1.50" give "1.50".
		BigInteger bits = new BigInteger(1, value.getValue());
		int exponent = bits.shiftRight(DECIMAL128_COEFFICIENT_BITS).intValue() & 0x3FFF;
		BigInteger coefficient = bits.and(BigInteger.ONE.shiftLeft(DECIMAL128_COEFFICIENT_BITS).subtract(BigInteger.ONE));
		BigDecimal bigDecimal = new BigDecimal(coefficient, DECIMAL128_EXPONENT_BIAS - exponent);
		return (bits.testBit(127) ? bigDecimal.negate() : bigDecimal).toString();
	}

	/**
	 * This method handles the binary type value and returns a string with the being.
	 *
	 * @param value
	 *            The Amqp Binary type value.
	 * @return The transformed binary value to string.
	 */
	public static String getBinaryValue(AMQPBinary value) {
		// UTF-8 is used in both directions, so text sent through buildBinary reads back unchanged.
		return new String(value.getValue(), StandardCharsets.UTF_8);
	}

	private static boolean isNonNumericType(String type) {
		return BOOLEAN.equalsIgnoreCase(type) || CHAR.equalsIgnoreCase(type) || TIMESTAMP.equalsIgnoreCase(type)
				|| UUID_TYPE.equalsIgnoreCase(type) || SYMBOL.equalsIgnoreCase(type) || STRING.equalsIgnoreCase(type);
	}

	private static AMQPType buildNonNumericType(String type, String value) {
		if (BOOLEAN.equalsIgnoreCase(type)) {
			return buildBooleanType(value);
		} else if (CHAR.equalsIgnoreCase(type)) {
			return buildChar(value);
		} else if (TIMESTAMP.equalsIgnoreCase(type)) {
			return buildTimestamp(value);
		} else if (UUID_TYPE.equalsIgnoreCase(type)) {
			return buildUuid(value);
		} else if (SYMBOL.equalsIgnoreCase(type)) {
			return buildSymbol(value);
		}
		// This is reached only for STRING, because isNonNumericType admits just these six names.
		return buildString(value);
	}

	private static AMQPType buildNumericType(String type, String value) {
		if (UNSIGNEDBYTE.equalsIgnoreCase(type)) {
			return buildUnsignedByte(value);
		} else if (UNSIGNEDSHORT.equalsIgnoreCase(type)) {
			return buildUnsignedShort(value);
		} else if (UNSIGNEDINT.equalsIgnoreCase(type)) {
			return buildUnsignedInt(value);
		} else if (UNSIGNEDLONG.equalsIgnoreCase(type)) {
			return buildUnsignedLong(value);
		} else if (BYTE.equalsIgnoreCase(type)) {
			return buildByte(value);
		} else if (SHORT.equalsIgnoreCase(type)) {
			return buildShort(value);
		} else if (LONG.equalsIgnoreCase(type)) {
			return buildLong(value);
		} else if (FLOAT.equalsIgnoreCase(type)) {
			return buildFloat(value);
		} else if (DOUBLE.equalsIgnoreCase(type)) {
			return buildDouble(value);
		} else if (DECIMAL32.equalsIgnoreCase(type)) {
			return buildDecimal32(value);
		} else if (DECIMAL64.equalsIgnoreCase(type)) {
			return buildDecimal64(value);
		} else if (DECIMAL128.equalsIgnoreCase(type)) {
			return buildDecimal128(value);
		} else if (BINARY.equalsIgnoreCase(type)) {
			return buildBinary(value);
		} else if (INT.equalsIgnoreCase(type)) {
			return buildInt(value);
		}
		LOGGER.warn("Error creating message with type {}. This message is going to be discarded.", type);
		return AmqpComplexTypes.buildNullType();
	}

	private static AMQPBoolean buildBooleanType(String value) {
		// Any text other than "true", ignoring case, becomes false, including null.
		return new AMQPBoolean(Boolean.valueOf(value));
	}

	private static AMQPUnsignedByte buildUnsignedByte(String value) {
		// The text is parsed after the sign is removed, into a type wide enough for the whole
		// unsigned range: "200" is a valid UBYTE. A ULONG above Long.MAX_VALUE is kept as the
		// long with the same 64 bits.
		return new AMQPUnsignedByte(Integer.valueOf(absValueString(value)));
	}

	private static AMQPUnsignedShort buildUnsignedShort(String value) {
		return new AMQPUnsignedShort(Integer.valueOf(absValueString(value)));
	}

	private static AMQPUnsignedInt buildUnsignedInt(String value) {
		return new AMQPUnsignedInt(Long.valueOf(absValueString(value)));
	}

	private static AMQPUnsignedLong buildUnsignedLong(String value) {
		return new AMQPUnsignedLong(Long.parseUnsignedLong(absValueString(value)));
	}

	private static AMQPByte buildByte(String value) {
		return new AMQPByte(Byte.valueOf(value));
	}

	private static AMQPShort buildShort(String value) {
		return new AMQPShort(Short.valueOf(value));
	}

	private static AMQPInt buildInt(String value) {
		return new AMQPInt(Integer.valueOf(value));
	}

	private static AMQPLong buildLong(String value) {
		return new AMQPLong(Long.valueOf(value));
	}

	private static AMQPFloat buildFloat(String value) {
		return new AMQPFloat(Float.valueOf(value));
	}

	private static AMQPDouble buildDouble(String value) {
		return new AMQPDouble(Double.valueOf(value));
	}

	private static AMQPDecimal32 buildDecimal32(String value) {
		return new AMQPDecimal32(new BigDecimal(value));
	}

	private static AMQPDecimal64 buildDecimal64(String value) {
		return new AMQPDecimal64(new BigDecimal(value));
	}

	private static AMQPDecimal128 buildDecimal128(String value) {
		// IEEE 754-2008 decimal128 in the binary integer decimal encoding: the sign bit, the
		// exponent (the negated scale) biased by 6176, then the coefficient in the low 113 bits.
		// "1.50" is sent as the coefficient 150 with the scale 2.
		BigDecimal decimal = new BigDecimal(value, MathContext.DECIMAL128);
		BigInteger bits = decimal.unscaledValue().abs()
				.or(BigInteger.valueOf(DECIMAL128_EXPONENT_BIAS - (long) decimal.scale()).shiftLeft(DECIMAL128_COEFFICIENT_BITS));
		if (decimal.signum() < 0) {
			bits = bits.setBit(127);
		}
		// Bit 128 makes toByteArray give 17 bytes, of which the last 16 are the value.
		return new AMQPDecimal128(Arrays.copyOfRange(bits.setBit(128).toByteArray(), 1, 17));
	}

	private static AMQPChar buildChar(String value) {
		// Only the first character is used, as its code point: 'A' sends 65. The translator passes
		// only non-empty text for CHAR.
		return new AMQPChar(value.codePointAt(0));
	}

	private static AMQPTimestamp buildTimestamp(String value) {
		// The text must follow the Timestamp.valueOf format yyyy-[m]m-[d]d hh:mm:ss[.f...] and is
		// read in the JVM default time zone.
		return new AMQPTimestamp(Timestamp.valueOf(value).getTime());
	}

	private static AMQPUuid buildUuid(String value) {
		return new AMQPUuid(UUID.fromString(value));
	}

	private static AMQPBinary buildBinary(String value) {
		return new AMQPBinary(value.getBytes(StandardCharsets.UTF_8));
	}

	private static AMQPSymbol buildSymbol(String value) {
		return new AMQPSymbol(value);
	}

	private static AMQPString buildString(String value) {
		return new AMQPString(value);
	}

	private static String absValueString(String value) {
		// Only the first minus sign is removed: "-5" becomes "5".
		return value.replaceFirst("-", "");
	}
}
