/*
 * Launches a separate helper app, package com.xd.wxlogin, for login or payment and hands its login
 * result to XDCore. openWXLoginApk checks that the helper is installed at versionCode 3 or higher,
 * starts it for a result and shows a progress bar. If the helper is missing or too old, it offers
 * to copy the bundled WXLogin.apk asset to the cache directory and open the system installer. The
 * host activity must forward its results to onActivityResultData, which dismisses the bar and acts
 * on the returned string. Every call shares one static Activity, which each getInstance call
 * replaces.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 微信登录工具类(主要用于调起微信登录)
 */
public class XDWxLoginUitl {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static XDWxLoginUitl instance;
	/**
	 * Read both by instance methods and by the static onActivityResultData; the constructor and
	 * every getInstance call overwrite it with the latest activity.
	 */
	private static Activity activity_;

	public static Activity getActivity_() {
		return activity_;
	}

	Handler handlerTimer = new Handler();
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				XDPlatform.dismissProgressBar();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Minimum helper versionCode; an installed helper reporting 2 still leads to the install
	 * prompt.
	 */
	private static final int wxapkVersion = 3;//微信登录apk版本号
	/**
	 * Used as the request code, and onActivityResultData also expects it back as the result code.
	 */
	private static final int WX_LOGIN_ONRESULT_CODE = 1314;//登陆标示ID
	private static final int WX_PAY_ONRESULT_CODE = 20001;//支付标示ID
	public XDWxLoginUitl(Activity activity) {
		XDWxLoginUitl.setActivity_(activity);
	}
	/**
	 * 获取指定应用的版本号
	 * @param pkgName  示例：com.xd.wxlogin
	 * @return 如果获取异常，返回0
	 */
	private int getAppVersion(String pkgName){
		// A missing package yields 0, which is below any threshold, so openWXLoginApk treats it as
		// outdated.
		PackageManager pm =getActivity_().getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(pkgName, 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * The instance is built once, but the activity argument is stored on every call, so later
	 * static calls use the most recent one.
	 */
	public static XDWxLoginUitl getInstance(Activity activity) {
		if (instance == null) {
			synchronized (XDWxLoginUitl.class) {
				instance = new XDWxLoginUitl(activity);
			}
		}
		setActivity_(activity);
		return instance;
	}

	/**
	 * Copies in 8192-byte chunks until read returns -1, and closes both streams in finally even
	 * when a write fails, so the caller must not reuse ins.
	 */
	private static void inputStreamToFile(InputStream ins, File file)
			throws IOException {
		OutputStream os = new FileOutputStream(file);
		try {
			int bytesRead = 0;
			byte[] buffer = new byte[8192];
			while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
		} finally {
			os.close();
			ins.close();
		}
	}

	private boolean isAppInstalled(String uri) {
		PackageManager pm = getActivity_().getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}
	/**
	 * Acts only when both codes equal 1314. "xd_cancel" and "xd_denied" (any case) show a toast,
	 * which is skipped if no activity is set. Any other non-empty string goes to XDCore as the
	 * login result with "app". An empty string only dismisses the bar.
	 */
	public static void onActivityResultData(int requestCode, int resultCode, Intent resultData){
		//登陆 返回会话信息
		if (resultCode == WX_LOGIN_ONRESULT_CODE && requestCode == WX_LOGIN_ONRESULT_CODE){
			XDPlatform.dismissProgressBar();
			String wxlogin_result = resultData.getStringExtra("result");
			if(wxlogin_result.equalsIgnoreCase("xd_cancel")){
				if (getActivity_() == null) {
					return;
				}
				Toast.makeText(getActivity_(), "请先授权微信登录！", Toast.LENGTH_SHORT).show();
			}else if(wxlogin_result.equalsIgnoreCase("xd_denied")){
				if (getActivity_() == null) {
					return;
				}
				Toast.makeText(getActivity_(), "微信登录被拒绝！", Toast.LENGTH_SHORT).show();
			}else if(wxlogin_result.length() > 0){
				XDCore.getInstance().wxLogin(wxlogin_result, "app");
			}
		}
	}
	public static void setActivity_(Activity activity_) {
		XDWxLoginUitl.activity_ = activity_;
	}
	
	/**
	 * type must be "login" or "pay"; anything else shows a toast and returns before the progress
	 * bar appears; params is sent only for "pay", as the "data" extra.
	 */
	public void openWXLoginApk(String type,String params,Context context){
		if (isAppInstalled("com.xd.wxlogin")&&getAppVersion("com.xd.wxlogin")>=wxapkVersion) {
			Intent intent = new Intent();
			if (type.equals("login")) {
				intent.setClassName("com.xd.wxlogin",
						"com.xd.wxlogin.MainActivity");
				getActivity_().startActivityForResult(intent, WX_LOGIN_ONRESULT_CODE);
			}else if (type.equals("pay")) {
				intent.setClassName("com.xd.wxlogin",
						"com.xd.wxlogin.PayActivity");
				intent.putExtra("data", params);

				getActivity_().startActivityForResult(intent, WX_PAY_ONRESULT_CODE);
			}else {

				Toast.makeText(activity_, "参数错误", Toast.LENGTH_SHORT).show();
				return;
			}
			// Shown on ActivityManager's current activity, which may differ from activity_.
			XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
		} else {
			XDViewCore.alert(context,
					"请先安装最新的“心动平台工具包”，是否现在安装？", "",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {

								// The copy goes to the internal cache directory, yet it is still
								// attempted only while external storage is mounted.
								if (Environment.getExternalStorageState()
										.equals(Environment.MEDIA_MOUNTED)) {

									InputStream ins = getActivity_()
											.getAssets().open("WXLogin.apk");
									File file = new File(
											getActivity_().getCacheDir(),
											"WXLogin.apk");
									// Removes any earlier copy so the installer always gets the
									// asset's current bytes.
									if (file.exists()) {
										file.delete();
									}
									inputStreamToFile(ins, file);
									String path = getActivity_().getCacheDir()
											+ "/WXLogin.apk";
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									// The authority is the package name plus ".xdfileprovider" and
									// has to match a provider declared by the host app; the read
									// grant below lets the installer open the content URI.
									intent.setDataAndType(
											FileProvider.getUriForFile(getActivity_(),
													getActivity_().getPackageName() + ".xdfileprovider", new File(path)),
											"application/vnd.android.package-archive");
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									getActivity_().startActivity(intent);

								} else {
									Toast.makeText(getActivity_(),
											"SD卡不可用！", Toast.LENGTH_SHORT)
											.show();
									return;
								}
							} catch (IOException e) {
								// A failed copy is only printed, with no message to the user.
								e.printStackTrace();
							}
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					}, "安装", "取消");
		}
	}
	

}
