package com.ixsadex.connectors.client;

import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.connectors.plugin.api.Connector;
import com.ixsadex.connectors.plugin.controller.FetchManagerRegistry;

import lombok.Value;

/**
 * What a dispatcher needs to handle the messages of one connector.
 */
@Value
public class ClientMessageHandler {
  String tag;
  Connector connector;
  FetchManagerRegistry fetchManagerRegistry;
  RuntimeContext runtimeContext;
}
