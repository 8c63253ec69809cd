/*
 * Manages OPC UA client connections keyed by a caller-chosen alias, and turns subscription beans
 * into server-side subscriptions. subscribe looks up or builds a client for the alias and connects
 * it. It then builds one Subscription per bean, each holding one monitored data or event item, and
 * reads each item's NodeId attribute from the server. Only when every read succeeds does it attach
 * all the subscriptions to the client. unSubscribe reuses the cached client to remove its
 * subscriptions, and closeAllClients disconnects every cached client. All three work on the
 * alias-to-client HashMap owned by the single INSTANCE.
 */
package de.lanritro.integration.adapter.opcua.listener;

import com.google.common.base.Strings;
import com.prosysopc.ua.ApplicationIdentity;
import com.prosysopc.ua.ContentFilterBuilder;
import com.prosysopc.ua.MonitoredItemBase;
import com.prosysopc.ua.SecureIdentityException;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.UaApplication;
import com.prosysopc.ua.UserIdentity;
import com.prosysopc.ua.client.InvalidServerEndpointException;
import com.prosysopc.ua.client.MonitoredDataItem;
import com.prosysopc.ua.client.MonitoredEventItem;
import com.prosysopc.ua.client.MonitoredItem;
import com.prosysopc.ua.client.ServerConnectionException;
import com.prosysopc.ua.client.ServerStatusListener;
import com.prosysopc.ua.client.Subscription;
import com.prosysopc.ua.client.SubscriptionAliveListener;
import com.prosysopc.ua.client.UaClient;
import com.prosysopc.ua.client.UaClientListener;
import com.prosysopc.ua.stack.builtintypes.LocalizedText;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.QualifiedName;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.builtintypes.Variant;
import com.prosysopc.ua.stack.cert.DefaultCertificateValidator;
import com.prosysopc.ua.stack.cert.DefaultCertificateValidatorListener;
import com.prosysopc.ua.stack.cert.PkiDirectoryCertificateStore;
import com.prosysopc.ua.stack.common.ServiceResultException;
import com.prosysopc.ua.stack.core.ApplicationDescription;
import com.prosysopc.ua.stack.core.ApplicationType;
import com.prosysopc.ua.stack.core.Attributes;
import com.prosysopc.ua.stack.core.ElementOperand;
import com.prosysopc.ua.stack.core.EventFilter;
import com.prosysopc.ua.stack.core.FilterOperand;
import com.prosysopc.ua.stack.core.FilterOperator;
import com.prosysopc.ua.stack.core.Identifiers;
import com.prosysopc.ua.stack.core.LiteralOperand;
import com.prosysopc.ua.stack.core.ReadResponse;
import com.prosysopc.ua.stack.core.ReadValueId;
import com.prosysopc.ua.stack.core.SimpleAttributeOperand;
import com.prosysopc.ua.stack.core.TimestampsToReturn;
import com.prosysopc.ua.stack.transport.AsyncResult;
import com.prosysopc.ua.stack.transport.security.HttpsSecurityPolicy;
import com.prosysopc.ua.stack.transport.security.SecurityMode;

import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.opcua.beans.adapterinput.OpcUaEventField;
import de.lanritro.integration.adapter.opcua.beans.adapterinput.OpcUaSubscription;
import de.lanritro.integration.adapter.opcua.beans.adapterinput.OpcUaSubscriptions;
import de.lanritro.integration.adapter.opcua.beans.configuration.OpcUaSubscriberAdapterConfiguration;
import de.lanritro.integration.adapter.opcua.client.AdapterCertificationValidationListener;
import de.lanritro.integration.adapter.opcua.client.AdapterServerStatusListener;
import de.lanritro.integration.adapter.opcua.client.AdapterUaClientListener;
import de.lanritro.integration.adapter.opcua.client.DefaultMonitoredDataItemListener;
import de.lanritro.integration.adapter.opcua.client.DefaultMonitoredEventItemListener;
import de.lanritro.integration.adapter.opcua.client.DefaultSubscriptionAliveListener;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton reached only through INSTANCE; the private constructor means every caller shares one
 * client map and one set of listener objects.
 */
public class OpcUaAdapterOperations {

	private final static Logger LOGGER = LoggerFactory.getLogger(OpcUaAdapterOperations.class);

