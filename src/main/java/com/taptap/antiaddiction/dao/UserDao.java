/*
 * Persists the authenticated user as one Gson JSON string under a single key of a private
 * SharedPreferences file. saveUser writes it, getUser parses it back, and clearUserInfo overwrites
 * it with an empty string, which getUser reads as no user.
 */
package com.taptap.antiaddiction.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.taptap.antiaddiction.entity.AntiUserInfo;

/**
 * usage: 用户的本地数据对接
 */
public class UserDao {

    private static final String USER_KEY = "USER_KEY";
    private static final String USER_PREFIX = "USER_INFO";
    private static final Gson gson = new GsonBuilder().create();

    public static void clearUserInfo(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_PREFIX, 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_KEY, "");
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getUser already sees the cleared value.
        editor.apply();
    }

    /**
     * Returns null when context is null, the key is missing or empty, or the JSON cannot be
     * parsed; a parse error is only printed.
     */
    public static AntiUserInfo getUser(Context context) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(USER_PREFIX, 0);

            String userJson = sharedPreferences.getString(USER_KEY, null);
            if (userJson != null && userJson.length() > 0) {
                try {
                    return gson.fromJson(userJson, AntiUserInfo.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static void saveUser(Context context, AntiUserInfo user) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_PREFIX, 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_KEY, gson.toJson(user, AntiUserInfo.class));
        editor.apply();
    }

}
