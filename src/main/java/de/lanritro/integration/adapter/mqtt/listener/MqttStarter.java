package de.lanritro.integration.adapter.mqtt.listener;

import de.lanritro.integration.adapter.mqtt.beans.PublisherConfiguration;
import de.lanritro.integration.adapter.mqtt.beans.SubscriberConfiguration;
import de.lanritro.x4.server.bootstrap.BootstrapListenerAdapter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.dom4j.DocumentException;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read the config and start/stop the MQTT Connector
 *
 */
public class MqttStarter extends BootstrapListenerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(MqttStarter.class);

    /**
     * MQTT Starter instance
     */
    public static final MqttStarter INSTANCE = new MqttStarter();

    /**
     * Name of the configuration-file.
     */
    private static final String CONFIG_FILE = "x4db:/0/mqttconfig.xml";

    /**
     * Starts as EMPTY_STATE until startService installs the state built from the config file.
     */
    private final AtomicReference<StarterState> stateRef = new AtomicReference<>(StarterState.EMPTY_STATE);

    /**
     * Counted down when the start ends, whether or not the config was loaded, so that callers of
     * publish, subscribe and unsubscribe wait only for the start.
     */
    private final CountDownLatch initLatch = new CountDownLatch(1);

    private MqttStarter() {
        // private constructor
    }

    /**
     * Send a MQTT message
     * 1 - Wait Init Latch
     * 2 - Publish the message
     *
     * @param config
     * @param message
     * @throws MqttException
     * @throws DocumentException
     * @throws IOException
     */
    public void publish(final PublisherConfiguration config, final MqttMessage message) throws MqttException, DocumentException, IOException {
        try {
            // On interrupt the flag is restored and publishing still goes ahead, unlike subscribe,
            // which returns without subscribing.
            initLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            //no exception is thrown, sending continues.
        }

        // The config URL is passed on every call, so the state operation can look up this client's
        // settings in the current file. The lock keeps another thread's new state from being lost.
        synchronized (stateRef) {
            stateRef.set(stateRef.get().publishMessage(config, message, new URL(CONFIG_FILE)));
        }

    }

    /**
     * Subscribe a topic
     * 1 - Wait Init Latch
     * 2 - Subscribe the topic
     *
     * @param configuration
     * @throws MqttException
     * @throws DocumentException
     * @throws IOException
     */
    public void subscribe(final SubscriberConfiguration configuration) throws MqttException, DocumentException, IOException {
        try {
            initLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }

        synchronized (stateRef) {
            stateRef.set(stateRef.get().subscribe(configuration, new ProcessBasedSubscriptionExecutor(configuration.getProcess()), new URL(CONFIG_FILE)));
        }
    }

    /**
     * Unsubscribe a topic
     * 1 - Wait Init Latch
     * 2 - Unsubscribe the topic
     *
     * @param configuration
     * @throws MqttException
     */
    public void unsubscribe(SubscriberConfiguration configuration) throws MqttException {
        try {
            initLatch.await();

            stateRef.get().unsubscribe(configuration);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Start Service
     *
     * @see de.lanritro.x4.server.bootstrap.BootstrapListenerAdapter#serverStarted()
     */
    @Override
    public void serverStarted() {
        // Runs on a separate daemon thread so server startup does not wait for broker connections,
        // and this thread does not keep the JVM alive.
        final Thread initThread = new Thread(this::startService);
        initThread.setName("Initialize MQTT");
        initThread.setDaemon(true);
        initThread.start();
    }

    /**
     * Stop Service
     *
     * @see de.lanritro.x4.server.bootstrap.BootstrapListenerAdapter#serverShutdown()
     */
    @Override
    public void serverShutdown() {
        stopService();
    }

    /**
     * Start Service
     */
    public void startService() {
        LOGGER.info("starting MQTT Starter");

        try {
            StarterConfig config = loadConfig();
            StarterState state = StarterState.registerClientsFromConfigFile(config);
            // Installs the state only if nothing replaced EMPTY_STATE first.
            stateRef.compareAndSet(StarterState.EMPTY_STATE, state);
            LOGGER.info("MQTT Starter started");
        } catch (DocumentException e) {
            // A parse error is logged as a warning while a read failure is logged as an error. In
            // both cases the starter goes on without the clients of the file.
            LOGGER.warn("MQTT not started. Error in configuration file mqttconfig.xml ../X4DB/0 Please, fix the configuration file and restart the server");
        } catch (IOException e) {
            LOGGER.error("MQTT not started. Configuration file mqttconfig.xml not found in ../X4DB/0 Please, place the configuration file in the path and restart the server");
        } finally {
            initLatch.countDown();
        }
    }

    private StarterConfig loadConfig() throws DocumentException, IOException {
        try {
            return ConfigParser.parse(new URL(CONFIG_FILE));
        } catch (final MalformedURLException e) {
            // MalformedURLException is an IOException. It is caught here so a bad constant is not
            // reported as a missing configuration file.
            throw new AssertionError("Hardcoded URL has to be valid.", e);
        }
    }

    /**
     * Stop Service
     */
    public void stopService() {
        LOGGER.info("stopping MQTT Starter");

        // closeAllClients returns the state that replaces the current one atomically.
        stateRef.updateAndGet(StarterState::closeAllClients);

        LOGGER.info("MQTT Starter stopped");
    }
}
