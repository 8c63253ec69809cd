/*
 * Turns OPC UA event notifications into XML documents and hands them to one configured process.
 * For each delivered event, onEvent pairs every configured field name with the event value at the
 * same position and converts each value to a string. It marshals the result to formatted XML
 * through the shared JAXB context, wraps the bytes as a text/xml document and runs the
 * ProcessReference built from the URL given at construction. Conversion and process failures are
 * logged, not thrown back to the client.
 */
package de.lanritro.integration.adapter.opcua.client;

import com.prosysopc.ua.client.MonitoredEventItem;
import com.prosysopc.ua.client.MonitoredEventItemListener;
import com.prosysopc.ua.stack.builtintypes.DateTime;
import com.prosysopc.ua.stack.builtintypes.LocalizedText;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.StatusCode;
import com.prosysopc.ua.stack.builtintypes.Variant;

import de.lanritro.integration.adapter.mqtt.listener.ProcessReference;
import de.lanritro.integration.adapter.opcua.beans.adapterinput.OpcUaEventField;
import de.lanritro.integration.adapter.opcua.beans.adapteroutput.OpcUaEventFieldResponse;
import de.lanritro.integration.adapter.opcua.beans.adapteroutput.OpcUaNode;
import de.lanritro.integration.adapter.opcua.beans.adapteroutput.OpcUaReceivedEvent;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMonitoredEventItemListener implements MonitoredEventItemListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultMonitoredEventItemListener.class);
	private ProcessReference process;
	/**
	 * Built once per listener and reused for every event; creating it in the field initializer is
	 * why the constructor declares JAXBException.
	 */
	private JAXBContext jaxbContext = JAXBContext.newInstance(OpcUaReceivedEvent.class);
	/**
	 * Entry i names value i of each delivered event array, so the order must match the order in
	 * which the event fields were requested; null sends events without fields.
	 */
	private List<OpcUaEventField> eventFieldNames;
	
	public DefaultMonitoredEventItemListener(String urlProcess, List<OpcUaEventField> eventFields) throws JAXBException{
		this.process = new ProcessReference(urlProcess);
		this.eventFieldNames = eventFields;
	}
	
	@Override
	public void onEvent(MonitoredEventItem sender, Variant[] eventFields) {
		LOGGER.info("Delivering message to process {}", process.getProcessUrl());
		X4Document receivedMessage;
		try {
			receivedMessage = makeInput(sender, eventFields);
			process.executeProcess(receivedMessage);
		} catch (JAXBException e1) {
			LOGGER.error("Problems converting received message from OPC UA server");
		} catch (RemoteException | InvalidLicenseException e) {
			LOGGER.error("Process has thrown an exception ", e);
		} 
	}

	private X4Document makeInput(MonitoredEventItem eventItem, Variant[] variant) throws JAXBException {
		OpcUaReceivedEvent receivedMessage;
		// An empty value array or a null name list still calls the process, with an empty
		// OpcUaReceivedEvent that has no node and no fields.
		if ((variant.length > 0) && (eventFieldNames != null)) {
			receivedMessage = buildReceivedMessageObject(eventItem, variant);
		} else {
			receivedMessage = new OpcUaReceivedEvent();
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    
	    // A fresh Marshaller per call, since JAXB marshallers are not thread-safe while the
	    // context may be shared.
	    Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
	        
	    // format XML
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
	    jaxbMarshaller.marshal(receivedMessage, baos);
	    return X4DocumentFactory.createX4Document(baos.toByteArray(), StandardCharsets.UTF_8.name(), "text/xml");
	}

	private OpcUaReceivedEvent buildReceivedMessageObject(MonitoredEventItem eventItem, Variant[] variant) {
		OpcUaNode node = new OpcUaNode(eventItem.getNodeId().toString());
		List<OpcUaEventFieldResponse> eventItems = new ArrayList<>();
		// The name list drives the loop, so values beyond the last configured name are left out.
		for (int i = 0; i < eventFieldNames.size(); i++) {
			eventItems.add(buildOpcUaEventFieldResponse(eventFieldNames.get(i).getFieldName(), variant[i]));
		}
		return new OpcUaReceivedEvent(node, eventItems);
	}

	/**
	 * An empty value gives "". LocalizedText gives only its text, without the locale. Numbers use
	 * toString, so an integer 42 gives "42". NodeId uses its string form, DateTime gives epoch
	 * milliseconds, StatusCode gives its name, and anything else uses toString.
	 */
	private OpcUaEventFieldResponse buildOpcUaEventFieldResponse(String eventFieldName, Variant variant) {
		String variantValueResult = "";
		Class<?> variantCompositeClass = variant.getCompositeClass();
		if (!variant.isEmpty()) {
			if (LocalizedText.class.equals(variantCompositeClass)) {
				variantValueResult = ((LocalizedText) variant.getValue()).getText();
			} else if (variant.isNumber()) {
				Number number = variant.toNumber();
				variantValueResult = number.toString();
			} else if (NodeId.class.equals(variantCompositeClass)) {
				variantValueResult = variant.getValue().toString();
			} else if (DateTime.class.equals(variantCompositeClass)) {
				variantValueResult = Long.toString(((DateTime) variant.getValue()).getTimeInMillis());
			} else if (StatusCode.class.equals(variantCompositeClass)) {
				variantValueResult = ((StatusCode) variant.getValue()).getName();
			} else {
				variantValueResult = variant.getValue().toString();
			}
		}
		return new OpcUaEventFieldResponse(eventFieldName, variantValueResult);
	}
}
