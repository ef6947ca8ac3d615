package com.ixsadex.apollo.common.models;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A collection feature: its name, params and whether it is enabled.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Feature
{
  private String name;
  private Map<String, Object> params;
  private boolean enabled;
}
