package com.ixsadex.apollo.client.resources;

/**
 * Base of the client resources.
 */
public interface AbstractClientResource
{
}
