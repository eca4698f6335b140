/*
 * Gates the app behind a server-side queue. check asks XDTrafficControlHelper for the queue state
 * and reports the outcome through the single static Callback, which setCallback must install
 * first. A pending answer, or a repeat check within five seconds of a reported failure, opens a
 * TrafficControlDialog whose own callbacks report finish, cancel or failure. The static
 * isWaitingResult flag makes overlapping calls return silently until a result arrives, and
 * lastPending records when the last failure was reported.
 */
package com.xd.sdk.trafficcontrol;

import android.app.Activity;

import com.xd.sdk.trafficcontrol.ui.TrafficControlDialog;

import java.util.Objects;

public class XDTrafficControl {
    /**
     * Window in milliseconds: a check that starts within 5,000 ms of lastPending skips the network
     * request and goes straight to the dialog.
     */
    private static final long MIN_PENDING_CHECK_INTERVAL = 5 * 1000L;
    private static Callback callback;
    private static boolean isWaitingResult = false;
    /**
     * A value of -1 means there is no recent failure. Every failure path sets it to the current
     * time, and every success path resets it to -1.
     */
    private static long lastPending = -1;

    public static void check(final Activity activity, final String appid) {
        // Repeat calls return here quietly while a result is outstanding. The flag is cleared in
        // each finish, failure and cancel callback below.
        if (isWaitingResult) {
            return;
        }
        // Validation throws before the flag is set, so a rejected call does not block later
        // checks.
        if (activity == null || appid == null || appid.equals("")) {
            throw new NullPointerException("Arguments can not be null.");
        }
        Objects.requireNonNull(callback, "Callback must be set.");
        isWaitingResult = true;

        // Math.abs counts the gap in either direction. For example, lastPending 10,000 and now
        // 13,000 give 3,000, which is under 5,000, so the dialog opens with a delay of 0.
        if (lastPending > 0 && Math.abs(lastPending - System.currentTimeMillis()) < MIN_PENDING_CHECK_INTERVAL) {
            TrafficControlDialog dialog = new TrafficControlDialog(activity, appid, 0, new TrafficControlDialog.Callback() {
                @Override
                public void onCanceled() {
                    callback.onQueueingCanceled();
                    isWaitingResult = false;
                }

                @Override
                public void onSucceed() {
                    callback.onQueueingFinished();
                    isWaitingResult = false;
                    lastPending = -1;
                }

                @Override
                public void onFailed(String errorMsg) {
                    callback.onQueueingFailed(errorMsg);
                    isWaitingResult = false;
                    lastPending = System.currentTimeMillis();
                }
            });
            dialog.show();
            return;
        }

        XDTrafficControlHelper.checkResult(activity, appid, new XDTrafficControlHelper.Callback() {
            @Override
            public void onFailed(String errorMsg) {
                lastPending = System.currentTimeMillis();
                callback.onQueueingFailed(errorMsg);
                isWaitingResult = false;
            }

            @Override
            public void onSucceed() {
                callback.onQueueingFinished();
                lastPending = -1;
                isWaitingResult = false;
            }

            @Override
            public void onPending(long sec) {
                TrafficControlDialog dialog = new TrafficControlDialog(activity, appid, sec, new TrafficControlDialog.Callback() {
                    @Override
                    public void onCanceled() {
                        callback.onQueueingCanceled();
                        isWaitingResult = false;
                    }

                    @Override
                    public void onSucceed() {
                        callback.onQueueingFinished();
                        isWaitingResult = false;
                        lastPending = -1;
                    }

                    @Override
                    public void onFailed(String errorMsg) {
                        callback.onQueueingFailed(errorMsg);
                        isWaitingResult = false;
                        lastPending = System.currentTimeMillis();
                    }
                });
                dialog.show();
            }
        });
    }

    public static void setCallback(Callback c) {
        callback = c;
    }

    public interface Callback {
        void onQueueingFinished();

        void onQueueingFailed(final String errorMsg);

        void onQueueingCanceled();
    }
}
