package com.ixsadex.fusion.connector.plugin.api.cache;

/**
 * A plugin's cache; handed in by the runtime.
 */
public interface CacheManager<K> {
}
