package de.lanritro.integration.adapter.opcua;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.prosysopc.ua.ApplicationIdentity;
import com.prosysopc.ua.SecureIdentityException;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.UaApplication;
import com.prosysopc.ua.client.AddressSpaceException;
import com.prosysopc.ua.client.ConnectException;
import com.prosysopc.ua.client.ServerConnectionException;
import com.prosysopc.ua.client.ServerStatusListener;
import com.prosysopc.ua.client.UaClient;
import com.prosysopc.ua.client.UaClientListener;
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
import com.prosysopc.ua.stack.core.AggregateConfiguration;
import com.prosysopc.ua.stack.core.Attributes;
import com.prosysopc.ua.stack.core.Identifiers;
import com.prosysopc.ua.stack.core.ReferenceDescription;
import com.prosysopc.ua.stack.core.TimestampsToReturn;
import com.prosysopc.ua.stack.core.UserTokenPolicy;
import com.prosysopc.ua.stack.encoding.DecodingException;
import com.prosysopc.ua.stack.transport.security.SecurityMode;
import com.prosysopc.ua.stack.utils.AttributesUtil;
import com.prosysopc.ua.stack.utils.NumericRange;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.ConnectorIcon;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.adapter.opcua.beans.configuration.OpcUaClientAdapterConfiguration;
import de.lanritro.integration.adapter.opcua.client.AdapterServerStatusListener;
import de.lanritro.integration.adapter.opcua.client.AdapterUaClientListener;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each operation obtains a client for the configured connection, connects when needed and returns
 * an X4Document. Failures produce an error document and set the status to error.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "OPC UA Publisher Adapter", category = "Internet of Things", description = "Establishes a connection to an OPC server and is able to read and to set values.", configurationBeanClass = OpcUaClientAdapterConfiguration.class, version = "1.0.0")
@ConnectorIcon
public class OpcUaClientAdapter extends BaseAdapter {

	/**
	 * GetServerConfiguration: Get the server configuration (supported security
	 * modes and user tokens).
	 * 
	 * @param inputfileAsXML
	 *            - not needed.
	 * 
	 */
	@AdapterOperation(name = "GetServerConfiguration")
	public X4Document doGetServerConfiguration(X4Document inputfileAsXML) {
		try {
			// This operation only needs the client; connect is not called before the server
			// configuration is queried.
			createClient();
			return writeServerConfigurationOutputXML();
		} catch (IllegalArgumentException | ServerConnectionException | ServiceException e) {
			return returnErrorDocument(e.getMessage());
		}
	}

	/**
	 * ListNodes: Lists all the <b>direct</b> children of a specified node. Node
	 * identifier value and node index namespace/index should
	 * be set at the configuration level (Studio and flow operation).<br>
	 * 
	 * @param inputfileAsXML
	 *            - not needed.
	 * 
	 */
	@AdapterOperation(name = "ListNodes")
	public X4Document doListNodes(X4Document inputfileAsXML) {
		try {
			createClient();
			connect();
			return listNodes();
		} catch (IllegalArgumentException | ServerConnectionException | StatusException | ServiceException e) {
			return checkCertificateException(e);
		}
	}

	/**
	 * ListNodesAttributesID: Lists all attributes IDs.<br>
	 * 
	 * @param inputfileAsXML
	 *            - not needed.
	 * 
	 */
	@AdapterOperation(name = "ListNodesAttributesID")
	public X4Document doListNodesAttributesID(X4Document inputfileAsXML) {
		try {
			createClient();
			connect();
			return listNodesAttributesID();
		} catch (IllegalArgumentException | ServerConnectionException | StatusException | ServiceException e) {
			return checkCertificateException(e);
		}
	}

	/**
	 * Read: Reads the current node value. Attributes NodeId, namespace/Index
	 * and Attribute-ID of the NodeId should be set at the input XML file (from
	 * previous operation).
	 * 
	 * @param inputfileAsXML
	 */
	@AdapterOperation(name = "Read")
	public X4Document doRead(X4Document inputfileAsXML) {
		try {
			createClient();
			connect();
			return read(inputfileAsXML);
		} catch (IllegalArgumentException | ServerConnectionException | ServiceException | StatusException e) {
			return checkCertificateException(e);
		}
	}

	/**
	 * ReadHistory. Read a node history.
	 * 
	 * The nodes should be set in the input XML file (from the previous
	 * operation); the date range and history option are set at the configuration
	 * level.
	 * 
	 * @param inputfileAsXML
	 */
	@AdapterOperation(name = "ReadHistory")
	public X4Document doReadHistory(X4Document inputfileAsXML) {
		try {
			// Dates are validated before any client is created, so invalid dates never cause a
			// connection attempt. Validation also fills dateFrom and dateTo, which readHistory
			// depends on.
			if (validateHistoryDates()) {
				createClient();
				connect();
				return readHistory(inputfileAsXML);
			} else {
				return returnErrorDocument("Invalid values for history dates (from/to)");
			}
		} catch (IllegalArgumentException | ServerConnectionException | ServiceException | StatusException e) {
			return returnErrorDocument(e.getMessage());
		}
	}

	/**
	 * Write: Write a new value into the node. The namespace/(or Index), node
	 * identifier, attribute ID and new value to write should be set in the input
	 * XML file (from the previous operation).
	 * 
	 * @param inputfileAsXML
	 */
	@AdapterOperation(name = "Write")
	public X4Document doWrite(X4Document inputfileAsXML) {
		try {
			createClient();
			connect();
			return write(inputfileAsXML);
		} catch (IllegalArgumentException | ServerConnectionException | ServiceException | StatusException e) {
			return checkCertificateException(e);
		}
	}

	/**
	 * Utility to get the client instance for the configured connection.
	 * 
	 * @throws ServerConnectionException
	 * @throws IllegalArgumentException
	 */

