package com.ixsadex.connectors.plugin;

import lombok.Value;

/**
 * The connector runtime this process is.
 */
@Value
public class RuntimeContext {
  String id;
}
