/*
 * Implements a base dialog that shows SDK screens in a fixed-size, scaled window with a
 * transparent background, swapping one inflated layout at a time into an inner frame and
 * optionally sliding it in, with a stack that pairs back animations with earlier forward ones.
 * Subclasses call setView to change screens and the setUp helpers to wire buttons and an embedded
 * WebView. Button and web handlers dismiss the dialog and report an integer code through XDCore's
 * result callback, often after reading and resetting XDPlatform flags. Static helpers open URLs in
 * a separate web activity or the system browser, each URL first passing through
 * XDLoginService.getAutoLoginUrlWithRedirect, and show alerts on the current activity. isLandscape
 * is static, so every instance sees the orientation passed to the most recent constructor.
 */
package com.xd.sdklib.helper;

import android.R;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callback;
import com.xd.sdk.Callbacks;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDAlert;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.utils.DensityUtil;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.util.Stack;

import org.json.JSONObject;

public abstract class XDViewCore extends Dialog implements XDViewIF {
	public Context context_;
	protected FrameLayout layout;
	protected FrameLayout layoutall;
	protected LayoutInflater mInflater;
	/**
	 * Holds one placeholder entry per PUSH navigation; only its size matters, so a POP animates
	 * only while an earlier PUSH is still recorded. dismiss clears it.
	 */
	protected Stack <R.integer> animStack;
	/**
	 * Read by getXDWindowSize to pick the dialog's dp size; set by goonInit on every construction.
	 */
	protected static Boolean isLandscape = false;
	protected DisplayMetrics screenSize;
	protected Activity containerActivity;
	protected float scale ;

	@SuppressLint("InflateParams")
	public XDViewCore(Context context) {
		super(context, Res.style("dialog"));
		// Both constructors run the same window setup; this one uses portrait sizing.
		this.goonInit(context, false);
	}

	@SuppressLint("InflateParams")
	public XDViewCore(Context context, Boolean landscape) {
		super(context, Res.style("dialog"));
		this.goonInit(context, landscape);
	}

