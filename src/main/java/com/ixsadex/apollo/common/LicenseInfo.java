package com.ixsadex.apollo.common;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The licence as JSON: its properties.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LicenseInfo
{
  private Map<String, String> properties;
}
