/*
 * Builds and caches the Kafka consumers and producers that the connector runtime uses to exchange
 * plugin API calls. Request and broadcast consumers are keyed by plugin type, fetch-input
 * consumers and fetch-output producers are keyed by job, and a single reply producer and a single
 * notification producer are keyed by constants. start must run before any getter, because it
 * creates the six caches; each cache builds its client on the first lookup through one of the
 * create methods, and that client is given a KafkaCacheHandler holding its own cache and key. stop
 * empties every cache and then calls closeJVMInstance.
 */
package com.ixsadex.connectors.client.pubsub.kafka;

import com.github.benmanes.caffeine.cache.LoadingCache;
import com.ixsadex.cloud.messaging.kafka.KafkaComponent;
import com.ixsadex.connectors.client.pubsub.kafka.reactor.KafkaFluxConsumer;
import com.ixsadex.connectors.client.pubsub.kafka.reactor.KafkaSinkProducer;
import com.ixsadex.connectors.client.pubsub.kafka.serdes.ApiCallDeserializer;
import com.ixsadex.connectors.client.pubsub.kafka.serdes.PluginCallSerializer;
import com.ixsadex.connectors.client.pubsub.kafka.topics.KafkaTopicName;
import com.ixsadex.connectors.client.pubsub.kafka.topics.KafkaTopics;
import com.ixsadex.connectors.client.pubsub.kafka.util.KafkaSupportUtil;
import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.flowcontrol.bus.BusClientType;
import com.ixsadex.flowcontrol.bus.FlowControlBus;
import com.ixsadex.flowcontrol.bus.kafka.KafkaBusFactory;
import com.ixsadex.flowcontrol.busclients.TopicMonitor;
import com.ixsadex.flowcontrol.busclients.TotalConsumedMonitor;
import com.ixsadex.flowcontrol.busclients.TotalProducedMonitor;
import com.ixsadex.flowcontrol.connectors.PauseGateInfo;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos;

import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

public class KafkaClientSupport {
    private static final Logger logger = LoggerFactory.getLogger(KafkaClientSupport.class);
    /**
     * This is the only key ever looked up in replyProducers, and createReplyProducers ignores its
     * key argument, so that cache holds at most one producer.
     */
    private static final String REPLIES_KEY = "replies";
    private static final String NOTIFICATION_KEY = "notifications";

    private final RuntimeContext runtimeContext;
    private final KafkaComponent<KafkaProperties> kafkaComponent;

    /**
     * These caches stay null until start runs, so a getter called before start throws a
     * NullPointerException.
     */
    private LoadingCache<String, KafkaFluxConsumer<PluginProtos.ApiCall>> requestConsumers;
    private LoadingCache<KafkaJobId, KafkaSinkProducer<PluginProtos.PluginCall>> fetchOutputProducers;
    private LoadingCache<String, KafkaFluxConsumer<PluginProtos.ApiCall>> broadcastConsumers;
    private LoadingCache<KafkaJobId, KafkaFluxConsumer<PluginProtos.ApiCall>> fetchInputConsumers;

    private LoadingCache<String, KafkaSinkProducer<PluginProtos.PluginCall>> replyProducers;
    private LoadingCache<String, KafkaSinkProducer<PluginProtos.PluginCall>> notificationsProducers;

    /**
     * Only stores its arguments; the Kafka clients are created later, on demand, through start.
     */
    public KafkaClientSupport(RuntimeContext runtimeContext, final KafkaComponent<KafkaProperties> kafkaComponent) {
        this.runtimeContext = runtimeContext;
        this.kafkaComponent = kafkaComponent;
    }

    /**
     * The container calls this after construction, so the caches exist before other beans use the
     * getters.
     */
    @PostConstruct
    public void start(){
        logger.info("Starting");
        // For a non-remote config, an in-JVM bus instance is created under the runtime id before
        // any client exists.
        if (!kafkaComponent.getConfig().isRemote()) {
            KafkaBusFactory.createJVMInstance(runtimeContext.getId(), kafkaComponent);
        }

        // No client is created here; each one loads on its first cache lookup.
        initProducersAndConsumers();
    }

    /**
     * Invalidating and then cleaning up each cache runs its removal listener now, so every
     * consumer and producer is shut down rather than left to lazy eviction. The in-JVM bus is
     * dropped last, once no client uses it.
     */
    @PreDestroy
    public void stop(){
        logger.info("Stopping");

        // Request Consumer
        requestConsumers.invalidateAll();
        requestConsumers.cleanUp();

        // fetchOutputProducers Producer
        fetchOutputProducers.invalidateAll();
        fetchOutputProducers.cleanUp();

        // Broadcast Consumer
        broadcastConsumers.invalidateAll();
        broadcastConsumers.cleanUp();

        // Fetch Input Consumer
        fetchInputConsumers.invalidateAll();
        fetchInputConsumers.cleanUp();

        // Reply and Notification Producers
        replyProducers.invalidateAll();
        replyProducers.cleanUp();
        notificationsProducers.invalidateAll();
        notificationsProducers.cleanUp();

        // This runs whether or not start created an in-JVM instance, and only after all caches
        // have been emptied.
        KafkaBusFactory.closeJVMInstance();
    }

