/*
 * Publishes an incoming X4Document to an MQTT topic and hands the same document back unchanged.
 * doPublish first validates the input and the configuration bean. It then builds an MqttMessage
 * whose payload is the document converted by the configured input format and whose retained flag
 * comes from the bean. It passes the bean and the message to the shared MqttStarter.INSTANCE,
 * which does the actual publishing. Every checked failure, and any IllegalArgumentException, is
 * rethrown as an AdapterExecutionException, so callers see one exception type.
 */
package de.lanritro.integration.adapter.mqtt;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.adapter.core.RequiredAdapterParameterException;
import de.lanritro.integration.adapter.mqtt.beans.PublisherConfiguration;
import de.lanritro.integration.adapter.mqtt.listener.ConnectionMode;
import de.lanritro.integration.adapter.mqtt.listener.MqttStarter;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(category = "Internet of Things", displayName = "MQTT Publisher",
        description = "Publishes messages to a MQTT topic", configurationBeanClass = PublisherConfiguration.class,
        version = "1.2.0")
public class MqttPublisherAdapter extends BaseAdapter {
    /**
     * One bean per adapter instance; getConfigurationBean returns this same object, so values set
     * on it are the ones doPublish later reads.
     */
    private PublisherConfiguration config = new PublisherConfiguration();

    @AdapterOperation(name = "Publish")
    public X4Document doPublish(X4Document input) {
        validateInputAndParameters(input);

        try {
            MqttMessage message = createMessage(input);

            // The whole bean goes along with the message, so the starter can pick the broker
            // connection, client and topic from it.
            MqttStarter.INSTANCE.publish(config, message);

            // The input is returned as is, so the publish step passes its document straight on to
            // whatever runs next.
            return input;
        } catch (MqttException e) {
            // Broker failures name the client id and alias in the message, but the original
            // exception is not attached as a cause.
            throw new AdapterExecutionException("Problems while client " + config.getClientId() +
                    " publishing the message to connection " + config.getAlias() + " : " + e.getMessage());
        } catch (IOException | DocumentException e) {
            throw new AdapterExecutionException("Problems with the configuration file before publishing : " +
                    e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new AdapterExecutionException(e.getMessage());
        }
    }

    private void validateInputAndParameters(X4Document input) {
        if (input == null)
            throw new RequiredAdapterParameterException("Input must not be null");

        // The second check begins with the first, so this condition is true exactly when alias,
        // client id or topic is blank; the server, mode and timeout terms are not reached from
        // here.
        if (invalidParametersUsingConfigFile() && invalidParametersUsingAdapterParameters())
            throw new RequiredAdapterParameterException("Required parameters are not informed");
    }

    private boolean invalidParametersUsingConfigFile() {
        return StringUtils.isBlank(config.getAlias()) || StringUtils.isBlank(config.getClientId()) || StringUtils.isBlank(config.getTopic());
    }

    private boolean invalidParametersUsingAdapterParameters() {
        return invalidParametersUsingConfigFile() ||
                StringUtils.isBlank(config.getServer()) || StringUtils.isBlank(config.getConnectionMode()) ||
                (config.getClientTimeout() == null && ConnectionMode.ONLINE_ON_DEMAND.equals(ConnectionMode.valueOf(config.getConnectionMode())));
    }

    private MqttMessage createMessage(X4Document input) throws DocumentException {
        // The conversion may throw DocumentException, which doPublish reports as a configuration
        // problem.
        MqttMessage message = new MqttMessage(config.getInputFormat().fromX4Document(input));
        message.setRetained(config.isRetained());

        return message;
    }

    @Override
    public PublisherConfiguration getConfigurationBean() {
        return config;
    }
}
