/*
 * Gathers device identifiers and OS info into a JSONObject with keys IMEI, ANID, build_serial,
 * os_version and app_package. A lookup that fails leaves an empty string for its key and does not
 * abort the others. Returns null only when context is null.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class AndNativeInfo {
    public static JSONObject getAndNativeInfo(Context context) {
    
        if (context == null) {
            return null;
        }
        
        
        String buildSerial = "";
        String androidId, imei, osVersion;
        
        try {
            // Above API level N, Build.SERIAL is read. On N and below, the ro.serialno system
            // property is read through reflection on a non-public class. On failure buildSerial
            // stays "".
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                buildSerial = Build.SERIAL;
            } else {
                Class c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                buildSerial = (String) get.invoke(c, "ro.serialno");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        
        //  Android %(os.version)s
        String tmpOsVersion = Build.VERSION.RELEASE;
        // Empty release strings, or those longer than 256 chars, become "unknown"; a release of
        // "9" becomes "Android 9".
        if (tmpOsVersion == null || tmpOsVersion.length() == 0 || tmpOsVersion.length() > 256) {
            osVersion = "unknown";
        } else {
            osVersion = "Android " + tmpOsVersion;
        }
        
        //  android Id
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty ID, or one longer than 64 chars, is dropped here and later written as "".
        if (androidId == null || androidId.length() == 0 || androidId.length() > 64) {
            androidId = null;
        }

        imei = "";
        try {
            // The IMEI comes from an optional reflected helper; if that class or call fails, the
            // value stays "".
            Class tapUtil = Class.forName("com.tapdb.util.deprecated.IMEI");
            Method getIMEI = tapUtil.getMethod("getIMEI", Context.class);
            imei = (String)getIMEI.invoke(null, context);
        } catch (Exception e) {
            e.printStackTrace();
            imei = "";
        }
        
        String app_package = context.getPackageName();
        
        JSONObject params = new JSONObject();
        try {
            params.put("IMEI", imei != null ? imei : "");
            params.put("ANID", androidId != null ? androidId : "");
            params.put("build_serial", buildSerial);
            params.put("os_version", osVersion);
            params.put("app_package", app_package);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return params;
    }
}
