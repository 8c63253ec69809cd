/*
 * Stand-in for an MQTT broker: Moquette's embedded broker from Maven Central, on localhost,
 * in memory. See README, "Stand-ins".
 */
package standin;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.util.Properties;

public final class MqttBrokerStandIn {
    private MqttBrokerStandIn() {
    }

    /**
     * Starts a broker on localhost and the given port that keeps nothing on disk, sends no
     * telemetry and lets every client in.
     */
    public static Server start(int port) throws IOException {
        Properties properties = new Properties();
        properties.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        properties.setProperty(BrokerConstants.PORT_PROPERTY_NAME, String.valueOf(port));
        properties.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        properties.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        properties.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        properties.setProperty(BrokerConstants.ENABLE_TELEMETRY_NAME, "false");
        Server broker = new Server();
        broker.startServer(new MemoryConfig(properties));
        return broker;
    }

    /**
     * Listens on localhost, port 1883 unless another one is given.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1883;
        start(port);
        System.out.println("MQTT broker stand-in listening on localhost:" + port);
        Thread.currentThread().join();
    }
}
