/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.client;

import com.prosysopc.ua.ApplicationIdentity;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.UaApplication;
import com.prosysopc.ua.UserIdentity;
import com.prosysopc.ua.stack.builtintypes.DataValue;
import com.prosysopc.ua.stack.builtintypes.DateTime;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.StatusCode;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.cert.DefaultCertificateValidator;
import com.prosysopc.ua.stack.core.AggregateConfiguration;
import com.prosysopc.ua.stack.core.Attributes;
import com.prosysopc.ua.stack.core.ReadResponse;
import com.prosysopc.ua.stack.core.ReadValueId;
import com.prosysopc.ua.stack.core.ResponseHeader;
import com.prosysopc.ua.stack.core.TimestampsToReturn;
import com.prosysopc.ua.stack.core.UserTokenPolicy;
import com.prosysopc.ua.stack.core.UserTokenType;
import com.prosysopc.ua.stack.encoding.DecodingException;
import com.prosysopc.ua.stack.transport.AsyncResult;
import com.prosysopc.ua.stack.transport.security.HttpsSecurityPolicy;
import com.prosysopc.ua.stack.transport.security.SecurityMode;
import com.prosysopc.ua.stack.transport.security.SecurityPolicy;
import com.prosysopc.ua.stack.utils.NumericRange;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.SessionActivityListener;
import org.eclipse.milo.opcua.sdk.client.api.UaSession;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfigBuilder;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscriptionManager;
import org.eclipse.milo.opcua.stack.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.UaSerializationException;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.ServerState;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryData;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadResult;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadAtTimeDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadProcessedDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadRawModifiedDetails;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;
import org.eclipse.milo.opcua.stack.core.util.EndpointUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client of one server, given by its opc.tcp URL. It is set up first, then connected; the
 * server's endpoints are asked for whenever the supported modes are, so that needs no connection.
 */
