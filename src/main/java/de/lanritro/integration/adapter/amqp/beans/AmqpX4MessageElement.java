/*
 * Recursive XML tree node made of a required type attribute plus content. The content is a scalar
 * value string, a list of nested "Element" children, or a map whose keys and values are themselves
 * elements. Each constructor fills one kind of content. The map is written as "Entries" through
 * the AmqpX4MessageMap adapter.
 */
package de.lanritro.integration.adapter.amqp.beans;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Element")
public class AmqpX4MessageElement
{
	/**
	 * JAXB rejects input without this attribute only when schema validation is on; the field
	 * itself may still be null.
	 */
	@XmlAttribute(required = true)
	private String type;
	@XmlAttribute(required = false)
	private String value;
	@XmlElement(name = "Element")
	private List<AmqpX4MessageElement> elements;
	/**
	 * The class does not override equals or hashCode, so map keys compare by identity: two keys
	 * with equal type and value stay distinct entries.
	 */
	@XmlElement(name = "Entries")
	@XmlJavaTypeAdapter(AmqpX4MessageMap.class)
	private Map<AmqpX4MessageElement, AmqpX4MessageElement> mapElements;

	public AmqpX4MessageElement(){}
	
	public AmqpX4MessageElement(String type, String value){
		this.type = type;
		this.value = value;
	}
	
	public AmqpX4MessageElement(String type, List<AmqpX4MessageElement> elements){
		this.type = type;
		this.elements = elements;
	}
	
	/**
	 * Map nodes always get the fixed type "map"; value and elements stay null.
	 */
	public AmqpX4MessageElement(Map<AmqpX4MessageElement, AmqpX4MessageElement> mapElements){
		this.type = "map";
		this.mapElements = mapElements;
	}
	
	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public List<AmqpX4MessageElement> getElements()
	{
		return elements;
	}

	public void setElements(List<AmqpX4MessageElement> elements)
	{
		this.elements = elements;
	}

	public Map<AmqpX4MessageElement, AmqpX4MessageElement> getMapElements()
	{
		return mapElements;
	}

	public void setMapElements(Map<AmqpX4MessageElement, AmqpX4MessageElement> mapElements)
	{
		this.mapElements = mapElements;
	}
}
