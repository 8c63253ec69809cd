/*
 * Builds SwiftMQ client connections from link settings through one shared instance. Every
 * connection it returns uses the same client AMQPContext and is not yet open, so the caller opens
 * it and later closes it.
 */
package de.lanritro.integration.adapter.amqp.listener;

import com.swiftmq.amqp.AMQPContext;
import com.swiftmq.amqp.v100.client.Connection;
import com.swiftmq.net.JSSESocketFactory;

import org.apache.commons.lang.StringUtils;

/**
 * Builds the SwiftMQ connections for the listener. Each call gives a new connection that is not
 * connected yet; the caller connects it.
 */
public class ClientConnections {

	public static final ClientConnections INSTANCE = new ClientConnections();

	/**
	 * Created once in CLIENT mode and handed to every Connection built here.
	 */
	private final AMQPContext context = new AMQPContext(AMQPContext.CLIENT);

	private ClientConnections() {

	}

	/**
	 * With SASL the user and password log in through the given mechanism; without it the
	 * connection does no authentication. The queue and the QoS belong to the links made on the
	 * connection, not to the connection itself.
	 */
	public Connection getClient(String host, Integer port, String user, String password, String container,
			String queue, Integer qos, boolean useSsl, boolean useSasl, String mechanism) {
		// Both constructors unbox the port to int, so a null port fails here with a
		// NullPointerException.
		Connection connection = useSasl ?
				new Connection(context, host, port, user, password) :
				new Connection(context, host, port, false);
		if (useSasl) {
			connection.setMechanism(mechanism);
		}
		// TLS sockets then come from JSSESocketFactory, so the port must be one where the broker
		// speaks TLS.
		if (useSsl) {
			connection.setSocketFactory(new JSSESocketFactory());
		}
		// A durable consumer needs the container id of its connection.
		if (StringUtils.isNotBlank(container)) {
			connection.setContainerId(container);
		}
		return connection;
	}
}
