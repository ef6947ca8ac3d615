/*
 * Runs KafkaClientSupport against a one-node Kafka cluster, one combined broker and controller,
 * started once with a shared byte-array producer. Each test starts its own support object under a
 * namespace that KafkaTopics builds into the topic names, so tests do not share topics. Inbound
 * topics are exposed as Flux of ApiCall, which the tests feed through the producer. Outbound
 * topics are Sinks of PluginCall, which the tests read with a fresh consumer. Flow-control
 * pressure pausing fetch input, TopicMonitor thresholds and shutdown are checked too.
 */
package com.ixsadex.connectors.client.pubsub.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.topics.KafkaTopics;
import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.flowcontrol.bus.BusClientType;
import com.ixsadex.flowcontrol.bus.FlowControlBus;
import com.ixsadex.flowcontrol.bus.kafka.KafkaBusFactory;
import com.ixsadex.flowcontrol.busclients.TopicMonitor;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ApiCall;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.FetcherStartReq;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.FetcherStopReq;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ConfigEventNotification;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.JobHeartbeat;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.PluginCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

class KafkaClientSupportTest {
  private static KafkaClusterTestKit cluster;
  private static KafkaProducer<byte[], byte[]> producer;

  @BeforeAll
  static void startKafka() throws Exception {
    // With a single broker, the offsets topic needs replication factor 1. A zero rebalance delay
    // lets new consumer groups get partitions at once.
    cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true)
        .setNumBrokerNodes(1).setNumControllerNodes(1).build())
        .setConfigProp("offsets.topic.replication.factor", "1")
        .setConfigProp("group.initial.rebalance.delay.ms", "0").build();
    // The storage must be formatted before startup.
    cluster.format();
    cluster.startup();
    cluster.waitForReadyBrokers();
    producer = new KafkaProducer<>(Map.of("bootstrap.servers", cluster.bootstrapServers()),
        new ByteArraySerializer(), new ByteArraySerializer());
  }

  @AfterAll
  static void stopKafka() throws Exception {
    producer.close();
    cluster.close();
  }

  /**
   * The support is started before it is returned, so its topic fluxes and sinks can be used at
   * once.
   */
  private static KafkaClientSupport start(String namespace) {
    final KafkaClientSupport support = new KafkaClientSupport(new RuntimeContext("runtime-" + namespace),
        new KafkaComponent<>(new KafkaProperties(cluster.bootstrapServers(), false, namespace)));
    support.start();
    return support;
  }

  private static ApiCall heartbeat(String configId) {
    return ApiCall.newBuilder().setJobHeartbeat(JobHeartbeat.newBuilder().setConfigId(configId)).build();
  }

  private static void send(String topic, ApiCall... calls) {
    for (ApiCall call : calls) {
      producer.send(new ProducerRecord<>(topic, call.toByteArray()));
    }
    // Flush blocks until every record sent above has been written.
    producer.flush();
  }

  /**
   * Subscribes at once, so each element is queued as soon as the flux emits it.
   */
  private static <T> BlockingQueue<T> collect(Flux<T> flux) {
    final BlockingQueue<T> received = new LinkedBlockingQueue<>();
    flux.subscribe(received::add);
    return received;
  }

  // The consumers start at "latest": probe until one arrives, then drop the probes.
  private static BlockingQueue<ApiCall> consume(Flux<ApiCall> flux, String topic) throws InterruptedException {
    final BlockingQueue<ApiCall> received = collect(flux);
    // Allows at most 200 rounds of a 300 ms wait plus a probe, about a minute, before failing.
    for (int tries = 0; received.poll(300, TimeUnit.MILLISECONDS) == null; tries++) {
      assertTrue(tries < 200, "no consumer on " + topic);
      send(topic, heartbeat("probe"));
    }
    // Probes sent late may still arrive. Clearing goes on until a full second passes with nothing,
    // so the returned queue starts empty.
    while (received.poll(1, TimeUnit.SECONDS) != null) {
      received.clear();
    }
    return received;
  }

  private static List<PluginCall> read(String topic, int count) throws Exception {
    final List<PluginCall> calls = new ArrayList<>();
    // A random group id with earliest offset reads the topic from its start, regardless of any
    // earlier reader.
    try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", cluster.bootstrapServers(),
        "group.id", UUID.randomUUID().toString(), "auto.offset.reset", "earliest"),
        new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
      consumer.subscribe(List.of(topic));
      // Stops once count records are read or after 100 polls of 200 ms, about 20 seconds, and
      // returns whatever it got.
      for (int polls = 0; calls.size() < count && polls < 100; polls++) {
        for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofMillis(200))) {
          calls.add(PluginCall.parseFrom(record.value()));
        }
      }
    }
    return calls;
  }

  /**
   * Protobuf messages compare by value, so two calls built with the same type are equal.
   */
  private static PluginCall pluginCall(String type) {
    return PluginCall.newBuilder().setPluginInfo(CommonProtos.PluginInfo.newBuilder().setType(type)).build();
  }

  @Test
  void messagesMoveThroughKafka() throws Exception {
    final KafkaClientSupport support = start("job");
    final KafkaJobId job = new KafkaJobId("config-1", "run-1");
    final String requestTopic = KafkaTopics.createRequestKafkaTopicName("job", "web").getTopic();
    final String broadcastTopic = KafkaTopics.createBroadcastKafkaTopicName("job", "web").getTopic();
    final String inputTopic = KafkaTopics.createFetchInputKafkaTopicName("job", "config-1").getTopic();
    final BlockingQueue<ApiCall> requests = consume(support.getRequests("web"), requestTopic);
    final BlockingQueue<ApiCall> broadcasts = consume(support.getBroadcasts("web"), broadcastTopic);
    final BlockingQueue<ApiCall> fetchInput = consume(support.getFetchInputProvider().apply(job), inputTopic);

    final ApiCall start = ApiCall.newBuilder().setFetcherStartReq(FetcherStartReq.newBuilder().setConfigId("config-1")).build();
    // Of these four request calls only the heartbeat comes through getRequests: the fetcher start,
    // fetcher stop and config-event calls before it are not passed on.
    send(requestTopic, start, ApiCall.newBuilder().setFetcherStopReq(FetcherStopReq.getDefaultInstance()).build(),
        ApiCall.newBuilder().setConfigEventNotification(ConfigEventNotification.getDefaultInstance()).build(), heartbeat("request"));
    // On the broadcast topic the default empty call is not passed on, while the start request is.
    send(broadcastTopic, ApiCall.getDefaultInstance(), start);
    send(inputTopic, start);
    assertEquals(heartbeat("request"), requests.poll(10, TimeUnit.SECONDS));
    assertEquals(start, broadcasts.poll(10, TimeUnit.SECONDS));
    assertEquals(start, fetchInput.poll(10, TimeUnit.SECONDS));
    assertTrue(requests.isEmpty() && broadcasts.isEmpty());

    // Sinks and topics are keyed by the job's config id: output for config-1 lands on the config-1
    // fetch output topic.
    support.getFetchOutputSinkProvider().apply(job).tryEmitNext(pluginCall("output"));
    support.getReplySink().tryEmitNext(pluginCall("reply"));
    support.getNotificationSink().tryEmitNext(pluginCall("notification"));
    assertEquals(List.of(pluginCall("output")), read(KafkaTopics.createFetchOutputKafkaTopicName("job", "config-1").getTopic(), 1));
    // Reply and notification topics depend only on the namespace.
    assertEquals(List.of(pluginCall("reply")), read(KafkaTopics.createReplyKafkaTopicName("job").getTopic(), 1));
    assertEquals(List.of(pluginCall("notification")), read(KafkaTopics.createNotificationsKafkaTopicName("job").getTopic(), 1));
    support.stop();
  }

  @Test
  void fetchInputIsHeldWhileItsOutputTopicIsUnderPressure() throws Exception {
    final KafkaClientSupport support = start("pause");
    final String inputTopic = KafkaTopics.createFetchInputKafkaTopicName("pause", "config-2").getTopic();
    // A job whose run id is null is accepted for fetch input.
    final BlockingQueue<ApiCall> fetchInput = consume(support.getFetchInputProvider().apply(new KafkaJobId("config-2", null)), inputTopic);
    // orElseThrow fails the test unless a process-wide bus exists while the support is running.
    final FlowControlBus bus = FlowControlBus.getInstance().orElseThrow();
    final String outputTopic = KafkaTopics.createFetchOutputKafkaTopicName("pause", "config-2").getTopic();

    // Pressure on the output topic of config-2 pauses consumption of the input topic of the same
    // config.
    bus.setUnderPressure(outputTopic, true);
    // The pause gives the consumer time to react to pressure before the message is sent.
    Thread.sleep(500);
    send(inputTopic, heartbeat("held"));
    // The held message is not delivered while pressure lasts, and it arrives once pressure is
    // lifted.
    assertNull(fetchInput.poll(2, TimeUnit.SECONDS));
    bus.setUnderPressure(outputTopic, false);
    assertEquals(heartbeat("held"), fetchInput.poll(10, TimeUnit.SECONDS));
    support.stop();
  }

  @Test
  void topicMonitorMarksPressureAboveHighAndReliefBelowLow() {
    final FlowControlBus bus = KafkaBusFactory.createJVMInstance("monitor-bus", null);
    // With 1000 and thresholds 70 and 30, pressure starts above 700 outstanding and ends below
    // 300.
    final TopicMonitor monitor = new TopicMonitor(BusClientType.TOPIC_MONITOR, "monitor-bus", "out", null, 1000, 70, 30);
    // The 800 sent before monitoring starts are counted but raise no pressure yet.
    monitor.sent(800);
    assertFalse(FlowControlBus.isUnderPressure("out"));
    monitor.startMonitoring();
    // After monitoring starts, one more send gives 801 outstanding, above 700.
    monitor.sent(1);
    assertTrue(FlowControlBus.isUnderPressure("out"));
    monitor.acknowledged(400);
    // 401 outstanding is under 700 but not yet below 300, so pressure stays on.
    assertTrue(FlowControlBus.isUnderPressure("out"));
    monitor.acknowledged(200);
    // 201 outstanding is below 300, so pressure ends.
    assertFalse(FlowControlBus.isUnderPressure("out"));
    // Releases the process-wide bus so a later test can set up its own.
    KafkaBusFactory.closeJVMInstance();
  }

  @Test
  void stopShutsEveryClientAndTheBusDown() throws Exception {
    final KafkaClientSupport support = start("stop");
    final KafkaJobId job = new KafkaJobId("config-3", null);
    // One count for each of the three inbound fluxes.
    final CountDownLatch completed = new CountDownLatch(3);
    List.of(support.getRequests("web"), support.getBroadcasts("web"), support.getFetchInputProvider().apply(job))
        .forEach(flux -> flux.doOnComplete(completed::countDown).subscribe());
    final List<Sinks.Many<PluginCall>> sinks = List.of(support.getReplySink(), support.getNotificationSink(),
        support.getFetchOutputSinkProvider().apply(job));

    support.stop();
    // Stop completes every inbound flux.
    assertTrue(completed.await(10, TimeUnit.SECONDS));
    // Stop also clears the process-wide bus id.
    assertNull(FlowControlBus.getBusId());
    // The outbound sinks end terminated, so any later emit fails.
    sinks.forEach(sink -> assertEquals(Sinks.EmitResult.FAIL_TERMINATED, sink.tryEmitNext(pluginCall("late"))));
  }
}