    /**
     * The create methods read these cache fields when they build a KafkaCacheHandler. That works
     * because loading only happens on a get, which comes after every field below has been
     * assigned.
     */
    private void initProducersAndConsumers () {
        requestConsumers = KafkaSupportUtil.createConsumerCache(this::createRequestConsumers, KafkaSupportUtil::shutdownConsumer);
        fetchOutputProducers = KafkaSupportUtil.createProducersCache(this::createFetchOutputProducers,KafkaSupportUtil::shutdownProducer);

        broadcastConsumers = KafkaSupportUtil.createConsumerCache(this::createBroadcastConsumers, KafkaSupportUtil::shutdownConsumer);
        fetchInputConsumers = KafkaSupportUtil.createConsumerCache(this::createFetchInputConsumers, KafkaSupportUtil::shutdownConsumer);

        replyProducers = KafkaSupportUtil.createProducersCache(this::createReplyProducers, KafkaSupportUtil::shutdownProducer);
        notificationsProducers = KafkaSupportUtil.createProducersCache(this::createNotificationsProducers, KafkaSupportUtil::shutdownProducer);

    }

    // Server consuming API requests/commands from publishers, one topic per plugin type
    private KafkaFluxConsumer<PluginProtos.ApiCall> createRequestConsumers(String pluginType){
        // Each plugin type gets its own request topic, so "a" and "b" use two topics with two
        // consumers.
        final KafkaTopicName topicName = KafkaTopics.createRequestKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace(), pluginType);

        // Pick up props and add specific ones
        final Properties props = kafkaComponent.getConfig().createConsumerProperties("server-requests");

        props.put("key.deserializer", StringDeserializer.class.getCanonicalName());
        props.put("value.deserializer", ApiCallDeserializer.class.getCanonicalName());

        // Shared consumer group, so each request is consumed by a single instance
        props.put("group.id", topicName.getLocalName() + "-consumer");
        // The runtime id in the client id keeps this consumer distinct from other instances in the
        // same group.
        props.put("client.id", KafkaSupportUtil.createConsumerClientId(topicName, "requests-consumer", runtimeContext.getId()));