	private void createClient() throws IllegalArgumentException, ServerConnectionException {
		try {
			// Every connection setting is passed to the ClientConnections singleton. Its checked
			// failures are wrapped in AdapterExecutionException.
			client = ClientConnections.INSTANCE.getClient(config.getUrl(), config.getUser(), config.getPassword(),
					config.getSecurityMode(), config.isAutoReconnect(), config.getMaxQueueLength(),
					config.getNodeMaxAge());
		} catch (ServiceException | SecureIdentityException | IOException | URISyntaxException e) {
			throw new AdapterExecutionException(e);
		}
	}

	/**
	 * Connect to the current server.
	 * 
	 * @throws ServerConnectionException
	 * @throws StatusException
	 * @throws ServiceException
	 * 
	 */
	private void connect() throws StatusException, ServerConnectionException, ServiceException {

		// A client that is already connected is used as it is, and no new session is opened.
		if (!client.isConnected()) {

			if (client.getProtocol() == UaApplication.Protocol.OpcHttps) {

				LOGGER.info("Using HttpsSecurityPolicies {}",
						Arrays.toString(client.getHttpsSettings().getHttpsSecurityPolicies()));
			} else {
				// When no endpoint has been chosen yet, the policy shown is the one of the
				// configured security mode.
				String securityPolicy = client.getEndpoint() == null ? client.getSecurityMode().getSecurityPolicy().getPolicyUri()
						: client.getEndpoint().getSecurityPolicyUri();

				LOGGER.info("Using SecurityPolicy {}", securityPolicy);
			}
			// The counter is pre-incremented per adapter instance, so the first session is named
			// "AdapterOPCUAClient@<host> Session1".
			client.setSessionName(String.format("%s@%s Session%d", APP_NAME, ApplicationIdentity.getActualHostNameWithoutDomain(),
					++sessionCount));
			client.connect();
			LOGGER.info("ServerStatus: {}", client.getServerStatus());
		}
	}

	/**
	 * Helper method to create the XML/X4Document out for an ServerConfiguration
	 * operation.
	 * 
	 * 
	 * @return Document
	 * @throws ServiceException
	 */
	private X4Document writeServerConfigurationOutputXML() throws ServiceException {
		Document document = DocumentFactory.getInstance().createDocument();
		Element listItemElement = DocumentFactory.getInstance().createElement(RESULT);
		/* List the supported security modes */
		LOGGER.info("SecurityModes supported by the server:");
		for (SecurityMode m : client.getSupportedSecurityModes()) {
			LOGGER.info("{}", m);
			listItemElement.addElement(SECURITY_MODES).addText(m.toString());
		}

		/* List the supported user identity tokens */
		LOGGER.info("The server supports the following user tokens:");
		for (UserTokenPolicy p : client.getSupportedUserIdentityTokens()) {
			LOGGER.info("{}", p.getTokenType());
			listItemElement.addElement(TOKENS).addText(p.getTokenType().toString());
		}

		document.add(listItemElement);
		return X4DocumentFactory.createX4Document(document);
	}

	/**
	 * Lists all the children of a specified node using its nodeIndex and nodeId and
	 * nodeIdType.
	 * 
	 * @throws ServiceException
	 * @throws StatusException
	 * 
	 **/

	private X4Document listNodes() throws ServiceException, StatusException {
		if (client.isConnected()) {
			// Only the identifier is checked here. The identifier type is validated in
			// initializeNodeId, which throws IllegalArgumentException for unknown types.
			if (Strings.isNullOrEmpty(config.getNodeIdentifier())) {
				return returnErrorDocument("NodeIndex and NodeIdentifier are required for this operation");
			}
			initializeNodeId(config.getNodeIdentifierType(), config.getNodeIdentifier(), config.getNodeIndex());
			return writeListNodesOutputXML();
		} else {
			return returnErrorDocument(NOT_CONNECTED);
		}
	}

	/**
	 * Helper method to create the XML/X4Document out for a ListNode operation.
	 * 
	 * @throws StatusException
	 * @throws ServiceException
	 * 
	 */

	private X4Document writeListNodesOutputXML() throws ServiceException, StatusException {
		Document document = DocumentFactory.getInstance().createDocument();
		Element listItemElement = DocumentFactory.getInstance().createElement(RESULT);
		/* List subnodes of the specified NodeId. */
		List<ReferenceDescription> references = client.getAddressSpace().browse(nodeId);
		Element mainNode = DocumentFactory.getInstance().createElement(NODE);
		// The main element repeats the configured node, and each SubNode gives the target id of
		// one reference in the same attribute form Read and Write expect.
		mainNode.addAttribute(NODEIDENTIFIER_TYPE, config.getNodeIdentifierType())
				.addAttribute(NODEIDENTIFIER, config.getNodeIdentifier()).addAttribute(NODEINDEX, String.valueOf(config.getNodeIndex()));
		references.forEach(e -> {
			Element subNodeElement = DocumentFactory.getInstance().createElement(SUBNODE);
			subNodeElement.addAttribute(NODEIDENTIFIER_TYPE, e.getNodeId().getIdType().toString())
					.addAttribute(NODEIDENTIFIER, e.getNodeId().getValue().toString())
					.addAttribute(NODEINDEX, String.valueOf(e.getNodeId().getNamespaceIndex()));
			mainNode.add(subNodeElement);
		});
		listItemElement.add(mainNode);
		document.add(listItemElement);
		return X4DocumentFactory.createX4Document(document);
	}

	/**
	 * Helper method to get all attributes that is an interface to the information
	 * to be made available by OPCUA servers
	 */
	private X4Document listNodesAttributesID() {
		if (client.isConnected()) {
			return writeListNodesAttributeIDOutputXML();
		} else {
			return returnErrorDocument(NOT_CONNECTED);
		}

	}

	/**
	 * Helper method to create the XML/X4Document out for a ListNodeAttributeID
	 * operation.
	 * 
	 * 
	 * @return Document
	 */

