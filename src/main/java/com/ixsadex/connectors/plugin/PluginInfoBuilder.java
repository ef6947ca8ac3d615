/*
 * Assembles a CommonProtos.PluginInfo message describing a connector for a given node. The one
 * static build method serializes the connector's schema together with its plugin config and
 * requests a new id. It converts the optional security spec into its protobuf form and maps each
 * fetcher definition to a Phase. It then sets all of these, with the connector's versions, type
 * and config strings, on a single builder.
 */
package com.ixsadex.connectors.plugin;

import com.ixsadex.connectors.plugin.api.Connector;
import com.ixsadex.fusion.connector.plugin.api.security.SecuritySpec;
import com.ixsadex.fusion.connector.plugin.api.security.spec.DynamicSecuritySpec;
import com.ixsadex.fusion.connector.plugin.api.security.spec.StaticSecuritySpec;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.io.IOException;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginInfoBuilder {
  private static final Logger logger = LoggerFactory.getLogger(PluginInfoBuilder.class);


  public static CommonProtos.PluginInfo build(Connector connector, String nodeId) {
    String schemaString;
    try {
      // An IOException while serializing is logged and rethrown unchecked, so a PluginInfo is
      // never returned without a schema.
      schemaString = PluginConfigReader.getSchemaAsStringWithDefaultValues(connector.getSchema(), connector.getPluginConfig());
    } catch (IOException e) {
      logger.error("Error serializing schema", e);
      throw new RuntimeException(e);
    }
    // A new id is requested on every call, so building twice for the same connector yields two
    // ids.
    String connectionId = ModelGenerator.randomId();

    final CommonProtos.SecuritySpec.Builder securitySpecBuilder = CommonProtos.SecuritySpec.newBuilder();
    Optional<SecuritySpec> oSecuritySpec = connector.getSecuritySpec();
    // With no spec, or one that is neither static nor dynamic, an empty SecuritySpec message is
    // still set below.
    if (oSecuritySpec.isPresent()) {
      final SecuritySpec securitySpec = oSecuritySpec.get();
      if (securitySpec instanceof StaticSecuritySpec) {
        final StaticSecuritySpec spec = (StaticSecuritySpec) securitySpec;
        final CommonProtos.StaticSecuritySpec.Builder specBuilder = CommonProtos.StaticSecuritySpec.newBuilder();
        // The access control field is set only when present, since protobuf setters reject null.
        spec.getAccessControlField().ifPresent(specBuilder::setAccessControlField);
        specBuilder.addAllPrincipalFields(spec.getPrincipalFields());
        specBuilder.addAllDocumentAclFields(spec.getDocumentAclFields());
        specBuilder.setUserPrincipalCaseValue(spec.userPrincipalCase().getValue());
        securitySpecBuilder.setStaticSpec(specBuilder);
      } else if (securitySpec instanceof DynamicSecuritySpec) {
        // An empty DynamicSecuritySpec is set with no fields filled, only to mark the spec as
        // dynamic.
        securitySpecBuilder.setDynamicSpec(CommonProtos.DynamicSecuritySpec.newBuilder());
      }
    }

    // Missing pipeline or parser config becomes an empty string. Phase types are converted by enum
    // name, so a type with no same-named FetcherType makes valueOf throw IllegalArgumentException.
    return CommonProtos.PluginInfo.newBuilder()
        .setSchema(schemaString)
        .setId(connectionId)
        .setNodeId(nodeId)
        .setPluginVersion(connector.getPluginVersion())
        .setSdkVersion(connector.getSDKVersion())
        .setType(connector.getType())
        .setPipelineConfig(connector.getPluginConfig().getPipelineConfig().orElse(""))
        .setParserConfig(connector.getPluginConfig().getParserConfig().orElse(""))
        .setSecuritySpec(securitySpecBuilder.build())
        .setFetcherInfo(
            CommonProtos.FetcherInfo.newBuilder()
                .setRunConcurrently(connector.concurrentFetchers())
                .addAllPhases(
                    connector.getFetcherDefs().stream()
                        .map(
                            fetcherDef ->
                                CommonProtos.Phase.newBuilder()
                                    .setType(
                                        CommonProtos.FetcherType.valueOf(
                                            fetcherDef.getPhase().getType().name()))
                                    .setName(fetcherDef.getPhase().getName())
                                    .build())
                        .collect(Collectors.toList())))
        .build();
  }
}
