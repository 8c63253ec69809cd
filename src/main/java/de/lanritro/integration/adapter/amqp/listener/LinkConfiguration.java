/*
 * Holds the settings of one named AMQP link as an immutable value: every field is final and set
 * once by the constructor. The constructor takes its arguments in the same order as
 * ClientConnections.getClient, so a caller can pass the getters straight through.
 */
package de.lanritro.integration.adapter.amqp.listener;

/**
 * One AMQPConfig entry of amqpconfig.xml: where to connect, as whom, and which queue to use.
 */
public class LinkConfiguration {

	private final String host;
	private final Integer port;
	private final String username;
	private final String password;
	private final String container;
	private final String queue;
	/**
	 * Read from the qos attribute of the Queue element: the tests expect 2 for "2" and for
	 * exactly_once, 1 for an unknown word and 0 when the attribute is absent.
	 */
	private final Integer qos;
	private final boolean useSsl;
	private final boolean useSasl;
	private final String mechanism;

	public LinkConfiguration(String host, Integer port, String username, String password, String container,
			String queue, Integer qos, boolean useSsl, boolean useSasl, String mechanism) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.container = container;
		this.queue = queue;
		this.qos = qos;
		this.useSsl = useSsl;
		this.useSasl = useSasl;
		this.mechanism = mechanism;
	}

	public String getHost() {
		return host;
	}

	public Integer getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getContainer() {
		return container;
	}

	public String getQueue() {
		return queue;
	}

	public Integer getQos() {
		return qos;
	}

	public boolean isUseSsl() {
		return useSsl;
	}

	public boolean isUseSasl() {
		return useSasl;
	}

	public String getMechanism() {
		return mechanism;
	}
}
