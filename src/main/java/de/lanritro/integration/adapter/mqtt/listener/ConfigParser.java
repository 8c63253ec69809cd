package de.lanritro.integration.adapter.mqtt.listener;

import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for the MQTT configuration file.
 *
 */
public final class ConfigParser {
    private static final String LOGIN_PASSWORD_ATTR = "loginPassword";
    private static final String LOGIN_USERNAME_ATTR = "loginUsername";
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigParser.class);
    private static final String MODE = "mode";
    private static final String QOS_ATTRIBUTE = "qos";
    private static final String FILTER = "filter";
    private static final String TIMEOUT = "timeout";
    private static final String TOPIC_ELEMENT = "Topic";
    private static final String SERVER = "Server";

    private static final String STATEFUL = "stateful";
    private static final String CLIENT_ELEMENT = "ClientId";

    private static final String ALIAS = "alias";

    private static final String BROKER_ELEMENT = "Broker";

    private static final String KEYSTORE_ELEMENT = "KeyStore";

    private static final String PASSWORD_ATTRIBUTE = "password";

    /**
     * Parse a configuration file given as URL.
     *
     * @param url path to config.
     * @return configuration.
     * @throws IOException       when the document could not be read.
     * @throws DocumentException when the document could not be parsed.
     */
    public static StarterConfig parse(URL url) throws DocumentException, IOException {
        final Element root = readDocumentAndExtractRoot(url);
        final List<ConnectionsConfig> clients = new ArrayList<>();
        for (final Element broker : DOM4jUtils.elements(root, BROKER_ELEMENT)) {
            // Both calls reopen and parse the file again for every broker. Every broker gets the
            // same key store, taken from the first root-level KeyStore element, or null when there
            // is none.
            ConnectionsConfig client = parseBroker(broker, getKeyStorePath(url), getPasswordKeyStore(url));
            // null means the broker entry was rejected and already logged. It is dropped and the
            // remaining brokers are still parsed, so the list may end up empty.
            if (client != null) {
                clients.add(client);
            }
        }
        return new StarterConfig(clients);

    }

    /**
     * Get an element ClientID of a configuration file given as URL
     * searching by Alias and ClientID
     *
     * @param url
     * @param alias
     * @param clientId
     * @return Element
     * @throws IOException
     * @throws DocumentException
     */
    public static Element getClientElement(URL url, String alias, String clientId) throws DocumentException, IOException {
        // alias and clientId must be non-null. The first broker with that alias and an exact
        // ClientId text match wins; the text is not trimmed. Returns null when nothing matches.
        final Element root = readDocumentAndExtractRoot(url);
        for (final Element broker : DOM4jUtils.elements(root, BROKER_ELEMENT)) {
            if (alias.equals(broker.attributeValue(ALIAS))) {
                for (final Element clientElement : DOM4jUtils.elements(broker, CLIENT_ELEMENT)) {
                    if (clientId.equals(clientElement.getText())) {
                        return clientElement;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Verify if the exist alias of a configuration file given as URL
     *
     * @param url
     * @param alias
     * @return True if exists the alias in the configuration file
     * @throws IOException
     * @throws DocumentException
     */
    public static boolean isAliasInConfigFile(URL url, String alias) throws DocumentException, IOException {
        // The file is read and parsed on every call. Only the alias attribute of Broker elements
        // is checked.
        final Element root = readDocumentAndExtractRoot(url);
        boolean aliasFound = false;
        for (final Element broker : DOM4jUtils.elements(root, BROKER_ELEMENT)) {
            if (alias.equals(broker.attributeValue(ALIAS))) {
                aliasFound = true;
                break;
            }
        }

        return aliasFound;
    }

    /**
     * Get the stateful property of a element ClientID of a configuration file
     *
     * @param clientIdElement
     * @return Boolean Stateful value
     */
    public static boolean getStatefulFromClientId(Element clientIdElement) {
        // A missing attribute gives true, the same default as ClientConfig. Otherwise BooleanUtils
        // applies, so "yes" or "on" also give true and any other text gives false.
        final String stateful = clientIdElement.attributeValue(STATEFUL);
        if (stateful == null) {
            return true;
        } else {
            return BooleanUtils.toBoolean(clientIdElement.attributeValue(STATEFUL));
        }
    }

    /**
     * Get the mode connection of a element ClientID of a configuration file
     *
     * @param clientIdElement
     * @return Mode connection
     */
    public static ConnectionMode getModeConnectionFromClientId(Element clientIdElement) {
        // A missing or unknown mode gives ALWAYS_ONLINE_ON_STARTUP.
        return decodeMode(clientIdElement.attributeValue(MODE));
    }


    /**
     * Get the timeout value of a element ClientID of a configuration file
     *
     * @param clientIdElement
     * @return time out on line on demand
     */
    public static Integer getTimeOutConnectionFromClientId(Element clientIdElement) {
        // This parses the timeout whatever the mode is, whereas parsing the whole file keeps 0 for
        // modes other than ONLINE_ON_DEMAND. A missing or invalid value gives 20.
        return getTimeOutOnLineOnDemand(clientIdElement);
    }

    /**
     * Get the login user name of a element ClientID of a configuration file
     *
     * @param clientElement
     * @return
     */
    public static String getLoginUsernameFromClientId(Element clientElement) {
        return clientElement.attributeValue(LOGIN_USERNAME_ATTR);
    }


    /**
     * Get the login password of a element ClientID of a configuration file
     *
     * @param clientElement
     * @return
     */
    public static String getLoginPasswordFromClientId(Element clientElement) {
        return clientElement.attributeValue(LOGIN_PASSWORD_ATTR);
    }

    /**
     * Get a Topic Configuration of a configuration file given as URL
     *
     * @param url         Configuration File
     * @param topicFilter Filter of the topic to search
     * @return TopicConfig
     * @throws DocumentException
     * @throws IOException
     */
    public static TopicConfig getTopicConfig(URL url, String topicFilter) throws DocumentException, IOException {
        // Searches all brokers regardless of alias, and the first broker in document order with an
        // equal filter wins. Each topic without a filter logs a warning while it is scanned.
        final Element root = readDocumentAndExtractRoot(url);
        for (final Element broker : DOM4jUtils.elements(root, BROKER_ELEMENT)) {
            for (final Element topicElement : DOM4jUtils.elements(broker, TOPIC_ELEMENT)) {
                final TopicConfig topicConfig = parseTopic(topicElement);
                if (topicConfig != null && topicFilter.equals(topicConfig.getTopicFilter())) {
                    return topicConfig;
                }
            }
        }
        return null;
    }

    /**
     * Create a topic config with Topic Filter and Qos as strings
     *
     * @param topicFilter Filter of the topic
     * @param qosString   String of the Qos
     * @return Topic Configuration
     */
    public static TopicConfig buildTopicConfig(String topicFilter, String qosString) {
        // The QoS is decoded, and may log a warning, before the filter is checked, so a topic
        // rejected for its filter can log twice.
        final QOS qos = decodeQos(qosString);
        if (topicFilter == null || topicFilter.length() == 0) {
            LOGGER.warn("Topic is missing the filter attribute, ignoring entry.");
            return null;
        }
        return new TopicConfig(topicFilter, qos);
    }

    /**
     * Search and get a Topic Configuration of a configuration file given as URL
     *
     * @param url         Configuration File
     * @param alias       Alias
     * @param topicFilter Filter of the topic
     * @return Topic Configuration
     * @throws DocumentException
     * @throws IOException
     */
    public static TopicConfig getTopicByAlias(URL url, String alias, String topicFilter) throws DocumentException, IOException {
        final Element root = readDocumentAndExtractRoot(url);
        for (final Element broker : DOM4jUtils.elements(root, BROKER_ELEMENT)) {
            if (alias.equals(broker.attributeValue(ALIAS))) {
                for (final Element topicElement : DOM4jUtils.elements(broker, TOPIC_ELEMENT)) {
                    final TopicConfig topicConfig = parseTopic(topicElement);
                    // The filter must match exactly; no MQTT wildcard matching is done here.
                    if (topicConfig != null && topicFilter.equals(topicConfig.getTopicFilter())) {
                        return topicConfig;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get KeyStore path from the config file
     *
     * @param url
     * @return String
     * @throws DocumentException
     * @throws IOException
     */
    public static String getKeyStorePath(URL url) throws DocumentException, IOException {
        // Only the first KeyStore child of the root counts, and its text is returned untrimmed.
        final Element root = readDocumentAndExtractRoot(url);
        final List<Element> listKeyStore = DOM4jUtils.elements(root, KEYSTORE_ELEMENT);
        if (existKeyStore(listKeyStore)) {
            return listKeyStore.get(0).getText();
        } else {
            return null;
        }
    }

    /**
     * Get KeyStore password from the config file
     *
     * @param url
     * @return String
     * @throws DocumentException
     * @throws IOException
     */
    public static String getPasswordKeyStore(URL url) throws DocumentException, IOException {
        final Element root = readDocumentAndExtractRoot(url);
        final List<Element> listKeyStore = DOM4jUtils.elements(root, KEYSTORE_ELEMENT);
        if (existKeyStore(listKeyStore)) {
            return listKeyStore.get(0).attributeValue(PASSWORD_ATTRIBUTE);
        } else {
            return null;
        }
    }

    /**
     * Verify if keyStore exist
     *
     * @param listKeyStore
     * @return true if the keyStore path exists
     */
    private static boolean existKeyStore(List<Element> listKeyStore) {
        return listKeyStore != null && !listKeyStore.isEmpty();
    }

    private static Element readDocumentAndExtractRoot(URL url) throws DocumentException, IOException {
        final Document doc = readDocument(url);
        return doc.getRootElement();
    }

    /**
     * Every check runs before deciding, so all problems of one broker are logged together rather
     * than just the first.
     */
    private static ConnectionsConfig parseBroker(Element broker, String keyStorePath, String keyStorePassword) {
        final String alias = broker.attributeValue(ALIAS);
        final String server = DOM4jUtils.getText(broker, SERVER);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Parsing broker configuration with alias: {}", alias);
            LOGGER.info("Parsing broker configuration with Server: {}", server);
        }

        final List<ClientConfig> clients = new ArrayList<>();
        // Clients with a blank id are skipped and logged. If all of them are skipped, the
        // empty-list check below rejects the broker.
        boolean abort = parseClients(broker, clients);

        if (StringUtils.isBlank(alias)) {
            LOGGER.error("the alias has to be non-empty");
            abort = true;
        }

        if (StringUtils.isBlank(server)) {
            LOGGER.error("the server has to be non-empty");
            abort = true;
        }

        if (clients.isEmpty()) {
            LOGGER.error("the clients has to be non-empty");
            abort = true;
        }

        if (abort) {
            LOGGER.error("stopping processing for this entry, continue with the next one.");
            return null;
        }

        // Topics are parsed only for accepted brokers. An empty topic list is allowed.
        final List<TopicConfig> topics = new ArrayList<>();
        for (final Element topic : DOM4jUtils.elements(broker, TOPIC_ELEMENT)) {
            final TopicConfig tc = parseTopic(topic);
            if (tc != null) { // error is already logged
                topics.add(tc);
            }
        }
        return new ConnectionsConfig(alias, server, clients, topics, keyStorePath, keyStorePassword);
    }

    private static boolean parseClients(Element broker, List<ClientConfig> clients) {
        boolean abort = false;
        for (final Element clientElement : DOM4jUtils.elements(broker, CLIENT_ELEMENT)) {
            createClientConfig(clientElement, clients);
        }
        return abort;
    }

    private static void createClientConfig(Element clientElement, List<ClientConfig> clients) {
        final String clientId = clientElement.getText();
        if (notExistsClientId(clientId)) {
            LOGGER.error("the clientId has to be non-empty");
        } else {
            final String stateful = clientElement.attributeValue(STATEFUL);
            final ConnectionMode mode = decodeMode(clientElement.attributeValue(MODE));
            // Stays 0 unless the mode is ONLINE_ON_DEMAND.
            Integer timeout = 0;

            if (mode.equals(ConnectionMode.ONLINE_ON_DEMAND)) {
                timeout = getTimeOutOnLineOnDemand(clientElement);
            }
            final String loginUsername = clientElement.attributeValue(LOGIN_USERNAME_ATTR);
            final String loginPassword = clientElement.attributeValue(LOGIN_PASSWORD_ATTR);
            clients.add(new ClientConfig(clientId, stateful, mode, timeout, loginUsername, loginPassword));
        }
    }

    private static boolean notExistsClientId(String clientId) {
        return StringUtils.isBlank(clientId);
    }

    /**
     * A missing attribute makes parseInt throw NumberFormatException, which is an
     * IllegalArgumentException. So "abc", "0", "-5" and a missing value all give 20, while "30"
     * gives 30.
     */
    private static Integer getTimeOutOnLineOnDemand(Element clientElement) {
        Integer timeout = 0;

        try {
            timeout = Integer.parseInt(clientElement.attributeValue(TIMEOUT));
            if (timeout.intValue() < 1) {
                throw new IllegalArgumentException("timeout must be greater than zero:" + timeout);
            }
        } catch (IllegalArgumentException e) {
            LOGGER.warn("{} , set default timeout", e.getMessage());
            timeout = 20;
        }
        return timeout;
    }

    private static TopicConfig parseTopic(Element topic) {
        final String filter = topic.attributeValue(FILTER);
        final String qosString = topic.attributeValue(QOS_ATTRIBUTE);
        final QOS qos = decodeQos(qosString);
        if (filter == null || filter.length() == 0) {
            LOGGER.warn("Topic is missing the filter attribute, ignoring entry.");
            return null;
        } else {
            return new TopicConfig(filter, qos);
        }
    }

    /**
     * Decodes a qos string
     *
     * @param qosString the Qos String
     * @return The decoded Qos
     */
    private static QOS decodeQos(String qosString) {
        // Matching is case-insensitive and accepts either the digit or the name, so "2",
        // "exactly_once" and "EXACTLY_ONCE" are equivalent.
        if (qosString == null) {
            LOGGER.warn("no QOS provided, defaulting to AT_LEAST_ONCE");
            return QOS.AT_LEAST_ONCE;
        }

        switch (qosString.toUpperCase()) {
            case "0":
            case "AT_MOST_ONCE":
                return QOS.AT_MOST_ONCE;
            case "1":
            case "AT_LEAST_ONCE":
                return QOS.AT_LEAST_ONCE;
            case "2":
            case "EXACTLY_ONCE":
                return QOS.EXACTLY_ONCE;
            default:
                LOGGER.warn("unsupported QOS string, falling back to AT_LEAST_ONCE: {}", qosString);
                return QOS.AT_LEAST_ONCE;
        }
    }

    private static Document readDocument(final URL url) throws DocumentException, IOException {
        // The stream is closed whether parsing succeeds or throws.
        try (final InputStream is = url.openStream()) {
            return DOM4jUtils.readDocument(is);
        }
    }

    /**
     * Decodes mode string
     *
     * @param connectionMode the Connection Mode String
     * @return The decoded mode
     */
    private static ConnectionMode decodeMode(String connectionMode) {
        // Accepts the same digit-or-name forms as decodeQos. The digits equal
        // ConnectionMode.getMode().
        if (connectionMode == null) {
            LOGGER.warn("no mode of connection provided, defaulting to ALWAYS_ONLINE_ON_STARTUP");
            return ConnectionMode.ALWAYS_ONLINE_ON_STARTUP;
        }

        switch (connectionMode.toUpperCase()) {
            case "0":
            case "ALWAYS_ONLINE_ON_STARTUP":
                return ConnectionMode.ALWAYS_ONLINE_ON_STARTUP;
            case "1":
            case "ALWAYS_ONLINE_ON_FIRST_PUBLISH":
                return ConnectionMode.ALWAYS_ONLINE_ON_FIRST_PUBLISH;
            case "2":
            case "ONLINE_ON_DEMAND":
                return ConnectionMode.ONLINE_ON_DEMAND;
            default:
                LOGGER.warn("unsupported mode of connection string, falling back to ALWAYS_ONLINE_ON_STARTUP: {}", connectionMode);
                return ConnectionMode.ALWAYS_ONLINE_ON_STARTUP;
        }
    }

    private ConfigParser() {
        // no instances of this
    }

}
