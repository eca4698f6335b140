/*
 * Reads a JSON asset named adConfig to find an ad channel and a channel name, caches both in
 * static fields, and forwards init, event, debug-flag and session calls by reflection to an ad SDK
 * class that may be absent. initAdSdk is meant to run first, because it fills the cached fields.
 * sendEvent, sendIsDebug and sendRegisterEventWithUniqueId return early while either field is null
 * or empty. A channel name from a reflected external lookup takes priority over the asset's
 * channelName. Reflection failures are caught and ignored, so calls quietly do nothing when the
 * SDK class is missing.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdSdkUtill {

    private static final String TAG = "AdSdkUtil";
    
    /**
     * Static cache shared by every method, where null means not loaded yet. A failed parse leaves
     * it null, so the next call reads the asset again.
     */
    private static String channel = null;
    private static String channelName = null;

    /**
     * Event ids passed to logAction or logSessionAction; their values must match what the ad SDK
     * expects.
     */
    public static final int EVENT_REGISTER = 20; // 注册
    public static final int EVENT_LOGIN = 14;    // 登录
    public static final int EVENT_UNIQUE_ID = 19; // 唯一标识
    public static final int EVENT_ON_RESUME = 25; // onResume
    public static final int EVENT_ON_PAUSE = 26;  // onPause

    /**
     * Lazily loads channel and returns null when the asset can't be read. If the JSON lacks
     * "channel", getString throws, the exception is swallowed and null is returned.
     */
    public static String getAdChannel(Context context) {
        if (channel == null) {
            String config = getSDKConfig(context);
            if (config == null) {
                return null;
            }
            try {
                JSONObject sdkConfig = new JSONObject(config);
                channel = sdkConfig.getString("channel");
            } catch (JSONException e) {
            }
        }
        return channel;
    }

    public static String getChannelName(Context context) {
        if (channelName == null) {
            // Tried first; the asset's channelName is used only when this lookup yields null or
            // "".
            String bytedanceChannel = readByteDanceChannel(context);
            if (!TextUtils.isEmpty(bytedanceChannel)) {
                channelName = bytedanceChannel;
                return channelName;
            }
            
            String config = getSDKConfig(context);
            if (config == null) {
                return null;
            }
            try {
                JSONObject sdkConfig = new JSONObject(config);
                channelName = sdkConfig.getString("channelName");
            } catch (JSONException e) {
            }
        }
        return channelName;
    }

    /**
     * Returns the asset text with its line breaks removed, or null if the asset can't be opened or
     * read.
     */
    private static String getSDKConfig(Context context) {
        BufferedReader reader = null;
        String result = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(context.getAssets().open("adConfig"));
            reader = new BufferedReader(inputReader);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static String initAdSdk(Context context, String appId) {
        String config = getSDKConfig(context);
        if (config == null) {
            return null;
        }
        try {
            JSONObject sdkConfig = new JSONObject(config);
            channel = sdkConfig.getString("channel");
            String bytedanceChannel = readByteDanceChannel(context);
            channelName = TextUtils.isEmpty(bytedanceChannel) ? sdkConfig.getString("channelName") : bytedanceChannel;
            boolean isDebug = sdkConfig.optBoolean("isDebug");
            // Must come after channel and channelName are assigned, since sendIsDebug returns
            // early while they are invalid.
            sendIsDebug(isDebug);
        } catch (JSONException e) {
        }

        // When either value is missing, init is skipped and channelName, possibly null, is still
        // returned to the caller.
        if (isChannelInvalid()) {
            return channelName;
        }
        try {
            Class<?> reflectClass = Class.forName("com.xd.ads.XDAdSdk");
            Method init = reflectClass.getMethod("init", Context.class, String.class, String.class, String.class);
            init.invoke(null, context, appId, channel, channelName);
        } catch (Exception e) {
        }
        
        return channelName;
    }

    private static boolean isChannelInvalid() {
        if (channel == null || channel.length() == 0 || channelName == null || channelName.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns null on any failure, including the class being absent. The result of getVersion is
     * ignored, but if that call throws, the channel already read is discarded.
     */
    private static String readByteDanceChannel(Context context) {

        String bytedanceChannel = null;
        try {
            Class<?> humeSDKClass = Class.forName("com.bytedance.hume.readapk.HumeSDK");
            Method getChannel = humeSDKClass.getMethod("getChannel", Context.class);
            bytedanceChannel = (String) getChannel.invoke(null, context);

            /*获取字节跳动是否接入成功*/
            Method getVersion = humeSDKClass.getMethod("getVersion");
            getVersion.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bytedanceChannel;
    }

    /**
     * Does nothing until initAdSdk has set valid channels, so events sent earlier are dropped.
     */
    public static void sendEvent(int eventId, String eventData) {
        if (isChannelInvalid()) {
            return;
        }
        try {
            Class<?> reflectClass = Class.forName("com.xd.ads.XDAdSdk");
            Method logAction = reflectClass.getMethod("logAction", int.class, String.class);

            logAction.invoke(null, eventId, eventData);
        } catch (Exception e) {
        }
    }

    public static void sendIsDebug(boolean isDebug) {
        if (isChannelInvalid()) {
            return;
        }

        try {
            Class<?> reflectClass = Class.forName("com.xd.ads.XDAdSdk");
            Method setIsDebug = reflectClass.getMethod("setIsDebug", boolean.class);
            setIsDebug.invoke(null, isDebug);
        } catch (Exception e) {
        }
    }

    /**
     * Keeps every id seen as one comma-joined preference string. A register event goes out only
     * the first time an id appears, while login goes out on every call. Example: stored "a,b" with
     * uniqueId "c" becomes "a,b,c" and sends register then login; uniqueId "b" sends login only.
     */
    public static void sendRegisterEventWithUniqueId(Context context, String uniqueId, String regType) {
        
        if (isChannelInvalid()) {
            return;
        }

        boolean isRegisterSuccess = false;
        SharedPreferences preferences = context.getSharedPreferences("uniqueId", Context.MODE_PRIVATE);
        String strId = preferences.getString("id", null);
        if (strId == null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("id", uniqueId);
            editor.apply();
            isRegisterSuccess = true;
        } else {
            String[] ids = strId.split(",");
            List<String> listIds = Arrays.asList(ids);
            if (listIds.indexOf(uniqueId) < 0) {
                SharedPreferences.Editor editor = preferences.edit();
                strId += "," + uniqueId;
                editor.putString("id", strId);
                editor.apply();
                isRegisterSuccess = true;
            }
        }

        JSONObject params = new JSONObject();
        try {
            params.put("method", regType);
            params.put("isSuccess", "1");
            if (isRegisterSuccess) {
                sendEvent(EVENT_REGISTER, params.toString());
            }
            sendEvent(EVENT_LOGIN, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other senders, this does not check isChannelInvalid, so it is attempted even
     * before initAdSdk.
     */
    public static void sendSessionEvent(int eventId, Context context) {

        try {
            Class<?> reflectClass = Class.forName("com.xd.ads.XDAdSdk");
            Method logSessionAction = reflectClass.getMethod("logSessionAction", int.class, Context.class);
            logSessionAction.invoke(null, eventId, context);
        } catch (Exception e) {
        }
    }
}
