/*
 * Holds one lazily created IWXAPI for WeChat, which init builds and registers with the given app
 * id; getWxApi returns null until init has run.
 */
package com.xd.sdklib.helper.api;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXAPIHelper {

    private static WXAPIHelper instance;

    private IWXAPI wxApi;

    private static WXAPIHelper getInstance() {
        if (instance == null) {
            instance = new WXAPIHelper();
        }
        return instance;
    }

    public static IWXAPI getWxApi() {
        return getInstance().wxApi;
    }

    public static void init(Context context, String wxAppid) {
        // IWXAPI 是第三方app和微信通信的openApi接口

        getInstance().wxApi = WXAPIFactory.createWXAPI(context, wxAppid, false);
        // 将该app注册到微信
        getInstance().wxApi.registerApp(wxAppid);
    }
}
