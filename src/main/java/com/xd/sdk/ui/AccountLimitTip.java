package com.xd.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.xd.sdk.ActivityManager;
import com.xd.sdklib.helper.SpecialGameUtil;
import com.xd.xdsdk.OnResultListener;

/**
 * The anti-addiction and pay-limit tip. code is the kind of tip (XDCore and XDServerService):
 * 0, 7 the player may enter; 1 an unverified player may not enter until real-name authentication;
 * 2, 5 play time is over; 4 a minor may not enter now; 6 the pay limit is reached; 8 paying needs
 * real-name authentication. The listener hears 2 to go on (enter, or real name done), 5 when the
 * tip ends the session, 18 (with the message) for the pay limit and 19 when paying is given up.
 */
public class AccountLimitTip {
    private static Dialog current;

    public static void showAccountLimitTip(final int code, final String title, final String msg,
                                           final OnResultListener listener, final int popTime) {
        final Activity activity = ActivityManager.getInstance().currentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                forceClose();
                final Dialog dialog = new Dialog(activity, Res.style(activity, "dialog"));
                dialog.setContentView(Res.layout(activity, "xdsdk_account_limit_tip"));
                dialog.setCancelable(false);
                ((TextView) dialog.findViewById(Res.id(activity, "limit_title"))).setText(title);
                ((TextView) dialog.findViewById(Res.id(activity, "limit_message"))).setText(msg);
                Button positive = (Button) dialog.findViewById(Res.id(activity, "limit_positive"));
                Button negative = (Button) dialog.findViewById(Res.id(activity, "limit_negative"));
                negative.setVisibility(View.GONE);
                switch (code) {
                    case 0:
                    case 7:
                        bind(dialog, positive, "进入游戏", listener, 2, "");
                        break;
                    case 6:
                        bind(dialog, positive, "确定", listener, 18, msg);
                        break;
                    case 1:
                    case 8:
                        positive.setText("去实名认证");
                        positive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                close(dialog);
                                SpecialGameUtil.openRealNameDialog(listener, 3);
                            }
                        });
                        negative.setVisibility(View.VISIBLE);
                        if (code == 1) {
                            bind(dialog, negative, "退出游戏", listener, 5, "");
                        } else {
                            bind(dialog, negative, "取消", listener, 19, "");
                        }
                        break;
                    default:
                        bind(dialog, positive, "退出游戏", listener, 5, "");
                        break;
                }
                current = dialog;
                dialog.show();
            }
        });
    }

    /**
     * Closes the tip without a result (the player's state changed under it).
     */
    public static void forceClose() {
        if (current != null) {
            close(current);
        }
    }

    private static void close(Dialog dialog) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (current == dialog) {
            current = null;
        }
    }

    private static void bind(final Dialog dialog, Button button, String text, final OnResultListener listener,
                             final int result, final String info) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(dialog);
                if (listener != null) {
                    listener.onResult(result, info);
                }
            }
        });
    }
}
