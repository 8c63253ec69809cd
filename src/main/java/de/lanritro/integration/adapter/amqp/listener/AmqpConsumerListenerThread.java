/*
 * Runs one background thread per subscription that pulls messages from a consumer link until the
 * link is closed. Each received message is translated by AmqpMessageTranslator into an
 * AmqpX4GlobalMessage, marshalled to formatted XML and wrapped as an X4 document. That document is
 * passed to the referenced process, and the message is accepted only after the process call
 * returns.
 */
package de.lanritro.integration.adapter.amqp.listener;

import com.swiftmq.amqp.v100.client.Consumer;
import com.swiftmq.amqp.v100.client.InvalidStateException;
import com.swiftmq.amqp.v100.messaging.AMQPMessage;

import de.lanritro.integration.adapter.amqp.beans.AmqpX4GlobalMessage;
import de.lanritro.integration.adapter.amqp.util.AmqpMessageTranslator;
import de.lanritro.integration.adapter.mqtt.listener.ProcessReference;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmqpConsumerListenerThread extends Thread {
	private static final Logger LOGGER = LoggerFactory.getLogger(AmqpConsumerListenerThread.class);

	private Consumer consumer;
	private ProcessReference process;
	/**
	 * Owned by this thread alone, since ListenerOperations creates a new marshaller per thread.
	 */
	private Marshaller jaxbMarshaller;
	
	public AmqpConsumerListenerThread(Consumer consumer, ProcessReference process, Marshaller jaxbMarshaller) {
		this.consumer = consumer;
		this.process = process;
		this.jaxbMarshaller = jaxbMarshaller;
	}
	
	@Override
	public void run() {
		// ListenerOperations.unsubscribe closes the consumer, which ends this loop once the
		// current receive returns.
		while(!consumer.isClosed()) {
			AMQPMessage receivedMsg = consumer.receive();
		
			// A null result is skipped, and the loop re-checks whether the consumer is closed.
			if (receivedMsg != null) {
				try {
					process.executeProcess(createX4Input(receivedMsg));
					
					// set and send ACK
					LOGGER.info("Sending ACK");
					if (!receivedMsg.isSettled()) {
						// Not reached when translation or the process throws, so such a message is
						// not accepted here; the loop then moves on to the next one.
						receivedMsg.accept();
					}
				} catch (InvalidStateException e) {
					LOGGER.error("Can't send ACK");
				} catch (RemoteException | InvalidLicenseException e) {
					LOGGER.error("Can't execute associated process");
				} catch (Exception e) {
					LOGGER.error("There is an unexpected error", e);
				}
			}
		}
	}

	private X4Document createX4Input(AMQPMessage receivedMessage) throws JAXBException {
		return createX4Document(AmqpMessageTranslator.readMessage(receivedMessage));
	}
	
	private X4Document createX4Document(AmqpX4GlobalMessage message) throws JAXBException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		jaxbMarshaller.marshal(message, baos);
		
		// The marshaller writes UTF-8, so the bytes are tagged with it and the type text/xml.
		return X4DocumentFactory.createX4Document(baos.toByteArray(), StandardCharsets.UTF_8.name(), "text/xml");
	}
}
