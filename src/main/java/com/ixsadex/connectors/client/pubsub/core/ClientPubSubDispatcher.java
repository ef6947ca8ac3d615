package com.ixsadex.connectors.client.pubsub.core;

/**
 * Moves the messages of one connector type between the server and the connector.
 */
public interface ClientPubSubDispatcher {

  void start();

  void stop();

  void stopIresponsiveJob(String configId);
}