	/**
	 * Eagerly created sole instance, so every alias lookup from any caller goes through the same
	 * map.
	 */
	public final static OpcUaAdapterOperations INSTANCE = new OpcUaAdapterOperations();

	/**
	 * Filled in getClientFromActiveClients when createIfNotExists is true. No method here removes
	 * entries, so disconnected clients stay cached under their alias.
	 */
	private Map<String, UaClient> activeClientsByClientAlias;

	/**
	 * One listener object handed to the certificate validator of every client built here.
	 */
	private DefaultCertificateValidatorListener validationListener = new AdapterCertificationValidationListener();

	/**
	 * Shared by every client built in buildClient.
	 */
	private UaClientListener clientListener = new AdapterUaClientListener();

	/**
	 * Shared server status listener, added to every client built in buildClient.
	 */
	private ServerStatusListener serverStatusListener = new AdapterServerStatusListener();

	/**
	 * Prefix createClient requires on the configured URL. startsWith is case-sensitive, so an
	 * upper-case scheme is rejected.
	 */
	private static final String OPC_TCP = "opc.tcp:";

	private static final String APP_NAME = "AdapterOPCUAClient";

	/**
	 * Appears only in the error text of buildNodeIdForSubscription.
	 */
	private static final String NODEIDENTIFIER_TYPE = "nodeIdentifierType";


	/*
	 * PRIVATE CONSTRUCTOR
	 */
	private OpcUaAdapterOperations() {
		// Starts empty; clients are added lazily on the first subscribe for an alias.
		this.activeClientsByClientAlias = new HashMap<>();
	}


	/**
	 * Method is used to subscribe to the nodes configured
	 */
	public void subscribe(String clientAlias, OpcUaSubscriberAdapterConfiguration config, OpcUaSubscriptions opcSubscriptionsBean, int sessionCount)
	throws JAXBException {
		try {
			// With createIfNotExists true, the first call for an alias builds and caches a client.
			// Later calls reuse that client and ignore the config passed in now.
			UaClient client = getClientFromActiveClients(activeClientsByClientAlias, clientAlias, config, true);
			// Does nothing when the client is already connected, so repeated subscribe calls share
			// one session.
			connect(client, sessionCount);

			// Collected first and added to the client only after every node check has passed.
			List<Subscription> newlyCreatedSubscriptions =	new ArrayList<>();
			List<String> errorList = new ArrayList<>();

			// Each bean becomes its own Subscription with exactly one monitored item. checkNodeIds
			// then makes one blocking read per bean and yields an empty string when the node reads
			// fine.
			for (OpcUaSubscription opcSubBean : opcSubscriptionsBean.getSubscriptions()) {
				Subscription clientSubscription = createSubscription(opcSubscriptionsBean, opcSubBean, config.getProcess());
				errorList.add(checkNodeIds(clientSubscription, client));
				newlyCreatedSubscriptions.add(clientSubscription);
			}

			// Drops the success markers so only failure messages remain. For example, with three
			// beans where only the second node is missing, ["", msg, ""] becomes [msg] and the
			// exception is thrown.
			errorList.removeIf(String::isEmpty);
			if(!errorList.isEmpty()) {
				// Throw exception if at least one subscription could not be subscribed to
				String errorString = errorList.stream().collect(Collectors.joining("\n")) + "\n" + "No nodes were subscribed to yet.";
				// Thrown before any addSubscription call, so one bad node leaves none of this
				// batch attached to the client.
				throw new AdapterExecutionException(errorString);
			}
			// Reached only when every node check succeeded.
			for(Subscription sub : newlyCreatedSubscriptions) {
				client.addSubscription(sub);
			}
		} catch (IllegalArgumentException | ServerConnectionException | ServiceException | URISyntaxException
				| IOException | SecureIdentityException | StatusException e) {
			// Wraps the checked library exceptions and IllegalArgumentException. The latter
			// includes a user without a password, an invalid identifier type, and a
			// NumberFormatException from a non-numeric "Numeric" identifier such as "abc".
			throw new AdapterExecutionException(e);
		}
	}


