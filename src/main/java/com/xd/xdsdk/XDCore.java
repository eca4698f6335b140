/*
 * Serves as the static entry point of a game login and payment SDK. A game registers an
 * XDCallback, starts initialization, then drives login, payment, binding, real-name and protocol
 * screens through static methods that mostly hand off to XDPlatform, XDUser and helper classes.
 * Initialization is a chain: initSDK first asks the protocol server (checkAgreementState, then
 * checkProtocolState and possibly a PrivacyDialog), and only then runs initSDKData, which sets up
 * anti-addiction, fetches per-app configuration into static fields and initializes third-party
 * helpers. Results travel as integer codes through the shared listener lis, which posts them to
 * mainHandler so the XDCallback methods run on the main thread. Callers must set the callback
 * before initSDK, and login is refused until code 100 marks the protocol as agreed.
 */
package com.xd.xdsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pingplusplus.android.Pingpp;
import com.tds.TdsConfig;
import com.tds.TdsInitializer;
import com.taptap.antiaddiction.core.AntiAddictionKit;
import com.taptap.antiaddiction.uiinterface.AccountLimitTipEnum;
import com.taptap.antiaddiction.uiinterface.AntiAddictionPlatformInter;
import com.taptap.antiaddiction.uiinterface.StrictTypeEnum;
import com.taptap.antiaddiction.utils.LogUtil;
import com.tds.common.isc.IscServiceManager;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.privacy.BindMobileDialog;
import com.xd.sdk.privacy.GameAuthDialog;
import com.xd.sdk.privacy.PrivacyData;
import com.xd.sdk.privacy.PrivacyDialog;
import com.xd.sdk.privacy.RealNameAndPhoneDialog;
import com.xd.sdk.privacy.RealNameHelper;
import com.xd.sdk.ui.AccountLimitTip;
import com.xd.sdklib.helper.AdSdkUtill;
import com.xd.sdklib.helper.GuestId;
import com.xd.sdklib.helper.ProtocolConfigUtil;
import com.xd.sdklib.helper.SpecialGameUtil;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDNotification;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDViewCore;
import com.xd.sdklib.helper.XDWebView;
import com.xd.sdklib.helper.api.IscXDSDKService;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.api.TapBindHelper;
import com.xd.sdklib.helper.api.TapDBHelper;
import com.xd.sdklib.helper.api.TapFriendsHelper;
import com.xd.sdklib.helper.api.TapMomentHelper;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly all state and behaviour here is static; the singleton from getInstance exists only to
 * reach the instance methods, which read and write the same static fields.
 */
@SuppressWarnings("deprecation")
public class XDCore {

	/**
	 * Volatile so the double-checked locking in getInstance never publishes a partly built
	 * instance to another thread.
	 */
	protected static volatile XDCore platform;

	/**
	 * Passed both to AntiAddictionKit.setDebug and to Pingpp.DEBUG during initialization.
	 */
	public static final boolean DEBUG_MODE = true;
	public static final String gameName = "js";
	public static final String gameNameClient = "jsandroid";
	/**
	 * Prefix for getSiteURL, which appends the given path with no separator, so callers pass a
	 * path starting with a slash.
	 */
	public static final String HOST = "https://www.gamehub.example";
	public static final String OAUTHHOST = "https://api-sdk.gamehub.example/v1";
	public static final String OAUTHHOST_V2 = "https://api-sdk.gamehub.example/v2";
	/**
	 * Base of the per-app configuration request made in initSDKData.
	 */
	public static final String OAUTHHOST_V3 = "https://api-sdk.gamehub.example/v3";
	/**
	 * openReport appends kfApp, taken from the configuration response, to form the report page
	 * address.
	 */
	public static final String SERVICE_URL = "https://www.gamehub.example/service/form/";
	/**
	 * Queried by openPrivacyDialog and checkProtocolState with a type parameter (protocol keys
	 * joined by underscores) and an is_update flag of 0 or 1.
	 */
	private static final String PROTOCOL_URL = "https://api.gamehub.example/v3/sdk/getPrivacyAgreementForDevice";

	private String currentServerName;
	private String currentApp;
	private String currentSid;

	private boolean forceLogin = true;

	/**
	 * Internal result listener, set only through the private setCallback overload. It stays null
	 * until setCallback(XDCallback) runs, and many methods call it without a null check, so that
	 * call must come first.
	 */
	static OnResultListener lis;

	public static final String TAG = XDCore.class.getSimpleName();
	private static String[] PERMISSIONS_STORAGE = { "android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE" };
	private static final int REQUEST_EXTERNAL_STORAGE = 99;
	/**
	 * Game-facing callback. The first non-null value set is kept, and mainHandler drops every
	 * message while this is null.
	 */
	private static XDCallback xdCallback;
	/**
	 * Receives the JSON result that mainHandler unpacks for code 31, the reply to getTapToken.
	 */
	private static OnResultListener tapTokenListener;
	/**
	 * Receives the JSON result that mainHandler unpacks for code 30, the reply to
	 * openBindTapDialog.
	 */
	private static OnResultListener tapBindListener;
	/**
	 * Filled by goonInitSDK inside initSDKData's UI-thread step; pay, wxLogin, qqLogin and
	 * appleLogin read it, so they see an empty id until that step has run.
	 */
	private static String appid = "";
	/**
	 * Raised by accountSwitch and cleared only when the user is still logged in after the platform
	 * logout finishes.
	 */
	private static boolean isAccountSwitch = false;
	private static boolean isPaying = false;
	/**
	 * Turns true only after the configuration response is parsed without error; a failed request
	 * sets it back to false, so a later initSDK call can run the whole chain again.
	 */
	static boolean isInited = false;
	/**
	 * Written on the main thread by mainHandler for code 100 and read by checkProtocolBeforeLogin
	 * from whatever thread starts a login, hence volatile.
	 */
	private static volatile boolean isProtocolAgreed = false;

	private static boolean isAlipayEmulator = false;
	private static EmulatorPayType emulatorPayType = EmulatorPayType.XD_EMULATOR_WITH_PAY;

	private static String wxAppId = "";
	private static String qqAppId = "";
	private static String taptapId = "";
	private static String pingppAppId = "";
	private static String alipayEname = "";
	private static String wxQrcodeAppid = "";
	private static String kfApp = "";
	private static String kfLink = "";
	private static String relationConfirmed = "";
	private static String tapdbAppid = "";
	/**
	 * These defaults apply until the configuration response carries need_login_shiming,
	 * need_charge_shiming or need_register_shiming.
	 */
	private static int needLoginShiming = 2;
	private static int needChargeShiming = 1;
	private static int needRegisterShiming = 1;
	private static int needBindMobile=0;//0 不用绑定，1强制绑定
	/**
	 * Both come from the contract_url object in the configuration response, where url and
	 * lastUpdated must both be present or parsing fails.
	 */
	private static String privacyUrl = null;
	private static long privacyUrlTime = 0L;
	private static String appleClientId = null;

	private static boolean openCircleTest = false;
	private static boolean isBundleIdError = false;

	protected static boolean showWelcome =true;

	/**
	 * These three protocol URLs are filled first by checkAgreementState and filled again from
	 * privacy_agreement in the configuration response when it carries them.
	 */
	private static String userProtocol = "";
	private static String gameProtocol = "";
	private static String privacyProtocol = "";
	/**
	 * Keys of this object are the protocol types; openPrivacyDialog joins them into its query, and
	 * ProtocolConfigUtil receives the whole object to decide which protocols need showing.
	 */
	static JSONObject protocolVersionList;

	/**
	 * Replaced by setGameType when the configuration response includes game_type.
	 */
	public static XDGameType mGametype = XDGameType.XDGameTypeTapTap;

	/**
	 * Reset to "" by login and autoLogin, set to "guest" by loginByGuest and to "taptap" by
	 * loginByTap.
	 */
	private static String currentLoginType = "";

