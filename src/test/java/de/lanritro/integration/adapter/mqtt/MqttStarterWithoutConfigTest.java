/*
 * Checks that a Publish call on an empty temporary repository, where no mqttconfig.xml exists,
 * still returns with the missing file named and status ERROR (1). The 30-second timeout fails the
 * test if the call never returns.
 */
package de.lanritro.integration.adapter.mqtt;

import static org.junit.Assert.assertTrue;

import de.lanritro.x4.server.X4Host;

import java.nio.file.Files;

import org.junit.Test;

public class MqttStarterWithoutConfigTest {

    @Test(timeout = 30000)
    public void callsAnswerWhenTheConfigFileIsMissing() throws Exception {
        X4Host.start(Files.createTempDirectory("x4db").toFile(), "Demo");
        try {
            String out = X4Host.call("MqttPublisherAdapter Publish examples/mqtt-message.xml Alias=plant"
                    + " ClientId=0a6f8f0e-2f64-4c0b-8d47-5a1e6b2c9d10 Topic=plant/a server=tcp://localhost:1883"
                    + " connectionMode=ALWAYS_ONLINE_ON_FIRST_PUBLISH stateful=FALSE");
            assertTrue(out, out.contains("mqttconfig.xml (No such file or directory)"));
            assertTrue(out, out.endsWith("status: ERROR (1)"));
        } finally {
            X4Host.stop();
        }
    }
}