public class UaClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(UaClient.class);

    private final String url;
    private UaClientListener listener;
    private DefaultCertificateValidator certificateValidator;
    private ApplicationIdentity applicationIdentity;
    private Locale locale = Locale.getDefault();
    private long timeout = 30000;
    private long statusCheckTimeout = 10000;
    private final List<ServerStatusListener> serverStatusListeners = new CopyOnWriteArrayList<>();
    private boolean autoReconnect = true;
    private SecurityMode securityMode = SecurityMode.NONE;
    private UserIdentity userIdentity = new UserIdentity();
    private String sessionName;
    private final HttpsSettings httpsSettings = new HttpsSettings();
    private final EndpointConfiguration endpointConfiguration = new EndpointConfiguration();
    private final AddressSpace addressSpace = new AddressSpace(this);
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private OpcUaClient client;
    private EndpointDescription endpoint;
    private volatile boolean connected;

    public UaClient(String url) {
        this.url = url;
    }

    public void setListener(UaClientListener listener) {
        this.listener = listener;
    }

    public void setCertificateValidator(DefaultCertificateValidator certificateValidator) {
        this.certificateValidator = certificateValidator;
    }

    public void setApplicationIdentity(ApplicationIdentity applicationIdentity) {
        this.applicationIdentity = applicationIdentity;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * The time in milliseconds that a service call may take.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * The time in milliseconds that the server may take to answer a keep-alive read.
     */
    public void setStatusCheckTimeout(long statusCheckTimeout) {
        this.statusCheckTimeout = statusCheckTimeout;
    }

    public void addServerStatusListener(ServerStatusListener serverStatusListener) {
        serverStatusListeners.add(serverStatusListener);
    }

    /**
     * Without auto reconnect, a client that loses its session disconnects.
     */
    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public SecurityMode getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(SecurityMode securityMode) {
        this.securityMode = securityMode;
    }

    public void setUserIdentity(UserIdentity userIdentity) {
        this.userIdentity = userIdentity;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public HttpsSettings getHttpsSettings() {
        return httpsSettings;
    }

    public EndpointConfiguration getEndpointConfiguration() {
        return endpointConfiguration;
    }

    public AddressSpace getAddressSpace() {
        return addressSpace;
    }

    public UaApplication.Protocol getProtocol() {
        return url.startsWith("opc.https") || url.startsWith("https") ? UaApplication.Protocol.OpcHttps : UaApplication.Protocol.OpcTcp;
    }

    public Address getAddress() {
        return new Address();
    }

    /**
     * The endpoint in use, null before the first connect.
     */
    public EndpointDescription getEndpoint() {
        return endpoint;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The security modes of the server's endpoints.
     */
    public List<SecurityMode> getSupportedSecurityModes() {
        return endpoints().stream().map(UaClient::securityMode).distinct().collect(Collectors.toList());
    }

    /**
     * The user token types of the server's endpoints that have the client's security mode.
     */
    public UserTokenPolicy[] getSupportedUserIdentityTokens() {
        return endpoints().stream().filter(e -> securityMode.equals(securityMode(e)))
                .flatMap(e -> Arrays.stream(e.getUserIdentityTokens()))
                .map(p -> UserTokenType.valueOf(p.getTokenType().name())).distinct()
                .map(UserTokenPolicy::new).toArray(UserTokenPolicy[]::new);
    }

    private List<EndpointDescription> endpoints() {
        try {
            return DiscoveryClient.getEndpoints(url).get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new ServerConnectionException("Cannot get the endpoints of " + url + ": " + e.getMessage(), e);
        }
    }

    private static SecurityMode securityMode(EndpointDescription endpoint) {
        SecurityPolicy policy = Arrays.stream(SecurityPolicy.values())
                .filter(p -> p.getPolicyUri().equals(endpoint.getSecurityPolicyUri())).findFirst().orElse(null);
        return new SecurityMode(policy, endpoint.getSecurityMode());
    }

    /**
     * Opens a session on the server's endpoint of the client's security mode, with its user
     * identity. A server that does not trust the client's certificate gives a ConnectException.
     */
    public void connect() throws ServiceException {
        EndpointDescription chosen = endpoints().stream().filter(e -> securityMode.equals(securityMode(e))).findFirst()
                .orElseThrow(() -> new InvalidServerEndpointException("Security Mode is not supported by the server", url, securityMode));
        URI address = URI.create(url);
        chosen = EndpointUtil.updateUrl(chosen, address.getHost(), address.getPort());
        OpcUaClientConfigBuilder config = new OpcUaClientConfigBuilder().setEndpoint(chosen)
                .setRequestTimeout(Unsigned.uint(timeout))
                .setKeepAliveTimeout(Unsigned.uint(statusCheckTimeout))
                .setSessionLocaleIds(new String[] {locale.toLanguageTag()})
                .setIdentityProvider(userIdentity.getUserName() == null ? new AnonymousProvider()
                        : new UsernameProvider(userIdentity.getUserName(), userIdentity.getPassword()));
        if (sessionName != null) {
            String name = sessionName;
            config.setSessionName(() -> name);
        }
        if (applicationIdentity != null) {
            config.setApplicationName(LocalizedText.english(applicationIdentity.getApplicationDescription().getApplicationName().getText()))
                    .setApplicationUri(applicationIdentity.getApplicationDescription().getApplicationUri())
                    .setProductUri(applicationIdentity.getApplicationDescription().getProductUri())
                    .setKeyPair(applicationIdentity.getKeyPair())
                    .setCertificate(applicationIdentity.getCertificate());
        }
        if (certificateValidator != null) {
            config.setCertificateValidator(certificateValidator);
        }
        try {
            OpcUaClient created = OpcUaClient.create(config.build());
            created.addSessionActivityListener(new SessionListener());
            created.getSubscriptionManager().addSubscriptionListener(new AliveListener());
            created.connect().get(timeout, TimeUnit.MILLISECONDS);
            client = created;
            endpoint = chosen;
            connected = true;
        } catch (UaException e) {
            throw new ServiceException(e);
        } catch (ExecutionException e) {
            long status = UaException.extractStatusCode(e.getCause()).map(org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode::getValue)
                    .orElse(StatusCodes.Bad_UnexpectedError);
            if (status == StatusCodes.Bad_SecurityChecksFailed || status == StatusCodes.Bad_CertificateUntrusted) {
                throw new ConnectException("The server refused the client's certificate: " + e.getCause().getMessage(), e.getCause());
            }
            throw new ServerConnectionException("Cannot connect to " + url + ": " + e.getCause().getMessage(), e.getCause());
        } catch (InterruptedException | TimeoutException e) {
            throw new ServerConnectionException("Cannot connect to " + url + ": " + e, e);
        }
        if (listener != null) {
            listener.onConnectionChange(this, true);
        }
    }

    public void disconnect() {
        OpcUaClient closing = client;
        client = null;
        connected = false;
        if (closing != null) {
            try {
                closing.disconnect().get(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                LOGGER.warn("Disconnecting from {} failed: {}", url, e.toString());
            }
            if (listener != null) {
                listener.onConnectionChange(this, false);
            }
        }
    }

    /**
     * The state of the server, read from its status.
     */
    public ServerState getServerStatus() throws ServiceException {
        DataValue state = read(0, TimestampsToReturn.Neither,
                new ReadValueId(Milo.nodeId(Identifiers.Server_ServerStatus_State), Attributes.Value, null, null))[0];
        return state.getValue().isEmpty() ? null : ServerState.from(((Number) state.getValue().getValue()).intValue());
    }

    public double getDefaultMaxAge() {
        return 0;
    }

    /**
     * Reads one attribute; a bad status gives a StatusException.
     */
    public DataValue readAttribute(NodeId nodeId, UnsignedInteger attributeId) throws ServiceException, StatusException {
        DataValue value = read(0, TimestampsToReturn.Both, new ReadValueId(nodeId, attributeId, null, null))[0];
        if (value.getStatusCode().isBad()) {
            throw new StatusException("Read of " + nodeId + " failed", value.getStatusCode());
        }
        return value;
    }

    DataValue[] read(double maxAge, TimestampsToReturn timestamps, ReadValueId... ids) throws ServiceException {
        return Arrays.stream(await(client().read(maxAge, Milo.timestamps(timestamps),
                Arrays.stream(ids).map(Milo::readValueId).collect(Collectors.toList()))).getResults())
                .map(Milo::dataValue).toArray(DataValue[]::new);
    }

    /**
     * Sends a read; the result holds the answer, or the failure when not connected.
     */
    public AsyncResult<ReadResponse> readAsync(double maxAge, TimestampsToReturn timestamps, ReadValueId[] ids) {
        OpcUaClient current = client;
        if (current == null) {
            return new AsyncResult<>(CompletableFuture.failedFuture(new ServiceException("Not connected to " + url)));
        }
        return new AsyncResult<>(current.read(maxAge, Milo.timestamps(timestamps),
                Arrays.stream(ids).map(Milo::readValueId).collect(Collectors.toList()))
                .thenApply(response -> new ReadResponse(new ResponseHeader(Milo.statusCode(response.getResponseHeader().getServiceResult())),
                        Arrays.stream(response.getResults()).map(Milo::dataValue).toArray(DataValue[]::new))));
    }

    /**
     * Writes one attribute: true when done, false when the server's answer is uncertain; a bad
     * status gives a StatusException. The value is a Variant or a plain value.
     */
    public boolean writeAttribute(NodeId nodeId, UnsignedInteger attributeId, Object value) throws ServiceException, StatusException {
        WriteValue write = new WriteValue(Milo.nodeId(nodeId), Unsigned.uint(attributeId.getValue()), null,
                new org.eclipse.milo.opcua.stack.core.types.builtin.DataValue(Milo.variant(value), null, null));
        StatusCode status = Milo.statusCode(await(client().write(List.of(write))).getResults()[0]);
        if (status.isBad()) {
            throw new StatusException("Write of " + nodeId + " failed", status);
        }
        return status.isGood();
    }

    public DataValue[] historyReadRaw(NodeId nodeId, DateTime startTime, DateTime endTime, UnsignedInteger maxValues,
            boolean returnBounds, NumericRange indexRange, TimestampsToReturn timestamps)
            throws ServiceException, DecodingException, StatusException {
        return historyRead(new ReadRawModifiedDetails(false, Milo.dateTime(startTime), Milo.dateTime(endTime),
                Unsigned.uint(maxValues.getValue()), returnBounds), nodeId, indexRange, timestamps);
    }

    public DataValue[] historyReadAtTimes(NodeId nodeId, DateTime[] times, NumericRange indexRange, TimestampsToReturn timestamps)
            throws ServiceException, DecodingException, StatusException {
        return historyRead(new ReadAtTimeDetails(Arrays.stream(times).map(Milo::dateTime)
                .toArray(org.eclipse.milo.opcua.stack.core.types.builtin.DateTime[]::new), true), nodeId, indexRange, timestamps);
    }

    public DataValue[] historyReadProcessed(NodeId nodeId, DateTime startTime, DateTime endTime, Double processingInterval,
            NodeId aggregateType, AggregateConfiguration configuration, NumericRange indexRange, TimestampsToReturn timestamps)
            throws ServiceException, DecodingException, StatusException {
        org.eclipse.milo.opcua.stack.core.types.structured.AggregateConfiguration aggregateConfiguration =
                new org.eclipse.milo.opcua.stack.core.types.structured.AggregateConfiguration(
                        configuration.getUseServerCapabilitiesDefaults(), configuration.getTreatUncertainAsBad(),
                        Unsigned.ubyte(configuration.getPercentDataBad().intValue()),
                        Unsigned.ubyte(configuration.getPercentDataGood().intValue()), configuration.getUseSlopedExtrapolation());
        return historyRead(new ReadProcessedDetails(Milo.dateTime(startTime), Milo.dateTime(endTime), processingInterval,
                new org.eclipse.milo.opcua.stack.core.types.builtin.NodeId[] {
                    aggregateType == null ? org.eclipse.milo.opcua.stack.core.types.builtin.NodeId.NULL_VALUE : Milo.nodeId(aggregateType)},
                aggregateConfiguration), nodeId, indexRange, timestamps);
    }

    private DataValue[] historyRead(HistoryReadDetails details, NodeId nodeId, NumericRange indexRange, TimestampsToReturn timestamps)
            throws ServiceException, DecodingException, StatusException {
        HistoryReadValueId id = new HistoryReadValueId(Milo.nodeId(nodeId), indexRange == null ? null : indexRange.toString(),
                QualifiedName.NULL_VALUE, ByteString.NULL_VALUE);
        HistoryReadResult result = await(client().historyRead(details, Milo.timestamps(timestamps), false, List.of(id))).getResults()[0];
        if (result.getStatusCode().isBad()) {
            throw new StatusException("History read of " + nodeId + " failed", Milo.statusCode(result.getStatusCode()));
        }
        try {
            HistoryData data = (HistoryData) result.getHistoryData().decode(client().getStaticSerializationContext());
            return data.getDataValues() == null ? new DataValue[0]
                    : Arrays.stream(data.getDataValues()).map(Milo::dataValue).toArray(DataValue[]::new);
        } catch (UaSerializationException e) {
            throw new DecodingException(e);
        }
    }

    /**
     * Creates the subscription and its items on the server; then its alive listeners get
     * onAfterCreate.
     */
    public Subscription addSubscription(Subscription subscription) throws ServiceException, StatusException {
        UaSubscription created = await(client().getSubscriptionManager().createSubscription(subscription.getPublishingInterval()));
        subscription.created(created);
        List<MonitoredItem> items = subscription.items();
        List<MonitoredItemCreateRequest> requests = new ArrayList<>();
        for (MonitoredItem item : items) {
            requests.add(item.createRequest(client, created.nextClientHandle()));
        }
        List<UaMonitoredItem> monitored = await(created.createMonitoredItems(
                org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn.Both, requests,
                (item, index) -> items.get(index).created(item)));
        for (UaMonitoredItem item : monitored) {
            if (item.getStatusCode().isBad()) {
                throw new StatusException("Monitored item of " + item.getReadValueId().getNodeId().toParseableString() + " not created",
                        Milo.statusCode(item.getStatusCode()));
            }
        }
        subscriptions.add(subscription);
        subscription.aliveListeners().forEach(l -> l.onAfterCreate(subscription));
        return subscription;
    }

    public Subscription[] getSubscriptions() {
        return subscriptions.toArray(new Subscription[0]);
    }

    /**
     * Asks the server to delete the subscriptions and does not wait for its answer.
     */
    public void removeSubscriptionsAsync(Subscription[] toRemove) throws ServiceException {
        for (Subscription subscription : toRemove) {
            subscriptions.remove(subscription);
            client().getSubscriptionManager().deleteSubscription(subscription.serverSubscription().getSubscriptionId());
        }
    }

    OpcUaClient client() throws ServiceException {
        OpcUaClient current = client;
        if (current == null) {
            throw new ServiceException("Not connected to " + url);
        }
        return current;
    }

    <T> T await(CompletableFuture<T> request) throws ServiceException {
        try {
            return request.get(timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new ServiceException(e.getCause());
        } catch (InterruptedException | TimeoutException e) {
            throw new ServiceException(e);
        }
    }

    private Subscription subscription(UaSubscription serverSubscription) {
        return subscriptions.stream().filter(s -> s.serverSubscription() == serverSubscription).findFirst().orElse(null);
    }

    private final class SessionListener implements SessionActivityListener {
        @Override
        public void onSessionActive(UaSession session) {
            serverStatusListeners.forEach(l -> l.onStatusChange(UaClient.this, true));
        }

        @Override
        public void onSessionInactive(UaSession session) {
            serverStatusListeners.forEach(l -> l.onStatusChange(UaClient.this, false));
            if (!autoReconnect && connected) {
                disconnect();
            }
        }
    }

    /**
     * Keep-alives make onAlive, a subscription that times out on the server onLifetimeTimeout,
     * and failing publish requests onTimeout.
     */
    private final class AliveListener implements UaSubscriptionManager.SubscriptionListener {
        @Override
        public void onKeepAlive(UaSubscription serverSubscription, org.eclipse.milo.opcua.stack.core.types.builtin.DateTime publishTime) {
            Subscription subscription = subscription(serverSubscription);
            if (subscription != null) {
                subscription.aliveListeners().forEach(l -> l.onAlive(subscription));
            }
        }

        @Override
        public void onStatusChanged(UaSubscription serverSubscription, org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode status) {
            Subscription subscription = subscription(serverSubscription);
            if (subscription != null && status.getValue() == StatusCodes.Bad_Timeout) {
                subscription.aliveListeners().forEach(l -> l.onLifetimeTimeout(subscription));
            }
        }

        @Override
        public void onPublishFailure(UaException exception) {
            subscriptions.forEach(s -> s.aliveListeners().forEach(l -> l.onTimeout(s)));
        }
    }

    public class Address {
        public UaApplication.Protocol getProtocol() {
            return UaClient.this.getProtocol();
        }
    }

    public static class HttpsSettings {
        private HttpsSecurityPolicy[] httpsSecurityPolicies = HttpsSecurityPolicy.ALL_104;
        private DefaultCertificateValidator certificateValidator;

        public HttpsSecurityPolicy[] getHttpsSecurityPolicies() {
            return httpsSecurityPolicies;
        }

        /**
         * The policies are only stored and read back here, and connect never uses them; in the
         * Prosys SDK they limit the TLS policies that an HTTPS connection may use.
         */
        public void setHttpsSecurityPolicies(HttpsSecurityPolicy[] httpsSecurityPolicies) {
            this.httpsSecurityPolicies = httpsSecurityPolicies;
        }

        /**
         * The validator is only stored and never read here; in the Prosys SDK it checks the
         * certificate of an HTTPS server.
         */
        public void setCertificateValidator(DefaultCertificateValidator certificateValidator) {
            this.certificateValidator = certificateValidator;
        }
    }

    /**
     * Encoding limits; Milo's client decodes strings and arrays of any length, so they are kept
     * only.
     */
    public static class EndpointConfiguration {
        private int maxByteStringLength;
        private int maxArrayLength;

        public void setMaxByteStringLength(int maxByteStringLength) {
            this.maxByteStringLength = maxByteStringLength;
        }

        public void setMaxArrayLength(int maxArrayLength) {
            this.maxArrayLength = maxArrayLength;
        }
    }
}
