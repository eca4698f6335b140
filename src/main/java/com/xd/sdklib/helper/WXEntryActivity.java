/*
 * Receives the results that the WeChat SDK delivers for share and login requests. The API object
 * is created with the app id from XDCore and is fed each incoming intent in onCreate and
 * onNewIntent. Share results go to the callback registered in XDWXShare, or are forwarded to the
 * host app's own entry activity when none is registered. Login results clear
 * XDPlatform.isIn3rdActivity and log a login event through TapDBHelper; on success they pass the
 * authorization code to XDCore's wxLogin. The activity finishes at the end of each onResp call.
 */
package com.xd.sdklib.helper;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xd.sdk.ui.BaseActivity;
import com.xd.sdklib.helper.api.TapDBHelper;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;
import com.xd.xdsdk.share.XDWXShare;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    public static final String TAG = "WXEntryActivity";

    private IWXAPI api;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this,
                XDCore.getWXAppId(), false);
        api.handleIntent(getIntent(), this);
    }

    /**
     * setIntent keeps getIntent in step with the newest intent, which the forwarding path in
     * onResp copies as extras.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    public void onReq(BaseReq baseReq) {
    }

    // 微信发送的请求将回调到onResp方法
    public void onResp(BaseResp resp) {

        // Share result codes: 0 is success, -2 and -4 map to named failure strings, and any other
        // code is reported as the raw number.
        if (resp instanceof SendMessageToWX.Resp) {
            if(XDWXShare.getWXShareCallback() != null){
                switch (resp.errCode) {
                    case 0:
                        XDWXShare.getWXShareCallback().onWXShareSucceed();
                        break;
                    case -2:
                        XDWXShare.getWXShareCallback().onWXShareFailed("ERR_USER_CANCEL");
                        break;
                    case -4:
                        XDWXShare.getWXShareCallback().onWXShareFailed("ERR_AUTH_DENIED");
                        break;
                    default:
                        XDWXShare.getWXShareCallback().onWXShareFailed("ERROE CODE : " + resp.errCode);
                        break;
                }
            } else {
                // 没有注册分享回调时，转交给游戏自己的 WXEntryForXDActivity 处理
                Intent intent = new Intent();
                // The target class is the package name plus .wxapi.WXEntryForXDActivity, so
                // package com.example.game gives com.example.game.wxapi.WXEntryForXDActivity. It
                // is started only if the system resolves it.
                String packageName = getPackageName();
                String className = packageName + ".wxapi.WXEntryForXDActivity";
                intent.setClassName(this.getPackageName(), className);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    intent.putExtras(getIntent());
                    startActivity(intent);
                }
                this.finish();
            }
        }

        if (resp instanceof SendAuth.Resp) {
            // 如果当前已经有非游客账号登录，则不向下执行，只清除标记并关闭本页
            if (XDCore.isLoggedIn() && !XDUser.getUser().isGuester())
                XDPlatform.isIn3rdActivity = false;
            else {
                XDPlatform.isIn3rdActivity = false;
                switch (resp.errCode) {
                    case 0:
                        // On success the one-time authorization code goes to wxLogin with source
                        // app. The failure branches dismiss the progress bar instead, since no
                        // login request follows.
                        String code = ((SendAuth.Resp) resp).code;
                        TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_SUCCESS, "");
                        XDCore.getInstance().wxLogin(code, "app");
                        break;
                    case -4:
                        XDPlatform.dismissProgressBar();
                        TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_FAIL, "Auth_denied");
                        break;
                    case -2:
                        TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_CANCEL, "");
                        XDPlatform.dismissProgressBar();
                        break;
                    default:
                        TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_FAIL, "default");
                        XDPlatform.dismissProgressBar();
                        break;
                }
            }

        }

        // Reached for every response type, so the activity closes after each callback.
        this.finish();

    }
}