	/**
	 * Compares references, so a different Context object counts as changed even if it wraps the
	 * same activity.
	 */
	public boolean isContextChanged(Context context) {
		if (context_ != context) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Finishes the host activity by class through ActivityManager rather than through
	 * containerActivity.
	 */
	protected void finishContainerActivity(){
		ActivityManager.getInstance().finishActivity(XDViewActivity.class);
	}
	/**
	 * All openWebView overloads end in the private three-argument form; the URL-only and callback
	 * forms start the activity from XDPlatform._context.
	 */
	protected static void openWebView(String url){
		openWebView(url,XDPlatform._context);
	}
	protected static void openWebView(String url,final Context context){
		openWebView(context, url,null);
	}
	protected static void openWebView(String url,Callback callback){
		openWebView(XDPlatform._context, url,callback);
	}

	public static void openReport(String url) {
		url = XDLoginService.getAutoLoginUrlWithRedirect(url);
		Intent intent = new Intent(XDPlatform._context, XDWebView.class);
		intent.putExtra("url", url);
		XDPlatform._context.startActivity(intent);
	}
	/**
	 * Same as openReport except for the userFeedback extra, which the web activity can read to
	 * adjust its page.
	 */
	protected static void openService(String url) {
		url = XDLoginService.getAutoLoginUrlWithRedirect(url);
		Intent intent = new Intent(XDPlatform._context, XDWebView.class);
		intent.putExtra("url", url);
		intent.putExtra("userFeedback", true);
		XDPlatform._context.startActivity(intent);
	}
	/**
	 * Switches this dialog to the web layout with a cancel-reporting back button, then opens the
	 * payment page in the separate web activity; the combined URL passes through
	 * getAutoLoginUrlWithRedirect again inside openWebView.
	 */
	public void gotoAlipayQRcode(String orderParams){
		String url = "https://www.shop.example/orders/pay/";
		url = XDLoginService.getAutoLoginUrlWithRedirect(url);
		setView(Res.layout("web"));
		setUpAlipayBackButton();
		openWebView(url+orderParams);
	}

	/**
	 * Hands the URL to whatever app handles ACTION_VIEW, so the page opens outside the SDK.
	 */
	protected static void openBroser(String url) {
		url = XDLoginService.getAutoLoginUrlWithRedirect(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		XDPlatform._context.startActivity(intent);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a press outside the focused EditText the keyboard is hidden, and the event is
		// consumed only when hiding succeeded, so that first tap does not reach the view under it.
		if (ev.getAction()==MotionEvent.ACTION_DOWN){
			View v = getCurrentFocus();
			if(isShouldHideInput(v,ev)){
				if(hideInputMethod(this.context_,v)){
					return true;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	/**
	 * v must be non-null; dispatchTouchEvent calls this only after isShouldHideInput has confirmed
	 * an EditText. The result is hideSoftInputFromWindow's, which is false when no keyboard was
	 * shown.
	 */
	public static Boolean hideInputMethod(Context context,View v){
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm !=null)
			return imm.hideSoftInputFromWindow(v.getWindowToken(),0);
		return false;
	}
	/**
	 * Bounds are strict, so a touch exactly on an edge counts as outside. Example: an EditText at
	 * (10,100) sized 200x40 gives false for a touch at (50,120) and true for (50,200); null or a
	 * non-EditText focus gives false.
	 */
	public static boolean isShouldHideInput(View v,MotionEvent event){
		if(v != null && (v instanceof EditText)){
			int leftTop[] = {0,0};
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom){
				return false;
			}else{
				return true;
			}
		}
		return false;
	}
	private static void openWebView(Context context, String url,Callback callback) {
		url = XDLoginService.getAutoLoginUrlWithRedirect(url);
		Intent intent = new Intent(XDPlatform._context, XDWebView.class);
		intent.putExtra("url", url);
		// Only the value returned by Callbacks.register goes into the intent, so the web activity
		// must look the callback up through Callbacks.
		if(callback!=null)
			intent.putExtra("callback", Callbacks.register(callback));
		// The intent targets XDWebView using XDPlatform._context, but it is started from the
		// context passed in.
		context.startActivity(intent);
	}

	/**
	 * The back button on the payment layout cancels: it dismisses, shows a toast and reports code
	 * 19.
	 */
	protected void setUpAlipayBackButton() {
		ImageButton imageButton = (ImageButton) XDViewCore.this
				.findViewById(Res.id("back"));
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				XDViewCore.this.dismiss();
				Toast.makeText(XDViewCore.this.context_, "支付取消", Toast.LENGTH_SHORT).show();
				XDCore.getInstance().getRetInfo().onResult(19, "");
			}
		});
	}

	protected void setUpCloseButton() {
		ImageButton imageButton = (ImageButton) XDViewCore.this
				.findViewById(Res.id("close"));
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getId() == Res.id("close") ){
					Integer ret = null;
					// UserCenter: reports 10 if isNeedCallback is set; otherwise it sets the flag
					// and reports 2.
					if(v.getTag().equals("UserCenter")){
						if(XDPlatform.isNeedCallback)
							ret = 10;
						else {
							XDPlatform.isNeedCallback = true;
							ret = 2;
						}
					}else if(v.getTag().equals("Login")){
						// Login while binding: clears isBinding, then reports 2 (setting
						// isNeedCallback) if that flag was off, else 27 when isNeedBindCallback is
						// set and 10 otherwise. Login without binding reports 5.
						if(XDPlatform.isBinding){
							XDPlatform.isBinding = false;
							if (!XDPlatform.isNeedCallback){
								XDPlatform.isNeedCallback = true;
								ret = 2;
							}else{
								if(XDPlatform.isNeedBindCallback)
									ret = 27;
								else
									ret = 10;
							}
						}else
							ret = 5;
						// isNeedBindCallback is reset for every Login close, whatever code was
						// chosen.
						XDPlatform.isNeedBindCallback = false;
					}else if("Register".equals(v.getTag())){
						if(XDPlatform.isBinding)
							XDPlatform.isBinding = false;
						else
							ret = 5;
						if (!XDPlatform.isNeedCallback){
							XDPlatform.isNeedCallback = true;
							ret = 2;
						}
					}
					// Dismissal and finishing the host activity happen for every tag and before
					// the result is delivered.
					XDViewCore.this.dismiss();
					XDViewCore.this.finishContainerActivity();
					if(ret != null)
						XDCore.getInstance().getRetInfo().onResult(ret, "");
				}
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void setUpWebView(String url) {
		final ProgressBar progressbar = (ProgressBar) findViewById(Res.id("webview_progressbar"));
		WebView webview = (WebView) this.findViewById(Res.id("web"));
		WebSettings webSettings = webview.getSettings();
		// For emulator payments a fixed user agent string replaces the WebView default.
		if(XDCore.isEmulatorPay()){
			webSettings.setUserAgentString("(Macintosh; Intel Mac OS X 10_9_5) Chrome/45.0.2454.93");
		}

		// 移除系统注册的不必要的接口，避免安全漏洞
		webview.removeJavascriptInterface("searchBoxJavaBridge_");
		webview.removeJavascriptInterface("accessibility");
		webview.removeJavascriptInterface("accessibilityTraversal");

		webview.setWebViewClient(new WebViewClient() {
			// Set when navigation passes through an alipay.com host; the next navigation to the
			// shop host while set is treated as a finished payment.
			private boolean isPaidflag = false;
			@Override
			public void doUpdateVisitedHistory(WebView view, String url,
					boolean isReload) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				view.setInitialScale(57);
				// On alipay.com pages, scrolls to the element with id content once the page has
				// loaded.
				if(url.matches("^(http|https)://.*\\.alipay\\.com/.*")){
					view.loadUrl("javascript:window.scrollTo(0,document.getElementById(\"content\").offsetTop)");
				}
				// Reaching the Weixin callback page makes XDPlatform re-check the user, as
				// /m/oauth_callback does during navigation.
				if(url.contains("oauth/weixin_callback")){
					XDPlatform.getInstance().checkUser();
				}
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.matches("^(http|https)://.*\\.alipay\\.com/.*")){
					isPaidflag = true;
				}
				// 相对地址
				if(url.contains("/m/oauth_callback")){
					// The OAuth callback URL itself is never loaded here, since this branch
					// returns true without loadUrl.
					XDPlatform.getInstance().checkUser();
				}else{
					if(isPaidflag && url.matches("^(http|https)://.*\\.shop\\.example/.*")){
						isPaidflag = false;
						XDViewCore.this.dismiss();
						Toast.makeText(XDViewCore.this.context_, "支付成功", Toast.LENGTH_SHORT).show();
						XDCore.getInstance().getRetInfo().onResult(17, "");
					}else {
						view.loadUrl(url);
					}
				}
				// Returning true stops the WebView loading on its own, so every URL not
				// intercepted is loaded explicitly above. Example: an alipay.com URL sets the flag
				// and loads; a following shop URL dismisses, toasts, reports 17 and is not loaded.
				return true;
			}
		});
		webview.setWebChromeClient(new WebChromeClient() {

			// Hidden at 100; any lower value, such as a new page starting at 10, shows the bar
			// again and updates it.
			public void onProgressChanged(WebView view, int newProgress) {
				if (progressbar != null) {
					if (newProgress == 100) {
						progressbar.setVisibility(View.GONE);
					} else {
						if (progressbar.getVisibility() == View.GONE)
							progressbar.setVisibility(View.VISIBLE);
						progressbar.setProgress(newProgress);
					}

				}
				super.onProgressChanged(view, newProgress);
			}
		});
		
