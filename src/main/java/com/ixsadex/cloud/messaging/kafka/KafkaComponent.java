package com.ixsadex.cloud.messaging.kafka;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Holds the Kafka config of a component.
 */
@Getter
@RequiredArgsConstructor
public class KafkaComponent<C> {
  private final C config;
}
