/*
 * Requests TapTap token and binding data from the backend for the current XDUser and reports each
 * outcome through an OnResultListener. requestData is the shared POST path. It sends the user's
 * access token and a guest flag, then maps the HTTP handler's success or failure straight onto the
 * listener as GET_SUCCESS or GET_FAIL. getTapToken keeps the last fetched token in the static
 * TAPTAP_TOKEN and mirrors it into TapTapAPIHelper; clearCurrentTapToken resets both. When no user
 * is logged in, the listener gets GET_FAIL with "not login".
 */
package com.xd.sdklib.helper.api;

import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class TapBindHelper {
  public static final int GET_SUCCESS = 0;
  public static final int GET_FAIL = -1;
  public static final int GET_CANCEL = -2;
  /**
   * A cached token shared by getTapToken and clearCurrentTapToken; null means nothing is cached.
   */
  public static String TAPTAP_TOKEN;
  private static final String GET_TOKEN_URL = "https://api-sdk.xd.com/v2/user/getTapToken";
  private static final String GET_USER_INFO = "https://api-sdk.xd.com/v2/user/getShimingInfo";
  private static final String VALIDATE_TAP_TOKEN =
      "https://api-sdk.xd.com/v2/user/validate_bind_user";
  private static final String TAG = "TapBindHelper";

  public static void validateTapToken(JSONObject tokenInfo, final OnResultListener onResultListener) {
    // Returns silently when either argument is null, so a null listener gets no callback at all.
    if (onResultListener == null || tokenInfo == null) return;
    final XDUser user = XDUser.getUser();
    if (user != null) {
      JSONObject params = new JSONObject();
      try {
        params.put("access_token", user.getToken());
        params.put("mac_key", tokenInfo.optString("mac_key"));
        params.put("kid", tokenInfo.optString("kid"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
      XDHTTPService.post(VALIDATE_TAP_TOKEN, params, new AsyncHttpResponseHandler() {
        @Override public void onSuccess(String datas) {
          if(onResultListener!= null)onResultListener.onResult(GET_SUCCESS, datas);
        }

        @Override public void onFail(int statusCode, String error) {
          if(onResultListener!= null)onResultListener.onResult(GET_FAIL, error);
        }
      });
    } else {
      onResultListener.onResult(GET_FAIL, "not login");
    }
  }

  private static void requestData(String url, final OnResultListener onResultListener) {
    if (onResultListener == null) return;
    final XDUser user = XDUser.getUser();

    if (user != null) {
      // is_tmp is sent as the string "1" for a guest and "0" otherwise.
      final int is_tmp = user.isGuester() ? 1 : 0;
      String token = user.getToken();
      JSONObject params = new JSONObject();
      try {
        params.put("access_token", token);
        params.put("is_tmp", is_tmp + "");
      } catch (JSONException e) {
        e.printStackTrace();
      }

      XDHTTPService.post(url, params, new AsyncHttpResponseHandler() {
        @Override public void onSuccess(String datas) {
          onResultListener.onResult(GET_SUCCESS, datas);
        }

        @Override public void onFail(int statusCode, String error) {
          onResultListener.onResult(GET_FAIL, error);
        }
      });
    } else {
      onResultListener.onResult(GET_FAIL, "not login");
    }
  }

  public static void getTapToken(boolean useCache, final OnResultListener onResultListener) {
    // On a cache hit, the listener is called synchronously and no request is made; TapTapAPIHelper
    // still gets the token so both copies agree.
    if (useCache && TAPTAP_TOKEN != null) {
      TapTapAPIHelper.INSTANCE.setToken(TAPTAP_TOKEN);
      if (onResultListener != null) {
        onResultListener.onResult(GET_SUCCESS, TAPTAP_TOKEN);
      }
      return;
    }
    requestData(GET_TOKEN_URL, new OnResultListener() {

      @Override public void onResult(int resCode, String data) {
        if (resCode == GET_SUCCESS) {
          // Only a success updates the cache; a failure leaves any earlier token in place and is
          // passed on.
          TAPTAP_TOKEN = data;
          TapTapAPIHelper.INSTANCE.setToken(data);
        }
        if (onResultListener != null) {
          onResultListener.onResult(resCode, data);
        }
      }
    });
  }

  public static void clearCurrentTapToken() {
    TAPTAP_TOKEN = null;
    // The next getTapToken call goes to the server again.
    TapTapAPIHelper.INSTANCE.logout();
  }

  public static void getUserInfo(final OnResultListener onResultListener) {
    requestData(GET_USER_INFO, new OnResultListener() {
      @Override public void onResult(int resCode, String data) {
        if (resCode == GET_SUCCESS) {
          try {
            // A new payload is built instead of forwarding the response: encrypted_data (empty
            // when absent) and mobile are copied, and user_info is added below.
            JSONObject result = new JSONObject();
            JSONObject source = new JSONObject(data);
            JSONObject userInfo = new JSONObject();
            result.put("encrypted_data", source.optString("encrypted_data", ""));
            result.put("mobile", source.optString("mobile"));
            try {
              // Stored user info is re-keyed, for example idCardNumber becomes id_card_number. Any
              // failure here is ignored, including a null user, unparsable info or a missing key,
              // and fields copied before it stay, so user_info may be partial or empty.
              source = new JSONObject(XDUser.getUser().getUserInfo());
              userInfo.put("mobile", source.getString("mobile"));
              userInfo.put("id_card_number", source.getString("idCardNumber"));
              userInfo.put("full_name", source.getString("fullName"));
            } catch (Exception ignore) {
            }
            result.put("user_info", userInfo);
            if (onResultListener != null) onResultListener.onResult(GET_SUCCESS, result.toString());
          } catch (JSONException e) {
            e.printStackTrace();
            if (onResultListener != null) onResultListener.onResult(GET_FAIL, "");
          }
        } else {
          // Failures from requestData pass through with their own code and message.
          if (onResultListener != null) onResultListener.onResult(resCode, data);
        }
      }
    });
  }

  public static void bindTapAccount(JSONObject jsonObject, OnResultListener onResultListener) {
    if (onResultListener == null || jsonObject == null) return;
    XDUser user = XDUser.getUser();
    if (user != null) {
      // The app id and the token fields from jsonObject go to XDLoginService, which is handed the
      // caller's listener, so the result callback comes from there and not from this class.
      new XDLoginService()
          .bindTapTap(onResultListener, XDPlatform.getAppid(),
              jsonObject.optString("mac_key"), jsonObject.optString("kid"),
              jsonObject.optString("token_type"), jsonObject.optString("access_token"), jsonObject.optString("mac_algorithm"));
    } else {
      onResultListener.onResult(GET_FAIL, "not login");
    }
  }
}
