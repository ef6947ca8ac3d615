/*
 * The two cache factories share one builder, and the two client-id factories share one private
 * method. shutdownConsumer and shutdownProducer take the arguments of RemovalListener.onRemoval,
 * so they can be passed as method references for the listener. Client ids join the topic's local
 * name, the role and the runtime id.
 */
package com.ixsadex.connectors.client.pubsub.kafka.util;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.RemovalListener;
import com.ixsadex.connectors.client.pubsub.kafka.reactor.KafkaFluxConsumer;
import com.ixsadex.connectors.client.pubsub.kafka.reactor.KafkaSinkProducer;
import com.ixsadex.connectors.client.pubsub.kafka.topics.KafkaTopicName;

/**
 * Caches of Kafka clients, whose removal shuts the client down, and client ids.
 */
public class KafkaSupportUtil {

    public static <K, V> LoadingCache<K, V> createConsumerCache(CacheLoader<K, V> loader, RemovalListener<K, V> listener) {
        return createCache(loader, listener);
    }

    public static <K, V> LoadingCache<K, V> createProducersCache(CacheLoader<K, V> loader, RemovalListener<K, V> listener) {
        return createCache(loader, listener);
    }

    // The listener runs on the thread that removes the entry, so a client is shut down once
    // invalidate returns.
    private static <K, V> LoadingCache<K, V> createCache(CacheLoader<K, V> loader, RemovalListener<K, V> listener) {
        // No expiry or size bound is set, so entries leave only when removed explicitly, e.g. by
        // invalidate or a KafkaCacheHandler.
        return Caffeine.newBuilder().executor(Runnable::run).removalListener(listener).build(loader);
    }

    public static void shutdownConsumer(Object key, KafkaFluxConsumer<?> consumer, RemovalCause cause) {
        // The key and the cause are ignored, so every removal shuts the client down.
        consumer.shutdown();
    }

    public static void shutdownProducer(Object key, KafkaSinkProducer<?> producer, RemovalCause cause) {
        producer.shutdown();
    }

    public static String createConsumerClientId(KafkaTopicName topicName, String role, String runtimeId) {
        return createClientId(topicName, role, runtimeId);
    }

    public static String createProducerClientId(KafkaTopicName topicName, String role, String runtimeId) {
        return createClientId(topicName, role, runtimeId);
    }

    private static String createClientId(KafkaTopicName topicName, String role, String runtimeId) {
        // For example, local name "replies", role "consumer" and runtime "r1" give
        // "replies-consumer-r1".
        return topicName.getLocalName() + "-" + role + "-" + runtimeId;
    }
}
