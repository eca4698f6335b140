package net.torbetec.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.net.BindException;
import java.net.InetAddress;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the anti-addiction server (api-sdk.vendor.example, see VendorServer): it gives the
 * kit a session for a user's token, with the user's type from the age of their ID card, and keeps
 * each user's play time a day and pay a month. Rules for minors and users without real name: no
 * play from 22:00 to 8:00 (Beijing time), 90 minutes on weekdays and 3 hours at weekends, 1 hour
 * for users without real name; no pay under 8 or without real name, 50 yuan at once and 200 a
 * month from 8 to 15, 100 and 400 from 16 to 17. Amounts in fen. The kit's socket
 * (wss://api-sdk.vendor.example:8443/v3/fcm/ws) is okhttp's MockWebServer, opened to a session.
 */
public final class AntiAddictionPaths {
    static final String HOST = "api-sdk.vendor.example";
    static final int ADULT = 4;
    static final String TITLE = "健康游戏提示";
    static final int SOCKET_PORT = 8443;

    /** the server's clock in Beijing time; a test may fix it */
    public static Clock clock = Clock.system(ZoneId.of("Asia/Shanghai"));
    /** the kit's sessions: its access token to the user */
    static final Map<String, VendorServer.User> sessions = new ConcurrentHashMap<>();
    /** seconds played, by user id and day */
    static final Map<String, Long> played = new ConcurrentHashMap<>();
    /** fen paid, by user id and month */
    static final Map<String, Long> paid = new ConcurrentHashMap<>();

    private AntiAddictionPaths() {
    }

    static {
        VendorServer.route(HOST, "/v3/fcm/authorizations", r -> {
            VendorServer.User u = r.user();
            if (u == null) {
                r.json(401, VendorServer.obj("code", 401, "message", "token invalid"));
                return;
            }
            String accessToken = VendorServer.newToken();
            sessions.put(accessToken, u);
            r.json(VendorServer.obj("userId", u.id, "accessToken", accessToken, "accountType", accountType(u),
                    "remainTime", remainTime(u)));
        });
        VendorServer.route(HOST, "/v3/fcm/get_config", r -> {
            if (session(r) != null) {
                r.json(VendorServer.obj("game", r.param("game"), "nightStrictStart", "22:00", "nightStrictEnd", "08:00",
                        "childCommonTime", 5400, "childHolidayTime", 10800, "unIdentifyTime", 3600));
            }
        });
        VendorServer.route(HOST, "/v3/fcm/get_server_time", r -> r.json(VendorServer.obj("timestamp", clock.millis())));
        VendorServer.route(HOST, "/v3/fcm/set_play_log", r -> {
            VendorServer.User u = session(r);
            if (u == null) {
                return;
            }
            // each [start, end] of the server's times in seconds counts for today; the last is the
            // interval now, empty when the kit asks for the user's state
            JsonArray serverTimes = r.json.getAsJsonObject("playLogs").getAsJsonArray("serverTimes");
            long seconds = 0;
            long last = 0;
            for (JsonElement times : serverTimes) {
                last = times.getAsJsonArray().get(1).getAsLong() - times.getAsJsonArray().get(0).getAsLong();
                seconds += Math.max(0, last);
            }
            long cost = played.merge(u.id + "@" + LocalDate.now(clock), seconds, Long::sum);
            int remain = remainTime(u);
            int restrictType = accountType(u) == ADULT ? 0 : remain < timeLeft(u) || night() ? 1 : 2;
            String description = restrictType == 0 ? "" : remain > 0 ? "您今日游戏时间还剩余${remaining}分钟，请注意适当休息。"
                    : restrictType == 1 ? "每日22点至次日8点为健康保护时段，当前无法进入游戏。" : "您今日游戏时间已用完，请注意适当休息。";
            r.json(VendorServer.obj("remainTime", remain, "costTime", cost, "restrictType", restrictType,
                    "checkUser", last <= 0, "title", restrictType == 0 ? "" : TITLE, "description", description));
        });
        VendorServer.route(HOST, "/v3/fcm/check_pay", r -> {
            VendorServer.User u = session(r);
            if (u == null) {
                return;
            }
            int type = accountType(u);
            long amount = Long.parseLong(r.param("amount"));
            long single = type == 2 ? 5000 : type == 3 ? 10000 : type == ADULT ? Long.MAX_VALUE : 0;
            long month = single == Long.MAX_VALUE ? single : single * 4;
            long paidThisMonth = paid.getOrDefault(u.id + "@" + YearMonth.now(clock), 0L);
            String description = single == 0 ? "根据国家相关规定，未实名或未满8周岁的用户无法充值。"
                    : amount > single ? "根据国家相关规定，您单次充值不能超过" + single / 100 + "元。"
                    : paidThisMonth + amount > month ? "根据国家相关规定，您本月充值不能超过" + month / 100 + "元。" : null;
            r.json(description == null ? VendorServer.obj() : VendorServer.obj("title", "健康消费提示", "description", description));
        });
        startSocketServer();
        VendorServer.route(HOST, "/v3/fcm/submit_pay", r -> {
            VendorServer.User u = session(r);
            if (u != null) {
                paid.merge(u.id + "@" + YearMonth.now(clock), Long.parseLong(r.param("amount")), Long::sum);
                r.json(VendorServer.obj());
            }
        });
    }

    /** the socket server, with the certificate of VendorServer; waits for a program holding its port */
    static void startSocketServer() {
        try {
            SSLContext ssl = VendorServer.sslContext();
            for (int tries = 0; ; tries++) {
                MockWebServer server = new MockWebServer();
                server.useHttps(ssl.getSocketFactory(), false);
                server.setDispatcher(new Dispatcher() {
                    @Override
                    public MockResponse dispatch(RecordedRequest request) {
                        String authorization = request.getHeader("Authorization");
                        System.out.println("server: socket " + request.getPath());
                        if (!request.getPath().startsWith("/v3/fcm/ws") || authorization == null
                                || !sessions.containsKey(authorization.replaceFirst("^Bearer ", ""))) {
                            return new MockResponse().setResponseCode(401);
                        }
                        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                            @Override
                            public void onClosing(WebSocket webSocket, int code, String reason) {
                                webSocket.close(code, null);
                            }
                        });
                    }
                });
                try {
                    server.start(InetAddress.getByName(VendorServer.address()), SOCKET_PORT);
                    return;
                } catch (BindException e) {
                    if (tries == 90) throw e;
                    Thread.sleep(1000);
                }
            }
        } catch (Exception e) {
            System.out.println("server: no anti-addiction socket: " + e);
        }
    }

    /** the user of the kit's access token in the Authorization header; without one replies 401 */
    static VendorServer.User session(VendorServer.Request r) throws Exception {
        String authorization = r.header("Authorization");
        VendorServer.User u = authorization == null ? null : sessions.get(authorization.replaceFirst("^Bearer ", ""));
        if (u == null) {
            r.json(401, VendorServer.obj("code", 401, "message", "not authorized"));
        }
        return u;
    }

    /** 0 guest, 5 no real name, 1 under 8, 2 from 8 to 15, 3 16 and 17, 4 adult */
    static int accountType(VendorServer.User u) {
        int age = u.age();
        return u.guest ? 0 : age < 0 ? 5 : age < 8 ? 1 : age < 16 ? 2 : age < 18 ? 3 : ADULT;
    }

    static boolean night() {
        int hour = LocalDateTime.now(clock).getHour();
        return hour >= 22 || hour < 8;
    }

    /** seconds of play left today by the day's time alone */
    static int timeLeft(VendorServer.User u) {
        LocalDateTime now = LocalDateTime.now(clock);
        int type = accountType(u);
        int limit = type == ADULT ? Integer.MAX_VALUE : type == 0 || type == 5 ? 3600
                : now.getDayOfWeek() == DayOfWeek.SATURDAY || now.getDayOfWeek() == DayOfWeek.SUNDAY ? 10800 : 5400;
        return (int) Math.max(0, limit - played.getOrDefault(u.id + "@" + now.toLocalDate(), 0L));
    }

    /** seconds of play left now: the day's time, up to 22:00, none at night */
    static int remainTime(VendorServer.User u) {
        if (accountType(u) == ADULT) {
            return timeLeft(u);
        }
        LocalDateTime now = LocalDateTime.now(clock);
        return night() ? 0 : (int) Math.min(timeLeft(u), now.until(now.toLocalDate().atTime(22, 0), ChronoUnit.SECONDS));
    }
}
