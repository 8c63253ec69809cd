package de.lanritro.integration.adapter.opcua;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;
import com.prosysopc.ua.ApplicationIdentity;
import com.prosysopc.ua.SecureIdentityException;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.UserIdentity;
import com.prosysopc.ua.client.InvalidServerEndpointException;
import com.prosysopc.ua.client.ServerConnectionException;
import com.prosysopc.ua.client.ServerStatusListener;
import com.prosysopc.ua.client.UaClient;
import com.prosysopc.ua.client.UaClientListener;
import com.prosysopc.ua.stack.builtintypes.LocalizedText;
import com.prosysopc.ua.stack.cert.DefaultCertificateValidator;
import com.prosysopc.ua.stack.cert.DefaultCertificateValidatorListener;
import com.prosysopc.ua.stack.cert.PkiDirectoryCertificateStore;
import com.prosysopc.ua.stack.core.ApplicationDescription;
import com.prosysopc.ua.stack.core.ApplicationType;
import com.prosysopc.ua.stack.transport.security.HttpsSecurityPolicy;
import com.prosysopc.ua.stack.transport.security.SecurityMode;

import de.lanritro.integration.adapter.opcua.client.AdapterCertificationValidationListener;
import de.lanritro.integration.adapter.opcua.client.AdapterServerStatusListener;
import de.lanritro.integration.adapter.opcua.client.AdapterUaClientListener;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Holds one UaClient per distinct set of getClient parameters for the whole process. A client that
 * has not been read or written for 30 minutes is evicted and disconnected.
 */
public class ClientConnections {

    public static final ClientConnections INSTANCE = new ClientConnections();

    protected UaClientListener clientListener = new AdapterUaClientListener();

    private DefaultCertificateValidatorListener validationListener = new AdapterCertificationValidationListener();

    protected ServerStatusListener serverStatusListener = new AdapterServerStatusListener();

    private static final String APP_NAME = "AdapterOPCUAClient";

    private static final String OPC_TCP = "opc.tcp:";

    /**
     * Each getIfPresent hit resets the 30-minute expiry, so a client in regular use is kept. Guava
     * sends expiry, replacement by put and invalidation alike to removal, so each of them
     * disconnects the client.
     */
    private Cache<CacheKey, UaClient> cache = CacheBuilder
            .newBuilder()
            .expireAfterAccess(30, TimeUnit.MINUTES)
            .removalListener(ClientConnections::removal)
            .build();

    /**
     * gets or creates an UaClient.
     *
     * @param connectionUrl
     *            The connection URL of an OPC UA server (e.g 'opc.tcp://invalid:6666'). Must be 'opc.tcp'.
     * @param user
     *            The user for connecting to the OPC UA server.
     * @param password
     *            The password for the parameter user.
     * @param securityMode
     *            The connection security policy (NONE, BASIC128RSA15_SIGN..).
     * @param autoReconnect
     *            Enable automated reconnection to disconnected OPC UA server.
     * @param maxQueueLength
     *            Defines how many data changes will be queued for the nodes.
     * @param nodeMaxAge
     *            Maximum age of cached nodes in milliseconds.
     * @return The UA client matching to the given parameters {@link UaClient}.
     * @throws ServerConnectionException
     *             Thrown when the client connection was closed or a new connection can't be established
     * @throws SecureIdentityException
     *             thrown when failing to create a secure identity
     * @throws IOException
     *             When accessing the CRT and PEM file fails
     * @throws URISyntaxException
     *             Invalid URL, must be 'opc.tcp' format
     */
    public synchronized UaClient getClient(String connectionUrl,
            String user,
            String password,
            String securityMode,
            boolean autoReconnect,
            Integer maxQueueLength,
            Integer nodeMaxAge)
            throws ServerConnectionException,
            ServiceException,
            SecureIdentityException,
            IOException,
            URISyntaxException {
        // The password and every other parameter are part of the key. Changing any one of them
        // creates a separate client, and the old client stays until it expires.
        CacheKey key = new CacheKey(connectionUrl, user, password, securityMode, autoReconnect, maxQueueLength, nodeMaxAge);
        UaClient cachedClient = cache.getIfPresent(key);
        if (cachedClient == null) {
            return createClient(key);
        }
        return cachedClient;
    }

