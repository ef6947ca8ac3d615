package com.ixsadex.flowcontrol.busclients;

import com.ixsadex.flowcontrol.bus.BusClientType;

/**
 * Counts the messages consumed on a job's topic.
 */
public class TotalConsumedMonitor extends TotalMessagesMonitor {

  public TotalConsumedMonitor(BusClientType type, String topic, String configId, String runIdLabel) {
  }
}
