// Stand-in for the TapTap login SDK: the signed-in account's public profile.
package com.taptap.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {
    final String name;
    final String openid;
    final String unionid;

    Profile(String name, String openid, String unionid) {
        this.name = name;
        this.openid = openid;
        this.unionid = unionid;
    }

    /**
     * The avatar is always written as an empty string, where a real profile holds the account's
     * picture.
     */
    public String toJsonString() {
        try {
            return new JSONObject()
                    .put("name", name)
                    .put("avatar", "")
                    .put("openid", openid)
                    .put("unionid", unionid)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
