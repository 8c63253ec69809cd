/*
 * JAXB maps this bean field by field, so the private nodeId is bound directly as an XML attribute
 * and the accessors are not used for it. DefaultMonitoredDataItemListener fills it with the text
 * form of the monitored item's NodeId.
 */
package de.lanritro.integration.adapter.opcua.beans.adapteroutput;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Beschreibt den Knoten, von dem ein Event oder eine Wertänderung kommt.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OpcUaNode {
	/**
	 * The node id in its text form, e.g. ns=2;s=Int32, written as <Node nodeId="..."/>.
	 */
	@XmlAttribute
	private String nodeId;

	/**
	 * JAXB needs this no-argument constructor.
	 */
	public OpcUaNode() {
	}

	public OpcUaNode(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
}
