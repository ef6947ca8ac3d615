package com.ixsadex.apollo.pipeline.schema;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A JSON schema of type object; each property schema may hold a "type" and a "default".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObjectType
{
  private final String type = "object";
  private String title;
  private Map<String, Map<String, Object>> properties;
}
