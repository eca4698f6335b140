// Stand-in for TDS common's device id: init(ctx) makes a random id once and keeps it in the app's
// preferences; getUID() reads it (the X-UA "UID").
package com.tds.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public enum GUIDHelper {
    INSTANCE;

    private volatile String uid;

    public synchronized void init(Context context) {
        if (uid != null || context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("tds_common_guid", Context.MODE_PRIVATE);
        String stored = prefs.getString("guid", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            prefs.edit().putString("guid", stored).apply();
        }
        uid = stored;
    }

    public String getUID() {
        return uid == null ? "" : uid;
    }
}
