/*
 * Keeps one set of third-party login credentials in the private SharedPreferences file
 * "XDthirdAccesstoken" and later asks XDLoginService to verify them. Each public setter first
 * calls cleanToken, which wipes every key, and then writes only its own provider's keys plus
 * auth_type. So after setQQOpenIdAndAccessToken("o1","a1","qq") followed by
 * setWXRefreshToken("t","wx"), only "Token" and auth_type hold values. check() then tests the
 * stored sets in a fixed order and sends the first complete one to the service. Missing and
 * cleared keys both read back as the empty string, which the validity checks treat as absent.
 */
package com.xd.sdklib.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

/**
 * 三方登录保存与检查类
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class XDthirdAccesstoken {
	private static final String PREFS_NAME = "XDthirdAccesstoken";
	private static final String TAG = "XDthirdAccesstoken";
	private static final String XD_PRE_FILENAME = "XDthirdAccessFile";
	private static final String FILEPATH = Environment.getExternalStorageDirectory().getPath() + "/zenlelix";


	/**
	 * Supplies every SharedPreferences lookup, so it must be non-null before any method runs.
	 */
	private Context context = null;

	public XDthirdAccesstoken(Context c) {
		context = c;
	}

	/**
	 * Each check helper builds a fresh XDLoginService and only forwards the stored values; any
	 * reaction to the result lives in that service.
	 */
	private void checkApple(final String token, final String auth_type) {

		final XDLoginService service = new XDLoginService();
		service.checkAppleRefreshToken(token, auth_type);

	}

	private void checkQQ(final String openId, final String accessToken, final String auth_type) {
		final XDLoginService service = new XDLoginService();
		service.checkQQOpenIdAndAccessToken(openId, accessToken,auth_type);
	}

	private void checkTapTap(final String acMacKey,final String kid, final String tokenType, final String accessToken,final String MACAlgorithm, final String auth_type){
		final XDLoginService service = new XDLoginService();
		service.checkTapTapAccessToken(acMacKey, kid, tokenType, accessToken, MACAlgorithm, auth_type);
	}

	private void checkWX(final String token, final String auth_type) {
		final XDLoginService service = new XDLoginService();
		service.checkWXRefreshToken(token, auth_type);
	}

	/**
	 * The getters default to "", so a key never written and a key reset by cleanToken look the
	 * same to callers.
	 */
	private String getAppleToken() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return prefs.getString("AppleToken", "");
	}

	private String getAuthType(){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		return prefs.getString("auth_type","");
	}

	private String getQQAccessToken() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return prefs.getString("AccessToken", "");
	}


	private String getQQOpenId() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return prefs.getString("OpenId", "");
	}
	private String getTapTapAccessToken() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return prefs.getString("TapTapAccessToken", "");
	}
	private String getTapTapKid() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return prefs.getString("TapTapKID", "");
	}
	private String getTapTapMacAlgorithm() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return prefs.getString("TapTapMacAlgorithm", "");
	}
	private String getTapTapMacKey() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return prefs.getString("TapTapMacKey", "");
	}
	private String getTapTapTokenType() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return prefs.getString("TapTapTokenType", "");
	}

	private String getToken() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return prefs.getString("Token", "");
	}

	/**
	 * Validity here means only that the stored strings are non-empty; neither expiry nor the
	 * server is consulted.
	 */
	private boolean isAppleTokenValidate() {
		return !getAppleToken().isEmpty();
	}

	private boolean isQQTokenValidate() {
		return !getQQAccessToken().isEmpty() && !getQQOpenId().isEmpty();
	}

	/**
	 * All five TapTap values must be non-empty; a single blank one makes the whole set invalid.
	 */
	private boolean isTapTapTokenValidate(){
        return !getTapTapMacKey().isEmpty() && !getTapTapKid().isEmpty() && !getTapTapTokenType().isEmpty() &&
                !getTapTapAccessToken().isEmpty() && !getTapTapMacAlgorithm().isEmpty();
    }

	private boolean isWXTokenValidate() {
		return !getToken().isEmpty();
	}

	/**
	 * The setters use commit, which writes synchronously before returning.
	 */
	private void setAppleToken(String token) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("AppleToken", token);
		editor.commit();
	}

	private void setAuthType(String authType){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("auth_type",authType);
		editor.commit();
	}

	private void setQQAccessToken(String token) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("AccessToken", token);
		editor.commit();
	}

	private void setQQOpenId(String openId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("OpenId", openId);
		editor.commit();
	}
	private void setTapTapAccessToken(String tapTapAccessToken) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TapTapAccessToken", tapTapAccessToken);
		editor.commit();
	}
	private void setTapTapKid(String tapTapKid) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TapTapKID", tapTapKid);
		editor.commit();
	}

	private void setTapTapMacAlgorithm(String tapTapMacAlgorithm) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TapTapMacAlgorithm", tapTapMacAlgorithm);
		editor.commit();
	}
	private void setTapTapMacKey(String tapTapMacKey) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TapTapMacKey", tapTapMacKey);
		editor.commit();
	}
	private void setTapTapTokenType(String tapTapTokenType) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TapTapTokenType", tapTapTokenType);
		editor.commit();
	}

	private void setWXToken(String token) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("Token", token);
		editor.commit();
	}


	/**
	 * Order is QQ, then "Token", then Apple, then TapTap; the first complete set wins. Because the
	 * setters clear everything first, normally at most one set is present. With none present,
	 * nothing is sent.
	 */
	public void check() {
		if (isQQTokenValidate()) {
			checkQQ(getQQOpenId(), getQQAccessToken(),getAuthType());
		} else if (isWXTokenValidate()) {
			checkWX(getToken(),getAuthType());
		} else if (isAppleTokenValidate()) {
			checkApple(getAppleToken(),getAuthType());
		}else if (isTapTapTokenValidate()) {
			checkTapTap(getTapTapMacKey(), getTapTapKid(), getTapTapTokenType(), getTapTapAccessToken(),
					getTapTapMacAlgorithm(), getAuthType());
		}

	}

	/**
	 * Resets all credential keys and auth_type to "" and expired_time to 0 in a single commit, so
	 * no partial state is left between providers.
	 */
	public void cleanToken(){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("Token", "");
		editor.putString("AppleToken","");
		editor.putString("OpenId","");
		editor.putString("AccessToken","");
		editor.putString("TapTapMacKey","");
		editor.putString("TapTapKID","");
		editor.putString("TapTapTokenType","");
		editor.putString("TapTapAccessToken","");
		editor.putString("TapTapMacAlgorithm","");
		editor.putString("auth_type",""); // 认证方式
		editor.putLong("expired_time",0); //token过期时间。
		editor.commit();
	}

	/**
	 * Returns 0 when the value was never set or has been cleared.
	 */
	public long getExpiredTime(){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		return prefs.getLong("expired_time",0);
	}


	/**
	 * Only the QQ, "Token" and TapTap sets count here; a stored Apple token alone makes this
	 * false.
	 */
	public boolean isTokenValidate(){
		return isQQTokenValidate() || isWXTokenValidate() || isTapTapTokenValidate();
	}

	/**
	 * Clears first, so an empty token wipes the previous credentials and stores nothing, not even
	 * authType.
	 */
	public void setAppleRefreshToken(String token,String authType) {
		cleanToken();
		if (!token.isEmpty()){
			setAppleToken(token);
			setAuthType(authType);
		}
	}

	/**
	 * Stores the given value unchanged; no unit conversion or offset from the current time is
	 * applied.
	 */
	public void setExpiredTime(long surplusTime){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("expired_time",surplusTime);
		editor.commit();
	}

	/**
	 * Both values must be non-empty; if either is empty, everything stays cleared.
	 */
	public void setQQOpenIdAndAccessToken(String openId, String accessToken,String authType) {
		cleanToken();
		if (!openId.isEmpty() && !accessToken.isEmpty()){
			setQQOpenId(openId);
			setQQAccessToken(accessToken);
			setAuthType(authType);
		}
	}

	/**
	 * TextUtils.isEmpty treats null as empty, so null arguments leave the store cleared without
	 * throwing. Unlike the other setters, authType must also be non-empty here.
	 */
	public void setTapTapMacKeyAndToken(String acMac_key,String kid, String tokenType,
										String accessToken,String MACAlgorithm, String authType) {
		cleanToken();
		if (!TextUtils.isEmpty(acMac_key) && !TextUtils.isEmpty(kid) && !TextUtils.isEmpty(tokenType) &&
				!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(MACAlgorithm) && !TextUtils.isEmpty(authType)){
			setTapTapMacKey(acMac_key);
            setTapTapKid(kid);
            setTapTapTokenType(tokenType);
            setTapTapAccessToken(accessToken);
            setTapTapMacAlgorithm(MACAlgorithm);
			setAuthType(authType);
		}
	}
	/**
	 * Same clear-then-write pattern as the Apple setter; the token is stored under "Token", the
	 * key that check() tests second.
	 */
	public void setWXRefreshToken(String token,String authType) {
		cleanToken();
		if (!token.isEmpty()){
			setWXToken(token);
			setAuthType(authType);
		}
	}

}
