/*
 * Static logging facade: setIsDebug stores a shared flag, and each d, i and e overload, with or
 * without a tag, returns without doing anything.
 */
package com.xd.ads.common.utils;

public class AdsLog {

    private static boolean IS_DEBUG = false;

    private static final String TAG = "XDAds";

    public static void setIsDebug(final boolean isDebug) {
        IS_DEBUG = isDebug;
    }

    public static void d(String msg) {
    }

    public static void d(String tag, String msg) {
    }

    public static void i(String msg) {
    }

    public static void i(String tag, String msg) {
    }

    public static void e(String msg) {
    }

    public static void e(String tag, String msg) {
    }
}
