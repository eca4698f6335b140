/*
 * Wraps the TapTap login SDK behind proxy objects and answers forum JavaScript-bridge requests
 * with JSON strings. The single instance comes from getInstance, and init must succeed first,
 * because every public method returns without replying while initSuccess is false. A login request
 * replies at once when a current access token exists. Otherwise it starts an interactive login
 * whose outcome arrives through the callback manager, so the host screen must forward
 * onActivityResult here. Replies go through callForumCallBack.
 */
package com.taptap.forum;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.taptap.forum.forum.JavaScriptBridgeWebView;
import com.taptap.forum.proxy.AccessTokenProxyImpl;
import com.taptap.forum.proxy.CallbackManagerProxyImpl;
import com.taptap.forum.proxy.IAccessTokenProxy;
import com.taptap.forum.proxy.ICallbackManagerProxy;
import com.taptap.forum.proxy.ILoginManagerProxy;
import com.taptap.forum.proxy.ITapTapLoginCallbackProxy;
import com.taptap.forum.proxy.ITapTapSDk;
import com.taptap.forum.proxy.LoginManagerProxyImpl;
import com.taptap.forum.proxy.TapTapSDKProxyImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class LoginManagerProxy {

    private boolean initSuccess;

    private ICallbackManagerProxy mCallbackManager;

    private ITapTapSDk mTapTapSDK;

    private ILoginManagerProxy mLoginManager;


    private LoginManagerProxy() {

    }

    public boolean init() {

        try {
            // If a later constructor throws, the fields already assigned stay set but initSuccess
            // is false. The instance stays inert until init is called again and succeeds.
            mCallbackManager = new CallbackManagerProxyImpl();
            mTapTapSDK = new TapTapSDKProxyImpl();
            mLoginManager = new LoginManagerProxyImpl();
        } catch (Exception e) {
            e.printStackTrace();
            initSuccess = false;
            return false;
        }

        initSuccess = true;
        return true;

    }


    public void getOauthInfo(Object message, final Object callback, Fragment ctx) {

        if (!initSuccess) {
            return;
        }


        if (handlerLoginAndAuth(message, callback)) {
            return;
        }


        // The listener is registered before login starts so the result delivered through
        // onActivityResult finds it. On success, the token current at that moment is serialized.
        mLoginManager.registerCallback(mCallbackManager, new ITapTapLoginCallbackProxy() {
            @Override
            public void onSuccess() {
                callForumCallBack(callback, loginResponse2Json(IAccessTokenProxy.getCurrentAccessToken()));
            }

            @Override
            public void onCancel() {
                callForumCallBack(callback, errResponse2Json("cancel"));
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                callForumCallBack(callback, errResponse2Json(e.toString()));
            }
        });

        // Starts login, requesting only the public-profile permission supplied by the SDK proxy.
        mLoginManager.loginWithReadPermissions(ctx, mTapTapSDK.getPublicProfile());

    }


    private boolean handlerLoginAndAuth(Object message, final Object callback) {


        if (IAccessTokenProxy.getCurrentAccessToken() != null) {
            callForumCallBack(callback, loginResponse2Json(IAccessTokenProxy.getCurrentAccessToken()));
            return true;
        }

        return false;

    }


    private String loginResponse2Json(Object accessToken) {

        JSONObject result = new JSONObject();
        // If a JSONException occurs, the keys put so far are still returned. relogin is true in
        // every reply built here.
        AccessTokenProxyImpl proxy = new AccessTokenProxyImpl(accessToken);

        try {
            result.put("client_id", mTapTapSDK.getClientId());
            result.put("kid", proxy.getKid());
            result.put("access_token", proxy.getAccessToken());
            result.put("mac_key", proxy.getMacKey());
            result.put("relogin", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    public void getOauthInfoSilent(Object message, Object callback) {

        if (!initSuccess) {
            return;
        }


        if (handlerLoginAndAuth(message, callback)) {
            return;
        }


        // Silent mode never starts an interactive login; without a token it replies with an error
        // object.
        callForumCallBack(callback, errResponse2Json("no access token"));


    }

    public void logOut(Object callback) {


        if (!initSuccess) {
            return;
        }

        mLoginManager.logOut();

        // The ok status is sent as soon as logOut returns; no failure case is reported.
        callForumCallBack(callback, "{\"status\":\"ok\"}");
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (!initSuccess) {
            return;
        }

        mCallbackManager.onActivityResult(requestCode, resultCode, data);

    }


    private static class Holder {
        /**
         * Holder is initialized on the first getInstance call, and JVM class initialization
         * creates the instance exactly once, even across threads.
         */
        private static LoginManagerProxy proxy = new LoginManagerProxy();
    }

    public static LoginManagerProxy getInstance() {
        return Holder.proxy;
    }


    private static void callForumCallBack(Object callback, Object msg) {

        try {
            Method onResult = JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback.class
                    .getMethod("onResult", Object.class);
            onResult.invoke(callback, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static String errResponse2Json(String err) {

        JSONObject object = new JSONObject();
        try {
            // The error text becomes the single "err" field, for example {"err":"cancel"}.
            object.put("err", err);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return object.toString();

    }


}
