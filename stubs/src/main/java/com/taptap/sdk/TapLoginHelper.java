// Stand-in for the TapTap login SDK (a sign-in service, not rebuilt): init registers the ISC
// service "TapLogin"; a sign-in signs in a stand-in account with a fresh kid, mac_key,
// access_token and open ids each time, kept as the current token until logout. A test may make
// the next sign-in cancel (cancelNextLogin).
package com.taptap.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.net.Api;
import com.tds.common.isc.IscServiceManager;

import java.security.SecureRandom;
import java.util.UUID;

public class TapLoginHelper {

    /** The message a cancelled sign-in fails with. */
    public static final String LOGIN_CANCEL = "Login cancel";

    private static final SecureRandom RANDOM = new SecureRandom();

    static volatile String clientId;
    static volatile LoginSdkConfig config;
    static volatile AccessToken currentAccessToken;
    static volatile Profile currentProfile;
    private static volatile String nextFailure;

    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken accessToken);

        void onLoginCancel();

        void onLoginError(AccountGlobalError accountGlobalError);
    }

    public static void init(Context context, String clientId, LoginSdkConfig config) {
        TapLoginHelper.clientId = clientId;
        TapLoginHelper.config = config == null ? new LoginSdkConfig() : config;
        IscServiceManager.register(IscTapLoginService.class);
    }

    /** The client id given to init (read by name by the forum). */
    public static String getClientId() {
        return clientId;
    }

    /** For tests: the next sign-in is cancelled by the user. */
    public static void cancelNextLogin() {
        nextFailure = LOGIN_CANCEL;
    }

    /** Signs the stand-in account in, or fails with LOGIN_CANCEL when a test asked for a cancel. */
    static synchronized AccessToken signIn() throws Exception {
        String failure = nextFailure;
        nextFailure = null;
        if (clientId == null) {
            throw new IllegalStateException("TapLoginHelper.init was not called");
        }
        if (failure != null) {
            throw new Exception(failure);
        }
        AccessToken token = new AccessToken();
        token.kid = randomHex(16);
        token.access_token = randomHex(24);
        token.token_type = "mac";
        token.mac_key = randomHex(20);
        token.mac_algorithm = "hmac-sha-1";
        String openid = UUID.randomUUID().toString();
        currentProfile = new Profile("TapTap player " + openid.substring(0, 6), openid,
                UUID.randomUUID().toString());
        currentAccessToken = token;
        return token;
    }

    public static void fetchProfileForCurrentAccessToken(final Api.ApiCallback<Profile> callback) {
        final Profile profile = currentProfile;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (currentAccessToken == null || profile == null) {
                callback.onError(new IllegalStateException("not logged in"));
            } else {
                callback.onSuccess(profile);
            }
        });
    }

    public static void logout() {
        currentAccessToken = null;
        currentProfile = null;
    }

    private static String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder sb = new StringBuilder();
        for (byte b : value) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
