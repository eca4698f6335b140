/*
 * Hosts an XDView window for login, user center, two-factor auth, account binding and TapTap login
 * or token requests. Static launchers start the activity with an "action" extra, and onCreate
 * dispatches on it after checking XDUser's session state. showTwoAuth and showBind reuse a live
 * instance found through ActivityManager instead of starting a new one. The Tap bind and token
 * flows show a progress bar, start TapTap login 500 ms later, report through listener codes 30 or
 * 31, and finish the activity from the callback. For that reason onDestroy skips its own finish
 * for those two actions.
 */
package com.xd.sdklib.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.taptap.sdk.AccessToken;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.ui.BaseActivity;
import com.xd.sdklib.helper.api.TapDBHelper;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.utils.DensityUtil;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class XDViewActivity extends BaseActivity {
    private Context mContext;
    /**
     * Values of the "action" extra read in onCreate. A missing extra gives -1, which matches no
     * case, so the window stays empty.
     */
    public static final int SHOW_LOGIN = 0;
    public static final int OPEN_USERCENTER = 1;
    public static final int SHOW_TWOAUTH = 2;
    public static final int SHOW_BIND = 3;
    public static final int SHOW_TAP_BIND = 4;
    public static final int INVOKE_TAP_LOGIN = 5;
    public static final int GET_TAP_TOKEN = 6;
    public static final String TAG = "XDViewActivity";


    private XDView xdView;
    /**
     * Kept after onCreate so onDestroy can tell the Tap flows apart from the others.
     */
    private int action = -1;
    private XDView getXdView(){
        return xdView;
    }
    public static void showLogin(Context context) {
        Intent intent = new Intent(context, XDViewActivity.class);
        intent.putExtra("action", SHOW_LOGIN);
        context.startActivity(intent);
    }

    /**
     * With a live instance the view is driven directly, which skips the not-logged-in check that
     * onCreate applies. The extra names must match those onCreate reads.
     */
    public static void showTwoAuth(Context context, String uid, String phoneNumber, String username, String password) {
        XDViewActivity viewActivity = (XDViewActivity) ActivityManager.getInstance().fetchActivity(XDViewActivity.class);

        if (viewActivity != null){
            viewActivity.getXdView().showTwoAuth(uid, phoneNumber, username, password);
        }else {
            Intent intent = new Intent(context, XDViewActivity.class);
            intent.putExtra("action", SHOW_TWOAUTH);
            intent.putExtra("uid", uid);
            intent.putExtra("phoneNumber", phoneNumber);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            context.startActivity(intent);
        }
    }

    public static void openUserCenter(Context context) {
        Intent intent = new Intent(context, XDViewActivity.class);
        intent.putExtra("action", OPEN_USERCENTER);
        context.startActivity(intent);
    }

    public static void openTapBind(Context context) {
        Intent intent = new Intent(context, XDViewActivity.class);
        intent.putExtra("action", SHOW_TAP_BIND);
        context.startActivity(intent);
    }

    /**
     * Records the third-party-auth start event before the activity launches.
     */
    public static void invokeTapLogin(Context context) {
        TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_START, null);
        Intent intent = new Intent(context, XDViewActivity.class);
        intent.putExtra("action", INVOKE_TAP_LOGIN);
        context.startActivity(intent);
    }

    public static void openGetTapToken(Context context) {
        Intent intent = new Intent(context, XDViewActivity.class);
        intent.putExtra("action", GET_TAP_TOKEN);
        context.startActivity(intent);
    }

    /**
     * needTips travels as "show_bind". onCreate defaults it to true when the extra is missing.
     */
    public static void showBind(Context context, boolean needTips) {
        XDViewActivity viewActivity = (XDViewActivity) ActivityManager.getInstance().fetchActivity(XDViewActivity.class);
        if (viewActivity != null){
            viewActivity.getXdView().showBind(needTips);
        }else {
            Intent intent = new Intent(context, XDViewActivity.class);
            intent.putExtra("action", SHOW_BIND);
            intent.putExtra("show_bind", needTips);
            context.startActivity(intent);
        }
    }



    /**
     * Applies the flags only on KitKat (API 19) and later. Older devices are left unchanged.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().setAttributes(params);
        }
    }

    @Override
    protected void onResume() {
        // Runs each time the activity returns to the foreground, for example after leaving for the
        // TapTap authorization screen.
        super.onResume();
        XDPlatform.thirdAuthTimeout();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration lets showTwoAuth and showBind find this instance, and lets the callbacks
        // finish it through ActivityManager.
        ActivityManager.getInstance().addActivity(this);
        mContext = XDViewActivity.this;
        WindowManager.LayoutParams params = getWindow().getAttributes();

        //设置登录框的大小
        params.height = DensityUtil.dp2px(mContext, XDViewCore.getXDWindowSize().heightPixels);
        params.width = DensityUtil.dp2px(mContext, XDViewCore.getXDWindowSize().widthPixels);


        xdView = new XDView(this, XDPlatform.getLandscape());
        xdView.setContainerActivity(this);
        action = getIntent().getIntExtra("action", -1);

        switch (action) {
            case SHOW_LOGIN:
                // An "isUpgrade" extra set to true shows login even for a signed-in user.
                // Otherwise login is shown only when no session exists.
                if (getIntent().getBooleanExtra("isUpgrade", false) || !XDUser.hasLoggedin()) {
                    xdView.showLogin();
                }
                break;

            case OPEN_USERCENTER:
                if (XDUser.hasLoggedin()) xdView.showUserCenter();
                break;

            case SHOW_TWOAUTH:
                if (!XDUser.hasLoggedin()) {
                    String uid = getIntent().getStringExtra("uid");
                    String phoneNumber = getIntent().getStringExtra("phoneNumber");
                    String username = getIntent().getStringExtra("username");
                    String password = getIntent().getStringExtra("password");

                    xdView.showTwoAuth(uid, phoneNumber, username, password);
                }
                break;
            case SHOW_BIND:
                // Binding is offered only to guest sessions, where the token equals the account
                // id.
                if (XDUser.hasLoggedin() && XDUser.getUser() != null &&XDUser.getUser().isGuester()) {
                    boolean needTips = getIntent().getBooleanExtra("show_bind", true);
                    xdView.showBind(needTips);
                }
                break;
            case INVOKE_TAP_LOGIN:
                xdView.showTapTapLogin(this);
                break;
            case SHOW_TAP_BIND: {
                if (XDUser.hasLoggedin() && XDUser.getUser() != null) {
                    // The outcome is wrapped as {"code": result, "result": message} and delivered
                    // to the platform listener with code 30. The token flow below uses 31.
                    handleBindTap(new OnResultListener() {
                        @Override
                        public void onResult(int result, String message) {
                            JSONObject object = new JSONObject();
                            try {
                                object.put("code", result);
                                object.put("result", message);
                                XDPlatform.getLis().onResult(30, object.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
            }
            case GET_TAP_TOKEN: {
                if (XDUser.hasLoggedin() && XDUser.getUser() != null) {
                    handleGetTapToken(new OnResultListener() {
                        @Override
                        public void onResult(int result, String message) {
                            JSONObject object = new JSONObject();
                            try {
                                object.put("code", result);
                                object.put("result", message);
                                XDPlatform.getLis().onResult(31, object.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * A negative requestCode means failure, and data's text is passed on. Otherwise data is cast
     * to AccessToken and its JSON form is sent. The activity is finished in both cases.
     */
    private void handleGetTapToken(final OnResultListener lis) {
        // Created on the thread running onCreate, which is the main thread, so the posted login
        // runs on the main looper 500 ms later.
        Handler handler = new Handler();
        TapTapAPIHelper.BindCallback callback = new TapTapAPIHelper.BindCallback() {
            @Override
            public void onResult(int requestCode, Object data) {
                if (requestCode < 0){
                    if (lis != null) {
                        lis.onResult(requestCode, data.toString());
                    }
                } else {
                    AccessToken token = (AccessToken) data;
                    if (lis != null) {
                        lis.onResult(requestCode, token.toJsonString());
                    }
                }
                ActivityManager.getInstance().finishActivity(XDViewActivity.class);
            }
        };

        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity() ,"等待应用授权", false, false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TapTapAPIHelper.INSTANCE.login(ActivityManager.getInstance().currentActivity(), TapTapAPIHelper.INSTANCE.getBindCallback(callback));
            }
        }, 500);
        // Set at once, before the delayed login has even started.
        XDPlatform.isIn3rdActivity = true;
    }

    /**
     * On success the TapTap token fields and app id go to XDLoginService.bindTapTap, which
     * receives lis. The activity is finished right after that request is issued, without waiting
     * for the bind result.
     */
    private void handleBindTap(final OnResultListener lis){

        Handler handler = new Handler();
        TapTapAPIHelper.BindCallback callback = new TapTapAPIHelper.BindCallback() {
            @Override
            public void onResult(int requestCode, Object data) {
                if (requestCode < 0){
                    if (lis != null) {
                        lis.onResult(requestCode, data.toString());
                    }
                } else {
                    AccessToken token = (AccessToken) data;
                    new XDLoginService().bindTapTap(lis, XDPlatform.getAppid(), token.mac_key, token.kid, token.token_type, token.access_token, token.mac_algorithm);
                }
                ActivityManager.getInstance().finishActivity(XDViewActivity.class);
            }
        };

        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity() ,"等待应用授权", false, false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TapTapAPIHelper.INSTANCE.login(ActivityManager.getInstance().currentActivity(), TapTapAPIHelper.INSTANCE.getBindCallback(callback));
            }
        }, 500);
        XDPlatform.isIn3rdActivity = true;
    }

    @Override
    protected void onDestroy() {
        // The view is dismissed before super.onDestroy while this activity is still valid, and
        // mContext is released afterwards.
        xdView.dismiss();
        mContext = null;
        super.onDestroy();

        // TapLogin模式下,退出时不执行finishActivity,交给上个activity去执行
        if (action == SHOW_TAP_BIND || action == GET_TAP_TOKEN){
            //pass
        }else {
            // 判断当前Activity是否在堆栈中存在
            if(ActivityManager.getInstance().isActivityInStack(this)){
                ActivityManager.getInstance().finishActivity(XDViewActivity.class);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is forwarded to XDPlatform before the base class handles it.
        XDPlatform.onActivityResultData(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
