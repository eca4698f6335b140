package com.xd.ads.common.net;

/**
 * What the ads SDK's requests answer to.
 */
public class NetUtil {

    public interface NetCallback {
        void onFail(int resultCode, String resultMessage);

        void onSuccess(String result);
    }
}
