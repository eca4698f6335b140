package net.torbetec.stubs;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the XD account server (see VendorServer): username login with its two-factor code
 * and captcha, registration, logout, the user of a token, guest and third-party sign-in, the
 * auto-login web session URL, the game's name and TapTap binding. Answers come from the request
 * and the users in VendorServer's state.
 */
final class XDLoginPaths {

    static final String HOST = "api-sdk.sdkvendor.example";
    /** passwords by user id */
    static final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** users whose username login asks for an SMS code */
    static final Set<String> twoFactor = ConcurrentHashMap.newKeySet();
    /** wrong passwords in a row by username; from the third on, a captcha is asked */
    static final Map<String, Integer> failures = new ConcurrentHashMap<>();
    /** WeChat and Apple refresh tokens to their user */
    static final Map<String, VendorServer.User> refreshTokens = new ConcurrentHashMap<>();
    /** the client's site code of each kind of account; a guest's is empty */
    private static final Map<String, String> SITES = Map.of("xd", "1", "weixin", "8", "qq", "3", "taptap", "9", "apple", "10", "guest", "");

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
                r.json(401, VendorServer.obj("error", "invalid_token", "error_description", "token invalid"));
            } else {
                r.json(VendorServer.obj("url", "https://www.sdkvendor.example/auto_login?token=" + u.token + "&redirect="));
            }
        });
        VendorServer.route(HOST, "/v1/sdk/game_name", r -> r.json(VendorServer.obj("name", "game" + r.param("client_id"))));
        VendorServer.route(HOST, "/v2/user", r -> {
            VendorServer.User u = r.user();
            if (u == null) {
                r.json(401, VendorServer.obj("error", "invalid_token", "error_description", "登录已过期"));
            } else {
                r.json(userJson(u));
            }
        });
        for (String v : new String[]{"/v1", "/v2"}) {
            VendorServer.route(HOST, v + "/user/create_tmpuser", r -> {
                VendorServer.User u = VendorServer.guestUser(r.param("did"));
                u.token = u.id;
                r.json(VendorServer.obj("id", u.id));
            });
        }
        for (String v : new String[]{"/v2", "/v3"}) {
            VendorServer.route(HOST, v + "/authorizations/weixin", r -> {
                VendorServer.User u = r.param("refresh_token") != null ? refreshTokens.get(r.param("refresh_token"))
                        : r.param("code") == null ? null : VendorServer.thirdPartyUser("weixin", "wx" + Math.abs(r.param("code").hashCode()), null);
                authorized(r, u, true);
            });
            VendorServer.route(HOST, v + "/authorizations/qq", r -> authorized(r, r.param("openid") == null || r.param("access_token") == null
                    ? null : VendorServer.thirdPartyUser("qq", r.param("openid"), null), false));
            VendorServer.route(HOST, v + "/authorizations/taptap", r -> authorized(r, r.param("kid") == null || r.param("mac_key") == null
                    ? null : VendorServer.thirdPartyUser("taptap", r.param("kid"), null), false));
            VendorServer.route(HOST, v + "/authorizations/apple", r -> {
                VendorServer.User u = refreshTokens.get(String.valueOf(r.param("refresh_token")));
                if (u == null && r.param("id_token") != null) u = VendorServer.thirdPartyUser("apple", r.param("id_token"), null);
                authorized(r, u, true);
            });
        }
        VendorServer.route(HOST, "/v2/user/bind_taptap", r -> {
            VendorServer.User u = VendorServer.userOfToken(r.param("token"));
            if (u == null) {
                r.json(401, VendorServer.obj("error", "invalid_token", "error_description", "not login"));
            } else if (r.param("kid") == null || r.param("access_token") == null) {
                r.json(400, VendorServer.obj("error", "invalid_request", "error_description", "no taptap token"));
            } else {
                VendorServer.thirdParty.put("taptap:" + r.param("kid"), u);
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
            r.json(401, VendorServer.obj("error", "invalid_grant", "error_description", "用户名或密码错误"));
        } else if (twoFactor.contains(u.id) && r.param("code") == null) {
            failures.remove(name);
            VendorServer.sendVerifyCode(u.phone);
            r.json(VendorServer.obj("error", "需要短信验证", "needTwoauth", true, "uid", u.id, "mobile", u.phone));
        } else if (twoFactor.contains(u.id) && !VendorServer.checkVerifyCode(u.phone, r.param("code"))) {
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
            r.json(400, VendorServer.obj("error", "invalid_request", "error_description", error));
            return;
        }
        VendorServer.User u = VendorServer.newUser(name, "xd");
        u.phone = r.param("mobile");
        passwords.put(u.id, r.param("password"));
        r.json(VendorServer.obj("access_token", u.token));
    }

    private static void authorized(VendorServer.Request r, VendorServer.User u, boolean refreshable) throws Exception {
        if (u == null) {
            r.json(401, VendorServer.obj("error", "invalid_grant", "error_description", "授权失败"));
            return;
        }
        Map<String, Object> reply = VendorServer.obj("access_token", u.token);
        if (refreshable) {
            String refresh = VendorServer.newToken();
            refreshTokens.put(refresh, u);
            reply.put("refresh_token", refresh);
        }
        r.json(reply);
    }

    /** the user as the client reads it (XDUser.setUserByToken) */
    static Map<String, Object> userJson(VendorServer.User u) {
        Map<String, Object> json = VendorServer.obj("id", u.id, "name", u.name, "site", SITES.getOrDefault(u.site, u.site),
                "phone", u.phone == null ? "" : u.phone, "authoriz_state", u.authorizState, "anti_addiction_token", u.token);
        if (u.realName != null) {
            json.put("userInfo", VendorServer.obj("mobile", json.get("phone"), "fullName", u.realName, "idCardNumber", u.idCard));
        }
        for (Map.Entry<String, VendorServer.User> e : VendorServer.thirdParty.entrySet()) {
            if (e.getValue() == u && e.getKey().startsWith("taptap:")) json.put("taptap_id", e.getKey().substring(7));
        }
        return json;
    }
}
