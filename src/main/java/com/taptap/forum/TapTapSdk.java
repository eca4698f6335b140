/*
 * Starts the forum screen from a host activity and passes its show and hide events to one static
 * listener. Every overload builds a Config and ends in the Config variant. That variant packs the
 * settings into intent extras, swaps in a fresh local broadcast receiver for the appear and
 * disappear actions, and only then starts TapTapActivity. The receiver and the listener are both
 * static, so only one forum session's callbacks are tracked at a time, and the listener from
 * setListener serves every call.
 */
package com.taptap.forum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Locale;

public class TapTapSdk {

    //横屏
    public static int ORIENTATION_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

    //竖屏
    public static int ORIENTATION_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    //论坛界面出现/消失的广播
    static final String TAP_FORUM_APPEAR_ACTION = "appear.forum.taptap.action";

    /**
     * Package-private so classes in com.taptap.forum, such as the activity started below, can send
     * these exact actions, which the receiver matches with equals.
     */
    static final String TAP_FORUM_DISAPPEAR_ACTION = "disappear.forum.taptap.action";

    //TapTap广播Receiver
    protected static BroadcastReceiver broadcastReceiver;

    //TapTapSdk界面回调
    protected static TapTapSdkListener tapTapSdkListener;

    //Config
    public static class Config {
        //appid
        public String appid = "";
        //横竖屏
        public int orientation = ORIENTATION_LANDSCAPE;
        //唯一标识
        public String uri = null;
        //语言环境
        public Locale locale = null;
        //加载域名
        public String site = "cn";
    }

    /**
     * 打开TapTap论坛
     *
     * @param activity 宿主Activity
     * @param config   配置文件
     */
    public static void openTapTapForum(final Activity activity, Config config) {
        Intent intent = new Intent();
        intent.setClass(activity, TapTapActivity.class);
        intent.putExtra("type", "forum");
        intent.putExtra("app_id", config.appid);
        intent.putExtra("orientation", config.orientation);
        // Optional extras are added only when set, so the activity finds no key at all rather than
        // a null value for uri, locale or site.
        if (config.uri != null) {
            intent.putExtra("uri", config.uri);
        }
        if (config.locale != null) {
            intent.putExtra("locale", config.locale);
        }
        // Config defaults site to "cn", so the overloads always send it; only a Config whose site
        // was set to null leaves it out.
        if (config.site != null) {
            intent.putExtra("site", config.site);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TAP_FORUM_APPEAR_ACTION);
        intentFilter.addAction(TAP_FORUM_DISAPPEAR_ACTION);
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        // Only one receiver is kept: one left from an earlier open, for example one that never got
        // a disappear broadcast, is unregistered before being replaced, so events are not
        // delivered twice.
        if (broadcastReceiver != null) {
            manager.unregisterReceiver(broadcastReceiver);
        }
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                // With no listener, both actions are dropped, including disappear, so the receiver
                // then stays registered until the next open replaces it.
                if (tapTapSdkListener == null) {
                    return;
                }
                if (action.equals(TAP_FORUM_APPEAR_ACTION)) {
                    tapTapSdkListener.onForumAppear();
                } else if (action.equals(TAP_FORUM_DISAPPEAR_ACTION)) {
                    tapTapSdkListener.onForumDisappear();
                    // After the forum disappears the receiver removes itself and clears the static
                    // field, so the next open has nothing to unregister.
                    manager.unregisterReceiver(broadcastReceiver);
                    broadcastReceiver = null;
                }
            }
        };
        // Registering before startActivity means the receiver is already listening when the
        // started activity sends its appear broadcast.
        manager.registerReceiver(broadcastReceiver, intentFilter);
        activity.startActivity(intent);
    }

    /**
     * 打开TapTap论坛
     *
     * @param activity 宿主Activity
     * @param appid    appid
     */
    public static void openTapTapForum(Activity activity, String appid) {
        // Example: openTapTapForum(activity, "123") passes through the overloads as landscape, uri
        // null and locale null, and reaches the Config variant with site still at its default
        // "cn".
        openTapTapForum(activity, appid, ORIENTATION_LANDSCAPE);
    }

    /**
     * 打开TapTap论坛
     *
     * @param activity 宿主Activity
     * @param appid    appid
     * @param orientation 横竖屏
     */
    public static void openTapTapForum(Activity activity, String appid, int orientation) {
        openTapTapForum(activity, appid, orientation, null);
    }

    /**
     * 打开TapTap论坛
     *
     * @param activity 宿主Activity
     * @param appid    appid
     * @param orientation 横竖屏
     * @param uri      唯一标识
     */
    public static void openTapTapForum(Activity activity, String appid, int orientation, String uri) {
        openTapTapForum(activity, appid, orientation, uri, null);
    }


    /**
     * 打开TapTap论坛
     *
     * @param activity 宿主Activity
     * @param appid    appid
     * @param orientation 横竖屏
     * @param uri      唯一标识
     * @param locale   语言环境
     */
    public static void openTapTapForum(Activity activity,
                                       String appid, int orientation,
                                       String uri, Locale locale) {
        // Fields not set here keep their Config defaults, so site is always "cn" on this path.
        Config config = new Config();
        config.appid = appid;
        config.orientation = orientation;
        config.uri = uri;
        config.locale = locale;
        openTapTapForum(activity, config);
    }

    /**
     * 设置界面回调，回调接口需要在Activity的onDestroy方法中置空
     * 否则会造成内存泄露
     */
    public static void setListener(TapTapSdkListener listener) {
        // Stored statically and read each time a broadcast arrives, so a listener set after the
        // forum opens still gets later events, and setting null silences them.
        tapTapSdkListener = listener;
    }

    /**
     * Called from the receiver: onForumAppear for the appear action, onForumDisappear for the
     * disappear action.
     */
    public interface TapTapSdkListener {
        void onForumAppear();

        void onForumDisappear();
    }

}
