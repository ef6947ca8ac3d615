/*
 * Kafka calls configure with the consumer's properties, then deserialize once per record. The
 * monitor and the parser both come from custom entries in those properties, and the parser
 * defaults to ApiCall's own.
 */
package com.ixsadex.connectors.client.pubsub.kafka.serdes;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.ixsadex.flowcontrol.busclients.TotalConsumedMonitor;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos;

import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * Reads ApiCall messages, counting them in the total monitor of the configs when there is one.
 */
public class ApiCallDeserializer implements Deserializer<PluginProtos.ApiCall> {
    private TotalConsumedMonitor totalMonitor;
    private Parser<PluginProtos.ApiCall> parser = PluginProtos.ApiCall.parser();

    @Override
    @SuppressWarnings("unchecked")
    public void configure(Map<String, ?> configs, boolean isKey) {
        // A missing entry leaves the monitor null, which turns counting off.
        totalMonitor = (TotalConsumedMonitor) configs.get("fusion.total_deserializer");
        if (configs.get("fusion.total_deserializer_parser") != null) {
            parser = (Parser<PluginProtos.ApiCall>) configs.get("fusion.total_deserializer_parser");
        }
    }

    @Override
    public PluginProtos.ApiCall deserialize(String topic, byte[] data) {
        try {
            final PluginProtos.ApiCall apiCall = parser.parseFrom(data);
            if (totalMonitor != null) {
                // Counts only messages that parsed, because a bad one throws before this line.
                totalMonitor.increment();
            }
            return apiCall;
        } catch (InvalidProtocolBufferException e) {
            // Kafka raises this SerializationException from poll for the bad record.
            throw new SerializationException("Invalid ApiCall on " + topic, e);
        }
    }
}
