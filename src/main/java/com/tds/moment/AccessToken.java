package com.tds.moment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TapTap MAC token, parsed from its JSON text: kid names the key and mac_key signs requests.
 */
public class AccessToken {

    public String kid;

    public String mac_key;

    public AccessToken(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        kid = jsonObject.getString("kid");
        mac_key = jsonObject.getString("mac_key");
    }
}
