package com.ixsadex.connectors.plugin.api;

import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A plugin's configuration: optional pipeline and parser configs, and its property values.
 */
@AllArgsConstructor
public class PluginConfig {
  private final String pipelineConfig;
  private final String parserConfig;
  @Getter
  private final Map<String, Object> properties;

  public Optional<String> getPipelineConfig() {
    return Optional.ofNullable(pipelineConfig);
  }

  public Optional<String> getParserConfig() {
    return Optional.ofNullable(parserConfig);
  }
}
