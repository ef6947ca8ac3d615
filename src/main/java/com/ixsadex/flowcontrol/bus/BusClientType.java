package com.ixsadex.flowcontrol.bus;

/**
 * The kinds of clients on the flow-control bus.
 */
public enum BusClientType {
  TOPIC_MONITOR,
  TOPIC_PRODUCER,
  TOPIC_CONSUMER
}
