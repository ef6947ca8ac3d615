/*
 * Runs DefaultSimpleSolrClient against an in-process one-node SolrCloud cluster holding a single
 * "docs" collection. The cluster is built once from the /solr/conf test configuration and shared
 * by every test. Tests write with update or postRequest, call commit to make the changes
 * searchable, then read back counts, documents or pages. Because the collection is shared, each
 * test uses its own id prefix and group_s value so its counts ignore other tests' documents.
 */
package com.ixsadex.connectors.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.connectors.helpers.FusionSolrUpdateRequest;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultSimpleSolrClientTest {
  private static final String DOCS = "docs";
  private static MiniSolrCloudCluster cluster;
  private static CloudSolrClient cloudSolrClient;
  private static DefaultSimpleSolrClient solr;

  @BeforeAll
  static void startSolr(@TempDir Path dir) throws Exception {
    cluster = new MiniSolrCloudCluster.Builder(1, dir)
        .addConfig("tests", Path.of(DefaultSimpleSolrClientTest.class.getResource("/solr/conf").toURI()))
        .withTraceIdGenerationDisabled().build();
    // One shard with one replica. The wait below keeps tests from writing before the collection is
    // active.
    CollectionAdminRequest.createCollection(DOCS, "tests", 1, 1).process(cluster.getSolrClient());
    cluster.waitForActiveCollection(DOCS, 1, 1);
    // The client finds the cluster through its ZooKeeper address; Optional.empty means no chroot
    // path.
    cloudSolrClient = new CloudSolrClient.Builder(List.of(cluster.getZkServer().getZkAddress()), Optional.empty()).build();
    solr = new DefaultSimpleSolrClient(cloudSolrClient);
  }

  @AfterAll
  static void stopSolr() throws Exception {
    cloudSolrClient.close();
    cluster.shutdown();
  }

  private static Map<String, Object> doc(String id, String group) {
    return Map.of("id", id, "group_s", group);
  }

  /**
   * Collecting into a set makes the checks ignore result order.
   */
  private static Set<Object> ids(List<Map<String, Object>> docs) {
    return docs.stream().map(d -> d.get("id")).collect(Collectors.toSet());
  }

  @Test
  void documentsAreUpdatedAndRead() {
    solr.update(DOCS, List.of(doc("job-1", "job"), doc("job-2", "job")));
    solr.commit(DOCS);
    assertEquals(2, solr.getCount(DOCS, "group_s:job"));
    assertEquals("job", solr.getDocumentById(DOCS, "job-2").get("group_s"));
  }

  @Test
  void updateSendsDeletesBeforeDocumentsAndEmptyRequestsNothing() {
    solr.postRequest(DOCS, List.of(doc("order-1", "order"), doc("order-2", "order")));
    final FusionSolrUpdateRequest request = new FusionSolrUpdateRequest();
    request.getDeleteByIds().add("order-1");
    request.getDeleteByQueries().add("id:order-2");
    // The request holds deletes of order-1 and order-2 plus a new order-1. Because order-1
    // survives with group "order-again", the deletes were applied before the add; the other order
    // would have removed the new document.
    request.add(doc("order-1", "order-again"));
    assertTrue(solr.update(DOCS, request));
    solr.commit(DOCS);
    assertEquals("order-again", solr.getDocumentById(DOCS, "order-1").get("group_s"));
    assertEquals(0, solr.getDocumentsByIds(DOCS, List.of("order-2")).size());
    // An empty request returns true even for a collection that does not exist.
    assertTrue(solr.update("no-such-collection", new FusionSolrUpdateRequest()));
  }

  @Test
  void deletesByIdsQueryAndAll() {
    solr.update(DOCS, List.of(doc("del-1", "del"), doc("del-2", "del"), doc("del-3", "del"), doc("keep-1", "keep")));
    solr.commit(DOCS);
    solr.delete(DOCS, Set.of("del-1"));
    solr.commit(DOCS);
    assertEquals(2, solr.getCount(DOCS, "group_s:del"));
    solr.deleteByQuery(DOCS, "group_s:del");
    solr.commit(DOCS);
    assertEquals(0, solr.getCount(DOCS, "group_s:del"));
    assertEquals(1, solr.getCount(DOCS, "group_s:keep"));
    solr.deleteAll(DOCS);
    solr.commit(DOCS);
    assertEquals(0, solr.getCount(DOCS, "*:*"));
  }

  @Test
  void getsByIdsAndCounts() {
    // The id "get,1" holds a comma, so fetching by ids must not split ids on commas.
    solr.update(DOCS, List.of(doc("get,1", "get"), doc("get-2", "get"), Map.of("id", "get-3", "group_s", "get", "kind_s", "x")));
    solr.commit(DOCS);
    // A missing id is left out of the result without an error.
    assertEquals(Set.of("get,1", "get-2"), ids(solr.getDocumentsByIds(DOCS, List.of("get,1", "get-2", "get-missing"))));
    // getDocumentById, unlike getDocumentsByIds, throws when the id is missing.
    assertThrows(RuntimeException.class, () -> solr.getDocumentById(DOCS, "get-missing"));
    assertEquals(3, solr.getCount(DOCS, "group_s:get"));
    // An extra query narrows the count: 3 documents in the group, 1 of them with kind_s x.
    assertEquals(1, solr.getCount(DOCS, "group_s:get", "kind_s:x"));
  }

  @Test
  void pagesHandOnEveryPage() {
    solr.update(DOCS, IntStream.range(0, 1500).mapToObj(i -> doc("page-" + i, "page")).collect(Collectors.toList()));
    solr.commit(DOCS);
    final List<Integer> pageSizes = new ArrayList<>();
    solr.doPageableQueryList(DOCS, "group_s:page", null, page -> pageSizes.add(page.size()));
    // 1500 matches arrive as a page of 1000, a page of 500, and then a final empty page that the
    // callback also receives.
    assertEquals(List.of(1000, 500, 0), pageSizes);
    final List<Map<String, Object>> docs = new ArrayList<>();
    // Only the 1500 page documents are handed on, even though the first query matches everything.
    // The callback gets them one document at a time.
    solr.doPageableQuery(DOCS, "*:*", "group_s:page", docs::add);
    assertEquals(1500, ids(docs).size());
  }

  @Test
  void accessControlFollowsTheGraph() {
    // user -> group -> parent group: each document's member_ss lists the ids it belongs to.
    solr.update(DOCS, List.of(
        Map.of("id", "acl-user", "member_ss", List.of("acl-group")),
        Map.of("id", "acl-group", "member_ss", List.of("acl-parent")),
        Map.of("id", "acl-parent", "group_s", "acl")));
    solr.commit(DOCS);
    final List<Map<String, Object>> found = new ArrayList<>();
    // With true and -1 the walk from acl-user follows member_ss through every level and includes
    // acl-user itself. With false and 1 below, only the direct group is returned.
    solr.getAccessControlByQuery(DOCS, "id", "member_ss", true, -1, "acl-user", found::add);
    assertEquals(Set.of("acl-user", "acl-group", "acl-parent"), ids(found));
    found.clear();
    solr.getAccessControlByQuery(DOCS, "id", "member_ss", false, 1, "acl-user", found::add);
    assertEquals(Set.of("acl-group"), ids(found));
  }
}