	private X4Document writeListNodesAttributeIDOutputXML() {
		Document document = DocumentFactory.getInstance().createDocument();
		Element listItemElement = DocumentFactory.getInstance().createElement(RESULT);
		/* List the attribute IDs with their names. */
		for (long i = Attributes.NodeId.getValue(); i <= Attributes.UserExecutable.getValue(); i++) {
			// The numeric id goes in the Value attribute and the attribute name in the text. That
			// numeric id is what the attributeId input attribute of Read and Write takes.
			listItemElement.addElement("Attribute").addAttribute(VALUE, String.valueOf(i))
					.addText(AttributesUtil.toString(UnsignedInteger.valueOf(i)));
		}
		document.add(listItemElement);
		return X4DocumentFactory.createX4Document(document);
	}

	/**
	 * Read the current node value using Nodeid, NodeidentifierType, NodeIndex and
	 * AttributeID
	 */

	private X4Document read(X4Document inputDocument) {
		if (client.isConnected()) {
			try {
				Document document = DocumentFactory.getInstance().createDocument();
				Element listItemElement = DocumentFactory.getInstance().createElement(RESULT);
				// Each child of the input root is one node request, and results keep the input
				// order. Service and status errors become per-node entries. An
				// IllegalArgumentException, NumberFormatException included, escapes the lambda,
				// and doRead turns it into a single error document.
				List<Element> mainElements = inputDocument.getAsDocument().getRootElement().elements();
				mainElements.forEach(element -> {
					writeNodeValueOutputXML(listItemElement, element);
				});
				document.add(listItemElement);
				return X4DocumentFactory.createX4Document(document);
			} catch (DocumentException e) {
				return returnErrorDocument(e.getMessage());
			}
		} else {
			return returnErrorDocument(NOT_CONNECTED);
		}
	}

	/**
	 * Helper method to add the read node value to the result element.
	 */

	private void writeNodeValueOutputXML(Element listItemElement, Element element) {
		try {
			// The element must carry the nodeIdentifierType, nodeIdentifier, nodeIndex and
			// attributeId attributes.
			initializeNodeId(element.attribute(NODEIDENTIFIER_TYPE).getStringValue(),
					element.attribute(NODEIDENTIFIER).getStringValue(), Integer.parseInt(element.attribute(NODEINDEX).getStringValue()));
			DataValue dataValue = client.readAttribute(nodeId,
					UnsignedInteger.getFromBits(Integer.valueOf(element.attribute(ATTRIBUTE_ID).getStringValue())));
			listItemElement.addElement(NODE).addAttribute(STATUS_CODE, dataValue.getStatusCode().getName())
					.addAttribute(NODEIDENTIFIER_TYPE, element.attribute(NODEIDENTIFIER_TYPE).getStringValue())
					.addAttribute(NODEIDENTIFIER, element.attribute(NODEIDENTIFIER).getStringValue())
					.addAttribute(NODEINDEX, element.attribute(NODEINDEX).getStringValue()).addText(dataValue.getValue().toString());
		} catch (ServiceException | StatusException e) {
			printExceptionOutputXML(listItemElement, element, e.getMessage());
		}
	}

	/***
	 * Write a new value into the node using the input XML file (from the previous
	 * operation).
	 */

	private X4Document write(X4Document inputDocument) {

		if (client.isConnected()) {
			try {
				Document document = DocumentFactory.getInstance().createDocument();
				Element listItemElement = DocumentFactory.getInstance().createElement(RESULT);
				List<Element> mainElements = inputDocument.getAsDocument().getRootElement().elements();
				// Write processes each child of the input root independently, so one failed node
				// does not stop the others.
				mainElements.forEach(element -> {
					addWriteResultOutputXML(listItemElement, element);
				});
				document.add(listItemElement);
				return X4DocumentFactory.createX4Document(document);

			} catch (DocumentException e) {
				return returnErrorDocument(e.getMessage());
			}
		} else {
			return returnErrorDocument(NOT_CONNECTED);
		}

	}

	/**
	 * Helper method to add the result of a write operation to the result element.
	 */

	private void addWriteResultOutputXML(Element listItemElement, Element element) {
		try {
			// writeAttribute's boolean result decides whether the node is reported as Ok or
			// Failed.
			if (writeNodeValue(element)) {
				listItemElement.addElement(NODE)
						.addAttribute(NODEIDENTIFIER_TYPE, element.attribute(NODEIDENTIFIER_TYPE).getStringValue())
						.addAttribute(NODEIDENTIFIER, element.attribute(NODEIDENTIFIER).getStringValue())
						.addAttribute(NODEINDEX, element.attribute(NODEINDEX).getStringValue()).addText("Ok");

			} else {
				listItemElement.addElement(NODE)
						.addAttribute(NODEIDENTIFIER_TYPE, element.attribute(NODEIDENTIFIER_TYPE).getStringValue())
						.addAttribute(NODEIDENTIFIER, element.attribute(NODEIDENTIFIER).getStringValue())
						.addAttribute(NODEINDEX, element.attribute(NODEINDEX).getStringValue()).addText("Failed");

			}
		} catch (ServiceException | AddressSpaceException | StatusException | NumberFormatException e) {
			if (e.getClass().equals(NumberFormatException.class)) {
				printExceptionOutputXML(listItemElement, element, "XML Malformed - Invalid value format to write into the Node Attribute.");
			} else {
				printExceptionOutputXML(listItemElement, element, e.getMessage());
			}
		}
	}

	/**
	 * Writes the value of the element into its node and tells whether the write succeeded.
	 * 
	 */

