/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.client;

/**
 * Told how a subscription lives: created on the server, kept alive by it, or timed out.
 */
public interface SubscriptionAliveListener {
    void onAfterCreate(Subscription subscription);

    void onAlive(Subscription subscription);

    /**
     * The server stopped answering the publish requests.
     */
    void onTimeout(Subscription subscription);

    /**
     * The subscription's lifetime ran out on the server.
     */
    void onLifetimeTimeout(Subscription subscription);
}
