/*
 * Talks to the payment server for the pay screen. createNewOrder posts a new order, signOrderInfo
 * builds a signed parameter set for an order and posts it, checkSign asks the server to verify a
 * signature string, and getPingxxCharge forwards a copy of given fields to a URL. Successful
 * replies go to the caller's XDNotification callback, while most error paths report result code 18
 * through the SDK listener, dismiss the progress bar and finish XDPayActivity. Signing sorts the
 * parameters by key, joins them as key=value pairs with '&', and hashes that text with getDigest.
 */
package com.xd.sdklib.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.ui.AccountLimitTip;
import com.xd.sdklib.helper.http.JsonArrayHttpResponseHandler;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XDServerService {
	/**
	 * Guest users post to the temp-order endpoint below instead. Both are full URLs, unlike the
	 * path-only signing endpoints further down.
	 */
	private static String CREATE_NEW_ORDER_V3 = "https://api-sdk.xd.com/v3/sdk/create_order";
	private static String CREATE_NEW_GUEST_ORDER_v3 = "https://api-sdk.xd.com/v3/sdk/create_temp_order";
	/**
	 * Bound to the main looper so the alert is shown on the UI thread whatever thread the HTTP
	 * callback runs on. The message content is ignored, and any message brings up the alert.
	 * Tapping it logs out locally, then through the platform, and after that reports result code 7
	 * and opens the login screen.
	 */
	private static final Handler oauth_mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			XDViewCore.alert("当前会话已失效，请重新登录！", new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					XDUser.logout();
					XDPlatform.getInstance().logout(new XDNotification.Logout() {

						@Override
						public void done() {
							XDCore.getInstance().getRetInfo().onResult(7, "");
							XDPlatform.getInstance().openLogin();
						}
					});	
				}
			});
		}
	};

	/**
	 * amount is sent as a decimal string of amount/100. sid, ext, product_id, role_id and
	 * subPayment are sent only when present in paramInfo. On an account-limit reply the user may
	 * confirm, which calls this method again with the same arguments.
	 */
	public static void createNewOrder(final XDNotification.CreateOrder col,final int amount,
			final Map<String, String> paramInfo){
		// Guest status picks both the endpoint and, below, whether the token is sent as temp_uid
		// or access_token.
		boolean isGuester = XDUser.getUser() != null && XDUser.getUser().isGuester();
		String host = CREATE_NEW_ORDER_V3;
		if(isGuester){
			host = CREATE_NEW_GUEST_ORDER_v3;
		}
		String payment_default = "alipay";
		XDUser user = XDUser.getUser();
		// Without a logged-in user nothing is posted: result code 18 is reported and the pay
		// screen is closed.
		if (null == user) {
			XDCore.getInstance().getRetInfo().onResult(18, "");
			XDPlatform.dismissProgressBar();
			ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			return;
		}

		String accessToken = user.getToken();
		
		/* 用Post方式提交一个托付给服务端 */
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("client_id", paramInfo.get("appid"));
			jsonObject.put("paymentType",
					(null != paramInfo.get("paymentType")) ? paramInfo
							.get("paymentType") : payment_default);
			// For example, 650 becomes 6.5f and is sent as "6.5", while 600 is sent as "6.0".
			jsonObject.put("amount", amount/100f + "");
			if(isGuester)
				jsonObject.put("temp_uid", accessToken);
			else
				jsonObject.put("access_token", accessToken);
			jsonObject.put("order_id",paramInfo.get("orderid"));
			if(paramInfo.get("sid") != null)
				jsonObject.put("sid",
					paramInfo.get("sid"));
			if(paramInfo.get("ext") != null)
				jsonObject.put("ext",
					paramInfo.get("ext"));
			if(paramInfo.get("product_id") != null)
				jsonObject.put("product_id",
					paramInfo.get("product_id"));
			if(paramInfo.get("role_id") != null)
				jsonObject.put("role_id",
					paramInfo.get("role_id"));
			if(paramInfo.get("subPayment") != null)
				jsonObject.put("subPayment",
					paramInfo.get("subPayment"));
			String adChannel = AdSdkUtill.getAdChannel(XDPlatform.getActivity());
			if (adChannel != null) {
				jsonObject.put("adChannel", adChannel);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Several callbacks are overridden because the reply may be a JSON array or a JSON object,
		// on success or failure. The response handler classes decide which one fires.
		XDHTTPService.post_(host,
				jsonObject, new JsonArrayHttpResponseHandler() {

					@Override
					public void onSuccess(JSONArray response) {
						// 成功
						OnResultListener lis = XDCore.getInstance()
								.getRetInfo();
						XDPlatform.dismissProgressBar();
						ActivityManager.getInstance().finishActivity(XDPayActivity.class);
						try {
							// An array reply carries a tip in its first element. Type 0 shows a
							// plain tip with the SDK listener; any other type resets the
							// authorization state and shows a tip whose answer decides whether to
							// retry.
							JSONObject respObj = response.getJSONObject(0);
							String title = respObj.getString("title");
							String msg = respObj.getString("msg");
							int type = respObj.optInt("type", 0);
							if (type != 0) {
								XDUser.setAuthoriz_state(0);
								AccountLimitTip.showAccountLimitTip(
										8, title,
										msg, new OnResultListener() {
											
											@Override
											public void onResult(int code,
													String info) {
												// Code 2 from the tip reports 25 and re-runs the
												// whole order request with the same amount and
												// parameters. Any other code reports 19.
												if(code == 2) {
													lis.onResult(25, "");
													createNewOrder(col, amount, paramInfo);
												} else {
													lis.onResult(19, "");
												}
											}
										},
										3);
							}else {
							AccountLimitTip.showAccountLimitTip(
									6, title, msg, lis, 1);
							}
						} catch (Exception e) {
							// An empty array or a missing title or msg lands here: a toast is
							// shown and 18 is reported. The pay screen was already closed above.
							e.printStackTrace();
							Toast.makeText(XDPlatform._context, "支付失败",
									Toast.LENGTH_SHORT).show();
							lis.onResult(18, "");
						}
							}

					@Override
					public void onFail(int status, String error) {
						XDPlatform.getLis().onResult(18, "网络请求失败");
						XDPlatform.dismissProgressBar();
						ActivityManager.getInstance().finishActivity(XDPayActivity.class);
					}

					@Override
					public void onFail(int statusCode, JSONArray errorResponse) {
						OnResultListener lis = XDCore.getInstance()
								.getRetInfo();
						XDPlatform.dismissProgressBar();
						ActivityManager.getInstance().finishActivity(XDPayActivity.class);
						try {
							JSONObject obj = errorResponse.getJSONObject(0);
							String title = obj.getString("title");
							String msg = obj.getString("msg");
							AccountLimitTip.showAccountLimitTip(
									6, title, msg, lis, 1);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(XDPlatform._context, "支付失败",
									Toast.LENGTH_SHORT).show();
							lis.onResult(18, "");
						}
					}

					// An object reply with status true hands its data object to the caller to
					// continue payment. With status false, 18 is reported with the reply's title
					// as the message.
					@Override
					public void onSuccess(JSONObject response) {
						try {
							boolean status = response.getBoolean("status");
							if (status) {
								col.loaded(response.getJSONObject("data"));
							} else {
								XDPlatform.getLis().onResult(18,response.getString("title"));
								XDPlatform.dismissProgressBar();
								ActivityManager.getInstance().finishActivity(XDPayActivity.class);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							XDPlatform.getLis().onResult(18, "");
							XDPlatform.dismissProgressBar();
							ActivityManager.getInstance().finishActivity(XDPayActivity.class);
						}
					}

					@Override
					public void onFail(int status, JSONObject errorResponse) {
						// session expired: ask the user to log in again
						Message msg = new Message();
						// The message goes to the main-looper handler so the alert is built on the
						// UI thread. The pay screen closes at once, and no result code is reported
						// from here.
						oauth_mHandler.sendMessage(msg);
						ActivityManager.getInstance().finishActivity(XDPayActivity.class);
					}
				});
	
	}
	private static String SIGN_ORDER = "/sdk/alipay_sign";
	private static String SIGN_UNIFIED_ORDER = "/sdk/alipay_unified_order";
	private static String CHECK_SIGN = "/sdk/alipay_check_sign";
	
	
	/**
	 * Copies every top-level field into a fresh object, taking each value through getString, then
	 * posts that copy to urlpart with the caller's handler.
	 */
	public static void getPingxxCharge(String urlpart, JSONObject data, JsonHttpResponseHandler col){
		JSONObject jsonData = new JSONObject();
		Iterator<String> it = data.keys();
		try {
			while(it.hasNext()){
				String key = it.next();
				jsonData.put(key, data.getString(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		XDHTTPService.post(urlpart, jsonData, col);
	}
	
	
	/**
	 * Reads id, appid, appAmount and Product_Name from orderInfo. If any of the first three is
	 * missing, the call ends with result code 18 before anything is sent.
	 */
	public static void signOrderInfo(final XDNotification.SignOrder col, JSONObject orderInfo){
		String host = XDHTTPService.getOauth2(SIGN_UNIFIED_ORDER, 2);
		
		JSONObject jsonObject = new JSONObject();
        Map<String, String> map = new HashMap<String, String>();
        String title = "";
        boolean needUpdateTitle=false;
		try {
			map.put("id", orderInfo.getString("id"));
			map.put("client_id", orderInfo.getString("appid"));
			map.put("amount", orderInfo.getString("appAmount"));
			map.put("body", "detail");
			map.put("notify_url", "");
			// The subject is the URL-encoded product name. If the name is missing, the finally
			// block puts in a fixed encoded title, and title keeps the unencoded text.
			try {
				String Product_Name = URLEncoder.encode(orderInfo.getString("Product_Name"), "utf-8");  
				map.put("subject",Product_Name); 
				title = orderInfo.getString("Product_Name");
				}catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					needUpdateTitle=true;
				}catch (JSONException e1) {
				e1.printStackTrace();
				needUpdateTitle=true;
			}finally{
				// fall back to a generic subject when the product name is unusable
				if(needUpdateTitle){
					try {
						String updateTitle = "心动游戏道具支付";
						String Product_Name = URLEncoder.encode(updateTitle, "UTF-8"); 
						 map.put("subject",Product_Name);
						 title = updateTitle;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				
			}
	        // Sorting makes the signed text independent of HashMap order, giving
	        // amount=<appAmount>&body=detail&client_id=...&id=...&notify_url=&subject=... The sign
	        // field is added only after hashing, so it is not part of its own input.
	        Set<String> keysSet = map.keySet();
	        List<String> keysArray = new ArrayList<String>();
	        keysArray.addAll(keysSet);
	        Collections.sort(keysArray);
	        StringBuffer datas = new StringBuffer("");
	        for (String key : keysArray) {
	            datas.append(key + "=" + map.get(key) + "&");
	        }
	        // Replaces the buffer with itself minus its last character, which drops the '&'
	        // appended after the final pair. The map always holds at least five entries here, so
	        // there is always one to drop.
	        datas.replace(0, datas.length(), datas.substring(0, datas.length() - 1));
	        String source = getDigest(datas + "");
	        map.put("sign", source);
		} catch (JSONException e) {
			e.printStackTrace();
			XDCore.getInstance().getRetInfo().onResult(18, "sign order failed");
			XDPlatform.dismissProgressBar();
			ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			return;
		}
		// Values are copied as stored, so the subject is sent in the same URL-encoded form that
		// was signed.
		try {
	        for (Map.Entry<String, String> entry : map.entrySet()) {
				if(entry.getKey().equals("title")){
					jsonObject.put(entry.getKey(), title);
				}
				else{
					jsonObject.put(entry.getKey(), entry.getValue());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		XDHTTPService.post_(host, jsonObject,
				new JsonHttpResponseHandler() {

			// A failure with only an error string reports 18 with a network-failure message. A
			// failure carrying a JSON object shows a toast and reports 18 with a fixed text.
			@Override
			public void onFail(int status, String error) {
				XDPlatform.getLis().onResult(18, "网络请求失败");
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}

			@Override
			public void onFail(int status, JSONObject errorResponse) {
                XDPlatform.dismissProgressBar();
				OnResultListener ret = XDCore.getInstance().getRetInfo();
				String errorMessage = "获取订单失败";
				Toast.makeText(XDPlatform._context, errorMessage,
						Toast.LENGTH_SHORT).show();
				ret.onResult(18, "sign order failed");
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}

			@Override
			public void onSuccess(JSONObject response) {
				col.loaded(response);
			}
		});
	}
	
	/**
	 * Returns the MD5 hash of the UTF-8 bytes of source as 32 lowercase hex characters.
	 */
	public static String getDigest(String source) {
        byte[] digesta;
        MessageDigest alg = null;
        
        try {
            alg = MessageDigest.getInstance("MD5");
            alg.reset();
            alg.update(source.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        digesta = alg.digest();
        
        StringBuffer result = new StringBuffer();
        
        for (int i = 0; i < digesta.length; i++) {
            // Masking with 0xFF turns a negative byte such as -1 into "ff" rather than a
            // sign-extended value. toHexString drops leading zeros, so a byte 0x0A gives "a",
            // which is padded to "0a" to keep two characters per byte.
            if(Integer.toHexString(0xFF & digesta[i]).length() == 1) {
                result.append("0").append(Integer.toHexString(0xFF & digesta[i]));
            }else {
                result.append(Integer.toHexString(0xFF & digesta[i]));
            }
        }
        
        return result.toString().toLowerCase();
    }
	
	/**
	 * Sends the signature string as the sign_string parameter by GET to the check path. Both
	 * failure kinds report 18 with the same network-failure message and close the pay screen,
	 * while success passes the reply on to the caller unchanged.
	 */
	public static void checkSign(final XDNotification.CheckSign col, String jsonObject){
		String host = CHECK_SIGN;
		Map<String, String> params = new HashMap<String, String>();
		params.put("sign_string", jsonObject);
		XDHTTPService.get(host, params,
				new JsonHttpResponseHandler() {

			@Override
			public void onFail(int status, String error) {
				XDPlatform.getLis().onResult(18, "网络请求失败");
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}

			@Override
			public void onFail(int status, JSONObject errorResponse) {
				XDPlatform.getLis().onResult(18, "网络请求失败");
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}

			@Override
			public void onSuccess(JSONObject response) {
				col.loaded(response);
			}
		});
	}
}
