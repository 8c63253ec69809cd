/*
 * Runs the MQTT publisher and subscriber adapters end to end against an embedded Moquette broker
 * on port 1883 and the host with the Demo project. A call either names a client known under an
 * alias such as local, or brings its own broker settings through PARAMETERS. Deliveries are seen
 * in the ProcessRuns buffer, where each payload appears base64-encoded inside a Content element.
 */
package de.lanritro.integration.adapter.mqtt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.lanritro.integration.adapter.ProcessRuns;
import de.lanritro.integration.adapter.mqtt.listener.SslUtil;
import de.lanritro.x4.server.X4Host;

import io.moquette.broker.Server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.MqttBrokerStandIn;

public class MqttAdaptersTest {

    /**
     * The subscriber and the first publisher share the alias local but use different client ids.
     */
    private static final String SUBSCRIBER = " Alias=local ClientId=3f1b8a52-6c1e-4d8e-9a57-1d2c3b4a5e01";
    private static final String FIRST_PUBLISH = " Alias=local ClientId=3f1b8a52-6c1e-4d8e-9a57-1d2c3b4a5e02";
    private static final String ON_DEMAND = "3f1b8a52-6c1e-4d8e-9a57-1d2c3b4a5e03";
    /**
     * Broker URL and connection settings for calls that create a client from parameters rather
     * than use one known by alias.
     */
    private static final String PARAMETERS = " server=tcp://localhost:1883 connectionMode=ALWAYS_ONLINE_ON_FIRST_PUBLISH stateful=FALSE";
    private static final String PROCESS = " Process=x4db://0/Demo/ReceiveMessage";

    private static Server broker;

    @BeforeClass
    public static void start() throws Exception {
        ProcessRuns.capture();
        broker = MqttBrokerStandIn.start(1883);
        X4Host.start(new File("X4DB"), "Demo");
    }

    @AfterClass
    public static void stop() {
        X4Host.stop();
        broker.stopServer();
    }

    @Test
    public void publishedMessagesReachTheSubscribedProcessUntilUnsubscribe() throws Exception {
        assertOk(X4Host.call("MqttSubscriberAdapter Subscribe -" + SUBSCRIBER + " Topic=plant/a" + PROCESS));

        assertOk(X4Host.call("MqttPublisherAdapter Publish examples/mqtt-message.xml" + FIRST_PUBLISH + " Topic=plant/a"));
        assertTrue(ProcessRuns.awaitPrinted(content("<Reading><Sensor>T1</Sensor><Value>21.5</Value></Reading>\n"), 1));
        // Besides the payload, the process input names the alias the message came through in a
        // Source element.
        assertTrue(ProcessRuns.printed(), ProcessRuns.printed().contains("process x4db://0/Demo/ReceiveMessage executed with input:"));
        assertTrue(ProcessRuns.printed(), ProcessRuns.printed().contains("<Source>local</Source>"));

        // through the adapter parameters, a client of its own with a UUID id, in BASE64_STRING
        String id = " Alias=plant ClientId=0a6f8f0e-2f64-4c0b-8d47-5a1e6b2c9d10 Topic=plant/a";
        // The input file holds base64 text that the adapter decodes before publishing; the awaited
        // content is that payload encoded again for the process.
        assertOk(X4Host.call("MqttPublisherAdapter Publish " + input("aGVsbG8=") + id + PARAMETERS + " InputFormat=BASE64_STRING"));
        assertTrue(ProcessRuns.awaitPrinted(content("hello"), 1));

        assertOk(X4Host.call("MqttSubscriberAdapter Unsubscribe -" + SUBSCRIBER + " Topic=plant/a"));
        // Published after the unsubscribe; one second later its content must still be absent from
        // the buffer.
        assertOk(X4Host.call("MqttPublisherAdapter Publish " + input("bGF0ZQ==") + id + PARAMETERS + " InputFormat=BASE64_STRING"));
        Thread.sleep(1000);
        assertFalse(ProcessRuns.printed(), ProcessRuns.printed().contains(content("late")));
    }

    @Test
    public void base64XmlInputIsDecoded() throws Exception {
        assertOk(X4Host.call("MqttSubscriberAdapter Subscribe -" + SUBSCRIBER + " Topic=plant/b" + PROCESS));

        // With BASE64_XML the base64 text is taken from inside the Data element of the XML input.
        assertOk(X4Host.call("MqttPublisherAdapter Publish " + input("<Data>eG1sIGJvZHk=</Data>") + FIRST_PUBLISH
                + " Topic=plant/b InputFormat=BASE64_XML"));

        assertTrue(ProcessRuns.awaitPrinted(content("xml body"), 1));
    }