	private boolean writeNodeValue(Element element) throws ServiceException, AddressSpaceException, StatusException {

		initializeNodeId(element.attribute(NODEIDENTIFIER_TYPE).getStringValue(), element.attribute(NODEIDENTIFIER).getStringValue(),
				Integer.parseInt(element.attribute(NODEINDEX).getStringValue()));
		// The attribute id is parsed as a signed int and reused as unsigned bits, as in
		// initializeNodeId.
		UnsignedInteger attributeId = UnsignedInteger.getFromBits(Integer.valueOf(element.attribute(ATTRIBUTE_ID).getStringValue()));
		UaNode node = client.getAddressSpace().getNode(nodeId);
		UaDataType dataType = getDataTypeToConvert(attributeId, node);

		String inputValue = element.getText().trim();

		// Text wrapped in square brackets is written as an array. Anything else takes the scalar
		// path below. "[1, 2, 3]" with the default delimiter gives the items "1", "2" and "3"
		// after trimming.
		if (inputValue.startsWith("[") && inputValue.endsWith("]")) {

			String[] rawArray = removeOuterBrackets(inputValue).split(getArrayDelimiter());
			String[] cleanedArray = Arrays.stream(rawArray).map(String::trim).toArray(String[]::new);
			Object variantArray = null;

			// Built-in OPC UA data type ids
			switch (getDataTypeId(node)) {
			case 1: // Boolean
			case 24: // BaseDataType
				variantArray = Arrays.stream(cleanedArray).map(Boolean::valueOf).toArray(Boolean[]::new);
				break;
			case 2: // SByte
				variantArray = convertToSByteArray(cleanedArray);
				break;
			case 3: // Byte
				variantArray = convertToByteArray(cleanedArray);
				break;
			case 4: // Int16
				variantArray = Arrays.stream(cleanedArray).map(Short::valueOf).toArray(Short[]::new);
				break;
			case 5: // UInt16
				variantArray = convertToUInt16Array(cleanedArray);
				break;
			case 6: // Int32
				variantArray = Arrays.stream(cleanedArray).map(Integer::valueOf).toArray(Integer[]::new);
				break;
			case 7: // UInt32
				variantArray = convertToUInt32Array(cleanedArray);
				break;
			case 8: // Int64
				variantArray = Arrays.stream(cleanedArray).map(Long::valueOf).toArray(Long[]::new);
				break;
			case 9: // UInt64
				variantArray = convertToUInt64Array(cleanedArray);
				break;
			case 10: // Float
				variantArray = Arrays.stream(cleanedArray).map(Float::valueOf).toArray(Float[]::new);
				break;
			case 11: // Double
				variantArray = Arrays.stream(cleanedArray).map(Double::valueOf).toArray(Double[]::new);
				break;
			case 13: // DateTime
				variantArray = convertToDateTimeArray(cleanedArray);
				break;
			case 14: // Guid
				variantArray = convertToGuidArray(cleanedArray);
				break;
			case 15: // ByteString
				// ByteString also receives the unsplit inner text, to read the per-item byte
				// length written in brackets. Input "[[2]0x0A0B,0x0C0D]" gives length 2 and items
				// "[2]0x0A0B" and "0x0C0D". Each item becomes the bytes 0A 0B and 0C 0D.
				variantArray = convertToByteStringArray(removeOuterBrackets(inputValue), cleanedArray);
				break;
			case 16: // XmlElement
				variantArray = convertToXmlElementArray(cleanedArray);
				break;
			case 20: // QualifiedName
				variantArray = convertToQualifiedNameArray(cleanedArray);
				break;
			case 21: // LocalizedText
				variantArray = convertToLocalizedTextArray(cleanedArray);
				break;
			default:
				variantArray = Arrays.stream(cleanedArray).map(String::valueOf).toArray(String[]::new);
				break;
			}

			Variant valueVariant = new Variant(variantArray);
			return client.writeAttribute(nodeId, attributeId, valueVariant);

		}
		// The converter parses the text only when getDataTypeToConvert found a type, meaning the
		// Value attribute of a variable. For any other attribute the raw trimmed string is
		// written.
		Object convertedValue = dataType != null ? client.getAddressSpace().getDataTypeConverter().parseVariant(inputValue, dataType) : inputValue;
		return client.writeAttribute(nodeId, attributeId, convertedValue);
	}

	/*
	 * Get the DataType of Identifier value of Node
	 */

	private int getDataTypeId(UaNode node) {
		Object dataTypeId = ((UaVariable) node).getDataType().getNodeId().getValue();
		if (dataTypeId instanceof UnsignedInteger) {
			return ((UnsignedInteger) dataTypeId).intValue();
		}
		throw new IllegalArgumentException("DataType Id is not an unsigned integer.");
	}

	/*
	 * Remove the outer brackets from the value
	 * 
	 */
	private String removeOuterBrackets(String inputValue) {
		// Callers ensure the value starts with "[" and ends with "]", so its length is at least 2.
		// "[]" becomes "", which split turns into one empty item, not an empty array.
		return inputValue.subSequence(1, inputValue.length() - 1).toString();
	}

	/*
	 * Get the delimiter used to split array values
	 * 
	 */

	private String getArrayDelimiter() {
		// The delimiter goes to String.split, so it is a regular expression. A delimiter such as
		// "|" or "." has to be escaped in the configuration.
		return config.getArrayDelimiter() == null ? "," : config.getArrayDelimiter();
	}

	/*
	 * Convert the values to Byte type
	 * 
	 */

	private UnsignedByte[] convertToByteArray(String[] cleanedArray) {
		UnsignedByte[] byteArray = new UnsignedByte[cleanedArray.length];
		for (int i = 0; i < cleanedArray.length; i++) {
			byteArray[i] = UnsignedByte.valueOf(cleanedArray[i]);
		}

		return byteArray;
	}

	/*
	 * Convert the values to Byte string type
	 * 
	 */

