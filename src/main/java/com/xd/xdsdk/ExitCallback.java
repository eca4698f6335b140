package com.xd.xdsdk;

/**
 * Answer to the exit prompt of XDSDK.exit.
 */
public interface ExitCallback {
    void onConfirm();

    void onCancle();
}
