package com.xd.sdklib.helper;

import android.text.TextUtils;

import com.xd.xdsdk.XDPlatform;

/**
 * Real-name state of a user as the user centre shows it.
 */
public class AuthHelper {
    public enum AuthState {
        /** not authenticated (authoriz_state 0 or no user) */
        UN_AUTH,
        /** authenticated through another game: user.getGame() names another app id */
        AUTH_OTHER,
        /** authenticated in this game */
        AUTH_SELF
    }

    public static AuthState checkAuthentication(XDUser user) {
        if (user == null || user.getAuthoriz_state() <= 0) {
            return AuthState.UN_AUTH;
        }
        String game = user.getGame();
        if (!TextUtils.isEmpty(game) && !game.equals(XDPlatform.getAppid())) {
            return AuthState.AUTH_OTHER;
        }
        return AuthState.AUTH_SELF;
    }
}
