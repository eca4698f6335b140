/*
 * Calls the listener exactly once per path: synchronously on the TapLogin path, and when the
 * Observable emits or fails on the XD path.
 */
package com.tds.moment;

import android.text.TextUtils;

import com.tds.common.isc.IscServiceManager;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.exceptions.FlowException;
import com.tds.common.reactor.functions.Action1;

/**
 * Supplies the current TapTap token JSON (kid, mac_key, ...): from the XD SDK's ISC service when
 * the host registered it, else from the TapTap login service.
 */
public class TapTapMomentModel {

    public interface GetTapTokenListener {
        void onFail(FlowException e);

        /**
         * token is null when nobody is signed in.
         */
        void onSuccess(String token);
    }

    @SuppressWarnings("unchecked")
    public void getAccessToken(boolean useCache, final GetTapTokenListener listener) {
        Observable<String> xdToken;
        try {
            // Any failure to find or call the XD service, not only its absence, falls through to
            // the TapLogin path.
            xdToken = (Observable<String>) IscServiceManager.service("IscXDSDKService")
                    .method("getCurrentTapToken").call(useCache);
        } catch (Exception noXdService) {
            String token;
            try {
                token = (String) IscServiceManager.service("TapLogin").method("currentAccessToken").call();
            } catch (Exception e) {
                // A TapLogin failure is wrapped in FlowException, with the original kept as its
                // cause.
                listener.onFail(new FlowException(e.getMessage(), e));
                return;
            }
            // An empty token is turned into null, the same as nobody being signed in.
            listener.onSuccess(TextUtils.isEmpty(token) ? null : token);
            return;
        }
        xdToken.subscribe(new Action1<String>() {
            @Override
            public void call(String token) {
                listener.onSuccess(TextUtils.isEmpty(token) ? null : token);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // A FlowException passes through unchanged; any other error is wrapped in one.
                listener.onFail(throwable instanceof FlowException ? (FlowException) throwable : new FlowException(throwable.getMessage(), throwable));
            }
        });
    }
}
