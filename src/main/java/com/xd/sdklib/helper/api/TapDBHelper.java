/*
 * Wraps TapDB analytics. init enables TapDB, the setters forward player attributes after skipping
 * empty input, and sendLoginEvent builds login-funnel events. sendLoginEvent runs only while
 * XDPlatform reports TapDB enabled. It stamps the app id and current time, then adds the user id,
 * login type and real-name user type from the current XDUser.
 */
package com.xd.sdklib.helper.api;

import android.app.Activity;
import android.text.TextUtils;

import com.tds.TdsInitializer;
import com.tds.tapdb.sdk.LoginType;
import com.tds.tapdb.sdk.TapDB;
import com.xd.sdklib.helper.XDUser;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TapDBHelper {
    public static void init(Activity activity, String clientId, String channel) {
        // channel may be null; only activity and clientId are required.
        if (activity == null || clientId == null) {
            return;
        }
        TdsInitializer.enableTapDB(activity, clientId, channel);
    }

    public static void sendLoginEvent(LoginEvent evt, String errMsg) {
        if (!XDPlatform.getInstance().isEnableTapdb()) {
            return;
        }
        String client_id = XDCore.getInstance().getAppId();
        long eTime = new Date().getTime();
        JSONObject jo = new JSONObject();
        try {
            jo.put("#client_id", client_id);
            jo.put("#event_timestamp", eTime);
            XDUser user = XDUser.getUser();
            if (user != null) {
                jo.put("#xd_id", user.getID());

                // The value stays "apple" for an unrecognised non-empty site code; known codes map
                // 1 to zenlelix, 3 to qq, 8 to wechat and 9 to taptap.
                String loginType = "apple";
                String site = user.getSite();
                if (!TextUtils.isEmpty(site)) {
                    switch (site) {
                        case "1":
                            loginType = "zenlelix";
                            break;
                        case "3":
                            loginType = "qq";
                            break;
                        case "8":
                            loginType = "wechat";
                            break;
                        case "9":
                            loginType = "taptap";
                    }
                    // Guest status overrides the site mapping, so site "9" with a guest user is
                    // reported as guest.
                    if (user.isGuester()) loginType = "guest";
                } else {
                    // With no site, the login type comes from XDCore instead.
                    loginType = XDCore.getCurrentLoginType();
                }
                jo.put("#login_type", loginType);

                // #user_type is derived only when user info is present, and it is skipped for
                // REAL_NAME_SUCCESS because that event takes it from errMsg below.
                if (!TextUtils.isEmpty(user.getUserInfo()) && evt != LoginEvent.REAL_NAME_SUCCESS) {
                    // 0 means not authorized. When authorized, an fcm switch below 1 gives 2 and
                    // any other value gives 1; for example, authorization 1 with switch 0 yields
                    // 2.
                    int realNameType = 0;
                    int isRealName = user.getAuthoriz_state();
                    if (isRealName > 0) {
                        int isAdult = user.getFcmSwitch();
                        if (isAdult < 1) {
                            realNameType = 2;
                        } else {
                            realNameType = 1;
                        }
                    }
                    jo.put("#user_type", realNameType);
                }
            } else if (evt != LoginEvent.OPEN_UI) {
                // With no user, every event except OPEN_UI still records the current login type.
                jo.put("#login_type", XDCore.getCurrentLoginType());
            }
            if (!TextUtils.isEmpty(errMsg)) {
                // For REAL_NAME_SUCCESS, errMsg carries the user type: "2" becomes 2, and
                // non-numeric text becomes -1.
                if (evt == LoginEvent.REAL_NAME_SUCCESS) {
                    try {
                        jo.put("#user_type", Integer.parseInt(errMsg));
                    } catch (Throwable throwable) {
                        jo.put("#user_type", -1);
                    }
                } else {
                    jo.put("#reason", errMsg);
                }
            }
            // The enum's string value is the event name sent to TapDB.
            TapDB.trackEvent(evt.value, jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

  public static void setName(String name) {
    if (TextUtils.isEmpty(name)) {
      return;
    }
    TapDB.setName(name);
  }

  public static void setLevel(int level) {
    TapDB.setLevel(level);
  }

  public static void setServer(String serverName) {
    if (TextUtils.isEmpty(serverName)) {
      return;
    }
    TapDB.setServer(serverName);
  }

  public static void setUser(String id) {
    if (TextUtils.isEmpty(id)) {
      return;
    }
    TapDB.setUser(id);
  }

  public static void setUser(String id, LoginType loginType) {
    if (TextUtils.isEmpty(id) || loginType == null) {
      return;
    }
    TapDB.setUser(id, loginType);
  }

  public static void onCharge(String orderId, String chargeType, long amount, String currency,
      String money_reason) {
    // currency may be empty, but order id, charge type and reason are required; otherwise the
    // charge is dropped silently.
    if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(chargeType) || TextUtils.isEmpty(
        money_reason)) {
      return;
    }
    TapDB.onCharge(orderId, chargeType, amount, currency, money_reason);
  }

  public enum LoginEvent {
    OPEN_UI("#login_open_ui"), THIRD_AUTH_START("#login_third_auth_start"), THIRD_AUTH_SUCCESS(
        "#login_third_auth_success"), THIRD_AUTH_FAIL("#login_third_auth_fail"), THIRD_AUTH_CANCEL(
        "#login_third_auth_cancel"), AUTH_START("#login_auth_start"), REAL_NAME_TIP(
        "#login_realname_tip"), REAL_NAME_SHOW("#login_realname_show"), REAL_NAME_SUCCESS(
        "#login_realname_success"), REAL_NAME_FAIL("#login_realname_fail"), LOGIN_FAIL(
        "#login_fail"), LOGIN_SUCCESS("#login_success"), LOGIN_CANCEL_ANTI(
        "#login_cancel_antiaddition"), LOGIN_CANCEL_REAL_NAME("#login_cancel_realname");

    LoginEvent(String v) {
      value = v;
    }

    /**
     * The TapDB event name, package-private so sendLoginEvent can read it.
     */
    String value;
  }

  private static final String TAG = "TapDBHelper";
}
