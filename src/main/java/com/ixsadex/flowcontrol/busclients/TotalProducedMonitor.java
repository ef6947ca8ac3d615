package com.ixsadex.flowcontrol.busclients;

import com.ixsadex.flowcontrol.bus.BusClientType;

/**
 * Counts the messages produced on a job's topic.
 */
public class TotalProducedMonitor extends TotalMessagesMonitor {

  public TotalProducedMonitor(BusClientType type, String topic, String configId, String runIdLabel) {
  }
}
