package com.ixsadex.connectors.client.pubsub.kafka;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A job's config id and optional run id label; a cache key.
 */
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class KafkaJobId {
    @Getter
    private final String configId;
    private final String runIdLabel;

    public Optional<String> getRunIdLabel() {
        return Optional.ofNullable(runIdLabel);
    }
}
