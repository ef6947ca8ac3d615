/*
 * Every request, whatever its path, goes to handle, which matches the method and raw path against
 * three routes and works on the same map that file reads. A second put to the same datasource and
 * id replaces the earlier file. A delete without an id drops the whole datasource. Call stop to
 * free the port.
 */
package com.ixsadex.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the parsing service, not the real one: an HTTP server on 127.0.0.1 with a free port
 * that keeps each file put for parsing, with its headers, per datasource and id. It refuses a put
 * without the job run, collection and pipeline headers, and answers 404 for what it does not hold.
 */
public class ParsingStandIn {
  private static final Pattern PUT = Pattern.compile("PUT /datasource/([^/]+)/id/([^/]+)/parse");
  private static final Pattern GET = Pattern.compile("GET /private/datasource/([^/]+)/id/([^/]+)");
  private static final Pattern DELETE = Pattern.compile("DELETE /datasource/([^/]+)(?:/id/([^/]+))?");
  private static final List<String> REQUIRED_HEADERS = List.of("JobRunId", "collectionId", "pipelineId");

  private final HttpServer server;
  private final Map<String, Map<String, StoredFile>> datasources = new ConcurrentHashMap<>();

  public record StoredFile(byte[] content, Headers headers) {
  }

  public ParsingStandIn() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String baseUrl() {
    return RestStandIns.baseUrl(server);
  }

  public StoredFile file(String datasource, String id) {
    return datasources.getOrDefault(datasource, Map.of()).get(id);
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    final String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath();
    final byte[] content = exchange.getRequestBody().readAllBytes();
    Matcher m;
    byte[] body = new byte[0];
    int status = 404;
    if ((m = PUT.matcher(route)).matches()) {
      status = REQUIRED_HEADERS.stream().allMatch(exchange.getRequestHeaders()::containsKey) ? 204 : 400;
      if (status == 204) {
        datasources.computeIfAbsent(m.group(1), d -> new ConcurrentHashMap<>())
            .put(m.group(2), new StoredFile(content, exchange.getRequestHeaders()));
      }
    } else if ((m = GET.matcher(route)).matches() && file(m.group(1), m.group(2)) != null) {
      status = 200;
      body = file(m.group(1), m.group(2)).content();
    } else if ((m = DELETE.matcher(route)).matches()) {
      final boolean held = m.group(2) == null
          ? datasources.remove(m.group(1)) != null
          : datasources.getOrDefault(m.group(1), new ConcurrentHashMap<>()).remove(m.group(2)) != null;
      status = held ? 204 : 404;
    }
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}
