/*
 * Singleton that owns the active consumer links and publishes messages on sessions it is given.
 * subscribe creates a durable consumer for a queue, records it in activeLinks under a generated
 * key and starts an AmqpConsumerListenerThread on it; unsubscribe closes and forgets that link.
 * Both are synchronized, so the existence check and the create or remove happen as one step with
 * respect to each other.
 */
package de.lanritro.integration.adapter.amqp.listener;

import com.swiftmq.amqp.v100.client.AMQPException;
import com.swiftmq.amqp.v100.client.DurableConsumer;
import com.swiftmq.amqp.v100.client.Link;
import com.swiftmq.amqp.v100.client.Producer;
import com.swiftmq.amqp.v100.client.Session;
import com.swiftmq.amqp.v100.messaging.AMQPMessage;

import de.lanritro.integration.adapter.amqp.beans.AmqpX4GlobalMessage;
import de.lanritro.integration.adapter.mqtt.listener.ProcessReference;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang.StringUtils;

public class ListenerOperations {
	
	public static final ListenerOperations INSTANCE = new ListenerOperations();
	/**
	 * The key is the result of generateLinkName, which is never null, as ConcurrentHashMap
	 * requires.
	 */
	private Map<String, Link> activeLinks = new ConcurrentHashMap<String, Link>();
	
	
	private ListenerOperations() {
		
	}
	
	public synchronized void subscribe(
			final String linkName,
			final String username,
			final Session session,
			final Integer qos,
			final String queue,
			final String process) throws AMQPException, JAXBException {
		if (!existsPreviousSubscription(linkName, username, queue)) {
			createQueueListenerThread(createConsumer(linkName, username, session, qos, queue), process);
		}
	}
	
	public synchronized void unsubscribe(final String linkName, final String username, final String queue) throws AMQPException {
		if (existsPreviousSubscription(linkName, username, queue)) {
			// Closing the link also ends the listener thread's loop, which runs only while the
			// consumer is not closed.
			activeLinks.get(generateLinkName(linkName, username, queue)).close();
			activeLinks.remove(generateLinkName(linkName, username, queue));
		}
	}
	
	public void publish(Session session, Integer qos, String queue, List<AMQPMessage> messages) throws AMQPException {
		try {
			for (AMQPMessage message : messages) {
				// A failed send stops the batch: later messages are not sent, and the exception
				// propagates after the finally block closes the session.
				publish(session, qos, queue, message);
			}
		} finally {
			// One session per publish call, closed after the last message or a failed send.
			session.close();
		}
	}

	private boolean existsPreviousSubscription(final String linkName, final String username, final String queue) {
		return Optional.ofNullable(activeLinks.get(generateLinkName(linkName, username, queue))).isPresent();
	}
	
	private void createQueueListenerThread(DurableConsumer consumer, String process) throws JAXBException {
		// Each thread gets a new JAXB context and marshaller, since a Marshaller is not meant to
		// be shared between threads.
		Thread amqpConsumerThread = new AmqpConsumerListenerThread(consumer, new ProcessReference(process), createJaxbMarshaller());
		amqpConsumerThread.start();
	}
	
	private Marshaller createJaxbMarshaller() throws JAXBException {
		return JAXBContext.newInstance(AmqpX4GlobalMessage.class).createMarshaller();
	}
	
	private DurableConsumer createConsumer(final String linkName, final String username, final Session session, final Integer qos, final String queue)
			throws AMQPException {
		DurableConsumer consumer = session.createDurableConsumer(
				generateLinkName(linkName, username, queue),
				queue,
				100,
				qos,
				true,		// noLocal
				null);		// selector

		// Registered before the listener thread starts, so a following subscribe with the same key
		// is skipped.
		activeLinks.put(generateLinkName(linkName, username, queue), consumer);
		return consumer;
	}
	
	private void publish(Session session, Integer qos, String queue, AMQPMessage message) throws AMQPException {
        Producer producer = session.createProducer(queue, qos);
		
        try {
        	producer.send(message);
        } finally {
        	producer.close();
        }
	}
	
	private String generateLinkName(final String linkName, final String username, final String queue) {
		// A non-blank linkName is used as is, ignoring username and queue. Otherwise the key is
		// built: username u1 and queue orders give link_u1_orders, and a null username gives
		// link_null_orders.
		return (StringUtils.isBlank(linkName)) ?
				"link_" + username + "_" + queue :
				linkName;
	}


}
