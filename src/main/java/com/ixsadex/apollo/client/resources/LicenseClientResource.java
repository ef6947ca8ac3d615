/*
 * Declares the JAX-RS client contract for the license service: reading the current license as JSON
 * or raw bytes, replacing it from a property map or a file, and querying validity, expiration and
 * a single capability. Every call goes to paths under /license and reports failures as RESTError.
 * getLicense and exportLicense share one GET path and are told apart only by the requested media
 * type.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.LicenseInfo;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Date;
import java.util.Map;

@ServiceName("license")
@Path("/license")
public interface LicenseClientResource
{
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(summary = "Get current Fusion License")
  LicenseInfo getLicense() throws RESTError;

  /**
   * Both replaceLicense overloads use PUT on /license, so the request Content-Type decides which
   * one runs: JSON goes to this map form and octet-stream to the byte form.
   */
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Operation(summary = "Replace current Fusion License with map of properties")
  void replaceLicense(@Parameter(name = "New License") Map<String, String> properties) throws RESTError;

  @PUT
  @Consumes(MediaType.APPLICATION_OCTET_STREAM)
  @Operation(summary = "Replace current Fusion License with new license file")
  void replaceLicense(@Parameter(name = "New License") byte[] bytes) throws RESTError;

  /**
   * qs=0.9 ranks this below getLicense's JSON when a request accepts both types.
   */
  @GET
  @Produces(MediaType.APPLICATION_OCTET_STREAM + "; qs=0.9")
  @Operation(summary = "Export current Fusion License")
  byte[] exportLicense() throws RESTError;

  @GET
  @Path("/check")
  @Operation(summary = "Check if the license is valid")
  Boolean checkLicense() throws RESTError;

  @GET
  @Path("/expiration")
  @Operation(summary = "Gets the Expiration Date for the current Fusion License")
  Date getExpirationDate() throws RESTError;

  @GET
  @Path("/capability/{capability}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(summary = "Gets the licensed Capability details")
  Map<String, String> getCapability(
          @PathParam("capability") @Parameter(name = "capability") String capability)
          throws RESTError;

}
