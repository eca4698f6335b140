/*
 * Dialog for binding a phone number to the logged-in user, created and shown on the current
 * activity's UI thread. onCreate inflates the verification layout, hands the country-code and
 * phone fields and an action button to VerificationHelper in bind mode with the user's token, and
 * wires the submit and close controls. Submit checks the fields, posts mobile, area code, SMS code
 * and token as JSON, and reports code 28 to the listener on success; on failure it shows an alert
 * and the dialog stays open. Closing asks for confirmation and reports code 5.
 */
package com.xd.sdk.privacy;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.security.VerificationHelper;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDViewCore;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class BindMobileDialog extends XDDialog {
    private OnResultListener onResultListener;
    private final String TAG = "BindMobileDialog";

    public BindMobileDialog(Context context, OnResultListener listener) {
        super(context);
        this.onResultListener = listener;
    }

    /**
     * 绑定手机
     */
    public static void BindMobile(final Context context, JSONObject jsonObject, final OnResultListener listener) {
        // Dialogs must be created and shown on the UI thread, so construction is posted to the
        // current activity.
        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new BindMobileDialog(context, listener).show();
            }
        });
    }

    /**
     * 打开绑定手机页面
     */
    public static void openBindMobile() {
        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The listener forwards 28 unchanged with an empty message and maps every
                    // other code to 29 with its message; for example, closing the dialog reports
                    // 5, which reaches the platform listener as 29.
                    new BindMobileDialog(ActivityManager.getInstance().currentActivity(), new OnResultListener() {
                        @Override
                        public void onResult(int code, String msg) {
                            // 28: bind success, 29: bind failed
                            if (code == 28) {
                                XDPlatform.getLis().onResult(28, "");
                            } else {
                                XDPlatform.getLis().onResult(29, msg);
                            }
                        }
                    }).show();
                } catch (Exception e) {
                    // Any exception while building or showing the dialog is printed and kept
                    // inside the runnable.
                    e.printStackTrace();
                }
            }
        });
    }

    private void submit(final EditText countryCode, EditText phoneNumber, EditText code) {
        // Fields are checked in order, phone then SMS code; the first empty one gets an alert and
        // focus, and no request is sent.
        if (phoneNumber.getText().length() <= 0) {
            XDViewCore.alert("请输入手机号码");
            phoneNumber.requestFocus();
            return;
        }

        if (code.getText().length() <= 0) {
            XDViewCore.alert("请输入短信验证码");
            code.requestFocus();
            return;
        }
        // The progress bar starts only after validation passes, and each of the three callbacks
        // below dismisses it.
        XDPlatform.showProgressBar(this.getContext());
        JSONObject params = new JSONObject();
        try {
            //手机号码
            params.put("mobile", phoneNumber.getText().toString());
            //国家编码
            String tmpCountryCode = countryCode.getText().toString();
            // An empty country-code field falls back to the text of its hint, so the value shown
            // as a placeholder is what gets sent.
            params.put("area_code", TextUtils.isEmpty(tmpCountryCode) ? countryCode.getHint().toString() : tmpCountryCode);
            //短信验证码
            params.put("code", code.getText().toString());

            // The token is read when the user submits, not when the dialog is created.
            params.put("access_token", XDUser.getUser().getToken());

        } catch (JSONException e) {
            // request is sent with whatever params were set
        }

        XDHTTPService.postWithJSON("https://api-sdk.vendor.example/v1/user/bind_mobile", params, new JsonHttpResponseHandler() {

            @Override
            public void onFail(int code, String message) {
                // This overload handles failures with a plain message and always shows a generic
                // network-error alert.
                XDPlatform.buildMessage(message);
                XDPlatform.dismissProgressBar();
                XDViewCore.alert(BindMobileDialog.this.getContext(), "网络连接失败，请稍后再试");
            }

            @Override
            public void onFail(int code, JSONObject jsonObject) {
                // optString yields an empty string when the key is absent, so the check below
                // swaps in a default message.
                String error = jsonObject.optString("error_description");
                XDPlatform.buildMessage("认证失败");
                XDPlatform.dismissProgressBar();
                if (error == null || error.length() == 0) {
                    error = "认证失败";
                }
                XDViewCore.alert(BindMobileDialog.this.getContext(), error);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                XDPlatform.buildMessage("认证成功");
                XDPlatform.dismissProgressBar();
                // The listener is notified before dismiss, and only on success; on failure the
                // dialog stays open for another try.
                if (onResultListener != null) {
                    onResultListener.onResult(28, "");
                }
                dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Res.layout(getContext(), "dialog_phone_number_verify"));

        // INVISIBLE hides the back control but keeps its space in the layout.
        findViewById("back").setVisibility(View.INVISIBLE);

        final EditText countryCode = (EditText) findViewById(Res.id("phone_verify_country_code"));
        final EditText phoneNumber = (EditText) findViewById(Res.id("phone_verify_phone_number"));
        final EditText code = (EditText) findViewById(Res.id("phone_verify_code"));
        phoneNumber.requestFocus();

        Button action = (Button) findViewById(Res.id("phone_verify_action"));
        Button submit = (Button) findViewById(Res.id("phone_verify_submit"));

        VerificationHelper helper = new VerificationHelper(action, countryCode, phoneNumber);
        // Bind mode with the token tells the helper to request the SMS code for binding this
        // account.
        helper.setIsBindMobile(true, XDUser.getUser().getToken());

        //提交绑定
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(countryCode, phoneNumber, code);
            }
        });

        findViewById("close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener dismisses and reports code 5 to the listener; the other does
                // nothing, so the dialog stays open.
                XDViewCore.alert("取消认证将不能进入游戏，是否确认退出？", "提示", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        onResultListener.onResult(5, "取消绑定手机号");
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }, "退出", "去认证");
            }
        });
    }
}
