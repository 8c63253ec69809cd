/*
 * Stand-in for an AMQP 1.0 broker: Apache ActiveMQ Artemis embedded from Maven Central, on
 * localhost, in memory. See README, "Stand-ins".
 */
package standin;

import java.util.Set;

import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.security.CheckType;
import org.apache.activemq.artemis.core.security.Role;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.core.settings.impl.AddressSettings;
import org.apache.activemq.artemis.spi.core.security.ActiveMQSecurityManager;

/**
 * Queues are made on first use, anycast, so that a message sent before its consumer attaches waits
 * for it. Connections without SASL come in anonymously; with SASL the user x4 logs in with the
 * password x4.
 */
public final class AmqpBrokerStandIn implements ActiveMQSecurityManager {
    public static final String USER = "x4";
    public static final String PASSWORD = "x4";

    private AmqpBrokerStandIn() {
    }

    public static EmbeddedActiveMQ start(int port) throws Exception {
        ConfigurationImpl configuration = new ConfigurationImpl();
        configuration.setPersistenceEnabled(false);
        configuration.setJMXManagementEnabled(false);
        configuration.addAcceptorConfiguration("amqp", "tcp://127.0.0.1:" + port + "?protocols=AMQP");
        configuration.addAddressSetting("#", new AddressSettings()
                .setAutoCreateAddresses(true)
                .setAutoCreateQueues(true)
                .setDefaultAddressRoutingType(RoutingType.ANYCAST)
                .setDefaultQueueRoutingType(RoutingType.ANYCAST));
        EmbeddedActiveMQ broker = new EmbeddedActiveMQ();
        broker.setConfiguration(configuration);
        broker.setSecurityManager(new AmqpBrokerStandIn());
        return broker.start();
    }

    /**
     * Listens on localhost, port 5672 unless another one is given.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5672;
        start(port);
        System.out.println("AMQP broker stand-in listening on localhost:" + port);
        Thread.currentThread().join();
    }

    @Override
    public boolean validateUser(String user, String password) {
        return user == null || (USER.equals(user) && PASSWORD.equals(password));
    }

    @Override
    public boolean validateUserAndRole(String user, String password, Set<Role> roles, CheckType checkType) {
        return validateUser(user, password);
    }
}
