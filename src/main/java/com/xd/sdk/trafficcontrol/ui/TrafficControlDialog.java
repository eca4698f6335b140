/*
 * Shows a non-cancelable queue dialog with the estimated wait. It keeps asking the server through
 * XDTrafficControlHelper.checkResult on a main-looper handler. show() schedules the first check
 * one POLL_INTERVAL later. A pending answer updates the estimate and schedules the next check,
 * while success or failure ends the dialog and reports. The finished flag, shared by the poll
 * callbacks and the cancel button, lets at most one of onSucceed, onFailed and onCanceled reach
 * the callback. The constructor builds the views and show() starts polling.
 */
package com.xd.sdk.trafficcontrol.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.xd.sdk.trafficcontrol.XDTrafficControlHelper;
import com.xd.sdk.trafficcontrol.common.Utils;
import com.xd.sdk.ui.Res;

/**
 * The queue: shows the estimated wait and asks the server again every POLL_INTERVAL while the
 * answer is pending. Success or failure closes it and reports; its cancel button gives up.
 */
public class TrafficControlDialog {
    /**
     * 5000 ms between checks.
     */
    static final long POLL_INTERVAL = 5 * 1000L;

    private final Activity activity;
    private final String appid;
    private final Callback callback;
    private final Dialog dialog;
    private final TextView timeView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once by finish(); any answer that arrives later is ignored.
     */
    private boolean finished = false;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            XDTrafficControlHelper.checkResult(activity, appid, new XDTrafficControlHelper.Callback() {
                @Override
                public void onSucceed() {
                    // finish() is true only for the first ending, so a success that arrives after
                    // a cancel isn't reported.
                    if (finish()) {
                        callback.onSucceed();
                    }
                }

                @Override
                public void onFailed(String errorMsg) {
                    if (finish()) {
                        callback.onFailed(errorMsg);
                    }
                }

                @Override
                public void onPending(long sec) {
                    // Without this check, a pending answer that comes in after the dialog ended
                    // would restart polling.
                    if (!finished) {
                        setEstimate(sec);
                        handler.postDelayed(poll, POLL_INTERVAL);
                    }
                }
            });
        }
    };

    public TrafficControlDialog(Activity activity, String appid, long sec, Callback callback) {
        this.activity = activity;
        this.appid = appid;
        this.callback = callback;
        dialog = new Dialog(activity, Res.style(activity, "dialog"));
        dialog.setContentView(Utils.getLayoutId(activity, "xdsdk_traffic_control"));
        // Back does nothing; only the cancel button or a server answer closes the queue.
        dialog.setCancelable(false);
        // Width is 320dp capped at the screen width, e.g. if 320dp converts to 960px, a 1080px
        // screen gets 960 and a 720px screen gets 720.
        dialog.getWindow().setLayout(Math.min(Utils.dip2px(activity, 320), Utils.getScreenWidth(activity)),
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        timeView = (TextView) dialog.findViewById(Utils.getViewId(activity, "traffic_control_time"));
        setEstimate(sec);
        dialog.findViewById(Utils.getViewId(activity, "traffic_control_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finish()) {
                    callback.onCanceled();
                }
            }
        });
    }

    public void show() {
        dialog.show();
        // The first check waits a full interval; nothing is asked at once.
        handler.postDelayed(poll, POLL_INTERVAL);
    }

    private void setEstimate(long sec) {
        timeView.setText("预计等待时间：" + Utils.formatTime(sec));
    }

    /**
     * Stops polling and closes; false when it was already done.
     */
    private boolean finish() {
        if (finished) {
            return false;
        }
        finished = true;
        // Drops a queued poll; a check already under way still answers, but the finished flag
        // discards it.
        handler.removeCallbacks(poll);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        return true;
    }

    /**
     * Each dialog reports at most one of these.
     */
    public interface Callback {
        void onCanceled();

        void onSucceed();

        void onFailed(String errorMsg);
    }
}
