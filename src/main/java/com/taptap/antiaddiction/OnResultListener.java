/*
 * Callback through which a shown anti-addiction tip reports its outcome as an integer code plus a
 * text payload.
 */
package com.taptap.antiaddiction;

/**
 * 防沉迷提示的结果回调
 */
public interface OnResultListener {
    void onResult(int code, String data);
}
