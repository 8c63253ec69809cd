package de.lanritro.integration.adapter.amqp.beans.configuration;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

/**
 * The process that receives the messages, on top of the shared connection settings.
 */
public class AmqpSubscriberConfiguration extends AmqpConfiguration {
	
	/**
	 * An x4db://<user>/<project>/<process> URL; subscribing checks that the process exists.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "Process", description = "Process executed after receiving the message", optional = true)
	private String process;

	
	
	// ---------------------- GETTERS AND SETTERS ---------------------- //

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

}
