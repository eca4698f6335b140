package net.torbetec.stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the ads server: the ad parameters path (see VendorServer). Each app (client_id)
 * gets, at its first request, the parameters of the named channel, TT (appName, appID, channel)
 * or GDT (userActionSetId, secretKey), with fresh ids, kept in {@link #parameters}. The answer's
 * parameter_str is encrypted as the ads SDK's DecodeUtil decrypts it: AES/CBC/PKCS5Padding, key =
 * MD5 of the protocol's key string, zero IV, Base64.
 */
final class AdsPaths {
    private static final String KEY = "YOUR_AES_KEY";
    /** "client_id/name" -> the channel's parameters */
    static final Map<String, Map<String, Object>> parameters = new ConcurrentHashMap<>();

    static {
        VendorServer.route("api.ads.example", "/v3/sdk/get_ad_parameter", r -> {
            String clientId = r.param("client_id");
            String name = r.param("name");
            if (clientId == null || clientId.isEmpty() || !("TT".equals(name) || "GDT".equals(name))) {
                r.json(404, VendorServer.obj("code", 404, "msg", "no ad parameters named " + name + " for " + clientId));
                return;
            }
            Map<String, Object> parameter = parameters.computeIfAbsent(clientId + "/" + name, k -> "TT".equals(name)
                    ? VendorServer.obj("channelName", name, "appName", clientId, "appID", VendorServer.newId(), "channel", "tt_" + clientId)
                    : VendorServer.obj("channelName", name, "userActionSetId", VendorServer.newId(), "secretKey", VendorServer.newToken()));
            String list = VendorServer.GSON.toJson(Collections.singletonList(
                    VendorServer.obj("name", name, "parameter", VendorServer.GSON.toJson(parameter))));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(MessageDigest.getInstance("MD5").digest(KEY.getBytes(StandardCharsets.UTF_8)), "AES"),
                    new IvParameterSpec(new byte[16]));
            r.json(VendorServer.obj("code", 200, "parameter_str",
                    Base64.getEncoder().encodeToString(cipher.doFinal(list.getBytes(StandardCharsets.UTF_8)))));
        });
    }
}
