/*
 * Connects the XD SDK to TapTap login and TapDB. It starts TapTap login through the ISC service
 * registry, reads and writes the current access token and profile, and reports the user to TapDB.
 * The single enum instance holds the default login callback, TapTapCallback. On success that
 * callback turns a TapTap token into an XD login through XDLoginService. On cancel or error it
 * updates shared XDPlatform state and either sends codes 5 or 6 to the platform listener or logs a
 * TapDB event. Bind flows use TapTapBindCallback instead, which hands -2, -1 or 0 with the token
 * to a BindCallback.
 */
package com.xd.sdklib.helper.api;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.taptap.forum.TapTapSdk;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;
import com.taptap.sdk.net.Api;
import com.tds.common.isc.IscServiceManager;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.functions.Action1;
import com.tds.tapdb.sdk.LoginType;
import com.xd.sdk.ActivityManager;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;

public enum TapTapAPIHelper {

    INSTANCE;

    private TapTapAPIHelper() {
    }

    // Maps the user's login site code to the TapDB login type
    private static LoginType getLoginTypeByUser(String site) {
        // Example: site "8" maps to WeiXin, "" to Tourist, and any unlisted code such as "5" to
        // Custom.
        switch (site) {
            case "3":
                return LoginType.QQ;
            case "8":
                return LoginType.WeiXin;
            case "10":
                return LoginType.Apple;
            case "9":
                return LoginType.TapTap;
            case "":
                return LoginType.Tourist;
            default:
                return LoginType.Custom;

        }
    }

    public static void setUser(XDUser user) {
        // A null user leaves TapDB untouched.
        if (user == null) return;

        // TapDB gets the user id and the login type derived from the site code, then the name from
        // XDUser's static accessor.
        TapDBHelper.setUser(user.getID(), getLoginTypeByUser(user.getSite()));
        TapDBHelper.setName(XDUser.getUserName());
    }

    /**
     * Wraps the callback so a bind attempt reports through BindCallback codes instead of driving
     * an XD login.
     */
    public TapLoginHelper.TapLoginResultCallback getBindCallback(TapTapAPIHelper.BindCallback callback) {
        return new TapTapAPIHelper.TapTapBindCallback(callback);
    }

    public static void forum(Activity activity, String type) {
        TapTapSdk.openTapTapForum(activity, type);
    }

    public String getToken() {
        try {
            // Reads the token from the TapLogin service through the ISC registry. Any exception,
            // such as an absent service or a result that is not a String, returns an empty string.
            return (String) IscServiceManager.service("TapLogin").method("currentAccessToken").call();
        } catch (Exception e) {
            return "";
        }
    }