	private static byte[][] convertToByteStringArray(String cleanedValue, String[] cleanedArray) {

		int hexValueLength = Integer.parseInt(StringUtils.substringBetween(cleanedValue, "[", "]"));
		byte[][] byteStringArray = new byte[cleanedArray.length][];
		for (int i = 0; i < cleanedArray.length; i++) {
			// Only the text after "0x" is used, taken two hex digits at a time. "0x0A0B" gives
			// "0A" and "0B".
			Iterable<String> hexValues = Splitter.fixedLength(2).split(StringUtils.substringAfter(cleanedArray[i], "0x"));
			// Every item gets exactly the bracketed length. An item with fewer hex pairs keeps
			// zero bytes at the end; one with more is malformed.
			byte[] hexByteArray = new byte[hexValueLength];
			int k = 0;

			for (String hexValue : hexValues) {
				if (k == hexValueLength) {
					throw new NumberFormatException("More hex pairs than the length " + hexValueLength + ": " + cleanedArray[i]);
				}
				int valueInt = Integer.parseInt(hexValue, 16);
				hexByteArray[k] = (byte) valueInt;// Convert to Byte, 0x80 to 0xFF included.
				k++;
			}
			byteStringArray[i] = hexByteArray;
		}
		return byteStringArray;
	}

	/*
	 * Convert the values to DateTime type
	 * 
	 */

	private DateTime[] convertToDateTimeArray(String[] cleanedArray) {
		DateTime[] dateTimeArray = new DateTime[cleanedArray.length];
		for (int i = 0; i < cleanedArray.length; i++) {

			String trimmedValue = cleanedArray[i];
			// Each element is cut at fixed character positions, laid out as yyyy-MM-dd HH:mm:ss,
			// then a seven-digit fraction at 20..27 and a three-character time zone id at 28..31.
			// The month is reduced by one, so input 01 becomes 0. A string that is too short
			// yields empty pieces, and parseInt throws NumberFormatException; addWriteResultOutputXML
			// reports that with the value-format message. An unknown zone id falls back to GMT, as
			// TimeZone.getTimeZone does.
			dateTimeArray[i] = new DateTime(Integer.parseInt(StringUtils.substring(trimmedValue, 0, 4)),
					Integer.parseInt(StringUtils.substring(trimmedValue, 5, 7)) - 1, Integer.parseInt(StringUtils.substring(trimmedValue, 8, 10)),
					Integer.parseInt(StringUtils.substring(trimmedValue, 11, 13)), Integer.parseInt(StringUtils.substring(trimmedValue, 14, 16)),
					Integer.parseInt(StringUtils.substring(trimmedValue, 17, 19)), Integer.parseInt(StringUtils.substring(trimmedValue, 20, 27)),
					TimeZone.getTimeZone(StringUtils.substring(trimmedValue, 28, 31)));
		}
		return dateTimeArray;
	}

	/*
	 * Convert the values to GUID type
	 * 
	 */

	private UUID[] convertToGuidArray(String[] cleanedArray) {
		UUID[] uuidArray = new UUID[cleanedArray.length];
		for (int i = 0; i < cleanedArray.length; i++) {
			uuidArray[i] = UUID.fromString(cleanedArray[i]);
		}
		return uuidArray;
	}

	/*
	 * Convert the values to LocalizedText type
	 * 
	 */

	private LocalizedText[] convertToLocalizedTextArray(String[] cleanedArray) {
		LocalizedText[] localizedTextArray = new LocalizedText[cleanedArray.length];
		for (int i = 0; i < cleanedArray.length; i++) {
			// The expected item form is "(locale) text", for example "(en) Hello", which gives
			// locale "en" and text "Hello". Without the parentheses the locale is null. Without ")
			// " the text is empty.
			localizedTextArray[i] = new LocalizedText(StringUtils.substringAfter(cleanedArray[i], ") "), StringUtils
					.substringBetween(cleanedArray[i], "(", ")"));
		}
		return localizedTextArray;

	}

	/*
	 * Convert the values to QualifiedName type
	 * 
	 */
	private QualifiedName[] convertToQualifiedNameArray(String[] cleanedArray) {
		QualifiedName[] qualifiedNameArray = new QualifiedName[cleanedArray.length];
		for (int i = 0; i < cleanedArray.length; i++) {
			qualifiedNameArray[i] = new QualifiedName(cleanedArray[i]);
		}
		return qualifiedNameArray;
	}

	/*
	 * Convert the values to SBYTE type
	 * 
	 */

	private Byte[] convertToSByteArray(String[] cleanedArray) {

		Byte[] sByteArray = new Byte[cleanedArray.length];
		for (int i = 0; i < cleanedArray.length; i++) {
			sByteArray[i] = Byte.valueOf(cleanedArray[i]);
		}
		return sByteArray;
	}

	/*
	 * Convert the values to UINT16 type
	 * 
	 */

	private UnsignedShort[] convertToUInt16Array(String[] cleanedArray) {
		UnsignedShort[] uInt16Array = new UnsignedShort[cleanedArray.length];
		for (int i = 0; i < cleanedArray.length; i++) {
			uInt16Array[i] = UnsignedShort.valueOf(cleanedArray[i]);
		}
		return uInt16Array;
	}

	/*
	 * Convert the values to UINT32 type
	 * 
	 */

	private UnsignedInteger[] convertToUInt32Array(String[] cleanedArray) {
		UnsignedInteger[] uInt32Array = new UnsignedInteger[cleanedArray.length];
		for (int i = 0; i < cleanedArray.length; i++) {
			uInt32Array[i] = UnsignedInteger.valueOf(cleanedArray[i]);
		}
		return uInt32Array;
	}

	/*
	 * Convert the values to UINT64 type
	 * 
	 */

	private UnsignedLong[] convertToUInt64Array(String[] cleanedArray) {
		UnsignedLong[] uInt64Array = new UnsignedLong[cleanedArray.length];
		for (int i = 0; i < cleanedArray.length; i++) {
			uInt64Array[i] = UnsignedLong.valueOf(cleanedArray[i]);
		}
		return uInt64Array;
	}

	/*
	 * Convert the values to XmlElement type
	 * 
	 */
	private XmlElement[] convertToXmlElementArray(String[] cleanedArray) {
		XmlElement[] xmlArray = new XmlElement[cleanedArray.length];
		for (int i = 0; i < cleanedArray.length; i++) {
			xmlArray[i] = new XmlElement(cleanedArray[i]);
		}
		return xmlArray;
	}