	/**
	 * Holds characters 3 to 8 of the last WeChat code passed to wxLogin, so a repeated delivery of
	 * that same code is ignored.
	 */
	private static String wxUntiRepeat = "";

	public static String getCurrentLoginType() {
		return currentLoginType;
	}

	public static void setCurrentLoginType(String currentLoginType) {
		XDCore.currentLoginType = currentLoginType;
	}

	public static final boolean isEmulatorPay() {
		return isAlipayEmulator;
	}

	/**
	 * Once called, emulator payment stays switched on for the rest of the process; a null type
	 * keeps the previous type, which starts as XD_EMULATOR_WITH_PAY.
	 */
	public void setEmulatorPay(EmulatorPayType type) {
		isAlipayEmulator = true;
		if (type != null) {
			setEmulatorPayType(type);
		}
	}

	public static EmulatorPayType getEmulatorPayType() {
		return emulatorPayType;
	}

	public static void setEmulatorPayType(EmulatorPayType type) {
		emulatorPayType = type;
	}

	/**
	 * The outer null check skips locking once the instance exists; the inner check stops two
	 * threads that both saw null from each creating one.
	 */
	public static XDCore getInstance() {

		if (platform == null) {
			synchronized (XDCore.class) {
				if (platform == null) {
					platform = new XDCore();
				}
			}
		}
		return platform;
	}

	public static String getKfLink() {
		return kfLink;
	}

	public static void setKfLink(String kfLink) {
		XDCore.kfLink = kfLink;
	}

	public static boolean isInited() {
		return isInited;
	}

	private static void setCallback(OnResultListener callback) {
		lis = callback;
	}

	/**
	 * This and the following hide/show/set helpers only flip flags on XDPlatform; hideTapTap
	 * clears useTapTap and showVC clears hideVC, the reverse sense of the others.
	 */
	public static void hideQQ() {
		XDPlatform.getInstance().setHideQQ(true);
	}

	public static void hideWX() {
		XDPlatform.getInstance().setHideWX(true);
	}

	public static void hideTapTap() {
		XDPlatform.getInstance().setUseTapTap(false);
	}

	public static void showVC() {
		XDPlatform.getInstance().setHideVC(false);
	}

	public static void hideGuest() {
		XDPlatform.getInstance().setHideGuester(true);
	}

	public static void hideApple() {
		XDPlatform.getInstance().setHideApple(true);
	}

	public static void setQQWeb() {
		XDPlatform.getInstance().setUseQQWeb(true);
	}

	public static void setWXWeb() {
		XDPlatform.getInstance().setUseWXWeb(true);
	}

	/**
	 * Each call builds a new listener that reads lis when a result arrives, so it forwards to
	 * whatever listener is current at that moment, not the one at creation.
	 */
	public final OnResultListener getRetInfo() {
		return new OnResultListener() {

			@Override
			public void onResult(int code, String msg) {

				lis.onResult(code, msg);

			}
		};
	}

	public void pause() {
	}

	public void onDestroy(Context context) {
	}

	private void showToolBar(int id) {

	}

	private void hideToolBar() {

	}

	@Deprecated
	private void enterPlatform(Context context) {

		openUserCenter();
	}

	@Deprecated
	public void Login(Context context, int id) {
		XDCore.login();

	}

	/**
	 * Clears the local user before the platform logout; if a user is still logged in when that
	 * logout completes, code 16 is sent (mainHandler ignores it), otherwise the login screen opens
	 * again.
	 */
	@Deprecated
	private void accountSwitch(Context context) {
		isAccountSwitch = true;
		XDUser.logout();

		XDPlatform.getInstance().logout(new XDNotification.Logout() {

			@Override
			public void done() {
				if (XDUser.hasLoggedin()) {
					isAccountSwitch = false;
					lis.onResult(16, "");
				} else {
					XDPlatform.getInstance().openLogin();
				}

			}
		});

	}

	public void openRegisterView() {
		XDUser.logout();
		XDPlatform.getInstance().openRegisterView();

	}

	/**
	 * The code must be at least 9 characters, or substring throws. Only the most recent key is
	 * remembered: codes A, A, B, A all reach the service except the second A.
	 */
	public void wxLogin(String code, String state) {
		XDLoginService service = new XDLoginService();
		if (code.substring(3, 9).equals(wxUntiRepeat)) {
			return;
		}
		wxUntiRepeat = code.substring(3, 9);
		// The static appid from goonInitSDK is sent along, so this works only after initSDKData's
		// UI-thread step.
		service.getWXUser(lis, appid, code, state);
	}

	public void qqLogin(String openid, String accessToken, String expireIn) {
		XDLoginService service = new XDLoginService();
		// The service takes the access token before the openid, the reverse of this method's
		// parameter order.
		service.getQQUser(lis, appid, accessToken, openid, expireIn);

	}

	/**
	 * 苹果登录
	 */
	public void appleLogin(String accessToken, String idToken, String refreshToken,String authorizationCode) {
		XDLoginService service = new XDLoginService();
		service.getAppleUser(lis, appid, accessToken, idToken, refreshToken,authorizationCode);

	}

	public void loginWithXD() {
		XDPlatform.getInstance().openLoginView();

	}

	public void loginWithWX(Activity activity) {
		XDPlatform.getInstance().loginWithWX(activity);
	}

	public void loginWithQQ() {
		XDPlatform.getInstance().loginWithQQ();
	}

	public void loginWithGuester() {
		XDPlatform.getInstance().loginWithGuester();
	}

	/**
	 * This overload ignores the given channel and version, passing null for both with TapDB
	 * disabled, which is why those nulls pass the check in initSDKData.
	 */
	public void initSDK(Activity activity, String appId, String channel, String version, final int aOrientation) {
		initSDK(activity, appId, null, null, false, aOrientation);
	}

