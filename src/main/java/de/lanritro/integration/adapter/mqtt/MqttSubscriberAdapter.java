/*
 * Registers and removes MQTT topic subscriptions for a configured client through the shared
 * MqttStarter.INSTANCE, with the bean returned by getConfigurationBean as the only source of
 * settings. Subscribe checks that alias, a UUID client id, topic and process are present, hands
 * the bean to the starter, logs the result and returns its input unchanged. Unsubscribe needs only
 * alias, client id and topic. It returns nothing. Broker, configuration and argument errors are
 * all rethrown as AdapterExecutionException.
 */
package de.lanritro.integration.adapter.mqtt;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.adapter.core.RequiredAdapterParameterException;
import de.lanritro.integration.adapter.mqtt.beans.SubscriberConfiguration;
import de.lanritro.integration.adapter.mqtt.listener.ConnectionMode;
import de.lanritro.integration.adapter.mqtt.listener.MqttStarter;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.IOException;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
        category = "Internet of Things",
        displayName = "MQTT Subscriber",
        description = "Subscribes/Unsubscribes to a MQTT topic and define the process to execute.",
        configurationBeanClass = SubscriberConfiguration.class,
        version = "2.0.0"
)
public class MqttSubscriberAdapter extends BaseAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(MqttSubscriberAdapter.class);

    /**
     * Final, so the framework and both operations always work on this one instance.
     */
    private final SubscriberConfiguration config = new SubscriberConfiguration();

    // Constants
    private static final String INFO_MSG = "The client {} has just been {} to topic '{}' for the broker {}";
    /**
     * Filled with the operation verb, the client id and the topic; the MqttException text itself
     * is left out.
     */
    private static final String PROBLEM_MQTT_OPERATION_MSG = "Problems while %s client %s to topic %s.";
    /**
     * Filled with the operation verb and the message of the underlying IOException or
     * DocumentException.
     */
    private static final String PROBLEM_CONFIGURATION_MSG = "Problems with configuration while %s. %s";


    @Override
    public Object getConfigurationBean() {
        return config;
    }

    @AdapterOperation(name = "Subscribe")
    public X4Document doSubscribe(X4Document input) {
        validateInputAndParameters();

        try {
            MqttStarter.INSTANCE.subscribe(config);

            // SLF4J fills the four placeholders in order: client id, verb, topic, alias.
            LOGGER.info(INFO_MSG, config.getClientId(), "subscribed", config.getTopic(), config.getAlias());

            return input;
        } catch (MqttException e) {
            throw new AdapterExecutionException(String.format(PROBLEM_MQTT_OPERATION_MSG, "subscribing", config.getClientId(), config.getTopic()));
        } catch (DocumentException | IOException e) {
            throw new AdapterExecutionException(String.format(PROBLEM_CONFIGURATION_MSG, "subscribing", e.getMessage()));
        } catch (IllegalArgumentException e) {
            throw new AdapterExecutionException(e.getMessage());
        }
    }

    @AdapterOperation(name = "Unsubscribe")
    public void doUnsubscribe() {
        validateRequiredParametersForUnsubscribing();

        try {
            // Only MqttException and IllegalArgumentException are caught here, since unsubscribe
            // declares no IOException or DocumentException.
            MqttStarter.INSTANCE.unsubscribe(config);

            LOGGER.info(INFO_MSG, config.getClientId(), "unsubscribed", config.getTopic(), config.getAlias());
        } catch (MqttException e) {
            throw new AdapterExecutionException(String.format(PROBLEM_MQTT_OPERATION_MSG, "unsubscribing", config.getClientId(), config.getTopic()));
        } catch (IllegalArgumentException e) {
            throw new AdapterExecutionException(e.getMessage());
        }
    }

    private void validateInputAndParameters() {
        // The second check includes the first, so this throws exactly when alias, UUID client id,
        // topic or process is blank or invalid: the config file then cannot be used, and the
        // adapter parameters cannot either.
        if (invalidParametersUsingConfigFile() && invalidParametersUsingAdapterParameters())
            throw new RequiredAdapterParameterException("Required parameters are not informed");
    }

    /**
     * Returns true when the id does not parse as a UUID, for example "client-1"; a parsed id such
     * as "123e4567-e89b-12d3-a456-426614174000" reaches the blank check, which is then false.
     */
    private boolean invalidUUIDClientId(String clientId) {
        try {
            UUID.fromString(clientId);
        } catch (IllegalArgumentException exception) {
            return true;
        }
        return StringUtils.isBlank(config.getClientId());
    }

    private boolean invalidParametersUsingConfigFile() {
        // The blank check on the client id comes before the UUID check, so UUID.fromString never
        // sees null here.
        return StringUtils.isBlank(config.getAlias()) || StringUtils.isBlank(config.getClientId()) || invalidUUIDClientId(config.getClientId())
                || StringUtils.isBlank(config.getTopic()) || StringUtils.isBlank(config.getProcess());
    }

    private boolean invalidParametersUsingAdapterParameters() {
        return invalidParametersUsingConfigFile() ||
            StringUtils.isBlank(config.getServer()) || StringUtils.isBlank(config.getConnectionMode()) || StringUtils.isBlank(config.getQos()) ||
            (config.getClientTimeout() == null && ConnectionMode.ONLINE_ON_DEMAND.equals(ConnectionMode.valueOf(config.getConnectionMode())));
    }

    /**
     * Neither the UUID form of the client id nor the process is checked, so unsubscribe accepts
     * any non-blank client id.
     */
    private void validateRequiredParametersForUnsubscribing() {
        if (StringUtils.isBlank(config.getAlias()) || StringUtils.isBlank(config.getClientId()) || StringUtils.isBlank(config.getTopic()))
            throw new RequiredAdapterParameterException("Required parameters are not informed");
    }
}