	/*
	 * 
	 * Get the DataType of the Node to convert the values to
	 * 
	 */
	private UaDataType getDataTypeToConvert(UnsignedInteger attributeId, UaNode node) throws ServiceException, AddressSpaceException {
		UaDataType dataType = null;
		// Only the Value attribute of a variable has a type to convert to. A missing data type is
		// loaded from the address space once and stored on the node object, so later calls reuse
		// it.
		if (attributeId.equals(Attributes.Value) && node instanceof UaVariable) {
			final UaVariable variable = (UaVariable) node;
			if (variable.getDataType() == null) {
				variable.setDataType(client.getAddressSpace().getDataType(variable.getDataTypeId()));
			}
			dataType = variable.getDataType();
			LOGGER.info("DataType: {}", dataType.getDisplayName().getText());
		}
		return dataType;
	}

	/**
	 * Reads the history of each node of the input and writes the results in an
	 * X4Document
	 * 
	 * @param inputfileAsXML
	 */
	private X4Document readHistory(X4Document inputfileAsXML) {

		if (client.isConnected()) {
			try {

				Document document = DocumentFactory.getInstance().createDocument();
				Element rootElement = DocumentFactory.getInstance().createElement(RESULT);
				List<Element> listInputNodes = inputfileAsXML.getAsDocument().getRootElement().elements();
				for (Element nodeElement : listInputNodes) {
					addHistoryElement(rootElement, nodeElement);
				}

				document.add(rootElement);
				return X4DocumentFactory.createX4Document(document);

			} catch (DocumentException e) {
				return returnErrorDocument(e.getMessage());
			}
		} else {
			return returnErrorDocument(NOT_CONNECTED);
		}
	}

	private void addHistoryElement(Element rootElement, Element nodeElement) {
		try {
			executeReadHistory(rootElement, nodeElement);
		} catch (AddressSpaceException | ServerConnectionException | DecodingException | StatusException e) {
			// The returned document is not used. A failing node is only logged and marks the
			// status as error, and the loop carries on with the next node without adding an
			// element for it.
			returnErrorDocument(e.getMessage());
		}
	}

	private void executeReadHistory(Element rootElement, Element nodeElement)
			throws AddressSpaceException, ServerConnectionException, DecodingException, StatusException {
		try {
			initializeNodeId(nodeElement.attributeValue(NODEIDENTIFIER_TYPE), nodeElement.attribute(NODEIDENTIFIER).getStringValue(),
					Integer.parseInt(nodeElement.attribute(NODEINDEX).getStringValue()));
			UaNode node = client.getAddressSpace().getNode(nodeId);
			if (node instanceof UaVariable) {
				readHistoryByOption(rootElement, nodeElement, node);

			} else {
				// Nodes that are not variables produce no output element.
				LOGGER.info("History is only available for nodes. The current node is a {} .", node.getNodeClass());
			}
		} catch (ServiceException e) {
			// On a ServiceException the node is still listed, but with no history entries.
			Element nodeIDResponse = createNodeIdResponse(nodeElement);
			rootElement.add(nodeIDResponse);
		}
	}

	/**
	 * Reads the history of the variable with the configured history option
	 * 
	 * @param rootElement
	 * @param nodeElement
	 * @param node
	 * @throws StatusException
	 * @throws DecodingException
	 * @throws ServiceException
	 *
	 */
	private void readHistoryByOption(Element rootElement, Element nodeElement, UaNode node) throws ServiceException, DecodingException, StatusException {
		DataValue[] values;

		UaVariable variable = (UaVariable) node;

		// This check and the next one only log. The history read is attempted either way.
		if (!variable.getAccessLevel().contains(AccessLevelType.HistoryRead)) {
			LOGGER.info("The variable does not have history");
		}

		if (!variable.getUserAccessLevel().contains(AccessLevelType.HistoryRead)) {
			LOGGER.info("The variable has history, but it is not readable with this user account");
		}

		LOGGER.info("Reading history of variable {}", variable.getBrowseName());

		Calendar cal = Calendar.getInstance();

		DateTime endTime = null;
		DateTime startTime = null;

		if (StringUtils.isBlank(config.getTo())) {
			endTime = DateTime.currentTime();
		} else {
			// The same Calendar is reused: it is set from dateTo for the end time, then from
			// dateFrom for the start time.
			cal.setTime(dateTo);
			endTime = new DateTime(cal);
		}

		cal.setTime(dateFrom);
		startTime = new DateTime(cal);
		values = null;

		// Any option other than RAW_DATA and AT_TIMES is taken as an aggregate name.
		// getAggregateType returns null for names it does not list.
		switch (config.getHistoryOption()) {
		case "RAW_DATA":
			values = readHistoryRawMode(endTime, startTime);
			break;
		case "AT_TIMES":
			values = readHistoryAtTimesMode(endTime, startTime);
			break;
		default:
			LOGGER.info("at {} and {}", startTime, endTime);
			Double processingInterval;
			if (config.getIntervale() != null) {
				// The configured interval is in seconds, and the server call takes milliseconds. 5
				// becomes 5000.0, and the default is 20000 ms.
				processingInterval = config.getIntervale() * 1000d;
			} else {
				processingInterval = 20000d;
			}

			NodeId aggregateType = null;
			boolean simpleBounds = false;
			// The arguments follow the OPC UA AggregateConfiguration field order:
			// use-server-defaults, treat-uncertain-as-bad, percent data bad, percent data good,
			// sloped extrapolation.
			AggregateConfiguration aggregateConfiguration = new AggregateConfiguration(simpleBounds, true, new UnsignedByte(100),
					new UnsignedByte(100), false);
			NumericRange indexRange = null;
			aggregateType = getAggregateType(config.getHistoryOption());

			values = readHistoryDefaultMode(endTime, startTime, processingInterval, aggregateType, aggregateConfiguration, indexRange);

		}

		// A null result adds nothing for this node.
		if (values != null) {
			LOGGER.info("Number of entries = {}", values.length);
			Element nodeIDResponse = createNodeIdResponse(nodeElement);
			createNodeEntryHistory(values, nodeIDResponse);
			rootElement.add(nodeIDResponse);
		}
	}

