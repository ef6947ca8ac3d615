package com.ixsadex.connectors.plugin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.plugin.api.PluginConfig;

import java.io.IOException;

/**
 * Reads a plugin's schema together with its configuration.
 */
public class PluginConfigReader {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * The schema as JSON, each property's default set from the config's value of that name.
   */
  public static String getSchemaAsStringWithDefaultValues(ObjectType schema, PluginConfig pluginConfig) throws IOException {
    final JsonNode node = MAPPER.valueToTree(schema);
    pluginConfig.getProperties().forEach((name, value) -> {
      final JsonNode property = node.path("properties").get(name);
      if (property instanceof ObjectNode) {
        ((ObjectNode) property).set("default", MAPPER.valueToTree(value));
      }
    });
    return MAPPER.writeValueAsString(node);
  }
}
