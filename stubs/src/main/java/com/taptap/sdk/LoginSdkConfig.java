// Stand-in for the TapTap login SDK: its settings (the region, CN unless set).
package com.taptap.sdk;

public class LoginSdkConfig {
    public RegionType regionType = RegionType.CN;
}
