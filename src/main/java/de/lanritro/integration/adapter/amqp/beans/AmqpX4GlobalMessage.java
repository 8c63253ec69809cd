/*
 * JAXB root element "Messages" holding a list of "Message" children; it is the input type of the
 * publish operation.
 */
package de.lanritro.integration.adapter.amqp.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Messages")
public class AmqpX4GlobalMessage
{
	@XmlElement(name = "Message")
	private List<AmqpX4Message> messages;

	/**
	 * Needed by JAXB; messages stays null until set or unmarshalled.
	 */
	public AmqpX4GlobalMessage(){}
	
	/**
	 * Wraps a single message in a new mutable list.
	 */
	public AmqpX4GlobalMessage(AmqpX4Message message){
		messages = new ArrayList<AmqpX4Message>();
		messages.add(message);
	}

	public List<AmqpX4Message> getMessages()
	{
		return messages;
	}

	public void setMessages(List<AmqpX4Message> messages)
	{
		this.messages = messages;
	}

}
