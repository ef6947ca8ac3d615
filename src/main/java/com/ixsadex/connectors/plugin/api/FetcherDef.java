package com.ixsadex.connectors.plugin.api;

import lombok.Value;

/**
 * A fetcher of a connector and the phase it runs in.
 */
@Value
public class FetcherDef {
  Phase phase;

  @Value
  public static class Phase {
    PhaseType type;
    String name;
  }

  public enum PhaseType {
    CONTENT,
    ACCESS_CONTROL
  }
}
