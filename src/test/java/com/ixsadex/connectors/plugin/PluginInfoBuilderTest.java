/*
 * Checks that PluginInfoBuilder.build turns a Connector and a node id into a
 * CommonProtos.PluginInfo. The schema comes out as JSON text, with the plugin config's values
 * written in as property defaults. Versions, type, node, pipeline and parser ids are copied
 * across, and the security spec and fetcher phases are mapped to their proto forms. The
 * PluginConnector record lets each test set those inputs directly, and the connector helper fixes
 * everything except the config and the security spec.
 */
package com.ixsadex.connectors.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.plugin.api.Connector;
import com.ixsadex.connectors.plugin.api.FetcherDef;
import com.ixsadex.connectors.plugin.api.FetcherDef.Phase;
import com.ixsadex.connectors.plugin.api.FetcherDef.PhaseType;
import com.ixsadex.connectors.plugin.api.PluginConfig;
import com.ixsadex.fusion.connector.plugin.api.security.SecuritySpec;
import com.ixsadex.fusion.connector.plugin.api.security.spec.DynamicSecuritySpec;
import com.ixsadex.fusion.connector.plugin.api.security.spec.StaticSecuritySpec;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class PluginInfoBuilderTest {

  /** A plugin's connector, as a plugin hands it in. */
  record PluginConnector(String getType, ObjectType getSchema, PluginConfig getPluginConfig,
      Optional<SecuritySpec> getSecuritySpec, String getPluginVersion, String getSDKVersion,
      boolean concurrentFetchers, List<FetcherDef> getFetcherDefs) implements Connector {
  }

  /**
   * depth has a default of 1 so the first test can see the config's 3 replace it, while startUrl
   * has no default and must not gain one.
   */
  private static final ObjectType SCHEMA = new ObjectType("Web", Map.of(
      "startUrl", Map.of("type", "string"), "depth", Map.of("type", "integer", "default", 1)));

  private static Connector connector(PluginConfig config, Optional<SecuritySpec> securitySpec) {
    // Fixed versions and type, plus two fetchers, CONTENT then ACCESS_CONTROL, that run
    // concurrently; the expected FetcherInfo in the first test lists the phases in this order.
    return new PluginConnector("web", SCHEMA, config, securitySpec, "1.2.0", "3.0.0", true, List.of(
        new FetcherDef(new Phase(PhaseType.CONTENT, "crawl")), new FetcherDef(new Phase(PhaseType.ACCESS_CONTROL, "acls"))));
  }

  @Test
  void pluginInfoIsBuiltFromTheConnector() throws Exception {
    final Connector connector = connector(new PluginConfig("pipeline-1", "parser-1", Map.of("depth", 3)),
        Optional.of(new StaticSecuritySpec("acl_s", List.of("user_s"), List.of("acl_ss"), StaticSecuritySpec.UserPrincipalCase.LOWER_CASE)));
    final CommonProtos.PluginInfo info = PluginInfoBuilder.build(connector, "node-1");

    final JsonNode schema = new ObjectMapper().readTree(info.getSchema());
    assertEquals("Web", schema.get("title").asText());
    assertEquals(3, schema.at("/properties/depth/default").asInt());
    assertFalse(schema.at("/properties/startUrl").has("default"));
    // A second build from the same connector and node must give another id, so the id cannot come
    // from these inputs alone.
    assertNotEquals(info.getId(), PluginInfoBuilder.build(connector, "node-1").getId());
    assertEquals(List.of("node-1", "1.2.0", "3.0.0", "web", "pipeline-1", "parser-1"), List.of(info.getNodeId(),
        info.getPluginVersion(), info.getSdkVersion(), info.getType(), info.getPipelineConfig(), info.getParserConfig()));
    // The static spec's four parts map field by field into the proto, including the lower-case
    // principal setting.
    assertEquals(CommonProtos.StaticSecuritySpec.newBuilder().setAccessControlField("acl_s").addPrincipalFields("user_s")
        .addDocumentAclFields("acl_ss").setUserPrincipalCase(CommonProtos.UserPrincipalCase.LOWER_CASE).build(),
        info.getSecuritySpec().getStaticSpec());
    assertEquals(CommonProtos.FetcherInfo.newBuilder().setRunConcurrently(true)
        .addPhases(CommonProtos.Phase.newBuilder().setType(CommonProtos.FetcherType.CONTENT).setName("crawl"))
        .addPhases(CommonProtos.Phase.newBuilder().setType(CommonProtos.FetcherType.ACCESS_CONTROL).setName("acls"))
        .build(), info.getFetcherInfo());
  }

  @Test
  void securitySpecCaseFollowsTheConnectorsSpec() {
    // Null pipeline and parser ids must not make the build fail; the dynamic case checks that the
    // pipeline config comes out as an empty string.
    final PluginConfig config = new PluginConfig(null, null, Map.of());
    final CommonProtos.PluginInfo dynamic = PluginInfoBuilder.build(connector(config, Optional.of(new DynamicSecuritySpec())), "node-1");
    assertEquals(CommonProtos.SecuritySpec.SpecCase.DYNAMIC_SPEC, dynamic.getSecuritySpec().getSpecCase());
    assertEquals("", dynamic.getPipelineConfig());
    // With no security spec, the proto's spec is left with neither case set.
    assertEquals(CommonProtos.SecuritySpec.SpecCase.SPEC_NOT_SET,
        PluginInfoBuilder.build(connector(config, Optional.empty()), "node-1").getSecuritySpec().getSpecCase());
  }
}
