package com.ixsadex.connectors.client;

/**
 * Keeps the connectors that run in this process.
 */
public interface ConnectorRegistry<T> {

  void register(T connector);

  void unregister(T connector);
}