	/**
	 * Used to check if the Node Id exists in the Browse Tree from the Server Side
	 *
	 * @param subscription
	 *            (subscription)
	 * @return String with a message (in case of an error it contains the
	 *         subscription nodeId and an empty string otherwise)
	 */
	private String checkNodeIds(Subscription subscription, UaClient client) {

		// Index 0 is the only item, because addItemsToSubscription adds exactly one item per
		// subscription.
		MonitoredItemBase item = subscription.getItems()[0];
		// Build Read Service Request to read the attribute Node Id anyway
		ReadValueId readValueId = new ReadValueId(item.getNodeId(), Attributes.NodeId, null, null);

		// read data value from server client
		AsyncResult<ReadResponse> readAsync = client.readAsync(
				client.getDefaultMaxAge(),
				TimestampsToReturn.Both,
				new ReadValueId[] { readValueId });

		// Stays null only if waitForResult returns without a response; the isGood check below
		// covers that case.
		ReadResponse response = null;
		try {
			// Blocks until the server answers. A service fault becomes AdapterExecutionException,
			// which aborts the whole subscribe rather than being collected as a message.
			response = readAsync.waitForResult();
		} catch (ServiceResultException e) {
			throw new AdapterExecutionException(e);
		}

		// The header-level service result must be good. Per-node results are checked separately
		// below, because a request can succeed overall while one node read fails.
		boolean isGood = response != null && response.getResponseHeader() != null
				&& response.getResponseHeader().getServiceResult().isGood();

		// Any non-good per-node status, such as the standard BadNodeIdUnknown for a node the
		// server lacks, makes the check fail.
		if(isGood && !Arrays.asList(response.getResults()).stream().anyMatch(e -> e.getStatusCode().isNotGood())) {
			// response Data value read fine
			return "";
		}
		// Error text names the node id so the joined message in subscribe points at each failing
		// node.
		return "Could not subscribe to node [ " + item.getNodeId()
		+ " ]. Please check that the node exists that you would like to subscribe to.";
	}

	/**
	 * Method is used to un-subscribe to previously subscribed nodes
	 */
	public void unSubscribe(String clientAlias, OpcUaSubscriberAdapterConfiguration config, int sessionCount)
			throws ServiceException, URISyntaxException, IOException, SecureIdentityException, StatusException {

		// createIfNotExists is false, so an unknown alias yields null and the exception below
		// instead of a newly built client.
		UaClient client = getClientFromActiveClients(activeClientsByClientAlias, clientAlias, config, false);
		if (client != null) {
			// Re-establishes the session if the client was disconnected, for example after
			// closeAllClients.
			connect(client, sessionCount);

			// Takes the client's current subscriptions and sends one asynchronous removal request
			// per subscription. The results are not awaited, so the success log only means the
			// requests were issued.
			List<Subscription> subscriptions = Arrays.asList(client.getSubscriptions());
			for(Subscription s : subscriptions) {
				client.removeSubscriptionsAsync(new Subscription[] { s });
			}
			LOGGER.info("Client {} unsubscribed successfully", clientAlias);
		} else {
			throw new AdapterExecutionException(String.format("The client alias %s does not exist.", clientAlias));
		}
	}

	/**
	 * Method is used to disconnect opened client session
	 */
	public void closeAllClients() {
		// Disconnects but keeps the map entries, so a later subscribe or unSubscribe for the same
		// alias reconnects the cached client through connect.
		for(UaClient client : this.activeClientsByClientAlias.values()) {
			client.disconnect();
		}
		LOGGER.info("All clients disconnected");
	}

	/*
	 * ---------------------------------------------------------------------------------
	 * UTILITY METHODS
	 * ---------------------------------------------------------------------------------
	 */
	/**
	 * This method is used to set properties for the adapter client instance
	 * --Building the OPC UA Client
	 */
	private ApplicationDescription getApplicationDescription() {
		// Describes this client to the server during session creation; the names are built from
		// APP_NAME plus a fixed localhost host part.
		final ApplicationDescription appDescription = new ApplicationDescription();
		appDescription.setApplicationName(new LocalizedText(APP_NAME + "@localhost"));
		appDescription.setApplicationUri("urn:localhost:OPCUA:" + APP_NAME);
		appDescription.setProductUri("urn:prosysopc.com:OPCUA:" + APP_NAME);
		appDescription.setApplicationType(ApplicationType.Client);
		return appDescription;
	}

