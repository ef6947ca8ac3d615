/*
 * serve starts the server at once, with Jackson and a RequestParams binding made fresh for each
 * request; baseUrl reads back the port that was picked.
 */
package com.ixsadex.stubs;

import com.ixsadex.apollo.rest.RequestParams;
import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.function.Supplier;

import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Stand-in host, not the real services: serves the REST service stand-ins in this JVM with Jersey,
 * on 127.0.0.1 with a free port, and builds RequestParams from each request's query string.
 */
public class RestStandIns {

  public static HttpServer serve(Class<?>... standIns) {
    final ResourceConfig config = new ResourceConfig(standIns).register(JacksonFeature.class).register(new AbstractBinder() {
      @Override
      protected void configure() {
        bindFactory(RequestParamsSupplier.class).to(RequestParams.class).in(RequestScoped.class);
      }
    });
    return JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:0/"), config);
  }

  public static String baseUrl(HttpServer server) {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public static class RequestParamsSupplier implements Supplier<RequestParams> {
    @Context
    private UriInfo uriInfo;

    @Override
    public RequestParams get() {
      final RequestParams params = new RequestParams();
      params.putAll(uriInfo.getQueryParameters());
      return params;
    }
  }
}
