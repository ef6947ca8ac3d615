/*
 * Exercises client proxies from ClientResourceFactory against one in-process HTTP server that
 * serves the license, partition and synonyms handlers for the whole test class. Each test builds a
 * typed client from the shared base URL and runs a sequence of calls. It checks either the
 * returned values or the HTTP status carried by a RESTError. The server keeps state between calls,
 * so the order of steps inside each test matters and later assertions depend on earlier writes.
 */
package com.ixsadex.apollo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.LicenseClientResource;
import com.ixsadex.apollo.client.resources.PartitionClientResource;
import com.ixsadex.apollo.client.resources.SynonymsClientResource;
import com.ixsadex.apollo.client.resources.SynonymsClientResource.SynonymEntry;
import com.ixsadex.apollo.client.resources.SynonymsClientResource.SynonymFile;
import com.ixsadex.apollo.client.resources.SynonymsClientResource.SynonymItems;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.stubs.LicenseStandIn;
import com.ixsadex.stubs.PartitionsStandIn;
import com.ixsadex.stubs.RestStandIns;
import com.ixsadex.stubs.SynonymsStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ClientResourcesTest {
  /**
   * Started once before any test and stopped once after all of them, so every test talks to the
   * same server and its state.
   */
  private static HttpServer server;
  private static String baseUrl;

  @BeforeAll
  static void serve() {
    server = RestStandIns.serve(LicenseStandIn.class, PartitionsStandIn.class, SynonymsStandIn.class);
    baseUrl = RestStandIns.baseUrl(server);
  }

  @AfterAll
  static void stop() {
    server.stop(0);
  }

  /**
   * Passes only if the call throws RESTError with the given status; a normal return or any other
   * exception fails the test.
   */
  private static void assertStatus(int status, Executable call) {
    assertEquals(status, assertThrows(RESTError.class, call).getResponse().getStatus());
  }

  @Test
  void licenseIsCheckedAndEveryOtherCallIsRefused() {
    final LicenseClientResource license = ClientResourceFactory.create(LicenseClientResource.class, baseUrl);
    // Without a license only checkLicense answers normally, and it reports false.
    assertFalse(license.checkLicense());
    final RESTError refused = assertThrows(RESTError.class, license::getLicense);
    assertEquals(403, refused.getResponse().getStatus());
    // Only this call checks the message text; the calls below check the status alone.
    assertEquals("No license", refused.getMessage());
    // Both replaceLicense overloads, the map and the raw bytes, are refused the same way.
    assertStatus(403, () -> license.replaceLicense(Map.of("edition", "full")));
    assertStatus(403, () -> license.replaceLicense(new byte[]{1, 2}));
    assertStatus(403, license::exportLicense);
    assertStatus(403, license::getExpirationDate);
    assertStatus(403, () -> license.getCapability("search"));
  }

  @Test
  void partitionsFollowTheFeatureAndMaintenance() {
    final PartitionClientResource partitions = ClientResourceFactory.create(PartitionClientResource.class, baseUrl);
    // Before changeCallback has given "logs" a feature, a scheduled run answers 404.
    assertStatus(404, () -> partitions.scheduledCallback("logs"));
    partitions.changeCallback("logs", new Feature("partitionByTime", Map.of("maxPartitions", 3), true));
    // While partitionByTime is enabled, each scheduled run adds one partition: two runs give two
    // partitions, under the maxPartitions limit of 3.
    partitions.scheduledCallback("logs");
    partitions.scheduledCallback("logs");
    final List<String> created = partitions.getPartitions("logs");
    assertEquals(2, created.size());
    assertEquals("partitionByTime", partitions.getSchema("logs").getTitle());
    // The schema turns the feature's maxPartitions value 3 into the default of a number property.
    assertEquals(Map.of("type", "number", "default", 3), partitions.getSchema("logs").getProperties().get("maxPartitions"));

    partitions.deletePartition("logs", created.get(0));
    assertEquals(List.of(created.get(1)), partitions.getPartitions("logs"));
    // A partition can be deleted only once; the second delete of the same id gets 404.
    assertStatus(404, () -> partitions.deletePartition("logs", created.get(0)));

    // With the feature disabled, a scheduled run neither adds a partition nor removes the one
    // left, so the count stays at 1.
    partitions.changeCallback("logs", new Feature("partitionByTime", Map.of(), false));
    partitions.scheduledCallback("logs");
    assertEquals(1, partitions.getPartitions("logs").size());
  }

  @Test
  void synonymsAreEditedSearchedExportedAndImported() throws Exception {
    final SynonymsClientResource synonyms = ClientResourceFactory.create(SynonymsClientResource.class, baseUrl);
    final String path = "lang/synonyms.txt";
    // The returned entry carries the user passed in and a modification time set by the server.
    final SynonymEntry sick = synonyms.addSynonym("shop", path, new SynonymEntry("sick=>ill"), true, "ana");
    assertEquals("ana", sick.user);
    assertTrue(sick.modified != null);
    final SynonymEntry tv = new SynonymEntry("tv,television");
    tv.category = "Electronics";
    synonyms.addSynonym("shop", path, tv, false, "bo");

    // After the adds the file reports NOT_SAVED until changeState moves it to READY.
    assertEquals(SynonymFile.State.NOT_SAVED, synonyms.getFile("shop", path).state);
    synonyms.changeState("shop", path, new SynonymFile(path, SynonymFile.State.READY));
    assertEquals(SynonymFile.State.READY, synonyms.listFiles("shop").get(0).state);
    assertStatus(404, () -> synonyms.getFile("shop", "lang/other.txt"));

    final RequestParams byCategory = new RequestParams();
    // "q" matched the category here: only the tv entry has category Electronics, so one of the two
    // entries is found.
    byCategory.add("q", "Electronics");
    final SynonymItems found = synonyms.getSynonyms("shop", path, byCategory);
    assertEquals(1, found.count);
    // The local tv never had its user or modification time set, so this equality relies on equals
    // ignoring the user field, as synonymEntryRules checks.
    assertEquals(tv, found.items.get(0));
    final RequestParams secondPage = new RequestParams();
    // With start 1 and rows 1 only the second entry comes back, yet count is still 2, so count is
    // the total number of matches and not the page size.
    secondPage.add("start", "1");
    secondPage.add("rows", "1");
    final SynonymItems page = synonyms.getSynonyms("shop", path, secondPage);
    assertEquals(2, page.count);
    assertEquals(List.of(tv), page.items);

    final SynonymEntry updated = new SynonymEntry("sick=>unwell");
    // An update keeps the entry's id.
    assertEquals(sick.id, synonyms.updateSynonym("shop", path, sick.id, updated, true, "cy").id);
    // Mapping suggestions for prefix "t" are the matching tokens, "television" before "tv". The
    // updated first entry, "sick=>unwell", has no token starting with t.
    assertEquals(List.of("television", "tv"), synonyms.getSuggestions("shop", path, "mapping", "t"));
    assertEquals(List.of("Electronics"), synonyms.getSuggestions("shop", path, "category", "E"));

    final ByteArrayOutputStream csv = new ByteArrayOutputStream();
    // The export goes into memory and is imported under a new file name, which yields a second
    // file holding the same two entries.
    synonyms.exportToCsv("shop", path, new RequestParams()).write(csv);
    synonyms.importFromCsv("shop", "copy.txt", new ByteArrayInputStream(csv.toByteArray()));
    final SynonymItems copied = synonyms.getSynonyms("shop", "copy.txt", new RequestParams());
    assertEquals(2, copied.count);
    assertTrue(copied.items.contains(tv));

    synonyms.deleteSynonym("shop", path, sick.id, true);
    assertEquals(1, synonyms.getSynonyms("shop", path, new RequestParams()).count);
    // A second delete of the same id gets 404.
    assertStatus(404, () -> synonyms.deleteSynonym("shop", path, sick.id, true));
  }

  @Test
  void synonymEntryRules() throws Exception {
    // The type follows the mapping: "=>" gives EXPLICIT, an empty string gives EQUIVALENT, and
    // null gives no type.
    assertEquals(SynonymEntry.Type.EXPLICIT, new SynonymEntry("sick=>ill").getType());
    assertEquals(SynonymEntry.Type.EQUIVALENT, new SynonymEntry("").getType());
    assertNull(new SynonymEntry(null).getType());

    final ObjectMapper mapper = new ObjectMapper();
    final String noId = "{\"mapping\":\"a,b\"}";
    final SynonymEntry first = mapper.readValue(noId, SynonymEntry.class);
    // enabled defaults to true when the JSON leaves it out.
    assertTrue(first.enabled);
    // Two entries read from the same JSON without an id are not equal, so equality is not decided
    // by the mapping alone.
    assertNotEquals(first, mapper.readValue(noId, SynonymEntry.class));

    // A JSON round trip keeps equality. Changing user still leaves the entries equal with the same
    // hash, while changing enabled breaks equality.
    final SynonymEntry copy = mapper.readValue(mapper.writeValueAsString(first), SynonymEntry.class);
    copy.user = "someone else";
    assertEquals(first, copy);
    assertEquals(first.hashCode(), copy.hashCode());
    copy.enabled = false;
    assertNotEquals(first, copy);
  }
}