	/**
	 * Validates the URL before any client object or certificate work is done.
	 */
	private UaClient createClient(OpcUaSubscriberAdapterConfiguration config)
			throws URISyntaxException, IOException, SecureIdentityException, ServiceException {
		// A blank URL or any scheme other than opc.tcp, for example an http address, goes to the
		// else branch.
		if (StringUtils.isNotBlank(config.getUrl()) && config.getUrl().startsWith(OPC_TCP)) {
			return buildClient(config);
		} else {
			// defaultString turns a null URL into an empty string, because the URISyntaxException
			// constructor does not accept a null input.
			throw new URISyntaxException(StringUtils.defaultString(config.getUrl()), "Invalid URL, must be 'opc.tcp' format ");
		}
	}

	/**
	 * Method is used to set application security
	 */
	private UaClient buildClient(OpcUaSubscriberAdapterConfiguration config)
			throws SecureIdentityException, IOException, ServiceException {
		// Configures a new client step by step; all settings here must be in place before connect
		// opens a session.
		final UaClient client = new UaClient(config.getUrl());

		client.setListener(clientListener);

		// *** PKI Directory store for storing Application certificates and
		// issuers/trusted certificates/revocation lists ***
		final PkiDirectoryCertificateStore certStore = new PkiDirectoryCertificateStore();

		// The same validator is later given to the HTTPS settings, so binary and HTTPS connections
		// validate server certificates identically.
		final DefaultCertificateValidator validator = new DefaultCertificateValidator(certStore);
		client.setCertificateValidator(validator);
		// The shared listener decides how server certificates are handled during validation.
		validator.setValidationListener(this.validationListener);

		// *** Application Description is sent to the server
		final ApplicationDescription appDescription = getApplicationDescription();

		// Private key material goes in a "private" folder under the certificate store's base
		// directory.
		final File privatePath = new File(certStore.getBaseDir(), "private");

		int[] keySizes = null;
		// Reuses a certificate already in privatePath, or creates one for this application
		// description, and binds it to the client.
		final ApplicationIdentity identity = ApplicationIdentity.loadOrCreateCertificate(appDescription, "Acme OpcUa Adapter",
				"opcua", privatePath, null, keySizes, true, new String[0]);

		client.setApplicationIdentity(identity);
		// *** Session Timeout settings ***
		client.setLocale(Locale.ENGLISH);
		// Set the timeout to 30 seconds
		client.setTimeout(30 * 1000);
		// Set the server status check timeout to 10 seconds
		client.setStatusCheckTimeout(10 * 1000);

		// Registered on every client built here, so one listener receives status changes from all
		// aliases.
		client.addServerStatusListener(this.serverStatusListener);

		// Auto-reconnect is taken per alias from the configuration at the moment the client is
		// first built.
		client.setAutoReconnect(config.isAutoReconnect());

		// Use the configured security mode (defaults to NONE) only if the server supports it
		final List<SecurityMode> securityList = client.getSupportedSecurityModes();
		// Maps the configured name; any unrecognised name falls back to NONE.
		final SecurityMode paramSecMode = getSecurityModeByParam(config.getSecurityMode());

		// Sets the mode only if the server's supported list contains it; otherwise the client
		// keeps whatever mode it already had.
		securityList.forEach(e -> {
			if(e.equals(paramSecMode)) {
				client.setSecurityMode(paramSecMode);
			}
		});

		// Detects an unsupported choice. For example, config BASIC256_SIGN against a server
		// listing only NONE leaves the client mode different from the requested one, so the build
		// fails.
		if (!client.getSecurityMode().equals(paramSecMode)) {
			throw new InvalidServerEndpointException("Security Mode is not supported by the server",
					config.getUrl(), paramSecMode);
		}

		// The https security will be used for UA HTTPS
		client.getHttpsSettings().setHttpsSecurityPolicies(HttpsSecurityPolicy.ALL_102);
		// When using UA HTTPS, the same certificate validator is used for
		// validating the server
		client.getHttpsSettings().setCertificateValidator(validator);

		// *** User Identity settings ***
		// Activate User
		// If the server is configured to use user authentication, the default
		// authentication user is given below
		if (Strings.isNullOrEmpty(config.getUser())) {
			// No user configured means an anonymous identity.
			client.setUserIdentity(new UserIdentity());
		} else {
			if (Strings.isNullOrEmpty(config.getPassword())) {
				// A user without a password is rejected here and surfaces through subscribe's
				// IllegalArgumentException handler.
				throw new IllegalArgumentException("Enter password for user " + config.getUser());
			}
			// Username and password identity, used when the server requires user authentication.
			client.setUserIdentity(new UserIdentity(config.getUser(), config.getPassword()));
		}

		/*
		 * Ensures the reading of max amount of data values per request.
		 */
		client.getEndpointConfiguration().setMaxByteStringLength(Integer.MAX_VALUE);
		// Both limits are raised to the largest int so big array and byte-string values are not
		// cut off by client-side limits.
		client.getEndpointConfiguration().setMaxArrayLength(Integer.MAX_VALUE);

		return client;
	}

