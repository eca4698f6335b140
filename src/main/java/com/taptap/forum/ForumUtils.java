/*
 * Static Android helpers for the forum screens. They Base64-encode text, convert between dp and
 * pixels by display density, and turn second-based timestamps into relative-time labels. They also
 * look up resource IDs by name in the app's own package and report screen size. The only shared
 * state is a set of static fields, two of which hold executors that are created lazily.
 */
package com.taptap.forum;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ForumUtils {

    private static Executor mPools;
    private static Handler mHandler;
    private static Executor mQueue;

    public static String encodeToBase64(String str) {

        // getBytes() uses the platform default charset. Base64.DEFAULT wraps its output with
        // newlines, which the chain below strips. A 1-byte input gives four characters ending in
        // two '=' signs; these are dropped, leaving two characters.
        byte[] bytes = str.getBytes();
        String encoded = Base64.encodeToString(bytes, Base64.DEFAULT);

        // URL-safe variant without padding or line breaks
        return encoded.replace("+", "-").replace("/", "_").replace("=", "").replace("\n", "");
    }


    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: at density
        // 2.75, 10 dp gives 27.5 + 0.5 = 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static String formatTimeStamp(long time) {

        String formatStr = null;

        // Both currentTime and time are in seconds, so dv is the age in seconds.
        long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;

        long dv = currentTime - time;


        // 2592000 is 30 × 86400, so anything older than 30 days shows an absolute date and time. A
        // future timestamp gives a negative dv and falls through to the final one-second label.
        if (dv > 2592000) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            formatStr = format.format(new Date(time * 1000));
        } else if (dv > 24 * 3600) {
            // Integer division truncates, so dv = 90000 gives 1 day. A dv of exactly 86400 fails
            // this strict check and shows as 24 hours.
            formatStr = (int) (dv / (24 * 3600)) + "天前";

        } else if (dv > 3600) {
            formatStr = (int) (dv / 3600) + "小时前";
        } else if (dv > 60) {
            formatStr = (int) (dv / 60) + "分前";
        } else if (dv > 1) {
            formatStr = dv + "秒前";
        } else {
            formatStr = "1秒前";
        }
        return formatStr;
    }

    public static int getDrawable(Context context, String name) {

        // getIdentifier returns 0 when no resource of that name and type exists, so callers get 0
        // rather than an exception.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());

    }


    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout",
                context.getPackageName());
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        return outMetrics.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        return outMetrics.widthPixels;
    }

    public static int getViewId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id",
                context.getPackageName());
    }


    private synchronized static Executor getQueue() {
        // Because the method is synchronized, concurrent first calls create only one executor.
        if (mQueue == null) {
            mQueue = Executors.newSingleThreadExecutor();
        }
        return mQueue;

    }


    private synchronized static Executor getPool() {

        if (mPools == null) {
            mPools = Executors.newFixedThreadPool(2);
        }

        return mPools;
    }


    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // This uses the same rounding as dip2px: 28 px at density 2.75 gives 10.18 + 0.5, which
        // truncates to 10 dp.
        return (int) (pxValue / scale + 0.5f);
    }

}
