/*
 * Static helpers shared by the traffic-control code: dp and pixel conversion, screen size,
 * resource lookup by name, queue-time labels and hex digests. It also holds lazily built executors
 * and a main-thread Handler, which Api uses to move work off the UI thread and back onto it.
 */
package com.xd.sdk.trafficcontrol.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Utils {
    private static Executor mPools;
    private static Executor mQueue;
    private static Handler mHandler;

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest value for positive inputs; for
        // example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * time is in seconds and each threshold is exclusive. For example, 400 falls in the over-300
     * branch and gets the 5-minute label. 1800 still gets the 10-minute label, while 1801 gets the
     * over-30 label.
     */
    public static String formatTime(long time) {
        if (time == 0) {
            return "正在预估中···";
        }

        if (time > 30*60) {
            return "30分钟以上";
        } else if (time > 10*60) {
            return "10分钟";
        } else if (time > 5*60) {
            return "5分钟";
        } else if (time > 3*60) {
            return "3分钟";
        } else {
            return "1分钟";
        }
    }

    public static int getDrawable(Context context, String name){
        // Resources.getIdentifier returns 0 when no resource with that name and type exists, and
        // the same holds for the layout and id lookups.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    private synchronized static Executor getPool() {
        if (mPools == null) {
            // With two threads, at most two runOnAsync tasks run at once and further tasks wait in
            // the pool's queue.
            mPools = Executors.newFixedThreadPool(2);
        }

        return mPools;
    }

    private synchronized static Executor getQueue() {
        if (mQueue == null) {
            // A single thread runs runOnQueue tasks one at a time, in the order they were
            // submitted.
            mQueue = Executors.newSingleThreadExecutor();
        }

        return mQueue;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static String getSignature(String algorithm, byte[] src) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(src);
            byte[] hashCodeBytes = messageDigest.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : hashCodeBytes) {
                // Masking each byte to 0..255 and printing two lowercase hex digits gives 64
                // characters for a 32-byte SHA-256 digest.
                sb.append(String.format("%02x", b & 0xff));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // This is reached only when MessageDigest does not know the algorithm name, so callers get
        // null instead of an exception.
        return null;
    }

    public static int getViewId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static  int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Uses the reverse of dip2px with the same rounding; for example, 28 px at density 2.75
        // gives 10.18 + 0.5, which casts to 10.
        return (int) (pxValue / scale + 0.5f);
    }

    public static void runOnAsync(Runnable runnable) {
        getPool().execute(runnable);
    }

    public static void runOnQueue(Runnable runnable) {
        getQueue().execute(runnable);
    }

    public static void runOnUIThread(Runnable runnable) {
        // Double-checked creation builds one Handler bound to the main Looper, so posted runnables
        // run on the UI thread no matter which thread calls.
        if (mHandler == null) {
            synchronized (Utils.class) {
                if (mHandler == null) {
                    mHandler = new Handler(Looper.getMainLooper());
                }
            }
        }

        mHandler.post(runnable);
    }
}