    private UaClient createClient(CacheKey key)
            throws ServerConnectionException,
            ServiceException,
            SecureIdentityException,
            IOException,
            URISyntaxException {
        // Only the scheme prefix is checked here. A null URL fails with NullPointerException
        // rather than URISyntaxException.
        if (!key.connectionUrl.startsWith(OPC_TCP)) {
            throw new URISyntaxException(key.connectionUrl, "Invalid URL, must be 'opc.tcp' format ");
        }
        UaClient client = new UaClient(key.connectionUrl);
        client.setListener(clientListener);
        /*
         * Create a default certificate validator, which accepts valid server
         * certificates.
         */
        final PkiDirectoryCertificateStore certStore = new PkiDirectoryCertificateStore();
        // This validator instance is also set on the HTTPS settings below, so its listener sees
        // certificate checks for both transports.
        final DefaultCertificateValidator validator = new DefaultCertificateValidator(certStore);
        client.setCertificateValidator(validator);
        validator.setValidationListener(validationListener);

        /*
         * Define the Application identity properties.
         */
        final ApplicationDescription appDescription = new ApplicationDescription();
        appDescription.setApplicationName(new LocalizedText(APP_NAME + "@localhost"));
        appDescription.setApplicationUri("urn:localhost:OPCUA:" + APP_NAME);
        appDescription.setProductUri("urn:prosysopc.com:OPCUA:" + APP_NAME);
        appDescription.setApplicationType(ApplicationType.Client);

        /*
         * Create/load the application instance certificate (private key) and
         * define the application identity to use by the client.
         */
        final File privatePath = new File(certStore.getBaseDir(), "private");
        int[] keySizes = null;
        // The certificate is loaded from privatePath under the store's base directory, or created
        // there. Every client built here therefore shares one application identity.
        final ApplicationIdentity identity = ApplicationIdentity
                .loadOrCreateCertificate(
                        appDescription,
                        // The OPC UA Private Key Subject ("Common Name")
                        "Acme OpcUa Adapter",
                        // The OPC UA Private Key Password
                        "opcua",
                        // The directory where the OPC UA Certificate files are placed for
                        // this
                        // application (your application may use some different path, if you
                        // like).
                        privatePath,
                        null,
                        keySizes,
                        true);

        client.setApplicationIdentity(identity);

        client.setLocale(Locale.ENGLISH);

        // Both values are in milliseconds: 30 s for service calls and 10 s for status checks.
        client.setTimeout(30000L);
        client.setStatusCheckTimeout(10000L);
        // Add the server status listener
        client.addServerStatusListener(serverStatusListener);

        // Enable auto recovery
        client.setAutoReconnect(key.autoReconnect);

        /* Define the security mode based on the one that is required by the user */
        final List<SecurityMode> securityList = client.getSupportedSecurityModes();
        final SecurityMode paramSecMode = getSecurityModeByParam(key.securityMode);
        // The mode is applied only if the server lists it as supported. Otherwise the client's
        // mode is left unchanged, and the check below decides.
        securityList.forEach(e -> {
            if (e.equals(paramSecMode)) {
                client.setSecurityMode(paramSecMode);
            }
        });

        // If the security mode for connection couldn't get defined due to server restrictions
        if (!client.getSecurityMode().equals(paramSecMode)) {
            // Nothing has been cached yet, so an unsupported mode leaves no entry behind.
            throw new InvalidServerEndpointException("Security Mode is not supported by the server",
                    key.connectionUrl, paramSecMode);
        }

        // Define the allowed security policies for HTTPS
        client.getHttpsSettings().setHttpsSecurityPolicies(HttpsSecurityPolicy.ALL_104);

        // Define the certificate validator for checking the servers certificate
        client.getHttpsSettings().setCertificateValidator(validator);

        // With no user, the client connects anonymously. A user without a password is rejected
        // before the client is cached.
        if (Strings.isNullOrEmpty(key.user)) {
            client.setUserIdentity(new UserIdentity());
        } else {
            if (Strings.isNullOrEmpty(key.password)) {
                throw new IllegalArgumentException("Enter password for user " + key.user);
            }

            client.setUserIdentity(new UserIdentity(key.user, key.password));
        }

        // Workaround to handle huge address spaces.
        client.getEndpointConfiguration().setMaxByteStringLength(Integer.MAX_VALUE);
        client.getEndpointConfiguration().setMaxArrayLength(Integer.MAX_VALUE);
        // When this is null, the address space cache keeps its own setting. The same applies to
        // nodeMaxAge below.
        if (key.maxQueueLength != null) {
            client.getAddressSpace().getCache().setMaxQueueLength(key.maxQueueLength);
        }
        if (key.nodeMaxAge != null) {
            client.getAddressSpace().getCache()
                    .setNodeMaxAgeInMillis(key.nodeMaxAge.intValue());
        }

        // This is reached only after every check has passed, so a failed setup is never cached.
        // This method does not call connect on the client.
        cache.put(key, client);
        return client;
    }

