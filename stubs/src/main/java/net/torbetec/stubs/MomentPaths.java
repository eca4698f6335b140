package net.torbetec.stubs;

import com.taptap.sdk.AccessToken;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static net.torbetec.stubs.VendorServer.obj;

/**
 * Stand-in for the TapTap Moment servers (CN and IO hosts): the unread notice count of the
 * signed-in TapTap user (see VendorServer). The request carries a MAC authorization signed with the
 * mac_key of the account signed in through the TapTap login stand-in; the answer counts the
 * notices kept for the app (client id) and for the user (kid), which tests may set.
 */
public final class MomentPaths {

    /** unread notices by client id */
    public static final Map<String, Integer> appNotices = new ConcurrentHashMap<>();
    /** unread notices by TapTap kid */
    public static final Map<String, Integer> userNotices = new ConcurrentHashMap<>();

    private static final Pattern MAC = Pattern.compile("MAC id=\"([^\"]*)\",ts=\"([^\"]*)\",nonce=\"([^\"]*)\",mac=\"([^\"]*)\"");

    static {
        for (String host : new String[]{"service-one.example", "service-two.example"}) {
            VendorServer.route(host, "/api/feed/v6/reminder-with-user", r -> {
                String kid = kidOfSignature(r);
                String clientId = r.param("client_id");
                if (kid == null || clientId == null || clientId.isEmpty()) {
                    r.json(401, obj("success", false, "data", obj("error", "invalid_token", "msg", "invalid MAC token")));
                    return;
                }
                r.json(obj("success", true, "data", obj("appNoticeNum", appNotices.getOrDefault(clientId, 0),
                        "userNoticeNum", userNotices.getOrDefault(kid, 0))));
            });
        }
    }

    /** the kid of a valid MAC authorization of a GET to this path and query, else null */
    private static String kidOfSignature(VendorServer.Request r) throws Exception {
        String authorization = r.header("authorization");
        Matcher m = MAC.matcher(authorization == null ? "" : authorization);
        if (!m.matches()) return null;
        // the TapTap account signed in through the login stand-in (what the TapTap servers know)
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || !token.kid.equals(m.group(1))) return null;
        String macKey = token.mac_key;
        StringBuilder pathAndQuery = new StringBuilder(r.path);
        String sep = "?";
        for (Map.Entry<String, String> e : r.query.entrySet()) {
            pathAndQuery.append(sep).append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            sep = "&";
        }
        String text = m.group(2) + "\n" + m.group(3) + "\nGET\n" + pathAndQuery + "\n" + r.host + "\n443\n\n";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(macKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        return expected.equals(m.group(4)) ? m.group(1) : null;
    }

}
