package com.ixsadex.stubs;

import com.ixsadex.apollo.client.resources.LicenseClientResource;
import com.ixsadex.apollo.common.LicenseInfo;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the license service, not the real one: it holds no licence and always refuses.
 * checkLicense answers false; every other call is refused with a RESTError.
 */
public class LicenseStandIn implements LicenseClientResource {

  private static RESTError refused() {
    return new RESTError(403, "No license");
  }

  @Override
  public LicenseInfo getLicense() {
    throw refused();
  }

  @Override
  public void replaceLicense(Map<String, String> properties) {
    throw refused();
  }

  @Override
  public void replaceLicense(byte[] bytes) {
    throw refused();
  }

  @Override
  public byte[] exportLicense() {
    throw refused();
  }

  @Override
  public Boolean checkLicense() {
    return false;
  }

  @Override
  public Date getExpirationDate() {
    throw refused();
  }

  @Override
  public Map<String, String> getCapability(String capability) {
    throw refused();
  }
}
