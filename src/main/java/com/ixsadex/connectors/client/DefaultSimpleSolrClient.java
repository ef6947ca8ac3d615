/*
 * Implements SimpleSolrClient over a SolrClient that must be a CloudSolrClient, because the
 * constructor casts it. Writes go through update, which sends deletes and added documents as two
 * separate POST requests. deleteByQuery runs a streaming delete expression over the /export
 * handler. Reads use /get for ids and cursor-mark paging for queries, and counts ask for zero
 * rows. Solr and IO failures come back as RuntimeException, and every boolean method returns true
 * whenever it returns at all.
 */
package com.ixsadex.connectors.client;

import com.ixsadex.connectors.helpers.FusionSolrUpdateRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.ClusterStateProvider;
import org.apache.solr.client.solrj.impl.ZkClientClusterStateProvider;
import org.apache.solr.client.solrj.io.SolrClientCache;
import org.apache.solr.client.solrj.io.Tuple;
import org.apache.solr.client.solrj.io.stream.StreamContext;
import org.apache.solr.client.solrj.io.stream.TupleStream;
import org.apache.solr.client.solrj.io.stream.expr.DefaultStreamFactory;
import org.apache.solr.client.solrj.io.stream.expr.StreamFactory;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CursorMarkParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSimpleSolrClient implements SimpleSolrClient {

  private static final Logger logger = LoggerFactory.getLogger(DefaultSimpleSolrClient.class);
  /**
   * Filled in the order from, to, returnRoot, maxDepth, id; for example "a", "b", true, 3, "x"
   * gives {!graph from=a to=b returnRoot=true maxDepth=3}id:"x".
   */
  public static final String GRAPH_FQ_WITH_PARAMS = "{!graph from=%s to=%s returnRoot=%b maxDepth=%d}id:\"%s\"";
  private final SolrClient client;
  /**
   * Stays null when the client has no cluster state provider, and is then passed on as null to the
   * delete stream.
   */
  private String zkHost;

  private final SolrClientCache streamingDeleteClientCache;

  @Override
  public CloudSolrClient getCloudSolrClient() {
    return (CloudSolrClient) client;
  }

  public DefaultSimpleSolrClient(SolrClient client) {
    this.client = client;

    // A client that is not a CloudSolrClient fails here with ClassCastException.
    ClusterStateProvider clusterStateProvider = ((CloudSolrClient) client).getClusterStateProvider();
    if (clusterStateProvider != null)
      zkHost = ((ZkClientClusterStateProvider) clusterStateProvider).getZkHost();

    // The cache ignores the host it is asked for and always hands back the wrapped client, so the
    // delete stream reuses it rather than opening a client of its own.
    streamingDeleteClientCache = new SolrClientCache() {
      @Override
      public synchronized CloudSolrClient getCloudSolrClient(String zkHost) {
        return (CloudSolrClient) client;
      }
    };
  }

  @Override
  public boolean update(String collection, FusionSolrUpdateRequest request) {
    // An empty request returns true without contacting Solr.
    if (request.getDocumentsToUpdate().isEmpty() && request.getDeleteByIds().isEmpty() && request.getDeleteByQueries()
        .isEmpty()) {
      return true;
    }
    UpdateRequest updateRequest = new UpdateRequest();
    updateRequest.setMethod(SolrRequest.METHOD.POST);

    // add deletes first: Solr applies a request's documents before its deletes, so the deletes go
    // in a request of their own, sent before this one.
    final UpdateRequest deletes = new UpdateRequest();
    request.getDeleteByIds().forEach(deletes::deleteById);
    request.getDeleteByQueries().forEach(deletes::deleteByQuery);

    // pending docs
    request.getDocumentsToUpdate().forEach(d -> {
      final SolrInputDocument doc = new SolrInputDocument();
      d.forEach(doc::setField);
      updateRequest.add(doc);
    });

    // Holds the response of the last part sent; it is only logged.
    NamedList<Object> response = null;
    try {
      // A request with neither documents nor deletes is refused by Solr, so only a filled one goes.
      for (UpdateRequest part : List.of(deletes, updateRequest)) {
        // UpdateRequest leaves these getters null until something is added, so a request with only
        // delete-by-id sends just the deletes part.
        if (part.getDocuments() != null || part.getDeleteByIdMap() != null || part.getDeleteQuery() != null) {
          response = client.request(part, collection);
        }
      }
    } catch (SolrServerException | IOException e) {
      // If the deletes part succeeded and the add part then fails, the deletes stay applied.
      throw new RuntimeException("Error while attempting to send update", e);
    }
    logger.debug("Response: {}", response);
    return true;
  }

  @Override
  public boolean deleteByQuery(String collection, String query) {
    doDeleteByQuery(zkHost, collection, query);
    return true;
  }

  private void doDeleteByQuery(String zkHost, String collection, String query) {
    StreamFactory streamFactory = new DefaultStreamFactory().withCollectionZkHost(collection, zkHost);
    // For collection c and query type:a the full expression is delete(c, batchSize=100,
    // pruneVersionField=true, search(c, q="type:a", qt="/export", fl="id,_version_", sort="id
    // desc")), which exports the matching id and _version_ values and deletes them in batches of
    // 100.
    String searchExp = "search(" + collection + ", q=\"" + query + "\", qt=\"/export\", fl=\"id,_version_\", sort=\"id desc\")";
    String exp = "delete(" + collection + ", batchSize=100, pruneVersionField=true, " + searchExp + ")";
    logger.info("delete expression: {}", exp);
    Tuple t;
    StreamContext streamContext = new StreamContext();
    // Without this context the stream could not get its Solr client from
    // streamingDeleteClientCache.
    streamContext.setSolrClientCache(streamingDeleteClientCache);
    try (TupleStream s = streamFactory.constructStream(exp)) {
      s.setStreamContext(streamContext);
      s.open();
      // The stream must be read to its EOF tuple for every delete batch to run. An exception tuple
      // stops reading and is thrown, so the delete is not reported as done.
      do {
        t = s.read();
        logger.debug("Delete stream tuple: {}", t.getFields());
        if (t.EXCEPTION) {
          logger.warn("Error from stream: {}", t.getException());
          throw new RuntimeException("Error from delete stream: " + t.getException());
        }
      } while (!t.EOF);

      logger.debug("Done reading tuple stream for exp {}", exp);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean delete(String collection, Collection<String> ids) {
    UpdateResponse response;
    try {
      // The ids are copied into a list because deleteById takes a List rather than any Collection.
      response = client.deleteById(collection, new ArrayList<>(ids));
    } catch (SolrServerException | IOException e) {
      throw new RuntimeException("Error while deleting by ids", e);
    }
    logger.debug("Response: {}", response);
    return true;
  }

  @Override
  public boolean deleteAll(String collection) {
    // Deleting everything uses the same streaming delete as any other query, matching all
    // documents.
    return deleteByQuery(collection, "*:*");
  }

  @Override
  public boolean commit(String collection) {
    UpdateResponse response;
    try {
      response = client.commit(collection);
    } catch (SolrServerException | IOException e) {
      throw new RuntimeException("Error while requesting commit", e);
    }
    logger.debug("Response: {}", response);
    return true;
  }

  @Override
  public List<Map<String, Object>> getDocumentsByIds(String collection, List<String> ids) {
    // /get splits its ids parameter on commas, so a comma inside an id is escaped; "a,b" becomes
    // a\,b and stays one id.
    final List<String> escapedIds = ids.stream()
        .map(id -> id.replaceAll(",", "\\\\,"))
        .collect(Collectors.toList());
    // expandMacros=false keeps ${...} text inside an id from being treated as a parameter macro.
    SolrParams q = new SolrQuery()
        .setRequestHandler("/get")
        .setFields("*")
        .set("ids", escapedIds.toArray(new String[]{}))
        .set("expandMacros", "false");

    QueryResponse response;
    try {
      // POST puts the possibly long id list in the request body rather than in the URL.
      response = client.query(collection, q, SolrRequest.METHOD.POST);
    } catch (SolrServerException | IOException e) {
      throw new RuntimeException("Error while sending IDs to /get", e);
    }

    logger.debug("Response: {}", response);
    // Ids that match no document are simply missing from the list, which can be shorter than ids.
    return response.getResults().stream()
        .map(this::toMap)
        .collect(Collectors.toList());
  }

  @Override
  public Map<String, Object> getDocumentById(String collection, String id) {
    List<Map<String, Object>> results = getDocumentsByIds(collection, Collections.singletonList(id));
    // An empty result means the id matched nothing, and this method reports that as an error
    // rather than returning null.
    if (results.isEmpty()) {
      throw new RuntimeException("Document with id '" + id + "' not found!");
    }

    return results.get(0);
  }

  /**
   * @param query Query used to filter results
   */
  @Override
  public long getCount(String collection, String query) {
    return getCount(collection, query, null);
  }

  /**
   * @param query Query used to filter results
   * @param fq    Filter query used to further filter results
   */
  @Override
  public long getCount(String collection, String query, String fq) {
    // With zero rows Solr returns no documents, only numFound.
    SolrQuery q = new SolrQuery()
        .setQuery(query)
        .setFilterQueries(fq)
        .setRows(0);
    QueryResponse response;
    try {
      response = client.query(collection, q);
    } catch (SolrServerException | IOException e) {
      throw new RuntimeException("Exception while querying collection", e);
    }
    return response.getResults().getNumFound();
  }

  @Override
  public void doPageableQuery(String collection, String query, String fq, Consumer<Map<String, Object>> consumer) {
    // Each page is flattened into one call per document; an empty page produces no call.
    doPageableQueryList(collection, query, fq, docs -> docs.forEach(consumer));
  }

  @Override
  public void doPageableQueryList(String collectionName, String query, String fq,
      Consumer<List<Map<String, Object>>> consumer) {
    // Pages hold 1000 documents, and cursor paging needs a sort on the unique key.
    SolrQuery q = new SolrQuery()
        .setQuery(query)
        .setFilterQueries(fq)
        .setRows(1000)
        .setSort(SolrQuery.SortClause.asc("id")); // need this to support paging

    // pagination bits
    String cursorMark = CursorMarkParams.CURSOR_MARK_START;
    QueryResponse response;
    String nextCursorMark;
    while (true) {
      q.set(CursorMarkParams.CURSOR_MARK_PARAM, cursorMark);
      try {
        response = client.query(collectionName, q);
      } catch (SolrServerException | IOException e) {
        throw new RuntimeException("Exception while paginating query request", e);
      }
      nextCursorMark = response.getNextCursorMark();
      List<Map<String, Object>> docs = response.getResults()
          .stream()
          .map(this::toMap)
          .collect(Collectors.toList());

      consumer.accept(docs);

      // Solr hands back the same mark when nothing is left; with 2500 hits the consumer gets pages
      // of 1000, 1000, 500 and then an empty page before the loop stops.
      if (nextCursorMark == null || cursorMark.equals(nextCursorMark))
        break;

      cursorMark = nextCursorMark;
    }
  }

  /**
   * Values are copied as they are, so a multi-valued field keeps its collection value.
   */
  private Map<String, Object> toMap(SolrDocument d) {
    HashMap<String, Object> m = new HashMap<>();
    d.getFieldNames().forEach(k -> m.put(k, d.getFieldValue(k)));
    return m;
  }

  @Override
  public void getAccessControlByQuery(String collectionName, String from, String to, boolean returnRoot,
      int maxDepthLimit, String id, Consumer<Map<String, Object>> consumer) {
    String fq = String.format(GRAPH_FQ_WITH_PARAMS, from, to, returnRoot, maxDepthLimit, id);
    logger.debug("Filter query = {}", fq);
    // Matches all documents and keeps those that the graph filter reaches from the given id,
    // delivered through cursor paging.
    doPageableQuery(collectionName, "*:*", fq, consumer);
  }


  @Override
  public void postRequest(String collection, List<Map<String, Object>> documents) {
    try {
      final FusionSolrUpdateRequest request = new FusionSolrUpdateRequest();
      documents.forEach(request::add);
      update(collection, request);
    }catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void update(String collection, List<Map<String, Object>> documents) {
    postRequest(collection, documents);
  }
}