	private void createNodeEntryHistory(DataValue[] values, Element nodeIDResponse) {
		for (int i = 0; i < values.length; i++) {

			Element entryHistory = DocumentFactory.getInstance().createElement(ENTRY_HISTORY);

			entryHistory.addAttribute(TIME, dateTimeToString(values[i].getSourceTimestamp()))
					.addAttribute(STATUS_CODE, values[i].getStatusCode().getName()).setText(Objects.toString(values[i].getValue().getValue(), ""));
			nodeIDResponse.add(entryHistory);
		}
	}

	private Element createNodeIdResponse(Element nodeElement) {
		return DocumentFactory.getInstance().createElement(NODE).addAttribute("nodeIndex", nodeElement.attribute(NODEINDEX).getStringValue())
				.addAttribute(NODEIDENTIFIER, nodeElement.attribute(NODEIDENTIFIER).getStringValue());
	}

	private NodeId getAggregateType(String historyOption) {
		NodeId aggregateTypeSelected = null;
		switch (historyOption) {
		case "AVERAGE":
			aggregateTypeSelected = Identifiers.AggregateFunction_Average;
			break;
		case "COUNT":
			aggregateTypeSelected = Identifiers.AggregateFunction_Count;
			break;
		case "DELTA":
			aggregateTypeSelected = Identifiers.AggregateFunction_Delta;
			break;
		case "END":
			aggregateTypeSelected = Identifiers.AggregateFunction_End;
			break;
		case "MAXIMUM":
			aggregateTypeSelected = Identifiers.AggregateFunction_Maximum;
			break;
		case "MAXIMUM_ACTUAL_TIME":
			aggregateTypeSelected = Identifiers.AggregateFunction_MaximumActualTime;
			break;
		case "MINIMUM":
			aggregateTypeSelected = Identifiers.AggregateFunction_Minimum;
			break;
		case "MINIMUM_ACTUAL_TIME":
			aggregateTypeSelected = Identifiers.AggregateFunction_MinimumActualTime;
			break;
		case "RANGE":
			aggregateTypeSelected = Identifiers.AggregateFunction_Range;
			break;
		case "START":
			aggregateTypeSelected = Identifiers.AggregateFunction_Start;
			break;
		case "WORST_QUALITY":
			aggregateTypeSelected = Identifiers.AggregateFunction_WorstQuality;
			break;
		default:
			break;
		}
		return aggregateTypeSelected;

	}

	/**
	 * 
	 * Read History using the method historyReadProcessed
	 * 
	 * @param endTime
	 * @param startTime
	 * @param processingInterval
	 * @param aggregateType
	 * @param aggregateConfiguration
	 * @param indexRange
	 * @throws ServiceException
	 * @throws DecodingException
	 * @throws StatusException
	 */
	private DataValue[] readHistoryDefaultMode(DateTime endTime, DateTime startTime, Double processingInterval, NodeId aggregateType,
			AggregateConfiguration aggregateConfiguration, NumericRange indexRange) throws ServiceException, DecodingException, StatusException {
		return client.historyReadProcessed(nodeId, startTime, endTime, processingInterval, aggregateType, aggregateConfiguration, indexRange,
				TimestampsToReturn.Source);
	}

	/**
	 * Read History using the method historyReadAtTimes
	 * 
	 * @param endTime
	 * @param startTime
	 * @throws StatusException
	 * @throws ServiceException
	 * @throws DecodingException
	 */
	private DataValue[] readHistoryAtTimesMode(DateTime endTime, DateTime startTime) throws StatusException, ServiceException, DecodingException {
		// Only these two instants are requested, the start time and the end time, not the values
		// between them.
		final DateTime[] reqTimes = { startTime, endTime };
		return client.historyReadAtTimes(nodeId, reqTimes, null, TimestampsToReturn.Source);
	}

	/**
	 * Read History using the method historyReadRaw
	 * 
	 * @param endTime
	 * @param startTime
	 * @throws ServiceException
	 * @throws DecodingException
	 * @throws StatusException
	 */
	private DataValue[] readHistoryRawMode(DateTime endTime, DateTime startTime) throws ServiceException, DecodingException, StatusException {
		// At most 1000 raw values are requested per node, and bounding values are included.
		return client.historyReadRaw(nodeId, startTime, endTime, UnsignedInteger.valueOf(1000), true, null, TimestampsToReturn.Source);
	}

	private boolean validateHistoryDates() {
		// The order matters: isValidDateFromHistory parses dateFrom and isValidDateToHistory
		// parses dateTo before isFromBeforeToDateHistory compares them. The && short-circuits, so
		// a failed step leaves later fields unparsed.
		return !isBlankDateFromHistory() && isValidDateFromHistory() && isValidDateToHistory() && isFromBeforeToDateHistory();
	}

	private boolean isFromBeforeToDateHistory() {
		// check whether the combination of from date and to date is ok (one status
		// error)
		if (StringUtils.isNotBlank(config.getFrom()) && StringUtils.isNotBlank(config.getTo()) && dateTo.getTime() < dateFrom.getTime()) {
			LOGGER.error("Wrong date range parameters values: end date cannot be set before start date.");
			getStatus().setError();
			LOGGER.error("Wrong date range parameters values: end date cannot be set before start date");
			return false;
		}
		return true;
	}

