/*
 * Adds message-level settings (durable, priority and time-to-live) for publishing on top of the
 * shared connection parameters of AmqpConfiguration; the class only stores them behind getters and
 * setters.
 */
package de.lanritro.integration.adapter.amqp.beans.configuration;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public class AmqpPublisherConfiguration extends AmqpConfiguration {
	
	/**
	 * A Boolean object, so the field is null until set; the true default lives only in the
	 * annotation, for the framework to apply.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN, displayName = "Durable", description = "Set the message as durable", optional = true, defaultValue = "true")
	private Boolean durable;		// Whether or not the message is sent as durable

	@AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "Priority", description = "Set the priority of the message", optional = true)
	private Integer priority;
	
	/**
	 * Like priority, left null when not supplied.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "Time-To-Live", description = "Set the period of time when the message is considered alive", optional = true)
	private Integer ttl;

	
	
	// ---------------------- GETTERS AND SETTERS ---------------------- //

	public Boolean getDurable() {
		return durable;
	}

	public void setDurable(Boolean durable) {
		this.durable = durable;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public Integer getTtl() {
		return ttl;
	}

	public void setTtl(Integer ttl) {
		this.ttl = ttl;
	}
	

}
