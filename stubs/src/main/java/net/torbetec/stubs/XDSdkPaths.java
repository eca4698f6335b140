/*
 * Registers VendorServer handlers for protocols, app settings, traffic control, accounts, phone
 * and real-name binding, orders and payment; the static block does this when the class is first
 * initialized, so these paths answer only after that. The app method builds each client's settings
 * once from an MD5 of its id, caches them in apps and refreshes privacy_agreement on every call.
 * Third-party sign-in maps credentials to users and issues refresh tokens for later auto-login. An
 * order from createOrder is then signed by alipayOrder, whose signatures alipay_check_sign looks
 * up, or charged by pingppCharge; each of these changes the order's state. Traffic control spaces
 * each app's admissions by its trafficInterval.
 */
package net.torbetec.stubs;

import net.torbetec.stubs.VendorServer.Order;
import net.torbetec.stubs.VendorServer.Request;
import net.torbetec.stubs.VendorServer.User;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import static net.torbetec.stubs.VendorServer.obj;
import static net.torbetec.stubs.VendorServer.route;

/**
 * Stand-in for the XD account, order, real-name, protocol and traffic-control servers: the paths
 * the XD SDK calls (see VendorServer), answered from the request and the server's state.
 */
public final class XDSdkPaths {

    /** app settings by client id, made from the id at its first appid_info request; tests may change them */
    public static final Map<String, Map<String, Object>> apps = new ConcurrentHashMap<>();
    /** client ids the server refuses (a test's own call adds them) */
    public static final Set<String> refusedApps = ConcurrentHashMap.newKeySet();
    /** TapTap tokens (as the SDK's AccessToken JSON) by kid, kept at TapTap sign-in */
    public static final Map<String, String> tapTokens = new ConcurrentHashMap<>();
    /** protocol versions each user agreed to, by user id */
    public static final Map<String, Map<String, Integer>> agreed = new ConcurrentHashMap<>();
    /** guests bound to an account: guest id to account id */
    public static final Map<String, String> boundGuests = new ConcurrentHashMap<>();
    /** traffic control: the least time (ms) between two admissions of an app (0: no queue), and the last admission */
    public static final Map<String, Long> trafficInterval = new ConcurrentHashMap<>();
    private static final Map<String, Long> lastAdmission = new ConcurrentHashMap<>();
    private static final long TRAFFIC_EXPIRED = 360 * 1000L;
    private static final Set<String> alipaySigns = ConcurrentHashMap.newKeySet();

    private XDSdkPaths() {
    }

