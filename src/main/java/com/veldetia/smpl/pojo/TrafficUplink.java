/*
 * Per-app uplink traffic record identified by uid, with package and app names; only the uplinkBs
 * value can change, through setUplinkBs.
 */
package com.veldetia.smpl.pojo;


public final class TrafficUplink {

  private final int uid;
  private final String pkgName;
  private final String appName;

  private long uplinkBs;

  public TrafficUplink(int uid, String pkgName, String appName, long uplinkBs) {
    this.uid = uid;
    this.pkgName = pkgName;
    this.appName = appName;
    this.uplinkBs = uplinkBs;
  }

  // Bit 8 of the mask means uplinkBs was not given and defaults to 0
  public TrafficUplink(int uid, String pkgName, String appName, long uplinkBs, int defaultsMask, Object marker) {
    // With defaultsMask 9 the test 9 & 8 is nonzero, so 0 is stored; with 7 it is zero and the
    // given uplinkBs is kept.
    this(uid, pkgName, appName, (defaultsMask & 8) != 0 ? 0L : uplinkBs);
  }

  public final String getAppName() {
    return this.appName;
  }

  public final String getPkgName() {
    return this.pkgName;
  }

  public final int getUid() {
    return this.uid;
  }

  public final long getUplinkBs() {
    return this.uplinkBs;
  }

  public final void setUplinkBs(long uplinkBs) {
    this.uplinkBs = uplinkBs;
  }
}
