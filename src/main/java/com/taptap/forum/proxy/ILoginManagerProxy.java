/*
 * Contract for a login manager: its underlying object, login state, logout, login from a fragment,
 * and registering a callback pair.
 */
package com.taptap.forum.proxy;

import android.support.v4.app.Fragment;

public interface ILoginManagerProxy {

    Object getOriginObject();

    boolean isLogining();

    void logOut();

    void loginWithReadPermissions(Fragment fragment, String permission);

    void registerCallback(ICallbackManagerProxy callbackManager, ITapTapLoginCallbackProxy proxyCallback);
}
