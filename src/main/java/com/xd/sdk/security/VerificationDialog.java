/*
 * Asks for an SMS code for a known uid and phone number and submits it through
 * XDLoginService.loginWithCode. A VerificationHelper built with the uid drives the send-code
 * button, so its requests go by user_id rather than by an entered number. The response handler's
 * onFinish decides whether the dialog stays open: only a reply whose error text mentions the
 * verification code keeps it open, and the field is cleared for a retry.
 */
package com.xd.sdk.security;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDViewCore;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;

import org.json.JSONObject;

public class VerificationDialog extends XDDialog {

    private String uid;
    private String phoneNumber;

    public VerificationDialog(Context context, String uid, String phoneNumber) {
        super(context);

        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Empty input is rejected with an alert and sends no request.
     */
    private void onSubmit() {
        EditText tv = (EditText) findViewById("code");
        Editable et = tv.getText();
        if (TextUtils.isEmpty(et)) {
            XDViewCore.alert(getContext(), "请输入短信验证码");
        } else {
            XDLoginService.loginWithCode(et.toString(), new JsonHttpResponseHandler() {
                // Stays false unless onSuccess sees a code-related error, so every other outcome,
                // including both onFail paths, ends in dismiss in onFinish.
                private boolean keep;

                @Override
                public void onSuccess(JSONObject data) {
                    // Errors that come with needTwoauth or needCaptcha set are left out, so they
                    // close the dialog instead of clearing the field.
                    if (data.has("error") && !data.optBoolean("needTwoauth") && !data.optBoolean("needCaptcha")) {
                        String error = data.optString("error");
                        keep = error != null && error.contains("验证码");
                    }
                }

                @Override
                public void onFail(int code, String msg) {

                }

                @Override
                public void onFail(int code, JSONObject data) {
                }

                @Override
                public void onFinish() {
                    if (keep) {
                        // Looks up the code field again and clears it so the user can type a new
                        // code.
                        TextView tv = (TextView) findViewById("code");
                        if (tv != null) {
                            tv.setText(null);
                        }
                    } else {
                        dismiss();
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(Res.layout(getContext(), "xdsdk__page_verification_content"));

        // INVISIBLE hides the back control but keeps the space it takes in the layout.
        findViewById("back").setVisibility(View.INVISIBLE);

        TextView tv_phoneNumber = (TextView) findViewById("phone_number");
        TextView tv_code = (TextView) findViewById("code");
        Button bt_action = (Button) findViewById("action");
        Button bt_submit = (Button) findViewById("submit");

        tv_phoneNumber.setText(phoneNumber);

        // The helper is not kept in a field; the click listener it sets on bt_action keeps it
        // reachable.
        new VerificationHelper(bt_action, uid);

        tv_code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Any editor action, including the keyboard's done key, submits; returning true
                // consumes the event.
                onSubmit();
                return true;
            }
        });

        bt_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmit();
            }
        });
    }
}
