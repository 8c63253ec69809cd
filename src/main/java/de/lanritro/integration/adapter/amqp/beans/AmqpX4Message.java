/*
 * JAXB type for one "Message" that wraps a single root "Element". The publisher translates each
 * instance into one AMQP message.
 */
package de.lanritro.integration.adapter.amqp.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Message")
public class AmqpX4Message
{
	@XmlElement(name = "Element")
	private AmqpX4MessageElement element;

	/**
	 * Needed by JAXB; the element stays null until set.
	 */
	public AmqpX4Message(){}
	
	public AmqpX4Message(AmqpX4MessageElement element){
		this.element = element;
	}
	
	public AmqpX4MessageElement getElement()
	{
		return element;
	}

	public void setElement(AmqpX4MessageElement element)
	{
		this.element = element;
	}

}
