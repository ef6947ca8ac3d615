/*
 * Declares an asynchronous contract for sending a file's content to a parsing service and for
 * deleting one file or a whole datasource there, each returned as a Mono. PutFileRequest holds the
 * identifiers of an upload and turns them into an id and a header map. Two unchecked exception
 * types let callers tell failures worth retrying from failures that are not.
 */
package com.ixsadex.connectors.client;

import com.ixsadex.connectors.helpers.GenerateIdHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

import reactor.core.publisher.Mono;

/**
 * Access Parsing Service asynchronously via this client.
 *
 */
public interface AsyncParsingClient {

  /**
   * Requires PutFileRequest metadata and inputstream of content.
   *
   * @param putFileRequest PutFileRequest metadata
   * @param inputStreamSupplier inputstream of content
   * @return Mono that will resolve when result is complete
   */
  Mono<Void> putFile(PutFileRequest putFileRequest, Supplier<InputStream> inputStreamSupplier);

  Mono<Void> deleteFileFromDatasource(String documentId, String datasourceId);

  Mono<Void> deleteDatasource(String datasourceId);

  @Data
  @Builder
  class PutFileRequest {

    @NonNull
    private String documentId;
    @NonNull
    private String datasourceId;
    @NonNull
    private String jobRunId;
    @NonNull
    private String collectionId;
    @NonNull
    private String pipelineId;
    //Optional Headers
    private String contentType;

    /**
     * Only documentId goes into the id; the datasource, job run, collection and pipeline do not
     * affect it.
     */
    public String id() {
      return GenerateIdHelper.generate(documentId);
    }

    public Map<String, String> headers() {
      HashMap<String, String> headers = new HashMap<>();
      headers.put("Content-Disposition", String.format("attachment; filename=%s", documentId));
      headers.put("JobRunId", jobRunId);
      headers.put("collectionId", collectionId);
      headers.put("pipelineId", pipelineId);
      // Content-type is put only when a type was given, so an unset type leaves the header out
      // instead of mapping it to null.
      Optional.ofNullable(getContentType()).ifPresent(h -> headers.put("Content-type", h));
      return headers;
    }
  }

  class NonRetryableFusionException extends RuntimeException {

    public NonRetryableFusionException(String message) {
      super(message);
    }

    public NonRetryableFusionException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  class RetryableFusionException extends RuntimeException {

    public RetryableFusionException(String message) {
      super(message);
    }
  }
}
