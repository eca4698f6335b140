/*
 * Static, stateless helpers used by the moment SDK: URL-safe Base64 conversion of strings, quiet
 * closing, screen size and dp/px conversion, resource id lookup by name, localized string lookup,
 * random lowercase strings, and network state codes. Methods that take a Context read system
 * services or resources from it.
 */
package com.tds.moment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.tds.common.localize.LocalizeManager;

import java.io.Closeable;
import java.io.IOException;
import java.util.Random;

public class Utils {

    /**
     * Expects the URL-safe alphabet. The decoded bytes become a String in the platform default
     * charset.
     */
    public static String decodeFromBase64(String str) {

        return new String(android.util.Base64.decode(str, android.util.Base64.URL_SAFE));
    }

    /**
     * An empty input returns "" at once. Otherwise the input is encoded as standard Base64, then
     * '+' becomes '-', '/' becomes '_', and padding and the line breaks added by DEFAULT are
     * removed. For example, "ab" gives "YWI=", which becomes "YWI". The input must not be null.
     */
    public static String encodeToBase64(String binaryStr) {
        if (binaryStr.length() == 0) {
            return "";
        }

        String result = android.util.Base64.encodeToString(binaryStr.getBytes(), android.util.Base64.DEFAULT);

        return result.replace("+", "-").replace("/", "_").replace("=", "").replace("\n", "");
    }



    /**
     * A null closeable is ignored, and an IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    // 获取屏幕宽度
    public static int getScreenWidth(Context context) {
        // Reads the default display's metrics, so the result is in pixels for the whole display.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels;
    }

    // 获取屏幕高度
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics.heightPixels;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10dp at density
        // 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in reverse: 31px at density 2 gives 15.5 + 0.5 = 16.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Returns false when there is no ConnectivityManager or no active network, and true only when
     * the active network reports itself available.
     */
    public static boolean networkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

    public static String randomStr(int targetStringLength) {
        Random random = new Random();

        StringBuilder buffer = new StringBuilder(targetStringLength);
        for (int i = 0; i < targetStringLength; i++) {
            // nextFloat is in [0, 1), so the product is 0 to 25 and each character is between 'a'
            // and 'z'. A length of 0 gives "".
            buffer.append((char) ('a' + (int) (random.nextFloat() * ('z' - 'a' + 1))));
        }
        return buffer.toString();
    }

    /**
     * These lookups resolve resources by name in the app's package. getIdentifier returns 0 when
     * no resource of that name and type exists.
     */
    public static int getString(Context context, String string_name) {
        return context.getResources().getIdentifier(string_name, "string", context.getPackageName());
    }

    public static int getLayoutId(Context context, String layout_name) {
        return context.getResources().getIdentifier(layout_name, "layout", context.getPackageName());
    }

    public static int getViewId(Context context, String view_name) {
        return context.getResources().getIdentifier(view_name, "id", context.getPackageName());
    }

    public static int getStyle(Context context, String style_name) {
        return context.getResources().getIdentifier(style_name, "style", context.getPackageName());
    }

    public static int getDrawable(Context context, String drawable_name) {
        return context.getResources().getIdentifier(drawable_name, "drawable", context.getPackageName());
    }

    public static int getColor(Context context, String colorName) {
        return context.getResources().getIdentifier(colorName, "color", context.getPackageName());
    }

    public static String getTranslatedString(String key){
        // initSdk configures this store. Before that configuration runs, lookups depend on
        // LocalizeManager's behavior for an unconfigured store.
        return LocalizeManager.getLocalizeStore(TapTapMomentSdk.SDK_NAME).getStringValue(key);
    }


    /**
     * 获取当前网络状态
     *
     * @param context 上下文
     * @return 0:无网络 1:未知类型 2:wifi 其余为各类移动网络
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return 0;
        }
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // With no ConnectivityManager or no available active network, the result is 0.
        if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
            // 无网络
            return 0;
        } else {
            // Wifi that is connected or still connecting gives 2, ahead of any mobile type.
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null) {
                NetworkInfo.State state = wifiInfo.getState();
                if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                    // wifi的状态：连接或连接中
                    return 2;
                }
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int networkType = telephonyManager.getNetworkType();
            // Known mobile types map to the codes below, for example LTE to 10 and GPRS to 3. Any
            // unlisted type returns 1.
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return 5;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return 7;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return 4;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return 9;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return 6;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return 10;
                default:
                    return 1;
            }
        }
    }
}
