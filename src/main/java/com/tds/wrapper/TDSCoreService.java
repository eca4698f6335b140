package com.tds.wrapper;

import android.app.Activity;

/**
 * The TDS core calls a host exposes: init, then TapDB and Moment on top of it.
 */
public interface TDSCoreService {

    void init(Activity activity, String clientId);

    void init(Activity activity, String clientId, boolean isCN);

    void enableTapDB(Activity activity, String appId, String channelId);

    void enableMoment(Activity activity);
}
