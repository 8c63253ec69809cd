package de.lanritro.integration.adapter.opcua.listener;

import com.prosysopc.ua.SecureIdentityException;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.StatusException;

import de.lanritro.integration.adapter.opcua.beans.adapterinput.OpcUaSubscriptions;
import de.lanritro.integration.adapter.opcua.beans.configuration.OpcUaSubscriberAdapterConfiguration;
import de.lanritro.x4.server.bootstrap.BootstrapListenerAdapter;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton entry point that hands subscribe, unsubscribe and shutdown to
 * OpcUaAdapterOperations.INSTANCE.
 */
public class OPCUABootstrapListener extends BootstrapListenerAdapter {
	private static final Logger LOGGER = LoggerFactory.getLogger(OPCUABootstrapListener.class);
	/** single instance of {@code OPCUABootstrapListener} */
	public static final OPCUABootstrapListener INSTANCE = new OPCUABootstrapListener();
	
	/**
	 * Private so that INSTANCE stays the only instance.
	 */
	private OPCUABootstrapListener () {
	}
	
	/**
     * <p> subscribes the project connection with the given subscriber adapter configuration
	 * @param connectionAlias alias name of the project connection
	 * @param config the subscriber adapter configuration to be used
	 * @param subscriptions the subscriptions to register
	 * @param sessionCount Number of current adapter sessions for the specified subscriber adapter configuration
     */
	public void subscribe(String connectionAlias, OpcUaSubscriberAdapterConfiguration config, OpcUaSubscriptions subscriptions, int sessionCount) throws JAXBException {
			// Arguments, including sessionCount, are passed through unchanged; JAXBException
			// propagates to the caller.
			OpcUaAdapterOperations.INSTANCE.subscribe(connectionAlias, config, subscriptions, sessionCount);
	}

	/**
     * <p> unsubscribes the project connection with the given subscriber adapter configuration
	 * @param connectionAlias alias name of the project connection
	 * @param config the subscriber adapter configuration to be used
	 * @param sessionCount Number of current adapter sessions for the specified subscriber adapter configuration
     */
	public void unsubscribe(String connectionAlias, OpcUaSubscriberAdapterConfiguration config, int sessionCount)
			throws ServiceException, StatusException, URISyntaxException, IOException, SecureIdentityException {
		// Exceptions from the client connection propagate to the caller unchanged.
		OpcUaAdapterOperations.INSTANCE.unSubscribe(connectionAlias, config, sessionCount);
	}
	
	/**
	 * <p>gets notified when server shuts down
	 */
    public void serverShutdown() {
    	LOGGER.info("stopping OPCUA Listener");
		// Closes every client on server shutdown; the two log lines mark its start and end.
		OpcUaAdapterOperations.INSTANCE.closeAllClients();
		LOGGER.info("OPCUA Listener stopped");
    }
}
