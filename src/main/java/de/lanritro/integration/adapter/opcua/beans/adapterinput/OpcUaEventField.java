/*
 * Maps one Field element of a Subscription to Java through JAXB. Field access means JAXB reads and
 * writes the private fields directly, not the getters and setters. The name and attributeId come
 * from XML attributes, and Operand and Literal come from optional child elements, so any of them
 * can be null after unmarshalling. JAXB needs the empty constructor, while the four-argument one
 * builds an instance in code.
 */
package de.lanritro.integration.adapter.opcua.beans.adapterinput;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Beschreibt ein EventFilter Feld (<Field></Field> innerhalb einer <Subscription></Subscription>).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Field")
public class OpcUaEventField {
	@XmlAttribute(name = "name")
	private String fieldName;

	@XmlAttribute(name = "attributeId")
	private Integer attributeId;

	@XmlElement(name = "Operand", required = false)
	private EventFieldOperand operand;

	@XmlElement(name = "Literal", required = false)
	private String literal;

	/**
	 * The arguments are in the same order as the fields: name, attribute id, operand, literal.
	 */
	public OpcUaEventField(String fieldName, Integer attributeId, EventFieldOperand operand, String literal) {
		this.fieldName = fieldName;
		this.attributeId = attributeId;
		this.operand = operand;
		this.literal = literal;
	}

	public OpcUaEventField() {
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Integer getAttributeId() {
		return attributeId;
	}

	public void setAttributeId(Integer attributeId) {
		this.attributeId = attributeId;
	}

	public EventFieldOperand getOperand() {
		return operand;
	}

	public void setOperand(EventFieldOperand operand) {
		this.operand = operand;
	}

	public String getLiteral() {
		return literal;
	}

	public void setLiteral(String literal) {
		this.literal = literal;
	}

	@XmlEnum(String.class)
	public enum EventFieldOperand {
		GREATER_THAN_OR_EQUALS,
		GREATER_THAN,
		LESS_THAN,
		LESS_THAN_OR_EQUALS,
		EQUALS,
		NOT,
		LIKE
	}
}