    static {
        // protocols
        route("api.gamehub.example", "/v3/sdk/get_privacy_protocol", r -> {
            if (empty(r.param("client_id"))) {
                r.json(obj("status", 0, "msg", "client_id missing"));
                return;
            }
            r.json(obj("status", 1, "data", protocols(r.param("client_id"))));
        });
        route("api.gamehub.example", "/v3/sdk/getPrivacyAgreementForDevice", XDSdkPaths::privacyText);
        route("api.vendor.example", "/v3/sdk/agreePrivacyAgreement", r -> {
            User u = auth(r, r.user());
            if (u == null) return;
            Map<String, Integer> versions = new TreeMap<>();
            for (String kind : new String[]{"user", "privacy", "game"}) versions.put(kind, VendorServer.protocolVersion(kind));
            agreed.put(u.id, versions);
            r.json(obj("status", true, "data", versions));
        });

        // app settings and checks
        route("api-sdk.gamehub.example", "/v3/sdk/appid_info", r -> {
            String id = r.param("client_id");
            if (empty(id)) {
                r.json(400, error("invalid_client", "client_id missing"));
                return;
            }
            if (refusedApps.contains(id)) {
                r.json(400, error("invalid_client", "client_id refused"));
                return;
            }
            r.json(app(id));
        });
        route("api-sdk.sdkvendor.example", "/v1/check/config", r -> {
            String missing = empty(r.param("appId")) ? "appId"
                    : "true".equals(r.param("enableTapdb")) && empty(r.param("channel")) ? "channel"
                    : "true".equals(r.param("enableTapdb")) && empty(r.param("version")) ? "version" : null;
            r.json(missing == null ? obj("code", 200, "msg", "ok") : obj("code", 400, "msg", missing + " missing"));
        });
        route("pkg.vendor.example", "/check.php", r -> {
            String id = r.param("xd_appid");
            if (empty(id)) {
                r.json(400, error("invalid_request", "xd_appid missing"));
                return;
            }
            Map<String, Object> app = app(id);
            List<String> differ = new ArrayList<>();
            String[][] pairs = {{"ename", "alipay_ename"}, {"wx_appid", "wx_appid"}, {"wx_qrcode_appid", "wx_qrcode_appid"},
                    {"qq_appid", "qq_appid"}, {"kf_app", "kf_app"}, {"pingpp_appid", "pingpp_appid"},
                    {"relation_confirmed", "relation_confirmed"}, {"taptap_appid", "taptap_client_id"}};
            for (String[] p : pairs) if (!String.valueOf(app.get(p[1])).equals(r.param(p[0]))) differ.add(p[0]);
            r.json(obj("status", differ.isEmpty(), "pkg", r.param("pkg"), "differ", differ));
        });
        route("traffic.vendor.example", "/traffic_control/check", XDSdkPaths::traffic);

        // accounts
        route("api-sdk.sdkvendor.example", "/v2/user", r -> {
            User u = auth(r, r.user());
            if (u != null) r.json(userJson(u, r.param("client_id")));
        });
        for (String v : new String[]{"/v2", "/v3"}) {
            for (String kind : new String[]{"weixin", "taptap", "qq", "apple"}) {
                route("api-sdk.sdkvendor.example", v + "/authorizations/" + kind, r -> thirdPartyLogin(r, kind));
            }
        }
        for (String v : new String[]{"/v1", "/v2"}) {
            route("api-sdk.sdkvendor.example", v + "/user/create_tmpuser", r -> {
                String device = r.param("did");
                if (empty(device)) {
                    r.json(400, error("invalid_request", "did missing"));
                    return;
                }
                User g = VendorServer.guestUser(device);
                r.json(obj("id", g.id, "uuid", g.id, "name", g.name, "site", g.site));
            });
            route("api-sdk.sdkvendor.example", v + "/user/bind_tmpuser", XDSdkPaths::bindGuest);
        }
        route("www.sdkvendor.example", "/security/captcha/refresh/", XDSdkPaths::captcha);

        // TapTap binding and Moment
        route("api-sdk.xd.com", "/v2/user/getTapToken", r -> {
            User u = auth(r, r.user());
            if (u == null) return;
            String kid = VendorServer.thirdPartyId(u, "taptap");
            if (kid == null) {
                r.json(400, error("not_bound", "该账号未绑定 TapTap"));
                return;
            }
            // the token of the bound TapTap account: the one it signed in or was bound with, or a new one
            r.json(tapTokens.computeIfAbsent(kid, k -> VendorServer.GSON.toJson(obj("kid", k, "access_token", VendorServer.newToken(),
                    "token_type", "mac", "mac_key", VendorServer.newToken(), "mac_algorithm", "hmac-sha-1"))));
        });
        route("api-sdk.xd.com", "/v2/user/getShimingInfo", r -> {
            User u = auth(r, r.user());
            if (u == null) return;
            String info = VendorServer.GSON.toJson(obj("name", u.realName, "id_card", u.idCard, "age", u.age()));
            r.json(obj("encrypted_data", Base64.getEncoder().encodeToString(info.getBytes(StandardCharsets.UTF_8)),
                    "mobile", u.phone == null ? "" : u.phone));
        });
        route("api-sdk.xd.com", "/v2/user/validate_bind_user", r -> {
            User u = auth(r, r.user());
            if (u == null) return;
            String kid = r.param("kid");
            if (empty(kid) || empty(r.param("mac_key"))) {
                r.json(400, error("invalid_request", "kid or mac_key missing"));
                return;
            }
            User owner = VendorServer.thirdParty.get("taptap:" + kid);
            String mine = VendorServer.thirdPartyId(u, "taptap");
            if (owner != null && owner != u || mine != null && !mine.equals(kid)) {
                r.json(400, error("bound", owner != null && owner != u ? "该 TapTap 账号已绑定其他账号" : "该账号已绑定其他 TapTap 账号"));
                return;
            }
            r.json(obj("status", true, "bound", owner == u));
        });
        route("api-sdk.example", "/v2/user/getTapIdByUserId", r -> {
            User u = VendorServer.users.get(String.valueOf(r.param("user_id")));
            String kid = u == null ? null : VendorServer.thirdPartyId(u, "taptap");
            if (kid == null) {
                r.json(obj("status", 0, "msg", u == null ? "no such user" : "user has no TapTap account"));
                return;
            }
            Object gameType = r.param("client_id") == null ? 2 : app(r.param("client_id")).get("game_type");
            r.json(obj("status", 1, "id", kid, "type", Integer.valueOf(2).equals(gameType) ? 1 : 2));
        });

        // phone and real name
        route("api-sdk.vendor.example", "/v1/authorizations/get_mobile_verify_code", XDSdkPaths::sendCode);
        route("api-sdk.vendor.example", "/v1/user/bind_mobile", r -> {
            User u = auth(r, r.user());
            if (u == null || !mobileChecked(r, u)) return;
            u.phone = r.param("mobile");
            r.json(obj("status", true, "mobile", u.phone));
        });
        route("api-sdk.vendor.example", "/v1/user/user_fcm_set", r -> {
            User u = auth(r, r.user());
            if (u == null || !realNameChecked(r)) return;
            setRealName(u, r);
            r.json(obj("status", true, "authoriz_state", u.authorizState, "fcm", fcm(u)));
        });
        for (String host : new String[]{"api-sdk.xd.com", "api.publisher.example"}) {
            route(host, "/v3/user/bind_mobile_and_shiming", r -> {
                User u = auth(r, r.user());
                if (u == null) return;
                boolean withMobile = !empty(r.param("mobile"));
                boolean withName = !empty(r.param("realname")) || !empty(r.param("realid"));
                if (!withMobile && !withName) {
                    r.json(400, error("invalid_request", "请填写实名信息或手机号"));
                    return;
                }
                if (withMobile && !mobileChecked(r, u) || withName && !realNameChecked(r)) return;
                if (withMobile) u.phone = r.param("mobile");
                if (withName) setRealName(u, r);
                r.json(obj("status", true, "userInfo", userInfo(u)));
            });
        }

        // orders and payment
        route("api-sdk.xd.com", "/v3/sdk/create_order", r -> createOrder(r, r.user()));
        route("api-sdk.xd.com", "/v3/sdk/create_temp_order", r -> createOrder(r, guestOf(r.param("temp_uid"))));
        route("api-sdk.sdkvendor.example", "/v2/sdk/alipay_unified_order", XDSdkPaths::alipayOrder);
        route("www.sdkvendor.example", "/sdk/alipay_check_sign", r -> {
            String s = r.param("sign_string");
            boolean known = false;
            for (String sign : alipaySigns) known |= s != null && s.contains(sign);
            r.json(obj("status", known));
        });
        route("api.paysdk.example", "/v1/sdk/pingpp_charge", XDSdkPaths::pingppCharge);
    }

