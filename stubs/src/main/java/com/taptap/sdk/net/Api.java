// Stand-in for the TapTap login SDK: its API answer callback.
package com.taptap.sdk.net;

public class Api {
    public interface ApiCallback<T> {
        void onSuccess(T data);

        void onError(Throwable error);
    }
}
