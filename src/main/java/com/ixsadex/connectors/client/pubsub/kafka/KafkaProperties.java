package com.ixsadex.connectors.client.pubsub.kafka;

import java.util.Properties;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Kafka settings of the connector runtime.
 */
@Data
@AllArgsConstructor
public class KafkaProperties {
    private String bootstrapServers;
    // Without a remote Kafka, flow control runs on an in-JVM bus.
    private boolean remote;
    private String connectorsNamespace;

    public Properties createConsumerProperties(String clientName) {
        return createClientProperties(clientName);
    }

    public Properties createProducerProperties(String clientName) {
        return createClientProperties(clientName);
    }

    private Properties createClientProperties(String clientName) {
        final Properties props = new Properties();
        props.put("bootstrap.servers", bootstrapServers);
        props.put("client.id", clientName);
        return props;
    }
}
