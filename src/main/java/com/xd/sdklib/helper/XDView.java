/*
 * Builds and swaps the SDK's account screens inside one XDViewCore-managed view: login, account
 * upgrade (a classic form or an icon grid), phone or username registration, two-step verification
 * and two kinds of user center. Most screen builders replace the content with setView, look up
 * widgets through Res.id, wire listeners, then call setUpCloseButton and show. Listeners move
 * between screens by calling other show methods on the same instance. Third-party sign-in (QQ,
 * WeChat, TapTap, Apple, VC) either hands off to a native SDK, usually after a 500 ms delay, or
 * opens a web page. Shared state lives in XDPlatform static flags such as isBinding,
 * isIn3rdActivity and isNeedCallback, and in the user returned by XDUser.getUser().
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.tds.common.widgets.image.ImageTarget;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callback;
import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.LoginEntries.LoginEntriesUtils;
import com.xd.sdk.security.VerificationHelper;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.api.TapDBHelper;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.sdklib.helper.utils.DensityUtil;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Adds concrete screen builders on top of XDViewCore, whose setView, findViewById, openWebView,
 * alert, show and dismiss the screens here rely on. Calling any show method that uses setView
 * replaces whatever this instance was displaying.
 */
public class XDView extends XDViewCore {

    public static final String TAG = XDView.class.getSimpleName();
    /**
     * Ring of the last five hint-tap times, in uptime milliseconds. Because it is static, every
     * XDView shares it. onClickHintView shifts it left, appends the newest time, and replaces it
     * with zeros after a successful five-tap gesture.
     */
    private static long[] mHints = new long[5];

    public XDView(Context context) {
        super(context);
    }
    /**
     * openProgress is passed straight to XDViewCore; this class does not read it.
     */
    public XDView(Context context, Boolean openProgress) {
        super(context, openProgress);
    }

    /**
     * Returns true only when the current user's site string equals "1"; any other value yields
     * false. XDUser.getUser() must return a user here, because the site is read from it without a
     * check.
     */
    private boolean canModifyPassord() {
        if (XDUser.getUser().getSite().equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * Converts density-independent pixels to pixels with the display's own metrics, and the cast
     * truncates. At a density of 2.0, 8 dp becomes 16 px and 49 dp becomes 98 px; showUserInfo
     * sizes its popup this way.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * 注册视图
     */
    private void showRegister_(final Boolean isFromBindView, CharSequence username, CharSequence password) {
        // Username registration form, reached through the runnable that showRegister hands to
        // VerificationHelper. The username and password typed on the phone page are copied into
        // the new fields, so the user does not have to retype them. The confirm field starts
        // empty.
        setView(Res.layout("register"), null);

        final EditText user = (EditText) findViewById(Res.id("reg_username"));
        final EditText pass = (EditText) findViewById(Res.id("reg_password"));
        final EditText conf = (EditText) findViewById(Res.id("reg_confirm"));
        user.setText(username);
        pass.setText(password);

        final Button securityButton = (Button) findViewById(Res.id("securityState"));
              final CheckBox checkbox = (CheckBox) findViewById(Res.id("register_checkbox"));

        View.OnClickListener securityClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == Res.id("securityState")){
                    // Only the security link uses this listener; the id check keeps it from acting
                    // if the listener is attached elsewhere. The link opens the privacy page in
                    // the SDK web view.
                    openWebView("https://www.sdkvendor.example/privacy");
                }
            }
        };
        securityButton.setOnClickListener(securityClickListener);

