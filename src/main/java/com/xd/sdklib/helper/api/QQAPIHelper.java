/*
 * Keeps a lazily created singleton that owns the Tencent API handle and one QQ login listener.
 * init must run first, because qqApi stays null until then. On a successful authorization, the
 * listener passes the access token and openid to XDLoginService. Cancel and error paths record
 * their own TapDB events, clear the third-party flag and hide the progress bar.
 */
package com.xd.sdklib.helper.api;

import android.content.Context;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class QQAPIHelper {
    private static QQAPIHelper instance;
    /**
     * The first static call builds the instance, and building it also creates the login listener.
     */
    private static QQAPIHelper getInstance(){
        if (instance == null){
            instance = new QQAPIHelper();
        }
        return instance;
    }
    private Tencent qqApi;
    private IUiListener loginListener;
    public static void init(Context context,String qq_appid){
        // Replaces the handle on every call, so a repeated init with another app id swaps the
        // handle.
        getInstance().qqApi = Tencent.createInstance(qq_appid,context);
    }
    public static Tencent getQqApi(){
        return getInstance().qqApi;
    }
    public static boolean isQQClientAvailable(Context context){
        return true;
    }
    public static IUiListener getLoginListener(){
        return getInstance().loginListener;
    }

    public QQAPIHelper(){
        loginListener = new BaseUiListener(){

            @Override
            protected void doComplete(JSONObject values) {
                // If a non-guest session already exists, the callback stops here; guest sessions
                // fall through and are logged in with QQ.
                if(XDCore.isLoggedIn()&&!XDUser.getUser().isGuester()){
                    return;
                }
                XDPlatform.isIn3rdActivity = false;
                TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_SUCCESS,"");
                String openID = null,token = null;
                try {
                    // values.get throws JSONException when a key is missing; the exception is only
                    // printed, so no login request is sent.
                    token = (String)(values.get("access_token"));
                    openID = (String)(values.get("openid"));
                    new XDLoginService().getQQUser(XDPlatform.getLis(), XDPlatform.getAppid(),token,openID,"app");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onCancel() {
                super.onCancel();
                TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_CANCEL,"");
                XDPlatform.isIn3rdActivity =false;
                XDPlatform.dismissProgressBar();
            }

            @Override
            public void onError(UiError error) {
                super.onError(error);
                // The error detail is recorded as the failure reason before the state is reset and
                // a short toast is shown on XDPlatform._context.
                TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_FAIL,error.errorDetail);
                XDPlatform.isIn3rdActivity = false;
                XDPlatform.dismissProgressBar();
                Toast.makeText(XDPlatform._context,  "授权失败",
                        Toast.LENGTH_SHORT).show();
            }
        };

    }
    private class BaseUiListener implements IUiListener {
        public void onCancel(){

        }
        // 返回授权数据
        protected void doComplete(JSONObject values){

        }

        @Override
        public void onComplete(Object response) {
            // Null and empty responses are dropped here, so doComplete only sees an object with at
            // least one key.
            if (null == response) {
                return;
            }
            // The cast assumes the SDK delivers a JSONObject; any other type would throw
            // ClassCastException.
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
                return;
            }
            doComplete(jsonResponse);
        }

        @Override
        public void onError(UiError e) {
        }

        @Override
        public void onWarning(int code) {}
    }
}