    @Test
    public void onDemandClientDisconnectsAfterItsTimeout() throws Exception {
        assertOk(X4Host.call("MqttPublisherAdapter Publish examples/mqtt-message.xml Alias=local ClientId=" + ON_DEMAND + " Topic=plant/c"));
        // Right after the publish, the on-demand client is still connected at the broker.
        assertTrue(broker.listConnectedClients().stream().anyMatch(c -> c.getClientID().equals(ON_DEMAND)));

        Thread.sleep(3000); // the timeout of mqttconfig.xml is 2 seconds

        // After the wait the broker no longer lists the client, so it closed its connection
        // without being asked.
        assertFalse(broker.listConnectedClients().stream().anyMatch(c -> c.getClientID().equals(ON_DEMAND)));
    }

    @Test
    public void concurrentPublishesKeepEveryNewClient() throws Exception {
        List<Thread> publishers = new ArrayList<>();
        // Eight threads publish at once, each with a new alias, many0 to many7, and a matching
        // client id, all created from PARAMETERS.
        for (int i = 0; i < 8; i++) {
            String call = "MqttPublisherAdapter Publish examples/mqtt-message.xml Alias=many" + i
                    + " ClientId=6c0d7e1a-0000-4000-8000-00000000000" + i + " Topic=plant/e" + PARAMETERS;
            publishers.add(new Thread(() -> assertOk(X4Host.call(call))));
        }
        publishers.forEach(Thread::start);
        for (Thread publisher : publishers) {
            // Joining every thread makes sure all publish calls have returned before the aliases
            // are checked.
            publisher.join();
        }
        for (int i = 0; i < 8; i++) {
            // The refusal names the unknown client id rather than the alias, which shows that
            // alias many<i> was registered. A lost alias would give "The desired alias ... is not
            // registered." instead.
            assertRefused(X4Host.call("MqttSubscriberAdapter Unsubscribe - Alias=many" + i + " ClientId=other Topic=plant/e"),
                    "The desired client id (other) is not registered for the broker many" + i);
        }
    }

    @Test
    public void sslConnectionsOfferCurrentTlsVersions() throws Exception {
        // Only the enabled protocols of an unconnected socket are inspected; no connection is
        // made.
        SSLSocket socket = (SSLSocket) SslUtil.getSocketFactory(null, new char[0]).createSocket();
        assertTrue(Arrays.asList(socket.getEnabledProtocols()).contains("TLSv1.2"));
    }

    @Test
    public void wrongParametersAreRefused() {
        // No Topic is given, so the required-parameter check fails.
        assertRefused(X4Host.call("MqttPublisherAdapter Publish examples/mqtt-message.xml" + FIRST_PUBLISH),
                "RequiredAdapterParameterException: Required parameters are not informed");
        assertRefused(X4Host.call("MqttSubscriberAdapter Subscribe - Alias=local ClientId=subscriber-1 Topic=plant/d" + PROCESS),
                "RequiredAdapterParameterException: Required parameters are not informed");
        // Client ids created from parameters must be UUIDs, and publisher-1 is not one.
        assertRefused(X4Host.call("MqttPublisherAdapter Publish examples/mqtt-message.xml Alias=plant ClientId=publisher-1 Topic=plant/d" + PARAMETERS),
                "Client Id is not a valid UUID");
        // Alias local exists, but this UUID is not one of its client ids.
        assertRefused(X4Host.call("MqttPublisherAdapter Publish examples/mqtt-message.xml Alias=local ClientId=9b2e4c1a-0000-4000-8000-000000000000 Topic=plant/d"),
                "The desired client id (9b2e4c1a-0000-4000-8000-000000000000) is not registered for the broker local");
        // An alias that is not registered at all gets its own message.
        assertRefused(X4Host.call("MqttSubscriberAdapter Unsubscribe - Alias=nowhere ClientId=9b2e4c1a-0000-4000-8000-000000000000 Topic=plant/d"),
                "The desired alias (nowhere) is not registered.");
    }

    private static String content(String payload) {
        // The MIME encoder breaks lines every 76 characters with CRLF, so the short payloads used
        // here give one unbroken string.
        return "<Content encoding=\"base64\">" + Base64.getMimeEncoder().encodeToString(payload.getBytes()) + "</Content>";
    }

    private static String input(String text) throws Exception {
        // Writes plain text to a temporary file whose path the publish call reads as its input.
        Path file = Files.createTempFile("mqtt", ".txt");
        Files.writeString(file, text);
        return file.toString();
    }

    private static void assertOk(String out) {
        assertTrue(out, out.endsWith("status: OK"));
    }

    private static void assertRefused(String out, String message) {
        assertTrue(out, out.contains(message));
        assertTrue(out, out.endsWith("status: ERROR (1)"));
    }
}
