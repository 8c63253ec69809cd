/*
 * Declares the settings of the OPC UA client adapter on top of the URL, login, security mode and
 * reconnect flag from OpcUaConfiguration. The fields fall into three groups: queue and cache
 * limits, the node to browse, and what Write and ReadHistory need. Optional fields of object type
 * stay null when they are not set. The primitive nodeIndex starts at 0, the same as its declared
 * default.
 */
package de.lanritro.integration.adapter.opcua.beans.configuration;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

/**
 * The node that ListNodes lists, and the settings of Write and ReadHistory, on top of the
 * connection settings.
 */
public class OpcUaClientAdapterConfiguration extends OpcUaConfiguration {

	/**
	 * An Integer, so a missing value stays null and does not turn into 0.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "Max Queue Length", description = "How many data changes are queued for the nodes", optional = true)
	private Integer maxQueueLength;

	/**
	 * Given in milliseconds; null when not set.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "Node Max Age", description = "Maximum age of cached nodes in milliseconds", optional = true)
	private Integer nodeMaxAge;

	/**
	 * An OPC UA node id is a namespace index plus an identifier of a given kind, so this field,
	 * Node Identifier Type and Node Index together name one node. For example, numeric identifier
	 * 1001 in namespace 2 is written ns=2;i=1001, and a string identifier is written as in
	 * ns=2;s=Int32.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "Node Identifier", description = "Identifier of the node whose children ListNodes lists", optional = true)
	private String nodeIdentifier;

	/**
	 * AllowedPropertiesValue lists the values this parameter may take. The field holds the value
	 * attribute of the one chosen, String or Numeric.
	 */
	@AllowedPropertiesValue ({
		@AllowedPropertyValue (displayName = "String", value = "String"),
		@AllowedPropertyValue (displayName = "Numeric", value = "Numeric")
	})
	@AdapterParameter(dataType = AdapterParameterDataType.ARRAY, displayName = "Node Identifier Type", description = "Type of the node identifier", optional = true, defaultValue = "Numeric")
	private String nodeIdentifierType;

	/**
	 * Namespace 0 is the one the OPC UA standard itself defines, so the default points into the
	 * standard nodes rather than into the server's own.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "Node Index", description = "Namespace index of the node", optional = true, defaultValue = "0")
	private int nodeIndex;

	/**
	 * A regular expression; the default is a comma.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "Array Delimiter", description = "Delimiter of the items of an array value to write", optional = true)
	private String arrayDelimiter;

	/**
	 * yyyy-MM-dd HH:mm:ss, required by ReadHistory.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "From", description = "Start of the history to read (yyyy-MM-dd HH:mm:ss)", optional = true)
	private String from;

	/**
	 * yyyy-MM-dd HH:mm:ss; blank means now.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "To", description = "End of the history to read (yyyy-MM-dd HH:mm:ss)", optional = true)
	private String to;

	/**
	 * RAW_DATA reads the stored values between From and To, and AT_TIMES reads the values at those
	 * two times. The other options name OPC UA standard aggregates, each computed once per
	 * processing interval. For example, AVERAGE over a 60-second range with a 20-second interval
	 * gives three averages.
	 */
	@AllowedPropertiesValue ({
		@AllowedPropertyValue (displayName = "RAW_DATA", value = "RAW_DATA"),
		@AllowedPropertyValue (displayName = "AT_TIMES", value = "AT_TIMES"),
		@AllowedPropertyValue (displayName = "AVERAGE", value = "AVERAGE"),
		@AllowedPropertyValue (displayName = "COUNT", value = "COUNT"),
		@AllowedPropertyValue (displayName = "DELTA", value = "DELTA"),
		@AllowedPropertyValue (displayName = "END", value = "END"),
		@AllowedPropertyValue (displayName = "MAXIMUM", value = "MAXIMUM"),
		@AllowedPropertyValue (displayName = "MAXIMUM_ACTUAL_TIME", value = "MAXIMUM_ACTUAL_TIME"),
		@AllowedPropertyValue (displayName = "MINIMUM", value = "MINIMUM"),
		@AllowedPropertyValue (displayName = "MINIMUM_ACTUAL_TIME", value = "MINIMUM_ACTUAL_TIME"),
		@AllowedPropertyValue (displayName = "RANGE", value = "RANGE"),
		@AllowedPropertyValue (displayName = "START", value = "START"),
		@AllowedPropertyValue (displayName = "WORST_QUALITY", value = "WORST_QUALITY")
	})
	@AdapterParameter(dataType = AdapterParameterDataType.ARRAY, displayName = "History Option", description = "Raw values, values at the from and to times, or an aggregate", optional = true, defaultValue = "RAW_DATA")
	private String historyOption;

	/**
	 * In seconds; the default is 20.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "Interval", description = "Processing interval of an aggregate in seconds", optional = true)
	private Integer intervale;



	// ---------------------- GETTERS AND SETTERS ---------------------- //

	public Integer getMaxQueueLength() {
		return maxQueueLength;
	}

	public void setMaxQueueLength(Integer maxQueueLength) {
		this.maxQueueLength = maxQueueLength;
	}

	public Integer getNodeMaxAge() {
		return nodeMaxAge;
	}

	public void setNodeMaxAge(Integer nodeMaxAge) {
		this.nodeMaxAge = nodeMaxAge;
	}

	public String getNodeIdentifier() {
		return nodeIdentifier;
	}

	public void setNodeIdentifier(String nodeIdentifier) {
		this.nodeIdentifier = nodeIdentifier;
	}

	public String getNodeIdentifierType() {
		return nodeIdentifierType;
	}

	public void setNodeIdentifierType(String nodeIdentifierType) {
		this.nodeIdentifierType = nodeIdentifierType;
	}

	public int getNodeIndex() {
		return nodeIndex;
	}

	public void setNodeIndex(int nodeIndex) {
		this.nodeIndex = nodeIndex;
	}

	public String getArrayDelimiter() {
		return arrayDelimiter;
	}

	public void setArrayDelimiter(String arrayDelimiter) {
		this.arrayDelimiter = arrayDelimiter;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getHistoryOption() {
		return historyOption;
	}

	public void setHistoryOption(String historyOption) {
		this.historyOption = historyOption;
	}

	/**
	 * Returns the raw field, which is null when no interval was set; the 20-second default is not
	 * applied here.
	 */
	public Integer getIntervale() {
		return intervale;
	}

	public void setIntervale(Integer intervale) {
		this.intervale = intervale;
	}
}