        // With auto commit off, commits are left to the consumer wrapper. "latest" means a group
        // with no committed offset starts at the end of the topic and skips older messages.
        props.put("enable.auto.commit", false);
        props.put("auto.offset.reset","latest");
        // The name is the plain concatenation, so plugin type "web" gives "server-requestsweb".
        KafkaFluxConsumer<PluginProtos.ApiCall> consumer = new KafkaFluxConsumer<>(kafkaComponent, topicName.toString(), props, "server-requests"+pluginType);
        // The handler holds this cache and the plugin type that produced this entry.
        consumer.setCacheHandler(new KafkaCacheHandler<>(requestConsumers, pluginType));
        return consumer;
    }

    // Producer for the fetch outputs of a job
    private KafkaSinkProducer<PluginProtos.PluginCall> createFetchOutputProducers(KafkaJobId jobId){
        // The topic name depends only on the config id, so different runs of one config write to
        // the same topic.
        final KafkaTopicName topicName = KafkaTopics.createFetchOutputKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace(), jobId.getConfigId());

        // Pick up props and add specific ones
        final Properties props = kafkaComponent.getConfig().createProducerProperties("fetch-outputs");
        props.put("client.id", KafkaSupportUtil.createProducerClientId(topicName, "fetch-output-producer", runtimeContext.getId()));
        props.put("value.serializer", PluginCallSerializer.class.getCanonicalName());
        props.put("key.serializer", StringSerializer.class.getCanonicalName());
        // throttle this producer, 20MB
        final TopicMonitor topicMonitor = new TopicMonitor(BusClientType.TOPIC_MONITOR, FlowControlBus.getBusId(), topicName.getTopic(), jobId.getRunIdLabel().orElse(null), 20*1000*1000L, 70, 30);
        // Monitoring starts before the monitor is handed to the producer through its properties.
        topicMonitor.startMonitoring();
        props.put("fusion.topic_monitor", topicMonitor);
        // track total messages produced on this stream
        props.put("fusion.total_serializer", new TotalProducedMonitor(BusClientType.TOPIC_PRODUCER, topicName.getTopic(), jobId.getConfigId(), jobId.getRunIdLabel().orElse(null)));

        // Unlike the monitors, which get null, the producer gets an empty string when there is no
        // run id label.
        KafkaSinkProducer<PluginProtos.PluginCall> producer = new KafkaSinkProducer<>(kafkaComponent, topicName.getTopic(), props, jobId.getRunIdLabel().orElse(""));
        // The handler is keyed by the same job id that loaded this producer.
        producer.setCacheHandler(new KafkaCacheHandler<>(fetchOutputProducers, jobId));
        return producer;
    }

    private KafkaFluxConsumer<PluginProtos.ApiCall> createBroadcastConsumers(String pluginType){
        //  Broadcasts are global per plugin type.

        final KafkaTopicName topicName = KafkaTopics.createBroadcastKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace(), pluginType);

        // Pick up props and add specific ones
        final Properties props = kafkaComponent.getConfig().createConsumerProperties("server-broadcasts");

        props.put("key.deserializer", StringDeserializer.class.getCanonicalName());
        props.put("value.deserializer", ApiCallDeserializer.class.getCanonicalName());

        // Consumer group per runtime, so every instance receives each broadcast
        props.put("group.id", topicName.getLocalName() + "-consume-" + runtimeContext.getId());
        props.put("client.id", KafkaSupportUtil.createConsumerClientId(topicName, "broadcasts-consumer", runtimeContext.getId()));

        props.put("enable.auto.commit", false);
        props.put("auto.offset.reset","latest");
        // The consumer is named by concatenation, in the same way as the request consumer.
        KafkaFluxConsumer<PluginProtos.ApiCall> consumer = new KafkaFluxConsumer<>(kafkaComponent, topicName.toString(), props, "server-broadcasts"+pluginType);
        // The handler is keyed by the plugin type in the broadcast cache.
        consumer.setCacheHandler(new KafkaCacheHandler<>(broadcastConsumers, pluginType));
        return consumer;
    }

    // Consumer for the fetch inputs of a job
    private KafkaFluxConsumer<PluginProtos.ApiCall> createFetchInputConsumers(KafkaJobId jobId){
        final KafkaTopicName topicName = KafkaTopics.createFetchInputKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace(), jobId.getConfigId());

        // The shared static builder is used here, with the runtime id as the client id part.
        final Properties props = getFetchInputsConsumerProps(kafkaComponent, topicName, runtimeContext.getId());

        // track total messages coming on this stream
        props.put("fusion.total_deserializer", new TotalConsumedMonitor(BusClientType.TOPIC_CONSUMER, topicName.getTopic(), jobId.getConfigId(), jobId.getRunIdLabel().orElse(null)));
        // Parser used by the total consumed monitor
        props.put("fusion.total_deserializer_parser", PluginProtos.ApiCall.newBuilder().setFetcherStartReq(PluginProtos.FetcherStartReq.newBuilder()).build().getParserForType());

        // Hook up this consumer to the corresponding [jobid] producer and stop consuming if mem level is too high
        final String outputTopic = KafkaTopics.createFetchOutputKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace(), jobId.getConfigId()).toString();
        // The gate is tied to the fetch-output topic of the same config id, which links this job's
        // input consumption to its output producer.
        props.put("fusion.pause_gate", new PauseGateInfo(BusClientType.TOPIC_CONSUMER, outputTopic, jobId.getConfigId(), jobId.getRunIdLabel().orElse(null), 30_000));

        // This constructor also takes the run id label, or an empty string when there is none.
        KafkaFluxConsumer<PluginProtos.ApiCall> consumer = new KafkaFluxConsumer<>(kafkaComponent, topicName.toString(), props, "server-fetch-input"+jobId.getConfigId(), jobId.getRunIdLabel().orElse(""));
        // The handler is keyed by the same job id in the fetch-input cache.
        consumer.setCacheHandler(new KafkaCacheHandler<>(fetchInputConsumers, jobId));
        return consumer;
    }

    /**
     * Because this method is public and static, other code can build the same fetch-input consumer
     * properties from a component, a topic and a client id.
     */
    public static Properties getFetchInputsConsumerProps(KafkaComponent<KafkaProperties> kafkaComponent, final KafkaTopicName topicName, String clientId) {
        final Properties props = kafkaComponent.getConfig().createConsumerProperties("server-fetch-input");
        props.put("key.deserializer", StringDeserializer.class.getCanonicalName());
        props.put("value.deserializer", ApiCallDeserializer.class.getCanonicalName());

        // Every instance shares one group per topic, in the same form as the request consumers, so
        // each fetch input is read by only one group member.
        props.put("group.id", topicName.getLocalName() + "-consumer");
        props.put("client.id", KafkaSupportUtil.createConsumerClientId(topicName, "fetch-input-consumer", clientId));

        props.put("enable.auto.commit", false);
        props.put("auto.offset.reset","latest");
        return props;
    }

    // Producer for replies
    private KafkaSinkProducer<PluginProtos.PluginCall> createReplyProducers(String key){
        // The reply topic depends only on the namespace, so one producer serves all plugin types
        // and jobs.
        final KafkaTopicName topicName = KafkaTopics.createReplyKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace());

        // Pick up props and add specific ones
        final Properties props = kafkaComponent.getConfig().createProducerProperties("plugin-replies");
        props.put("client.id", KafkaSupportUtil.createProducerClientId(topicName, "reply-producer", runtimeContext.getId()));

        props.put("value.serializer", PluginCallSerializer.class.getCanonicalName());
        props.put("key.serializer", StringSerializer.class.getCanonicalName());

        // This constructor takes no run id label, unlike the fetch-output producer.
        KafkaSinkProducer<PluginProtos.PluginCall> producer = new KafkaSinkProducer<>(kafkaComponent, topicName.getTopic(), props);
        // The handler is keyed by REPLIES_KEY, the only key this cache is ever asked for.
        producer.setCacheHandler(new KafkaCacheHandler<>(replyProducers, REPLIES_KEY));
        return producer;
    }

    // Producer for notifications
    private KafkaSinkProducer<PluginProtos.PluginCall> createNotificationsProducers(String key){
        // As with replies, there is one notifications topic per namespace and its key argument is
        // ignored.
        final KafkaTopicName topicName = KafkaTopics.createNotificationsKafkaTopicName(kafkaComponent.getConfig().getConnectorsNamespace());

        // Pick up props and add specific ones
        final Properties props = kafkaComponent.getConfig().createProducerProperties("plugin-notifications");
        props.put("client.id", KafkaSupportUtil.createProducerClientId(topicName, "notifications-producer", runtimeContext.getId()));

        props.put("value.serializer", PluginCallSerializer.class.getCanonicalName());
        props.put("key.serializer", StringSerializer.class.getCanonicalName());

        KafkaSinkProducer<PluginProtos.PluginCall> producer = new KafkaSinkProducer<>(kafkaComponent, topicName.getTopic(), props);
        // The handler is keyed by NOTIFICATION_KEY, matching the lookup in getNotificationSink.
        producer.setCacheHandler(new KafkaCacheHandler<>(notificationsProducers, NOTIFICATION_KEY));
        return producer;
    }

    /**
     * Each call of the returned function loads or reuses the cached consumer for that job.
     * requireNonNull turns a null loader result into an immediate exception, and every received
     * message is logged at trace level.
     */
    public Function<KafkaJobId, Flux<PluginProtos.ApiCall>> getFetchInputProvider(){
        return jobId -> Objects.requireNonNull(fetchInputConsumers.get(jobId)).getFlux().doOnNext(apiCall -> logger.trace("Received fetch-input from Kafka for configId={}", jobId.getConfigId()));
    }

    /**
     * Only heartbeats, fetcher start and stop requests, and config-event notifications get
     * through. share lets several subscribers use one subscription to the cached consumer's flux,
     * but each call returns its own shared Flux.
     */
    public Flux<PluginProtos.ApiCall> getBroadcasts(String connectorType){
        return Objects.requireNonNull(broadcastConsumers.get(connectorType)).getFlux()
                .filter(apiCall -> apiCall.hasJobHeartbeat() || apiCall.hasFetcherStartReq() || apiCall.hasFetcherStopReq() || apiCall.hasConfigEventNotification())
                .share();
    }

    /**
     * A job's sink comes from the cached producer for that job id, so repeated calls for one job
     * return the sink of the same producer for as long as it stays cached.
     */
    public Function<KafkaJobId, Sinks.Many<PluginProtos.PluginCall>> getFetchOutputSinkProvider(){
        return jobId -> Objects.requireNonNull(fetchOutputProducers.get(jobId)).getSink();
    }

    /**
     * This drops fetcher start and stop requests and config events from the request topic, so
     * those are only handled from broadcasts. Job heartbeats are not excluded and pass this filter
     * too.
     */
    public Flux<PluginProtos.ApiCall> getRequests(String connectorType){
        return Objects.requireNonNull(requestConsumers.get(connectorType)).getFlux()
                .filter(apiCall -> !apiCall.hasFetcherStartReq() && !apiCall.hasFetcherStopReq() && !apiCall.hasConfigEventNotification())
                .share();
    }

    /**
     * Every caller gets the sink of the single reply producer.
     */
    public Sinks.Many<PluginProtos.PluginCall> getReplySink(){
        return Objects.requireNonNull(replyProducers.get(REPLIES_KEY)).getSink();
    }

    /**
     * As with replies, every caller gets the sink of the one notifications producer.
     */
    public Sinks.Many<PluginProtos.PluginCall> getNotificationSink(){
        return Objects.requireNonNull(notificationsProducers.get(NOTIFICATION_KEY)).getSink();
    }
}
