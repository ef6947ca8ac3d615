/*
 * Declares the Solr operations the connectors use, each taking the collection name first: updates,
 * deletes by query, ids or all, commit, lookups by id, counts, and paged queries that push their
 * results to a consumer.
 */
package com.ixsadex.connectors.client;

import com.ixsadex.connectors.helpers.FusionSolrUpdateRequest;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.solr.client.solrj.impl.CloudSolrClient;

/**
 * Reads and changes the documents of Solr collections.
 */
public interface SimpleSolrClient {

  CloudSolrClient getCloudSolrClient();

  boolean update(String collection, FusionSolrUpdateRequest request);

  void update(String collection, List<Map<String, Object>> documents);

  void postRequest(String collection, List<Map<String, Object>> documents);

  boolean deleteByQuery(String collection, String query);

  boolean delete(String collection, Collection<String> ids);

  boolean deleteAll(String collection);

  boolean commit(String collection);

  List<Map<String, Object>> getDocumentsByIds(String collection, List<String> ids);

  Map<String, Object> getDocumentById(String collection, String id);

  long getCount(String collection, String query);

  long getCount(String collection, String query, String fq);

  /**
   * The consumer receives one document at a time, while doPageableQueryList below hands it lists
   * of documents.
   */
  void doPageableQuery(String collection, String query, String fq, Consumer<Map<String, Object>> consumer);

  void doPageableQueryList(String collection, String query, String fq, Consumer<List<Map<String, Object>>> consumer);

  void getAccessControlByQuery(String collection, String from, String to, boolean returnRoot, int maxDepthLimit,
      String id, Consumer<Map<String, Object>> consumer);
}
