package com.ixsadex.connectors.client.pubsub.kafka.serdes;

import com.ixsadex.flowcontrol.busclients.TopicMonitor;
import com.ixsadex.flowcontrol.busclients.TotalProducedMonitor;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos;

import java.util.Map;

import org.apache.kafka.common.serialization.Serializer;

/**
 * Writes PluginCall messages, counting them in the total monitor and telling the topic monitor of
 * the bytes sent, when the configs hold them.
 */
public class PluginCallSerializer implements Serializer<PluginProtos.PluginCall> {
    private TopicMonitor topicMonitor;
    private TotalProducedMonitor totalMonitor;

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        topicMonitor = (TopicMonitor) configs.get("fusion.topic_monitor");
        totalMonitor = (TotalProducedMonitor) configs.get("fusion.total_serializer");
    }

    @Override
    public byte[] serialize(String topic, PluginProtos.PluginCall data) {
        final byte[] bytes = data.toByteArray();
        if (topicMonitor != null) {
            topicMonitor.sent(bytes.length);
        }
        if (totalMonitor != null) {
            totalMonitor.increment();
        }
        return bytes;
    }
}
