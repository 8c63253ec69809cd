/*
 * Pairs a required topic filter with a QoS level and with an executor that is attached after
 * construction.
 */
package de.lanritro.integration.adapter.mqtt.listener;

import java.util.Objects;

public class TopicConfig {

  private final String topicFilter;
  private final QOS qos;
  /**
   * Mutable and null until setToBeExecuted is called; qos may also be null, since only the filter
   * is checked.
   */
  private SubscriptionExecutor toBeExecuted;

  public TopicConfig(String topicFilter, QOS qos) {
    this.topicFilter = Objects.requireNonNull(topicFilter, "a topic filter is required");
    this.qos = qos;
  }

  public String getTopicFilter() {
    return topicFilter;
  }

  public QOS getQos() {
    return qos;
  }

  public void setToBeExecuted(SubscriptionExecutor toBeExecuted) {
    this.toBeExecuted = toBeExecuted;
  }

  public SubscriptionExecutor getToBeExecuted() {
    return toBeExecuted;
  }

}
