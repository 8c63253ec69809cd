/*
 * Holds one filled event field for output, written as a Field element whose fieldName attribute
 * names it and whose text is the value. @XmlSeeAlso adds OpcUaReceivedEvent to any JAXB context
 * built from this class.
 */
package de.lanritro.integration.adapter.opcua.beans.adapteroutput;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlValue;

import org.apache.commons.lang.StringUtils;

/**
 * Beschreibt ein gefülltes EventFeld.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Field")
@XmlSeeAlso({ OpcUaReceivedEvent.class })
public class OpcUaEventFieldResponse {
	// This text is written in place of a null or blank value, so the Field element never has empty
	// content when built through the two-argument constructor.
	private static final String EMPTY_VALUE = "EMPTY";

	@XmlValue
	private String fieldValue;

	@XmlAttribute
	private String fieldName;

	// isNotBlank is false for null, "" and whitespace-only strings, so "  " becomes "EMPTY" while
	// " 5 " is kept as is.
	public OpcUaEventFieldResponse(String fieldName, String fieldValue) {
		this.fieldName = fieldName;

		if(StringUtils.isNotBlank(fieldValue)) {
			this.fieldValue = fieldValue;
		} else {
			this.fieldValue = EMPTY_VALUE;
		}
	}

	public OpcUaEventFieldResponse() {
	}

	public String getFieldValue() {
		return fieldValue;
	}

	// Unlike the constructor, this setter stores null or blank values without replacing them with
	// EMPTY_VALUE.
	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
