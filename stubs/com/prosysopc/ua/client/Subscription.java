/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.client;

import com.prosysopc.ua.MonitoredItemBase;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription;

/**
 * Monitored items that the server reports together every publishing interval (1 s unless set);
 * it exists on the server once the client has added it.
 */
public class Subscription {
    private double publishingInterval = 1000;
    private final List<MonitoredItem> items = new ArrayList<>();
    private final List<SubscriptionAliveListener> aliveListeners = new ArrayList<>();
    private UaSubscription subscription;

    public void setPublishingInterval(double interval, TimeUnit unit) {
        publishingInterval = interval * unit.toNanos(1) / 1_000_000d;
    }

    public void addAliveListener(SubscriptionAliveListener listener) {
        aliveListeners.add(listener);
    }

    public void addItem(MonitoredItem item) {
        items.add(item);
    }

    public MonitoredItemBase[] getItems() {
        return items.toArray(new MonitoredItemBase[0]);
    }

    /**
     * The server's id of the subscription, null before it is created.
     */
    public UnsignedInteger getSubscriptionId() {
        return subscription == null ? null : UnsignedInteger.valueOf(subscription.getSubscriptionId().longValue());
    }

    double getPublishingInterval() {
        return publishingInterval;
    }

    List<MonitoredItem> items() {
        return items;
    }

    List<SubscriptionAliveListener> aliveListeners() {
        return aliveListeners;
    }

    UaSubscription serverSubscription() {
        return subscription;
    }

    void created(UaSubscription serverSubscription) {
        subscription = serverSubscription;
    }
}