	/*
	 * method for establishing a connection to server
	 */
	private void connect(UaClient client, int sessionCount) throws StatusException, ServiceException {
		// Skips all work when a session already exists, so the session name and logging happen
		// only on an actual connect.
		if (!client.isConnected()) {
			// Connect to the OPC UA Server
			if (client.getAddress().getProtocol() == UaApplication.Protocol.OpcHttps) {
				// HTTPS endpoints are described by their HTTPS policy list rather than a binary
				// security policy.
				String httpSecurityPolicyString = Arrays.toString(client.getHttpsSettings().getHttpsSecurityPolicies());
				LOGGER.info("Using HttpsSecurityPolicies {}", httpSecurityPolicyString);
			} else {
				// Logging only; the policy URI comes from getSecurityPolicy.
				String securityPolicy = getSecurityPolicy(client);
				LOGGER.info("Using SecurityPolicy {}", securityPolicy);
			}
			// The pre-increment changes only the local copy. For example, sessionCount 2 gives the
			// session name suffix Session3, and the caller's value is unchanged.
			client.setSessionName(String.format("%s@%s Session%d", APP_NAME,
					ApplicationIdentity.getActualHostNameWithoutDomain(), ++sessionCount));
			client.connect();
			// Logged right after connect, as a first status read over the new session.
			LOGGER.info("ServerStatus: {}", client.getServerStatus());
		}


	}

	/*
	 * Get security policy
	 */
	private String getSecurityPolicy(UaClient client) {
		// Before an endpoint is selected, the policy URI is derived from the configured security
		// mode.
		if (client.getEndpoint() == null) {
			return client.getSecurityMode().getSecurityPolicy().getPolicyUri();
		}
		return client.getEndpoint().getSecurityPolicyUri();
	}

	/**
	 * Method is used to build the subscriptionAlive Listener
	 */
	private SubscriptionAliveListener buildAliveListener(OpcUaSubscriptions subscription) throws JAXBException {

		// Passes the four configured process names to the listener in this fixed order.
		return new DefaultSubscriptionAliveListener(
				subscription.getOnAfterCreateEventProcess(),
				subscription.getOnAliveEventProcess(),
				subscription.getOnLifetimeoutEventProcess(),
				subscription.getOnTimeoutEventProcess());
	}

	/**
	 * Creates a (single) subscription and adds the monitored item specified
	 * in the XML in the methods below
	 */
	private Subscription createSubscription(OpcUaSubscriptions opcSubscriptionsBean, OpcUaSubscription opcSubBean, String urlProcess)
			throws ServiceException, StatusException, JAXBException {

		// Built fully here but attached to the client only in subscribe, after the node check.
		Subscription subscription = new Subscription();

		// Zero or negative intervals leave the library default in place.
		if(opcSubBean.getPublishingInterval() > 0) {
			subscription.setPublishingInterval(opcSubBean.getPublishingInterval(), TimeUnit.MILLISECONDS);
		}
		// Adds the alive listener only when at least one of the four callback processes is
		// configured.
		if(StringUtils.isNotBlank(opcSubscriptionsBean.getOnAfterCreateEventProcess())
				|| StringUtils.isNotBlank(opcSubscriptionsBean.getOnAliveEventProcess())
				|| StringUtils.isNotBlank(opcSubscriptionsBean.getOnLifetimeoutEventProcess())
				|| StringUtils.isNotBlank(opcSubscriptionsBean.getOnTimeoutEventProcess())) {
			final SubscriptionAliveListener aliveListener = buildAliveListener(opcSubscriptionsBean);
			subscription.addAliveListener(aliveListener);
		}
		// Adds exactly one item, which checkNodeIds later reads at index 0.
		addItemsToSubscription(opcSubBean, subscription, urlProcess);

		return subscription;
	}