    /**
     * This runs for every removal cause. It disconnects the client even if a caller still holds a
     * reference to it.
     */
    private static void removal(RemovalNotification<CacheKey, UaClient> notification) {
        notification.getValue().disconnect();
    }

    /**
     * Exact, case-sensitive names map to a mode. Any other name silently becomes NONE, and a null
     * name makes the switch throw NullPointerException.
     */
    private SecurityMode getSecurityModeByParam(String mode) {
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
            return SecurityMode.NONE;
        }
    }

    /**
     * This is a value key over all seven getClient parameters. hashCode and equals must cover the
     * same fields, or cache lookups will miss or collide.
     */
    private static final class CacheKey {
        private String connectionUrl;
        private String user;
        private String password;
        private String securityMode;
        private boolean autoReconnect;
        private Integer maxQueueLength;
        private Integer nodeMaxAge;

        public CacheKey(String connectionUrl,
                String user,
                String password,
                String securityMode,
                boolean autoReconnect,
                Integer maxQueueLength,
                Integer nodeMaxAge) {
            super();
            this.connectionUrl = connectionUrl;
            this.user = user;
            this.password = password;
            this.securityMode = securityMode;
            this.autoReconnect = autoReconnect;
            this.maxQueueLength = maxQueueLength;
            this.nodeMaxAge = nodeMaxAge;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
            result = prime * result + (autoReconnect ? 1231 : 1237);
            result = prime * result + (connectionUrl == null ? 0 : connectionUrl.hashCode());
            result = prime * result + (maxQueueLength == null ? 0 : maxQueueLength.hashCode());
            result = prime * result + (nodeMaxAge == null ? 0 : nodeMaxAge.hashCode());
            result = prime * result + (password == null ? 0 : password.hashCode());
            result = prime * result + (securityMode == null ? 0 : securityMode.hashCode());
            result = prime * result + (user == null ? 0 : user.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CacheKey other = (CacheKey) obj;
            if (autoReconnect != other.autoReconnect)
                return false;
            if (connectionUrl == null) {
                if (other.connectionUrl != null)
                    return false;
            } else if (!connectionUrl.equals(other.connectionUrl))
                return false;
            if (maxQueueLength == null) {
                if (other.maxQueueLength != null)
                    return false;
            } else if (!maxQueueLength.equals(other.maxQueueLength))
                return false;
            if (nodeMaxAge == null) {
                if (other.nodeMaxAge != null)
                    return false;
            } else if (!nodeMaxAge.equals(other.nodeMaxAge))
                return false;
            if (password == null) {
                if (other.password != null)
                    return false;
            } else if (!password.equals(other.password))
                return false;
            if (securityMode == null) {
                if (other.securityMode != null)
                    return false;
            } else if (!securityMode.equals(other.securityMode))
                return false;
            if (user == null) {
                if (other.user != null)
                    return false;
            } else if (!user.equals(other.user))
                return false;
            return true;
        }

    }

}
