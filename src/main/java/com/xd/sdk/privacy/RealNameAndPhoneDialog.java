/*
 * Shows a step dialog that collects a real name and ID number and/or binds a phone number, posts
 * what it collected to one server endpoint, and reports the outcome through an OnResultListener.
 * The constructor reads the logged-in user to pick a state, and that state decides the page order,
 * the step labels and which submit path runs. onCreate puts three pages into a pager that cannot
 * be swiped, and wires the step indicators, the back and close buttons and an info popup. The
 * submit handlers build JSON for onSubmit, which on success moves to the success page. The static
 * open methods skip users whose data is already complete, build the dialog on the current
 * activity's UI thread and keep it in a static weak reference for currentIsShowing and
 * setCloseUnable.
 */
package com.xd.sdk.privacy;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends XDDialog, which supplies the string-keyed findViewById(String) used for every view
 * lookup in this class.
 */
public class RealNameAndPhoneDialog extends XDDialog {
    /**
     * Holds the last dialog registered through setReference, which only the static
     * openRealNameAndPhoneDialog overloads call. Dialogs built directly, or by checkRealName, are
     * not tracked here. The reference is weak, so this field alone does not keep a dismissed
     * dialog alive.
     */
    private static WeakReference<RealNameAndPhoneDialog> realNameAndPhoneDialogWeakReference = null;
    private static final String TAG = RealNameAndPhoneDialog.class.getSimpleName();

    /**
     * A single endpoint takes every submission. Which of realname, realid, mobile, area_code and
     * code are present depends on the submit path that built the JSON.
     */
    private static final String URL = "https://api.publisher.example/v3/user/bind_mobile_and_shiming";

    /**
     * May be null. The close and finish handlers check it before calling, and the static wrappers
     * may pass their own listener instead.
     */
    private OnResultListener onResultListener;

    /**
     * The step labels are swapped in onCreate when the phone page comes first.
     */
    private TextView tv_step1, tv_step2;
    private UnScrollViewPager viewPager;

    /**
     * Page-specific fields such as et_name or bt_phone stay null until the adapter instantiates
     * their page. The adapter fills them again each time the page is re-created.
     */
    private ImageView bt_back, bt_close;
    private Button bt_name, bt_phone, bt_finish, bt_submit;
    private EditText et_name, et_identifyNum, et_area, et_phone, et_code;

    /**
     * 验证手机或实名时需传入的 access_token
     */
    private String accessToken = "";

    /**
     * Built lazily on the first tap of the tip and reused after that. Its size and background
     * follow the orientation at creation time, so a later rotation keeps the first size.
     */
    private PopupWindow popupWindow;

    /**
     * Values for state. The constructor derives the state from the user, but the five-argument
     * constructor can set it directly.
     */
    public final static int STATE_EMPTY_ALL = 0;
    public final static int STATE_HAS_PHONE = 1;
    public final static int STATE_HAS_REAL_NAME = 2;

    /**
     * 0 手机号码、实名全为空
     * 1 只有手机号码
     * 2 只有实名信息
     *
     */
    private int state = STATE_EMPTY_ALL;

    /* 模式；2: 关闭时回调成功  1 或 3: 关闭时回调取消 */
    private int strict = 0;

    /**
     * When false, onCreate makes the close icon invisible and gives it no click handler.
     */
    private boolean showClose = true;

