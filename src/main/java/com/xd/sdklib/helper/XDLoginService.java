/*
 * Shared static state ties the calls together: sessionToken is set only once a user read succeeds,
 * and it is what logout, getUserInfo, bindTapTap and fetchAutoLoginUrl send. pendingLogin keeps
 * one username login alive across its captcha and code retries, while AUTOLOGINURL and GAMENAME
 * cache server answers. Each login kind posts its credentials (authorize), may save them
 * (thirdLogin), then runs authorized, login, readUser and loginSucceed in that order. Server
 * failures in authorize and readUser go through fail, which hides the progress bar before
 * reporting.
 */
package com.xd.sdklib.helper;

import android.text.TextUtils;

import com.taptap.antiaddiction.core.AntiAddictionKit;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.capcha.CaptchaDialog;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The XD account client: every login kind, registration, logout and the auto-login web session.
 * A login reply carries the XD access token; the user is then read with it (getUserByToken), kept
 * in XDUser and XDStoreToken, and the login completes through the anti-addiction check when the
 * app enabled it, else at once with code 2. Failures report code 6 with the server's message.
 */
public class XDLoginService {

    /** The web session URL that logs the current user in; empty until fetchAutoLoginUrl. */
    public static String AUTOLOGINURL = "";
    /**
     * Empty until fetchGameName succeeds; a failed fetch leaves the last value.
     */
    private static String GAMENAME = "";
    /** The token of the session logout ends: XDUser drops its own before logout runs. */
    private static String sessionToken = "";
    /** The username login waiting for its two-factor code or captcha. */
    private static JSONObject pendingLogin;

    /**
     * The next step of a chain, given the parsed success reply; failures never reach it, the
     * caller's handler reports them.
     */
    private interface Authorized {
        void done(JSONObject response);
    }

    /**
     * With no session URL fetched, or after logout cleared it, the url is used as is. Example:
     * AUTOLOGINURL "A" and url "/b" give "A/b".
     */
    public static String getAutoLoginUrlWithRedirect(String url) {
        return AUTOLOGINURL.isEmpty() ? url : AUTOLOGINURL + url;
    }

    public static void fetchAutoLoginUrl() {
        fetchAutoLoginUrl(null);
    }

    /**
     * Sends sessionToken, so before any login or after logout the token goes out empty. then runs
     * once on success or failure, so callers proceed either way; a success reply without "url"
     * sets AUTOLOGINURL to "", optString's default.
     */
    public static void fetchAutoLoginUrl(final Runnable then) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", sessionToken);
        XDHTTPService.get(XDHTTPService.getOauth2("/user/auto_login_url", 1), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                AUTOLOGINURL = response.optString("url");
                if (then != null) then.run();
            }

            @Override
            public void onFail(int statusCode, String error_msg) {
                if (then != null) then.run();
            }