    public void setToken(String accessToken) {
        try {
            // Failures are only printed, so callers get no signal.
            IscServiceManager.service("TapLogin").method("setCurrentAccessToken").call(accessToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getProfile(final OnResultListener onResultListener) {
        // Without a listener the profile is not fetched at all.
        if (onResultListener == null) {
            return;
        }
        TapLoginHelper.fetchProfileForCurrentAccessToken(new Api.ApiCallback<Profile>() {
            @Override
            public void onSuccess(Profile profile) {
                if (profile != null) {
                    // Code 0 carries the profile as JSON text; a null profile is treated as a
                    // failure with -1.
                    onResultListener.onResult(0, profile.toJsonString());
                } else {
                    onResultListener.onResult(-1, "invalid profile");
                }
            }

            @Override
            public void onError(Throwable throwable) {
                onResultListener.onResult(-1, throwable == null ? "" : throwable.getMessage());
            }
        });
    }

    /**
     * Synchronous counterpart that reads the current profile from the TapLogin service; returns an
     * empty string on any exception.
     */
    public String getProfile() {
        try {
            return (String) IscServiceManager.service("TapLogin").method("currentProfile").call();
        } catch (Exception e) {
            return "";
        }
    }

    public void login(final Activity activity, final TapLoginHelper.TapLoginResultCallback callback) {
        if (callback == null) {
            return;
        }
        try {
            // Asks the TapLogin service to log in with the SDK name and only the public_profile
            // permission; the result arrives as an Intent through the returned Observable.
            Observable<Intent> observable = (Observable<Intent>) IscServiceManager.service("TapLogin").method("login").call(activity, "xdsdk", new String[]{"public_profile"});
            observable.subscribe(new Action1<Intent>() {
                @Override
                public void call(Intent result) {
                    // The token extra is JSON text. If it does not parse into an AccessToken, the
                    // login is reported as error -1 instead of success.
                    String token = result.getStringExtra("token");
                    try {
                        AccessToken accessToken = new AccessToken(token);
                        callback.onLoginSuccess(accessToken);
                    } catch (JSONException e) {
                        callback.onLoginError(new AccountGlobalError(-1, e));
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // Only the exact message "Login cancel" counts as a cancellation; every other
                    // failure goes to onLoginError.
                    if (TextUtils.equals(throwable.getMessage(), "Login cancel")) {
                        callback.onLoginCancel();
                    } else {
                        callback.onLoginError(new AccountGlobalError(-1, throwable));
                    }
                }
            });
        } catch (Exception e) {
            // Covers exceptions from the ISC call itself, such as a missing service or a result
            // that is not an Observable.
            callback.onLoginError(new AccountGlobalError(-1, e));
        }

    }

    public void logout() {
        TapLoginHelper.logout();
    }

    public TapLoginHelper.TapLoginResultCallback getCallback() {

        return callback;
    }

    /**
     * Default callback returned by getCallback, created once together with the enum instance.
     */
    private TapLoginHelper.TapLoginResultCallback callback = new TapTapAPIHelper.TapTapCallback();

    private static class TapTapCallback implements TapLoginHelper.TapLoginResultCallback {
        private TapTapCallback() {
        }

        /**
         * Cancel clears the third-party flag and the progress bar first. With autoLoginByTap set,
         * it closes XDViewActivity and sends code 5 with empty data to the platform listener;
         * otherwise it only logs a TapDB cancel event.
         */
        public void onLoginCancel() {
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
            if (XDPlatform.autoLoginByTap) {
                ActivityManager.getInstance().finishActivity(XDViewActivity.class);
                XDPlatform.getLis().onResult(5, "");
            } else {
                TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_CANCEL, "");
            }
        }

        /**
         * Same shape as cancel, but sends code 6 in auto-login mode and otherwise logs the error's
         * message as the TapDB failure reason.
         */
        public void onLoginError(AccountGlobalError accountGlobalError) {
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
            if (XDPlatform.autoLoginByTap) {
                ActivityManager.getInstance().finishActivity(XDViewActivity.class);
                XDPlatform.getLis().onResult(6, "");
            } else {
                TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_FAIL, accountGlobalError.getMessage());
            }
        }

        public void onLoginSuccess(AccessToken accessToken) {
            // A logged-in user who is not a guest keeps the session, and the token is ignored; a
            // guest session continues into the TapTap login.
            if (XDCore.isLoggedIn() && !XDUser.getUser().isGuester()) return;

            XDPlatform.isIn3rdActivity = false;
            //[TapDBHelper] 第三方授权成功
            TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_SUCCESS, "");

            XDLoginService lsv = new XDLoginService();
            // The XD login continues in XDLoginService, and its outcome goes to the platform
            // listener passed here, not back to this callback.
            lsv.getTapTapUser(XDPlatform.getLis(), XDPlatform.getAppid(), accessToken.mac_key,
                    accessToken.kid, accessToken.token_type, accessToken.access_token, accessToken.mac_algorithm,
                    "app");
        }
    }

    private static class TapTapBindCallback implements TapLoginHelper.TapLoginResultCallback {

        TapTapAPIHelper.BindCallback callback;

        public TapTapBindCallback(TapTapAPIHelper.BindCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLoginCancel() {
            // A cancel with no logged-in user does nothing, leaving the progress bar and
            // third-party flag as they are.
            if (XDUser.hasLoggedin()) {
                XDPlatform.dismissProgressBar();
                XDPlatform.isIn3rdActivity = false;
                if (callback != null) {
                    callback.onResult(-2, "");
                }
            }

        }

        @Override
        public void onLoginError(AccountGlobalError accountGlobalError) {
            XDPlatform.dismissProgressBar();
            XDPlatform.isIn3rdActivity = false;
            if (callback != null) {
                // -1 carries no detail; the AccountGlobalError is not forwarded.
                callback.onResult(-1, "");
            }
        }

        @Override
        public void onLoginSuccess(AccessToken accessToken) {
            XDPlatform.dismissProgressBar();
            XDPlatform.isIn3rdActivity = false;
            if (callback != null) {
                // On success the data is the AccessToken object itself, so receivers cast it from
                // Object.
                callback.onResult(0, accessToken);
            }
        }
    }

    /**
     * Result codes used by TapTapBindCallback: 0 for success with an AccessToken, -1 for error, -2
     * for cancel.
     */
    public interface BindCallback {
        void onResult(int resultCode, Object data);
    }
}
