package com.ixsadex.connectors.plugin.parsing;

/**
 * Provides the parsing components of a plugin; handed in by the runtime.
 */
public interface PluginParsingComponentProvider {
}