            @Override
            public void onFail(int statusCode, JSONObject response) {
                // Routes the JSON failure through the string overload, so then still runs exactly
                // once.
                onFail(statusCode, response.toString());
            }
        });
    }

    /**
     * The QR code page opens after the fetch ends, whether or not it succeeded, so AUTOLOGINURL is
     * as fresh as the server allowed.
     */
    public static void fetchAutoLoginUrlandPay(final String orderId) {
        fetchAutoLoginUrl(new Runnable() {
            @Override
            public void run() {
                XDPlatform.getInstance().gotoAlipayQRcode(orderId);
            }
        });
    }

    public static void fetchGameName() {
        Map<String, String> params = new HashMap<>();
        params.put("client_id", XDPlatform.getAppid());
        XDHTTPService.get(XDHTTPService.getOauth2("/sdk/game_name", 1), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                GAMENAME = response.optString("name");
            }

            // Failures are ignored; getGAMENAME keeps returning the previous value.
            @Override
            public void onFail(int statusCode, String error_msg) {
            }

            @Override
            public void onFail(int statusCode, JSONObject response) {
            }
        });
    }

    public static String getGAMENAME() {
        return GAMENAME;
    }

    public static void loginWithUsername(String username, String password) {
        // Replaces any earlier pending login, dropping its captcha and code.
        pendingLogin = params(XDPlatform.getAppid(), "username", username, "password", password);
        sendUsernameLogin(pendingLogin, null);
    }

    /** Resends the pending username login with the captcha the user read. */
    public static void loginWithCaptcha(String captcha) {
        if (pendingLogin == null) return;
        try {
            // Added to the pending object itself, so the captcha stays in every later resend of
            // this login, the code step included.
            pendingLogin.put("captcha", captcha);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendUsernameLogin(pendingLogin, null);
    }

    /** Finishes the pending two-factor login with its SMS code, then hands the reply on. */
    public static void loginWithCode(String code, final JsonHttpResponseHandler handler) {
        // handler is used on every path, so it must not be null. With no pending login it gets -1
        // and onFinish at once, and no request is sent.
        if (pendingLogin == null) {
            handler.onFail(-1, "no pending login");
            handler.onFinish();
            return;
        }
        try {
            pendingLogin.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendUsernameLogin(pendingLogin, handler);
    }

    /**
     * A reply may ask for a two-factor code (needTwoauth, with uid and mobile) or a captcha
     * (needCaptcha) before it gives a token. Without a handler, another error fails the login;
     * with one (the two-factor page) the page shows it and stays open.
     */
    private static void sendUsernameLogin(final JSONObject params, final JsonHttpResponseHandler handler) {
        final OnResultListener l = XDPlatform.getLis();
        XDHTTPService.postWithJSON("/authorizations", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // needCaptcha is checked before needTwoauth and error, so a reply carrying several
                // flags only shows the captcha. The login stays pending for loginWithCaptcha.
                if (response.optBoolean("needCaptcha")) {
                    CaptchaDialog.getInstance(ActivityManager.getInstance().currentActivity()).show();
                } else if (response.optBoolean("needTwoauth")) {
                    // With a handler the code step is already running, so no second two-factor
                    // page is opened.
                    if (handler == null) {
                        XDViewActivity.showTwoAuth(ActivityManager.getInstance().currentActivity(), response.optString("uid"),
                                response.optString("mobile"), params.optString("username"), params.optString("password"));
                    }
                } else if (response.has("error")) {
                    if (handler == null) fail(l, response.optString("error"));
                } else {
                    // Cleared before the token is used. Until a new username login, later captcha
                    // calls do nothing and code calls fail with -1.
                    pendingLogin = null;
                    new XDLoginService().authorized(l, response);
                }
                // The handler gets every successful reply, including captcha, two-factor and error
                // replies, after the branch above has acted.
                if (handler != null) handler.onSuccess(response);
            }

            @Override
            public void onFail(int statusCode, String error_msg) {
                if (handler != null) {
                    handler.onFail(statusCode, error_msg);
                } else {
                    fail(l, error_msg);
                }
            }

            @Override
            public void onFail(int statusCode, JSONObject response) {
                if (handler != null) {
                    handler.onFail(statusCode, response);
                } else {
                    fail(l, message(response));
                }
            }

            // Only a handler hears onFinish; a login without one has no finish step.
            @Override
            public void onFinish() {
                if (handler != null) handler.onFinish();
            }
        });
    }

    public static void register(String username, String password, String confirm) {
        register(params(XDPlatform.getAppid(), "username", username, "password", password, "password_confirmation", confirm));
    }

    public static void register(String username, String password, String nickname, String mobile, String code) {
        register(params(XDPlatform.getAppid(), "username", username, "password", password, "nickname", nickname,
                "mobile", mobile, "code", code));
    }

    /**
     * Uses the register real-name setting instead of the login one, so a new account is checked on
     * the register terms.
     */
    private static void register(JSONObject params) {
        final OnResultListener l = XDPlatform.getLis();
        new XDLoginService().authorize("/user/register", params, l, new Authorized() {
            @Override
            public void done(JSONObject response) {
                new XDLoginService().authorized(l, response, XDCore.getNeedRegisterShiming());
            }
        });
    }

    /** Ends the session on the server; done() follows whatever the server answers. */
    public static void logout(final XDNotification.Logout logout) {
        JSONObject params = new JSONObject();
        try {
            params.put("access_token", sessionToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The token is copied into the request before sessionToken and AUTOLOGINURL are cleared,
        // so local state resets at once, even if the request then fails.
        sessionToken = "";
        AUTOLOGINURL = "";
        XDHTTPService.postWithJSON("/user/logout", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                logout.done();
            }

            @Override
            public void onFail(int statusCode, String error_msg) {
                logout.done();
            }
        }, 1);
    }

    public void getUser(OnResultListener l, String appid, String appkey) {
        getUser(l, appid, appkey, true);
    }

    /** A stored session is checked with the server; without one the login screen opens. */
    public void getUser(OnResultListener l, String appid, String appkey, boolean showLoginView) {
        // A non-empty stored token goes through getUserByToken with "", which reads that same
        // stored token again.
        if (!new XDStoreToken(XDPlatform._context).getToken().isEmpty()) {
            getUserByToken(l, "");
        } else if (showLoginView) {
            XDPlatform.getInstance().openLogin(l);
        } else {
            // Code 6 matches what fail reports, but the progress bar is not touched here.
            l.onResult(6, "no user");
        }
    }

    /** An empty token means the stored one. */
    public void getUserByToken(final OnResultListener l, String token) {
        // Example: a token of "" or null picks the stored token; "abc" is used as given.
        final String accessToken = TextUtils.isEmpty(token) ? new XDStoreToken(XDPlatform._context).getToken() : token;
        login(l, accessToken, XDCore.getNeedLoginShiming());
    }

    /** Reads the user with the token, which then is the session's, and completes the login. */
    private void login(final OnResultListener l, final String accessToken, final int needShiming) {
        readUser(l, accessToken, new Authorized() {
            @Override
            public void done(JSONObject user) {
                // Set only after the read succeeded, so a rejected token leaves the previous
                // session token in place.
                sessionToken = accessToken;
                loginSucceed(l, needShiming);
            }
        });
    }

    /**
     * Refreshes the current user (real-name state, phone, names) from the server and authorizes
     * them with the anti-addiction kit again, which then applies the type a new real name gives.
     */
    public void getUserInfo(final OnResultListener l, String appid) {
        // Uses sessionToken, which logout empties, so after logout the read goes out with an empty
        // token. Success reports code 2 with the user JSON; a null l makes both outcomes silent.
        readUser(l, sessionToken, new Authorized() {
            @Override
            public void done(JSONObject user) {
                if (XDPlatform.getInstance().isEnableAntiAddiction()) {
                    AntiAddictionKit.authenticate(XDUser.getUser().getAntiAnddictionToken());
                }
                if (l != null) l.onResult(2, user.toString());
            }
        });
    }

    private void readUser(final OnResultListener l, final String accessToken, final Authorized then) {
        // The token is appended to the user-info URL as is.
        XDHTTPService.get(SpecialGameUtil.getUserInfoUrl() + accessToken, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject user) {
                try {
                    // XDUser gets an object holding only the token before setUserByToken receives
                    // the reply, so the token is in place before the user's fields.
                    XDUser.setUser(new JSONObject().put("access_token", accessToken));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                XDUser.setUserByToken(user);
                then.done(user);
            }

            @Override
            public void onFail(int statusCode, String error_msg) {
                // With a null l the failure is dropped and the chain ends with no report.
                if (l != null) fail(l, error_msg);
            }

            @Override
            public void onFail(int statusCode, JSONObject response) {
                if (l != null) fail(l, message(response));
            }
        });
    }

    public void getGuestUser(final OnResultListener l, final String appid) {
        authorize(SpecialGameUtil.getCreateGuestUrl(), params(appid), l, new Authorized() {
            @Override
            public void done(JSONObject response) {
                // The new guest's id doubles as its access token. An empty id would make
                // getUserByToken fall back to the stored token.
                String id = response.optString("id");
                new GuestId(XDPlatform._context, appid).setGuestId(id);
                getUserByToken(l, id);
            }
        });
    }

    public void getWXUser(OnResultListener l, String appid, String code, String state) {
        JSONObject params = params(appid, "code", code, "state", state);
        thirdLogin(SpecialGameUtil.getWXLoginUrl(), params, l, new Authorized() {
            @Override
            public void done(JSONObject response) {
                new XDthirdAccesstoken(XDPlatform._context).setWXRefreshToken(response.optString("refresh_token"), "app");
            }
        });
    }

    public void checkWXRefreshToken(String token, String authType) {
        // Passes no store step, so the refresh token already saved is not rewritten by this check;
        // the Apple check works the same way.
        thirdLogin(SpecialGameUtil.getWXLoginUrl(), params(XDPlatform.getAppid(), "refresh_token", token, "from", authType),
                XDPlatform.getLis(), null);
    }

    public void getQQUser(OnResultListener l, String appid, final String accessToken, final String openId, final String from) {
        thirdLogin(SpecialGameUtil.getQQLoginUrl(), params(appid, "access_token", accessToken, "openid", openId, "from", from), l,
                new Authorized() {
                    @Override
                    public void done(JSONObject response) {
                        // Saved only after the server accepted them and before the user is read,
                        // so they stay saved even if that read fails.
                        new XDthirdAccesstoken(XDPlatform._context).setQQOpenIdAndAccessToken(openId, accessToken, from);
                    }
                });
    }

    public void checkQQOpenIdAndAccessToken(String openId, String accessToken, String authType) {
        // The argument order differs from getQQUser, where accessToken comes before openId.
        getQQUser(XDPlatform.getLis(), XDPlatform.getAppid(), accessToken, openId, authType);
    }

    public void getAppleUser(OnResultListener l, String appid, String accessToken, String idToken, final String refreshToken, String authCode) {
        JSONObject params = params(appid, "access_token", accessToken, "id_token", idToken, "refresh_token", refreshToken, "code", authCode);
        thirdLogin(SpecialGameUtil.getAppleLoginUrl(), params, l, new Authorized() {
            @Override
            public void done(JSONObject response) {
                // Keeps the refresh token that was passed in when the reply has none.
                new XDthirdAccesstoken(XDPlatform._context).setAppleRefreshToken(response.optString("refresh_token", refreshToken), "app");
            }
        });
    }

    public void checkAppleRefreshToken(String token, String authType) {
        thirdLogin(SpecialGameUtil.getAppleLoginUrl(), params(XDPlatform.getAppid(), "refresh_token", token, "from", authType),
                XDPlatform.getLis(), null);
    }

    public void getTapTapUser(OnResultListener l, String appid, final String macKey, final String kid, final String tokenType,
                              final String accessToken, final String macAlgorithm, final String from) {
        JSONObject params = params(appid, "mac_key", macKey, "kid", kid, "token_type", tokenType, "access_token", accessToken,
                "mac_algorithm", macAlgorithm, "from", from);
        thirdLogin(SpecialGameUtil.getTapTapLoginUrl(), params, l, new Authorized() {
            @Override
            public void done(JSONObject response) {
                new XDthirdAccesstoken(XDPlatform._context).setTapTapMacKeyAndToken(macKey, kid, tokenType, accessToken, macAlgorithm, from);
            }
        });
    }

    public void checkTapTapAccessToken(String macKey, String kid, String tokenType, String accessToken, String macAlgorithm, String authType) {
        getTapTapUser(XDPlatform.getLis(), XDPlatform.getAppid(), macKey, kid, tokenType, accessToken, macAlgorithm, authType);
    }

    /** Binds a TapTap account to the logged-in XD user: 0 with the reply, or -1 with the error. */
    public void bindTapTap(final OnResultListener l, String appid, String macKey, String kid, String tokenType,
                           String accessToken, String macAlgorithm) {
        // Binds to the session user through sessionToken, which is empty after logout.
        JSONObject params = params(appid, "token", sessionToken, "mac_key", macKey, "kid", kid, "token_type", tokenType,
                "access_token", accessToken, "mac_algorithm", macAlgorithm);
        XDHTTPService.postWithJSON("/user/bind_taptap", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // The progress bar is hidden on both outcomes before l hears the result.
                XDPlatform.dismissProgressBar();
                l.onResult(0, response);
            }

            @Override
            public void onFail(int statusCode, String error_msg) {
                XDPlatform.dismissProgressBar();
                l.onResult(-1, error_msg);
            }
        }, 2);
    }

    /** A user with a real name and a phone goes on (2); else the real-name dialog answers. */
    public void checkCurrentUserRealName(OnResultListener l, int strict) {
        XDUser user = XDUser.getUser();
        // A null user, an authoriz_state other than 1 or an empty phone each open the dialog, with
        // strict passed through unchanged.
        if (user != null && user.getAuthoriz_state() == 1 && !TextUtils.isEmpty(user.getPhone())) {
            l.onResult(2, "");
        } else {
            SpecialGameUtil.openRealNameDialog(l, strict);
        }
    }

    private void thirdLogin(String url, JSONObject params, final OnResultListener l, final Authorized store) {
        authorize(url, params, l, new Authorized() {
            @Override
            public void done(JSONObject response) {
                // store runs before authorized, so credentials are saved even when the user read
                // then fails.
                if (store != null) store.done(response);
                authorized(l, response);
            }
        });
    }

    /**
     * Any success status reaches then unchecked; both kinds of failure end in fail with code 6.
     */
    private void authorize(String url, JSONObject params, final OnResultListener l, final Authorized then) {
        XDHTTPService.postWithJSON(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                then.done(response);
            }

            @Override
            public void onFail(int statusCode, String error_msg) {
                fail(l, error_msg);
            }

            @Override
            public void onFail(int statusCode, JSONObject response) {
                fail(l, message(response));
            }
        });
    }

    private void authorized(OnResultListener l, JSONObject response) {
        authorized(l, response, XDCore.getNeedLoginShiming());
    }

    /**
     * A login reply holds the XD access token: the user is read with it. A guest signing in on
     * the bind page (XDPlatform.isBinding) is bound to that account first: 24, or 27 on a refusal.
     */
    private void authorized(final OnResultListener l, JSONObject response, final int needShiming) {
        final String accessToken = response.optString("access_token");
        // The bind path ignores needShiming and skips loginSucceed. No real-name check or
        // anti-addiction step runs, and the view is closed here instead.
        if (XDPlatform.isBinding && XDUser.getUser() != null && XDUser.getUser().isGuester()) {
            XDHTTPService.postWithJSON(SpecialGameUtil.getGuestBindUrl(), params(XDPlatform.getAppid(), "temp_uid",
                    XDUser.getUser().getID(), "access_token", accessToken), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject bound) {
                    // Cleared only once the bind succeeded; a refused bind leaves isBinding as it
                    // was here.
                    XDPlatform.isBinding = false;
                    readUser(l, accessToken, new Authorized() {
                        @Override
                        public void done(JSONObject user) {
                            sessionToken = accessToken;
                            XDPlatform.dismissProgressBar();
                            XDViewCore.close();
                            l.onResult(24, "");
                        }
                    });
                }

                @Override
                public void onFail(int statusCode, String error_msg) {
                    XDPlatform.dismissProgressBar();
                    l.onResult(27, error_msg);
                }

                @Override
                public void onFail(int statusCode, JSONObject response) {
                    // A JSON refusal goes through the string overload, reporting 27 with the
                    // message() text.
                    onFail(statusCode, message(response));
                }
            });
            return;
        }
        // When not binding, this is a plain login with the token from the reply.
        login(l, accessToken, needShiming);
    }

    /**
     * needShiming 1 asks for a real name (strict, mode 3), any other non-zero value for the
     * lenient one (0), as pay does; refusing it ends the login.
     */
    private void loginSucceed(final OnResultListener l, int needShiming) {
        // Hidden first, before the real-name dialog may open.
        XDPlatform.dismissProgressBar();
        if (needShiming != 0) {
            checkCurrentUserRealName(new OnResultListener() {
                @Override
                public void onResult(int code, String msg) {
                    if (code == 2) {
                        // Recurses with 0, so the check is not repeated and the login goes on to
                        // close the views.
                        loginSucceed(l, 0);
                    } else {
                        // Example: a dialog answer of 5 is passed on as 5; any other code but 2,
                        // such as -1, becomes 6.
                        l.onResult(code == 5 ? 5 : 6, msg);
                    }
                }
            }, needShiming == 1 ? 3 : 0);
            return;
        }
        XDViewCore.close();
        // The start view is finished as well as the XD view, before the completion is reported.
        ActivityManager.getInstance().finishActivity(XDStartView.class);
        if (XDPlatform.getInstance().isEnableAntiAddiction()) {
            AntiAddictionKit.authenticate(XDUser.getUser().getAntiAnddictionToken());
        } else {
            // Code 2 is reported from here only when anti-addiction is off.
            l.onResult(2, "");
        }
    }

    private static void fail(OnResultListener l, String msg) {
        XDPlatform.dismissProgressBar();
        l.onResult(6, msg);
    }

    private static String message(JSONObject response) {
        // Prefers "error_description", then "error", then the whole reply text. Example:
        // {"error":"x"} gives "x", and {} gives "{}".
        return response.optString("error_description", response.optString("error", response.toString()));
    }

    private static JSONObject params(String appid, String... keyValues) {
        JSONObject params = new JSONObject();
        try {
            params.put("client_id", appid);
            // Keys and values alternate, and the bound i + 1 < length drops an odd trailing key.
            // Example: ("a","1","b") puts only client_id and a. A null value makes JSONObject.put
            // remove the key, so that key is left out.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                params.put(keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }
}
