/*
 * Reports failed SDK actions through one callback, with numeric codes grouped by cause in the
 * ErrorCode enum.
 */
package com.xd.ads;

public interface XDAdSdkCallback {
    /**
     * 失败回调
     * @param action 调用方法名
     */
    void onError(String action, int errorCode, String message);

    /**
     * XDAdSdk sends PARAMS_ERROR when fetched parameters lack a key, OTHER_ERROR on network
     * failure, and PERMISSION_DENIED from the permission result.
     */
    enum ErrorCode {
        PARAMS_ERROR(1001),
        OTHER_ERROR(2001),
        PERMISSION_DENIED(3001);

        int code;

        ErrorCode(int code) {this.code = code;}

        public int getCode() {
            return code;
        }
    }
}