	/*
	 *	add items to the subscription instances
	 */
	private void addItemsToSubscription(OpcUaSubscription opcSubBean, Subscription subscription, String urlProcess)
			throws ServiceException, StatusException, JAXBException {

		MonitoredItem item;
		// Built before the type check, so an invalid identifier type fails even when the
		// subscription type is also unsupported.
		NodeId nodeToSubscribe = buildNodeIdForSubscription(opcSubBean);
		if(OpcUaSubscription.SubscriptionType.DATA_CHANGE.equals(opcSubBean.getType())) {
			// Data-change items receive updates through a listener bound to the configured
			// process.
			MonitoredDataItem dataItem = createMonitoredDataItem(nodeToSubscribe, opcSubBean.getSamplingInterval());
			dataItem.setDataChangeListener(new DefaultMonitoredDataItemListener(urlProcess));
			item = dataItem;
		} else if(OpcUaSubscription.SubscriptionType.EVENT.equals(opcSubBean.getType())) {
			// The event filter is built from the bean's fields, with an optional where clause.
			MonitoredEventItem eventItem = createMonitoredEventItem(nodeToSubscribe, urlProcess, opcSubBean.getEventFields());
			eventItem.setEventListener(new DefaultMonitoredEventItemListener(urlProcess, opcSubBean.getEventFields()));
			item = eventItem;
		} else {
			// Any other or null type is rejected, failing the whole subscribe before any
			// subscription is added.
			throw new AdapterExecutionException(String.format("Subscription type '%s' not supported", opcSubBean.getType()));
		}
		subscription.addItem(item);
	}

	/*
	 * Method is used to create a monitored item with a given node Id
	 */
	private MonitoredDataItem createMonitoredDataItem(NodeId nodeToSubscribe, int samplingInterval) throws ServiceException {
		// Create the monitored data Item object for the node id to monitor
		final MonitoredDataItem monitoredDataItem = new MonitoredDataItem(nodeToSubscribe);

		// Non-positive sampling intervals keep the library default.
		if(samplingInterval > 0) {
			monitoredDataItem.setSamplingInterval(samplingInterval, TimeUnit.MILLISECONDS);
		}
		return monitoredDataItem;
	}

	/*
	 * build the node id for the subscription element from JAXBean
	 */
	private NodeId buildNodeIdForSubscription(OpcUaSubscription subscriptionDetails) {
		NodeId nodeForSubscription = null;
		// The comparison ignores case, so "string" and "STRING" both match. A null identifier type
		// would throw NullPointerException here.
		if (subscriptionDetails.getNodeIdentifierType().equalsIgnoreCase("String")) {
			nodeForSubscription = new NodeId(subscriptionDetails.getNodeIndex().intValue(),
					subscriptionDetails.getNodeIdentifier());
		} else if (subscriptionDetails.getNodeIdentifierType().equalsIgnoreCase("Numeric")) {
			// The identifier is parsed as a signed int. "85" becomes node 85, while a value above
			// Integer.MAX_VALUE, such as "3000000000", throws NumberFormatException.
			nodeForSubscription = new NodeId(subscriptionDetails.getNodeIndex().intValue(),
					UnsignedInteger.getFromBits(Integer.valueOf(subscriptionDetails.getNodeIdentifier())));
		} else {
			throw new IllegalArgumentException(
					"XML Malformed -Attribute '" + NODEIDENTIFIER_TYPE + "' is not valid, should be (String or Numeric). "
							+ "Please check Node 'nodeIdentifier : " + subscriptionDetails.getNodeIdentifier() + "', "
							+ "'nodeIndex : " + subscriptionDetails.getNodeIndex() + "' and "
							+ "'" + NODEIDENTIFIER_TYPE + " : " + subscriptionDetails.getNodeIdentifierType() + "'");
		}
		return nodeForSubscription;
	}

	/*
	 * method used to detect if clients already exists in active client list
	 */
	private UaClient getClientFromActiveClients(Map<String, UaClient> activeClients, String clientAlias, OpcUaSubscriberAdapterConfiguration config, boolean createIfNotExists)
			throws ServiceException, URISyntaxException, IOException, SecureIdentityException {
		// Plain map lookup; a null alias is allowed by HashMap and is treated like any other key.
		UaClient client = activeClients.get(clientAlias);
		if (client == null && createIfNotExists) {
			client = createClient(config);
			// Cached right after building, before connect is tried, so a client whose connect
			// fails stays in the map.
			activeClients.put(clientAlias, client);
		}
		return client;
	}

