/*
 * Exposes two adapter operations, Subscribe and UnSubscribe, that both read the client alias from
 * the configuration bean, check that it parses as a UUID, and hand it with the same configuration
 * and a session count to the shared OPCUABootstrapListener instance. The caught exceptions are
 * rethrown wrapped in AdapterExecutionException, and the status is set ok only when the listener
 * call returns normally.
 */
package de.lanritro.integration.adapter.opcua;

import com.prosysopc.ua.SecureIdentityException;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.client.ServerConnectionException;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.ConnectorIcon;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.adapter.opcua.beans.adapterinput.OpcUaSubscriptions;
import de.lanritro.integration.adapter.opcua.beans.configuration.OpcUaSubscriberAdapterConfiguration;
import de.lanritro.integration.adapter.opcua.listener.OPCUABootstrapListener;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.x4.server.project.repository.exception.ProjectPathNotFoundException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.UUID;

import javax.xml.bind.JAXBException;

/**
 * OPC UA Subscriber Adapter.
 *
 */
@RequiresLicense(violationReaction = Reaction.Log)

@AdapterDescription(
        displayName = "OPC UA Subscriber Adapter",
        category = "Internet of Things",
        description = "Establishes a connection to an OPC server and subscribes/unsubscribes to data changes or events.",
        configurationBeanClass = OpcUaSubscriberAdapterConfiguration.class,
        version = "1.0.0")
@ConnectorIcon

public class OPCUASubscriberAdapter extends BaseAdapter {

    /**
     * The same bean that getConfigurationBean returns is passed to the listener, so values written
     * into it are what both operations use.
     */
    private OpcUaSubscriberAdapterConfiguration config = new OpcUaSubscriberAdapterConfiguration();

    /**
     * Nothing in this class changes this value, so both operations pass 0 to the listener.
     */
    private int sessionCount = 0;

    @Override
    public OpcUaSubscriberAdapterConfiguration getConfigurationBean() {
        return config;
    }

    /**
     * Creates new Subscriptions.
     *
     * @param input
     *            OpcUaSubscriptions which Deserializes in one required Parameter.
     */
    @AdapterOperation(name = "Subscribe")
    public void doSubscribe(OpcUaSubscriptions input) {
        try {
            // Parsing and printing the alias gives its canonical lowercase form, so "ABCD…"
            // becomes "abcd…"; an alias that is not a UUID throws IllegalArgumentException, which
            // is wrapped below.
            String clientAliasUuidString = checkAndGetValidClientAlias(config.getClientAlias()).toString();

            OPCUABootstrapListener.INSTANCE.subscribe(clientAliasUuidString, config, input, sessionCount);

            // Reached only when subscribe returns without throwing.
            getStatus().setOk();
        } catch (ProjectPathNotFoundException | IllegalArgumentException | ServerConnectionException | JAXBException e) {
            // internal exceptions
            throw new AdapterExecutionException(e);
        }
    }

    /**
     * UnSubscribes all Subscriptions.
     *
     *
     * @throws AdapterExecutionException
     *             wrap any exception
     */
    @AdapterOperation(name = "UnSubscribe")
    public void doUnSubscribe() {
        // The caught set differs from Subscribe: it adds service, status, URI, IO and identity
        // failures from the listener, and drops the project path and JAXB ones.
        try {
            String clientAliasUuidString = checkAndGetValidClientAlias(config.getClientAlias()).toString();

            OPCUABootstrapListener.INSTANCE.unsubscribe(clientAliasUuidString, config, sessionCount);
            getStatus().setOk();
        } catch (IllegalArgumentException | ServerConnectionException | ServiceException | StatusException | URISyntaxException | IOException | SecureIdentityException e) {
            // internal exceptions
            throw new AdapterExecutionException(e);
        }
    }

    /**
     * Returns the parsed UUID, or throws IllegalArgumentException for a malformed alias.
     */
    private UUID checkAndGetValidClientAlias(String clientAlias) {
        return UUID.fromString(clientAlias);
    }
}