    // ---- protocols ----

    private static Map<String, Object> protocols(String clientId) {
        Map<String, Object> versions = new TreeMap<>();
        for (String kind : new String[]{"user", "privacy"}) versions.put(kind, VendorServer.protocolVersion(kind));
        return obj("user_protocol", protocolUrl("user", clientId), "game_protocol", protocolUrl("game", clientId),
                "privacy_protocol", protocolUrl("privacy", clientId), "container", versions);
    }

    private static String protocolUrl(String kind, String clientId) {
        return "https://www.gamehub.example/protocol/" + kind + "?v=" + VendorServer.protocolVersion(kind) + (clientId == null ? "" : "&client_id=" + clientId);
    }

    private static void privacyText(Request r) throws Exception {
        String type = r.param("type");
        if (empty(type)) {
            r.json(obj("status", 0, "msg", "type missing"));
            return;
        }
        List<Object> links = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        for (String kind : type.split("_")) {
            String name = "user".equals(kind) ? "用户协议" : "privacy".equals(kind) ? "隐私政策" : "game".equals(kind) ? "游戏协议" : null;
            if (name == null) {
                r.json(obj("status", 0, "msg", "unknown protocol: " + kind));
                return;
            }
            links.add(obj("name", "《" + name + "》", "link", protocolUrl(kind, r.param("client_id"))));
            names.append(names.length() == 0 ? "" : "、").append("《").append(name).append("》");
        }
        boolean update = "1".equals(r.param("is_update"));
        r.json(obj("status", 1, "data", obj(
                "title", update ? names + "已更新" : names.toString(),
                "content", (update ? "我们更新了" : "欢迎！请阅读") + names + "，同意后继续。",
                "linkTip", "请阅读" + names,
                "no_agree_content", "需要同意" + names + "后才能继续游戏",
                "links", links)));
    }

