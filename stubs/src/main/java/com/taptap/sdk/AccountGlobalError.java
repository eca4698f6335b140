// Stand-in for the TapTap login SDK: a failed sign-in, with a code and its cause.
package com.taptap.sdk;

public class AccountGlobalError {
    private final int code;
    private final Throwable error;

    public AccountGlobalError(int code, Throwable error) {
        this.code = code;
        this.error = error;
    }

    public String getMessage() {
        return error == null ? "error code " + code : error.getMessage();
    }
}
