// Stand-in for TDS common's net: the X-UA value (SDK, version, language, place, device) that
// AddXUAInterceptor sends.
package com.tds.common.net;

import android.os.Build;

import com.tds.common.utils.GUIDHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class XUAParams {

    private final Map<String, String> params = new LinkedHashMap<>();

    public static XUAParams getCommonXUAParams(String sdkName, int versionCode, String versionName) {
        XUAParams xua = new XUAParams();
        xua.params.put("V", "1");
        xua.params.put("PN", sdkName);
        xua.params.put("VN_CODE", String.valueOf(versionCode));
        xua.params.put("VN", versionName);
        xua.params.put("LANG", Locale.getDefault().getLanguage());
        xua.params.put("LOC", Locale.getDefault().getCountry());
        xua.params.put("PLT", "Android");
        xua.params.put("DEV", Build.MODEL);
        xua.params.put("UID", GUIDHelper.INSTANCE.getUID());
        return xua;
    }

    /** The params as one form-encoded string, the value of the X-UA header. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String value = e.getValue() == null ? "" : e.getValue();
                sb.append(e.getKey()).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
