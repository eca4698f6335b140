/*
 * Exposes a set of XDSDK calls under string names through an ISC service. Callback-based SDK calls
 * are wrapped in Observables, and the listener's code picks the outcome: 0 sends the message as
 * the value, and any other code sends it as the text of a RuntimeException. Synchronous calls are
 * passed straight through. No SDK call starts until a caller subscribes, and each new subscription
 * makes a new call.
 */
package com.xd.sdklib.helper.api;

import android.content.Context;

import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.Subscriber;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDSDK;

import org.json.JSONObject;

@IscService("IscXDSDKService")
public class IscXDSDKService {

  @IscMethod("getCurrentTapToken")
  public static Observable<String> getCurrentTapToken(boolean useCache) {
    // Observable.create defers the SDK call until subscription, so every subscriber triggers its
    // own token request with the captured useCache flag.
    return Observable.create(new Observable.OnSubscribe<String>() {
      @Override public void call(final Subscriber<? super String> subscriber) {
        XDSDK.getCurrentTapToken(useCache, new OnResultListener() {
          @Override public void onResult(int code, String msg) {
            // Code 0 is the only success code here; any non-zero code is reported through onError,
            // with msg as the exception message.
            if (code == 0) {
              subscriber.onNext(msg);
            } else {
              subscriber.onError(new RuntimeException(msg));
            }
            // onCompleted follows both branches, so on success exactly one value is emitted before
            // completion.
            subscriber.onCompleted();
          }
        });
      }
    });
  }

  @IscMethod("getTokenByLoginTap")
  public static Observable<String> getTokenByLoginTap() {
    // Same bridging as getCurrentTapToken, but XDSDK.getTapToken takes no cache flag.
    return Observable.create(new Observable.OnSubscribe<String>() {
      @Override public void call(final Subscriber<? super String> subscriber) {
        XDSDK.getTapToken(new OnResultListener() {
          @Override public void onResult(int code, String msg) {
            if (code == 0) {
              subscriber.onNext(msg);
            } else {
              subscriber.onError(new RuntimeException(msg));
            }
            subscriber.onCompleted();
          }
        });
      }
    });
  }

  /**
   * A synchronous pass-through: the channel name comes straight back from XDSDK, with no
   * Observable around it.
   */
  @IscMethod("getAdChannelName") public static String getAdChannelName(Context context) {
    return XDSDK.getAdChannelName(context);
  }

  /**
   * Fire-and-forget: no result goes back to the ISC caller.
   */
  @IscMethod("openUserMoment") public static void openUserMoment(String openID, String kid) {
    XDSDK.openUserMoment(openID, kid);
  }

  /**
   * The name and ID-card number go to XDSDK unchecked, and nothing is returned.
   */
  @IscMethod("sendRealNameInfo") public static void sendRealNameInfo(String name, String idCard) {
    XDSDK.sendRealNameInfo(name, idCard);
  }

  /**
   * jsonObject goes to XDSDK as it is; the success message or the error text comes back under the
   * same code-0 rule.
   */
  @IscMethod("validateTapToken") public static Observable<String> validateTapToken(final JSONObject jsonObject) {
    return Observable.create(new Observable.OnSubscribe<String>() {
      @Override public void call(final Subscriber<? super String> subscriber) {
        XDSDK.validateTapToken(jsonObject, new OnResultListener() {
          @Override public void onResult(int code, String msg) {
            if (code == 0) {
              subscriber.onNext(msg);
            } else {
              subscriber.onError(new RuntimeException(msg));
            }
            subscriber.onCompleted();
          }
        });
      }
    });
  }

  /**
   * The same code-0 bridging is used for account binding, and the JSON is passed through
   * untouched.
   */
  @IscMethod("bindTapAccount") public static Observable<String> bindTapAccount(final JSONObject jsonObject) {
    return Observable.create(new Observable.OnSubscribe<String>() {
      @Override public void call(final Subscriber<? super String> subscriber) {
        XDSDK.bindTapAccount(jsonObject, new OnResultListener() {
          @Override public void onResult(int code, String msg) {
            if (code == 0) {
              subscriber.onNext(msg);
            } else {
              subscriber.onError(new RuntimeException(msg));
            }
            subscriber.onCompleted();
          }
        });
      }
    });
  }

  /**
   * The Observable emits only when the SDK listener reports the dialog's result.
   */
  @IscMethod("openBindTapDialog") public static Observable<String> openBindTapDialog() {
    return Observable.create(new Observable.OnSubscribe<String>() {
      @Override public void call(final Subscriber<? super String> subscriber) {
        XDSDK.openBindTapDialog(new OnResultListener() {
          @Override public void onResult(int code, String msg) {
            if (code == 0) {
              subscriber.onNext(msg);
            } else {
              subscriber.onError(new RuntimeException(msg));
            }
            subscriber.onCompleted();
          }
        });
      }
    });
  }

  /**
   * Each subscription asks XDSDK for the current user info and emits the message on code 0.
   */
  @IscMethod("getCurrentUserInfo") public static Observable<String> getCurrentUserInfo() {
    return Observable.create(new Observable.OnSubscribe<String>() {
      @Override public void call(final Subscriber<? super String> subscriber) {
        XDSDK.getCurrentUserInfo(new OnResultListener() {
          @Override public void onResult(int code, String msg) {
            if (code == 0) {
              subscriber.onNext(msg);
            } else {
              subscriber.onError(new RuntimeException(msg));
            }
            subscriber.onCompleted();
          }
        });
      }
    });
  }
}
