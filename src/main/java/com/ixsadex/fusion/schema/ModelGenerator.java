package com.ixsadex.fusion.schema;

import java.util.UUID;

/**
 * Ids for new model objects.
 */
public class ModelGenerator {

  public static String randomId() {
    return UUID.randomUUID().toString();
  }
}
