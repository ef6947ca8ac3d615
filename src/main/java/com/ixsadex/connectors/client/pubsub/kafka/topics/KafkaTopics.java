/*
 * Each name is the namespace, a dot and a local name, and the local name is kept as well for
 * building client ids.
 */
package com.ixsadex.connectors.client.pubsub.kafka.topics;

/**
 * The topics of the connector runtime, one per kind and per plugin type or config id.
 */
public class KafkaTopics {

    public static KafkaTopicName createRequestKafkaTopicName(String namespace, String pluginType) {
        // For example, namespace "ns" and type "web" give topic "ns.requests-web" with local name
        // "requests-web".
        return create(namespace, "requests-" + pluginType);
    }

    public static KafkaTopicName createBroadcastKafkaTopicName(String namespace, String pluginType) {
        return create(namespace, "broadcasts-" + pluginType);
    }

    public static KafkaTopicName createFetchInputKafkaTopicName(String namespace, String configId) {
        return create(namespace, "fetch-input-" + configId);
    }

    public static KafkaTopicName createFetchOutputKafkaTopicName(String namespace, String configId) {
        return create(namespace, "fetch-output-" + configId);
    }

    public static KafkaTopicName createReplyKafkaTopicName(String namespace) {
        // Replies and notifications have one topic per namespace, not one per plugin or config.
        return create(namespace, "replies");
    }

    public static KafkaTopicName createNotificationsKafkaTopicName(String namespace) {
        return create(namespace, "notifications");
    }

    private static KafkaTopicName create(String namespace, String localName) {
        return new KafkaTopicName(namespace + "." + localName, localName);
    }
}