	@SuppressLint("InlinedApi")
	static void initSDKData(final Activity activity, final String appid, String channel, String version, boolean enableTapdb, final int aOrientation) {

		if (isInited) {
			return;
		}
		AntiAddictionKit.setDebug(DEBUG_MODE);
		AntiAddictionKit.init(activity, new AntiAddictionKit.AntiAddictionCallback() {
			@Override
			public void onAntiAddictionResult(int code, String result) {
				// An anti-addiction login success becomes code 2; mainHandler then finishes the
				// login if one is in progress, or only calls gameStarted if none is.
				if (code == AntiAddictionKit.CALLBACK_CODE_LOGIN_SUCCESS) {
					lis.onResult(2, "");
				}
			}
		}, true, true, new AntiAddictionPlatformInter() {
			@Override
			public boolean hasTipDialogShow() {
				return false;
			}

			@Override
			public void dismissProgress() {

			}

			@Override
			public void showAuthTipProgress() {
			}

			@Override
			public void showAccountTip(int code, String msg) {

			}

			@Override
			public void showAccountTip(AccountLimitTipEnum alte, StrictTypeEnum ste, String title, String description, com.taptap.antiaddiction.OnResultListener listener) {

			}


			// Maps the limit state to a code for AccountLimitTip; any state not listed stays -1
			// and shows nothing. For example STATE_PAY_LIMIT gives 6 and STATE_QUIT_TIP gives 2.
			@Override
			public void showAccountLimitTip(AccountLimitTipEnum alte, String title, String message, int pop_time, com.taptap.antiaddiction.OnResultListener listener) {
				int code = -1;
				if (alte == AccountLimitTipEnum.STATE_PAY_LIMIT) {
					code = 6;//充值限制
				} else if (alte == AccountLimitTipEnum.STATE_CHILD_ENTER_STRICT) {
					code = 4;//游客模式（非登陆，日，月，弹窗时间）
				} else if (alte == AccountLimitTipEnum.STATE_ENTER_LIMIT) {
					code = 1;//（登陆时弹窗）
				} else if (alte == AccountLimitTipEnum.STATE_ENTER_NO_LIMIT) {
					code = 0;
				} else if (alte == AccountLimitTipEnum.STATE_CHILD_ENTER_NO_LIMIT) {
					code = 7;
				} else if (alte == AccountLimitTipEnum.STATE_CHILD_QUIT_TIP) {
					code = 5;
				} else if (alte == AccountLimitTipEnum.STATE_QUIT_TIP) {
					code = 2;
				}

				if (code != -1) {
					// A quit tip (code 2) is not shown while a real-name dialog is open; that
					// dialog is made impossible to close instead.
					if (code == 2) {
						if (RealNameAndPhoneDialog.currentIsShowing()) {
							RealNameAndPhoneDialog.setCloseUnable();
							return;
						}
						if (GameAuthDialog.currentIsShowing()) {
							GameAuthDialog.setCloseUnable();
							return;
						}
					}
					XDUser user = XDUser.getUser();
					// A fully logged-in user in the no-limit state starts play directly, with no
					// tip shown.
					if (user != null && user.isLoginSuccess()&&alte == AccountLimitTipEnum.STATE_ENTER_NO_LIMIT) {
						AntiAddictionKit.gameStarted();
						return;
					}
					// Code 4, the child strict state, is logged to TapDB as a login cancelled by
					// anti-addiction.
					if (XDPlatform.getInstance().isEnableTapdb() && code == 4) {
						TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.LOGIN_CANCEL_ANTI, null);
					}
					AccountLimitTip.showAccountLimitTip(code, title, message, lis, pop_time);
				}
			}

			@Override
			public void showAccountLimitTip(AccountLimitTipEnum alte, String title, String message, com.taptap.antiaddiction.OnResultListener listener, int pop_time, boolean showPrivilege) {

			}

			@Override
			public void openRealNameAndPhoneDialog(int code, com.taptap.antiaddiction.OnResultListener listener) {

			}


			@Override
			public void showCountTimePop(String title, String content, int restTime, int finalMode) {
				XDPlatform.showCountTimePop(content, title, restTime, finalMode);
			}

			@Override
			public void dismissCountTimePop(boolean forceLogout) {
				XDPlatform.dismissCountTimePop(forceLogout);
			}

			@Override
			public void dismissCountTimePopByLoginStateChange() {
			}

			@Override
			public void webSocketStatusChanged(boolean connected) {

			}

		});
		LogUtil.logd("devtag", "initSDK");
		if (xdCallback == null) {
			lis.onResult(1, "没有设置callback");
			return;
		}
		// A null app id and an empty one give different code 1 messages.
		if (appid == null) {
			lis.onResult(1, "没有设置appID");
			return;
		}
		if (appid.isEmpty()) {
			lis.onResult(1, "appID不能为空");
			return;
		}
		// A non-null channel from the ad SDK turns on ad events and replaces the caller's channel,
		// even when one was passed in.
		String initAdChannel = AdSdkUtill.initAdSdk(activity, appid);
		if (initAdChannel != null) {
			XDPlatform.getInstance().setEnableAdAction(true);
			channel = initAdChannel;
		}

		// Channel and version are required only when TapDB is requested; the check comes after the
		// ad override, so an ad channel satisfies it.
		if (enableTapdb) {
			if (channel == null || version == null) {
				lis.onResult(1, "channel 或 version 不能为空");
				return;
			}
		}
		setActivityCallback(activity);
		// A final copy is needed because channel was reassigned above and the anonymous Runnable
		// can only capture effectively final locals.
		final String finalChannel = channel;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				XDPlatform.initFlags();
				XDPlatform.set(lis, appid);
				XDPlatform.setActivity(activity);