    // ---- app settings ----

    public static Map<String, Object> app(String clientId) {
        Map<String, Object> app = apps.computeIfAbsent(clientId, id -> {
            String h = md5(id);
            Map<String, Object> a = new TreeMap<>();
            a.put("client_id", id);
            a.put("wx_appid", "wx" + h.substring(0, 16));
            a.put("wx_qrcode_appid", "wx" + h.substring(16, 32));
            a.put("qq_appid", String.valueOf(100000000L + Long.parseLong(h.substring(0, 7), 16)));
            a.put("pingpp_appid", "app_" + h.substring(8, 24));
            a.put("alipay_ename", "game" + h.substring(0, 6));
            a.put("taptap_client_id", h.substring(4, 24));
            a.put("tapdb_appid", h.substring(12, 28));
            a.put("apple_client_id", "example.game." + h.substring(0, 8));
            a.put("kf_app", "kf" + h.substring(0, 6));
            a.put("kefu_link", "https://www.gamehub.example/service/form/?client_id=" + id);
            a.put("relation_confirmed", "1");
            a.put("need_login_shiming", 0);
            a.put("need_charge_shiming", 0);
            a.put("need_register_shiming", 0);
            a.put("need_bind_mobile", 0);
            a.put("game_type", 2);
            a.put("anti_addiction", 1);
            a.put("contract_url", obj("url", protocolUrl("privacy", id), "lastUpdated", System.currentTimeMillis() / 1000));
            return a;
        });
        // the protocols as they are now
        app.put("privacy_agreement", protocols(clientId));
        return app;
    }

    // ---- traffic control ----

    private static void traffic(Request r) throws Exception {
        String appid = r.param("appid");
        if (empty(appid)) {
            r.json(400, obj("code", 400, "result", "failed", "msg", "appid missing"));
            return;
        }
        long now = System.currentTimeMillis();
        long origin;
        try {
            origin = Long.parseLong(r.param("origin_time"));
        } catch (Exception e) {
            origin = -1;
        }
        if (origin <= 0 || origin < now - TRAFFIC_EXPIRED) {
            // a new client joins the end of the queue: admitted one interval after the last one
            long interval = trafficInterval.getOrDefault(appid, 0L);
            synchronized (lastAdmission) {
                Long last = lastAdmission.get(appid);
                origin = last == null ? now : Math.max(now, last + interval);
                lastAdmission.put(appid, origin);
            }
        }
        if (now >= origin) {
            r.json(obj("code", 200, "result", "success", "delay", 0, "origin", origin));
        } else {
            r.json(obj("code", 200, "result", "pending", "delay", (origin - now + 999) / 1000, "origin", origin));
        }
    }

