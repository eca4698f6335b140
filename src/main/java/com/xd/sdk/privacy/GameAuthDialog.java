/*
 * Shows a dialog that cannot be cancelled, where a user enters a real name, an ID number, a phone
 * number with an area code and an SMS code, then posts them to a bind-and-verify endpoint. The
 * static openGameAuthDialog and checkRealName methods first check the stored user or a user JSON
 * object. Only when verification or a phone is missing do they build the dialog on the UI thread.
 * onCreate then sets up the close and back icons, the prefilled fields, submit validation and a
 * tip popup. A successful post updates the stored user, reports to the caller's OnResultListener
 * and dismisses the dialog. A static weak reference to the last dialog opened through
 * openGameAuthDialog lets currentIsShowing and setCloseUnable reach it from anywhere.
 */
package com.xd.sdk.privacy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.security.VerificationHelper;
import com.xd.sdk.ui.MoveDisClickTouchListener;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDViewCore;
import com.xd.sdklib.helper.api.TapDBHelper;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.utils.DateUtil;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class GameAuthDialog extends XDDialog {

    /**
     * Called when the back icon is tapped, just before the dialog dismisses; the back icon is
     * shown only when one of these was passed in.
     */
    public static interface BackPressListener {
        public void onBack();
    }

    private static final String TAG = "GameAuthDialog";

    /**
     * Set by setReference on each openGameAuthDialog call and weak, so a dismissed dialog can
     * still be collected, after which get() returns null and the static helpers do nothing.
     * Dialogs made in checkRealName are never stored here.
     */
    private static WeakReference<GameAuthDialog> gameAuthDialogWeakReference;

    private EditText nameTextView;
    private EditText idNumberTextView;
    private EditText phoneTextView;
    private EditText authCodeTextView;
    private EditText areaCodeTextView;
    private Button submitButton;
    private Button authCodeButton;
    private ImageView backImageView;

    /**
     * Created on the first tip tap and reused after that, so its size stays fixed by the
     * orientation at that first tap.
     */
    private PopupWindow popupWindow;

    public GameAuthDialog(Context context) {
        super(context);
    }

    /**
     * Sent as access_token in the submit request; it stays empty when the context-only constructor
     * is used.
     */
    private String accessToken = "";

    private OnResultListener onResultListener;
    /**
     * Chooses what the close icon reports: 1 or 3 report 5 with REALNAME_CANCEL, and any other
     * value reports 2 with an empty message.
     */
    private int strict = 0;

    private BackPressListener backPressListener;
    /**
     * When false, the close icon is hidden and gets no click listener.
     */
    private boolean showClose = true;

    //通用
    public GameAuthDialog(Context context, String accessToken, OnResultListener onResultListener, int strict) {
        super(context);
        this.accessToken = accessToken;
        this.onResultListener = onResultListener;
        this.strict = strict;
        // Dismisses the platform's countdown popup once this dialog is on screen.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                XDPlatform.dismissCountTimePopSimple();
            }
        });
        // The back key and outside taps cannot dismiss the dialog; only the close icon, the back
        // icon or a successful submit do.
        setCancelable(false);
    }

    public GameAuthDialog(Context context, String accessToken, OnResultListener onResultListener, int strict,
                          BackPressListener backPressListener) {
        this(context, accessToken, onResultListener, strict);
        this.backPressListener = backPressListener;
    }

    public GameAuthDialog(Context context, String accessToken, OnResultListener onResultListener, int strict,
                          BackPressListener backPressListener, boolean showClose) {
        this(context, accessToken, onResultListener, strict);
        this.backPressListener = backPressListener;
        this.showClose = showClose;
    }

    /**
     * Requests user info with null arguments after a successful submit; nothing here uses the
     * result.
     */
    private void authorizationAntiAddiction() {
        XDLoginService loginService = new XDLoginService();
        loginService.getUserInfo(null, null);
    }

    /**
     * True only when a user is stored and either its auth state is 0 or below or its phone is null
     * or empty. For example, auth state 1 with an empty phone gives true, auth state 1 with a
     * phone gives false, and no stored user gives false.
     */
    public static boolean canOpenGameAuth() {
        XDUser user = XDUser.getUser();
        if (user != null && ((user.getAuthoriz_state() <= 0)
                || (user.getPhone() == null || user.getPhone().length() <= 0))) {
            return true;
        }
        //玩家不存在，或已实名认证且已绑定手机号
        return false;
    }

    /**
     * Each check needs its key present: authoriz_state must be an int above 0 and phone a
     * non-empty string. When both hold, 2 is reported at once; otherwise a dialog is shown on the
     * current activity's UI thread using the stored user's token. An authoriz_state that cannot be
     * read as an int throws JSONException and reports 6.
     */
    public static void checkRealName(final Context context, JSONObject data, final OnResultListener onResultListener, final int strict) {
        try {
            boolean auth = data.has("authoriz_state") && data.getInt("authoriz_state") > 0;
            boolean isMobile = data.has("phone") && data.getString("phone").length() > 0;
            if (isMobile && auth) {//未实名弹窗，已实名走成功
                onResultListener.onResult(2, "");
            } else {//未实名或未绑定手机号，弹窗
                final String accessToken = XDUser.getUser().getToken();
                ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Not passed to setReference, so currentIsShowing and setCloseUnable
                            // do not see this dialog.
                            new GameAuthDialog(context, accessToken, onResultListener, strict).show();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onResultListener.onResult(6, "Real name verify failed.");
        }
    }

    /**
     * Reads showClose, strict and backPressListener, so it depends on the constructors having set
     * them; that holds because onCreate runs only when the dialog is shown.
     */
    private void configBackAndCloseButton() {
        closeImageView = (ImageView) findViewById("close_iv");
        if (showClose) {
            closeImageView.setClickable(true);
            closeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is told before dismiss. strict 2 and the fallback branch both
                    // report 2 with an empty message.
                    if (strict == 2) {
                        if (onResultListener != null) {
                            onResultListener.onResult(2, "");
                        }
                    } else if (strict == 1 || strict == 3) {
                        if (onResultListener != null) {
                            onResultListener.onResult(5, "REALNAME_CANCEL");
                        }
                    } else {
                        if (onResultListener != null) {
                            onResultListener.onResult(2, "");
                        }
                    }

                    dismiss();
                }
            });
        } else {
            closeImageView.setVisibility(View.INVISIBLE);
        }

        backImageView = (ImageView) findViewById("back_iv");
        resetBackState(backPressListener != null);
    }

    private void configSubmitButton() {
        submitButton = (Button) findViewById("submit_btn");
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure with a toast: the name needs
                // at least 2 characters and the ID exactly 15 or 18; the phone must be 11 or 13
                // long only when the area code is 86; the code must be non-empty. For example,
                // area "+86" with the 10-digit phone "1380013800" is rejected, while area "+852"
                // skips the phone-length check.
                String name = nameTextView.getText().toString();
                String number = idNumberTextView.getText().toString();
                if (name.length() < 2 || (number.length() != 18 && number.length() != 15)) {
                    Toast.makeText(getContext(), "请输入有效身份信息", Toast.LENGTH_SHORT).show();
                    return;
                }
                String phone = phoneTextView.getText().toString();
                String authCode = authCodeTextView.getText().toString();
                // Trims, then drops the "+", so " +86" and "86" both match "86".
                String areaCode = areaCodeTextView.getText().toString().trim().replace("+", "");

                if (areaCode.equals("86")) {
                    if (phone.length() != 11 && phone.length() != 13) {
                        Toast.makeText(getContext(), "请输入有效手机号信息", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                if (authCode.length() == 0) {
                    Toast.makeText(getContext(), "请输入有效手机验证码", Toast.LENGTH_SHORT).show();
                    return;
                }

                gameAuthSubmit();
            }
        });
    }

    /**
     * Every lookup here is by view id in the gameauth layout, so this must run after
     * setContentView.
     */
    private void configTextView() {
        areaCodeTextView = (EditText) findViewById("areacode_tv");
        areaCodeTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
        areaCodeTextView.setMaxLines(1);
        // Four characters including the prefilled "+", e.g. "+852".
        areaCodeTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        areaCodeTextView.setText("+86");

        authCodeTextView = (EditText) findViewById("authcode_tv");
        authCodeTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
        authCodeTextView.setMaxLines(1);

        authCodeButton = (Button) findViewById("authcode_btn");

        XDUser user = XDUser.getUser();
        String realName = user.getFullName();
        nameTextView = (EditText) findViewById("name_tv");
        nameTextView.setMaxLines(1);
        // Known values are shown greyed out and disabled so they cannot be edited; the submit
        // still reads them from the field.
        if (realName != null && realName.length() > 0) {
            nameTextView.setText(realName);
            nameTextView.setTextColor(Color.parseColor("#999999"));
            nameTextView.setEnabled(false);
        }
        String idCartNumber = user.getIdCardNumber();
        idNumberTextView = (EditText) findViewById("id_tv");
        idNumberTextView.setMaxLines(1);
        if (idCartNumber != null && idCartNumber.length() > 0) {
            idNumberTextView.setText(idCartNumber);
            idNumberTextView.setEnabled(false);
            idNumberTextView.setTextColor(Color.parseColor("#999999"));
        }
        String mobile = user.getPhone();
        // The phone is editable only when the stored user has none.
        boolean canChangePhone = mobile == null || mobile.length() <= 0;
        phoneTextView = (EditText) findViewById("phone_tv");
        phoneTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneTextView.setMaxLines(1);
        if (!canChangePhone) {
            phoneTextView.setText(mobile);
            phoneTextView.setEnabled(false);
        }

        // Hands the helper the code button, the area field and the phone field. The flag and token
        // put it in binding mode, and defaultType is set to shiming.
        VerificationHelper verificationHelper = new VerificationHelper(authCodeButton, areaCodeTextView, phoneTextView);
        verificationHelper.setIsBindMobile(true, XDUser.getUser().getToken());
        verificationHelper.defaultType = "shiming";
        // When a phone is already stored, the helper's default area code and phone number are set
        // to empty strings.
        if (!canChangePhone) {
            verificationHelper.defaultAreaCode = "";
            verificationHelper.defaultPhoneNumber = "";
        }
    }

    private void configTipButton() {
        final View tip = findViewById("tip_iv");
        tip.setClickable(true);
        tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard first; the service and the window's decor view may each
                // be missing, so both are checked.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    View decorView = getWindow() == null ? null : getWindow().getDecorView();
                    if (decorView != null) {
                        imm.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
                    }
                }

                int orientation = getContext().getResources().getConfiguration().orientation;
                if (popupWindow == null) {

                    popupWindow = new PopupWindow();

                    TextView textView;
                    // The four-argument TextView constructor with a style needs API 21, so older
                    // devices get a plain TextView with its vertical scrollbar turned on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        textView = new TextView(getContext());
                        textView.setVerticalScrollBarEnabled(true);
                    } else {
                        textView = new TextView(getContext(), null, 0, Res.style("ViewWithScrollbars"));
                    }

                    // Sizes are in dp, converted for the current screen: 304x80 in landscape and
                    // 226x112 in portrait, with 6 dp padding in both. At density 2.0 a 304 dp
                    // width becomes 608 px.
                    int padding = dpToPx(6);
                    int popWidth = dpToPx(304);
                    int popHeight = dpToPx(80);
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        padding = dpToPx(6);
                        popWidth = dpToPx(226);
                        popHeight = dpToPx(112);
                    }
                    textView.setText("为响应《国家新闻出版署关于防止未成年人沉迷网络游戏的通知》，需要认证您的真实身份信息。您提供的真实身份信息将受到严格保护，仅用于防沉迷及未成年人限制充值功能的实现，不会用于其他用途，请您放心填写。如是非大陆用户，可联系客服协助登记。");
                    textView.setPadding(padding, padding, padding, padding);
                    textView.setTextColor(Color.parseColor("#c8c8c8"));
                    textView.setBackgroundResource(Res.drawable(orientation == Configuration.ORIENTATION_PORTRAIT ? "pop_bg_dark" : "pop_bg_dark_long"));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    textView.setLineSpacing(dpToPx(1), 1);
                    // Lets the long text scroll within the fixed popup height; a tap on the text
                    // closes the popup.
                    textView.setMovementMethod(ScrollingMovementMethod.getInstance());
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });
                    textView.setOnTouchListener(new MoveDisClickTouchListener());
                    textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, popHeight));
                    popupWindow.setWidth(popWidth);
                    popupWindow.setHeight(popHeight);
                    popupWindow.setContentView(textView);
                    // Not clipped to the screen, and taps outside close it.
                    popupWindow.setClippingEnabled(false);
                    popupWindow.setOutsideTouchable(true);
                }

                // Each tap on the tip icon toggles the popup. The x offset is 20 dp; the y offset
                // is -60 dp in landscape but -250 raw pixels in portrait, which is not passed
                // through dpToPx.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        popupWindow.showAsDropDown(tip, dpToPx(20), dpToPx(-60));
                    } else {
                        popupWindow.showAsDropDown(tip, dpToPx(20), -250);
                    }
                }
            }
        });
    }

    /**
     * True only while the dialog last registered by setReference still exists and is showing.
     */
    public static boolean currentIsShowing() {
        if (gameAuthDialogWeakReference != null) {
            GameAuthDialog gameAuthDialog = gameAuthDialogWeakReference.get();
            return gameAuthDialog != null && gameAuthDialog.isShowing();
        }
        return false;
    }

    /**
     * Converts dp to pixels and truncates to an int, e.g. 6 dp at density 1.5 gives 9 px.
     */
    private int dpToPx(int point) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, point, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Shows the progress bar, and each of the three response callbacks dismisses it. The field
     * values are read again here, so the values checked on click are the ones sent. The area code
     * is sent without its "+", so "+86" goes as "86".
     */
    private void gameAuthSubmit() {
        XDPlatform.showProgressBar(getContext());

        String name = nameTextView.getText().toString();
        final String id = idNumberTextView.getText().toString();
        final String phone = phoneTextView.getText().toString();
        try {
            JSONObject object = new JSONObject();
            object.put("realname", name);
            object.put("realid", id);
            object.put("mobile", phone);
            object.put("area_code", areaCodeTextView.getText().toString().replace("+", ""));

            object.put("access_token", accessToken);
            object.put("code", authCodeTextView.getText().toString());

            XDHTTPService.post(URL, object, new JsonHttpResponseHandler() {
                @Override
                public void onFail(int statusCode, String msg) {
                    XDPlatform.dismissProgressBar();
                    XDViewCore.alert(getContext(), "认证失败");
                }

                @Override
                public void onFail(int code, JSONObject data) {
                    XDPlatform.dismissProgressBar();

                    String tip = "信息有误";
                    try {
                        tip = data.getString("error_description");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (XDPlatform.isLogining) {
                        TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.REAL_NAME_FAIL, null);
                    }
                    XDViewCore.alert(getContext(), tip);
                }

                @Override
                public void onSuccess(JSONObject data) {
                    XDUser.setAuthoriz_state(1);
                    XDUser.setPhone(phone);

                    authorizationAntiAddiction();

                    if (data.has("userInfo")) {
                        try {
                            JSONObject userInfo = data.getJSONObject("userInfo");
                            XDUser.setPhone(userInfo.getString("mobile"));
                            XDUser.setFullName(userInfo.getString("fullName"));
                            XDUser.setIdCartNumber(userInfo.getString("idCardNumber"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    XDPlatform.dismissProgressBar();
                    if (onResultListener != null) {
                        onResultListener.onResult(2, "REALNAME_SUBMIT_SUCCESS");
                    }

                    // During login only, typeAndAge comes from the age read from the ID number:
                    // over 17 gives 2, 1 to 17 gives 1, and anything else gives -1. For example,
                    // age 20 gives 2 and setFcm(0), and age 15 gives 1 and setFcm(1). Age 0 keeps
                    // -1, skips setFcm and sends "-1" with the event.
                    if (XDPlatform.isLogining) {
                        int typeAndAge = -1;
                        if (!TextUtils.isEmpty(id)) {
                            int ageByIDNumber = DateUtil.getAgeByIDNumber(id); //身份证号判断年龄
                            if (ageByIDNumber > 0) {
                                typeAndAge = ageByIDNumber > 17 ? 2 : 1;
                            }
                        }
                        if (typeAndAge > 0) {
                            XDUser.getUser().setFcm(typeAndAge == 2 ? 0 : 1);
                        }
                        TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.REAL_NAME_SUCCESS, typeAndAge + "");
                    }
                    // Dismissed last, after the listener call and the login event.
                    dismiss();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static final String URL = "https://api-sdk.xd.com/v3/user/bind_mobile_and_shiming";


    /**
     * Uses strict 3, so tapping close reports a cancel.
     */
    public static void openGameAuthDialog() {
        openGameAuthDialog(3);
    }

    /**
     * Returns without any callback when canOpenGameAuth is false. Otherwise the dialog's result is
     * forwarded to the platform listener: status 2 becomes 25 with an empty message, and any other
     * status becomes 26 with the original message. The dialog is registered with setReference
     * before show so the static helpers can reach it.
     */
    public static void openGameAuthDialog(final int strict) {
        if (!canOpenGameAuth()) return;

        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GameAuthDialog gameAuthDialog = new GameAuthDialog(ActivityManager.getInstance().currentActivity(),
                            XDUser.getUser().getToken(), new OnResultListener() {
                        @Override
                        public void onResult(int statusCode, String msg) {
                            if (statusCode == 2) {
                                XDPlatform.getLis().onResult(25, "");
                            } else {
                                XDPlatform.getLis().onResult(26, msg);
                            }
                        }
                    }, strict);
                    setReference(gameAuthDialog);
                    gameAuthDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Passes no back listener, which keeps the back icon hidden.
     */
    public static void openGameAuthDialog(OnResultListener listener, int strict) {
        openGameAuthDialog(listener, strict, null);
    }

    /**
     * Shows the close icon by default.
     */
    public static void openGameAuthDialog(OnResultListener listener, int strict, BackPressListener backPressListener) {
        openGameAuthDialog(listener, strict, backPressListener, true);
    }

    /**
     * Unlike the strict-only overload, when no verification is needed the given listener, if any,
     * gets 2 instead of silence. Otherwise the dialog is built on the current activity's UI thread
     * with all options and registered before show.
     */
    public static void openGameAuthDialog(final OnResultListener listener, final int strict, final BackPressListener backPressListener,
                                          final boolean showClose) {
        if (!canOpenGameAuth()) {
            if (listener != null) {
                listener.onResult(2, "");
            }
            return;
        }

        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GameAuthDialog gameAuthDialog = new GameAuthDialog(ActivityManager.getInstance().currentActivity(),
                            XDUser.getUser().getToken(), listener, strict, backPressListener, showClose);
                    setReference(gameAuthDialog);
                    gameAuthDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A back tap calls onBack and then dismisses, without calling the OnResultListener. When the
     * icon is hidden it also stops taking clicks.
     */
    private void resetBackState(boolean canBack) {
        if (canBack) {
            backImageView.setVisibility(View.VISIBLE);
            backImageView.setClickable(true);
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (backPressListener != null) {
                        backPressListener.onBack();
                    }
                    dismiss();
                }
            });
        } else {
            backImageView.setVisibility(View.INVISIBLE);
            backImageView.setClickable(false);
        }
    }

    /**
     * Runs on the platform activity's UI thread. It affects only the last registered dialog, and
     * only while that dialog is showing and after onCreate has found both icons. It hides and
     * disables both icons but leaves their listeners in place.
     */
    public static void setCloseUnable() {
        XDPlatform.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameAuthDialogWeakReference != null) {
                    GameAuthDialog gameAuthDialog = gameAuthDialogWeakReference.get();
                    if (gameAuthDialog != null && gameAuthDialog.isShowing()
                            && gameAuthDialog.backImageView != null && gameAuthDialog.closeImageView != null) {
                        gameAuthDialog.backImageView.setVisibility(View.INVISIBLE);
                        gameAuthDialog.closeImageView.setVisibility(View.INVISIBLE);
                        gameAuthDialog.closeImageView.setClickable(false);
                        gameAuthDialog.backImageView.setClickable(false);
                    }
                }
            }
        });
    }

    /**
     * Clears the old reference before replacing it, so only the newest dialog is tracked.
     */
    private static void setReference(GameAuthDialog gameAuthDialog) {
        if (gameAuthDialogWeakReference != null) {
            gameAuthDialogWeakReference.clear();
        }
        gameAuthDialogWeakReference = new WeakReference<GameAuthDialog>(gameAuthDialog);
    }

    /**
     * Found in configBackAndCloseButton and null until onCreate runs, which setCloseUnable checks
     * for.
     */
    private ImageView closeImageView;

    /**
     * Hides the header, and also the logo in portrait, then sets the gameauth layout. The config
     * steps come after that because they look up views from this layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById("header").setVisibility(View.GONE);
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById("logo").setVisibility(View.GONE);
        }
        setContentView(Res.layout(getContext(), "gameauth"));
        configBackAndCloseButton();
        configTextView();
        configSubmitButton();
        configTipButton();
    }
}
