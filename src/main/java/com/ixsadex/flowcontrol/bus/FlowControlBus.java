package com.ixsadex.flowcontrol.bus;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/**
 * The in-JVM flow-control bus: on it a topic is marked under memory pressure or relieved.
 */
public class FlowControlBus {
  private static volatile FlowControlBus jvmInstance;

  @Getter
  private final String id;
  private final Set<String> topicsUnderPressure = ConcurrentHashMap.newKeySet();

  public FlowControlBus(String id) {
    this.id = id;
  }

  /**
   * The id of the in-JVM bus, or null when there is none.
   */
  public static String getBusId() {
    return getInstance().map(FlowControlBus::getId).orElse(null);
  }

  public static Optional<FlowControlBus> getInstance() {
    return Optional.ofNullable(jvmInstance);
  }

  public static void setInstance(FlowControlBus bus) {
    jvmInstance = bus;
  }

  public void setUnderPressure(String topic, boolean underPressure) {
    if (underPressure) {
      topicsUnderPressure.add(topic);
    } else {
      topicsUnderPressure.remove(topic);
    }
  }

  public static boolean isUnderPressure(String topic) {
    return getInstance().map(bus -> bus.topicsUnderPressure.contains(topic)).orElse(false);
  }
}