    // ---- accounts ----

    /** third-party refresh tokens (WeChat, Apple) to their user, for the client's auto-login */
    private static final Map<String, User> refreshTokens = new ConcurrentHashMap<>();

    static Map<String, Object> userJson(User u, String clientId) {
        Map<String, Object> j = obj("id", u.id, "name", u.name, "site", u.guest ? "" : u.site,
                "phone", u.phone == null ? "" : u.phone, "authoriz_state", u.authorizState,
                "fcm", fcm(u), "is_anonymous", u.guest ? 1 : 0, "anti_addiction_token", u.token);
        if (u.realName != null) j.put("userInfo", userInfo(u));
        String kid = VendorServer.thirdPartyId(u, "taptap");
        if (kid != null) j.put("taptap_id", kid);
        if (u.guest) j.put("tmp_to_xd", boundGuests.containsKey(u.id));
        if (boundGuests.containsKey(u.id)) j.put("xd_id", boundGuests.get(u.id));
        if (clientId != null) j.put("game", clientId);
        return j;
    }

    private static Map<String, Object> userInfo(User u) {
        return obj("mobile", u.phone == null ? "" : u.phone, "fullName", u.realName == null ? "" : u.realName,
                "idCardNumber", u.idCard == null ? "" : u.idCard);
    }

    /** 1: under the anti-addiction rules (a minor, or no real name yet); 0: an adult */
    private static int fcm(User u) {
        return u.age() >= 18 ? 0 : 1;
    }

    private static void thirdPartyLogin(Request r, String kind) throws Exception {
        String openid;
        User known = refreshTokens.get(String.valueOf(r.param("refresh_token")));
        if (known != null) {
            r.json(obj("access_token", known.token, "user_id", known.id, "site", known.site, "refresh_token", r.param("refresh_token")));
            return;
        } else if ("taptap".equals(kind)) {
            openid = r.param("kid");
            if (!empty(openid) && empty(r.param("mac_key"))) openid = null;
        } else if ("qq".equals(kind)) {
            openid = empty(r.param("access_token")) ? null : r.param("openid");
        } else {
            // WeChat and Apple hand over a code (or an id token) that stands for the account
            String code = first(r, "openid", "id_token", "code");
            openid = code == null ? null : kind + "_" + md5(code).substring(0, 20);
        }
        if (empty(openid)) {
            r.json(400, error("invalid_request", kind + " credentials missing"));
            return;
        }
        User u = VendorServer.thirdPartyUser(kind, openid, first(r, "nickname", "name"));
        if ("taptap".equals(kind)) {
            keepTapToken(r, openid);
        }
        String refresh = VendorServer.newToken();
        refreshTokens.put(refresh, u);
        r.json(obj("access_token", u.token, "user_id", u.id, "site", u.site, "refresh_token", refresh));
    }

    /** keeps the TapTap token that signs in or binds kid, for getTapToken */
    static void keepTapToken(Request r, String kid) {
        tapTokens.put(kid, VendorServer.GSON.toJson(obj("kid", kid, "access_token", first(r, "access_token", "kid"),
                "token_type", first(r, "token_type"), "mac_key", r.param("mac_key"), "mac_algorithm", first(r, "mac_algorithm"))));
    }

    private static void bindGuest(Request r) throws Exception {
        User guest = guestOf(first(r, "temp_uid", "uuid", "tmp_uid", "uid"));
        if (guest == null) {
            r.json(400, error("invalid_request", "guest not found"));
            return;
        }
        User account = auth(r, r.user());
        if (account == null) return;
        if (account.guest) {
            r.json(400, error("invalid_request", "cannot bind a guest to a guest"));
            return;
        }
        String bound = boundGuests.putIfAbsent(guest.id, account.id);
        if (bound != null && !bound.equals(account.id)) {
            r.json(400, error("bound", "该游客已绑定其他账号"));
            return;
        }
        r.json(obj("access_token", account.token, "user_id", account.id, "tmp_to_xd", true));
    }

