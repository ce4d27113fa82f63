package com.welnotix.twid.model.cert;

/**
 * A row of the apps table: the calling app's serial and comNo.
 */
public final class AppInfo {
  public long id;
  public String comNo;

  @Override
  public String toString() {
    return "App[id=" + id + ", comNo=" + comNo + "]";
  }
}
