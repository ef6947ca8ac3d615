package com.ixsadex.fusion.connector.plugin.api.security.spec;

import com.ixsadex.fusion.connector.plugin.api.security.SecuritySpec;

/**
 * Security worked out at query time; it carries no fields.
 */
public class DynamicSecuritySpec implements SecuritySpec {
}
