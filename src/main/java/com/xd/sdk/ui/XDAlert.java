/*
 * Builds modal alerts from the xdsdk_alert layout; every public alert overload funnels into show
 * with defaults filled in. show needs an activity, sets the message, hides any button whose label
 * is null and records the dialog as currentAlert. A button click dismisses its own dialog, clears
 * currentAlert if it still points there, then runs that button's listener with the clicked view.
 * dismissCurrentAlert closes the most recent alert from outside.
 */
package com.xd.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xd.sdk.ActivityManager;

/**
 * A modal message with one or two buttons; a button dismisses the alert, then runs its listener.
 * One alert is tracked at a time (dismissCurrentAlert).
 */
public class XDAlert {
    /**
     * Overwritten by each show and cleared by a button click or dismissCurrentAlert.
     */
    private static Dialog currentAlert;

    public static void alert(Context context, String message) {
        // The default label with no listener gives a button that only closes.
        alert(context, message, "确定", null);
    }

    public static void alert(Context context, String message, String button, View.OnClickListener cb) {
        alert(context, message, button, cb, true);
    }

    public static void alert(Context context, String message, String button, View.OnClickListener cb, boolean centerButton) {
        // The one-button form is never cancelable, and its null second label hides the second
        // button; centerButton false pushes the button to the end.
        show(context, message, button, null, cb, null, false, centerButton ? Gravity.CENTER : Gravity.END);
    }

    public static void alert(Context context, String message, String button1, String button2,
                             View.OnClickListener cb1, View.OnClickListener cb2, boolean cancelable) {
        show(context, message, button1, button2, cb1, cb2, cancelable, Gravity.CENTER);
    }

    public static void dismissCurrentAlert() {
        if (currentAlert != null && currentAlert.isShowing()) {
            currentAlert.dismiss();
        }
        // Cleared even when the dialog was no longer showing.
        currentAlert = null;
    }

    private static void show(Context context, String message, String button1, String button2,
                             View.OnClickListener cb1, View.OnClickListener cb2, boolean cancelable, int gravity) {
        // A dialog window needs an activity, so any other context is replaced by the SDK's current
        // activity.
        if (!(context instanceof Activity)) {
            context = ActivityManager.getInstance().currentActivity();
        }
        final Dialog dialog = new Dialog(context, Res.style(context, "dialog"));
        dialog.setContentView(Res.layout(context, "xdsdk_alert"));
        dialog.setCancelable(cancelable);
        ((TextView) dialog.findViewById(Res.id(context, "alert_message"))).setText(message);
        ((LinearLayout) dialog.findViewById(Res.id(context, "alert_buttons"))).setGravity(gravity);
        bind(dialog, (Button) dialog.findViewById(Res.id(context, "alert_button1")), button1, cb1);
        bind(dialog, (Button) dialog.findViewById(Res.id(context, "alert_button2")), button2, cb2);
        currentAlert = dialog;
        dialog.show();
    }

    private static void bind(final Dialog dialog, Button button, String text, final View.OnClickListener cb) {
        // A null label hides the button, and no listener is attached to it.
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss and clear first, then run the listener, so a listener that opens a new
                // alert leaves that one recorded as currentAlert.
                dialog.dismiss();
                if (currentAlert == dialog) {
                    currentAlert = null;
                }
                if (cb != null) {
                    cb.onClick(v);
                }
            }
        });
    }
}
