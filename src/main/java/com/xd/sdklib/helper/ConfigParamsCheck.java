/*
 * Builds a summary of the host app's package: version, activity names, target SDK, a cleartext
 * meta-data flag and MD5 hex digests of its signatures. It then adds SDK settings supplied by the
 * caller, plus whether an analytics class is on the classpath, and posts the result as JSON to
 * /check/config. Lookup and JSON errors are logged and the partial data is still used. Network
 * failures get empty handlers.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import com.xd.sdklib.helper.http.JsonHttpResponseHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParamsCheck {

    /**
     * Returns null only for a null context. On a lookup or JSON error the partly filled object is
     * still returned, so keys after the failing step are missing.
     */
    private static JSONObject getManifestInfo(Context context) {
        if (context == null) {
            return null;
        }

        JSONObject builder = new JSONObject();

        PackageManager pm = context.getPackageManager();
        String pkgName = context.getPackageName();
        int versionCode = 0;
        String versionName = "";
        try {
            PackageInfo pi = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES | PackageManager.GET_CONFIGURATIONS);
            versionCode = pi.versionCode;
            versionName = pi.versionName;
            builder.put("packageName", pkgName);
            builder.put("versionCode", versionCode);
            builder.put("versionName", versionName);
            {

                List<String> activitiesArray = new ArrayList<>();
                for (ActivityInfo ai : pi.activities) {
                    String activityName= ai.name;  //activity的名称
                    activitiesArray.add(activityName);
                }
                    builder.put("activities", activitiesArray);
            }
            
            ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0);
            builder.put("targetSdkVersion", appInfo.targetSdkVersion);
            Bundle metaData = appInfo.metaData;
            if (metaData != null) {
                // Reads an application meta-data entry, defaulting to false; the key is omitted
                // entirely when the app has no meta-data bundle.
                builder.put("usesCleartextTraffic", metaData.getBoolean("usesCleartextTraffic", false));
            }


            {
                List<String> signaturesArray = new ArrayList<>();
                // A second query is needed because the first one did not ask for signatures.
                PackageInfo packgeInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
                Signature[] sign = packgeInfo.signatures;
                for (Signature signature : sign) {
                    
                    byte[] sigbyte = signature.toByteArray();
                    
                    try {
                        // One MD5 digest per signing certificate, each rendered as lowercase hex.
                        MessageDigest md5 = MessageDigest.getInstance("MD5");
                        if (md5 != null) {
                            byte[] sign1 = md5.digest(sigbyte);
                            StringBuilder sb = new StringBuilder();
                            // Each byte is masked to 0..255, OR-ed with 0x100 and cut to its last
                            // two hex digits, so every byte appends exactly two. For example, 0x0a
                            // gives "0a" and 0xff gives "ff".
                            for (byte aSign1 : sign1) {
                                sb.append(Integer.toHexString((aSign1 & 0xff) | 0x100).substring(1, 3));
                            }
                            signaturesArray.add(sb.toString());
                        }
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                }
                if (signaturesArray.size() > 0) {
                    // Stored as the list's toString text, e.g. "[ab12…, cd34…]", a single string
                    // rather than a JSON array. Omitted when no digest was produced.
                    builder.put("signatures", signaturesArray.toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return builder;

    }

    public static void sendConfig(Context context, String appId, String channel, String sdkVersion, boolean isHasTapDB) {
        JSONObject params = ConfigParamsCheck.getManifestInfo(context);
        if (params == null) {
            return;
        }
        try {
            params.put("appId", appId);
            params.put("channel", channel);
            params.put("version", sdkVersion);
            // enableTapdb records the caller's flag, while hasTapDb records whether the class can
            // actually be loaded, so the two can differ.
            params.put("enableTapdb", isHasTapDB);
            try {
                Class.forName("com.tapdb.sdk.TapDB");
                params.put("hasTapDb", true);
            } catch (ClassNotFoundException e) {
                params.put("hasTapDb", false);
            }

            sendConfigRequestToServer(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void sendConfigRequestToServer(JSONObject params) {
        if (params == null) {
            return;
        }

        // Fire-and-forget: a successful response is only checked for an int "code" field, and both
        // failure callbacks are empty.
        XDHTTPService.postWithJSON("/check/config", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    result.getInt("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int statusCode, String jsonStr) {
            }

            @Override
            public void onFail(int statusCode, JSONObject jsonObj) {
            }
        });
    }
}