	/*
	 * --Security mode section
	 */
	private SecurityMode getSecurityModeByParam(String mode) {
		// The match is exact and case-sensitive; "basic256_sign" falls to NONE. A null mode throws
		// NullPointerException, because switching on a null String does that.
		switch (mode) {
		case "BASIC256_SIGN":
			return SecurityMode.BASIC256_SIGN;
		case "BASIC256_SIGN_ENCRYPT":
			return SecurityMode.BASIC256_SIGN_ENCRYPT;
		case "BASIC128RSA15_SIGN":
			return SecurityMode.BASIC128RSA15_SIGN;
		case "BASIC128RSA15_SIGN_ENCRYPT":
			return SecurityMode.BASIC128RSA15_SIGN_ENCRYPT;
		case "BASIC256SHA256_SIGN":
			return SecurityMode.BASIC256SHA256_SIGN;
		case "BASIC256SHA256_SIGN_ENCRYPT":
			return SecurityMode.BASIC256SHA256_SIGN_ENCRYPT;
		default:
			// Unknown names, including an empty string, select NONE; buildClient then requires the
			// server to offer NONE.
			return SecurityMode.NONE;
		}
	}



	/*
	 * method is used to create MonitoredEventItem
	 */
	private MonitoredEventItem createMonitoredEventItem(NodeId nodeId, String urlProcess, List<OpcUaEventField> eventFields) throws JAXBException {
		MonitoredEventItem eventItem;
		// A null field list becomes an empty one, so the filter selects only the event NodeId and
		// gets no where clause.
		if(eventFields == null) {
			eventFields = new ArrayList<>();
		}

		List<QualifiedName> qualifiedNames = new ArrayList<>();
		// One QualifiedName per field, in list order; select clause order follows the order of the
		// configured fields.
		eventFields.forEach(eventField -> qualifiedNames.add(new QualifiedName(eventField.getFieldName())));

		// Builds the select clauses first; the optional where clause is attached to the same
		// filter afterwards.
		EventFilter filter =  createEventFilter(qualifiedNames.toArray(new QualifiedName[0]));

		Optional<ContentFilterBuilder> filterBuilderOptional = createEventFilterConditions(eventFields);

		if(filterBuilderOptional.isPresent()) {
			// A where clause is set only when at least one field carries both a literal and an
			// operand.
			filter.setWhereClause(filterBuilderOptional.get().getContentFilter());
		}
		eventItem = new MonitoredEventItem(nodeId, filter);
		// Binds the event listener to the process and the normalised field list on this item.
		eventItem.setEventListener(new DefaultMonitoredEventItemListener(urlProcess, eventFields));
		return eventItem;
	}

	/**
	 * Select clauses are rooted at BaseEventType and read each field's Value attribute with no
	 * index range.
	 */
	private EventFilter createEventFilter(QualifiedName[] eventFields) {

		// Where clause is left empty here, it is added in createMonitoredEventItem
		NodeId eventTypeId = Identifiers.BaseEventType;
		UnsignedInteger eventAttributeId = Attributes.Value;
		String indexRange = null;

		// The fields to be selected from events. The field browse path is relative to the BaseEventType; a field
		// name containing '/' is split into a browse path with one element per segment.
		SimpleAttributeOperand[] selectClauses = new SimpleAttributeOperand[eventFields.length + 1];
		for (int i = 0; i < eventFields.length; i++) {
			// A name containing '/' becomes a multi-element browse path; see createBrowsePath.
			QualifiedName[] browsePath = createBrowsePath(eventFields[i]);
			selectClauses[i] = new SimpleAttributeOperand(eventTypeId, browsePath,
					eventAttributeId, indexRange);
		}
		// Additionally select the NodeId attribute of the event
		selectClauses[eventFields.length]=
				new SimpleAttributeOperand(eventTypeId, null,
						Attributes.NodeId, null);

		EventFilter filter = new EventFilter();
		filter.setSelectClauses(selectClauses);

		return filter;
	}

