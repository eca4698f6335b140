// Stand-in for the TapTap login SDK's LoginManager (the forum reaches it by name): a sign-in of
// the stand-in account (see TapLoginHelper) whose result comes back, as a login page's would,
// through the given fragment's onActivityResult(REQUEST_CODE, ...) on the main thread.
package com.taptap.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class LoginManager {

    public static final int REQUEST_CODE = 0xDC01;

    private static final LoginManager INSTANCE = new LoginManager();

    volatile boolean logining;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public boolean isLogining() {
        return logining;
    }

    public void logout() {
        TapLoginHelper.logout();
    }

    public void registerCallback(CallbackManagerImpl callbackManager, TapTapLoginCallback callback) {
        callbackManager.callback = callback;
    }

    /** fragment: a support Fragment (any object with a public onActivityResult(int, int, Intent)). */
    public void logInWithReadPermissions(final Object fragment, String[] permissions) {
        logining = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent data = new Intent();
            int resultCode;
            try {
                data.putExtra("token", TapLoginHelper.signIn().toJsonString());
                resultCode = Activity.RESULT_OK;
            } catch (Exception e) {
                boolean cancel = TapLoginHelper.LOGIN_CANCEL.equals(e.getMessage());
                resultCode = cancel ? Activity.RESULT_CANCELED : Activity.RESULT_FIRST_USER;
                data.putExtra("error", e.getMessage());
            }
            try {
                fragment.getClass().getMethod("onActivityResult", int.class, int.class, Intent.class)
                        .invoke(fragment, REQUEST_CODE, resultCode, data);
            } catch (ReflectiveOperationException e) {
                logining = false;
                throw new IllegalStateException("cannot return the sign-in to " + fragment, e);
            }
        });
    }
}
