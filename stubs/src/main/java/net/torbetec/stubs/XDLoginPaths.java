/*
 * Registers VendorServer handlers on one host for username login, registration, logout, the
 * auto-login URL, the game name and TapTap binding, answered from the request and VendorServer's
 * shared state. Login counts wrong passwords per username in failures and asks for a captcha from
 * the third try. For an account with a phone, login also needs an SMS code, so the client calls
 * once without code and again with it.
 */
package net.torbetec.stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the XD account server (see VendorServer): username login with its two-factor code
 * (for an account with a phone number) and captcha, registration, logout, the auto-login
 * web session URL, the game's name and TapTap binding (the user itself, guests and
 * third-party sign-in are in XDSdkPaths). Answers come from the request and VendorServer's state.
 */
public final class XDLoginPaths {

    static final String HOST = "api-sdk.sdkvendor.example";
    /** passwords by user id */
    public static final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** wrong passwords in a row by username; from the third on, a captcha is asked */
    public static final Map<String, Integer> failures = new ConcurrentHashMap<>();

    static {
        VendorServer.route(HOST, "/v1/authorizations", XDLoginPaths::usernameLogin);
        VendorServer.route(HOST, "/v1/user/register", XDLoginPaths::register);
        VendorServer.route(HOST, "/v1/user/logout", r -> {
            VendorServer.User u = r.user();
            if (u != null && !u.guest) u.token = VendorServer.newToken();
            r.json(VendorServer.obj("code", 200));
        });
        VendorServer.route(HOST, "/v1/user/auto_login_url", r -> {
            VendorServer.User u = r.user();
            if (u == null) {
                r.json(401, XDSdkPaths.error("invalid_token", "token invalid"));
            } else {
                r.json(VendorServer.obj("url", "https://www.sdkvendor.example/auto_login?token=" + u.token + "&redirect="));
            }
        });
        VendorServer.route(HOST, "/v1/sdk/game_name", r -> r.json(VendorServer.obj("name", "game" + r.param("client_id"))));
        VendorServer.route(HOST, "/v2/user/bind_taptap", r -> {
            VendorServer.User u = VendorServer.userOfToken(r.param("token"));
            if (u == null) {
                r.json(401, XDSdkPaths.error("invalid_token", "not login"));
            } else if (XDSdkPaths.empty(r.param("kid")) || XDSdkPaths.empty(r.param("access_token"))) {
                r.json(400, XDSdkPaths.error("invalid_request", "no taptap token"));
            } else {
                VendorServer.thirdParty.put("taptap:" + r.param("kid"), u);
                XDSdkPaths.keepTapToken(r, r.param("kid"));
                r.json(VendorServer.obj("code", 200, "id", u.id));
            }
        });
    }

    private XDLoginPaths() {
    }

    private static void usernameLogin(VendorServer.Request r) throws Exception {
        String name = String.valueOf(r.param("username"));
        VendorServer.User u = null;
        for (VendorServer.User each : VendorServer.users.values()) {
            if (name.equals(each.name) && passwords.containsKey(each.id)) u = each;
        }
        int failed = failures.getOrDefault(name, 0);
        if (failed >= 2 && !VendorServer.checkCaptcha(r.param("captcha"))) {
            r.json(VendorServer.obj("error", "需要图形验证码", "needCaptcha", true));
        } else if (u == null || !passwords.get(u.id).equals(r.param("password"))) {
            failures.put(name, failed + 1);
            r.json(401, XDSdkPaths.error("invalid_grant", "用户名或密码错误"));
        } else if (u.phone != null && r.param("code") == null) {
            failures.remove(name);
            VendorServer.sendVerifyCode(u.phone);
            r.json(VendorServer.obj("error", "需要短信验证", "needTwoauth", true, "uid", u.id, "mobile", u.phone));
        } else if (u.phone != null && !VendorServer.checkVerifyCode(u.phone, r.param("code"))) {
            r.json(VendorServer.obj("error", "验证码错误", "needTwoauth", true));
        } else {
            failures.remove(name);
            r.json(VendorServer.obj("access_token", u.token));
        }
    }

    private static void register(VendorServer.Request r) throws Exception {
        String name = r.param("username");
        String error = null;
        for (VendorServer.User each : VendorServer.users.values()) {
            if (each.name.equals(name) && passwords.containsKey(each.id)) error = "用户名已存在";
        }
        if (name == null || name.isEmpty() || r.param("password") == null) error = "用户名或密码不能为空";
        else if (r.param("mobile") == null ? !r.param("password").equals(r.param("password_confirmation"))
                : !VendorServer.checkVerifyCode(r.param("mobile"), r.param("code"))) {
            error = r.param("mobile") == null ? "确认密码不相同" : "验证码错误";
        }
        if (error != null) {
            r.json(400, XDSdkPaths.error("invalid_request", error));
            return;
        }
        VendorServer.User u = VendorServer.newUser(name, "1");
        u.phone = r.param("mobile");
        passwords.put(u.id, r.param("password"));
        r.json(VendorServer.obj("access_token", u.token));
    }
}
