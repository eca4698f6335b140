/*
 * Starts the SDK once from a TdsConfig and then lets the app switch on the TapDB and Moment
 * modules, which read the stored config. init checks the config, keeps it in a static field, sets
 * up the GUID helper, registers a network error handler that passes error data to the login
 * service, and starts the login helper for the chosen region. enableTapDB and enableMoment require
 * init to have run first.
 */
package com.tds;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.IscTapLoginService;
import com.taptap.sdk.LoginSdkConfig;
import com.taptap.sdk.RegionType;
import com.taptap.sdk.TapLoginHelper;
import com.tds.common.net.TDSNetInterceptor;
import com.tds.common.net.error.ErrorHandler;
import com.tds.common.utils.GUIDHelper;
import com.tds.common.utils.Preconditions;
import com.tds.moment.TapTapMomentSdk;
import com.tds.tapdb.sdk.TapDB;
import com.tds.tapdb.sdk.TapDbActivityLifecycleCallbacks;

public class TdsInitializer {

  /**
   * Set once by init; while it is non-null, later init calls do nothing.
   */
  private static TdsConfig config;

  public static synchronized void init(TdsConfig tdsConfig) {
    // A second call returns before any check, so a different config passed later is ignored.
    if (config != null) {
      return;
    }
    Preconditions.checkNotNull(tdsConfig, "TdsConfig cannot be null");
    Preconditions.checkNotNull(tdsConfig.getAppContext(), "TdsConfig appContext field  cannot be null");
    Preconditions.checkStringNotEmpty(
        tdsConfig.getClientId(), "TdsConfig clientId field cannot be empty");
    // The config is stored only after the three checks.
    config = tdsConfig;
    GUIDHelper.INSTANCE.init(tdsConfig.getAppContext());
    TDSNetInterceptor.registerNetInterceptor("TdsInitializer", new ErrorHandler() {
      @Override
      public void invoke(int code, String msg, String data) {
        // Posts to the main looper so that handleLoginError runs on the main thread, whatever
        // thread invoke is called on.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
          @Override
          public void run() {
            IscTapLoginService.handleLoginError(data);
          }
        });
      }
    });

    LoginSdkConfig loginSdkConfig = new LoginSdkConfig();
    // Only IO changes the login region; for CN the default in LoginSdkConfig is left as it is.
    if (tdsConfig.getRegionType() == TDSRegionType.IO) {
      loginSdkConfig.regionType = RegionType.IO;
    }
    TapLoginHelper.init(tdsConfig.getAppContext(), tdsConfig.getClientId(), loginSdkConfig);
  }

  public static void enableTapDB(Activity activity, String channel, String appKey) {
    Preconditions.checkArgument(config != null, "Please Call TdsInitializer init first");
    Preconditions.checkArgument(activity != null, "Please Call TdsInitializer init first");
    // TapDB and Moment both receive a flag that is true only for the CN region.
    TapDB.init(config.getAppContext(), config.getClientId(), appKey, channel,
        config.getRegionType() == TDSRegionType.CN);
    // The callbacks are registered on the Application, so they receive lifecycle events for every
    // activity, not just the one passed in.
    activity.getApplication()
        .registerActivityLifecycleCallbacks(
            new TapDbActivityLifecycleCallbacks(activity.getApplication()));
  }

  public static void enableMoment(Activity activity) {
    Preconditions.checkArgument(config != null, "Please Call TdsInitializer init first");
    TapTapMomentSdk.initSdk(activity, config.getClientId(),
        config.getRegionType() == TDSRegionType.CN);
  }
}
