package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

/**
 * Stand-in for the Ping++ payment SDK (com.pingplusplus.android), a billing service. A payment
 * answers unpaid, as the payment screen does when the user backs out: the activity gets
 * onActivityResult(REQUEST_CODE_PAYMENT, RESULT_OK, pay_result "cancel").
 */
public class Pingpp {
    public static final int REQUEST_CODE_PAYMENT = 0x5046;
    public static boolean DEBUG = false;

    public static void createPayment(final Activity activity, String charge) {
        final String payResult = "cancel";
        System.out.println("pingpp: createPayment(" + charge + ") -> " + payResult);
        final Intent data = new Intent();
        data.putExtra("pay_result", payResult);
        data.putExtra("error_msg", payResult);
        data.putExtra("extra_msg", "");
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod(
                        "onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, REQUEST_CODE_PAYMENT, Activity.RESULT_OK, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