        // One listener serves all three fields, and any editor action submits the form. For a
        // hardware Enter key it returns false, which leaves the key to the framework's default
        // handling. IME actions return true, which marks them as consumed.
        TextView.OnEditorActionListener oeal = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ){
                    submitRegister(user, pass, conf);
                    return false;
                }
                submitRegister(user, pass, conf);
                return true;
            }

        };

        user.setOnEditorActionListener(oeal);
        pass.setOnEditorActionListener(oeal);
        conf.setOnEditorActionListener(oeal);

        final Button register = (Button) findViewById(Res.id("registerButton"));
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegister(user, pass, conf);
            }
        });
        // Ticking or unticking the consent checkbox enables or disables the register button. Its
        // initial state comes from the layout. Editor actions in the fields still call
        // submitRegister directly.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                register.setEnabled(isChecked);
            }
        });

        // Tags the close button with the screen name "Register" before setUpCloseButton wires it.
        // setUpBackButton receives isFromBindView to decide the back behaviour.
        findViewById(Res.id("close")).setTag("Register");
        setUpBackButton(isFromBindView);
        setUpCloseButton();
        show();
    }

    /**
     * Reuses a stored guest id for the current app id when one exists and asks XDPlatform to check
     * it. An empty id means no guest account is stored yet, so XDLoginService requests a new guest
     * user and reports through the platform listener.
     */
    public void checkGuester() {
        final String guestIdString = new GuestId(context_, XDPlatform.getAppid()).getGuestId();
        if (guestIdString.equals("")) {
            new XDLoginService().getGuestUser(XDPlatform.getLis(), XDPlatform.getAppid());
        } else {
            XDPlatform.getInstance().checkGuester(guestIdString);
        }
    }

    /**
     * Returns a listener that pops up a small "copy" bubble next to textView. Tapping the bubble
     * puts the view's current text on the clipboard, shows a toast and closes the bubble. Mode 1
     * (used for the user ID) places it below the view with an up-arrow background. Mode 0 (used
     * for the role ID) places it above with a down-arrow background.
     */
    public View.OnClickListener getCopyListener(final TextView textView, final int popViewMode) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PopupWindow window = new PopupWindow(ActivityManager.getInstance().currentActivity());
                TextView v = new TextView(ActivityManager.getInstance().currentActivity());
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                v.setTextColor(Color.parseColor("#C8C8C8"));
                if (popViewMode > 0) {
                    v.setBackgroundResource(Res.drawable(getContext(), "arrow_up_tip"));
                } else {
                    v.setBackgroundResource(Res.drawable(getContext(), "arrow_down_tip"));
                }
                v.setGravity(Gravity.CENTER);
                v.setText("复制");
                // The padding keeps the label clear of the arrow tip: 5 dp at the bottom for the
                // bubble shown above the view, and 5 dp at the top for the one shown below it.
                if (popViewMode == 0) {
                    v.setPadding(0, 0, 0, DensityUtil.dp2px(5));
                } else {
                    v.setPadding(0, DensityUtil.dp2px(5), 0, 0);
                }

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The text is read at tap time, so it includes the label prefix set by
                        // updateRoleInfo. Copying the role ID yields the whole "角色 ID：…" string,
                        // not just the number.
                        ClipboardManager clipboard =
                                (ClipboardManager) ActivityManager.getInstance().currentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("", textView.getText());
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                        }
                        Toast.makeText(getContext(), "复制成功", Toast.LENGTH_SHORT).show();
                        window.dismiss();
                    }
                });

                v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                window.setContentView(v);
                window.setWidth(DensityUtil.dp2px(50));
                window.setHeight(DensityUtil.dp2px(32));
                // A transparent drawable gives the popup a background, which setOutsideTouchable
                // needs on older platform versions to dismiss on outside touches.
                window.setBackgroundDrawable(new ColorDrawable(0));

                int[] originPos = new int[2];
                textView.getLocationInWindow(originPos);

                window.setOutsideTouchable(true);
                // Below mode centres the 50 dp bubble under the view: for a 150 dp wide view, the
                // x offset is (150 - 50) / 2 = 50 dp. Above mode anchors to the window top at the
                // view's window y minus 30 dp, which is 2 dp less than the bubble's 32 dp height,
                // so the bubble slightly overlaps the view.
                if (popViewMode > 0) {
                    window.showAsDropDown(textView, (textView.getWidth() - DensityUtil.dp2px(50)) / 2, 0);
                } else {
                    window.showAtLocation(textView, Gravity.TOP, 0, originPos[1] - DensityUtil.dp2px(30));
                }
            }
        };
    }

    /**
     * Hidden gesture of five taps within 5000 ms. Each tap shifts the ring left, stores the
     * current uptime last, and compares that time with the oldest entry. Taps at 0, 1000, 2000,
     * 3000 and 4000 ms give 4000 - 0 = 4000, which is at most 5000, so the action fires and the
     * ring is zeroed so that five fresh taps are needed next time. Five taps spread over six
     * seconds give 6000 and do nothing.
     */
    public void onClickHintView() {

        System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
        mHints[mHints.length - 1] = SystemClock.uptimeMillis();
        if (SystemClock.uptimeMillis() - mHints[0] <= 5000) {
            mHints = new long[5];

            // While the version label is INVISIBLE, a gesture fills it with the SDK version and
            // shows it. In any other visibility state, each further gesture sends usage and
            // diagnostics information instead.
            TextView versionView = (TextView)findViewById(Res.id("version"));
            if (versionView.getVisibility() == View.INVISIBLE) {
                versionView.setText(XDCore.getSDKVersion());
                versionView.setVisibility(View.VISIBLE);
            } else {
                XDPlatform.getInstance().sendUsageAndDiagnosticsInformation();
            }
        }
    }

    /**
     * Starts Sign in with Apple in the SDK web view. TapDB login events are sent only when
     * isBinding is false, so upgrades from the bind screens stay out of the login funnel. A null
     * or empty client id raises an alert and returns before any URL is built.
     */
    public void showAppleLogin(boolean isBinding) {
        if (!isBinding) {
            TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_START, null);
        }

        if (XDCore.getAppleClientId() == null || XDCore.getAppleClientId().length() <= 0) {
            if (!isBinding) {
                TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_FAIL, "invalid appleId");
            }
            alert("invalid appleId");
            return;
        }

        // Each query value is URL-encoded as UTF-8, so the spaces in "code id_token" and "name
        // email" become "+". With response_mode=form_post, the authorization result is posted to
        // the redirect endpoint instead of being appended to a URL.
        try {
            String url = "https://appleid.apple.com/auth/authorize?client_id="
                    + URLEncoder.encode(XDCore.getAppleClientId(), "utf-8");
            url += "&";
            url += "redirect_uri=" + URLEncoder.encode("https://api.sdkvendor.example/oauth/sdk_apple_callback", "utf-8");
            url += "&";
            url += "response_type=" + URLEncoder.encode("code id_token", "utf-8");
            url += "&";
            url += "response_mode=form_post";
            url += "&";
            url += "scope=" + URLEncoder.encode("name email", "utf-8");
            openWebView(url, context_);
        } catch (UnsupportedEncodingException e) {
            // An encoding failure is only logged as a failed third-party auth (for fresh logins)
            // and printed; the user sees no alert.
            if (!isBinding) {
                TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_FAIL, "invalid appleId");
            }
            e.printStackTrace();
        }
    }

    /**
     * Account-upgrade screen built from the login layout. The main button is relabelled, the legal
     * and guest rows are hidden, and every button click goes through XDClickProxy. isBinding is
     * raised on entry and lowered only by this screen's back button, so it stays set while the
     * third-party flows started here run; each of them is called in its binding form.
     */
    @Override
    public void showBind(final AnimationEnum anim, final boolean backShowUser) {
        XDPlatform.isBinding = true;
        setView(Res.layout("login"), anim);
        final Button switchToRegister = (Button) findViewById(Res.id("switchToRegister"));
        final Button forgetPassword = (Button) findViewById(Res.id("forget_password"));
        ImageButton back = (ImageButton) findViewById(Res.id("back"));

        // The back button is shown only when the caller can return to the user center. Otherwise
        // it stays INVISIBLE and still takes up its space.
        if (backShowUser){
            back.setVisibility(View.VISIBLE);
        }else{
            back.setVisibility(View.INVISIBLE);
        }
        final Button loginButton = (Button) findViewById(Res.id("loginButton"));
        loginButton.setText("账号升级");
        final ImageButton qqLogin = (ImageButton) findViewById(Res.id("qqLogin"));
        final ImageButton verycdLogin = (ImageButton) findViewById(Res.id("verycdLogin"));
        final ImageButton weixinLogin = (ImageButton) findViewById(Res.id("weixinLogin"));
        final ImageButton appleLogin = (ImageButton) findViewById(Res.id("appleLogin"));
        final EditText username = (EditText) findViewById(Res.id("username"));
        final EditText password = (EditText) findViewById(Res.id("password"));
        LinearLayout mLegalLayout = (LinearLayout) findViewById(Res.id("legal_ll"));
        LinearLayout mGuestLayout = (LinearLayout) findViewById(Res.id("guest_loging_ll"));
        LinearLayout mOtherLayout = (LinearLayout) findViewById(Res.id("other_login_type_ll"));

        // Each provider is hidden by its config flag. WeChat is also hidden when its app id is
        // empty, and Apple when its client id is null or empty.
        if (XDPlatform.getInstance().isHideVC()) {
            verycdLogin.setVisibility(View.GONE);
        }
        if (XDPlatform.getInstance().isHideWX() || XDCore.getWXAppId().equals("")) {
            weixinLogin.setVisibility(View.GONE);
        }
        if (XDPlatform.getInstance().isHideQQ()) {
            qqLogin.setVisibility(View.GONE);
        }
        if (XDPlatform.getInstance().isHideApple() || XDCore.getAppleClientId() == null ||
                XDCore.getAppleClientId().length() == 0) {
            appleLogin.setVisibility(View.GONE);
        }
        // Checks the final visibility of the four icons rather than the config flags, so a missing
        // WeChat app id or Apple client id counts as hidden too. One visible icon is enough to
        // keep the other-login row.
        if (qqLogin.getVisibility() == View.GONE
                && weixinLogin.getVisibility() == View.GONE
                && appleLogin.getVisibility() == View.GONE
                && verycdLogin.getVisibility() == View.GONE) {
            mOtherLayout.setVisibility(View.GONE);
        } else {
            mOtherLayout.setVisibility(View.VISIBLE);
        }
        mLegalLayout.setVisibility(View.GONE);
        mGuestLayout.setVisibility(View.GONE);

        // Dispatches by view id. The register screen is opened with isFromBindView true, and QQ,
        // Apple and VC are started in their binding form. Forgot-password opens the reset page in
        // the SDK web view.
        View.OnClickListener onClickWithoutCheckoutBox = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == Res.id("switchToRegister")) {
                    showRegister(true);
                } else if (id == Res.id("forget_password")) {
                    openWebView("https://www.sdkvendor.example/security/forget_pass/");
                } else if (id == Res.id("loginButton")) {
                    submitLogin(username, password);
                } else if (id == Res.id("qqLogin")) {
                    showQQLogin(true);
                } else if (id == Res.id("appleLogin")) {
                    showAppleLogin(true);
                } else if (id == Res.id("verycdLogin")) {
                    showVCLogin(true);
                } else if (id == Res.id("weixinLogin")) {
                    showWXLogin(v.getContext());
                } else if (id == Res.id("back")) {
                    XDPlatform.isBinding = false;
                    showUserCenter();
                }
            }
        };

        // Same editor rule as the register form: Enter returns false and IME actions return true,
        // and both submit the credentials.
        TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ){
                    submitLogin(username, password);
                    return false;
                }
                submitLogin(username, password);
                return true;
            }
        };

        username.setOnEditorActionListener(onEditorActionListener);
        password.setOnEditorActionListener(onEditorActionListener);

        // A single XDClickProxy wraps the dispatcher and is shared by all eight buttons. The
        // editor listener above calls submitLogin directly, without going through the proxy.
        View.OnClickListener onClickListener = new XDClickProxy(onClickWithoutCheckoutBox);

        switchToRegister.setOnClickListener(onClickListener);
        loginButton.setOnClickListener(onClickListener);
        qqLogin.setOnClickListener(onClickListener);
        appleLogin.setOnClickListener(onClickListener);
        verycdLogin.setOnClickListener(onClickListener);
        weixinLogin.setOnClickListener(onClickListener);
        back.setOnClickListener(onClickListener);
        forgetPassword.setOnClickListener(onClickListener);

        setUpCloseButton();
        show();
    }

    /**
     * Picks the bind screen: the icon-grid variant when TapTap login is enabled, otherwise the
     * classic form. Both use the PUSH animation.
     */
    @Override
    public void showBind(boolean backShowUser) {
        // 判断是否使用TapTap登录
        if (XDPlatform.getInstance().isUseTapTap()) {
            showBindWithTapTap(AnimationEnum.PUSH, backShowUser);
        } else {
            showBind(AnimationEnum.PUSH, backShowUser);
        }
    }

    /**
     * Builds no screen itself. fetchAutoLoginUrl receives a runnable that opens the
     * phone-verification page, and the caller's callback is passed through to openWebView.
     */
    public void showBindPhone(final Callback callback) {
        XDLoginService.fetchAutoLoginUrl(new Runnable() {
            @Override
            public void run() {
                openWebView("https://www.sdkvendor.example/mobile_verify/" ,callback);
            }
        });
    }

    /**
     * Icon-grid upgrade screen. LoginEntriesUtils turns the platform's entry order and hide flags
     * into an Entry array, and only the first four entries get buttons. Guest login is passed as
     * an excluded entry, and isBinding is raised as in the classic form.
     */
    public void showBindWithTapTap(final AnimationEnum anim, final boolean backShowUser) {

        XDPlatform.isBinding = true;
        setView(Res.layout("xdsdk_bind_without_xd"), anim);

        int[] loginEntryImages = new int[]{Res.id("bind_entry_first"), Res.id("bind_entry_second"), Res.id("bind_entry_third"), Res.id("bind_entry_forth")};
        int loginEntryCenter = Res.id("bind_entry_center");

        LoginEntriesUtils.Config config = new LoginEntriesUtils.Config();
        // 解析登录方式
        config.hideTapTap = !XDPlatform.getInstance().isUseTapTap();
        config.hideWX = XDPlatform.getInstance().isHideWX();
        config.hideQQ = XDPlatform.getInstance().isHideQQ();
        config.hideApple = XDPlatform.getInstance().isHideApple();
        config.hideGuester = XDPlatform.getInstance().isHideGuester();
        config.loginEntriesSequence = (XDPlatform.getInstance().getLoginEntries());
        config.withoutEntries = new String[]{"GUEST_LOGIN"};
        // Apple is hidden without a client id even when config allows it, matching the per-button
        // rule in the classic form.
        if (XDCore.getAppleClientId() == null || XDCore.getAppleClientId().length() == 0) {
            config.hideApple = true;
        }
        // When SpecialGameUtil.isMomentGame() is true, the config flags are overridden: TapTap is
        // forced on, and WeChat, QQ and Apple are forced off.
        if (SpecialGameUtil.isMomentGame()) {
            config.hideTapTap = false;
            config.hideWX = true;
            config.hideQQ = true;
            config.hideApple = true;
        }

        Entry[] loginEntrences = LoginEntriesUtils.resolveLoginEntriesSequence(config);

        ImageButton back = (ImageButton) findViewById(Res.id("back"));

        if (backShowUser){
            back.setVisibility(View.VISIBLE);
        }else{
            back.setVisibility(View.INVISIBLE);
        }

        // Back and the entries share this listener. Back is recognised by its id, and entries by
        // the Entry stored in their tag by the loop below. ZENLELIX opens the classic upgrade form
        // with a back button. GUEST and untagged views fall through without action. The TAPTAP
        // branch casts the button's context to Activity.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == Res.id("back")) {
                    XDPlatform.isBinding = false;
                    showUserCenter();
                }
                if (v.getTag() != null && (v.getTag() instanceof Entry)) {
                    Entry entry = (Entry) v.getTag();
                    switch (entry) {
                        case WECHAT:
                            showWXLogin(v.getContext());
                            break;

                        case QQ:
                            showQQLogin(true);
                            break;
                        case TAPTAP:
                            final Activity activity = (Activity) v.getContext();
                            showTapTapLogin(activity);
                            break;
                        case ZENLELIX:
                            showBind(AnimationEnum.PUSH, true);
                            break;
                        case APPLE:
                            showAppleLogin(true);
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        View.OnClickListener clickProxy = new XDClickProxy(onClickListener);

        // Fills up to four slots in order. With exactly one entry, the centre slot is used instead
        // of the first. Indices 0 and 1 get the larger centre artwork and indices 2 and 3 the
        // bottom artwork, so for [TAPTAP, WECHAT, QQ] only QQ uses its bottom icon. Apple's bottom
        // artwork is named login_apple.
        if (loginEntrences != null) {
            for (int i = 0; i < Math.min(loginEntrences.length, 4); i++) {
                ImageButton imageButton = (ImageButton) findViewById(loginEntryImages[i]);
                if (loginEntrences.length == 1) {
                    imageButton = (ImageButton) findViewById(loginEntryCenter);
                }
                switch (loginEntrences[i]) {
                    case WECHAT:
                        imageButton.setImageResource(Res.drawable(i < 2 ? "xdsdk_login_center_wechat" : "xdsdk_login_bottom_wechat"));
                        imageButton.setTag(Entry.WECHAT);
                        break;
                    case QQ:
                        imageButton.setImageResource(Res.drawable(i < 2 ? "xdsdk_login_center_qq" : "xdsdk_login_bottom_qq"));
                        imageButton.setTag(Entry.QQ);
                        break;
                    case TAPTAP:
                        imageButton.setImageResource(Res.drawable(i < 2 ? "xdsdk_login_center_taptap" : "xdsdk_login_bottom_taptap"));
                        imageButton.setTag(Entry.TAPTAP);
                        break;
                    case ZENLELIX:
                        imageButton.setImageResource(Res.drawable(i < 2 ? "xdsdk_login_center_zenlelix" : "xdsdk_login_bottom_zenlelix"));
                        imageButton.setTag(Entry.ZENLELIX);
                        break;
                    case APPLE:
                        imageButton.setImageResource(Res.drawable(i < 2 ? "xdsdk_login_center_apple" : "login_apple"));
                        imageButton.setTag(Entry.APPLE);
                        break;
                    case GUEST:
                        imageButton.setImageResource(Res.drawable(i < 2 ? "xdsdk_login_center_guest" : "xdsdk_login_bottom_guest"));
                        imageButton.setTag(Entry.GUEST);
                    default:
                        break;
                }
                // Buttons are only ever made visible here, so unused slots keep whatever
                // visibility the layout gives them.
                imageButton.setVisibility(View.VISIBLE);
                imageButton.setOnClickListener(clickProxy);
            }
        }
        // Back also goes through the proxy; its tag is not an Entry, so only the id check in the
        // listener applies to it.
        back.setOnClickListener(clickProxy);

        setUpCloseButton();
        show();
    }

    /**
     * Default login entry point: PUSH animation and no prefilled credentials.
     */
    @Override
    public void showLogin() {
        showLogin(AnimationEnum.PUSH);
    }

    /**
     * Passes null for both fields; setText(null) on an EditText shows an empty field.
     */
    @Override
    public void showLogin(final AnimationEnum anim) {
        this.showLogin(anim, null, null);
    }

    /**
     * Main login screen. Visibility follows config, every button click is gated on the consent
     * checkbox, and each provider branch records a login type with XDCore before starting its
     * flow. The optional username and password prefill the fields; this is how the back button on
     * the two-step screen returns here with the credentials intact.
     */
    public void showLogin(final AnimationEnum anim, String username, String password) {

        setView(Res.layout("login"), anim);
        final Button forgetPassword = (Button) findViewById(Res.id("forget_password"));
        final Button switchToRegister = (Button) findViewById(Res.id("switchToRegister"));
        final ImageButton back = (ImageButton) findViewById(Res.id("back"));
        back.setVisibility(View.VISIBLE);
        final Button loginButton = (Button) findViewById(Res.id("loginButton"));
        final ImageView xd_logo = (ImageView)findViewById(Res.id("xd_logo"));
        final ImageButton qqLogin = (ImageButton) findViewById(Res.id("qqLogin"));
        final ImageButton verycdLogin = (ImageButton) findViewById(Res.id("verycdLogin"));
        final ImageButton verycd = (ImageButton) findViewById(Res.id("verycd"));
        final ImageButton appleLogin = (ImageButton) findViewById(Res.id("appleLogin"));
        final ImageButton weixinLogin = (ImageButton) findViewById(Res.id("weixinLogin"));
        final ImageButton youke = (ImageButton) findViewById(Res.id("youke"));
        final EditText usernameView = (EditText) findViewById(Res.id("username"));
        final EditText passwordView = (EditText) findViewById(Res.id("password"));
        final CheckBox legalCheck = (CheckBox) findViewById(Res.id("legal_check"));
             usernameView.setText(username);
        passwordView.setText(password);
        LinearLayout mLegalLayout = (LinearLayout) findViewById(Res.id("legal_ll"));
        LinearLayout mGuestLayout = (LinearLayout) findViewById(Res.id("guest_loging_ll"));
        LinearLayout mOtherLayout = (LinearLayout) findViewById(Res.id("other_login_type_ll"));
        final View hint = findViewById(Res.id("hint_button"));
        // The two VC buttons share one visibility value, computed once from isHideVC.
        int showVCFlag = XDPlatform.getInstance().isHideVC()?View.GONE : View.VISIBLE;

        verycdLogin.setVisibility(showVCFlag);
        verycd.setVisibility(showVCFlag);
        if (XDPlatform.getInstance().isHideWX() || XDCore.getWXAppId().equals("")) {
            weixinLogin.setVisibility(View.GONE);
        }
        if (XDPlatform.getInstance().isHideQQ()) {
            qqLogin.setVisibility(View.GONE);
        }
        if (XDPlatform.getInstance().isHideApple() || XDCore.getAppleClientId() == null ||
                XDCore.getAppleClientId().length() == 0) {
            appleLogin.setVisibility(View.GONE);
        }
        // When WeChat (by flag or empty app id), QQ and Apple are all hidden by config, the screen
        // collapses to the account form. The other-login row and the guest button go, back is also
        // hidden if guests are off, and the table gets side margins in landscape, while portrait
        // shows the logo instead.
        if ((XDPlatform.getInstance().isHideWX() || XDCore.getWXAppId().equals(""))
                && XDPlatform.getInstance().isHideQQ()
                && XDPlatform.getInstance().isHideApple()) {
            if (XDPlatform.getInstance().isHideGuester()) {
                back.setVisibility(View.INVISIBLE);
            }
            mOtherLayout.setVisibility(View.GONE);
            youke.setVisibility(View.GONE);
            if (XDPlatform.getLandscape()) {
                LinearLayout mTableLayout = (LinearLayout) findViewById(Res.id("login_table_ll"));
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTableLayout.getLayoutParams();
                params.setMargins(28,0,28,0);
            } else {
                xd_logo.setVisibility(View.VISIBLE);
            }
        }
        mLegalLayout.setVisibility(View.GONE);
        mGuestLayout.setVisibility(View.GONE);

        // Every button, including back, forgot-password, register and the hidden hint, is refused
        // with a notice until the consent box is ticked. Editor actions in the fields are handled
        // by their own listener and do not reach this check.
        View.OnClickListener onClickWithoutCheckoutBox = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!legalCheck.isChecked()) {
                    XDViewCore.alert(v.getContext(), "进入游戏前，请先阅读并同意《星途用户隐私权声明》。", "操作提示",
                            null, null, "返回", null);
                    return;
                }
                    int id = v.getId();
                if (id == Res.id("switchToRegister")) {
                    showRegister(false);
                } else if (id == Res.id("forget_password")) {
                    openWebView("https://www.sdkvendor.example/security/forget_pass/");
                } else if (id == Res.id("loginButton")) {
                    // Each branch stores its login-type string ("zenlelix", "qq", "apple",
                    // "verycd", "wechat" or "guest") before starting. QQ and WeChat log
                    // THIRD_AUTH_START here because showQQLogin and showWXLogin do not, while
                    // showAppleLogin logs its own event.
                    XDCore.setCurrentLoginType("zenlelix");
                    submitLogin(usernameView, passwordView);
                } else if (id == Res.id("qqLogin")) {
                    XDCore.setCurrentLoginType("qq");
                    TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_START, null);
                    // With emulator pay active, QQ goes to openLoginViewAndQQ instead of
                    // showQQLogin, and WeChat goes to openWechatQRCode instead of showWXLogin.
                    // Both are XDPlatform calls.
                    if (!XDCore.isEmulatorPay()) {
                        showQQLogin(false);
                    } else {
                        XDPlatform.getInstance().openLoginViewAndQQ();
                    }
                } else if (id == Res.id("appleLogin")) {
                    XDCore.setCurrentLoginType("apple");
                    showAppleLogin(false);
                } else if (id ==Res.id("verycdLogin") || id == Res.id("verycd")) {
                    XDCore.setCurrentLoginType("verycd");
                    showVCLogin(false);
                } else if (id == Res.id("weixinLogin")) {
                    XDCore.setCurrentLoginType("wechat");
                    TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_START, null);
                    if (!XDCore.isEmulatorPay()) {
                        showWXLogin(context_);
                    } else {
                        XDPlatform.getInstance().openWechatQRCode();
                    }
                } else if (id == Res.id("back")) {
                    dismiss();
                    XDPlatform.getInstance().openLogin(XDPlatform.getLis());
                    finishContainerActivity();
                } else if (id == Res.id("youke")) {
                    XDCore.setCurrentLoginType("guest");
                    checkGuester();
                } else if (id == Res.id("hint_button")) {
                    onClickHintView();
                }
            }
        };

        TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ){
                    submitLogin(usernameView, passwordView);
                    return false;
                }
                submitLogin(usernameView, passwordView);
                return true;
            }

        };

        // The policy link has its own listener outside the consent gate, so the policy can be read
        // before the box is ticked.
        findViewById(Res.id("legal_info")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView("https://www.sdkvendor.example/privacy");
            }
        });


        usernameView.setOnEditorActionListener(onEditorActionListener);
        passwordView.setOnEditorActionListener(onEditorActionListener);

        forgetPassword.setOnClickListener(onClickWithoutCheckoutBox);
        loginButton.setOnClickListener(onClickWithoutCheckoutBox);
        qqLogin.setOnClickListener(onClickWithoutCheckoutBox);
        appleLogin.setOnClickListener(onClickWithoutCheckoutBox);
        verycdLogin.setOnClickListener(onClickWithoutCheckoutBox);
        verycd.setOnClickListener(onClickWithoutCheckoutBox);
        weixinLogin.setOnClickListener(onClickWithoutCheckoutBox);
        back.setOnClickListener(onClickWithoutCheckoutBox);
        switchToRegister.setOnClickListener(onClickWithoutCheckoutBox);
        youke.setOnClickListener(onClickWithoutCheckoutBox);
        hint.setOnClickListener(onClickWithoutCheckoutBox);
        setUpCloseButton();
        show();
    }

    /**
     * Native QQ login needs the QQ client installed, web mode off and a non-empty QQ app id;
     * otherwise the web OAuth page opens. The progress bar and isIn3rdActivity are set first, and
     * the SDK call is posted 500 ms later through a Handler bound to the calling thread's looper,
     * so this must run on a thread that has one.
     */
    @Override
    public void showQQLogin(Boolean isFirstSDK) {
        if (QQAPIHelper.isQQClientAvailable(context_)
                && !XDPlatform.getInstance().isUseQQWeb()
                && !XDCore.getQqAppId().equals("")) {
            XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待完成授权", false, false);
            XDPlatform.isIn3rdActivity = true;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    QQAPIHelper.getQqApi().login(ActivityManager.getInstance().currentActivity(), "get_user_info", QQAPIHelper.getLoginListener(), true);
                }
            }, 500);
        } else {
            openWebView("https://www.sdkvendor.example/oauth/sdk_qq_login", context_);
        }
    }

    /**
     * Shows the QQ wrapper page inside this view's own little web layout instead of a separate web
     * view. Back dismisses the view and, when isFirstSDK is true, reopens the platform login with
     * the global listener.
     */
    public void showQQLoginDirect(final Boolean isFirstSDK) {
        setView(Res.layout("little_web"));
        ImageButton back = (ImageButton) findViewById(Res.id("back"));
        back.setVisibility(View.VISIBLE);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(isFirstSDK)
                    XDPlatform.getInstance().openLogin(XDPlatform.getLis());
            }
        });

        setUpWebView("https://www.sdkvendor.example/oauth/qqwrap/true?scheme=jsios");
        show();
    }

    /**
     * Phone-number registration page. VerificationHelper drives the code-sending action from the
     * country code and number, with a retry limit of 999. Its runnable switches to the username
     * form and carries over what was typed. Submit requires the consent box and passes all five
     * fields to submitRegister.
     */
    @Override
    public void showRegister(final Boolean isFromBindView) {
        setView(Res.layout("xdsdk__page_register"), AnimationEnum.PUSH);

        final EditText username = (EditText) findViewById(Res.id("username"));
        final EditText password = (EditText) findViewById(Res.id("password"));
        final EditText countryCode = (EditText) findViewById(Res.id("country_code"));
        final EditText phoneNumber = (EditText) findViewById(Res.id("phone_number"));
        final EditText code = (EditText) findViewById(Res.id("code"));
        final TextView plus = (TextView) findViewById(Res.id("plus"));
        final TextView action = (TextView) findViewById(Res.id("action"));
                countryCode.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The "+" label appears only while a country code is typed; emptying the
                        // field sets it to null, which clears it.
                        plus.setText(editable.length() > 0 ? "+" : null);
            }
        });
        new VerificationHelper(action, countryCode, phoneNumber).setMaxRetryCount(999, new Runnable() {
            @Override
            public void run() {
                XDView.this.showRegister_(isFromBindView, username.getText().toString(), password.getText().toString());
            }
        });


        findViewById(Res.id("submit")).setOnClickListener(new View.OnClickListener() {
            // Initialised when the listener is created, after setView has installed this page, so
            // it refers to this page's checkbox.
            private CheckBox legalCheck = (CheckBox) XDView.this.findViewById(Res.id("legal_check"));
            @Override
            public void onClick(View v) {
                if (!legalCheck.isChecked()) {
                    XDViewCore.alert(v.getContext(), "请详细阅读并同意《用户协议及隐私政策》", "操作提示",
                            null, null, "返回", null);
                    return;
                }
                submitRegister(username, password, countryCode, phoneNumber, code);
            }
        });
        findViewById(Res.id("legal_info1")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView("https://www.sdkvendor.example/agreement/");
            }
        });
        findViewById(Res.id("legal_info2")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView("https://www.sdkvendor.example/privacy#privacy");
            }
        });


        // Tags the close button with the screen name "Register" before setUpCloseButton wires it.
        findViewById(Res.id("close")).setTag("Register");
        setUpBackButton(isFromBindView);
        setUpCloseButton();

        show();
    }

    /**
     * Same deferred pattern as native QQ: the progress bar and isIn3rdActivity are set first, then
     * TapTapAPIHelper logs in with its shared callback 500 ms later. The given activity is used
     * for the login, while the progress bar uses the current activity from ActivityManager.
     */
    public void showTapTapLogin(final Activity activity) {
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
        XDPlatform.isIn3rdActivity = true;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TapTapAPIHelper.INSTANCE.login(activity,TapTapAPIHelper.INSTANCE.getCallback());
            }
        }, 500);
    }

    /**
     * Second-step verification after a password login. The TapTap special game gets its own
     * layout, and both layouts must contain phone_number, code, action, submit, back and close
     * views. username and password are not used here except by back, which rebuilds the login
     * screen with them filled in.
     */
    public void showTwoAuth(final String countryCode, String phoneNumber, final String username, final String password) {

        setView(Res.layout(SpecialGameUtil.isTapTapGame() ? "dialog_auth_confirm" : "xdsdk__twoauth"));

        final TextView phone = (TextView) findViewById(Res.id("phone_number"));
        final EditText code = (EditText) findViewById(Res.id("code"));
        final TextView action = (TextView) findViewById(Res.id("action"));
        final Button submit = (Button) findViewById(Res.id("submit"));
        // The helper is built with the action view and country code but not stored.
        new VerificationHelper(action, countryCode);

        phone.setText(phoneNumber);

        // Unlike the other forms, every editor action, Enter included, submits the code and
        // returns true.
        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submitTwoAuth(code);
                return true;
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTwoAuth(code);
            }
        });

        findViewById(Res.id("back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogin(AnimationEnum.POP, username, password);
            }
        });

        // Tags the close button with "Login", since this screen belongs to the login flow.
        findViewById(Res.id("close")).setTag("Login");

        setUpCloseButton();
        // Any exception thrown by show() is caught and discarded, and the method returns normally.
        try {
            show();
        } catch (Exception e) {

        }

    }

    /**
     * Default entry point with the POP animation. A NullPointerException raised while building is
     * caught, and the call returns without showing anything further.
     */
    @Override
    public void showUserCenter() {
        try {
            showUserCenter(AnimationEnum.POP);
        } catch (NullPointerException e) {}
    }

    /**
     * Two user centers. The TapTap special game gets role info, real-name state and copyable IDs.
     * Everyone else gets a portrait, an upgrade row for guests, and security and service links.
     * Both finish with setUpCloseButton and show.
     */
    @Override
    public void showUserCenter(final AnimationEnum anim) {
        if (SpecialGameUtil.isTapTapGame()) {
            setView(Res.layout("usercenter_taptap"), anim);

            final Button logoutButton = (Button) findViewById(Res.id("logout_btn"));
            final View versionHint = findViewById(Res.id("version_hint"));

            logoutButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The first listener (cancel) has an empty body, so choosing it runs no code
                    // of its own.
                    XDViewCore.alert(context_, "确定要退出？", "",
                            new View.OnClickListener() {

                                @Override public void onClick(View v) {
                                }
                            },
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                	// XDUser.logout runs before the platform logout. When the
                                	// platform logout is done, isNeedCallback decides the report:
                                	// false means this logout is not reported and the flag is
                                	// reset so the next one is, and true sends result 7. The view
                                	// closes in both cases.
                                	XDUser.logout();
                                    XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
                                    XDPlatform.getInstance().logout(new XDNotification.Logout() {
                                        @Override
                                        public void done() {
                                            XDPlatform.dismissProgressBar();
                                            if (!XDPlatform.isNeedCallback) {
                                                XDPlatform.isNeedCallback = true;
                                            } else {
                                                XDCore.getInstance().getRetInfo().onResult(7, "");
                                            }
                                            XDViewCore.close();
                                        }
                                    });

                                }
                            },
                            "取消", "确定"
                    );
                }
            });


            Button contactBtn = (Button) findViewById(Res.id("contact_btn"));
            contactBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A customer-service link is used only when it starts with "http". Null, empty
                    // or other values fall back to the default service page, which opens through
                    // openService instead of openWebView.
                    String url = XDCore.getKfLink();
                    if (url == null || url.length() <= 0 || !url.startsWith("http")) {
                        url = "https://www.sdkvendor.example/service/";
                        openService(url);
                    } else {
                        openWebView(url);
                    }
                }
            });

            versionHint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickHintView();
                }
            });

            // user and auth_state are read once when the screen is built, and the click branch
            // uses that snapshot. updateRealNameButton reads the state again each time it relabels
            // the button.
            final XDUser user = XDUser.getUser();
            final int auth_state = user.getAuthoriz_state();
            final Button auth_btn = (Button) findViewById(Res.id("auth_btn"));
            updateRealNameButton(auth_btn);
            auth_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With an authorization state above zero and a non-empty phone, the button
                    // shows the identity popup. Otherwise the real-name dialog opens with the
                    // arguments 3, an empty back handler and true. Result code 2 reports 25 to the
                    // platform listener and refreshes the label; any other code reports 26 with
                    // the dialog's message.
                    if (auth_state > 0 && user.getPhone().length() > 0) {
                        showUserInfo(auth_btn);
                        return;
                     }
                    SpecialGameUtil.openRealNameDialog(new OnResultListener() {
                        @Override public void onResult(int code, String message) {
                            if (code == 2) {
                                XDPlatform.getLis().onResult(25, "");
                                updateRealNameButton(auth_btn);
                                return;
                            }
                            XDPlatform.getLis().onResult(26, message);
                        }
                    }, 3, new SpecialGameUtil.BackPressListener() {
                        @Override public void onBack() {
                            return;
                        }
                    }, true);
                }
            });

            XDLoginService.fetchAutoLoginUrl();
            XDLoginService.fetchGameName();
            TextView taptapName_tv = (TextView) findViewById(Res.id("taptapName_tv"));
            taptapName_tv.setText(user.getTaptap_name());


            final TextView roleId_tv = (TextView) findViewById(Res.id("roleId_tv"));
            final TextView userId_tv = (TextView) findViewById(Res.id("userId_tv"));
            final TextView roleName_tv = (TextView) findViewById(Res.id("roleName_tv"));
            final ImageView roleAvatar_iv = (ImageView) findViewById(Res.id("head_iv"));


            // Fills the IDs, role name and avatar, and attaches the copy bubbles.
            updateRoleInfo(roleId_tv, userId_tv, roleName_tv, roleAvatar_iv);
        } else {

            setView(Res.layout("usercenter"), anim);
            final LinearLayout upgradeAcount = (LinearLayout) findViewById(Res.id("upgradeAcount"));
            final Button logoutButton = (Button) findViewById(Res.id("logoutButton"));

            final ImageView iv_user_portrait = (ImageView) findViewById(Res.id("userPortrait"));
            // The default portrait is shown at once with an 8 dp border. For a full account it is
            // replaced by the downloaded avatar with a 2 dp border on success; on failure the
            // default stays.
            iv_user_portrait.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(BitmapFactory.decodeResource(context_.getResources(), Res.drawable("xd_default_portrait")), DensityUtil.dp2px(context_,8)));

            // 如果为完整用户则把游客升级布局隐藏掉
            if (!XDUser.getUser().isGuester()) {
                upgradeAcount.setVisibility(View.GONE);
                LinearLayout security = (LinearLayout) findViewById(Res.id("security"));
                LinearLayout service = (LinearLayout) findViewById(Res.id("service"));
                LinearLayout leftLayout = (LinearLayout) findViewById(Res.id("leftLayout"));
                // Full accounts lose the upgrade row, so the remaining items get new margins. In
                // landscape only the service item moves, down by 31.5 dp. In portrait, security
                // and the left column get 8 dp top margins, and the logout button moves 50 dp down
                // and is restyled with white text.
                LinearLayout.LayoutParams securityParams = (LinearLayout.LayoutParams) security.getLayoutParams();
                LinearLayout.LayoutParams serviceParams = (LinearLayout.LayoutParams) service.getLayoutParams();
                LinearLayout.LayoutParams leftLayoutParams = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();

                if (isLandscape) {
                    // 横屏修改默认的布局属性 reset margin of service button
                    serviceParams.setMargins(0, DensityUtil.dp2px(context_, 31.5f),0,0);
                    service.setLayoutParams(serviceParams);
                } else {
                    // 竖屏修改margin
                    // reset margin of security and edit buttons
                    securityParams.setMargins(0, DensityUtil.dp2px(context_, 8), 0, 0);
                    leftLayoutParams.setMargins(0, DensityUtil.dp2px(context_, 8), 0, 0);
                    LinearLayout.LayoutParams logoutParams = (LinearLayout.LayoutParams) logoutButton.getLayoutParams();
                    logoutParams.setMargins(0,DensityUtil.dp2px(context_, 50), 0 ,0);
                    logoutButton.setLayoutParams(logoutParams);
                    logoutButton.setTextColor(Color.parseColor("#FFFFFF"));
                    logoutButton.setBackgroundResource(Res.drawable("pay_submit"));
                }
                security.setLayoutParams(securityParams);
                leftLayout.setLayoutParams(leftLayoutParams);

                XDLoginService.fetchAutoLoginUrl();
                XDLoginService.fetchGameName();
                final TextView username = (TextView) findViewById(Res.id("username"));
                username.setText(XDUser.getUserName());

                // Prefers xdId and falls back to the plain user ID when xdId is null or empty.
                // updateRoleInfo applies the same rule to the displayed ID.
                String xdId = XDUser.getUser().getXdId();
                if (xdId == null || xdId.length() == 0) {
                    xdId = XDUser.getUser().getID();
                }
                XDHTTPService.getImage("https://bbs.sdkvendor.example/ucenter/avatar.php?uid=" + xdId, new ImageTarget() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        iv_user_portrait.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(bitmap, DensityUtil.dp2px(context_, 2)));

                    }
                    @Override
                    public void onFailure(Throwable e) {

                    }
                });
            }

            // The user is read again at tap time. With no user the view just closes. A guest gets
            // a warning that offers to bind first, and a full account gets a plain confirmation.
            // Both paths end in the same logout sequence, except that a guest logout with
            // isNeedCallback false reports 6 instead of staying silent.
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (XDUser.getUser() == null) {
                        XDViewCore.close();
                        return;
                    }
                    Context alertContext;
                    View.OnClickListener firstListener;
                    View.OnClickListener secondListener;
                    String message;
                    String firstText;
                    String secondText;
                    if (XDUser.getUser().isGuester()) {
                        alertContext = context_;
                        firstListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                XDView.this.showBind(true);
                            }
                        };
                        secondListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                XDUser.logout();
                                XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
                                XDPlatform.getInstance().logout(new XDNotification.Logout() {
                                    @Override
                                    public void done() {
                                        XDPlatform.dismissProgressBar();
                                        if (!XDPlatform.isNeedCallback) {
                                            XDPlatform.isNeedCallback = true;
                                            XDCore.getInstance().getRetInfo().onResult(6, "");
                                        } else {
                                            XDCore.getInstance().getRetInfo().onResult(7, "");
                                        }
                                        XDViewCore.close();
                                    }
                                });
                            }
                        };
                        message = "您现在使用的是游客账号，注销后容易丢失账号信息，建议您升级为正式账号！";
                        firstText = "马上绑定";
                        secondText = "继续退出";
                    } else {
                        alertContext = context_;
                        firstListener = new View.OnClickListener() {

                            @Override public void onClick(View v) {
                            }
                        };
                        secondListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            	XDUser.logout();
                                XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
                                XDPlatform.getInstance().logout(new XDNotification.Logout() {
                                    @Override
                                    public void done() {
                                        XDPlatform.dismissProgressBar();
                                        if (!XDPlatform.isNeedCallback) {
                                            XDPlatform.isNeedCallback = true;
                                        } else {
                                            XDCore.getInstance().getRetInfo().onResult(7, "");
                                        }
                                        XDViewCore.close();
                                    }
                                });

                            }
                        };
                        message = "确定要退出？";
                        firstText = "取消";
                        secondText = "确定";
                    }
                    XDViewCore.alert(alertContext, message, "", firstListener, secondListener, firstText, secondText);
                }
            });


            // The upgrade row and both guest prompts below call showBind(true), so the bind screen
            // shows a back button that leads to this center.
            upgradeAcount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    XDView.this.showBind(true);
                }
            });
            LinearLayout security = (LinearLayout) findViewById(Res.id("security"));
            LinearLayout service = (LinearLayout) findViewById(Res.id("service"));
            // Security and service are both blocked for guests with an offer to upgrade, and the
            // "later" choice has an empty listener. Full accounts open the security page or the
            // service link as in the TapTap branch.
            security.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (XDUser.getUser().isGuester()) {
                        XDViewCore.alert(context_, "游客需要先升级账号，是否现在去升级？", "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                XDView.this.showBind(true);
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }, "现在就去", "稍后再说");
                        return;
                    }
                    openWebView("https://www.sdkvendor.example/security/");
                }
            });

            service.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (XDUser.getUser().isGuester()) {
                        XDViewCore.alert(context_, "游客需要先升级账号，是否现在去升级？", "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                XDView.this.showBind(true);
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }, "现在就去", "稍后再说");
                        return;
                    }

                    String url = XDCore.getKfLink();
                    if (url == null || url.length() <= 0 || !url.startsWith("http")) {
                        url = "https://www.sdkvendor.example/service/";
                        openService(url);
                    } else {
                        openWebView(url);
                    }
                }
            });

        }

        setUpCloseButton();
        show();
    }

    /**
     * Drops a 130 x 49 dp dark popup below btn, shifted 22 dp left and 4 dp down. It shows the
     * user's full name, ID card number and phone on three lines in 8 dp text. Each call creates a
     * new PopupWindow, and tapping the popup or outside it dismisses it.
     */
    public void showUserInfo(Button btn) {

        XDUser user = XDUser.getUser();

        final PopupWindow window = new PopupWindow();

        TextView v = new TextView(getContext());

        int _8dp = dpToPx(8);
        int _130dp = dpToPx(130);
        int _49dp = dpToPx(49);

        v.setText("姓名：" + user.getFullName() + "\n身份证号：" + user.getIdCardNumber() + "\n手机号：" + user.getPhone());
        v.setPadding(_8dp, _8dp, _8dp, _8dp);
        v.setTextColor(Color.parseColor("#c8c8c8"));
        v.setBackgroundResource(Res.drawable("pop_bg_dark"));
        v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
        v.setLineSpacing(dpToPx(1), 1.0f);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                window.dismiss();
            }
        });

        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _49dp));
        window.setWidth(_130dp);
        window.setHeight(_49dp);
        window.setContentView(v);
        window.setOutsideTouchable(true);
        if (window.isShowing()) {
            window.dismiss();
        } else {
            window.showAsDropDown(btn, dpToPx(-22), dpToPx(4));
        }

    }

    /**
     * VC login has no native path; it opens the wrapper page in the SDK web view.
     */
    @Override
    public void showVCLogin(Boolean isFirstSDK) {
        openWebView("https://www.sdkvendor.example/oauth/vcwrap?scheme=jsios");
    }



    /**
     * Creates the WeChat API on first use with the configured app id. Native login needs the
     * WeChat app installed and web mode off. The generic app id kept in XDStartView is delegated
     * to XDPlatform.loginWithWX. Any other id sends a SendAuth request for snsapi_userinfo with
     * state "xdcompt", 500 ms after the progress bar and isIn3rdActivity are set. Without the app,
     * the web OAuth page opens with this app's id as client_id.
     */
    public void showWXLogin(Context activity){
        if (WXAPIHelper.getWxApi() == null) {
            WXAPIHelper.init(activity, XDCore.getWXAppId());
        }

        if (WXAPIHelper.getWxApi().isWXAppInstalled() && !XDPlatform.getInstance().isUseWXWeb()) {
            if (XDCore.getWXAppId().equals(XDStartView.generalWxAppId)) {
                XDPlatform.getInstance().loginWithWX(ActivityManager.getInstance().currentActivity());
            } else {
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "xdcompt";
                XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
                XDPlatform.isIn3rdActivity = true;
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WXAPIHelper.getWxApi().sendReq(req);
                    }
                }, 500);
            }
        }
        else {
            openWebView("https://www.sdkvendor.example/oauth/sdk_weixin_login?client_id=" + XDCore.getInstance().getAppId(), activity);
        }
    }

    /**
     * Counterpart of showQQLoginDirect for the WeChat page: same little web layout, and the same
     * back behaviour driven by isFirstSDK.
     */
    public void showWechatQRCode(final Boolean isFirstSDK) {

        setView(Res.layout("little_web"));
        ImageButton back = (ImageButton) findViewById(Res.id("back"));
        back.setVisibility(View.VISIBLE);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (isFirstSDK)
                    XDPlatform.getInstance().openLogin(XDPlatform.getLis());
            }
        });

        setUpWebView("https://www.sdkvendor.example/oauth/weixin_login?twoauth=xdsdk");

        show();
    }

    /**
     * AuthHelper decides the label from the current user. For UN_AUTH, the 10-character text "未实名
     * | 前往认证" is styled by index. Characters 0 to 4 ("未实名 |") are grey, index 5 (the second space)
     * gets no colour span, and 6 to 10 ("前往认证") are black and bold. The whole string is 8 dp.
     */
    public void updateRealNameButton(Button btn) {
        AuthHelper.AuthState gameAuthState = AuthHelper.checkAuthentication(XDUser.getUser());
        if (gameAuthState == AuthHelper.AuthState.UN_AUTH) {
            SpannableString ss = new SpannableString("未实名 | 前往认证");
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 0, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 6, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StyleSpan(Typeface.BOLD), 6, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ss.setSpan(new AbsoluteSizeSpan(8, true), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            btn.setClickable(true);
            btn.setText(ss);
        } else {
            btn.setText("已在本游戏实名");
            // Every authenticated state shows the same label, and only AUTH_OTHER disables the
            // button.
            btn.setEnabled(!(gameAuthState == AuthHelper.AuthState.AUTH_OTHER));
        }
    }

    /**
     * The shown user ID prefers xdId and falls back to the plain ID. The user ID bubble opens
     * below the view and the role ID bubble above it.
     */
    public void updateRoleInfo(TextView roleId_tv, TextView userId_tv, TextView roleName_tv, ImageView roleAvatar_iv) {
        XDUser user = XDUser.getUser();
        String userID = user.getID();
        String xdId = user.getXdId();

        userId_tv.setText("用户 ID：" + (xdId != null && xdId.length() > 0 ? xdId : userID));
        userId_tv.setOnClickListener(getCopyListener(userId_tv,1));

        // Without a role ID, placeholders and the default head are shown, and no copy listener is
        // attached to the role ID.
        if (user.getRoleId() == null) {
            roleId_tv.setText("角色 ID：暂无角色ID");
            roleName_tv.setText("暂无昵称");
            roleAvatar_iv.setImageResource(Res.drawable("xd_default_head"));
        } else {
            roleId_tv.setText("角色 ID：" + user.getRoleId());
            roleId_tv.setOnClickListener(getCopyListener(roleId_tv,0));
            roleName_tv.setText(user.getRoleName());

            // A bitmap already stored on the user is reused; otherwise the avatar is downloaded on
            // a new thread.
            if (user.getRoleAvatar() != null)
                roleAvatar_iv.setImageBitmap(user.getRoleAvatar());
            else {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the user again on the worker thread and uses that instance for the
                        // URL and the cache below.
                        final XDUser user = XDUser.getUser();
                        Bitmap bitmap = null;
                        URL url = null;

                        try {
                            url = new URL(user.getRoleAvatarUrl());
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }

                        if (url != null) {
                            try {
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                // Only a 5000 ms connect timeout is set. A 200 response is decoded
                                // into a bitmap. Any other code, a bad URL or an I/O error leaves
                                // bitmap null, and the default head is shown instead.
                                conn.setConnectTimeout(5000);
                                conn.setRequestMethod("GET");
                                conn.setDoInput(true);
                                int code = conn.getResponseCode();
                                if (code == 200) {
                                    InputStream is = conn.getInputStream();
                                    bitmap = BitmapFactory.decodeStream(is);
                                    is.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (bitmap != null) {
                            // Storing the bitmap on the user lets the next rebuild take the cached
                            // branch and skip the download.
                            user.setRoleAvatar(bitmap);
                            // ImageView updates are posted to the current activity's UI thread
                            // because the download runs on a worker thread.
                            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    roleAvatar_iv.setImageBitmap(user.getRoleAvatar());
                                }
                            });
                        } else
                            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    roleAvatar_iv.setImageResource(Res.drawable("xd_default_head"));
                                }
                            });
                    }
                });

                thread.start();
            }
        }
    }

    /**
     * QQ UI listener that forwards only non-empty JSON results to doComplete, which is an empty
     * hook here. Cancel, error and warning callbacks do nothing.
     */
    private class BaseUiListener implements IUiListener {

        protected void doComplete(JSONObject values) {

        }
        @Override
        public void onCancel() {

        }

        @Override
        public void onComplete(Object response) {
            // A null response or an empty JSON object returns early. Otherwise the response is
            // cast to JSONObject before being handed to doComplete.
            if (null == response) {
                return;
            }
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
        public void onWarning(int arg0) {

        }

    }
}
