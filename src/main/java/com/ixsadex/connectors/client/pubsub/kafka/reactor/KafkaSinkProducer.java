/*
 * The constructor subscribes once to the sink and hands each value to KafkaProducer.send, whose
 * callback logs a failure or reports serializedValueSize to the topic monitor. Sends are
 * asynchronous, so the subscriber never waits for acknowledgements. Whether the flux completes,
 * errors or is cancelled, doFinally closes the producer and lets the cache handler drop this
 * instance.
 */
package com.ixsadex.connectors.client.pubsub.kafka.reactor;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaCacheHandler;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaProperties;
import com.ixsadex.flowcontrol.busclients.TopicMonitor;

import java.util.Properties;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

import reactor.core.publisher.Sinks;

/**
 * A Kafka producer of one topic: each value emitted into getSink() is sent there. The topic
 * monitor in its props, if any, is told of the bytes each acknowledged send carried. Completing
 * the sink closes the producer.
 */
@Slf4j
public class KafkaSinkProducer<T> {
    @Getter
    private final Sinks.Many<T> sink = Sinks.many().unicast().onBackpressureBuffer();
    @Setter
    private KafkaCacheHandler<?, KafkaSinkProducer<T>> cacheHandler;

    public KafkaSinkProducer(KafkaComponent<KafkaProperties> component, String topic, Properties props) {
        this(component, topic, props, "");
    }

    public KafkaSinkProducer(KafkaComponent<KafkaProperties> component, String topic, Properties props,
            String runIdLabel) {
        final TopicMonitor topicMonitor = (TopicMonitor) props.get("fusion.topic_monitor");
        final KafkaProducer<String, T> producer = new KafkaProducer<>(props);
        sink.asFlux()
                .doFinally(signal -> {
                    // close waits for requests already sent, so their callbacks still run.
                    producer.close();
                    if (cacheHandler != null) {
                        cacheHandler.remove(this);
                    }
                })
                .subscribe(value -> producer.send(new ProducerRecord<>(topic, value), (metadata, e) -> {
                    if (e != null) {
                        log.error("Failed to send to {} {}", topic, runIdLabel, e);
                    } else if (topicMonitor != null) {
                        topicMonitor.acknowledged(metadata.serializedValueSize());
                    }
                }), e -> log.error("Producer of {} ended", topic, e));
    }

    public void shutdown() {
        // Completion reaches doFinally, which closes the producer; a second call finds the sink
        // terminated.
        sink.tryEmitComplete();
    }
}
