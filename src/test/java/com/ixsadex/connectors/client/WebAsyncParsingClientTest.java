/*
 * Tests WebAsyncParsingClient, a WebClient-based AsyncParsingClient, against an in-process
 * ParsingStandIn server started once for the class. Each call returns a Mono, and the test blocks
 * on it, so nothing is sent until that subscription. The tests cover uploading, reading back by
 * datasource and request id, and both kinds of delete. They also check how failures map to
 * retryable and non-retryable exceptions, and how PutFileRequest builds its id and headers.
 */
package com.ixsadex.connectors.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixsadex.connectors.client.AsyncParsingClient.NonRetryableFusionException;
import com.ixsadex.connectors.client.AsyncParsingClient.PutFileRequest;
import com.ixsadex.connectors.client.AsyncParsingClient.RetryableFusionException;
import com.ixsadex.stubs.ParsingStandIn;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

class WebAsyncParsingClientTest {
  private static ParsingStandIn parsing;
  private static WebAsyncParsingClient client;

  @BeforeAll
  static void start() throws Exception {
    parsing = new ParsingStandIn();
    client = new WebAsyncParsingClient(WebClient.create(parsing.baseUrl()));
  }

  @AfterAll
  static void stop() {
    parsing.stop();
  }

  /**
   * Only the document and datasource vary; run, collection and pipeline ids are the same for every
   * request.
   */
  private static PutFileRequest request(String documentId, String datasourceId) {
    return PutFileRequest.builder().documentId(documentId).datasourceId(datasourceId)
        .jobRunId("run-1").collectionId("docs").pipelineId("pipe").build();
  }

  private static void put(AsyncParsingClient parsingClient, PutFileRequest request, String content) {
    // The supplier opens a fresh stream on each call, so every subscription can read the content
    // from the start.
    parsingClient.putFile(request, () -> new ByteArrayInputStream(content.getBytes())).block();
  }

  @Test
  void filesArePutReadAndDeleted() {
    final PutFileRequest first = request("reports/a.pdf", "shares");
    final PutFileRequest second = request("reports/b.pdf", "shares");
    final AsyncParsingClient parsingClient = client;
    final Mono<Void> upload = parsingClient.putFile(first, () -> new ByteArrayInputStream("first file".getBytes()));
    upload.block();
    // Resubscribing, as a retry does, sends the whole file again.
    upload.block();
    put(parsingClient, second, "second file");
    assertEquals("first file", client.getFile("shares", first.id()).block());
    // The request's collectionId reaches the server as a header.
    assertEquals("docs", parsing.file("shares", first.id()).headers().getFirst("collectionId"));

    parsingClient.deleteFileFromDatasource("reports/a.pdf", "shares").block();
    // Once the file is deleted, reading it fails as non-retryable, while the other file in the
    // datasource stays readable.
    assertThrows(NonRetryableFusionException.class, () -> client.getFile("shares", first.id()).block());
    assertEquals("second file", client.getFile("shares", second.id()).block());

    // Deleting the datasource also removes the file still in it.
    parsingClient.deleteDatasource("shares").block();
    assertThrows(NonRetryableFusionException.class, () -> client.getFile("shares", second.id()).block());
  }

  @Test
  void failuresMapToTheDeclaredExceptions() {
    // The filter strips the pipelineId header from every request, and the server then refuses the
    // upload as non-retryable.
    final WebClient withoutPipeline = WebClient.builder().baseUrl(parsing.baseUrl())
        .filter((r, next) -> next.exchange(ClientRequest.from(r).headers(h -> h.remove("pipelineId")).build()))
        .build();
    assertThrows(NonRetryableFusionException.class,
        () -> put(new WebAsyncParsingClient(withoutPipeline), request("a.pdf", "shares"), "refused"));
    assertThrows(NonRetryableFusionException.class, () -> client.getFile("shares", "unknown").block());
    // Deleting an unknown file or datasource fails as retryable, whereas reading an unknown file
    // fails as non-retryable.
    assertThrows(RetryableFusionException.class, () -> client.deleteFileFromDatasource("unknown", "shares").block());
    assertThrows(RetryableFusionException.class, () -> client.deleteDatasource("unknown").block());
  }

  @Test
  void putFileRequestIdAndHeaders() {
    final PutFileRequest request = request("a b.pdf", "shares");
    // The id depends on the document id and not on the datasource, and it contains no slash or
    // space.
    assertEquals(request.id(), request("a b.pdf", "other").id());
    assertNotEquals(request.id(), request("c.pdf", "shares").id());
    assertFalse(request.id().contains("/") || request.id().contains(" "));
    // Content-Disposition uses the document id as given, space included.
    assertEquals("attachment; filename=a b.pdf", request.headers().get("Content-Disposition"));
    // The "Content-type" header is present only after setContentType has been called.
    assertFalse(request.headers().containsKey("Content-type"));
    request.setContentType("application/pdf");
    assertEquals("application/pdf", request.headers().get("Content-type"));
    // The job run id must not be null; the setter throws NullPointerException.
    assertThrows(NullPointerException.class, () -> request.setJobRunId(null));
  }
}
