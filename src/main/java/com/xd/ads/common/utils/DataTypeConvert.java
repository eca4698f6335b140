/*
 * Copies a String map into a JSONObject, logging and returning an empty object when the map is
 * null.
 */
package com.xd.ads.common.utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataTypeConvert {

    public static JSONObject map2Json(Map<String, String> map) {
        final JSONObject result = new JSONObject();
        if (null == map) {
            AdsLog.e(" map to json error : map == null");
            return result;
        }

        for (final String key : map.keySet()) {
            try {
                // A failing entry is printed and skipped, so the remaining keys are still copied.
                result.put(key, map.get(key));
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
