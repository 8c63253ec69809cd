/*
 * Groups one broker's alias and server with its client settings, topic settings and key store
 * location, and exposes the topics through iteration and streaming. The constructor copies both
 * input iterables into unmodifiable lists. Later changes to the caller's collections do not show
 * here, and the lists cannot be changed through getClients or iterator.
 */
package de.lanritro.integration.adapter.mqtt.listener;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Connection configuration.
 * Containing the alias, server, connection parameters, Iterator for Topic Config and Key Store configuration.
 */
public class ConnectionsConfig implements Iterable<TopicConfig> {

    private final String alias;
    private final String server;

    private final List<ClientConfig> clients;
    private final List<TopicConfig> topics;

    private final String keyStorePath;
    private final String keyStorePassword;

    public ConnectionsConfig(String alias, String server, Iterable<ClientConfig> clients, Iterable<TopicConfig> topics, String keyStorePath, String keyStorePassword) {
        // Throws NullPointerException with the given message when alias or server is null; blank
        // strings are not rejected here.
        this.alias = Objects.requireNonNull(alias, "an alias is required");
        this.server = Objects.requireNonNull(server, "a server connection string is required");
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
        // A null clients argument yields an empty list rather than null, so getClients never
        // returns null.
        if (clients != null) {
            this.clients = Collections.unmodifiableList(Lists.newArrayList(clients));
        } else {
            this.clients = Collections.emptyList();
        }

        // Topics follow the same rule: null becomes an empty list.
        if (topics != null) {
            this.topics = Collections.unmodifiableList(Lists.newArrayList(topics));
        } else {
            this.topics = Collections.emptyList();
        }
    }

    public String getAlias() {
        return alias;
    }

    public String getServer() {
        return server;
    }

    public List<ClientConfig> getClients() {
        return clients;
    }

    @Override
    public Iterator<TopicConfig> iterator() {
        // Iteration runs over the copied topics, and remove throws because the list is
        // unmodifiable.
        return topics.iterator();
    }

    public Stream<TopicConfig> stream() {
        return topics.stream();
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }
}
