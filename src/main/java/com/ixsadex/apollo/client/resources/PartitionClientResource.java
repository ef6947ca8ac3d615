package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.pipeline.schema.ObjectType;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

@ServiceName("partitions")
@Path("/collections/{collection}/partitions")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
/**
 * Client resource for collection partitions
 */
public interface PartitionClientResource extends AbstractClientResource
{
  /**
   * Returns list of partitions for a given collection
   *
   * @param collectionId collection ID
   *
   * @return List of partition IDs
   *
   * @throws com.ixsadex.apollo.common.error.RESTError on errors.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(summary = "Returns list of partitions for a given collection")
  List<String> getPartitions(@PathParam("collection") @Parameter(name = "Collection id") String collectionId)
          throws RESTError;

  /**
   * Change partitioned feature for a collection
   *
   * @param collectionId collection ID
   * @param feature partition feature
   *
   * @throws com.ixsadex.apollo.common.error.RESTError on errors
   */
  @POST
  @Path("_changed")
  @Operation(summary = "Change partitioned feature for a collection")
  void changeCallback(@PathParam("collection") @Parameter(name = "Collection id") String collectionId,
                      @Parameter(name = "Partitioned feature configuration") Feature feature) throws RESTError;

  /**
   * Delete a partition for a collection
   *
   * @param collectionId collection ID
   *
   * @throws com.ixsadex.apollo.common.error.RESTError on errors
   */
  @DELETE
  @Path("{partition}")
  @Operation(summary = "Delete a partition for a collection")
  void deletePartition(@PathParam("collection") @Parameter(name = "Collection id") String collectionId,
                       @PathParam("partition") @Parameter(name = "Partition id") String id)
          throws RESTError;

  /**
   * Partition feature schema for a given collection
   * @return feature schema
   * @throws com.ixsadex.apollo.common.error.RESTError on errors
   */
  @GET
  @Path("_schema")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(summary = "Partition feature schema for a given collection")
  ObjectType getSchema(@PathParam("collection") @Parameter(name = "Collection id") String collectionId)
          throws RESTError;

  /**
   * Scheduled maintenance on partitions for a given collection
   *
   * @param collectionId collection String
   *
   * @throws com.ixsadex.apollo.common.error.RESTError on errors
   */
  @POST
  @Path("_scheduledCallback")
  @Operation(summary = "Scheduled maintenance on partitions for a given collection")
  void scheduledCallback(@PathParam("collection") @Parameter(name = "Collection id") String collectionId)
          throws RESTError;
}
