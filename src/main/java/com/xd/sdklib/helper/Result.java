package com.xd.sdklib.helper;

/**
 * An Alipay pay result: the resultStatus ("9000" is paid).
 */
public class Result {
    private final String result;

    public Result(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
