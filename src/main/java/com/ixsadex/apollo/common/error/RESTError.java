package com.ixsadex.apollo.common.error;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * An error with an HTTP status; a JAX-RS server answers with that status and the message as body.
 */
public class RESTError extends WebApplicationException
{
  public RESTError(int status, String message)
  {
    super(message, Response.status(status).entity(message).type(MediaType.TEXT_PLAIN).build());
  }
}
