package com.ixsadex.flowcontrol.connectors;

import com.ixsadex.flowcontrol.bus.BusClientType;
import com.ixsadex.flowcontrol.bus.FlowControlBus;

/**
 * Holds a consumer's input while another topic is under memory pressure, for at most
 * maxHoldMillis at a time.
 */
public class PauseGateInfo {
  private final String topic;
  private final long maxHoldMillis;
  private long heldSince = -1;

  public PauseGateInfo(BusClientType type, String topic, String configId, String runIdLabel, long maxHoldMillis) {
    this.topic = topic;
    this.maxHoldMillis = maxHoldMillis;
  }

  /**
   * Whether the input is to be held now; called from the consumer's own thread.
   */
  public boolean holds() {
    if (!FlowControlBus.isUnderPressure(topic)) {
      heldSince = -1;
      return false;
    }
    final long now = System.currentTimeMillis();
    if (heldSince < 0) {
      heldSince = now;
    }
    return now - heldSince < maxHoldMillis;
  }
}
