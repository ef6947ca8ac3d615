package com.ixsadex.connectors.client.pubsub.kafka;

import com.github.benmanes.caffeine.cache.LoadingCache;

import lombok.RequiredArgsConstructor;

/**
 * Lets a client drop its own entry from its cache when it ends, so the next lookup builds a new one.
 */
@RequiredArgsConstructor
public class KafkaCacheHandler<K, V> {
    private final LoadingCache<K, V> cache;
    private final K key;

    public void remove(V client) {
        cache.asMap().remove(key, client);
    }
}
