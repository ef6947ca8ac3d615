package com.ixsadex.connectors.client.pubsub.kafka.topics;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A topic's full name and its name inside the namespace.
 */
@Getter
@AllArgsConstructor
public class KafkaTopicName {
    private final String topic;
    private final String localName;

    @Override
    public String toString() {
        return topic;
    }
}