		webSettings.setJavaScriptEnabled(true);
		// No cache and no file access: pages always come from the network and cannot read local
		// files.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		webSettings.setLoadWithOverviewMode(true); // 缩小内容以适应屏幕宽度

		webSettings.setUseWideViewPort(true);  // 启用支持 viewport

		webSettings.setAllowFileAccess(false);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);

		// Android 5.0起需手动允许第三方Cookie
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
		}

		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.loadUrl(url);
	}

	protected void setUpBackButton(final Boolean isFromBindView) {
		ImageButton backbutton = (ImageButton) XDViewCore.this
				.findViewById(Res.id("back"));
		// The back button may be hidden in the layout, so it is made visible before use.
		backbutton.setVisibility(View.VISIBLE);
		backbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// POP makes setView play the left slide if a PUSH is still recorded.
				if(isFromBindView)
					XDViewCore.this.showBind(AnimationEnum.POP,true);
				else {
					XDViewCore.this.showLogin(AnimationEnum.POP);
				}
			}
		});
	}


	/**
	 * Empty fields only take focus, with no alert, unlike the register forms.
	 */
	protected void submitLogin(final EditText username,
			final EditText password) {
		if (username.getText().toString().length() <= 0) {
			username.requestFocus();
		} else if (password.getText().toString().length() <= 0) {
			password.requestFocus();
		} else {
			XDLoginService.loginWithUsername(username.getText()
					.toString(), password.getText().toString());
		}
	}

	/**
	 * 提交注册信息
	 * @param username
	 * @param password
	 * @param confirm
	 */
	protected void submitRegister(final EditText username,final EditText password, final EditText confirm) {
		// Checks run in order and stop at the first failure with an alert and focus: username,
		// password, confirmation, password length of at least 6, then an exact match. Example:
		// password "abc12" gets the length alert even if confirmation matches.
		if (username.getText().toString().length() <= 0) {
			alert("用户名不能为空");
			username.requestFocus();
		}else{
			if (password.getText().toString().length() <= 0) {
				alert("密码不能为空");
				password.requestFocus();
			}else{
				if (confirm.getText().toString().length() <= 0) {
					alert("确认密码不能为空");
					confirm.requestFocus();
				}else{
					if(password.getText().toString().length() >= 6){
						if(confirm.getText().toString().contentEquals(password.getText().toString())){
							XDLoginService.register(username.getText().toString(), password.getText().toString(),confirm.getText().toString());
						}else{
							XDViewCore.alert("确认密码不相同");
							confirm.requestFocus();
						}
					}else{
						XDViewCore.alert("密码至少6位");
						password.requestFocus();
					}
				}
			}
		}
	}
	/**
	 * Same order as the three-field form, with phone and SMS code required after the length check;
	 * nickname falls back to the field's hint text when left empty.
	 */
	protected void submitRegister(final EditText username,final EditText password, final EditText nickName,final EditText phoneNum,final EditText msgCode) {
		if (username.getText().length() <= 0) {
			alert("用户名不能为空");
			username.requestFocus();
		}else{
			if (password.getText().length() <= 0) {
				alert("密码不能为空");
				password.requestFocus();
			}else{
				if(password.getText().length() >= 6){
					if(phoneNum.getText().length() <= 0){
						alert("请输入手机号码");
						phoneNum.requestFocus();
					}else if(msgCode.getText().length() <= 0){
						alert("请输入短信验证码");
						msgCode.requestFocus();
					}else{
						String nickname = nickName.getText().toString();
						if(nickname.length() <=0)
							nickname = nickName.getHint().toString();
						XDLoginService.register(username.getText().toString(), password.getText().toString(),nickname,phoneNum.getText().toString(),msgCode.getText().toString());
					}
				}else{
					alert("密码至少6位");
					password.requestFocus();
				}
			}
		}

	}
	protected void submitTwoAuth(final TextView textCode) {
		CharSequence code = textCode.getText();
		// An empty code stops here, before any request or progress handling.
		if (TextUtils.isEmpty(code)) {
			alert("请输入验证码");
			return;
		}

		XDLoginService.loginWithCode(code.toString(), new JsonHttpResponseHandler() {
			// Set only for an error response without needCaptcha whose message mentions the
			// verification code; onFinish then clears the field so the user types a new code.
			private boolean keep;

			@Override
			public void onFail(int requestcode, String result) {
				XDPlatform.dismissProgressBar();
				Toast.makeText(XDPlatform._context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				if (keep && textCode != null) {
					textCode.setText(null);
				}
			}

			@Override

			public void onSuccess(JSONObject response) {
				if (!response.has("error")) {
				} else {
					if (!response.optBoolean("needCaptcha")) {
						String error = response.optString("error");
						keep = (error != null)
								&& (error.contains("验证码"));
					}
				}
			}

			@Override
			public void onFail(int requestcode, JSONObject response) {
				XDPlatform.dismissProgressBar();
				Toast.makeText(XDPlatform._context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * Shows a standalone AlertDialog on context_ whose only button closes that alert; this dialog
	 * stays as it is.
	 */
	public void payFail(){
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context_);
		builder.setMessage("充值失败，请重试");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	public void paySuccess(){
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context_);
		builder.setMessage("充值成功！");
		builder.setTitle("恭喜您");
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	public void setContainerActivity(Activity act) {
		this.containerActivity = act;
	}

	// 隐藏导航栏（沉浸式）
	@TargetApi(11)
	public void hideNavigationBar() {
		// Runs only from KitKat; sticky immersive mode lets a swipe reveal the bars briefly before
		// they hide again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			getWindow().setAttributes(params);
		}
	}

	/**
	 * Mutates and returns the same object. Uses XDPlatform.getLandscape, not isLandscape, and
	 * swaps so width is the larger side: 1080x1920 becomes 1920x1080.
	 */
	private static DisplayMetrics setScreenSize(DisplayMetrics screenSize) {
		if (XDPlatform.getLandscape()) {
			if (screenSize.widthPixels < screenSize.heightPixels) {
				int temp = screenSize.widthPixels;
				screenSize.widthPixels = screenSize.heightPixels;
				screenSize.heightPixels = temp;
			}
		}
		return screenSize;
	}

	/**
	 * The cast needs an Activity context; any other Context type throws ClassCastException.
	 */
	protected static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		return dm;
	}

	public static DisplayMetrics getScreenSize() {
		DisplayMetrics dm = getDisplayMetrics(XDPlatform._context);
		return setScreenSize(dm);
	}

	/**
	 * Sizes are in dp, converted to pixels and scaled in goonInit; a new object is returned each
	 * call.
	 */
	public static DisplayMetrics getXDWindowSize() {
		DisplayMetrics window = new DisplayMetrics();
		if (isLandscape) {
			window.widthPixels = 360;
			window.heightPixels = 260;
		} else {
			window.widthPixels = 290;
			window.heightPixels = 330;
		}
		return window;
	}

	public static float getTransformScale() {
		DisplayMetrics metric = getDisplayMetrics(XDPlatform._context);
		return isPad(metric) ? 1.3F : 1.0F;
	}

	/**
	 * Diagonal in inches from pixel size over densityDpi. Example: 1200x1920 at 240 dpi gives
	 * 2264/240 ≈ 9.4, a pad; 1080x1920 at 480 dpi gives ≈ 4.6.
	 */
	public static boolean isPad(DisplayMetrics metric) {
		double PHONE_SIZE = 7.0D;
		double width = metric.widthPixels;
		double height = metric.heightPixels;
		double dpi = metric.densityDpi;
		double screenInches = Math.sqrt(Math.pow(width, 2.0D)
				+ Math.pow(height, 2.0D))
				/ dpi;

		return (screenInches > PHONE_SIZE ? true : false);
	}

	/**
	 * PUSH records an entry and slides in from the right; POP with entries slides from the left.
	 * Any other case passes null, which clears an animation left from a previous call.
	 */
	protected void setView(int layoutId, AnimationEnum type) {
		layout.removeAllViews();
		layout.addView(mInflater.inflate(layoutId, null));
		Animation mAnima = null;
		if (type == AnimationEnum.PUSH) {
			animStack.push(new R.integer());
			mAnima = AnimationUtils.loadAnimation(context_,
					Res.anim("animation_from_right_slide"));
		} else if (type == AnimationEnum.POP && !animStack.isEmpty()) {
			animStack.pop();
			mAnima = AnimationUtils.loadAnimation(context_,
					Res.anim("animation_from_left_slide"));
		}
		layout.setAnimation(mAnima);
	}

	/**
	 * Replaces the content without touching animStack or animating.
	 */
	protected void setView(int layoutId) {
		layout.removeAllViews();
		layout.addView(mInflater.inflate(layoutId, null));
	}

	protected void setView(View view) {
		layout.removeAllViews();
		layout.addView(view);
	}

	public void show(int layoutId) {
		this.setView(layoutId);
		this.show();
	}

	@SuppressLint("NewApi")
	private void goonInit(Context context, Boolean landscape) {
		this.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		this.animStack = new Stack<R.integer>();
		XDViewCore.isLandscape = landscape;
		// Screen size comes from the constructor's context here, while getTransformScale below
		// reads XDPlatform._context.
		screenSize = setScreenSize(getDisplayMetrics(context));
		this.context_ = context;
		mInflater = (LayoutInflater) this.context_
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutall = (FrameLayout) mInflater.inflate(Res.layout("dialoglayout"),
				null);
		layout = (FrameLayout) layoutall.findViewById(Res.id("dialoglayout"));

		setContentView(layoutall);// 设置默认视图
		float scale;
		try {
			// getTransformScale throws NullPointerException when XDPlatform._context is null; the
			// dialog then falls back to a 0.67 scale.
			scale = getTransformScale();
		}catch (NullPointerException e){
			e.printStackTrace();
			scale = 0.67f;
		}

		layout.setScaleX(scale);
		layout.setScaleY(scale);

		android.view.WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值

		// The window is the dp size converted to pixels, times scale: if 330 dp converts to 660 px
		// and scale is 1.3, height is 858.
		p.height = (int) (DensityUtil.dp2px(context_,
				getXDWindowSize().heightPixels) * scale);

		p.width = (int) (DensityUtil.dp2px(context_,
				getXDWindowSize().widthPixels) * scale);

		p.dimAmount = 0.3f;
		getWindow().setAttributes(p); // 设置生效
		// FLAG_SECURE keeps the window out of screenshots and non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		// When the scaled window overflows the screen on its short side, the content is scrolled
		// by half the overflow to keep its middle visible: 858 px against 720 px scrolls by 69.
		if (isLandscape) {
			if (DensityUtil.dp2px(context_,
					getXDWindowSize().heightPixels) * scale  > screenSize.heightPixels) {

				float heightDelta = (DensityUtil.dp2px(context_,
						getXDWindowSize().heightPixels*scale) - screenSize.heightPixels) / 2f;
				layoutall.scrollTo(0, (int) heightDelta);
			}

		} else {
			if (DensityUtil.dp2px(context_,
					getXDWindowSize().widthPixels* scale) > screenSize.widthPixels) {
				float widthDelta = (DensityUtil.dp2px(context_,
						getXDWindowSize().widthPixels*scale) - screenSize.widthPixels) / 2f;
				layoutall.scrollTo((int) widthDelta, 0);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Left empty so the back key never closes the dialog; screens close through their own buttons.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void show() {
		// Guards against showing an already visible dialog, which show(int) relies on when
		// swapping layouts.
		if (!isShowing())
			super.show();
	}

	@Override
	public void dismiss() {
		// Clearing the stack means a reused dialog starts with no pending back animation.
		super.dismiss();
		if (animStack != null)
			animStack.clear();
	}

	public static void alert(Context context, CharSequence message) {
		alert(context, message, (View.OnClickListener) null);
	}

	public static void alert(Context context, CharSequence message, View.OnClickListener cb) {
		// The message is cast to String, so any other CharSequence type throws ClassCastException.
		XDAlert.alert(context, (String) message, "确定", cb);
	}

	public static void alert(Context context, CharSequence message,
							 CharSequence title, View.OnClickListener cb1, View.OnClickListener cb2,
							 String btn1, String btn2) {
		XDAlert.alert(context, (String) message, btn1, btn2, cb1, cb2, false);
	}

	public static void alert(CharSequence message) {
		alert(message, (View.OnClickListener) null);
	}

	/**
	 * Forms without a context show the alert on ActivityManager's current activity.
	 */
	public static void alert(CharSequence message, View.OnClickListener cb) {
		XDAlert.alert(ActivityManager.getInstance().currentActivity(),
				(String) message, "确定", cb);
	}

	public static void alert(CharSequence message,
							 CharSequence title, View.OnClickListener cb1, View.OnClickListener cb2,
							 String btn1, String btn2) {
		alert(ActivityManager.getInstance().currentActivity(),message,title,cb1,cb2,btn1,btn2);
	}

	public static void alert(CharSequence message, boolean centerButton,
							 View.OnClickListener cb) {
		XDAlert.alert(ActivityManager.getInstance().currentActivity(),
				(String) message, "确定", cb, centerButton);
	}

	/**
	 * Static, so it closes the SDK's root dialog and its host activity without needing an
	 * instance.
	 */
	public static void close() {
		XDPlatform.getInstance().closeRootDialog();
		ActivityManager.getInstance().finishActivity(XDViewActivity.class);
	}

	/**
	 * The result is the pixel value rounded to the nearest. For example, 100 dp at density 3
	 * gives (int) (300 + 0.5) = 300.
	 */
	public static int dip2px(Integer dpValue) {
		// Density comes from XDPlatform._context, not from the dialog's own context.
		float density= XDPlatform._context.getResources().getDisplayMetrics().density;

		return (int) (dpValue*density+0.5f);
	}
}
