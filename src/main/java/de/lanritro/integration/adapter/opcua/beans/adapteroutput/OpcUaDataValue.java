/*
 * Holds one sampled value as three child elements: source timestamp, status code and value as
 * text. It has no @XmlRootElement, so it is only written nested, such as the OldValue and NewValue
 * of OpcUaReceivedDataChange.
 */
package de.lanritro.integration.adapter.opcua.beans.adapteroutput;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class OpcUaDataValue {
	/**
	 * Because this is a primitive long, it is never null. An unset timestamp is written as 0, not
	 * left out. The element name drops the MS suffix of the Java field.
	 */
	@XmlElement(name = "sourceTimestamp")
	private long sourceTimestampMS;

	@XmlElement(name = "statusCode")
	private String statusCode;

	@XmlElement(name = "value")
	private String value;

	public OpcUaDataValue() {
	}

	/**
	 * The status code and value are kept as text, so any conversion to a string happens before
	 * this constructor.
	 */
	public OpcUaDataValue(long sourceTimestampMS, String statusCode, String value) {
		this.sourceTimestampMS = sourceTimestampMS;
		this.statusCode = statusCode;
		this.value = value;
	}

	public long getSourceTimestampMS() {
		return sourceTimestampMS;
	}

	public void setSourceTimestampMS(long sourceTimestampMS) {
		this.sourceTimestampMS = sourceTimestampMS;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
