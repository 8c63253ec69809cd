/*
 * Holds a fixed, read-only list of connection configurations that can be iterated or streamed.
 */
package de.lanritro.integration.adapter.mqtt.listener;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public class StarterConfig implements Iterable<ConnectionsConfig> {

  private final List<ConnectionsConfig> clients;

  public StarterConfig(Iterable<ConnectionsConfig> clients) {
    // The input is copied, so later changes to the caller's iterable are not seen here; null
    // yields an empty list instead of failing.
    if (clients != null) {
      this.clients = Collections.unmodifiableList(Lists.newArrayList(clients));
    } else {
      this.clients = Collections.emptyList();
    }
  }

  @Override
  public Iterator<ConnectionsConfig> iterator() {
    return clients.iterator();
  }

  public Stream<ConnectionsConfig> stream() {
    return clients.stream();
  }

}
