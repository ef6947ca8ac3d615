/*
 * Describes security taken from named fields of the indexed documents. All four fields are set
 * once by the all-args constructor. Only the access-control field is optional: it is read through
 * an Optional that is empty when the field is null.
 */
package com.ixsadex.fusion.connector.plugin.api.security.spec;

import com.ixsadex.fusion.connector.plugin.api.security.SecuritySpec;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Security held in fields of the indexed documents.
 */
@AllArgsConstructor
public class StaticSecuritySpec implements SecuritySpec {
  private final String accessControlField;
  @Getter
  private final List<String> principalFields;
  @Getter
  private final List<String> documentAclFields;
  /**
   * Fluent accessor, so callers read it as userPrincipalCase() rather than getUserPrincipalCase().
   */
  @Getter
  @Accessors(fluent = true)
  private final UserPrincipalCase userPrincipalCase;

  public Optional<String> getAccessControlField() {
    return Optional.ofNullable(accessControlField);
  }

  /**
   * The class-level getter gives getValue(), which returns 0, 1 or 2 in declaration order.
   */
  @Getter
  @AllArgsConstructor
  public enum UserPrincipalCase {
    AS_IS(0),
    LOWER_CASE(1),
    UPPER_CASE(2);

    private final int value;
  }
}