    private static void captcha(Request r) throws Exception {
        String code = VendorServer.newCaptcha();
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        g.drawString(code, 18, 30);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        r.reply(200, "image/png", png.toByteArray());
    }

    // ---- phone and real name ----

    private static void sendCode(Request r) throws Exception {
        String type = r.param("type");
        String mobile = r.param("mobile");
        if ("login".equals(type) && !empty(r.param("user_id"))) {
            User u = VendorServer.users.get(r.param("user_id"));
            mobile = u == null ? null : u.phone;
            if (empty(mobile)) {
                r.json(400, error("invalid_request", "该账号未绑定手机号"));
                return;
            }
        } else if (empty(mobile) || !mobile.matches("\\d{5,15}")) {
            r.json(400, error("invalid_mobile", "请输入正确的手机号码"));
            return;
        } else if ("bind_mobile".equals(type) || "shiming".equals(type)) {
            if (auth(r, r.user()) == null) return;
        } else if ("register".equals(type)) {
            for (User u : VendorServer.users.values()) {
                if (mobile.equals(u.phone)) {
                    r.json(400, error("mobile_taken", "该手机号已注册"));
                    return;
                }
            }
        }
        VendorServer.sendVerifyCode(mobile);
        r.json(obj("status", true, "type", type));
    }

    /** the mobile and code of the request are right and the number is no other user's; else an error reply */
    private static boolean mobileChecked(Request r, User u) throws Exception {
        String mobile = r.param("mobile");
        if (empty(mobile) || !VendorServer.checkVerifyCode(mobile, r.param("code"))) {
            r.json(400, error("invalid_code", "验证码错误"));
            return false;
        }
        for (User other : VendorServer.users.values()) {
            if (other != u && mobile.equals(other.phone)) {
                r.json(400, error("mobile_taken", "该手机号已绑定其他账号"));
                return false;
            }
        }
        VendorServer.verifyCodes.remove(mobile);
        return true;
    }

    private static boolean realNameChecked(Request r) throws Exception {
        String name = r.param("realname");
        if (empty(name) || !name.trim().matches("[\\p{IsHan}·]{2,20}|[A-Za-z .]{2,40}")) {
            r.json(400, error("invalid_name", "请输入正确的姓名"));
            return false;
        }
        if (!validIdCard(r.param("realid"))) {
            r.json(400, error("invalid_id_card", "身份证号码有误"));
            return false;
        }
        return true;
    }

    private static void setRealName(User u, Request r) {
        u.realName = r.param("realname").trim();
        u.idCard = r.param("realid").toUpperCase();
        u.authorizState = 1;
    }

