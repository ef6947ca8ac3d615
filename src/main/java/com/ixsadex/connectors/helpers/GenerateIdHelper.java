package com.ixsadex.connectors.helpers;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

/**
 * Stable ids for documents, safe as one URL path segment.
 */
public class GenerateIdHelper {

  public static String generate(String documentId) {
    return Hashing.sha256().hashString(documentId, StandardCharsets.UTF_8).toString();
  }
}
