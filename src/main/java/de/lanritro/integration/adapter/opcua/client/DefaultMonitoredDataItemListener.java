/*
 * Turns each data change of a monitored OPC UA item into an XML document and runs the configured
 * process with it. onDataChange builds an OpcUaReceivedDataChange from the node id and the
 * previous and new values. It marshals that with the listener's JAXBContext into bytes, wraps them
 * as a text/xml X4Document and hands it to the ProcessReference. Failures are logged and that
 * change is dropped.
 */
package de.lanritro.integration.adapter.opcua.client;

import com.prosysopc.ua.client.MonitoredDataItem;
import com.prosysopc.ua.client.MonitoredDataItemListener;
import com.prosysopc.ua.stack.builtintypes.DataValue;

import de.lanritro.integration.adapter.mqtt.listener.ProcessReference;
import de.lanritro.integration.adapter.opcua.beans.adapteroutput.OpcUaDataValue;
import de.lanritro.integration.adapter.opcua.beans.adapteroutput.OpcUaNode;
import de.lanritro.integration.adapter.opcua.beans.adapteroutput.OpcUaReceivedDataChange;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMonitoredDataItemListener implements MonitoredDataItemListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultMonitoredDataItemListener.class);
	private ProcessReference process;
	/**
	 * Built once per listener as a field initializer; because newInstance can throw JAXBException,
	 * the constructor has to declare it.
	 */
	private JAXBContext jaxbContext = JAXBContext.newInstance(OpcUaReceivedDataChange.class);

	public DefaultMonitoredDataItemListener(String urlProcess) throws JAXBException {
		this.process = new ProcessReference(urlProcess);
	}

	@Override
	public void onDataChange(MonitoredDataItem sender, DataValue prevValue, DataValue value) {
		LOGGER.info("Delivering message to process {}", process.getProcessUrl());
		try {
			process.executeProcess(makeInput(sender, prevValue, value));
		} catch (JAXBException e1) {
			LOGGER.error("Problems converting received message from OPC UA server");
		} catch (RemoteException | InvalidLicenseException e) {
			LOGGER.error("Process has thrown an exception ", e);
		}
	}

	private X4Document makeInput(MonitoredDataItem dataItem, DataValue prevValue, DataValue value) throws JAXBException {
		// The first notification of an item has no previous value, so OldValue is written as nil.
		OpcUaReceivedDataChange receivedMessage = new OpcUaReceivedDataChange(new OpcUaNode(dataItem.getNodeId().toString()),
				buildOpcUaDataValue(prevValue), buildOpcUaDataValue(value));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Marshallers are not thread-safe, unlike the JAXBContext, so one is created per change.
		Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

		// format XML
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		// JAXB writes UTF-8 unless told otherwise, which is why the charset name passed next is
		// UTF-8.
		jaxbMarshaller.marshal(receivedMessage, baos);
		return X4DocumentFactory.createX4Document(baos.toByteArray(), StandardCharsets.UTF_8.name(), "text/xml");
	}

	private OpcUaDataValue buildOpcUaDataValue(DataValue value) {
		if (value == null) {
			return null;
		}
		// A value without a source timestamp gets 0 rather than null, so the output always carries
		// a number.
		long sourceTimestamp = value.getSourceTimestamp() == null ? 0 : value.getSourceTimestamp().getTimeInMillis();
		return new OpcUaDataValue(sourceTimestamp, value.getStatusCode().getName(), value.getValue().toString());
	}
}
