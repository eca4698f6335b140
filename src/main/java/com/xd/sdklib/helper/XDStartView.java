/*
 * Activity that shows the SDK login-entry screen as a sized, scaled window and starts whichever
 * login the user taps. onCreate registers the activity with ActivityManager, reads the landscape
 * flag, normalizes screen metrics and then calls showLogin. showLogin inflates the layout, scales
 * the root view, works out which entries to show from XDPlatform settings and binds each one to an
 * image button. Entry taps go through a click proxy into processLogin, which records the login
 * type in XDCore and then either starts a native app login after 500 ms or opens a web login page.
 * Closing and the back key report result code 5 to XDCore's result callback.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.LoginEntries.LoginEntriesUtils;
import com.xd.sdk.ui.BaseActivity;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDAlert;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.api.TapDBHelper;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.sdklib.helper.utils.DensityUtil;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class XDStartView extends BaseActivity
{
    public static final String TAG = "XDStartView";
    /**
     * Static, so every instance shares it; onCreate refreshes it from XDPlatform before
     * setScreenSize and showLogin read it, and that order must be kept.
     */
    protected static Boolean isLandscape = false;
    /**
     * Sliding window of the last five hint-button tap times, in uptime milliseconds; being static,
     * it keeps its taps across instances of the screen.
     */
    private static long[] mHints = new long[5];

    /**
     * processLogin compares XDCore's WeChat app id with this value; when they match, native WeChat
     * login goes through XDPlatform.loginWithWX instead of showWXLogin.
     */
    public static String generalWxAppId = "YOUR_WECHAT_APP_ID";

    private static Handler handlerTimer = new Handler();
    /**
     * Dismisses the platform progress bar; any exception is printed and swallowed, so it does not
     * propagate to the thread that runs it.
     */
    private static Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                XDPlatform.dismissProgressBar();
            } catch (Exception err)
            {
                err.printStackTrace();
            }

        }
    };
    protected LinearLayout layout_start;
    protected LayoutInflater mInflater;
    /**
     * Screen size in pixels, taken in onCreate and swapped by setScreenSize, so in landscape width
     * is the larger side; showLogin uses it to place the scale pivot.
     */
    protected DisplayMetrics screenSize;
    protected float scale;
    private Context mContext;

    /**
     * Makes the legal_info view open the privacy page in the SDK web view; it needs a layout
     * containing legal_info to be the current content.
     */
    private void handleLegalAffairs() {
        View legal_infoView = findViewById(Res.id("legal_info"));
        legal_infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XDViewCore.openWebView("https://www.sdkvendor.example/privacy");
            }
        });
    }

    /**
     * Each branch first records the login type in XDCore, so later callbacks know which method is
     * running. Every branch except ZENLELIX and GUEST also sends a THIRD_AUTH_START event before
     * starting.
     */
    private void processLogin(Entry entry) {
        String url;
        switch (entry) {
            case TAPTAP:
                XDCore.setCurrentLoginType("taptap");
                TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_START, null);
                showTapTapLogin(this);
                break;
            case WECHAT:
                XDCore.setCurrentLoginType("wechat");
                TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_START, null);
                // The native WeChat path is used only when the WeChat app is installed and the
                // platform is not set to force the web flow; otherwise the web login page opens
                // with this SDK's app id as client_id.
                if (WXAPIHelper.getWxApi().isWXAppInstalled() && !XDPlatform.getInstance().isUseWXWeb()) {
                    if (XDCore.getWXAppId().equals(generalWxAppId)) {
                        XDPlatform.getInstance().loginWithWX(this);
                    } else {
                        showWXLogin(this);
                    }
                } else {
                    url = "https://www.sdkvendor.example/oauth/sdk_weixin_login?client_id=" + XDCore.getInstance().getAppId();
                    XDViewCore.openWebView(url, this);
                }
                break;
            case QQ:
                XDCore.setCurrentLoginType("qq");
                TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_START, null);
                // The native QQ path needs three things: the client is available, the web flow is
                // not forced, and a QQ app id is configured. If any one fails, the web login page
                // opens instead.
                if (QQAPIHelper.isQQClientAvailable(mContext) && !XDPlatform.getInstance().isUseQQWeb() && !XDCore.getQqAppId().isEmpty()) {
                    showQQLogin();
                } else {
                    url = "https://www.sdkvendor.example/oauth/sdk_qq_login";
                    XDViewCore.openWebView(url, this);
                }
                break;
            case ZENLELIX:
                XDCore.setCurrentLoginType("zenlelix");
                // This screen is finished with no transition animation before the platform's own
                // login view opens, so the two windows do not animate over each other.
                close();
                overridePendingTransition(0, 0);
                XDPlatform.getInstance().openLoginView();
                break;
            case GUEST:
                XDCore.setCurrentLoginType("guest");
                XDPlatform.checkGuester();
                break;
            case APPLE:
                XDCore.setCurrentLoginType("apple");
                TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_START, null);
                // A null or empty Apple client id cannot form an authorize request, so this
                // reports THIRD_AUTH_FAIL and shows an alert instead of opening a page.
                if (XDCore.getAppleClientId() == null || XDCore.getAppleClientId().length() <= 0) {
                    TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_FAIL, "invalid appleId");
                    XDAlert.alert(this, "invalid appleId");
                } else {
                    try {
                        String redirect_uri = "https://api.sdkvendor.example/oauth/sdk_apple_callback";
                        String scope = "name email";
                        String response_type = "code id_token";
                        // Each query value is URL-encoded. For example, the space in "name email"
                        // becomes '+', and the callback URL's ':' and '/' become percent escapes,
                        // so the web view receives a well-formed authorize URL with form_post
                        // responses.
                        url = "https://appleid.apple.com/auth/authorize?client_id=" + URLEncoder.encode(XDCore.getAppleClientId(), "utf-8") + "&redirect_uri=" + URLEncoder.encode(redirect_uri, "utf-8") + "&response_type=" + URLEncoder.encode(response_type, "utf-8") + "&response_mode=form_post" + "&scope=" + URLEncoder.encode(scope, "utf-8");
                        XDViewCore.openWebView(url, this);
                    } catch (UnsupportedEncodingException e) {
                        TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_FAIL, "invalid appleId");
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Modifies the passed metrics in place and returns the same object. In landscape mode,
     * portrait-reported metrics are swapped: 1080x1920 becomes 1920x1080. Portrait mode and
     * metrics that are already wide are left unchanged.
     */
    private DisplayMetrics setScreenSize(DisplayMetrics screenSize) {
        if (isLandscape) {
            if (screenSize.widthPixels < screenSize.heightPixels) {
                int temp = screenSize.widthPixels;
                screenSize.widthPixels = screenSize.heightPixels;
                screenSize.heightPixels = temp;
            }
        }
        return screenSize;
    }

    /**
     * Finishes this activity through ActivityManager by class rather than calling finish()
     * directly; a failure is printed, not thrown.
     */
    public void close() {
        try {
            ActivityManager.getInstance().finishActivity(XDStartView.class);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Fills fresh metrics from the window manager's default display; the result can still be
     * portrait-oriented, which setScreenSize then corrects.
     */
    protected DisplayMetrics getDisplayMetrics(Context mContext) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result to XDPlatform before the base class handles it, so results returning
        // from third-party auth screens reach the SDK.
        XDPlatform.onActivityResultData(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reports result code 5 with an empty message to XDCore's callback, the same report the
        // close button sends.
        XDCore.getInstance().getRetInfo().onResult(5, "");
    }

    /**
     * Reacts only when five taps fall within 5000 ms. For example, taps at uptime 1000, 2000,
     * 3000, 4000 and 5500 leave mHints[0] = 1000, and 5500 - 1000 = 4500 is within the limit. The
     * window is then cleared, so the next five taps are counted afresh. The first trigger reveals
     * the SDK version; later triggers, with the version already shown, send usage and diagnostics
     * information.
     */
    public void onClickHintView() {
        System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
        mHints[mHints.length - 1] = SystemClock.uptimeMillis();
        if (SystemClock.uptimeMillis() - mHints[0] <= 5000) {
            mHints = new long[5];
            TextView version = (TextView) findViewById(Res.id("version"));
            if (version.getVisibility() == View.INVISIBLE) {
                version.setText(XDCore.getSDKVersion());
                version.setVisibility(View.VISIBLE);
            } else {
                XDPlatform.getInstance().sendUsageAndDiagnosticsInformation();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The OPEN_UI event is sent only while no login has succeeded yet.
        if (!XDUser.hasLoginSuccess()) {
            TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.OPEN_UI, null);
        }
        ActivityManager.getInstance().addActivity(this);
        mContext = this;
        isLandscape = XDPlatform.getLandscape();
        screenSize = getDisplayMetrics(mContext);
        screenSize = setScreenSize(screenSize);

        WindowManager.LayoutParams loginParams = getWindow().getAttributes();
        // Sizes the window from XDViewCore's window size in dp converted to pixels. showLogin then
        // overwrites these parameters with the scaled size and a dim amount of 0, so its values
        // are the ones that last.
        loginParams.height = DensityUtil.dp2px(mContext, XDViewCore.getXDWindowSize().heightPixels);
        loginParams.width = DensityUtil.dp2px(mContext, XDViewCore.getXDWindowSize().widthPixels);
        loginParams.alpha = 1;
        loginParams.dimAmount = 0.30f;
        getWindow().setAttributes(loginParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        showLogin();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.getInstance().finishActivity(XDStartView.class);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Runs before the base resume, including when the user returns from an external auth app.
        XDPlatform.thirdAuthTimeout();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The close button finishes this screen with no animation and reports result code 5, the same
     * report the back key sends.
     */
    protected void setUpCloseButton() {
        ImageButton close = (ImageButton) findViewById(Res.id("close"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == Res.id("close")) {

                    XDStartView.this.close();
                    overridePendingTransition(0, 0);
                    XDCore.getInstance().getRetInfo().onResult(5, "");
                }
            }
        });
    }

    protected void showLogin() {
        // Clears isIn3rdActivity each time the entry screen is shown; the show*Login methods set
        // it again when they hand off to an external app.
        setContentView(Res.layout("xdsdk_login"));
        XDPlatform.isIn3rdActivity = false;

        float scale = XDViewCore.getTransformScale();
        LinearLayout root = (LinearLayout) findViewById(Res.id("root"));
        // When the scaled window would be taller (landscape) or wider (portrait) than the screen,
        // the pivot is moved back by the overflow. For example, a window height of 1200 px on a
        // 1080 px landscape screen gives an offset of 120 and pivotY = 540 - 120 = 420.
        if (isLandscape) {
            if (DensityUtil.dp2px(this, XDViewCore.getXDWindowSize().heightPixels) > screenSize.heightPixels) {
                float offset = DensityUtil.dp2px(this, XDViewCore.getXDWindowSize().heightPixels) - screenSize.heightPixels;
                root.setPivotX(DensityUtil.dp2px(this, XDViewCore.getXDWindowSize().widthPixels) / 2);
                root.setPivotY(screenSize.heightPixels / 2 - offset);
            }
        } else {
            if (DensityUtil.dp2px(this, XDViewCore.getXDWindowSize().widthPixels) > screenSize.widthPixels) {
                float offset = DensityUtil.dp2px(this, XDViewCore.getXDWindowSize().widthPixels) - screenSize.widthPixels;
                root.setPivotX(screenSize.widthPixels / 2 - offset);
                root.setPivotY(DensityUtil.dp2px(this, XDViewCore.getXDWindowSize().heightPixels) / 2);
            }
        }
        root.setScaleX(scale);
        root.setScaleY(scale);
        WindowManager.LayoutParams loginParams = getWindow().getAttributes();
        // The window itself is resized to the scaled dp size, so the window size matches the
        // scaled root view.
        loginParams.height = DensityUtil.dp2px(this, XDViewCore.getXDWindowSize().heightPixels * scale);
        loginParams.width = DensityUtil.dp2px(this, XDViewCore.getXDWindowSize().widthPixels * scale);
        loginParams.alpha = 1;
        loginParams.dimAmount = 0.0f;
        getWindow().setAttributes(loginParams);

        LoginEntriesUtils.Config config = new LoginEntriesUtils.Config();
        config.hideTapTap = !XDPlatform.getInstance().isUseTapTap();
        config.hideWX = XDPlatform.getInstance().isHideWX();
        config.hideQQ = XDPlatform.getInstance().isHideQQ();
        config.hideApple = XDPlatform.getInstance().isHideApple();
        config.hideGuester = XDPlatform.getInstance().isHideGuester();
        config.loginEntriesSequence = XDPlatform.getInstance().getLoginEntries();
        // The Apple entry is hidden whenever no Apple client id is configured, whatever the
        // platform setting says.
        if ((XDCore.getAppleClientId() == null || XDCore.getAppleClientId().length() == 0)) {
            config.hideApple = true;
        }
        // For a TapTap-only game, every other entry is hidden and the bottom area is removed,
        // which leaves TapTap as the only entry shown.
        if (SpecialGameUtil.isTapTapGame()) {
            config.hideTapTap = false;
            config.hideWX = true;
            config.hideQQ = true;
            config.hideApple = true;
            config.hideGuester = true;
            LinearLayout layoutBottom = (LinearLayout) findViewById(Res.id("bottom_layout"));
            if (layoutBottom != null) {
                layoutBottom.setVisibility(View.GONE);
            }
        }
        // Turns the hide flags and the configured order into the list of entries to show; a null
        // result leaves every entry button untouched.
        Entry[] loginEntriesSequence = LoginEntriesUtils.resolveLoginEntriesSequence(config);

        View hintButton = findViewById(Res.id("hint_button"));
        int[] loginEntries = new int[]{
            Res.id("login_entry_first"),
            Res.id("login_entry_second"),
            Res.id("login_entry_third"),
            Res.id("login_entry_fourth"),
            Res.id("login_entry_fifth"),
        };
        int loginEntriesCenter = Res.id("login_entry_center");
        int loginEntriesBottom = Res.id("login_entry_bottom");
        // One listener serves both the hint button and the entry buttons; an entry button is
        // recognized by the Entry stored in its tag, and views without one are ignored.
        View.OnClickListener handler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == Res.id("hint_button")) {
                    onClickHintView();
                } else {
                    if (v.getTag() != null && (v.getTag() instanceof Entry)) {
                        Entry entry = (Entry) v.getTag();
                        processLogin(entry);
                    }
                }
            }
        };

        XDClickProxy clickProxy = new XDClickProxy(handler);

        if (loginEntriesSequence != null) {
            // A lone ZENLELIX entry skips this screen and opens that login view directly.
            if (loginEntriesSequence.length == 1 && loginEntriesSequence[0] == Entry.ZENLELIX) {
                XDPlatform.getInstance().openLoginView();
                close();
                overridePendingTransition(0, 0);
            } else {
                // At most five entries are bound. With three entries, the third goes to the bottom
                // button; with one, it goes to the center button. Index 0 and 1 use the "center"
                // icon variants and later indexes use the "bottom" ones.
                for (int i = 0; i < Math.min(loginEntriesSequence.length, loginEntries.length); i++) {
                    ImageButton button = (ImageButton) findViewById(loginEntries[i]);
                    if (loginEntriesSequence.length == 3 && i == 2) {
                        button = (ImageButton) findViewById(Res.id(this, "login_entry_bottom"));
                    }
                    if (loginEntriesSequence.length == 1) {
                        button = (ImageButton) findViewById(Res.id(this, "login_entry_center"));
                    }
                    switch (loginEntriesSequence[i]) {
                        case TAPTAP:
                            button.setImageResource(Res.drawable(this, (i < 2) ? "xdsdk_login_center_taptap" : "xdsdk_login_bottom_taptap"));
                            button.setTag(Entry.TAPTAP);
                            break;
                        case WECHAT:
                            button.setImageResource(Res.drawable(this, (i < 2) ? "xdsdk_login_center_wechat" : "xdsdk_login_bottom_wechat"));
                            button.setTag(Entry.WECHAT);
                            break;
                        case QQ:
                            button.setImageResource(Res.drawable(this, (i < 2) ? "xdsdk_login_center_qq" : "xdsdk_login_bottom_qq"));
                            button.setTag(Entry.QQ);
                            break;
                        case ZENLELIX:
                            button.setImageResource(Res.drawable(this, (i < 2) ? "xdsdk_login_center_zenlelix" : "xdsdk_login_bottom_zenlelix"));
                            button.setTag(Entry.ZENLELIX);
                            break;
                        case GUEST:
                            button.setImageResource(Res.drawable(this, (i < 2) ? "xdsdk_login_center_guest" : "xdsdk_login_bottom_guest"));
                            button.setTag(Entry.GUEST);
                            break;
                        case APPLE:
                            button.setImageResource(Res.drawable(this, (i < 2) ? "xdsdk_login_center_apple" : "login_apple"));
                            button.setTag(Entry.APPLE);
                            break;
                    }
                    // Buttons are shown only once they are bound, so unused slots keep the
                    // visibility set in the layout.
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(clickProxy);
                }
            }
        }

        hintButton.setOnClickListener(handler);
        setUpCloseButton();
    }

    public void showQQLogin() {
        // Shows a non-cancelable progress bar on the current activity, then calls the QQ login 500
        // ms later on this thread's Looper.
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
        XDPlatform.isIn3rdActivity = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                QQAPIHelper.getQqApi().login((Activity) mContext, "get_user_info", QQAPIHelper.getLoginListener(), true);

            }
        }, 500);
    }

    public void showTapTapLogin(final Context context) {
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
        XDPlatform.isIn3rdActivity = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // TapTap login runs on this activity with the helper's shared callback, after the
                // same 500 ms delay and progress bar as QQ.
                TapTapAPIHelper.INSTANCE.login(XDStartView.this, TapTapAPIHelper.INSTANCE.getCallback());
            }
        }, 500);
    }

    public void showWXLogin(final Context context) {
        // Builds a WeChat auth request with the user-info scope and a fixed state value. Unlike QQ
        // and TapTap, isIn3rdActivity is set only after the delayed sendReq, and the progress bar
        // is shown right after the post.
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "xdcompt";
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //调用微信登陆

                WXAPIHelper.getWxApi().sendReq(req);
                XDPlatform.isIn3rdActivity = true;
            }
        }, 500);
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
    }

}
