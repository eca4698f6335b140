/*
 * Static entry point that fetches ad parameters from a remote endpoint and decrypts them. From the
 * reply it picks one backend, TeaSdk or GDTSdk, initializes it, and then routes events to it.
 * Action, custom and session events logged before initialization finishes are held in maps keyed
 * by event type. They are replayed once INIT_FINISHED turns true. ADS_KIND, INIT_FINISHED and the
 * three maps are shared static state; the synchronized static methods guard them with the class
 * lock.
 */
package com.xd.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.xd.ads.common.net.HttpUtil;
import com.xd.ads.common.net.NetUtil;
import com.xd.ads.common.utils.AdsLog;
import com.xd.ads.common.utils.DecodeUtil;
import com.xd.ads.gdtAction.GDTSdk;
import com.xd.ads.teaAgent.TeaSdk;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XDAdSdk {
    public static final String ADS_KIND_TEA = "TT";
    public static final String ADS_KIND_GDT = "GDT";

    /**
     * Read by every routing branch, including the init error callback and setAdsSdkCallback. Until
     * a reply sets it, it stays ADS_KIND_TEA.
     */
    private static String ADS_KIND = ADS_KIND_TEA;
    private static volatile boolean IS_DEBUG;
    /**
     * Volatile so that a flag set on the main-thread runnable is seen by other threads. While it
     * is false, the log methods queue events instead of sending them.
     */
    private static volatile boolean INIT_FINISHED = false;
    /**
     * The three queues are created lazily and keyed by type. A second event of the same type
     * logged before init replaces the first, so only the latest one per type is replayed.
     */
    private static HashMap<Integer, JSONObject> prepareEvents;
    private static HashMap<String, JSONObject> customEvents;
    private static HashMap<Integer, Context> timeEvents;
    public static final int PERMISSION_REQUEST_CODE = 4128;

    /**
     * Replays action events, then custom events, then session events. The loops can call the
     * public log methods while iterating, because with INIT_FINISHED true those methods send
     * instead of writing to a map. The class lock is reentrant, so these nested synchronized calls
     * do not block.
     */
    private synchronized static void addressEventAfterInit(){
        if (!INIT_FINISHED){
            return;
        }
        if (prepareEvents != null && !prepareEvents.isEmpty()) {
            for (Integer eventType : prepareEvents.keySet()) {
                logAction(eventType, prepareEvents.get(eventType));
            }

            prepareEvents.clear();
        }

        if (customEvents != null && !customEvents.isEmpty()) {
            for (String type : customEvents.keySet()) {
                logCustomAction(type, customEvents.get(type));
            }

            customEvents.clear();
        }

        if (timeEvents != null && !timeEvents.isEmpty()) {
            for (Integer type : timeEvents.keySet()) {
                logSessionAction(type, timeEvents.get(type));
            }

            timeEvents.clear();
        }
    }

    public static String getSdkVersion() {
        return "1.2";
    }

    public static void init(Context context, String clientId, String parameterName) {
        init(context, clientId, parameterName, null);
    }

    public synchronized static void init(final Context context, String clientId, String parameterName, final String channel) {
        // INIT_FINISHED turns true only after the fetched parameters are applied, which happens
        // later in the network callback. Until then, this check does not stop a repeated call from
        // issuing another request.
        if (INIT_FINISHED) {
            return;
        }

        //get init arguments
        String url = "https://api.ads.example/v3/sdk/get_ad_parameter?client_id=" + clientId + "&name=" + parameterName;
        // Runs asynchronously after this synchronized method has returned, so it does not hold the
        // class lock.
        NetUtil.NetCallback netCallback = new NetUtil.NetCallback() {
            @Override
            public void onFail(int resultCode, String resultMessage) {
                AdsLog.e(" init fail code = " + resultCode + " message = " + resultMessage);
                // Before a successful reply, ADS_KIND is still its default, so a failure here
                // reaches the TeaSdk callback.
                XDAdSdkCallback callback = ADS_KIND.equals(ADS_KIND_GDT) ? GDTSdk.getAdsSdkCallback() : TeaSdk.getAdsSdkCallback();
                if (callback != null) {
                    callback.onError("init", XDAdSdkCallback.ErrorCode.OTHER_ERROR.getCode(), resultMessage);
                }
            }

            @Override
            public void onSuccess(String result) {
                String decode;
                try {
                    AdsLog.d(" response = " + result);
                    JSONObject object = new JSONObject(result);
                    // A missing parameter_str field, bad JSON or a decryption failure ends here
                    // with a log line only; no error callback fires.
                    decode = DecodeUtil.decryptString(object.getString("parameter_str"));
                } catch (Exception e) {
                    AdsLog.e(" init error decode error = " + e.getMessage());
                    return;
                }

                try {
                    JSONArray jsonArray = new JSONArray(decode);
                    // Only the first array element is read; its parameter field is itself a JSON
                    // string that is parsed again.
                    JSONObject initObject = jsonArray.getJSONObject(0);
                    String parameter = initObject.getString("parameter");
                    JSONObject parameterObject = new JSONObject(parameter);
                    String channelName = parameterObject.getString("channelName");

                    JSONObject params = new JSONObject();
                    //put init params into JSONObject
                    if (channelName.equals(ADS_KIND_TEA)) {
                        params.put("appName", parameterObject.getString("appName"));
                        params.put("aid", parameterObject.getString("appID"));
                        // A non-null channel passed to init overrides the channel taken from the
                        // fetched parameters.
                        if (channel == null) {
                            params.put("channel", parameterObject.getString("channel"));
                        } else {
                            params.put("channel", channel);
                        }
                    } else if (channelName.equals(ADS_KIND_GDT)) {
                        params.put("appId", parameterObject.getString("userActionSetId"));
                        params.put("appSecretKey", parameterObject.getString("secretKey"));
                    }

                    // For a channelName matching neither kind, params stays empty and goes to the
                    // private init's fallback branch.
                    init(context, channelName, params);
                } catch (JSONException e) {
                    AdsLog.e(" get init params error e = " + e.getMessage());
                }
            }
        };

        HttpUtil.getAsync(url, netCallback);
    }

    private static void init(final Context context, String adsKind, JSONObject params) {
        // Set before the params are checked, so later routing uses the fetched kind even if
        // backend init then fails.
        ADS_KIND = adsKind;
        if (adsKind.equals(ADS_KIND_TEA)) {
            try {
                final String appName = params.getString("appName");
                final String channel = params.getString("channel");
                final String aid = params.getString("aid");
                // TeaSdk.init runs on the main thread. The flag is set and the queues are flushed
                // there as well, after the backend init. If there is no main looper, nothing is
                // posted and the flag stays false.
                Looper mainLooper = Looper.getMainLooper();
                if (mainLooper != null) {
                    Handler handler = new Handler(mainLooper);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            TeaSdk.init(context, appName, channel, aid);
                            INIT_FINISHED = true;
                            AdsLog.d("init success");
                            addressEventAfterInit();
                        }
                    });
                }
            } catch (JSONException e) {
                AdsLog.e("头条 native init fail message = " + e.getMessage());
                if (TeaSdk.getAdsSdkCallback() != null){
                    TeaSdk.getAdsSdkCallback().onError(
                            "init", XDAdSdkCallback.ErrorCode.PARAMS_ERROR.getCode(),
                            " json error = " + e.getMessage()
                    );
                }
            }
        } else if (ADS_KIND.equals(ADS_KIND_GDT)) {
            try {
                // Unlike the Tea branch, this runs on the calling thread and flushes the queues
                // immediately.
                GDTSdk.init(context, params.getString("appId"), params.getString("appSecretKey"));
                INIT_FINISHED = true;
                addressEventAfterInit();
            } catch (JSONException e) {
                AdsLog.e("广点通 native init error e = " + e.getMessage());
                if (GDTSdk.getAdsSdkCallback() != null){
                    GDTSdk.getAdsSdkCallback().onError(
                            "init", XDAdSdkCallback.ErrorCode.PARAMS_ERROR.getCode(),
                            " json error = " + e.getMessage()
                    );
                }
            }
        } else {
            // Marks init done without any backend. Later events match neither kind in the log
            // methods and are not sent.
            INIT_FINISHED = true;
        }
    }

    public static boolean isDebug() {
        return IS_DEBUG;
    }

    /**
     * Text that is not a valid JSON object is logged and dropped, never queued.
     */
    public static void logAction(int eventType, String extra) {
        try {
            JSONObject json = new JSONObject(extra);
            logAction(eventType, json);
        } catch (JSONException e) {
            AdsLog.e("logAction json construct error  = " + e.getMessage());
        }
    }

    /**
     * The int is converted before the init check. Codes outside the enum's range still map to
     * VIEW_CONTENT in the log line and when sent.
     */
    public synchronized static void logAction(int eventType, JSONObject extra) {
        XDAdsActionTypeConstant typeConstant = XDAdsActionTypeConstant.convertIntToType(eventType);
        if (!INIT_FINISHED) {
            if (prepareEvents == null) {
                prepareEvents = new HashMap<>();
            }
            prepareEvents.put(eventType, extra);
            return;
        }

        AdsLog.d(" logAction eventType = " + typeConstant.getType() + " params = " + extra.toString());
        if (ADS_KIND.equals(ADS_KIND_TEA)) {
            TeaSdk.sendCustomEvent(typeConstant, extra);
        } else if (ADS_KIND.equals(ADS_KIND_GDT)) {
            GDTSdk.sendCustomEvent(typeConstant, extra);
        }
    }

    public static void logCustomAction(String typeName, String extra) {
        try {
            JSONObject jsonObject = new JSONObject(extra);
            logCustomAction(typeName, jsonObject);
        } catch (JSONException e) {
            AdsLog.e("logCustomAction json construct error  = " + e.getMessage());
        }
    }

    /**
     * Queued by type name, so two calls with the same name before init keep only the second
     * payload.
     */
    public synchronized static void logCustomAction(String type, JSONObject extra) {
        if (!INIT_FINISHED) {
            if (customEvents == null) {
                customEvents = new HashMap<>();
            }

            customEvents.put(type, extra);
            return;
        }

        AdsLog.d(" logCustomAction method = " + type + " params = " + extra.toString());
        if (ADS_KIND.equals(ADS_KIND_TEA)) {
            TeaSdk.sendCustomEvent(type, extra);
        } else if (ADS_KIND.equals(ADS_KIND_GDT)) {
            GDTSdk.sendCustomEvent(type, extra);
        }
    }

    /**
     * Only the Tea backend acts, and only for ON_RESUME or ON_PAUSE. Other codes, and the GDT
     * kind, are only logged after init.
     */
    public synchronized static void logSessionAction(int type, Context context) {
        XDAdsActionTypeConstant typeConstant = XDAdsActionTypeConstant.convertIntToType(type);
        if (!INIT_FINISHED) {
            if (timeEvents == null) {
                timeEvents = new HashMap<>();
            }
            timeEvents.put(type, context);
            return;
        }

        AdsLog.d("logSessionAction eventType = " + typeConstant.getType());
        if (ADS_KIND.equals(ADS_KIND_TEA)) {
            switch (typeConstant) {
                case ON_RESUME:
                    TeaSdk.onResume(context);
                    break;
                case ON_PAUSE:
                    TeaSdk.onPause(context);
                    break;
            }
        }
    }

    public static void onPermissionGrandResult(Context mContext, int requestCode, int[] grantResults) {
        // Results for any other request code are ignored. An empty grantResults array leaves
        // havePermission true, so it counts as granted.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean havePermission = true;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    havePermission = false;
                    break;
                }
            }

            if (havePermission) {
                if (ADS_KIND.equals(ADS_KIND_TEA)) {
                    TeaSdk.init(mContext, "", "", 0);
                }
            } else {
                if (ADS_KIND.equals(ADS_KIND_TEA) && TeaSdk.getAdsSdkCallback() != null) {
                    TeaSdk.getAdsSdkCallback().onError(
                            "init", XDAdSdkCallback.ErrorCode.PERMISSION_DENIED.getCode(), "权限被拒绝"
                    );
                } else if (ADS_KIND.equals(ADS_KIND_GDT) && GDTSdk.getAdsSdkCallback() != null) {
                    GDTSdk.getAdsSdkCallback().onError(
                            "permissionDeny", XDAdSdkCallback.ErrorCode.PERMISSION_DENIED.getCode(), "权限被拒绝"
                    );
                }
                Toast.makeText(mContext, "AdsSDK 权限被拒绝", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Routed by the current ADS_KIND; if called before a reply has set it, the callback goes to
     * TeaSdk.
     */
    public static void setAdsSdkCallback(XDAdSdkCallback xdAdSdkCallback) {
        if (ADS_KIND.equals(ADS_KIND_TEA)) {
            TeaSdk.setAdsSdkCallback(xdAdSdkCallback);
        } else if (ADS_KIND.equals(ADS_KIND_GDT)) {
            GDTSdk.setAdsSdkCallback(xdAdSdkCallback);
        }
    }

    /**
     * Sets both the logger's debug flag and the value isDebug returns.
     */
    public static void setIsDebug(boolean isDebug) {
        AdsLog.setIsDebug(isDebug);
        IS_DEBUG = isDebug;
    }
}