    /** an 18-digit resident ID number with a real birth date in the past and a right check digit */
    static boolean validIdCard(String id) {
        if (id == null || !id.matches("\\d{17}[\\dXx]")) return false;
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * weights[i];
        if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(id.charAt(17))) return false;
        Calendar birth = Calendar.getInstance();
        birth.setLenient(false);
        try {
            birth.clear();
            birth.set(Integer.parseInt(id.substring(6, 10)), Integer.parseInt(id.substring(10, 12)) - 1, Integer.parseInt(id.substring(12, 14)));
            return birth.getTimeInMillis() <= System.currentTimeMillis() && birth.get(Calendar.YEAR) > 1900;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---- orders ----

    private static void createOrder(Request r, User u) throws Exception {
        if (u == null) {
            r.json(401, error("invalid_token", "当前会话已失效，请重新登录"));
            return;
        }
        BigDecimal yuan;
        try {
            yuan = new BigDecimal(r.param("amount"));
        } catch (Exception e) {
            yuan = BigDecimal.ZERO;
        }
        if (yuan.signum() <= 0 || empty(r.param("order_id")) || empty(r.param("client_id"))) {
            r.json(400, Collections.singletonList(obj("title", "订单错误", "msg", yuan.signum() <= 0 ? "金额无效" : "订单信息不全")));
            return;
        }
        if (u.authorizState == 0 && Integer.valueOf(1).equals(app(r.param("client_id")).get("need_charge_shiming"))) {
            r.json(Collections.singletonList(obj("title", "实名认证", "msg", "充值前请先完成实名认证", "type", 1)));
            return;
        }
        Order o = VendorServer.newOrder(u, r.params);
        int cents = yuan.movePointRight(2).intValue();
        r.json(obj("status", true, "data", obj("id", o.id, "order_id", r.param("order_id"), "amount", r.param("amount"),
                "appAmount", String.valueOf(cents), "product_id", r.param("product_id"),
                "paymentType", r.param("paymentType"), "state", o.state)));
    }

    private static void alipayOrder(Request r) throws Exception {
        Order o = VendorServer.orders.get(String.valueOf(r.param("id")));
        TreeMap<String, String> signed = new TreeMap<>();
        for (String k : new String[]{"id", "client_id", "amount", "body", "notify_url", "subject"}) {
            if (r.param(k) != null) signed.put(k, r.param(k));
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        if (o == null || !md5(text.toString()).equals(r.param("sign"))) {
            r.json(400, error("invalid_sign", o == null ? "no such order" : "sign mismatch"));
            return;
        }
        String subject = java.net.URLDecoder.decode(r.param("subject"), "UTF-8");
        String biz = VendorServer.GSON.toJson(obj("out_trade_no", o.id, "total_amount", new BigDecimal(r.param("amount")).movePointLeft(2).toPlainString(),
                "subject", subject, "body", r.param("body"), "product_code", "QUICK_MSECURITY_PAY"));
        String unsigned = "app_id=" + app(r.param("client_id")).get("alipay_ename") + "&biz_content=" + biz
                + "&charset=utf-8&method=alipay.trade.app.pay&timestamp=" + System.currentTimeMillis() / 1000 + "&version=1.0";
        String sign = md5(unsigned);
        alipaySigns.add(sign);
        o.state = "signed";
        r.json(obj("orderStr", unsigned + "&sign_type=MD5&sign=" + sign, "env", "sandbox", "id", o.id));
    }

    private static void pingppCharge(Request r) throws Exception {
        User u = auth(r, r.user());
        if (u == null) return;
        Order o = VendorServer.orders.get(String.valueOf(r.param("order_id")));
        if (o == null || o.user != u) {
            r.json(400, error("invalid_order", "订单不存在"));
            return;
        }
        String channel = o.params.getOrDefault("subPayment", "wx");
        String app = String.valueOf(app(String.valueOf(r.param("client_id"))).get("pingpp_appid"));
        String chargeId = "ch_" + VendorServer.newToken().substring(0, 24);
        o.state = "charged";
        r.json(obj("id", chargeId, "object", "charge", "created", System.currentTimeMillis() / 1000, "livemode", false,
                "paid", false, "app", app, "channel", channel, "order_no", o.id,
                "amount", new BigDecimal(o.params.get("amount")).movePointRight(2).intValue(), "currency", "cny",
                "subject", r.param("subject") == null ? "" : r.param("subject"), "body", r.param("body"),
                "client_ip", "127.0.0.1", "credential", obj("object", "credential", channel, obj("charge", chargeId))));
    }

    // ---- helpers ----

    /** the user, or null after an invalid-token reply */
    private static User auth(Request r, User u) throws Exception {
        if (u == null) r.json(401, error("invalid_token", "当前会话已失效，请重新登录"));
        return u;
    }

    private static User guestOf(String id) {
        User u = id == null ? null : VendorServer.users.get(id);
        return u != null && u.guest ? u : null;
    }

    static Map<String, Object> error(String error, String description) {
        return obj("error", error, "error_description", description);
    }

    private static String first(Request r, String... names) {
        for (String n : names) if (!empty(r.param(n))) return r.param(n);
        return null;
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static String md5(String text) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) s.append(String.format("%02x", b));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
