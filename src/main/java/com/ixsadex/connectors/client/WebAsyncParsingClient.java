/*
 * Wraps a reactive WebClient to talk to a remote parsing service over HTTP, where each method only
 * builds a lazy Mono and nothing is sent until it is subscribed. Files are uploaded with PUT, read
 * back with GET, and removed one at a time or with their whole datasource by DELETE. Failing
 * statuses become one of two exception types: a failed upload or a 404 read is non-retryable,
 * while failed deletes and 5xx reads are retryable, so callers can treat the two differently.
 */
package com.ixsadex.connectors.client;

import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.connectors.helpers.GenerateIdHelper;

import java.io.InputStream;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Slf4j
public class WebAsyncParsingClient implements AsyncParsingClient {

    private final WebClient client;

    public WebAsyncParsingClient(WebClient client) {
        this.client = client;
    }

    /**
     * Any non-2xx reply is non-retryable here. Both placeholders are named {id}, but WebClient's
     * varargs build fills them by position, so the path gets the datasource id first and the
     * request id second.
     */
    @Override
    public Mono<Void> putFile(PutFileRequest request, Supplier<InputStream> iss) {
        // A fresh stream is taken each time the body is written, so resubscribing to the returned
        // Mono, as a retry does, sends the whole file again.
        return client.put()
                .uri(u -> u.path("/datasource/{id}/id/{id}/parse")
                        .build(request.getDatasourceId(), request.id()))
                .body((message, context) -> BodyInserters.fromResource(new InputStreamResource(iss.get()))
                        .insert(message, context))
                // Pass the headers we need into Fusion.
                .headers(headers(request.headers()))
                .retrieve()
                .onStatus(s -> !s.is2xxSuccessful(), r -> nonRetryable(String.format("Problem adding file=%s rs=%s.",
                        request, r.statusCode())))
                .toBodilessEntity()
                .then();
    }

    @VisibleForTesting
    public Mono<String> getFile(String datasourceId, String id) {
        // The 5xx check is registered first and the 404 check second, and other 4xx statuses are
        // left to WebClient's default error handling.
        return client.get()
                .uri(u -> u.path("/private/datasource/{id}/id/{id}")
                        .build(datasourceId, id))
                .retrieve()
                .onStatus(HttpStatusCode::is5xxServerError, r -> retryable(String.format("Problem getting file=%s/%s rs=%s.",
                        datasourceId, id, r.statusCode())))
                .onStatus(HttpStatus.NOT_FOUND::equals, r -> nonRetryable(String.format("Not Found - file=%s/%s.",
                        datasourceId, id)))
                .bodyToMono(String.class);
    }

    @Override
    public Mono<Void> deleteFileFromDatasource(String documentId, String datasourceId) {
        // The file was put under the id generated from its document id.
        final String id = GenerateIdHelper.generate(documentId);
        // Any non-2xx status, 404 included, is reported as retryable.
        return client.delete()
                .uri(u -> u.path("/datasource/{id}/id/{id}")
                        .build(datasourceId, id))
                .retrieve()
                .onStatus(s -> !s.is2xxSuccessful(), r -> retryable(String.format("Problem deleting file=%s/%s rs=%s.",
                        datasourceId, id, r.statusCode())))
                .toBodilessEntity()
                .then();
    }

    @Override
    public Mono<Void> deleteDatasource(String datasourceId) {
        // Uses the same retryable mapping as the single-file delete, so every non-2xx status can
        // be tried again.
        return client.delete()
                .uri(u -> u.path("/datasource/{id}")
                        .build(datasourceId))
                .retrieve()
                .onStatus(s -> !s.is2xxSuccessful(), r -> retryable(String.format("Problem deleting file=%s rs=%s.",
                        datasourceId, r.statusCode())))
                .toBodilessEntity()
                .then();
    }

    /**
     * The returned consumer reads the map only when WebClient builds the request, and it appends
     * with add, so it does not replace headers that were already set.
     */
    public Consumer<HttpHeaders> headers(Map<String, String> headers) {
        return httpHeaders -> {
            for (final Map.Entry<String, String> e : headers.entrySet()) {
                // Entries with a null value are skipped, so such a key sends no header at all.
                if (e.getValue() != null)
                    httpHeaders.add(e.getKey(), e.getValue());
            }
        };
    }

    /**
     * The error Mono given to onStatus becomes the error signal of the whole call, so a subscriber
     * gets this exception instead of a response.
     */
    private Mono<Exception> nonRetryable(String msg) {
        return Mono.error(new NonRetryableFusionException(msg));
    }

    private Mono<Exception> retryable(String msg) {
        return Mono.error(new RetryableFusionException(msg));
    }
}
