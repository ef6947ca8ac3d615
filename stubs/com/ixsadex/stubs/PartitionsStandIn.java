/*
 * changeCallback must store a feature before getSchema or scheduledCallback is called, or they
 * throw a 404 RESTError. Each new partition is named by the collection id, an underscore and a
 * counter shared across all collections.
 */
package com.ixsadex.stubs;

import com.ixsadex.apollo.client.resources.PartitionClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.pipeline.schema.ObjectType;

import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the partitions service, not the real one: keeps each collection's partitions and
 * partitioned feature in memory. Scheduled maintenance adds a partition while the feature is enabled.
 */
@Singleton
public class PartitionsStandIn implements PartitionClientResource {
  private final Map<String, List<String>> partitions = new ConcurrentHashMap<>();
  private final Map<String, Feature> features = new ConcurrentHashMap<>();
  private final AtomicInteger created = new AtomicInteger();

  @Override
  public List<String> getPartitions(String collectionId) {
    return partitions.getOrDefault(collectionId, List.of());
  }

  @Override
  public void changeCallback(String collectionId, Feature feature) {
    features.put(collectionId, feature);
  }

  @Override
  public void deletePartition(String collectionId, String id) {
    if (!partitions.getOrDefault(collectionId, new ArrayList<>()).remove(id)) {
      throw new RESTError(404, "No partition " + id + " in " + collectionId);
    }
  }

  @Override
  public ObjectType getSchema(String collectionId) {
    final Feature feature = feature(collectionId);
    final Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
    feature.getParams().forEach((name, value) -> properties.put(name,
        Map.of("type", value instanceof Number ? "number" : value instanceof Boolean ? "boolean" : "string", "default", value)));
    return new ObjectType(feature.getName(), properties);
  }

  @Override
  public void scheduledCallback(String collectionId) {
    if (feature(collectionId).isEnabled()) {
      partitions.computeIfAbsent(collectionId, c -> new CopyOnWriteArrayList<>()).add(collectionId + "_" + created.incrementAndGet());
    }
  }

  private Feature feature(String collectionId) {
    final Feature feature = features.get(collectionId);
    if (feature == null) {
      throw new RESTError(404, "No partitioned feature for " + collectionId);
    }
    return feature;
  }
}
