/*
 * Forwards OPC UA subscription lifecycle notifications to optional processes, one per kind: after
 * create, alive, lifetime timeout and timeout. Each callback builds an OpcUaAliveEvent holding its
 * event type and the subscription id as text. callX4Process then marshals that event to formatted
 * XML with the shared JAXB context, wraps it as a text/xml document and runs the matching process.
 * A callback whose process URL was blank at construction does nothing, and failures are logged
 * rather than thrown.
 */
package de.lanritro.integration.adapter.opcua.client;

import com.prosysopc.ua.client.Subscription;
import com.prosysopc.ua.client.SubscriptionAliveListener;

import de.lanritro.integration.adapter.mqtt.listener.ProcessReference;
import de.lanritro.integration.adapter.opcua.beans.adapteroutput.OpcUaAliveEvent;
import de.lanritro.integration.adapter.opcua.beans.adapteroutput.OpcUaAliveEventType;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSubscriptionAliveListener implements SubscriptionAliveListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSubscriptionAliveListener.class);
	/**
	 * Shared by all four callbacks; creating it here is why the constructor can throw
	 * JAXBException.
	 */
	private JAXBContext jaxbContext = JAXBContext.newInstance(OpcUaAliveEvent.class);
	private ProcessReference afterCreateProcess;
	private ProcessReference aliveProcess;
	private ProcessReference lifetimeTimeoutProcess;
	private ProcessReference timeoutProcess;
	
	/**
	 * A blank or null URL leaves the matching reference null, which callX4Process treats as "do
	 * nothing" for that kind of notification.
	 */
	public DefaultSubscriptionAliveListener(String afterCreateProcessUrl, String aliveProcessUrl, String lifetimeTimeoutProcessUrl, String timeoutProcessUrl) throws JAXBException{
		if (StringUtils.isNotBlank(afterCreateProcessUrl)) {
			afterCreateProcess = new ProcessReference(afterCreateProcessUrl);
		}
		if (StringUtils.isNotBlank(aliveProcessUrl)) {
			aliveProcess = new ProcessReference(aliveProcessUrl);
		}
		if (StringUtils.isNotBlank(lifetimeTimeoutProcessUrl)) {
			lifetimeTimeoutProcess = new ProcessReference(lifetimeTimeoutProcessUrl);
		}
		if (StringUtils.isNotBlank(timeoutProcessUrl)) {
			timeoutProcess = new ProcessReference(timeoutProcessUrl);
		}
	}

	@Override
	public void onAfterCreate(Subscription subscription) {
		// The event carries only its type and the subscription id as a string; nothing else from
		// the subscription is passed on.
		OpcUaAliveEvent afterCreateInput = new OpcUaAliveEvent(OpcUaAliveEventType.ON_AFTER_CREATE, subscription.getSubscriptionId().toString());
		callX4Process(afterCreateProcess, afterCreateInput);
	}

	@Override
	public void onAlive(Subscription subscription) {
		OpcUaAliveEvent aliveInput = new OpcUaAliveEvent(OpcUaAliveEventType.ON_ALIVE, subscription.getSubscriptionId().toString());
		callX4Process(aliveProcess, aliveInput);
	}

	@Override
	public void onLifetimeTimeout(Subscription subscription) {
		OpcUaAliveEvent lifetimeTimeoutInput = new OpcUaAliveEvent(OpcUaAliveEventType.ON_LIFETIMEOUT, subscription.getSubscriptionId().toString());
		callX4Process(lifetimeTimeoutProcess, lifetimeTimeoutInput);
	}

	@Override
	public void onTimeout(Subscription subscription) {
		OpcUaAliveEvent timeoutInput = new OpcUaAliveEvent(OpcUaAliveEventType.ON_TIMEOUT, subscription.getSubscriptionId().toString());
		callX4Process(timeoutProcess, timeoutInput);
	}

	private void callX4Process(ProcessReference theProcess, OpcUaAliveEvent aliveEvent) {
		// Null means no process was configured for this kind of notification, so no XML is built
		// at all.
		if (theProcess != null) {
			X4Document receivedMessage;
	
			try {
				receivedMessage = makeInput(aliveEvent);
				theProcess.executeProcess(receivedMessage);
			} catch (JAXBException e1) {
				LOGGER.error("Problems converting received message from OPC UA server");
			} catch (RemoteException | InvalidLicenseException e) {
				// Process failures are logged at warning level and swallowed, so a failing process
				// does not stop later notifications.
				LOGGER.warn("Process has thrown an exception ", e);
			} 
		}
	}

	private X4Document makeInput(OpcUaAliveEvent aliveEvent) throws JAXBException {
		// A new Marshaller on each call because marshallers are not thread-safe, while the context
		// is shared.
		Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    
		// format XML
	    jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
	    jaxbMarshaller.marshal(aliveEvent, baos);
	    
	    return X4DocumentFactory.createX4Document(baos.toByteArray(), StandardCharsets.UTF_8.name(), "text/xml");
	}
}
