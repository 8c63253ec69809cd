/*
 * Holds one subscription life-cycle event for output: its OpcUaAliveEventType and the id of the
 * subscription. Both are written as XML attributes of a root element named AliveEvents.
 */
package de.lanritro.integration.adapter.opcua.beans.adapteroutput;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Beschreibt ein Alive-Event.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "AliveEvents")
public class OpcUaAliveEvent {
	@XmlAttribute
	private OpcUaAliveEventType type;

	@XmlAttribute
	private String subscriptionId;

	public OpcUaAliveEvent() {
	}

	/**
	 * Either argument may be null, and JAXB then leaves out that attribute when marshalling.
	 */
	public OpcUaAliveEvent(OpcUaAliveEventType type, String subscriptionId) {
		this.type = type;
		this.subscriptionId = subscriptionId;
	}

	public OpcUaAliveEventType getType() {
		return type;
	}

	public void setType(OpcUaAliveEventType type) {
		this.type = type;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}
}
