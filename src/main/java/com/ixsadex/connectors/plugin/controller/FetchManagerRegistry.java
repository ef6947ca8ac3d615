/*
 * Lombok's @Value makes this an immutable bundle of the connector with its parsing component
 * provider, string cache manager and async parsing client, with final fields and getters only.
 */
package com.ixsadex.connectors.plugin.controller;

import com.ixsadex.connectors.client.AsyncParsingClient;
import com.ixsadex.connectors.plugin.api.Connector;
import com.ixsadex.connectors.plugin.parsing.PluginParsingComponentProvider;
import com.ixsadex.fusion.connector.plugin.api.cache.CacheManager;

import lombok.Value;

/**
 * What the fetch managers of one connector share.
 */
@Value
public class FetchManagerRegistry {
  Connector connector;
  PluginParsingComponentProvider pluginParsingComponentProvider;
  CacheManager<String> cacheManager;
  AsyncParsingClient parsingClient;
}