    /**
     * Base constructor that the others chain to. Their field assignments run after it, so they
     * override whatever it set. onCreate reads these fields only when the dialog is first shown,
     * so each override is already in place by then.
     */
    public RealNameAndPhoneDialog(final Context context, String accessToken, OnResultListener onResultListener, int strict) {
        super(context);
        this.accessToken = accessToken;
        this.onResultListener = onResultListener;

        this.strict = strict;

        XDUser loginData = XDUser.getUser();
        if (loginData != null) {
            // The phone is checked first, so a user with both a phone and a real name ends up in
            // STATE_HAS_PHONE. A null user, or a user with neither, stays in STATE_EMPTY_ALL.
            if (loginData.getPhone() != null && loginData.getPhone().trim().length() > 0)
                this.state = STATE_HAS_PHONE;
            else if (loginData != null && loginData.getAuthoriz_state() > 0)
                this.state = STATE_HAS_REAL_NAME;
        }

        this.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Showing this dialog closes the platform's countdown popup, so the two are not on
                // screen together.
                XDPlatform.dismissCountTimePopSimple();
            }
        });
        // Not cancelable, so the system back key and outside touches do not close it. It only
        // closes through the close, back or finish buttons.
        setCancelable(false);
    }

    /**
     * 开启实名认证界面
     *
     * @param context
     * @param accessToken
     * @param onResultListener
     * @param strict           模式
     * @param state            显示指定界面
     */
    public RealNameAndPhoneDialog(Context context, String accessToken, OnResultListener onResultListener, int strict, int state) {
        this(context, accessToken, onResultListener, strict);
        // Overrides the state derived by the chained constructor. This controls which page opens
        // first and which submit path runs.
        this.state = state;
    }

    /**
     * 开启实名认证界面(返回可控)
     *
     * @param context
     * @param accessToken
     * @param onResultListener
     * @param strict           模式
     * @param backPressListener 返回键的监听，若传入则显示返回按钮，点击返回时被回调
     */
    public RealNameAndPhoneDialog(Context context, String accessToken, OnResultListener onResultListener, int strict, BackPressListener backPressListener) {
        this(context, accessToken, onResultListener, strict);
        // A non-null listener makes the back icon visible from the start. It also keeps the back
        // icon active on page 0.
        this.backPressListener = backPressListener;
    }

    /**
     * 开启实名认证界面(返回可控，关闭可控)
     *
     * @param context
     * @param accessToken
     * @param onResultListener
     * @param strict           模式
     * @param backPressListener 返回键的监听，若传入则显示返回按钮，点击返回时被回调
     * @param showClose         是否可以显示关闭按钮
     */
    public RealNameAndPhoneDialog(Context context, String accessToken, OnResultListener onResultListener, int strict, BackPressListener backPressListener, boolean showClose) {
        this(context, accessToken, onResultListener, strict);
        // The listener and the showClose flag are both applied after the base constructor has
        // derived the state.
        this.backPressListener = backPressListener;
        this.showClose = showClose;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the inherited header. In portrait, the logo is also hidden and the container is
        // pulled up with a negative top margin.
        findViewById("header").setVisibility(View.GONE);
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById("logo").setVisibility(View.GONE);
            // 设置 包装布局 的 上外边距
            View container = findViewById("container");
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
            // For example, at a density of 2.0, -15 dp gives -30 px.
            layoutParams.topMargin = dpToPx(-15);
            container.setLayoutParams(layoutParams);
        }

        // 设置默认模式为调整布局以为输入法腾出空间
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // ADJUST_RESIZE makes the open keyboard shrink the window, so the input fields stay
        // visible.
        setContentView(Res.layout(getContext(), "viewpage_name_phone_container"));

        // 获取 控件实例
        LinearLayout ll_vp_container = (LinearLayout) findViewById("ll_vp_container");

        final RadioButton step1 = (RadioButton) findViewById("rb_auth_step1");
        final RadioButton step2 = (RadioButton) findViewById("rb_auth_step2");
        final RadioButton step3 = (RadioButton) findViewById("rb_auth_step3");
        final RadioButton line1 = (RadioButton) findViewById("rb_auth_line1");
        final RadioButton line2 = (RadioButton) findViewById("rb_auth_line2");
        tv_step1 = (TextView) findViewById("tv_auth_step1");
        tv_step2 = (TextView) findViewById("tv_auth_step2");

        bt_close = (ImageView) findViewById("iv_auth_close");

        // Close results: in modes 1 and 3 the listener gets 5 with "REALNAME_CANCEL". Every other
        // mode, including 2 and the default 0, gets 2 with an empty message. The dialog is
        // dismissed in every case.
        if (showClose) {
            bt_close.setClickable(true);

            bt_close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (strict == 2) {// 如果是平时注册
                        if (onResultListener != null)
                            onResultListener.onResult(2, "");
                    } else if (strict == 1 || strict == 3) {
                        if (onResultListener != null)
                            onResultListener.onResult(5, "REALNAME_CANCEL");
                    } else {
                        if (onResultListener != null)
                            onResultListener.onResult(2, "");
                    }

                    dismiss();
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the header layout does not
            // shift.
            bt_close.setVisibility(View.INVISIBLE);
        }

        bt_back = (ImageView) findViewById("iv_auth_back");

        // The back icon starts visible only when a BackPressListener was given. onPageSelected
        // later switches it on and off.
        if (backPressListener != null)
            resetBackState(true);
        else
            resetBackState(false);

        final View tip = findViewById("ll_auth_tip");
        tip.setClickable(true);
        // Tapping the tip hides the keyboard, builds the explanation popup if needed, and then
        // toggles it open or closed.
        tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 点击隐藏掉键盘
                InputMethodManager mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mInputMethodManager != null) {
                    View view = (getWindow() == null ? null : getWindow().getDecorView());

                    if (view != null)
                        mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // 检测当前布局 横竖屏
                int orientation = RealNameAndPhoneDialog.this.getContext().getResources().getConfiguration().orientation;// 获取当前的布局
                //创建PopupWindow
                if (popupWindow == null) {
                    popupWindow = new PopupWindow();
                    TextView view;
                    // The four-argument TextView constructor that takes a style resource exists
                    // only from API 21, so older devices get a plain TextView with scrollbars
                    // turned on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        view = new TextView(getContext());
                        view.setVerticalScrollBarEnabled(true);
                    } else {
                        view = new TextView(getContext(), null, 0, Res.style("ViewWithScrollbars"));
                    }

                    // 处理宽高
                    int width = dpToPx(330), height = dpToPx(125);
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        width = dpToPx(250);
                        height = dpToPx(165);
                    }

                    view.setText("为响应《国家新闻出版署关于防止未成年人沉迷网络游戏的通知》，需要认证您的真实身份信息。您提供的真实身份信息将受到严格保护，仅用于防沉迷及未成年人限制充值功能的实现，不会用于其他用途，请您放心填写。如是非大陆用户，可联系客服协助登记。");
                    view.setTextColor(Color.parseColor("#8c6a66"));
                    view.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
                    // The fixed height can be shorter than the text, so ScrollingMovementMethod
                    // lets the text scroll inside the bubble.
                    view.setMovementMethod(ScrollingMovementMethod.getInstance());
                    view.setBackgroundResource(Res.drawable(orientation == Configuration.ORIENTATION_PORTRAIT ? "pop_real_bg_port" : "pop_real_bg_land"));
                    view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    view.setLineSpacing(dpToPx(1), 1.0f);

                    // 点击气泡内容时关闭气泡
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });
                    // 监听 Touch
                    view.setOnTouchListener(new MoveDisClickTouchListener());
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

                    popupWindow.setWidth(width);
                    popupWindow.setHeight(height);
                    popupWindow.setContentView(view);
                    // With clipping disabled, the negative offsets used below can place the popup
                    // partly outside the window bounds.
                    popupWindow.setClippingEnabled(false);
                    popupWindow.setOutsideTouchable(true);
                }

                // A second tap on the tip closes an open popup instead of showing it again.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    // 显示 气泡
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // Landscape shifts the popup 20 dp right and 45 dp up. Portrait shifts it
                        // 70 dp left and 5 raw pixels up, which are not converted from dp.
                        popupWindow.showAsDropDown(tip, dpToPx(20), dpToPx(-45));
                    } else {
                        popupWindow.showAsDropDown(tip, dpToPx(-70), -5);
                    }
                }
            }
        });

        // All three pages are inflated without a parent. The adapter attaches and detaches them as
        // the pager needs them.
        View realNamePage = LayoutInflater.from(getContext()).inflate(Res.layout(getContext(), "viewpage_realname"), null);
        View bindPhonePage = LayoutInflater.from(getContext()).inflate(Res.layout(getContext(), "viewpage_bind_phone"), null);
        View successPage = LayoutInflater.from(getContext()).inflate(Res.layout(getContext(), "viewpage_auth_success"), null);

        // bindPhonePage , realNamePage 需要按照状态来改变顺序
        final List<View> viewList = new ArrayList<>();

        // STATE_EMPTY_ALL and STATE_HAS_REAL_NAME put the real-name page first. STATE_HAS_PHONE
        // puts the phone page first and swaps the labels. Any other value adds no input page,
        // leaving only the success page.
        switch (state) {// 0 手机号码、实名全为空 // 1 只有手机号码 // 2 只有实名信息
            case STATE_EMPTY_ALL:
            case STATE_HAS_REAL_NAME:
                viewList.add(realNamePage);
                viewList.add(bindPhonePage);
                break;
            case STATE_HAS_PHONE:
                tv_step1.setText("手机号");
                tv_step2.setText("身份证");
                viewList.add(bindPhonePage);
                viewList.add(realNamePage);
                break;
        }
        // The success page is always last. With two input pages it sits at index 2, which onSubmit
        // targets.
        viewList.add(successPage);

        // Created in code rather than inflated. Pages change only through setCurrentItem calls.
        viewPager = new UnScrollViewPager(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ll_vp_container.addView(viewPager, layoutParams);

        step1.setChecked(true);

        // Only in STATE_EMPTY_ALL does step 1 act as a link from the phone page back to the
        // real-name page. In the other states it shows the completed drawable and ignores taps.
        if (state == STATE_EMPTY_ALL) {// 第一步按钮为实名按钮，需要设置其点击监听
            step1.setClickable(true);
            step1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager.getCurrentItem() == 1) {
                        viewPager.setCurrentItem(0);
                    }
                }
            });
        } else {
            step1.setBackgroundResource(Res.drawable("step_success"));
            step1.setText("");
            step1.setClickable(false);
        }

        step2.setClickable(false);

        line1.setClickable(false);
        line2.setClickable(false);

        step3.setClickable(false);

        // The adapter works on the fixed viewList. Each page instantiation runs the view lookups
        // and wiring for that page again. The same View objects are reused, so text typed before a
        // page was destroyed is still there.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page must be attached before the findViewById calls below, because the
                // lookups search the dialog's view tree.
                container.addView(viewList.get(position));

                if (viewList.get(position) == realNamePage) {
                    et_name = (EditText) findViewById("et_auth_name");
                    et_identifyNum = (EditText) findViewById("et_auth_number");
                    bt_name = (Button) findViewById("bt_nextStep1");

                    // In STATE_HAS_PHONE the real-name page is the last input step, so its button
                    // submits directly instead of moving on.
                    if (state == STATE_HAS_PHONE) {// 如果之前状态仅有手机号，显示为提交，即仅提交实名信息
                        bt_name.setText("提交");
                    }

                    bt_name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String name = et_name.getText().toString();
                            String num = et_identifyNum.getText().toString();
                            // Rejects a name shorter than 2 characters or an ID number whose
                            // length is not 15 or 18. For example, a 16-character ID fails. No
                            // other content check is made here.
                            if (name.length() < 2 || (num.length() != 18 && num.length() != 15)) {
                                Toast.makeText(getContext(), "请输入有效身份信息", Toast.LENGTH_SHORT).show();
                            } else {
                                if (state == STATE_HAS_PHONE) {
                                    // 仅实名上传
                                    addressSingleRealName();
                                } else {
                                    // In STATE_EMPTY_ALL the name and ID stay in their fields, and
                                    // addressAll sends them later together with the phone data.
                                    viewPager.setCurrentItem(1);
                                }
                            }
                        }
                    });
                } else if (viewList.get(position) == bindPhonePage) {
                    et_phone = (EditText) findViewById("et_auth_phone_number");
                    et_phone.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_phone.setMaxLines(1);

                    et_area = (EditText) findViewById("et_auth_country_code");
                    et_area.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_area.setMaxLines(1);
                    // Area codes are limited to 4 digits.
                    et_area.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

                    et_code = (EditText) findViewById("et_auth_verify_code");
                    et_code.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_code.setMaxLines(1);

                    bt_phone = (Button) findViewById("bt_auth_verify_action");
                    bt_submit = (Button) findViewById("bt_auth_verify_submit");

                    // Wires the send-code button to the area and phone fields. It uses the
                    // logged-in user's token, not the accessToken field.
                    new VerificationHelper(bt_phone, et_area, et_phone).setIsShiming(true, XDUser.getUser().getToken());

                    bt_submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String phoneNum = et_phone.getText().toString();
                            String code = et_code.getText().toString();

                            // Phone length is checked only when the trimmed area code is exactly
                            // "86", which requires 11 digits. Any other area code accepts any
                            // length. The verification code must be non-empty.
                            if (et_area.getText().toString().trim().equals("86") && phoneNum.length() != 11) {
                                Toast.makeText(getContext(), "请输入有效手机号信息", Toast.LENGTH_SHORT).show();
                            } else if (code.length() == 0) {
                                Toast.makeText(getContext(), "请输入有效手机验证码", Toast.LENGTH_SHORT).show();
                            } else {
                                // STATE_EMPTY_ALL sends the name, ID and phone in one request. Any
                                // other state sends the phone binding only.
                                if (state == STATE_EMPTY_ALL) {
                                    // 手机 实名全部上传
                                    addressAll();
                                } else {
                                    // 仅手机上传
                                    addressSingleBindMobile();
                                }
                            }
                        }
                    });
                } else {// viewList.get(position) == successPage
                    bt_finish = (Button) findViewById("bt_auth_finish");
                    bt_finish.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reports 2 with "REALNAME_SUBMIT_SUCCESS" in every mode, then
                            // refreshes the user info before dismissing.
                            if (onResultListener != null)
                                onResultListener.onResult(2, "REALNAME_SUBMIT_SUCCESS");

                            authorizationAntiAddiction();
                            dismiss();
                        }
                    });
                }
                return viewList.get(position);
            }

            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(viewList.get(position));
            }

        });

        // Keeps the step indicators, the back and close icons and the tip in step with the current
        // page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int scrollState) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page 1 marks step 2 and the first connector as reached. It also focuses the
                // phone field when page 1 is the phone page.
                if (position == 1) {
                    step2.setChecked(true);
                    line1.setChecked(true);

                    if (viewList.get(1) == bindPhonePage) {// 手机绑定页
                        if (et_phone != null) {
                            et_phone.requestFocus();
                        }
                    }

                    // Only STATE_EMPTY_ALL has a page 0 to return to from here, so only it turns
                    // the back icon on.
                    if (state == STATE_EMPTY_ALL && bt_back.getVisibility() == View.INVISIBLE) {
                        // 可返回到实名输入页
                        resetBackState(true);
                    }
                } else if (position == 0) {
                    // On page 0 without a BackPressListener, back could only dismiss, so it is
                    // hidden.
                    step2.setChecked(false);
                    line1.setChecked(false);

                    // reset
                    if (backPressListener == null) { // 若存在返回监听器 则不置空 按钮 还是可以响应的状态
                        resetBackState(false);
                    }
                }
                else {
                    // The success page locks the dialog. The tip, back and close are hidden and
                    // step 1 stops responding, so only the finish button leaves.
                    step3.setChecked(true);
                    line2.setChecked(true);

                    // reset
                    step1.setClickable(false);

                    tip.setVisibility(View.GONE);

                    resetBackState(false);

                    // In the non-empty states, steps 2 and 3 switch to the completed drawable. In
                    // STATE_EMPTY_ALL they stay as checked radio buttons.
                    if (state != STATE_EMPTY_ALL) {
                        step2.setBackgroundResource(Res.drawable("step_success"));
                        step2.setText("");
                        step2.setClickable(false);

                        step3.setBackgroundResource(Res.drawable("step_success"));
                        step3.setText("");
                        step3.setClickable(false);
                    }

                    bt_close.setVisibility(View.INVISIBLE);
                }

            }
        });

        // Non-empty states open on the second page, so the first page is never shown to them. The
        // page listener is registered before this call, so onPageSelected(1) runs and marks step
        // 2.
        if (state != STATE_EMPTY_ALL) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * 进入到防沉迷 认证页面, 只接收仅已登录的调用
     */
    public static void checkRealName(final Context context, final JSONObject data, final OnResultListener onResultListener, final int strict) {
        try {
            // A missing key, or an authoriz_state of 0 or less, counts as no real name. A missing
            // or empty phone counts as no phone.
            boolean hasName = data.has("authoriz_state") && data.getInt("authoriz_state") > 0;

            boolean hasPhone = data.has("phone") && data.getString("phone").length() > 0;

            // 手机号与实名信息都已存在则直接回调，否则显示认证界面
            if (hasPhone && hasName) {
                // When both the real name and the phone are present, the result is delivered right
                // away on the caller's thread. The listener must be non-null here, because it is
                // called without a check.
                onResultListener.onResult(2, "");
            } else {
                // The dialog is built on the current activity's UI thread. It is not passed to
                // setReference, so currentIsShowing does not see it.
                final String accessToken = XDUser.getUser().getToken();
                ActivityManager.getInstance().currentActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {

                                Dialog dialog;
                                if (strict == 1 || strict == 3) {
                                    dialog = new RealNameAndPhoneDialog(context, accessToken, onResultListener, strict);
                                } else {
                                    dialog = new RealNameAndPhoneDialog(context, accessToken, onResultListener, strict);
                                }
                                    dialog.show();

                                } catch (Exception e) {
                                    // An exception while building or showing the dialog is only
                                    // printed, and no result is delivered.
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        } catch (JSONException e) {
            // Reached when a present key cannot be read with the expected type, for example an
            // authoriz_state that is not an int. The listener then gets 6.
            e.printStackTrace();

            // 防沉迷检测失败
            onResultListener.onResult(6, "Real name verify failed.");
        }
    }

    /**
     * Used in STATE_EMPTY_ALL. It reads the name and ID from the real-name page, which keep their
     * values from the first step, plus the phone, area code and verification code.
     */
    private void addressAll() {
        String name = et_name.getText().toString();
        String number = et_identifyNum.getText().toString();
        String phoneNum = et_phone.getText().toString();

        JSONObject adressMessage = new JSONObject();
        try {
            adressMessage.put("realname", name);
            adressMessage.put("realid", number);
            adressMessage.put("mobile", phoneNum);
            adressMessage.put("area_code", et_area.getText().toString());
            adressMessage.put("access_token", accessToken);
            adressMessage.put("code", et_code.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        onSubmit(adressMessage);
    }

    /**
     * Sends only the mobile, area_code, access_token and code fields for users who already have a
     * real name.
     */
    private void addressSingleBindMobile() {
        XDPlatform.showProgressBar(getContext());

        JSONObject adressMessage = new JSONObject();
        String phoneNum = et_phone.getText().toString();

        try {
            adressMessage.put("mobile", phoneNum);
            adressMessage.put("area_code", et_area.getText().toString());
            adressMessage.put("access_token", accessToken);
            adressMessage.put("code", et_code.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        onSubmit(adressMessage);
    }

    /**
     * 仅提交实名信息
     */
    private void addressSingleRealName() {
        // Sends only realname, realid and access_token, for users whose phone is already bound.
        XDPlatform.showProgressBar(getContext());

        String name = et_name.getText().toString();
        String number = et_identifyNum.getText().toString();
        XDUser data = XDUser.getUser();
        boolean isGuester = data != null && data.isGuester();

        JSONObject adressMessage = new JSONObject();
        try {
            adressMessage.put("realname", name);
            adressMessage.put("realid", number);
            adressMessage.put("access_token", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        onSubmit(adressMessage);
    }

    private void authorizationAntiAddiction() {
        // Asks the login service to reload the user info with null arguments, so nothing here
        // observes the result.
        new XDLoginService().getUserInfo(null, null);
    }

    /**
     * 提交实名和/或手机绑定信息
     *
     * @param requestParams
     */
    private void onSubmit(final JSONObject requestParams) {
        final String phoneNum = requestParams.optString("mobile");

        // Each failure callback dismisses the progress bar, and onSuccess dismisses it before
        // moving to page 2.
        XDPlatform.showProgressBar(getContext());

        // The request goes to the single endpoint. The callbacks below decide between the success
        // page and an alert.
        XDHTTPService.post_(URL, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject data) {
                // Marks the local user as real-name authorized and stores the userInfo string from
                // the response before moving to the success page.
                XDUser.setAuthoriz_state(1);

                XDUser.getUser().setUserInfo(data.optString("userInfo"));

                XDPlatform.dismissProgressBar();

                // Moving to index 2 runs onPageSelected for the success page, which hides back,
                // close and the tip.
                viewPager.setCurrentItem(2);

                // This analytics step runs only during login. The age from the ID number sets
                // behavior: over 17 gives 2, 1 to 17 gives 1, and 0 or less leaves it at -1. For
                // example, age 18 gives behavior 2, fcm 0 and event value "2". A phone-only
                // submission has no realid, so the event is sent with "-1" and fcm is left
                // unchanged.
                if (XDPlatform.isLogining) {
                    int behavior = -1;
                    String identifyNum = requestParams.optString("realid");
                    if (!TextUtils.isEmpty(identifyNum)) {
                        // 判断年龄
                        int age = DateUtil.getAgeByIDNumber(identifyNum);
                        if (age > 0) {
                            if (age > 17) {
                                behavior = 2;
                            } else {
                                behavior = 1;
                            }
                        }

                        if (behavior > 0) {
                            XDUser.getUser().setFcm(behavior == 2 ? 0 : 1);
                        }
                    }
                    TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.REAL_NAME_SUCCESS, behavior + "");
                }
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
                // A failure with a plain message shows a generic alert and sends no login event.
                XDPlatform.dismissProgressBar();

                XDViewCore.alert(RealNameAndPhoneDialog.this.getContext(), "认证失败");
            }

            @Override
            public void onFail(int errorCode, JSONObject data) {
                // A failure with a JSON body shows the server's error_description. If that key is
                // missing or unreadable, it falls back to a fixed message.
                XDPlatform.dismissProgressBar();

                String errorDesc;
                try {
                    errorDesc = data.getString("error_description");
                } catch (Exception e) {
                    e.printStackTrace();
                    errorDesc = "信息有误";
                }

                XDViewCore.alert(RealNameAndPhoneDialog.this.getContext(), errorDesc);

                if (XDPlatform.isLogining) {
                    TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.REAL_NAME_FAIL, null);
                }
            }
        });

    }

    /**
     * Game-side entry point with no listener argument. It uses mode 3 and passes results to the
     * platform listener.
     */
    public static void openRealNameAndPhoneDialog() {
        XDUser data = XDUser.getUser();
        // && binds tighter than ||, so this returns silently when there is no user, or when the
        // user has both an authorized real name and a non-empty phone.
        if (data == null || data.getAuthoriz_state() > 0 && data.getPhone() != null && data.getPhone().length() > 0) {
            return;
        }

        /* 3: 游戏内安全提示,实名/手机号验证框 */
        final int strict = 3;
        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    RealNameAndPhoneDialog dialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(), new OnResultListener() {
                        @Override
                        public void onResult(int errorCode, String errorMessage) {
                            // Finishing maps to platform code 25. Anything else maps to 26 with
                            // the message. For example, closing in mode 3 gives 5 with
                            // "REALNAME_CANCEL", which becomes 26 with "REALNAME_CANCEL".
                            if (errorCode == 2) {// 用户完成了所有验证
                                XDPlatform.getLis().onResult(25, "");
                            } else {
                                XDPlatform.getLis().onResult(26, errorMessage);
                            }
                        }
                    }, strict);

                    // Registering the dialog lets currentIsShowing and setCloseUnable reach it
                    // later.
                    setReference(dialog);

                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 显示实名认证界面，结果通过平台监听回调
     *
     * @param strict 模式
     */
    public static void openRealNameAndPhoneDialog(final int strict) {
        XDUser data = XDUser.getUser();
        // Same skip rule as the no-argument overload. The caller chooses the mode, so closing in
        // mode 2 reports 2, which becomes 25.
        if (data == null || data.getAuthoriz_state() > 0 && data.getPhone() != null && data.getPhone().length() > 0) {
            return;
        }

        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    RealNameAndPhoneDialog dialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(), new OnResultListener() {
                        @Override
                        public void onResult(int errorCode, String errorMessage) {
                            if (errorCode == 2) {// 用户完成了所有验证
                                XDPlatform.getLis().onResult(25, "");
                            } else {
                                XDPlatform.getLis().onResult(26, errorMessage);
                            }
                        }
                    }, strict);

                    setReference(dialog);

                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 显示实名认证界面，信息已完善时直接回调
     *
     * @param onResultListener
     * @param strict           模式
     */
    public static void openRealNameAndPhoneDialog(final OnResultListener onResultListener, final int strict) {
        XDUser data = XDUser.getUser();
        // Unlike the previous overloads, this one reports 2 right away instead of returning
        // silently, both for a complete user and when there is no user.
        if (data == null || data.getAuthoriz_state() > 0 && data.getPhone() != null && data.getPhone().length() > 0) {
            if (onResultListener != null)
                onResultListener.onResult(2, "");

            return;
        }

        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    RealNameAndPhoneDialog dialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(), onResultListener, strict);

                    setReference(dialog);

                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 显示实名认证界面，信息已完善时直接回调
     *
     * @param onResultListener
     * @param strict            模式
     * @param backPressListener 返回键的监听
     */
    public static void openRealNameAndPhoneDialog(final OnResultListener onResultListener, final int strict, final BackPressListener backPressListener) {
        XDUser data = XDUser.getUser();
        // Same as the previous overload, and also passes the back listener, so the back icon is
        // visible from the first page.
        if (data == null || data.getAuthoriz_state() > 0 && data.getPhone() != null && data.getPhone().length() > 0) {
            if (onResultListener != null)
                onResultListener.onResult(2, "");

            return;
        }

        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    RealNameAndPhoneDialog dialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(), onResultListener, strict, backPressListener);

                    setReference(dialog);

                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 显示实名认证界面，信息已完善时直接回调
     *
     * @param onResultListener
     * @param strict            模式
     * @param backPressListener 返回键的监听，若传入则显示返回按钮
     * @param showClose         是否可以显示关闭按钮
     */
    public static void openRealNameAndPhoneDialog(final OnResultListener onResultListener, final int strict, final BackPressListener backPressListener, final boolean showClose) {
        XDUser data = XDUser.getUser();
        // Adds the showClose flag. Passing false leaves the back icon, if any, and the finish
        // button as the only ways out.
        if (data == null || data.getAuthoriz_state() > 0 && data.getPhone() != null && data.getPhone().length() > 0) {
            if (onResultListener != null)
                onResultListener.onResult(2, "");

            return;
        }

        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    RealNameAndPhoneDialog dialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(), onResultListener, strict, backPressListener, showClose);

                    setReference(dialog);

                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * true shows and enables the back icon and attaches one shared listener, created on first use.
     * false hides and disables the icon.
     */
    private void resetBackState(boolean canBack) {
        if (canBack) {
            bt_back.setVisibility(View.VISIBLE);
            bt_back.setClickable(true);

            if (addressBackListener == null) {
                addressBackListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        // From the phone page in STATE_EMPTY_ALL, back returns to the real-name
                        // page. Anywhere else it notifies the BackPressListener and dismisses
                        // without calling onResultListener.
                        if (viewPager.getCurrentItem() == 1 && state == STATE_EMPTY_ALL) {// 如果在输入手机号界面且需要输入实名信息，则返回为实名输入界面
                            viewPager.setCurrentItem(0);
                        } else {
                            if (backPressListener != null) {
                                backPressListener.onBack();
                            }
                            RealNameAndPhoneDialog.this.dismiss();
                        }
                    }
                };
            }

            bt_back.setOnClickListener(addressBackListener);
        } else {
            bt_back.setVisibility(View.INVISIBLE);
            bt_back.setClickable(false);
        }
    }

    private int dpToPx(int dp) {
        // The result is truncated toward zero. For example, 15 dp at a density of 1.5 gives 22.5,
        // which becomes 22 px, and -15 dp gives -22 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Set only by the constructors that take it. It is read in onCreate, in onPageSelected and by
     * the back click.
     */
    private BackPressListener backPressListener;

    /**
     * Called just before the dialog dismisses itself through the back icon.
     */
    public interface BackPressListener {
        /**
         * 当返回按钮点击时被回调
         */
        void onBack();
    }

    /**
     * Created once by resetBackState, so repeated calls reattach the same listener.
     */
    private View.OnClickListener addressBackListener;

    /**
     * Returning false from touch handling, touch interception and arrow scrolling means swipes and
     * arrow keys never change the page. Only setCurrentItem calls do.
     */
    class UnScrollViewPager extends ViewPager {
        public UnScrollViewPager(Context context) {
            super(context);
        }

        //屏蔽滑动事件
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }

        //这个是屏蔽物理按键，外接键盘
        @Override
        public boolean arrowScroll(int direction) {
            return false;
        }

        //不拦截触摸事件
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return false;
        }
    }

    /**
     * True only while the last registered dialog is still reachable and showing.
     */
    public static boolean currentIsShowing() {
        if (realNameAndPhoneDialogWeakReference != null) {
            RealNameAndPhoneDialog dialog = realNameAndPhoneDialogWeakReference.get();
            return dialog != null && dialog.isShowing();
        }

        return false;
    }

    /**
     * Clears the old reference before replacing it. The earlier dialog itself is not dismissed.
     */
    private static void setReference(RealNameAndPhoneDialog dialog) {
        if (realNameAndPhoneDialogWeakReference != null) {
            realNameAndPhoneDialogWeakReference.clear();
        }

        realNameAndPhoneDialogWeakReference = new WeakReference<>(dialog);
    }

    /**
     * 隐藏当前弹窗的返回和关闭按钮
     */
    public static void setCloseUnable() {
        // Runs on the platform activity's UI thread. It acts only when the tracked dialog is
        // showing and onCreate has already looked up both icons. A later move to page 1 in
        // STATE_EMPTY_ALL can make the back icon visible again.
        XDPlatform.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (realNameAndPhoneDialogWeakReference != null) {
                    RealNameAndPhoneDialog dialog = realNameAndPhoneDialogWeakReference.get();
                    if (dialog != null && dialog.isShowing() && dialog.bt_back != null && dialog.bt_close != null) {
                        dialog.bt_back.setVisibility(View.INVISIBLE);
                        dialog.bt_close.setVisibility(View.INVISIBLE);
                        dialog.bt_close.setClickable(false);
                        dialog.bt_back.setClickable(false);
                    }
                }
            }
        });
    }
}
