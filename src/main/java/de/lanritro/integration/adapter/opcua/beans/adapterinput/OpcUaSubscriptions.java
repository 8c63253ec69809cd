/*
 * Serves as the root of a Subscriptions document. It holds the list of OpcUaSubscription entries
 * and four optional text elements for subscription life-cycle handlers. The element names
 * OnAfterCreate, OnAlive, OnLifetimeout and OnTimeout match the constants of OpcUaAliveEventType.
 * Each handler string is null when its element is absent, because each is declared required =
 * false.
 */
package de.lanritro.integration.adapter.opcua.beans.adapterinput;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Beschreibt alle Subscriptions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Subscriptions")
public class OpcUaSubscriptions {
	/**
	 * Each Subscription child element becomes one OpcUaSubscription, in document order.
	 */
	@XmlElements(@XmlElement(name = "Subscription", type = OpcUaSubscription.class))
	private List<OpcUaSubscription> subscriptions;

	@XmlElement(name = "OnAfterCreate", required = false)
	private String onAfterCreateEventProcess;

	@XmlElement(name = "OnAlive", required = false)
	private String onAliveEventProcess;

	/**
	 * The element is spelled OnLifetimeout, with a lowercase t in "timeout", and XML must match it
	 * exactly.
	 */
	@XmlElement(name = "OnLifetimeout", required = false)
	private String onLifetimeoutEventProcess;

	@XmlElement(name = "OnTimeout", required = false)
	private String onTimeoutEventProcess;

	public List<OpcUaSubscription> getSubscriptions() {
		return subscriptions;
	}

	public void setSubscriptions(List<OpcUaSubscription> subscriptions) {
		this.subscriptions = subscriptions;
	}

	public String getOnAfterCreateEventProcess() {
		return onAfterCreateEventProcess;
	}

	public void setOnAfterCreateEventProcess(String onAfterCreateEventProcess) {
		this.onAfterCreateEventProcess = onAfterCreateEventProcess;
	}

	public String getOnAliveEventProcess() {
		return onAliveEventProcess;
	}

	public void setOnAliveEventProcess(String onAliveEventProcess) {
		this.onAliveEventProcess = onAliveEventProcess;
	}

	public String getOnLifetimeoutEventProcess() {
		return onLifetimeoutEventProcess;
	}

	public void setOnLifetimeoutEventProcess(String onLifetimeoutEventProcess) {
		this.onLifetimeoutEventProcess = onLifetimeoutEventProcess;
	}

	public String getOnTimeoutEventProcess() {
		return onTimeoutEventProcess;
	}

	public void setOnTimeoutEventProcess(String onTimeoutEventProcess) {
		this.onTimeoutEventProcess = onTimeoutEventProcess;
	}
}
