/*
 * Builds typed HTTP clients: create wraps a JAX-RS client target in a dynamic proxy of the given
 * interface, and on each call moves RequestParams arguments into query parameters before passing
 * the call to Jersey's WebResourceFactory. A WebApplicationException from the call comes back as a
 * RESTError carrying the response status and body text. StreamingOutputReader lets interface
 * methods return StreamingOutput.
 */
package com.ixsadex.apollo.client;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.RequestParams;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.StreamingOutput;
import jakarta.ws.rs.ext.MessageBodyReader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.glassfish.jersey.client.proxy.WebResourceFactory;
import org.glassfish.jersey.jackson.JacksonFeature;

/**
 * Makes client proxies of the client resource interfaces. RequestParams arguments go out as query
 * parameters, and an error status comes back as the RESTError the interfaces declare.
 */
public class ClientResourceFactory
{
  public static <T> T create(Class<T> resource, String baseUrl)
  {
    // Each created proxy gets its own JAX-RS client, which is shared by every call made through
    // that proxy.
    final WebTarget target = ClientBuilder.newClient()
            .register(JacksonFeature.class)
            .register(new StreamingOutputReader())
            .target(baseUrl);
    return resource.cast(Proxy.newProxyInstance(resource.getClassLoader(), new Class<?>[]{resource}, (proxy, method, args) -> {
      // Each call starts from the base target, and queryParam returns a new target, so parameters
      // never carry over into later calls.
      WebTarget call = target;
      for (int i = 0; args != null && i < args.length; i++) {
        if (args[i] instanceof RequestParams) {
          for (Map.Entry<String, List<String>> param : ((RequestParams) args[i]).entrySet()) {
            // A key adds all its values, e.g. {tag=[a,b]} gives ?tag=a&tag=b.
            call = call.queryParam(param.getKey(), param.getValue().toArray());
          }
          // The RequestParams argument is passed on as null because its content already travels in
          // the query string.
          args[i] = null;
        }
      }
      try {
        return method.invoke(WebResourceFactory.newResource(resource, call), args);
      } catch (InvocationTargetException e) {
        if (e.getCause() instanceof WebApplicationException) {
          final WebApplicationException error = (WebApplicationException) e.getCause();
          throw new RESTError(error.getResponse().getStatus(), error.getResponse().readEntity(String.class));
        }
        // Any other cause is rethrown unwrapped, so callers see it rather than the reflection
        // wrapper.
        throw e.getCause();
      }
    }));
  }

  /**
   * Reads a response body into a StreamingOutput that writes it out again.
   */
  private static class StreamingOutputReader implements MessageBodyReader<StreamingOutput>
  {
    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType)
    {
      return type == StreamingOutput.class;
    }

    @Override
    public StreamingOutput readFrom(Class<StreamingOutput> type, Type genericType, Annotation[] annotations,
            MediaType mediaType, MultivaluedMap<String, String> headers, InputStream entity) throws IOException
    {
      // Buffers the whole body in memory, so the returned StreamingOutput can write it after the
      // response is closed.
      final byte[] body = entity.readAllBytes();
      return output -> output.write(body);
    }
  }
}