				// Only 0 means landscape; any other value, such as 1 or -1, gives portrait, and
				// the same test picks the layout passed to XDPlatform.getInstance.
				if (aOrientation == 0) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}

				XDPlatform.getInstance(activity, aOrientation == 0);

				// Stores the app id in the static field before the configuration request, so later
				// calls such as pay can use it.
				goonInitSDK(appid, aOrientation);

				Pingpp.DEBUG = DEBUG_MODE;
				XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());

				XDHTTPService.get(OAUTHHOST_V3 + "/sdk/appid_info?client_id=" + appid, null, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject jObj) {
						XDPlatform.dismissProgressBar();
						try {
							// A JSON null read with getString comes back as the text "null", which
							// is why each optional field is compared against it before being
							// stored.
							if (jObj.has("pingpp_appid") && !jObj.getString("pingpp_appid").equals("null")) {
								setPingppAppId(jObj.getString("pingpp_appid"));
							}
							if (jObj.has("wx_appid") && !jObj.getString("wx_appid").equals("null")) {
								setWXAppId(jObj.getString("wx_appid"));
								// An empty WeChat id hides the WeChat login entry; a missing or
								// null field leaves the entry as it was.
								if (TextUtils.isEmpty(getWXAppId())) {
									hideWX();
								}
							}

							// A QQ id of "0" is skipped like a null one; in those cases qqAppId
							// keeps its old value and this block does not hide QQ.
							if (jObj.has("qq_appid") && !jObj.getString("qq_appid").equals("null") && !jObj.getString("qq_appid").equals("0")) {
								setQqAppId(jObj.getString("qq_appid"));
								if (TextUtils.isEmpty(getQqAppId())) {
									hideQQ();
								}
							}
							if (jObj.has("alipay_ename") && !jObj.getString("alipay_ename").equals("null")) {
								setAlipayEname(jObj.getString("alipay_ename"));
							}

							if (jObj.has("wx_qrcode_appid") && !jObj.getString("wx_qrcode_appid").equals("null")) {
								setWxQrcodeAppid(jObj.getString("wx_qrcode_appid"));
							}

							if (jObj.has("kf_app") && !jObj.getString("kf_app").equals("null")) {
								setKfApp(jObj.getString("kf_app"));
							}

							if (jObj.has("relation_confirmed") && !jObj.getString("relation_confirmed").equals("null")) {
								setRelationConfirmed(jObj.getString("relation_confirmed"));
							}
							if (jObj.has("taptap_client_id") && !jObj.getString("taptap_client_id").equals("null")) {
								setTaptapId(jObj.getString("taptap_client_id"));
							}
							if (jObj.has("kefu_link") && !jObj.getString("kefu_link").equals("null")) {
								setKfLink(jObj.getString("kefu_link"));
							}
							// getInt throws when the value is not numeric, and the catch below
							// turns that into an init failure with code 1.
							if (jObj.has("need_login_shiming")) {
								setNeedLoginShiming(jObj.getInt("need_login_shiming"));
							}
							if (jObj.has("need_charge_shiming")) {
								setNeedChargeShiming(jObj.getInt("need_charge_shiming"));
							}

							if (jObj.has("need_register_shiming")) {
								setNeedRegisterShiming(jObj.getInt("need_register_shiming"));
							}
							if (jObj.has("need_bind_mobile")) {
								setNeedBindMobile(jObj.getInt("need_bind_mobile"));
							}
							if (jObj.has("apple_client_id")) {
								// optString with a null fallback stores null rather than an empty
								// string when the value is absent.
								setAppleClientId(jObj.optString("apple_client_id",null));
							}
							if (jObj.has("contract_url")) {
								JSONObject privacy_url = jObj.getJSONObject("contract_url");
								setPrivacyUrl(privacy_url.getString("url"));
								setPrivacyUrlTime(privacy_url.getLong("lastUpdated"));
							}
							if (jObj.has("game_type")) {
								setGameType(jObj.getInt("game_type"));
							}
							if (jObj.has("anti_addiction")) {
								XDPlatform.getInstance().setEnableAntiAddiction(jObj.getInt("anti_addiction") == 1);
							}
							// TapDB stays on only when the caller asked for it and the server gave
							// a non-empty id; in every other case it is switched off, even if it
							// was on before.
							if (enableTapdb
									&&
									(
											(jObj.has("tapdb_appid") && !jObj.getString("tapdb_appid").equals("null") && !jObj.getString("tapdb_appid").equals("")
									)
									)) {
								XDPlatform.getInstance().setEnableTapdb(true);
								setTapdbAppid(jObj.getString("tapdb_appid"));
							} else {
								XDPlatform.getInstance().setEnableTapdb(false);
							}
							// Values here replace the protocol URLs and container that
							// checkAgreementState stored earlier.
							if (jObj.has("privacy_agreement")) {
								JSONObject privacyAgreement = jObj.getJSONObject("privacy_agreement");
								if (privacyAgreement.has("user_protocol")) {
									setUserProtocol(privacyAgreement.getString("user_protocol"));
								}
								if (privacyAgreement.has("game_protocol")) {
									setGameProtocol(privacyAgreement.getString("game_protocol"));
								}
								if (privacyAgreement.has("privacy_protocol")) {
									setPrivacyProtocol(privacyAgreement.getString("privacy_protocol"));
								}
								if (privacyAgreement.has("container")) {
									protocolVersionList = privacyAgreement.optJSONObject("container");
								}
							}
						} catch (Exception e) {
							// A parse error reports code 1 and stops here, as a failed request
							// does.
							lis.onResult(1, e.getMessage());
							return;
						}

						// The WeChat and QQ helpers are initialized even when their ids are empty
						// strings.
						WXAPIHelper.init(XDPlatform._context, getWXAppId());

						QQAPIHelper.init(XDPlatform._context, getQqAppId());

						TdsInitializer.init(new TdsConfig.Builder()
								.appContext(activity)
								.clientId(getTaptapId())
								.build());



						// tapdbAppid starts empty and is set only by the TapDB branch above, so
						// TapDB starts only when that branch ran in this or an earlier response.
						if (getTapdbAppid() != null && getTapdbAppid().trim().length() > 0) {
							TapDBHelper.init(activity, version, finalChannel);
						}

						if (XDPlatform.getInstance().isEnableMoment()) {
							TapMomentHelper.initSdk(activity);
						}

						// A second successful response after init completed reports code 1 instead
						// of a second code 0.
						if (!isInited) {

							lis.onResult(0, "");
							isInited = true;

						} else {
							lis.onResult(1, "内部错误");
						}

					}

					@Override
					public void onFail(int statusCode, String errorResponse) {

						XDPlatform.dismissProgressBar();

						lis.onResult(1, errorResponse);
						Toast.makeText(XDPlatform._context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
						isInited = false;
					}

					@Override
					public void onFail(int statusCode, JSONObject obj) {
						XDPlatform.dismissProgressBar();
						lis.onResult(1, obj.toString());
						Toast.makeText(XDPlatform._context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
						isInited = false;
					}

				});

			}
		});
	}


	/**
	 * Starts the same chain as the six-argument overload, then sets the moment flag that the
	 * configuration response handler checks before starting TapMomentHelper.
	 */
	public static void initSDK(final Activity activity, final String appid, String channel, String version, boolean enableTapdb,
							   final int aOrientation, boolean enable_moment) {


		initSDK(activity,appid,channel,version,enableTapdb,aOrientation);
		XDPlatform.getInstance().setEnableMoment(enable_moment);
	}

	/**
	 * The configuration step runs only from the agreement check's onSuccess. Its onFailure does
	 * nothing, so a failure reported there stops initialization with no result code.
	 */
	public static void initSDK(final Activity activity, final String appid, String channel, String version, boolean enableTapdb,
			final int aOrientation) {

		checkAgreementState(activity, appid, aOrientation, new com.xd.sdk.Callback() {
			@Override
			public void onSuccess(Object... objects) {
				initSDKData(activity, appid, channel, version, enableTapdb, aOrientation);
			}

			@Override
			public void onFailure(Object... objects) {

			}
		});

	}


	/**
	 * Stores the app id for the static methods that send it with requests.
	 */
	static void goonInitSDK(String appId, final int aOrientation) {

		appid = appId;
	}

	/**
	 * Only the first call has any effect. It wraps every result into a Message for mainHandler, so
	 * XDCallback methods run on the main thread whichever thread reports the result. It must run
	 * before initSDK, since checkAgreementState stops silently while xdCallback is null.
	 */
	public static void setCallback(XDCallback xdcallback) {
		if (xdCallback != null) {
			return;
		}

		setCallback(new OnResultListener() {

			@Override
			public void onResult(int what, String obj) {
				Message msg = new Message();
				msg.what = what;
				msg.obj = obj;
				mainHandler.sendMessage(msg);
			}
		});

		xdCallback = xdcallback;
	}

	public static String getWXAppId() {
		return wxAppId;
	}

	public static void setWXAppId(String appid) {
		wxAppId = appid;
	}

	public static String getPrivacyUrl() {
		return privacyUrl;
	}

	public static void setPrivacyUrl(String url) {
		privacyUrl = url;
	}

	public static long getPrivacyUrlTime() {
		return privacyUrlTime;
	}

	public static void setPrivacyUrlTime(long time) {
		privacyUrlTime = time;
	}

	public static String getAppleClientId() {
		return appleClientId;
	}

	public static void setAppleClientId(String clientId) {
		appleClientId = clientId;
	}

	public static String getQqAppId() {
		return qqAppId;
	}

	public static void setQqAppId(String appid) {
		qqAppId = appid;
	}

	public static String getTaptapId() {
		return taptapId;
	}

	public static void setTaptapId(String appid) {
		taptapId = appid;
	}

	public static String getPingppAppId() {
		return pingppAppId;
	}

	public static void setPingppAppId(String appid) {
		pingppAppId = appid;
	}

	public static String getAlipayEname() {
		return alipayEname;
	}

	public static void setAlipayEname(String ename) {
		alipayEname = ename;
	}

	public static String getWxQrcodeAppid() {
		return wxQrcodeAppid;
	}

	public static void setWxQrcodeAppid(String appid) {
		wxQrcodeAppid = appid;
	}

	protected static String getKfApp() {
		return kfApp;
	}

	protected static void setKfApp(String kfApp) {
		XDCore.kfApp = kfApp;
	}

	public static String getRelationConfirmed() {
		return relationConfirmed;
	}

	public static void setRelationConfirmed(String relationConfirmed) {
		XDCore.relationConfirmed = relationConfirmed;
	}

	public static String getTapdbAppid() {
		return tapdbAppid;
	}

	public static void setTapdbAppid(String tapdbAppid) {
		XDCore.tapdbAppid = tapdbAppid;
	}

	public static int getNeedLoginShiming() {
		return needLoginShiming;
	}

	public static void setNeedLoginShiming(int needLoginShiming) {
		XDCore.needLoginShiming = needLoginShiming;
	}

	public static int getNeedChargeShiming() {
		return needChargeShiming;
	}

	public static void setNeedChargeShiming(int needChargeShiming) {
		XDCore.needChargeShiming = needChargeShiming;
	}

	public static int getNeedRegisterShiming() {
		return needRegisterShiming;
	}

	public static void setNeedRegisterShiming(int needRegisterShiming) {
		XDCore.needRegisterShiming = needRegisterShiming;
	}

	/**
	 * Reports whether the platform's progress dialog is showing; pay refuses to start while it is.
	 */
	public static boolean isPaying() {
		return XDPlatform.getInstance().isProgressDialogShowing();
	}

	/**
	 * Each time the activity stored in XDPlatform resumes, it is told its window regained focus. A
	 * retried init that reaches this call registers one more listener.
	 */
	private static void setActivityCallback(Activity activity) {
		activity.getApplication().registerActivityLifecycleCallbacks(
				new Application.ActivityLifecycleCallbacks() {
					@Override
					public void onActivityCreated(Activity activity,
							Bundle savedInstanceState) {

					}

					@Override
					public void onActivityStarted(Activity activity) {
					}

					@Override
					public void onActivityResumed(Activity activity) {
						if (activity == XDPlatform.getActivity()) {
							activity.onWindowFocusChanged(true);
						}
					}

					@Override
					public void onActivityPaused(Activity activity) {

					}

					@Override
					public void onActivityStopped(Activity activity) {

					}

					@Override
					public void onActivitySaveInstanceState(Activity activity,
							Bundle outState) {
					}

					@Override
					public void onActivityDestroyed(Activity activity) {
					}

				});
	}

	@Deprecated
	public void logout(Context context, int id) {
		logout();
	}

	/**
	 * Clears the local user and binding flag and closes SDK views before the platform logout;
	 * codes 7 and 8 both end in onLogoutSucceed in mainHandler.
	 */
	public static void logout() {

		isLogined();
		XDUser.logout();
		XDPlatform.isBinding = false;
		XDViewCore.close();

		XDPlatform.getInstance().logout(new XDNotification.Logout() {

			@Override
			public void done() {
				if (XDUser.hasLoggedin()) {

					lis.onResult(8, "");
				} else {
					lis.onResult(7, "");

				}

			}
		});
	}

	/**
	 * Same as login except it marks the attempt as automatic; both are refused until the protocol
	 * is agreed and both run the user check on the UI thread.
	 */
	static void autoLogin() {
		if (checkProtocolBeforeLogin()) {
			return;
		}
		setCurrentLoginType("");
		XDPlatform.isLogining = true;
		XDPlatform.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				XDPlatform.initFlags();
				XDPlatform.isAutoLogin = true;
				XDPlatform.getInstance().checkLoginUser();
			}
		});
	}

	public static void login() {
		if (checkProtocolBeforeLogin()) {
			return;
		}
		setCurrentLoginType("");
		XDPlatform.isLogining = true;
		XDPlatform.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				XDPlatform.initFlags();
				XDPlatform.getInstance().checkLoginUser();
			}
		});

	}

	public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
		XDPlatform.onActivityResultData(requestCode, resultCode, data);
	}

	static void gameStarted() {

		AntiAddictionKit.gameStarted();
	}

	static void gameStoped() {

		AntiAddictionKit.gameStoped();
	}

	public static void onResume(Activity context) {
		AdSdkUtill.sendSessionEvent(AdSdkUtill.EVENT_ON_RESUME, context);
		LogUtil.logd("devtag", "on Resume");
		AntiAddictionKit.onResume();
	}

	public static void onStop(Activity activity) {
		XDPlatform.dismissCountTimePop(false);
		AdSdkUtill.sendSessionEvent(AdSdkUtill.EVENT_ON_PAUSE, activity);
		AntiAddictionKit.onStop();
	}

	/**
	 * Shows a confirm dialog on the current activity; the game's ExitCallback decides what confirm
	 * and cancel do.
	 */
	public static void exit(final ExitCallback callback) {
		XDViewCore.alert(ActivityManager.getInstance().currentActivity(), "是否确定退出？", "", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						callback.onConfirm();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						callback.onCancle();
					}
				}, "确定", "取消");
	}

	/**
	 * Unlike login this runs on the caller's thread. An empty stored guest id asks the server for
	 * a new guest user; otherwise the stored guest is checked.
	 */
	static void loginByGuest() {
		if (checkProtocolBeforeLogin()) {
			return;
		}
		XDPlatform.isLogining = true;
		XDPlatform.initFlags();
		currentLoginType = "guest";
		String guestId = new GuestId(XDPlatform.getActivity(), XDPlatform.getAppid()).getGuestId();

		if (guestId.equals("")) {
			XDLoginService service = new XDLoginService();
			service.getGuestUser(XDPlatform.getLis(), XDPlatform.getAppid());
		} else {

			XDPlatform.getInstance().checkGuester(guestId);
		}

	}

	static void loginByTap() {
		if (checkProtocolBeforeLogin()) {
			return;
		}
		XDPlatform.isLogining = true;
		XDPlatform.initFlags();
		XDPlatform.autoLoginByTap = true;
		currentLoginType = "taptap";
		XDViewActivity.invokeTapLogin(XDPlatform.getActivity());
	}

	/**
	 * Returns false with no callback while a payment dialog shows, and false with code 18 when not
	 * logged in. A price that is missing or not an integer reports code 18 yet returns true.
	 * Examples: "600" sends amount 600, "0" gives code 18 and false, "abc" gives code 18 and true.
	 */
	public static boolean pay(Map<String, String> params) {
		if (isPaying()) {
			return false;
		}
		if (!isLogined()) {
			lis.onResult(18, "login first");
			return false;
		}

		try {
			int price = Integer.valueOf(params.get("Product_Price"));
			if (price <= 0) {
				lis.onResult(18, "参数错误");
				return false;
			}
			Map<String, String> req = new HashMap<>();
			req.put("amount", String.valueOf(price));
			req.put("appid", appid);
			// Without an OrderId a random id from getOrderId is sent.
			req.put("orderid", params.get("OrderId") == null ? getOrderId() : params.get("OrderId"));
			// The remaining optional fields are copied only when present, with renamed lowercase
			// keys such as Role_Id to role_id.
			if (params.get("EXT") != null) {
				req.put("ext", params.get("EXT"));
			}
			if (params.get("Sid") != null) {
				req.put("sid", params.get("Sid"));
			}
			if (params.get("Role_Id") != null) {
				req.put("role_id", params.get("Role_Id"));
			}
			if (params.get("Product_Id") != null) {
				req.put("product_id", params.get("Product_Id"));
			}
			if (params.get("Product_Name") != null) {
				req.put("product_name", params.get("Product_Name"));
			}

			// 调用支付
			XDPlatform.getInstance().Pay(ActivityManager.getInstance().currentActivity(), req);

		} catch (NumberFormatException e) {
			e.printStackTrace();
			lis.onResult(18, "参数错误");
		}
		return true;

	}

	/**
	 * Bound to the main looper, so every XDCallback call below runs on the UI thread. A null
	 * message object becomes a fixed unknown-error text.
	 */
	public static Handler mainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (xdCallback == null) {
				return;
			}

			String info = msg.obj == null ? "未知错误" : (String) msg.obj;
			switch (msg.what) {
			// Game-facing success comes first, then the cross-SDK service is registered and the
			// friends helper is set up with the WeChat and QQ ids read from configuration.
			case 0:// success

				xdCallback.onInitSucceed();
				IscServiceManager.register(IscXDSDKService.class);
				TapFriendsHelper.init(XDPlatform.getActivity(), getWXAppId(), getQqAppId(), XDPlatform.getInstance().isEnableMoment());
				break;
			case 1:// failed
				xdCallback.onInitFailed(info);
				break;
			// Code 2 outside a login flow, as from the anti-addiction kit, only starts the game
			// clock. Inside one it marks the user logged in, sends TapDB and ad events, starts the
			// clock and then clears isLogining.
			case 2:// login success
				if (!XDPlatform.isLogining) {
					gameStarted();
					return;
				}

				XDUser.getUser().setLoginSuccess(true);

				if (XDPlatform.getInstance().isEnableTapdb()) {
					TapTapAPIHelper.setUser(XDUser.getUser());
					TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.LOGIN_SUCCESS, null);
				}

				if (XDPlatform.getInstance().isEnableAdAction()) {
					JSONObject params = new JSONObject();
					try {
						params.put("userUniqueId", XDUser.getUser().getID());
						AdSdkUtill.sendEvent(AdSdkUtill.EVENT_UNIQUE_ID, params.toString());
						String channel = null;
						// The user's site code picks the ad channel name, e.g. "8" gives WeiXin
						// and "9" gives TapTap; any code not listed counts as Guest.
						switch (XDUser.getUser().getSite()) {
							case "0":
								channel = "VC";
								break;
							case "8":
								channel = "WeiXin";
								break;
							case "3":
								channel = "QQ";
								break;
							case "1":
								channel = "ZenleLix";
								break;
							case "9":
								channel = "TapTap";
								break;
							default:
								channel = "Guest";
								break;
						}

						AdSdkUtill.sendRegisterEventWithUniqueId(XDPlatform.getActivity(),XDUser.getUser(). getID(), channel);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				gameStarted();

				xdCallback.onLoginSucceed(XDUser.getUser().getToken());
				XDPlatform.isLogining = false;
				break;
			// A cancelled login clears anti-addiction, the local user and the platform session; an
			// error from the platform logout is only printed.
			case 5:// login canceled

				XDPlatform.isLogining = false;
				xdCallback.onLoginCanceled();
				AntiAddictionKit.logout();
				XDUser.logout();
				try {
					XDPlatform.getInstance().logout(new XDNotification.Logout() {

						@Override
						public void done() {
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// checkProtocolBeforeLogin also sends code 6, so a login refused before agreement
			// reaches the game as onLoginFailed with that message.
			case 6:// login failed
				if (XDPlatform.getInstance().isEnableTapdb()) {
					TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.LOGIN_FAIL, info);
				}

				XDViewCore.close();
				ActivityManager.getInstance().finishActivity(XDStartView.class);

				xdCallback.onLoginFailed(info);
				break;
			// Logout success and failure are treated alike: anti-addiction logs out, the game is
			// told logout succeeded and the countdown popup is closed.
			case 7:// logout success
			case 8:// logout failed
				AntiAddictionKit.logout();
				xdCallback.onLogoutSucceed();
				XDPlatform.dismissCountTimePop(true);
				break;
			// Codes 9, 15 and 16 are consumed with no callback.
			case 9:	// show userCenter
				break;
			case 15:// accountSwitch success
				break;
			case 16:// accountSwitch failed
				break;
			case 17:// pay success
				xdCallback.onPayCompleted();
				break;
			case 18:// pay failed
				xdCallback.onPayFailed(info);
				break;
			case 19:// pay canceled
				xdCallback.onPayCanceled();
				break;
			// Reached after a guest account is bound; the game gets the current token.
			case 24:
				XDPlatform.isNeedBindCallback = false;
				XDPlatform.dismissCountTimePopByLoginStateChange();
				xdCallback.onGuestBindSucceed(XDUser.getUser().getToken());
				break;
			// Codes 25 and 26 come from setRealNameInfo and openRealName.
			case 25://实名
				XDPlatform.dismissCountTimePopByLoginStateChange();
				xdCallback.onRealNameSucceed();
				break;
			case 26://实名失败
				xdCallback.onRealNameFailed(info);
				break;
			case 27:// guest bind failed
				XDPlatform.isNeedBindCallback = false;
				xdCallback.onGuestBindFailed(info);
				break;
			// The message text must be a JSON object with an integer code and an optional result;
			// a parse error is only printed and the listener is not called.
			case 30:// openBindTapDialog result callback
				if(tapBindListener == null){
					return;
				}
				JSONObject bindResult;
				try {
					bindResult = new JSONObject(msg.obj.toString());
					tapBindListener.onResult(bindResult.getInt("code"),bindResult.optString("result"));

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case 31:// getTapToken result callback
				if(tapTokenListener == null){
					return;
				}
				JSONObject tokenResult;
				try {
					tokenResult = new JSONObject(msg.obj.toString());
					tapTokenListener.onResult(tokenResult.getInt("code"),tokenResult.optString("result"));

				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			// Agreement is recorded only here on the main thread, so a login started before this
			// message is handled is still refused.
			case 100://协议同意成功
				isProtocolAgreed = true;
				xdCallback.onProtocolAgreed();
				break;
			// Codes 101 and 102 come from openUserProtocol.
			case 101://协议打开成功
				xdCallback.onProtocolOpenSucceed();
				break;
			case 102://协议打开失败
				xdCallback.onProtocolOpenFailed(info);
				break;
			case 103://tapBind success
				xdCallback.onBindTaptapSucceed(info);
				break;

			}
		}
	};

	public static String getOrderId() {
		// A random UUID with the dashes removed, giving 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	@Deprecated
	public void payForProduct(Map<String, String> params) {
		pay(params);
	}

	/**
	 * Code 12 has no case in mainHandler, so the game callback hears nothing; the context must be
	 * an Activity or the cast throws.
	 */
	public void exit(Context context) {
		lis.onResult(12, "游戏退出");
		((Activity) context).finish();
	}

	public String getAppId() {
		return appid;
	}

	/**
	 * A logged-out user counts as not bound.
	 */
	public boolean isBinded() {
		if (!isLogined()) {
			return false;
		}
		return XDUser.getUser().isBinded();
	}

	public static void setGameProtocol(String gameProtocol) {
		XDCore.gameProtocol = gameProtocol;
	}

	public static void setUserProtocol(String userProtocol) {
		XDCore.userProtocol = userProtocol;
	}

	public static void setPrivacyProtocol(String privacyProtocol) {
		XDCore.privacyProtocol = privacyProtocol;
	}

	public static String getUserProtocol(){
		return userProtocol;
	}

	public static String getGameProtocol(){
		return gameProtocol;
	}

	public static String getPrivacyProtocol(){
		return privacyProtocol;
	}

	public static boolean isLogined() {
		return XDUser.hasLoginSuccess();

	}

	/**
	 * Returns true when the login must stop. Code 6 is sent only when a listener exists, but the
	 * result depends only on the agreement flag.
	 */
	private static boolean checkProtocolBeforeLogin() {
		if (!isProtocolAgreed && lis != null) {
			lis.onResult(6, "请在用户同意协议后登录");
		}

		return !isProtocolAgreed;
	}

	public static boolean isLoggedIn() {

		return isLogined();

	}

	public static String getSDKVersion() {
		return "5.3.6";
	}

	public static String getAdChannelName(Context context){

		return AdSdkUtill.getChannelName(context);
	}

	/**
	 * Logged-out users get an empty string, not null.
	 */
	public static String getAccessToken() {
		if (isLogined()) {
			return XDUser.getUser().getToken();
		}
		return "";
	}

	/**
	 * Types 0, 1 and 2 pick the user, game and privacy protocol; any other value leaves the URL
	 * null and reports the invalid-URL code 102. Code 101 is sent before the web view starts.
	 */
	static void openUserProtocol(int type) {

		// type:0 用户协议 1 游戏规则 2 隐私协议

		String url = null;
		if (!isInited) {
			if (lis != null) {
				lis.onResult(102, " XDSDK NOT INIT");
			}
			return;
		}
		switch (type) {
		case 0:
			url = getUserProtocol();
			break;
		case 1:
			url = getGameProtocol();
			break;
		case 2:

			url = getPrivacyProtocol();
			break;
		default:
			break;
		}

		if (url == null || url.trim().length() <= 0) {
			if (lis != null) {
				lis.onResult(102, " invalid protocol url");
			}
			return;
		}

		if (lis != null) {
			lis.onResult(101, "");
		}

		Intent intent = new Intent(XDPlatform.getActivity(), XDWebView.class);
		intent.putExtra("url", url);
		intent.putExtra("showPrivacyData", true);
		XDPlatform.getActivity().startActivity(intent);

	}

	/**
	 * Does nothing before init succeeds. The server reply must have status 1 and a data object
	 * with a title for the dialog to show, and the dialog's results are ignored.
	 */
	public static void openPrivacyDialog() {
		if (!isInited()) {
			return;
		}
		XDPlatform.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Shows every protocol the server lists, as checkProtocolState does for updates.
				StringBuilder type = new StringBuilder();
				// Keys a and b give "a_b"; a missing container gives an empty type.
				Iterator<String> keys = protocolVersionList == null ? new JSONObject().keys() : protocolVersionList.keys();
				while (keys.hasNext()) {
					type.append(type.length() == 0 ? "" : "_").append(keys.next());
				}
				XDHTTPService.getWithoutDeviceInfo(PROTOCOL_URL + "?type=" + type + "&is_update=1", null, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						JSONObject data = response.optJSONObject("data");
						if (response.optInt("status") == 1 && data != null && data.has("title")) {
							new PrivacyDialog(XDPlatform.getActivity(), PrivacyData.getPrivacyDataFromJson(data), new com.xd.sdk.Callback() {
								@Override
								public void onSuccess(Object... result) {
								}

								@Override
								public void onFailure(Object... result) {
								}
							}, false).show();
						}
					}

					@Override
					public void onFail(int statusCode, String errorResponse) {
					}

					@Override
					public void onFail(int statusCode, JSONObject errorResponse) {
					}
				});
			}
		});
	}

	static void openUserMoment(String config, String xdId) {

		// A null or blank id does nothing.
		if (xdId == null || xdId.trim().length() == 0) {
			return;
		}

		TapMomentHelper.openUserMoment(config, xdId);

	}


	/**
	 * Silent before init or login. A guest is first asked to upgrade and, on agreeing, sent to the
	 * bind screen with the callback flag set; other users open the report page.
	 */
	public static void openReport() {
		if (!isInited()) {
			return;
		}

		if (!isLoggedIn()) {
			return;
		}

		if (XDUser.getUser() != null && XDUser.getUser().isGuester()) {
			XDViewCore.alert(XDPlatform._context, "当前为游客账号，为防止游戏记录丢失，请尽快到用户中心升级为正式账号!", "", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					XDPlatform.isNeedCallback = true;
					XDViewActivity.showBind(XDPlatform._context, false);
				}
			}, new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			}, "现在就去", "回到游戏");
		} else {
			String reportUrl = XDCore.SERVICE_URL + getKfApp();

			XDViewCore.openReport(reportUrl);
		}
	}

	public static String getSiteURL(String suburl) {
		return HOST + suburl;
	}

	/**
	 * A null array restores every entry, TapTap included. Otherwise only listed entries stay, e.g.
	 * WX_LOGIN and TAPTAP_LOGIN show WeChat and TapTap but hide QQ, guest and Apple. The VC entry
	 * is never touched here.
	 */
	public static void setLoginEntries(String[] entries) {

		XDPlatform.getInstance().setLoginEntriesArray(entries);
		if (entries == null) {
			XDPlatform.getInstance().setHideWX(false);
			XDPlatform.getInstance().setHideQQ(false);
			XDPlatform.getInstance().setHideGuester(false);
			XDPlatform.getInstance().setHideApple(false);
			XDPlatform.getInstance().setUseTapTap(true);
		} else {
			List<String> strings = Arrays.asList(entries);
			XDPlatform.getInstance().setHideWX(!strings.contains("WX_LOGIN"));
			XDPlatform.getInstance().setHideQQ(!strings.contains("QQ_LOGIN"));
			XDPlatform.getInstance().setHideGuester(!strings.contains("GUEST_LOGIN"));
			XDPlatform.getInstance().setUseTapTap(strings.contains("TAPTAP_LOGIN"));
			XDPlatform.getInstance().setHideApple(!strings.contains("APPLE_LOGIN"));

		}

	}

	/**
	 * Only a logged-in guest reaches the bind screen; every other state, and any exception,
	 * reports code 27.
	 */
	public static void openUserBindView() {

		try {
			if (isLoggedIn() && XDUser.getUser().isGuester()) {
				XDPlatform.isNeedBindCallback = true;
				XDViewActivity.showBind(XDPlatform._context, false);
			} else {

				lis.onResult(27, "Wrong user status.");
			}
		} catch (Exception e) {
			lis.onResult(27, "Internal error");
		}
	}

	/**
	 * 开启绑定手机界面
	 *
	 */
	public static void openBindMobile(){
		// Does nothing before init succeeds or while no user exists.
		if (!isInited) {
			return;
		}
		if (XDUser.getUser() == null) {
			return;
		}
		BindMobileDialog.openBindMobile();
	}

	/**
	 * Returns true as soon as the open is queued on the UI thread; code 9 follows the open and
	 * mainHandler ignores it.
	 */
	public static boolean openUserCenter() {
		if (isLogined()) {
			XDPlatform.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					XDPlatform.initFlags();
					XDPlatform.getInstance().openUserCenter_();
					lis.onResult(9, "");
				}
			});
			return true;
		} else {
			return false;
		}

	}

	public static String getUserId() {
		if (isLogined()) {
			return XDUser.getUser().getID();
		}
		return "";
	}

	/**
	 * A user with a positive authorization state and a non-empty phone is reported as already
	 * verified with code 26, reaching the game as onRealNameFailed; anyone else gets the dialog.
	 */
	public static void openRealName() {
		if (!isInited) {
			return;
		}
		if (XDUser.getUser() == null) {
			return;
		}
		XDUser user = XDUser.getUser();
		if ((user.getAuthoriz_state() > 0 && (user.getPhone() != null && user.getPhone().length() > 0))) {
			XDPlatform.getLis().onResult(26, "该用户已实名");
			return;
		}
		SpecialGameUtil.openRealNameDialog();
	}

	/**
	 * Same as openRealName but without the already-verified check.
	 */
	public static void openRealNameAndPhoneView() {
		if (!isInited) {
			return;
		}
		if (XDUser.getUser() == null) {
			return;
		}
		SpecialGameUtil.openRealNameDialog();
	}

	public static void setOpenCircleTest(boolean openCircleTest) {
		XDCore.openCircleTest = openCircleTest;
	}

	public static boolean isOpenCircleTest() {
		return openCircleTest;
	}

	/**
	 * 1 gives Moment, 0 gives Normal, and any other value, e.g. 5, gives TapTap.
	 */
	public static void setGameType(int type) {
		if (type == XDGameType.XDGameTypeMoment.toInt()) {
			mGametype = XDGameType.XDGameTypeMoment;
		} else if(type == XDGameType.XDGameTypeNormal.toInt()){
            mGametype = XDGameType.XDGameTypeNormal;
        } else {
			mGametype = XDGameType.XDGameTypeTapTap;
		}
	}

	/**
	 * Does nothing, reporting no code, when the activity or game callback is missing. On status 1
	 * the protocol URLs and container are stored and checkProtocolState decides whether a dialog
	 * is needed. Any other status, a parse error or a failed request sends code 100 and continues
	 * init, so the protocol then counts as agreed.
	 */
	static void checkAgreementState(final Activity activity, final String clientId, final int orientation, final com.xd.sdk.Callback callback) {
		if (activity == null || xdCallback == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Sets the activity and orientation here too, because the progress bar and later
				// dialogs need XDPlatform before initSDKData runs.
				XDPlatform.setActivity(activity);

				if (orientation == 0) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
				XDPlatform.getInstance(activity, orientation == 0);
				XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());

				Map<String, String> params = new HashMap<String, String>();
				params.put("sdk_version", XDCore.getSDKVersion());
				params.put("client_id", clientId);
				String url = "https://api.gamehub.example/v3/sdk/get_privacy_protocol";
				XDHTTPService.getWithoutDeviceInfo(url, params, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject jObj) {
						XDPlatform.dismissProgressBar();
						try {
							int status = jObj.getInt("status");
							if (status == 1) {
								JSONObject data = jObj.getJSONObject("data");
								if (data.has("user_protocol")) {
									setUserProtocol(data.getString("user_protocol"));
								}
								if (data.has("game_protocol")) {
									setGameProtocol(data.getString("game_protocol"));
								}
								if (data.has("privacy_protocol")) {
									setPrivacyProtocol(data.getString("privacy_protocol"));
								}
								if (data.has("container")) {
									protocolVersionList = data.optJSONObject("container");
								}

								checkProtocolState(callback);
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						lis.onResult(100, "");
						if (callback != null) {
							callback.onSuccess();
						}
					}

					@Override
					public void onFail(int statusCode, String errorResponse) {
						XDPlatform.dismissProgressBar();
						lis.onResult(100, "");
						if (callback != null) {
							callback.onSuccess();
						}
					}

					@Override
					public void onFail(int statusCode, JSONObject errorResponse) {
						XDPlatform.dismissProgressBar();
						lis.onResult(100, "");
						if (callback != null) {
							callback.onSuccess();
						}
					}
				});
			}
		});
	}

	/**
	 * Empty from ProtocolConfigUtil means nothing needs showing and init goes on at once.
	 * Otherwise the server text is shown in a PrivacyDialog, which must call back onSuccess for
	 * init to continue. is_update is 0 on the first check and 1 after.
	 */
	private static void checkProtocolState(final com.xd.sdk.Callback readyCallback) {
		final ProtocolConfigUtil protocolConfigUtil = ProtocolConfigUtil.getInstance(XDPlatform.getActivity(), protocolVersionList);
		// 回调
		final com.xd.sdk.Callback callback = new com.xd.sdk.Callback() {
			@Override
			public void onSuccess(Object... result) {
				// Stored versions update only when a non-null first result arrives;
				// onSuccess(null) passes a null array, so the first test stops it.
				if (result != null && result[0] != null) {
					protocolConfigUtil.updateProtocolVersions();
				}
				lis.onResult(100, "");
				if (readyCallback != null) {
					readyCallback.onSuccess();
				}
			}

			@Override
			public void onFailure(Object... result) {
			}
		};

		String type = protocolConfigUtil.checkProtocolState();
		if (!TextUtils.isEmpty(type)) {
			//显示协议更新弹窗
			String url = PROTOCOL_URL + "?type="+type+

					"&is_update="+ (protocolConfigUtil.isFirstCheck() ? 0 : 1);

			XDHTTPService
					.getWithoutDeviceInfo(url, null, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							try {
								int status = response.getInt("status");
								if (status == 1) {
									// optString returns the null fallback when title is absent,
									// which sends the flow to continue without a dialog.
									Object title = response.getJSONObject("data").optString("title", null);
									if (title != null) {
										final PrivacyData privacyData = PrivacyData.getPrivacyDataFromJson(response.getJSONObject("data"));
										new PrivacyDialog(XDPlatform.getActivity(), privacyData, callback,false).show();
										return;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							callback.onSuccess(null);
						}

						@Override
						public void onFail(int statusCode, String errorResponse) {
							callback.onSuccess(null);
						}

						@Override
						public void onFail(int statusCode, JSONObject errorResponse) {
							callback.onSuccess(null);
						}
					});
		} else {
			callback.onSuccess(null);
		}
	}

	/**
	 * Does nothing for a logged-out user. Success sets the authorization state to 1, refreshes
	 * user info and reports code 25; failure reports code 26 with the first result as text, or ""
	 * when there is none.
	 */
	static void setRealNameInfo(final String name,final String idcard){
		if (isLogined()){
			RealNameHelper.fetch(name, idcard, XDUser.getUser().getToken(), false, new com.xd.sdk.Callback() {
				@Override
				public void onSuccess(Object... result) {
					XDUser.setAuthoriz_state(1);
					XDLoginService service = new XDLoginService();
					service.getUserInfo(null, null);
					XDPlatform.getLis().onResult(25, "");
				}

				@Override
				public void onFailure(Object... result) {
					XDPlatform.getLis().onResult(26, result != null && result.length > 0 ? String.valueOf(result[0]) : "");
				}
			});
		}
	}

	/**
	 * The role goes both to the stored user and to the friends helper; the four-argument form
	 * below also passes the server name to the helper.
	 */
	static void setRole(String roleId, String roleName, String serverId) {

		XDUser.setRole(roleId, roleName, serverId);

		TapFriendsHelper.setRole(roleId, roleName, serverId);
	}

	//增加服务器信息
	static void setRole(String roleId, String roleName, String serverId, String servername) {

		XDUser.setRole(roleId, roleName, serverId);

		TapFriendsHelper.setRole(roleId, roleName, serverId, servername);
	}

	/**
	 * Level and server are forwarded only while TapDB is enabled.
	 */
	public static void setLevel(int level) {
		if (XDPlatform.getInstance().isEnableTapdb()) {
			TapDBHelper.setLevel(level);
		}
	}

	public static void setServer(String server) {
		if (XDPlatform.getInstance().isEnableTapdb()) {
			TapDBHelper.setServer(server);
		}
	}

	/**
	 * The reply comes back as code 31 through mainHandler, which hands the parsed JSON to the
	 * listener stored here.
	 */
	static void getTapToken(OnResultListener listener) {
		tapTokenListener = listener;
		XDPlatform.autoLoginByTap = true;
		XDPlatform.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				XDPlatform.getInstance().openGetTapToken();
			}
		});
	}

	/**
	 * A null listener or a logged-out user returns silently, with no result sent; validateTapToken
	 * below does the same.
	 */
	static void bindTapAccount(JSONObject tokenInfo, OnResultListener listener) {
		if (listener == null || !isLogined()) {
			return;
		}

		TapBindHelper.bindTapAccount(tokenInfo, listener);
	}

	static void validateTapToken(JSONObject tokenInfo, OnResultListener listener) {
		if (listener == null || !isLogined()) {
			return;
		}
		TapBindHelper.validateTapToken(tokenInfo, listener);
	}

	/**
	 * Unlike bindTapAccount, a logged-out user gets code -1 directly on the caller's thread, not
	 * through mainHandler.
	 */
	static void getCurrentTapToken(boolean useCache, OnResultListener listener) {
		if (listener != null && isLogined()) {
			TapBindHelper.getTapToken(useCache, listener);
		} else if (listener != null) {
			listener.onResult(-1, "not login");
		}
	}

	/**
	 * The listener is stored even for a logged-out user, who then sees no dialog and gets no
	 * result.
	 */
	static void openBindTapDialog(OnResultListener listener) {
		tapBindListener = listener;
		if (!isLogined()) {
			return;
		}

		XDPlatform.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				XDPlatform.getInstance().openTapBindDialog();
			}
		});
	}

	/**
	 * A logged-out user or a null listener gets no result at all.
	 */
	static void getCurrentUserInfo(OnResultListener listener) {
		if (listener != null && isLogined()) {
			TapBindHelper.getUserInfo(listener);
		}
	}


	static void clearRole() {

		XDUser.clearRole();
		TapFriendsHelper.clearRole();
	}

	public enum EmulatorPayType {
		XD_EMULATOR_WITH_PAY, // 模拟器正常支付
		XD_EMULATOR_NO_PAY

	}

	/**
	 * The numbers match the game_type field that setGameType reads from the configuration
	 * response.
	 */
	public enum XDGameType {
		XDGameTypeNormal(0),//正常类型
		XDGameTypeMoment(1),//好友类型
		XDGameTypeTapTap(2);//TapTap类型
		int value;
		private XDGameType(int value){
			this.value  =value;
		}

		public int toInt(){
			return value;
		}
	}
	/**
	 * Filled from need_bind_mobile in the configuration response; it stays 0 when that field is
	 * absent.
	 */
	public static int getNeedBindMobile() {
		return needBindMobile;
	}

	public static void setNeedBindMobile(int needBindMobile) {
		XDCore.needBindMobile = needBindMobile;
	}

}
