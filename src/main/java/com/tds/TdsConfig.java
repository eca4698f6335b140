/*
 * Holds the settings the SDK is started with: a client id, an application context and a region.
 * Values are collected on the nested Builder and copied in by build(), which checks nothing; the
 * checks run when the config reaches TdsInitializer.init.
 */
package com.tds;

import android.content.Context;

public class TdsConfig {

  private String clientId;

  private Context appContext;

  private TDSRegionType regionType;

  private TdsConfig(Builder builder) {
    this.clientId = builder.clientId;
    this.appContext = builder.appContext;
    this.regionType = builder.regionType;
  }

  public Context getAppContext() {
    return appContext;
  }

  public String getClientId() {
    return clientId;
  }

  public TDSRegionType getRegionType() {
    return regionType;
  }

  public static class Builder {
    private String clientId;
    private Context appContext;
    /**
     * Region stays CN unless regionType is called.
     */
    private TDSRegionType regionType = TDSRegionType.CN;

    public Builder appContext(Context appContext) {
      // Keeps the application context rather than the one passed in, so the config does not hold
      // an Activity; a null argument throws a NullPointerException here.
      this.appContext = appContext.getApplicationContext();
      return this;
    }

    public Builder clientId(String clientId) {
      this.clientId = clientId;
      return this;
    }

    public Builder regionType(TDSRegionType regionType) {
      this.regionType = regionType;
      return this;
    }

    public TdsConfig build() {
      return new TdsConfig(this);
    }
  }
}
