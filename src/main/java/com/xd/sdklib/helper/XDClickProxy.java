package com.xd.sdklib.helper;

import android.os.SystemClock;
import android.view.View;

/**
 * Forwards clicks to the wrapped listener, dropping a click that follows the last forwarded one
 * within MIN_INTERVAL (a double tap on a login button starts one login).
 */
public class XDClickProxy implements View.OnClickListener {
    private static final long MIN_INTERVAL = 1000L;
    private final View.OnClickListener origin;
    private long lastClick = -MIN_INTERVAL;

    public XDClickProxy(View.OnClickListener origin) {
        this.origin = origin;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (now - lastClick < MIN_INTERVAL) {
            return;
        }
        lastClick = now;
        if (origin != null) {
            origin.onClick(v);
        }
    }
}
