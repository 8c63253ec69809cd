/*
 * One map pair as "Key" and "Value" child elements, each a full element tree; AmqpX4MessageMap
 * builds and reads these pairs.
 */
package de.lanritro.integration.adapter.amqp.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class AmqpX4MessageMapElement
{
	@XmlElement(name = "Key")
	private AmqpX4MessageElement key;
	@XmlElement(name = "Value")
	private AmqpX4MessageElement value;

	/**
	 * No-arg constructor required for JAXB unmarshalling.
	 */
	public AmqpX4MessageMapElement()
	{
	}
	
	public AmqpX4MessageMapElement(AmqpX4MessageElement key, AmqpX4MessageElement value){
		this.key = key;
		this.value = value;
	}

	public AmqpX4MessageElement getKey()
	{
		return key;
	}

	public void setKey(AmqpX4MessageElement key)
	{
		this.key = key;
	}

	public AmqpX4MessageElement getValue()
	{
		return value;
	}

	public void setValue(AmqpX4MessageElement value)
	{
		this.value = value;
	}
	
}
