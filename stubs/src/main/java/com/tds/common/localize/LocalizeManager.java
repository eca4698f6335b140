// Stand-in for TDS common's localizer: configSDKLocalize loads an SDK's strings from an asset,
// a JSON object of language code -> {key: text}; the device language is taken, else "zh" for the
// CN region and "en" elsewhere. A store exists before it is configured; an unknown key reads as
// the key itself.
package com.tds.common.localize;

import android.app.Activity;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalizeManager {

    private static final Map<String, LocalizeStore> STORES = new ConcurrentHashMap<>();

    public static void configSDKLocalize(String sdk, Activity activity, String assetFile, boolean isCN) {
        LocalizeStore store = getLocalizeStore(sdk);
        try (InputStream in = activity.getAssets().open(assetFile)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            JSONObject languages = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            JSONObject strings = languages.optJSONObject(Locale.getDefault().getLanguage());
            if (strings == null) {
                strings = languages.optJSONObject(isCN ? "zh" : "en");
            }
            store.values.clear();
            if (strings != null) {
                Iterator<String> keys = strings.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    store.values.put(key, strings.optString(key));
                }
            }
        } catch (Exception e) {
            android.util.Log.e("LocalizeManager", "cannot load " + assetFile + " for " + sdk, e);
        }
    }

    public static LocalizeStore getLocalizeStore(String sdk) {
        return STORES.computeIfAbsent(sdk, k -> new LocalizeStore());
    }

    public static class LocalizeStore {
        final Map<String, String> values = new ConcurrentHashMap<>();

        public String getStringValue(String key) {
            String value = values.get(key);
            return value == null ? key : value;
        }
    }
}
