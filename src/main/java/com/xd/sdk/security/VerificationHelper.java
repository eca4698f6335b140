/*
 * Drives a send-code button: it checks the input, posts a request for an SMS code, then runs a
 * 60-second countdown with the button disabled. The request body depends on which views were
 * passed in, on the modes set through setIsBindMobile and setIsShiming, and on the public default
 * fields, so all of these must be set before the user taps. The time of the last accepted request
 * is static, so a new instance, such as one in a reopened dialog, resumes the same cooldown. After
 * maxRetryCount successful sends, a further tap asks whether to resend, skip through onMaxRetry,
 * or go back.
 */
package com.xd.sdk.security;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDViewCore;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationHelper {
    public static final String TAG = "VerificationHelper";
    /**
     * Cooldown length in milliseconds, used both to start a fresh countdown and to compute what
     * remains of one in the constructor.
     */
    private static final long TIMER_MILLIS = 60000L;
    /**
     * Shared by all instances; set from elapsedRealtime after each successful response.
     */
    private static long lastUptimeMillis;
    private TextView action;
    private TextView phoneNumber;
    private TextView countryCode;
    private CountDownTimer timer;
    private String uid;
    /**
     * Counts successful responses, whether or not their status field was true; failed requests
     * never raise it.
     */
    private int retryCount;
    private int maxRetryCount;
    private Runnable onMaxRetry;
    private boolean isBindMobile;   //判断是否是绑定手机号
    private String accessToken;     //绑定手机号需要传token
    private boolean isShiming;  //用于实名认证-发送验证码接口

    /**
     * When set, these replace the request type, the mobile number and the area code that would
     * otherwise come from the views.
     */
    public String defaultType = null;
    public String defaultPhoneNumber = null;
    public String defaultAreaCode = null;

    public VerificationHelper(final TextView action, final TextView countryCode, final TextView phoneNumber) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.action = action;
        action.setText("发送验证码");
        this.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });

        // Resumes a countdown still running: if the last send was 20 s ago, last is 20000 and the
        // countdown restarts at 40000 ms with the button disabled.
        long uptimeMillis = SystemClock.elapsedRealtime();
        long last = uptimeMillis - lastUptimeMillis;
        if (last < TIMER_MILLIS) {
            this.action.setText(null);
            this.action.setEnabled(false);

            doTimer(TIMER_MILLIS - last);
        }
    }

    /**
     * uid-only form: with no phone or country views, doAction sends user_id and a type that
     * defaults to login.
     */
    public VerificationHelper(final TextView action, String uid) {
        this(action, null, null);
        this.uid = uid;
    }

    private void doAction() {
        action.setEnabled(false);
        action.setText("正在获取...");

        JSONObject postData = new JSONObject();

        try {
            // A null phoneNumber view selects the uid branch; otherwise the number comes from the
            // views or from the default fields.
            if (phoneNumber == null) {
                String type = defaultType;
                if (type == null) {
                    type = "login";
                }
                postData.put("type", type);
                postData.put("user_id", this.uid);
            } else {
                String prefix = countryCode.getText().toString();
                // An empty country code field falls back to its hint, and the plus sign is
                // stripped either way, so "+86" becomes "86".
                if (TextUtils.isEmpty(prefix)) {
                    prefix = countryCode.getHint().toString();
                    prefix = prefix.replace("+", "");
                }
                prefix = prefix.replace("+", "");
                String phone = phoneNumber.getText().toString();
                String type = defaultType;
                // Bind-mobile is checked first and wins over isShiming. It keeps a preset
                // defaultType, while the isShiming branch always sends shiming and ignores
                // defaultType.
                if (isBindMobile) {
                    if (type == null) {
                        type = "bind_mobile";
                    }
                    postData.put("type", type);
                    postData.put("access_token", accessToken);
                } else {
                    if (!isShiming) {
                        if (type == null) {
                            type = "register";
                        }
                        postData.put("type", type);
                    } else {
                        type = "shiming";
                        postData.put("type", type);
                        postData.put("access_token", accessToken);
                    }
                }

                postData.put("area_code", defaultAreaCode != null ? defaultAreaCode : prefix);
                postData.put("mobile", defaultPhoneNumber != null ? defaultPhoneNumber : phone);
            }

            // client_id is sent with every request except bind-mobile ones.
            if (!isBindMobile) {
                postData.put("client_id", XDPlatform.getAppid());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        XDHTTPService.post("https://api-sdk.vendor.example/v1/authorizations/get_mobile_verify_code", postData, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                retryCount++;
                boolean success = data.optBoolean("status");
                if (success) {
                    Toast.makeText(action.getContext(), "验证码已发送，请注意查收", Toast.LENGTH_SHORT).show();
                }

                // Stamping the shared time here is what lets a new instance resume the cooldown.
                lastUptimeMillis = SystemClock.elapsedRealtime();

                doTimer(TIMER_MILLIS);
            }

            @Override
            public void onFail(int code, String msg) {
                // Re-enables the button at once with resend text and no countdown, so a failed
                // request can be retried immediately.
                action.setText("重新发送");
                action.setEnabled(true);
            }

            @Override
            public void onFail(int code, JSONObject data) {
                action.setText("重新发送");
                action.setEnabled(true);

                // JSON error replies also show their error_description in an alert when it is
                // present.
                if (data != null && data.has("error_description")) {
                    XDViewCore.alert(action.getContext(), data.optString("error_description"));
                }

            }

        });
    }

    private void doTimer(final long start) {
        // The extra 100 ms makes the first tick read 60.1 s, which rounds to 60s, rather than a
        // value just under the full count.
        this.timer = new CountDownTimer(start + 100, 1000L) {
            public void onTick(long millisUntilFinished) {
                action.setText(Math.round((float) millisUntilFinished / 1000.0F) + "s");
            }

            public void onFinish() {
                action.setText("重新发送");
                action.setEnabled(true);
                // Clearing the field leaves release() nothing to cancel once the countdown has
                // ended.
                timer = null;
            }
        };
        this.timer.start();
    }


    private void onAction() {
        // Ignores taps while a request or a countdown is running.
        if (!action.isEnabled()) {
            return;
        }

        // Applies only when a phone view was passed in; uid-only helpers skip this check.
        if (phoneNumber != null && TextUtils.isEmpty(phoneNumber.getText())) {
            phoneNumber.requestFocus();
            XDViewCore.alert(action.getContext(), "请输入手机号码");
            return;
        }

        // A maxRetryCount of 0 or less turns the limit off; with 3, the first tap after three
        // successful sends shows this dialog.
        if (maxRetryCount > 0 && retryCount >= maxRetryCount) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Positive sends again anyway, neutral runs the skip action if one was set,
                    // and negative only closes the dialog.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            doAction();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            if (onMaxRetry != null) {
                                onMaxRetry.run();
                            }
                            break;
                    }
                }
            };

            new AlertDialog.Builder(action.getContext())
                    .setTitle("没有收到验证码？")
                    .setMessage("你可以选择重新发送验证码，或者选择跳过手机验证，但是跳过手机验证，你的账号将有巨大的被盗风险，建议你再次尝试，或者使用第三方账号登录。")
                    .setPositiveButton("继续发送", clickListener)
                    .setNeutralButton("跳过", clickListener)
                    .setNegativeButton("返回", clickListener)
                    .show();
            return;
        }

        doAction();
    }

    public void release() {
        // Cancels only when a countdown is running; the button keeps whatever text and enabled
        // state it had.
        CountDownTimer current = this.timer;
        if (current != null) {
            current.cancel();
        }
    }

    /**
     * Both setters write the same accessToken, so the token from the later call is the one sent.
     */
    public void setIsBindMobile(boolean isBindMobile, String accessToken) {
        this.accessToken = accessToken;
        this.isBindMobile = isBindMobile;
    }

    public void setIsShiming(boolean isShiming, String accessToken) {
        this.isShiming = isShiming;
        this.accessToken = accessToken;
    }


    /**
     * A count of 0 or less disables the limit; if run is null, the skip button only closes the
     * dialog.
     */
    public void setMaxRetryCount(int count, Runnable run) {
        this.maxRetryCount = count;
        this.onMaxRetry = run;
    }
}
