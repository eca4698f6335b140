// Stand-in for the TapTap login SDK: the result of a LoginManager sign-in (the forum reaches it
// by name, through a dynamic proxy).
package com.taptap.sdk;

public interface TapTapLoginCallback {
    void onSuccess(AccessToken accessToken);

    void onCancel();

    void onError(Throwable error);
}
