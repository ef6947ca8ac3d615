package com.ixsadex.flowcontrol.busclients;

import com.ixsadex.flowcontrol.bus.BusClientType;
import com.ixsadex.flowcontrol.bus.FlowControlBus;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the bytes sent to a topic and not yet acknowledged. Once monitoring, it marks the topic
 * under pressure on its bus above the high percentage of the byte limit, and relieved below the low.
 */
public class TopicMonitor {
  private final String busId;
  private final String topic;
  private final long highBytes;
  private final long lowBytes;
  private final AtomicLong pendingBytes = new AtomicLong();
  private volatile boolean monitoring;

  public TopicMonitor(BusClientType type, String busId, String topic, String runIdLabel, long byteLimit,
      int highPercent, int lowPercent) {
    this.busId = busId;
    this.topic = topic;
    this.highBytes = byteLimit * highPercent / 100;
    this.lowBytes = byteLimit * lowPercent / 100;
  }

  public void startMonitoring() {
    monitoring = true;
  }

  public void sent(long bytes) {
    check(pendingBytes.addAndGet(bytes));
  }

  public void acknowledged(long bytes) {
    check(pendingBytes.addAndGet(-bytes));
  }

  private void check(long pending) {
    if (!monitoring || (pending <= highBytes && pending >= lowBytes)) {
      return;
    }
    FlowControlBus.getInstance()
        .filter(bus -> bus.getId().equals(busId))
        .ifPresent(bus -> bus.setUnderPressure(topic, pending > highBytes));
  }
}
