/*
 * Static entry point that shows one HomeFragment dialog for a logged-in user and routes JSON
 * function calls into InvokeFuncService. Each openXDLive overload first dismisses the dialog it is
 * tracking. Only when XDSDK reports a login does it build a new fragment with the app id, the
 * access token and, optionally, a target URL and orientation. It then shows the fragment through
 * the activity's fragment manager under the tag "home". The static homeFragment field is shared by
 * the open methods, closeXDLive and each dialog's close wrapper; the app's listener is stored
 * separately through setCallback.
 */
package com.zenlelix.xdlive;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

import com.xd.xdsdk.XDSDK;
import com.zenlelix.xdlive.view.HomeFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class XDLive {
    /**
     * The dialog currently tracked; it is cleared by closeXDLive or by the close event of that
     * same instance.
     */
    private static HomeFragment homeFragment;
    /**
     * The app listener, which may be null; every relayed event checks it before calling.
     */
    private static XDLiveCallback callback;

    public static void setCallback(XDLiveCallback callback) {
        XDLive.callback = callback;
    }

    public static void openXDLive(Context context, String appId) {
        // The dismiss runs before the login check, so calling open while logged out still closes
        // the previous dialog.
        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
        }
        if (XDSDK.isLoggedIn()) {
            homeFragment = new HomeFragment();
            final HomeFragment opened = homeFragment;
            // The wrapper clears homeFragment when this page closes, not when an earlier one it
            // replaced does. It reads the app callback at event time, so a later setCallback still
            // takes effect.
            homeFragment.setXDLiveCallBack(new XDLiveCallback() {
                @Override
                public void onXDLiveOpen() {
                    if (callback != null) {
                        callback.onXDLiveOpen();
                    }
                }

                @Override
                public void onXDLiveClosed() {
                    if (callback != null) {
                        callback.onXDLiveClosed();
                    }
                    if (homeFragment == opened) {
                        homeFragment = null;
                    }
                }
            });

            Bundle args = new Bundle();
            args.putString("app_id", appId);
            args.putString("token", XDSDK.getAccessToken());
            homeFragment.setArguments(args);
            // The context must be an Activity, or the cast throws ClassCastException.
            homeFragment.show(((Activity) context).getFragmentManager(), "home");
        }
    }

    /**
     * Same as the two-argument form, but it adds a "url" argument only for a non-empty targetUrl;
     * null or "" leaves the key absent.
     */
    public static void openXDLive(Context context, String appId, String targetUrl) {
        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
        }
        if (XDSDK.isLoggedIn()) {
            homeFragment = new HomeFragment();
            final HomeFragment opened = homeFragment;
            homeFragment.setXDLiveCallBack(new XDLiveCallback() {
                @Override
                public void onXDLiveOpen() {
                    if (callback != null) {
                        callback.onXDLiveOpen();
                    }
                }

                @Override
                public void onXDLiveClosed() {
                    if (callback != null) {
                        callback.onXDLiveClosed();
                    }
                    if (homeFragment == opened) {
                        homeFragment = null;
                    }
                }
            });

            Bundle args = new Bundle();
            args.putString("app_id", appId);
            args.putString("token", XDSDK.getAccessToken());
            if (targetUrl != null && targetUrl.length() > 0) {
                args.putString("url", targetUrl);
            }
            homeFragment.setArguments(args);
            homeFragment.show(((Activity) context).getFragmentManager(), "home");
        }
    }

    /**
     * Values for the orientation argument of the four-argument openXDLive, forwarded unchanged to
     * the fragment.
     */
    public static final int XDLiveOrientationDefault = 0;
    public static final int XDLiveOrientationPortrait = 1;
    public static final int XDLiveOrientationLandscape = 2;

    public static void openXDLive(Context context, String appId, String targetUrl, int orientation) {
        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
        }
        if (XDSDK.isLoggedIn()) {
            homeFragment = new HomeFragment();
            final HomeFragment opened = homeFragment;
            homeFragment.setXDLiveCallBack(new XDLiveCallback() {
                @Override
                public void onXDLiveOpen() {
                    if (callback != null) {
                        callback.onXDLiveOpen();
                    }
                }

                @Override
                public void onXDLiveClosed() {
                    if (callback != null) {
                        callback.onXDLiveClosed();
                    }
                    if (homeFragment == opened) {
                        homeFragment = null;
                    }
                }
            });

            Bundle args = new Bundle();
            args.putString("app_id", appId);
            args.putString("token", XDSDK.getAccessToken());
            if (targetUrl != null && targetUrl.length() > 0) {
                args.putString("url", targetUrl);
            }
            homeFragment.setArguments(args);
            // Set after the arguments and before show, so the fragment already holds it when it is
            // displayed.
            homeFragment.setXDLiveOrientation(orientation);
            homeFragment.show(((Activity) context).getFragmentManager(), "home");
        }
    }

    /**
     * The reference is dropped at once; the dialog's later close event then sees a different field
     * value and leaves it alone.
     */
    public static void closeXDLive() {
        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
            homeFragment = null;
        }
    }

    public interface FunResultStringListener {
        void onResult(String s);
    }

    /**
     * callbackId is used only in the parse-failure reply. For example, params "abc" throws
     * JSONException and the listener receives status -1, "illegal params" and the id under
     * "unity_callback_id".
     */
    public static void invokeFun(String callbackId, String params, final FunResultStringListener listener) {
        try {
            // Parsed JSON goes to the service; with no handlers registered, it replies with status
            // -1 and "not ready".
            JSONObject paramsMap = new JSONObject(params);
            InvokeFuncService.INSTANCE.invoke(paramsMap, new InvokeFuncService.OnFuncCallbackListener() {
                @Override
                public void onFuncCallback(JSONObject result) {
                    // A null result from a handler reaches the string listener as an empty string.
                    listener.onResult(result == null ? "" : result.toString());
                }
            });
        } catch (JSONException e) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("unity_callback_id", callbackId);
                ret.put("status", -1);
                ret.put("msg", "illegal params");
                listener.onResult(ret.toString());
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
    }

    public interface FuncResultListener {
        void onResult(JSONObject result);
    }

    /**
     * JSON passes through unchanged; null params produce no reply because the service returns
     * early.
     */
    public static void invokeFunc(JSONObject params, final FuncResultListener listener) {
        InvokeFuncService.INSTANCE.invoke(params, new InvokeFuncService.OnFuncCallbackListener() {
            @Override
            public void onFuncCallback(JSONObject result) {
                listener.onResult(result);
            }
        });
    }

    /**
     * Events are relayed from the fragment through the per-dialog wrapper to the listener set by
     * setCallback.
     */
    public interface XDLiveCallback {
        void onXDLiveOpen();
        void onXDLiveClosed();
    }
}
