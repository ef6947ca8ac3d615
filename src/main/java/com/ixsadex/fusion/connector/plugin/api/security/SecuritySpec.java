package com.ixsadex.fusion.connector.plugin.api.security;

/**
 * How a connector secures the documents it indexes.
 */
public interface SecuritySpec {
}
