/*
 * Wraps android.util.Log. Debug lines pass only after setIsDebug(true), while error lines always
 * pass under the AntiAddiction tag.
 */
package com.taptap.antiaddiction.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "AntiAddiction";
    private static boolean isDebug = false;

    public static void setIsDebug(boolean debug) {
        isDebug = debug;
    }

    public static void logd(String msg) {
        logd(TAG, msg);
    }

    public static void logd(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }

    public static void loge(String msg) {
        Log.e(TAG, msg);
    }
}