	/**
	 * Returns empty when no field defines a condition, so callers can leave the where clause
	 * unset.
	 */
	private Optional<ContentFilterBuilder> createEventFilterConditions(List<OpcUaEventField> eventFields) {
		ContentFilterBuilder filterBuilder = new ContentFilterBuilder();
		// Starts at 1 and counts added conditions, so a value of 1 after the loop means none were
		// added.
		int operandsCounter = 1;
		for(int i = 0; i < eventFields.size(); i++) {
			// A condition needs both a non-blank literal and an operand; a field with only one of
			// them is selected but not filtered on.
			if(StringUtils.isNotBlank(eventFields.get(i).getLiteral()) && eventFields.get(i).getOperand() != null) {
				FilterOperator filterOperator = getFilterOperator(eventFields.get(i));
				// The literal is always compared as a String value.
				LiteralOperand literalOperand = new LiteralOperand(new Variant(eventFields.get(i).getLiteral()));//value to filter event on.
				final UnsignedInteger attributeId;
				// Unlike the select clauses, the condition uses the whole field name as a single
				// path element and does not split on '/'.
				final QualifiedName[] fieldName = {new QualifiedName(eventFields.get(i).getFieldName())};
				// Uses the Value attribute unless the field names an explicit attribute id.
				if(eventFields.get(i).getAttributeId() == null) {
					attributeId = Attributes.Value;
				} else {
					attributeId = UnsignedInteger.getFromBits(eventFields.get(i).getAttributeId());
				}
				// The condition operand is resolved against ConditionType, not BaseEventType as in
				// the select clauses.
				SimpleAttributeOperand attributeOperand = new SimpleAttributeOperand(Identifiers.ConditionType, fieldName, attributeId, null);
				// Each condition pairs the field operand with its literal, in that order.
				filterBuilder.add(filterOperator, new FilterOperand[] {attributeOperand, literalOperand});
				operandsCounter++;
			}
		}
		if(operandsCounter == 1) {
			return Optional.empty();
		}
		return Optional.of(filterBuilder);
	}

	/**
	 * Translates the bean's operand enum into the library's filter operator.
	 */
	private FilterOperator getFilterOperator(OpcUaEventField eventField) {
		switch(eventField.getOperand()) {
		case EQUALS:
			return  FilterOperator.Equals;
		case NOT:
			return FilterOperator.Not;
		case GREATER_THAN:
			return FilterOperator.GreaterThan;
		case GREATER_THAN_OR_EQUALS:
			return FilterOperator.GreaterThanOrEqual;
		case LESS_THAN:
			return FilterOperator.LessThan;
		case LESS_THAN_OR_EQUALS:
			return FilterOperator.LessThanOrEqual;
		default:
			// Any operand not listed above maps to Like.
			return FilterOperator.Like;
		}
	}

	/**
	 * Produces 1-based positions of the fields that carry a condition. For example, conditions on
	 * the fields at indexes 0 and 2 give element operands 1 and 3.
	 */
	private ElementOperand[] buildElementOperandsArray(EventFilter filter, List<OpcUaEventField> eventFields) {
		List<ElementOperand> elementOperandList = new ArrayList<>();
		for(int i = 0; i < eventFields.size(); i++) {
			if(StringUtils.isNotBlank(eventFields.get(i).getLiteral()) && eventFields.get(i).getOperand() != null) {
				elementOperandList.add(new ElementOperand(UnsignedInteger.valueOf(i+1)));
			}
		}
		return elementOperandList.toArray(new ElementOperand[0]);
	}

	/**
	 * Keeps the input's namespace index on every element of the path.
	 */
	private QualifiedName[] createBrowsePath(QualifiedName qualifiedName) {
		int namespaceIndex = qualifiedName.getNamespaceIndex();
		// A name without '/' gives a one-element path.
		if (!qualifiedName.getName().contains("/"))
			return new QualifiedName[] {
					new QualifiedName(namespaceIndex, qualifiedName.getName())
			};
		// String.split drops trailing empty parts, so "A/B" gives [A, B], "A/" gives [A] and "/A"
		// gives ["", A].
		String[] names = qualifiedName.getName().split("/");
		QualifiedName[] result = new QualifiedName[names.length];
		for (int i = 0; i < names.length; i++) {
			result[i] = new QualifiedName(namespaceIndex, names[i]);
		}
		return result;
	}
}
