/*
 * JAXB adapter that converts an element-to-element map into a list of key/value pair objects for
 * XML, and back again.
 */
package de.lanritro.integration.adapter.amqp.beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.collections.MapUtils;

public class AmqpX4MessageMap extends XmlAdapter<AmqpX4MessageMap.AdaptedAmqpX4MessageMap, Map<AmqpX4MessageElement, AmqpX4MessageElement>>
{

	@Override
	public AdaptedAmqpX4MessageMap marshal(Map<AmqpX4MessageElement, AmqpX4MessageElement> inputElements) throws Exception
	{
		// A null or empty map marshals to null, so no "Entries" element is written and the field
		// unmarshals as absent rather than as an empty map.
		if (!MapUtils.isEmpty(inputElements))
		{
			AdaptedAmqpX4MessageMap adaptedMessageMap = new AdaptedAmqpX4MessageMap();
			for (Map.Entry<AmqpX4MessageElement, AmqpX4MessageElement> entry : inputElements.entrySet())
			{
				adaptedMessageMap.entry.add(new AmqpX4MessageMapElement(entry.getKey(), entry.getValue()));
			}
			return adaptedMessageMap;
		}
		return null;
	}

	@Override
	public Map<AmqpX4MessageElement, AmqpX4MessageElement> unmarshal(AdaptedAmqpX4MessageMap inputElements) throws Exception
	{
		// Entry order from the document is not kept, because the result is a HashMap. Since
		// element keys compare by identity, every unmarshalled pair stays a separate entry.
		Map<AmqpX4MessageElement, AmqpX4MessageElement> outputElements = new HashMap<AmqpX4MessageElement, AmqpX4MessageElement>();
		for (AmqpX4MessageMapElement element : inputElements.entry)
		{
			outputElements.put(element.getKey(), element.getValue());
		}
		return outputElements;
	}

	/**
	 * Intermediate XML shape: one "Entry" child per map pair, held in a public list that starts
	 * empty.
	 */
	public static class AdaptedAmqpX4MessageMap {
		@XmlElement(name = "Entry")
		public List<AmqpX4MessageMapElement> entry = new ArrayList<AmqpX4MessageMapElement>();
	}

}
