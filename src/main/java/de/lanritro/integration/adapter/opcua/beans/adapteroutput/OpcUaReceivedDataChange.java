/*
 * Holds an output message for one data change on a node: a type attribute fixed to DATA_CHANGE, a
 * Node element, and optional OldValue and NewValue elements. It shares the root element name
 * Message with OpcUaReceivedEvent, so readers tell the two apart by the type attribute.
 */
package de.lanritro.integration.adapter.opcua.beans.adapteroutput;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Beschreibt ein DataChange-Event.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Message")
public class OpcUaReceivedDataChange {
	/**
	 * It is set at declaration, so both constructors produce "DATA_CHANGE", and having no setter
	 * keeps it from changing.
	 */
	@XmlAttribute
	private String type = "DATA_CHANGE";

	@XmlElement(name = "Node")
	private OpcUaNode nodeDescription;

	/**
	 * Because it is nillable, a null oldValue is written as an empty element with xsi:nil="true"
	 * rather than left out.
	 */
	@XmlElement(name = "OldValue", required = false, nillable = true)
	private OpcUaDataValue oldValue;

	@XmlElement(name = "NewValue", required = false, nillable = true)
	private OpcUaDataValue newValue;

	public OpcUaReceivedDataChange() {
	}

	/**
	 * The type is not a parameter; it keeps its fixed DATA_CHANGE value.
	 */
	public OpcUaReceivedDataChange(OpcUaNode nodeDescription, OpcUaDataValue oldValue, OpcUaDataValue newValue) {
		this.nodeDescription = nodeDescription;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public OpcUaNode getNodeDescription() {
		return nodeDescription;
	}

	public void setNodeDescription(OpcUaNode nodeDescription) {
		this.nodeDescription = nodeDescription;
	}

	public OpcUaDataValue getOldValue() {
		return oldValue;
	}

	public void setOldValue(OpcUaDataValue oldValue) {
		this.oldValue = oldValue;
	}

	public OpcUaDataValue getNewValue() {
		return newValue;
	}

	public void setNewValue(OpcUaDataValue newValue) {
		this.newValue = newValue;
	}
}
