package com.xd.sdk;

/**
 * A result handed back by the SDK's own steps (web pages, privacy dialog, real-name request).
 */
public interface Callback {
    void onSuccess(Object... result);

    void onFailure(Object... result);
}