	/**
	 * Validates the to date in a read history operation
	 */
	private boolean isValidDateToHistory() {
		// check data format (one error per parameter)
		if (StringUtils.isNotBlank(config.getTo())) {
			try {
				// A new SimpleDateFormat is made per call because the class is not thread-safe. It
				// parses leniently by default, so out-of-range fields such as month 13 roll over.
				SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
				dateTo = format.parse(config.getTo());
			} catch (Exception e) {
				LOGGER.error("illegal_value_for_parameter: {}", e.toString());
				getStatus().setError();
				// dateFrom and dateTo are instance fields that persist between calls. Each
				// successful parse overwrites them, and readHistoryByOption reads them only after
				// this validation.
				dateTo = null;
				return false;
			}
		}
		return true;
	}

	/**
	 * Validates the from date in a read history operation
	 */
	private boolean isValidDateFromHistory() {
		// check data format (one error per parameter)
		if (StringUtils.isNotBlank(config.getFrom())) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
				dateFrom = format.parse(config.getFrom());
			} catch (Exception e) {
				LOGGER.error("illegal_value_for_parameter");
				getStatus().setError();
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Validates the from date in a read history operation, it must be set
	 */
	private boolean isBlankDateFromHistory() {
		// check whether some of the required parameters are missing (one error)
		if (StringUtils.isBlank(config.getFrom())) {
			LOGGER.error("From date is required for ReadHistory operation");
			getStatus().setError();
			return true;
		}
		return false;
	}

	/**
	 * Transform a date time in a String
	 * 
	 * @param timestamp
	 * @return
	 */
	private String dateTimeToString(DateTime timestamp) {
		// A null timestamp or DateTime.MIN_VALUE yields an empty string. Other timestamps are
		// formatted with DATE_PATTERN in the JVM's default time zone.
		if (timestamp != null && !timestamp.equals(DateTime.MIN_VALUE)) {
			SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
			return format.format(timestamp.getCalendar(TimeZone.getDefault()).getTime());
		}
		return "";
	}

	/**
	 * 
	 * Initialize the Attribute NodeId
	 * 
	 * 
	 * @param type       nodeIdentifierType
	 * @param identifier nodeIdentifier
	 * @param index      nodeIndex
	 */
	private void initializeNodeId(String type, String identifier, int index) {

		// The type is compared ignoring case, so "string" and "NUMERIC" are accepted. Any other
		// value throws IllegalArgumentException, which ends the whole operation in its do-method.
		if (type.equalsIgnoreCase("String")) {

			this.nodeId = new NodeId(index, identifier);

		} else if (type.equalsIgnoreCase("Numeric")) {

			// The identifier is parsed as a signed int and its bits are reused as unsigned. "-1"
			// becomes 4294967295, and text above 2147483647 fails with NumberFormatException.
			this.nodeId = new NodeId(index, UnsignedInteger.getFromBits(Integer.valueOf(identifier)));

		} else {

			throw new IllegalArgumentException("XML Malformed -Attribute 'nodeIdentifierType' is not valid, should be (String or Numeric). Please check"
					+ " Node 'nodeIdentifier : " + identifier + "', 'nodeIndex : " + index + "' and 'nodeIdentifierType : " + type + "'");
		}

	}

	private X4Document checkCertificateException(Exception e) {
		// Only the exact ConnectException class is mapped to the certificate message. Any other
		// exception passes on its own message.
		if (e.getClass().equals(ConnectException.class)) {
			return returnErrorDocument("The certificate needs to be trusted by the server to execute the operation.");
		}
		return returnErrorDocument(e.getMessage());
	}

	/**
	 * Helper method to print exception messages out for an operations
	 */

	private void printExceptionOutputXML(Element listItemElement, Element element, String message) {

		listItemElement.addElement(NODE).addText(message)
				.addAttribute(NODEIDENTIFIER, element.attribute(NODEIDENTIFIER).getStringValue())
				.addAttribute(NODEINDEX, element.attribute(NODEINDEX).getStringValue());

	}

	private X4Document returnErrorDocument(String message) {
		LOGGER.error(message);
		getStatus().setError();
		// The error document's content is the plain message text, encoded as UTF-8. The status is
		// set to error before it is returned.
		return X4DocumentFactory.createX4Document(message, StandardCharsets.UTF_8.name(), null);
	}

	/*
	 * ---------------------- VARIABLE DECLARATION ----------------------
	 */
	private OpcUaClientAdapterConfiguration config = new OpcUaClientAdapterConfiguration();
	private UaClient client;
	protected UaClientListener clientListener = new AdapterUaClientListener();
	protected ServerStatusListener serverStatusListener = new AdapterServerStatusListener();
	/**
	 * Holds the node from the most recent initializeNodeId call. Browse, read, write and history
	 * calls use it right after it is set, so those two steps must stay adjacent.
	 */
	private NodeId nodeId = null;
	private int sessionCount = 0;
	Date dateFrom = null;
	Date dateTo = null;
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final Logger LOGGER = LoggerFactory.getLogger(OpcUaClientAdapter.class);
	private static final String APP_NAME = "AdapterOPCUAClient";

	private static final String RESULT = "Result";
	private static final String VALUE = "Value"; // attrib name
	private static final String STATUS_CODE = "statusCode"; // attrib name
	private static final String NODEINDEX = "nodeIndex"; // attrib name
	private static final String NODEIDENTIFIER = "nodeIdentifier"; // attrib name
	private static final String NODEIDENTIFIER_TYPE = "nodeIdentifierType";
	private static final String ATTRIBUTE_ID = "attributeId";
	private static final String NODE = "Node";
	private static final String ENTRY_HISTORY = "EntryHistory";
	private static final String TIME = "time"; // attrib name
	private static final String SUBNODE = "SubNode";
	private static final String SECURITY_MODES = "SecurityModes";
	private static final String TOKENS = "Tokens";
	private static final String NOT_CONNECTED = "The client is not connected";

	@Override
	public OpcUaClientAdapterConfiguration getConfigurationBean() {
		// The live configuration object is returned, so changes made through it affect the next
		// operation.
		return config;
	}

}
