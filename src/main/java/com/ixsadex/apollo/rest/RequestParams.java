package com.ixsadex.apollo.rest;

import jakarta.ws.rs.core.MultivaluedHashMap;

/**
 * The query parameters of a request.
 */
public class RequestParams extends MultivaluedHashMap<String, String>
{
}
