/*
 * Declares the OPC UA subscriber adapter's settings: the shared connection fields plus two
 * required strings. One is the process URL that receives each notification, the other the client
 * alias that groups subscriptions. Unlike the AMQP subscriber, the process is not optional here.
 */
package de.lanritro.integration.adapter.opcua.beans.configuration;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

/**
 * The process that receives the notifications and the alias of the client, on top of the
 * connection settings.
 */
public class OpcUaSubscriberAdapterConfiguration extends OpcUaConfiguration {

	/**
	 * An x4db://<user>/<project>/<process> URL.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "Process", description = "Process executed for each data change or event", optional = false)
	private String process;

	/**
	 * A UUID; subscriptions made under the same alias share one client, and UnSubscribe removes them
	 * all.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "Client Alias", description = "UUID naming the client of the subscriptions", optional = false)
	private String clientAlias;



	// ---------------------- GETTERS AND SETTERS ---------------------- //

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	/**
	 * Returns the alias as it was set; nothing in this bean checks that it is a UUID.
	 */
	public String getClientAlias() {
		return clientAlias;
	}

	public void setClientAlias(String clientAlias) {
		this.clientAlias = clientAlias;
	}
}
