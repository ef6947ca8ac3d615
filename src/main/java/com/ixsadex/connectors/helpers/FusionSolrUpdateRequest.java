package com.ixsadex.connectors.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Documents to update, ids to delete and queries to delete by, sent to Solr in one request.
 */
@Getter
public class FusionSolrUpdateRequest {
  private final List<Map<String, Object>> documentsToUpdate = new ArrayList<>();
  private final List<String> deleteByIds = new ArrayList<>();
  private final List<String> deleteByQueries = new ArrayList<>();

  public void add(Map<String, Object> document) {
    documentsToUpdate.add(document);
  }
}
