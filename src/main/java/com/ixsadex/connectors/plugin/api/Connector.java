/*
 * Declares what the runtime reads from a connector plugin: its type, schema, config, optional
 * security spec, versions and fetcher definitions.
 */
package com.ixsadex.connectors.plugin.api;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.fusion.connector.plugin.api.security.SecuritySpec;

import java.util.List;
import java.util.Optional;

/**
 * A connector plugin, as the runtime sees it.
 */
public interface Connector {

  String getType();

  ObjectType getSchema();

  PluginConfig getPluginConfig();

  Optional<SecuritySpec> getSecuritySpec();

  String getPluginVersion();

  String getSDKVersion();

  boolean concurrentFetchers();

  List<FetcherDef> getFetcherDefs();
}
