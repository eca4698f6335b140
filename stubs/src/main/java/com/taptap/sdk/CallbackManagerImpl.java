// Stand-in for the TapTap login SDK: hands a LoginManager sign-in's result, which arrives through
// the fragment's onActivityResult, to the registered TapTapLoginCallback (the forum reaches it by
// name).
package com.taptap.sdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;

public class CallbackManagerImpl {

    volatile TapTapLoginCallback callback;

    public CallbackManagerImpl() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE) {
            return false;
        }
        LoginManager.getInstance().logining = false;
        TapTapLoginCallback target = callback;
        if (target == null) {
            return true;
        }
        String token = data == null ? null : data.getStringExtra("token");
        if (resultCode == Activity.RESULT_OK && token != null) {
            try {
                target.onSuccess(new AccessToken(token));
            } catch (JSONException e) {
                target.onError(e);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            target.onCancel();
        } else {
            target.onError(new Exception(data == null ? "login failed" : data.getStringExtra("error")));
        }
        return true;
    }
}
