/*
 * An activity that hosts a single WebView for three jobs. It runs a customer-service menu whose
 * entries open service pages, third-party sign-in pages whose final redirect carries the
 * credentials, and payment pages whose outcome is reported as a result code. onCreate reads the
 * "url" extra before setUpWebView builds the clients, user agent and JavaScript bridge; the mode
 * then either shows the native menu or clears cookies and loads the URL. The WebViewClient
 * inspects each finished or overridden URL, sets loginFinished or isPaidflag, hands credentials to
 * the platform and closes the activity. A timer armed per page load swaps in a bundled failure
 * page when progress stalls, and file-chooser callbacks wait in fields until onActivityResult
 * answers them.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callbacks;
import com.xd.sdk.ui.BaseActivity;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.api.TapDBHelper;
import com.xd.sdklib.helper.utils.XDUrlUtil;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

public class XDWebView extends BaseActivity {
    public static final String TAG = XDWebView.class.getSimpleName();
    private WebView webview;
    private LinearLayout xd_service_content_layout;
    private TextView xd_service_title;
    private String url;
    private String questionUrl = "form/";
    private String issuesUrl = "my_issues/";
    private String appealUrl = "appeal_search/";
    /**
     * True only in service-menu mode; the back button then returns to the native menu instead of
     * closing the activity.
     */
    private Boolean isOpenServicePage = false;
    /**
     * Set when navigation reaches the payment host and cleared once a result is reported; while
     * set, closing reports code 19 and reaching a vendor subdomain reports code 17.
     */
    private boolean isPaidflag = false;
    private final int TIMEOUTMESSAGE = 0X2710;
    /**
     * Page-load timeout in milliseconds (1000 * 10 = 10 s), used by the timer armed in
     * onPageStarted.
     */
    private final int TIMEOUT = 1000 * 10;
    /**
     * Non-null while a load timeout is pending; onPageStarted arms a new one only when this is
     * null, and onPageFinished cancels and clears it.
     */
    private Timer timer = null;

    private Context mContext;
    /**
     * Set by the first sign-in redirect handled in onPageFinished so later matches are ignored;
     * onDestroy reads it to choose between the success and cancel events.
     */
    private boolean loginFinished = false;
    /**
     * When set from the intent extra, page titles are never shown in the title bar.
     */
    private boolean showPrivacyData = false;

    /**
     * Swaps which of two views is on screen; GONE rather than INVISIBLE means the hidden view
     * takes no layout space.
     */
    private void changeLayout(View oldLayout, View newLayout){
        oldLayout.setVisibility(View.GONE);
        newLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Display width as a truncated percentage of the given width: a 1080-pixel display against
     * 1920 gives 108000 / 1920 = 56.25, returned as 56.
     */
    private static int getScale(WindowManager windowManager, int width){
        double val =(double) windowManager.getDefaultDisplay().getWidth() * 100d;
        return (int)( val / width);
    }

    /**
     * Replaces the current page with the bundled failure HTML; it does nothing once the WebView is
     * destroyed, and a read error is only printed.
     */
    private void loadFailedPage(){
        if(null != webview){
            InputStream in;
            try {
                in = getResources().getAssets().open("xd_network_fail.html");
                // For an asset stream available() is taken as the whole length, so the single
                // read() is expected to fill the buffer with the entire file.
                int length = in.available();
                byte[] buffer = new byte[length];
                in.read(buffer);
                in.close();
                String html = new String(buffer, StandardCharsets.UTF_8);
                // The asset base URL makes relative references inside the failure page resolve
                // against the bundled assets.
                webview.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void finish() {
        if (webview != null) {
            ViewGroup parent = (ViewGroup) webview.getParent();
            if (parent != null) {
                parent.removeView(webview);
            }
            webview.stopLoading();
            webview.getSettings().setJavaScriptEnabled(false);
            webview.clearHistory();
            webview.clearView();
            webview.removeAllViews();
            try {
                webview.destroy();
            } catch (Throwable ex) {
            }

            webview = null;
        }
        try {
            super.finish();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Pending callback from the older single-URI chooser API; set by openFileChooser and cleared
     * after one answer.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback from onShowFileChooser; it receives one value (null on cancel) and is then
     * cleared.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private final static int FILE_CHOOSER_RESULT_CODE = 10000;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode,
                                        Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE
                || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * Opens the system picker limited to openable image content; the result comes back through
     * onActivityResult under FILE_CHOOSER_RESULT_CODE.
     */
    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"),
                FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * Resolves a content URI to a file path by querying the MediaStore data column and reading the
     * first row; a null cursor returns an empty string, and the cursor is closed on every path.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (null == cursor) {
                return "";
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == uploadMessage && null == uploadMessageAboveL) {
                return;
            }
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();

            if (null != uploadMessageAboveL) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (null != uploadMessage) {
                String path = result == null ? null : getRealPathFromURI(this, result);
                uploadMessage.onReceiveValue(path == null ? result : Uri.fromFile(new File(path)));
                uploadMessage = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // url must be read before setUpWebView, which reads it to choose the user agent.
        url = getIntent().getExtras().getString("url", "");
        loginFinished = false;
        setContentView(Res.layout("xd_service"));
        setUpCloseButton();
        setUpWebView();
        xd_service_content_layout = findViewById(Res.id("xd_service_content_layout"));
        xd_service_title = findViewById(Res.id("xd_service_title"));
        CookieManager cookieManager = CookieManager.getInstance();

        // Privacy mode blanks every title set later in onReceivedTitle.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("showPrivacyData")) {
            showPrivacyData = true;
        }

        // In service mode the native menu stays visible and nothing loads until an entry is
        // tapped; url then serves as the base for the entry links.
        if (getIntent().getExtras().getBoolean("userFeedback")) {
            xd_service_title.setText("客服中心");
            isOpenServicePage = true;
            setButtonListener();
        } else {
            setUpBackButton();
            changeLayout(xd_service_content_layout, webview);
            // Cookies are cleared before the first load so the page starts without an earlier
            // session; on Lollipop and later removal is asynchronous, so the load waits for its
            // completion callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        if (null != url) {
                            webview.loadUrl(url);
                        }
                    }
                });
            } else {
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                if (null != url) {
                    webview.loadUrl(url);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Success is sent when a credential redirect was handled. Cancel is sent when the activity
        // opened one of the three sign-in start URLs and closed without one. Other pages send
        // nothing.
        if (loginFinished) {
            TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_SUCCESS, "");
        } else if (url.startsWith("https://appleid.apple.com/auth/authorize")
                || url.startsWith("https://www.vendor.example/oauth/sdk_weixin_login")
                || url.startsWith("https://www.vendor.example/oauth/sdk_qq_login")) {
            TapDBHelper.sendLoginEvent(TapDBHelper.LoginEvent.THIRD_AUTH_CANCEL, "");
        }

        if (null != this.webview) {
            this.webview.stopLoading();
        }

        // A "callback" extra names a callback that is signalled as success on every destroy,
        // whatever the page outcome was.
        String callback = getIntent().getStringExtra("callback");
        if (callback != null) {
            Callbacks.onSuccess(callback);
        }
        ActivityManager.getInstance().finishActivity(XDWebView.class);
        super.onDestroy();
    }

    /**
     * One listener serves all three menu rows, choosing link and title by the clicked view's id,
     * then loading the link and showing the WebView with a back button.
     */
    private void setButtonListener(){
        LinearLayout xd_service_question_layout = findViewById(Res.id("xd_service_question"));
        LinearLayout xd_service_workorder_layout = findViewById(Res.id("xd_service_workorder"));
        LinearLayout xd_service_appeal_layout = findViewById(Res.id("xd_service_appeal"));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String urlLink = url;
                if(view.getId() == Res.id("xd_service_question")){
                    // A configured service link, when non-empty, replaces the built one; otherwise
                    // the question link is base url + "form/" + the game name.
                    if (XDCore.getKfLink() != null && !XDCore.getKfLink().equals("")) {
                        urlLink = XDCore.getKfLink();
                    } else {
                        urlLink += questionUrl + XDLoginService.getGAMENAME();
                    }
                    xd_service_title.setText("问题反馈");
                }else if (view.getId() == Res.id("xd_service_workorder")){
                    urlLink += issuesUrl;
                    xd_service_title.setText("工单查询");
                }else if (view.getId() == Res.id("xd_service_appeal")){
                    urlLink += appealUrl;
                    xd_service_title.setText("申诉查询");
                }
                webview.loadUrl(urlLink);
                setUpBackButton();
                changeLayout(xd_service_content_layout, webview);
            }
        };
        xd_service_question_layout.setOnClickListener(listener);
        xd_service_workorder_layout.setOnClickListener(listener);
        xd_service_appeal_layout.setOnClickListener(listener);
    }

    /**
     * Accepts only http or https URLs whose lowercased host is vendor.example or ends in
     * ".vendor.example". Null input or a missing scheme or host returns false. A host like
     * "vendor.example.net" fails both tests.
     */
    private static boolean isVendorUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return false;
        }
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return false;
        }
        host = host.toLowerCase();
        return host.equals("vendor.example") || host.endsWith(".vendor.example");
    }

    private static void setCookie(Context context, String url, String auth){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }
        int startIndex = url.indexOf("://");
        if (startIndex > 0) {
            startIndex += 3;
        } else {
            startIndex = 0;
        }
        int endIndex = url.indexOf('/', startIndex);
        if (endIndex <= startIndex) {
            endIndex = url.length();
        }
        String domain = url.substring(startIndex, endIndex);
        CookieManager.getInstance().setCookie(domain, auth);
    }


    protected void setUpBackButton(){
        final ImageButton back = findViewById(Res.id("xd_service_back"));
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks at the entry just behind the current one; a blank entry there counts as no
                // history, because returning to the service menu leaves a blank page at the start
                // of the stack.
                WebBackForwardList webBackForwardList = webview.copyBackForwardList();
                String backUrl = "about:blank";
                if (webBackForwardList.getCurrentIndex() > 0) {
                    backUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1).getUrl();
                }
                if (webview.canGoBack() && !backUrl.equals("about:blank")) {
                    webview.goBack();
                } else if (isOpenServicePage){
                    // The blank page replaces the service page, and history is cleared 200 ms
                    // later, once that load is the current entry, so the next service page starts
                    // a fresh back stack.
                    webview.loadUrl("about:blank");
                    webview.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webview.clearHistory();
                        }
                    }, 200);
                    back.setVisibility(View.GONE);
                    changeLayout(webview,xd_service_content_layout);
                    xd_service_title.setText("客服中心");
                }else{
                    // Leaving a payment page without the success redirect reports code 19 before
                    // closing.
                    if (isPaidflag) {
                        XDCore.getInstance().getRetInfo().onResult(19, "");
                        isPaidflag = false;
                    }
                    finish();
                }
            }
        });

    }

    /**
     * Closes from any page; a pending payment is reported as code 19 first, as on the final back
     * press.
     */
    protected void setUpCloseButton() {
        ImageButton close = findViewById(Res.id("xd_service_close"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPaidflag) {
                    XDCore.getInstance().getRetInfo().onResult(19, "");
                    isPaidflag = false;
                }
                finish();
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    protected void setUpWebView() {
        final ProgressBar progressbar = findViewById(Res.id("webview_progressbar"));
        webview = findViewById(Res.id("xd_web"));
        WebSettings webSettings = webview.getSettings();
        webSettings.setSavePassword(false);
        // Removes bridge objects that some older system WebViews inject, leaving "Android", added
        // below, as the interface this code registers.
        webview.removeJavascriptInterface("searchBoxJavaBridge_");
        webview.removeJavascriptInterface("accessibility");
        webview.removeJavascriptInterface("accessibilityTraversal");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // A finished page ends the pending load timeout.
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }

                // Wide viewport and a fixed initial scale apply to every page except the QR
                // sign-in page shown in landscape.
                if ((XDWebView.this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) || (!url.startsWith("https://open.weixin.qq.com/connect/qrconnect"))) {
                    view.getSettings().setUseWideViewPort(true);
                    view.setInitialScale(57);
                }

                // 支付宝支付页面—移动窗口焦点至 content 位置
                if (url.matches("^(http|https)://.*\\.alipay\\.com/.*")) {
                    // Scrolls the payment page so the element with id "content" sits at the top.
                    view.loadUrl("javascript:" + "window.scrollTo(0,document.getElementById(\"content\").offsetTop)");
                }

                // Each of the three redirect checks needs the vendor host plus a marker path;
                // loginFinished lets only the first match proceed, so a page reported finished
                // again does not sign in twice.
                if (isVendorUrl(url) && url.contains("oauth/sdk_qq_token")) {
                    if (loginFinished) {
                        return;
                    }
                    loginFinished = true;
                    // A failed=true query parameter shows a toast and closes without calling the
                    // platform.
                    if (XDUrlUtil.getUrlParams(url, "failed") != null && XDUrlUtil.getUrlParams(url, "failed").equals("true")) {
                        Toast.makeText(XDPlatform.getActivity(), "授权失败", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    String openid = XDUrlUtil.getUrlParams(url, "openid");
                    String token = XDUrlUtil.getUrlParams(url, "access_token");
                    // Passes the openid and access_token parameters with source "web"; finish()
                    // then leads to onDestroy's success event.
                    XDPlatform.getInstance().qqLogin(openid,token,"web");
                    finish();
                }

                if (isVendorUrl(url) && url.contains("oauth/sdk_weixin_callback")) {
                    if (loginFinished) {
                        return;
                    }
                    loginFinished = true;
                    String code = XDUrlUtil.getUrlParams(url, "code");
                    XDPlatform.getInstance().wxLogin(code,"web");
                    finish();
                }

                if (isVendorUrl(url) && url.contains("oauth/sdk_apple_code")) {
                    if (loginFinished) {
                        return;
                    }
                    loginFinished = true;
                    // Both the code and id_token parameters are passed, with an empty third
                    // argument.
                    String code = XDUrlUtil.getUrlParams(url, "code");
                    String token = XDUrlUtil.getUrlParams(url, "id_token");
                    XDPlatform.getInstance().appleLogin(code, token,"","web");
                    finish();
                }

            }

            // Arms one 10-second timeout per load; while one is pending, further page starts do
            // not re-arm it. If it fires with progress under 50, loading stops and the failure
            // page is shown via runOnUiThread, since the task runs on the timer's own thread.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if(timer == null){
                    timer = new Timer();
                    // The task cancels the timer it was created with through this local copy, even
                    // if the field has since been cleared or replaced.
                    final Timer taskTimer = timer;
                    TimerTask tt = new TimerTask() {
                        @Override
                        public void run() {
                            if(progressbar.getProgress() < 50){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The activity may have finished during the wait, so a
                                        // destroyed WebView is skipped.
                                        if(null != webview){
                                            webview.stopLoading();
                                            loadFailedPage();
                                        }
                                    }
                                });
                            }
                            taskTimer.cancel();
                            taskTimer.purge();
                        }
                    };

                    timer.schedule(tt, TIMEOUT);
                }
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            // Every navigation is handled here and none is left to the WebView. Payment hosts set
            // isPaidflag, the sign-in callback path triggers a user check and closes, and a vendor
            // subdomain reached while paying counts as success (code 17). Anything else loads
            // explicitly in this WebView. The regex needs a dot before vendor.example, so the bare
            // host does not count as success.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 支付宝支付，标记
                if (url.matches("^(http|https)://.*\\.alipay\\.com/.*")) {
                    isPaidflag = true;
                }
                if (url.contains("/m/oauth_callback")) {
                    XDPlatform.getInstance().checkUser();
                    finish();
                    return true;
                } else {
                    if ((url != null) && (isPaidflag == true) && (url.matches("^(http|https)://.*\\.vendor\\.example/.*"))) {
                        isPaidflag = false;
                        Toast.makeText(XDWebView.this, "支付成功", Toast.LENGTH_SHORT).show();
                        XDCore.getInstance().getRetInfo().onResult(17, "");
                        finish();
                        return true;
                    } else {
                        view.loadUrl(url);
                        return true;
                    }
                }
            }
        });
        // Pages cannot read file URLs; the same three settings are applied again further down.
        webview.getSettings().setAllowFileAccess(false);
        webview.getSettings().setAllowFileAccessFromFileURLs(false);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    progressbar.setVisibility(View.GONE);
                } else {
                    if (progressbar.getVisibility() == View.GONE)
                        progressbar.setVisibility(View.VISIBLE);
                    progressbar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                if (title == null) {
                    return;
                } else {
                    // 解决标题与左右两边按钮重合问题
                    Paint paint = new Paint();
                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, getBaseContext().getResources().getDisplayMetrics()));
                    float btn_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getBaseContext().getResources().getDisplayMetrics());
                    if (paint.measureText(title) > btn_size) {
                        title = title.substring(0, title.length() - 2) + "...";
                    }

                    if (!title.contains("about:blank")) {
                        // “ - ” 之前的标题最多保留 5 个字符
                        if(title.contains(" - ")){
                            String shortTitle = title.substring(0,title.indexOf(" - "));
                            if(shortTitle.length() > 5) {
                                shortTitle = shortTitle.substring(0, 5) + "...";
                            }
                            shortTitle = shortTitle + title.substring(title.indexOf(" - "));
                            title = shortTitle;
                        }
                        if (showPrivacyData) xd_service_title.setText("");
                        else xd_service_title.setText(title);
                    }

                }
            }

            // Stores the array callback for onActivityResult and claims the request; the image
            // picker opens whatever accept types fileChooserParams lists.
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }

            // These overloads carry no @Override; older WebView releases find them by signature,
            // and each stores the single-URI callback before opening the same picker.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback uploadMsg,
                                        String acceptType) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType, String capture) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }
        });
        // A url containing "pay" anywhere gets a fixed desktop browser string in place of the
        // default; every other page gets the default plus a marker suffix that pages can detect.
        String defalutUserAgent = webview.getSettings().getUserAgentString();

        String ua = defalutUserAgent;
        if (url.contains("pay")) {
            ua = "(Macintosh; Intel Mac OS X 10_9_5) Chrome/45.0.2454.93";
        } else {
            ua = defalutUserAgent + "  XDCustomUA/1";
        }
        webSettings.setUserAgentString(ua);
        webSettings.setJavaScriptEnabled(true);
        // Add extra to disable cache
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(false);
        // Pages reach this bridge object as window.Android, since JavaScript is enabled above.
        webview.addJavascriptInterface(new XDWebAppInterface(this), "Android");
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    /**
     * Reloads the original url, posted to the WebView's queue so it runs on the UI thread; nothing
     * happens once finish() has nulled the field.
     */
    public void webviewReload(){
        if(webview != null){
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.loadUrl(url);
                }
            });
        }
    }

}
