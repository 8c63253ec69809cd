/*
 * Checks that starting the host connects a client with the STARTUP_CLIENT ID to a broker on port
 * 1883 and that stopping the host disconnects it again. The broker starts before the host and is
 * stopped in finally, even when an assertion fails.
 */
package de.lanritro.integration.adapter.mqtt;

import static org.junit.Assert.assertTrue;

import de.lanritro.x4.server.X4Host;

import io.moquette.broker.Server;

import java.io.File;

import org.junit.Test;

import standin.MqttBrokerStandIn;

public class MqttStarterTest {

    private static final String STARTUP_CLIENT = "3f1b8a52-6c1e-4d8e-9a57-1d2c3b4a5e01";

    @Test
    public void startupClientsConnectAtStartAndDisconnectAtShutdown() throws Exception {
        Server broker = MqttBrokerStandIn.start(1883);
        try {
            X4Host.start(new File("X4DB"), "Demo");
            assertTrue(await(broker, true));

            X4Host.stop();
            assertTrue(await(broker, false));
        } finally {
            broker.stopServer();
        }
    }

    /**
     * Polls the broker's client list until the presence of STARTUP_CLIENT equals connected: 100
     * tries 100 ms apart, so false comes back after about 10 seconds.
     */
    private static boolean await(Server broker, boolean connected) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (broker.listConnectedClients().stream().anyMatch(c -> c.getClientID().equals(STARTUP_CLIENT)) == connected) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
