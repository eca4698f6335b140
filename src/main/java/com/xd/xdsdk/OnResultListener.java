package com.xd.xdsdk;

/**
 * Result of an SDK step: a code (see XDCore.mainHandler for the codes that reach the game) and a
 * message.
 */
public interface OnResultListener {
    void onResult(int code, String msg);
}
