/*
 * createJVMInstance replaces any earlier in-JVM bus with a new one. closeJVMInstance clears it,
 * after which getBusId returns null and no topic counts as under pressure.
 */
package com.ixsadex.flowcontrol.bus.kafka;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.flowcontrol.bus.FlowControlBus;

/**
 * Makes and drops the in-JVM flow-control bus.
 */
public class KafkaBusFactory {

  public static FlowControlBus createJVMInstance(String id, KafkaComponent<?> component) {
    final FlowControlBus bus = new FlowControlBus(id);
    FlowControlBus.setInstance(bus);
    return bus;
  }

  public static void closeJVMInstance() {
    FlowControlBus.setInstance(null);
  }
}
