/*
 * The constructor subscribes and starts a daemon thread running poll, so records flow as soon as
 * the object exists. Only that thread uses the KafkaConsumer, except for shutdown, which sets
 * running to false and calls wakeup. When the loop ends for any reason, the consumer is closed,
 * the flux completes and the cache handler, if set, drops this instance.
 */
package com.ixsadex.connectors.client.pubsub.kafka.reactor;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaCacheHandler;
import com.ixsadex.connectors.client.pubsub.kafka.KafkaProperties;
import com.ixsadex.flowcontrol.connectors.PauseGateInfo;

import java.time.Duration;
import java.util.List;
import java.util.Properties;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;
import reactor.util.concurrent.Queues;

/**
 * A Kafka consumer of one topic, polled on its own thread; the values come out of getFlux() and
 * their offsets are committed once handed on. While the pause gate in its props holds, the
 * consumer's partitions are paused.
 */
@Slf4j
public class KafkaFluxConsumer<T> {
    private final KafkaConsumer<String, T> consumer;
    private final PauseGateInfo pauseGate;
    /**
     * Buffers up to Queues.SMALL_BUFFER_SIZE values; false keeps the sink open after the last
     * subscriber cancels.
     */
    private final Sinks.Many<T> sink = Sinks.many().multicast().onBackpressureBuffer(Queues.SMALL_BUFFER_SIZE, false);
    /**
     * Volatile so the poll thread sees the write made by shutdown.
     */
    private volatile boolean running = true;
    @Setter
    private KafkaCacheHandler<?, KafkaFluxConsumer<T>> cacheHandler;

    public KafkaFluxConsumer(KafkaComponent<KafkaProperties> component, String topic, Properties props, String name) {
        this(component, topic, props, name, "");
    }

    public KafkaFluxConsumer(KafkaComponent<KafkaProperties> component, String topic, Properties props, String name,
            String runIdLabel) {
        this.pauseGate = (PauseGateInfo) props.get("fusion.pause_gate");
        this.consumer = new KafkaConsumer<>(props);
        consumer.subscribe(List.of(topic));
        final Thread thread = new Thread(this::poll, name + runIdLabel);
        thread.setDaemon(true);
        thread.start();
    }

    public Flux<T> getFlux() {
        return sink.asFlux();
    }

    public void shutdown() {
        running = false;
        consumer.wakeup();
    }

    private void poll() {
        try {
            while (running) {
                if (pauseGate != null && pauseGate.holds()) {
                    // Paused partitions return no records, yet poll keeps running, so the consumer
                    // stays in its group while held.
                    consumer.pause(consumer.assignment());
                } else {
                    consumer.resume(consumer.paused());
                }
                final ConsumerRecords<String, T> records = consumer.poll(Duration.ofMillis(100));
                for (ConsumerRecord<String, T> record : records) {
                    // A failed emit, such as one hitting a full buffer, is retried for up to 30
                    // seconds, which blocks this thread and holds back further polls.
                    sink.emitNext(record.value(), Sinks.EmitFailureHandler.busyLooping(Duration.ofSeconds(30)));
                }
                if (!records.isEmpty()) {
                    // Commits only after every value of the batch was emitted, so a failure before
                    // this line leaves the batch uncommitted.
                    consumer.commitSync();
                }
            }
        } catch (WakeupException e) {
            log.debug("Consumer woken up to stop");
        } catch (RuntimeException e) {
            log.error("Consumer ended", e);
            // Errors the flux first, so the tryEmitComplete below finds the sink terminated and
            // does nothing.
            sink.tryEmitError(e);
        } finally {
            consumer.close();
            sink.tryEmitComplete();
            if (cacheHandler != null) {
                // Passes this instance, so the entry is removed only if its key still maps to this
                // consumer.
                cacheHandler.remove(this);
            }
        }
    }
}
