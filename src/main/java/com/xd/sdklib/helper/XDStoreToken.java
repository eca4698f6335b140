/*
 * Stores one token string under the key "XDToken" in a private SharedPreferences file named
 * "XDUserToken", reached through the Context passed to the constructor.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;

// 使用 sharedPreference 来存储

public class XDStoreToken {
    private static final String PREFS_NAME = "XDUserToken";
    private Context context = null;

    public XDStoreToken(Context context) {this.context = context;}

    /**
     * Writes an empty string instead of removing the key, so getToken afterwards returns "", the
     * same value as when no token was ever set.
     */
    public void cleanToken() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("XDToken", "");
        editor.apply();
    }

    public String getToken() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString("XDToken", "");
    }

    public void setToken(String token) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("XDToken", token);
        // apply() updates the in-memory value at once and writes it to disk in the background, so
        // an immediate getToken sees the new token.
        editor.apply();
    }
}
