/*
 * Shows a remote web page in a WebView and links it to native code through a JavaScript bridge.
 * onCreateView reads the launch arguments that choose the layout and the base URL. onViewCreated
 * then wires the buttons, registers the bridge handlers through initWebView, registers a battery
 * and connectivity receiver, sets the user agent and loads the start page. Bridge calls that
 * change the screen post message codes to ForumHandler, which toggles views, clears cache and
 * cookies, and reports keyboard state back to the page. Results from file pickers, child web view
 * activities and login flows all return through onActivityResult. onDestroy expects onViewCreated
 * to have run, because it undoes the receiver and handler set up there.
 */
package com.taptap.forum.forum;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.taptap.forum.ForumUtils;
import com.taptap.forum.KeyboardStatusDetector;
import com.taptap.forum.LoginManagerProxy;
import com.taptap.forum.TapTapActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumFragment extends Fragment {

    /**
     * Request codes that onActivityResult uses to route results. A result with any other request
     * code is handed to the login proxy.
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 10000;
    private final static int OPEN_WEB_VIEW_FRAGMENT_REQUEST_CODE = 10001;

    /**
     * Values for Message.what that are handled by ForumHandler. Bridge handlers and the keyboard
     * listener post these codes instead of touching views directly, so every view change runs on
     * the looper of the thread that built the handler in onViewCreated.
     */
    private final static int HIDE_CLOSE = 16;
    private final static int SHOW_CLOSE = 17;
    private final static int HIDE_ACTION_SHEET_BUTTON = 18;
    private final static int SHOW_ACTION_SHEET_BUTTON = 19;
    private final static int HIDE_LOADING = 20;
    private final static int SHOW_LOADING = 21;
    private final static int CLEAR_CACHE = 32;
    private final static int KEYBOARD_OPEN = 48;
    private final static int KEYBOARD_CLOSE = 49;

    private LoginManagerProxy mLoginManagerProxy;
    /**
     * When true, back() and the back button return to lastInnerAppUrl instead of using history,
     * and onConfigurationChanged pushes the WebView down to make room for the back button.
     */
    private boolean isLoggingIn = false;
    /**
     * Page that back navigation reloads. A null or empty value means back() falls through to
     * WebView history, and the back button does nothing.
     */
    private String lastInnerAppUrl = "";
    /**
     * Last link captured by the popup window in onCreateWindow. openBrowser opens this value, not
     * the bridge message, when the page asks for the external browser.
     */
    private String clickUrl;
    private String app_id = "";
    private String uri = "";
    private String site;
    private String baseUrl;
    private int orientation;
    private Locale locale;
    /**
     * True only when the "type" argument equals "common_webview". openWebView always launches
     * children with that type, so child pages get the plain webview layout.
     */
    private boolean isCommonWebview;

    private JavaScriptBridgeWebView mWebView;
    private FrameLayout root;
    private RelativeLayout forum;
    private ImageButton close;
    private ImageButton back;
    private ImageButton other;
    private ProgressBar loading;
    private KeyboardStatusDetector keyboardStatusDetector;

    private ForumHandler handler;
    private DeviceStatusReceiver deviceStatusReceiver;
    /**
     * Response callback saved by openWebView and answered in onActivityResult with the child's
     * "content" extra. Only one can be pending: a second openWebView call replaces the first.
     */
    private JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback;

    /**
     * Pending file chooser callbacks. One of them is set just before openImageChooserActivity, and
     * onActivityResult delivers to it once and then nulls it.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private ValueCallback<Uri> uploadMessage;

    public ForumFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getArguments must not be null here. For "type" and "site", the defaults apply only when
        // the key is absent from the bundle.
        Bundle arguments = getArguments();
        app_id = arguments.getString("app_id");
        uri = arguments.getString("uri");
        // If no locale is passed, locale stays null, and deviceInfo2Json and openWebView fall back
        // to or skip it.
        if (arguments.getSerializable("locale") != null) {
            locale = (Locale) arguments.getSerializable("locale");
        }
        // Stored only so it can be forwarded unchanged to child web views launched by openWebView.
        orientation = arguments.getInt("orientation", Configuration.ORIENTATION_UNDEFINED);
        isCommonWebview = arguments.getString("type", "default").equals("common_webview");
        site = arguments.getString("site", "cn");
        // A site value of "io" picks the global base URL, and any other value, including the
        // default "cn", picks the other one. Both end in a slash, so later code appends paths
        // directly.
        baseUrl = site.equals("io") ? "https://innerapp.forum-global.example/bbs/sdk/" : "https://innerapp.forum-cn.example/bbs/sdk/";

        // The layout is resolved by name. Either layout must contain every view that onViewCreated
        // looks up, or later casts and calls fail.
        int layout = ForumUtils.getLayoutId(getActivity(), isCommonWebview ? "tap_forum_fragment_webview" : "tap_forum_fragment_forum");
        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onDestroy() {
        // Clearing callback stops a late child result from reaching a destroyed page. Removing
        // handler messages drops any delayed SHOW_CLOSE, so it cannot touch views after teardown.
        super.onDestroy();
        callback = null;
        handler.removeCallbacksAndMessages(null);
        // Pairs with the registerReceiver call in onViewCreated. Both the handler and the receiver
        // must exist, so this needs onViewCreated to have run first.
        getActivity().unregisterReceiver(deviceStatusReceiver);
        keyboardStatusDetector.setVisibilityListener(null);
        // The WebView is detached from its parent and its history is cleared before destroy(). The
        // cast assumes it still has a parent at this point.
        if (mWebView != null) {
            mWebView.removeAllViews();
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.setTag(null);
            mWebView.clearHistory();
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds margins for close, other, the WebView and back for the new orientation. Sizes
        // in dp are multiplied by the screen density. For example, at density 3.0 in portrait,
        // close gets a 27 px top margin and a 30 px end margin. Any exception, such as a view
        // missing from the webview layout, is caught and printed so that a rotation cannot crash
        // the fragment.
        super.onConfigurationChanged(newConfig);
        try {
            float density = getContext().getResources().getDisplayMetrics().density;
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                ViewGroup.MarginLayoutParams closeParams = (ViewGroup.MarginLayoutParams) close.getLayoutParams();
                int closeMargin = (int) (10.0f * density);
                closeParams.setMargins(0, (int) (9.0f * density), closeMargin, 0);
                closeParams.setMarginEnd(closeMargin);
                close.setLayoutParams(closeParams);

                ViewGroup.MarginLayoutParams otherParams = (ViewGroup.MarginLayoutParams) other.getLayoutParams();
                int otherMargin = (int) (14.0f * density);
                otherParams.setMargins(0, closeMargin, otherMargin, 0);
                otherParams.setMarginEnd(otherMargin);
                other.setLayoutParams(otherParams);

                ViewGroup.MarginLayoutParams webViewParams = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
                // While logging in, the WebView starts 44 dp down so the back button, placed 9 dp
                // from the top and start, sits above it. Otherwise the WebView fills from the top.
                if (isLoggingIn) {
                    webViewParams.topMargin = ForumUtils.dip2px(getActivity(), 44.0f);
                    mWebView.setLayoutParams(webViewParams);
                    ViewGroup.MarginLayoutParams backParams = (ViewGroup.MarginLayoutParams) back.getLayoutParams();
                    backParams.topMargin = ForumUtils.dip2px(getActivity(), 9.0f);
                    backParams.setMarginStart(ForumUtils.dip2px(getActivity(), 9.0f));
                    back.setLayoutParams(backParams);
                } else {
                    webViewParams.topMargin = 0;
                    mWebView.setLayoutParams(webViewParams);
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ViewGroup.MarginLayoutParams closeParams = (ViewGroup.MarginLayoutParams) close.getLayoutParams();
                // Landscape uses a shorter bar: close sits 20 dp from the end and 3 dp from the
                // top, and while logging in the WebView top margin is 32 dp instead of 44.
                int closeMargin = (int) (20.0f * density);
                closeParams.setMargins(0, (int) (3.0f * density), closeMargin, 0);
                closeParams.setMarginEnd(closeMargin);
                close.setLayoutParams(closeParams);

                ViewGroup.MarginLayoutParams otherParams = (ViewGroup.MarginLayoutParams) other.getLayoutParams();
                int otherMargin = (int) (14.0f * density);
                otherParams.setMargins(0, (int) (4.0f * density), otherMargin, 0);
                otherParams.setMarginEnd(otherMargin);
                other.setLayoutParams(otherParams);

                ViewGroup.MarginLayoutParams webViewParams = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
                if (isLoggingIn) {
                    webViewParams.topMargin = ForumUtils.dip2px(getActivity(), 32.0f);
                    mWebView.setLayoutParams(webViewParams);
                    ViewGroup.MarginLayoutParams backParams = (ViewGroup.MarginLayoutParams) back.getLayoutParams();
                    backParams.topMargin = ForumUtils.dip2px(getActivity(), 3.0f);
                    backParams.setMarginStart(ForumUtils.dip2px(getActivity(), 20.0f));
                    back.setLayoutParams(backParams);
                } else {
                    webViewParams.topMargin = 0;
                    mWebView.setLayoutParams(webViewParams);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The handler is created before initWebView so that bridge handlers registered there have
        // something to post to. It is bound to the thread running onViewCreated.
        handler = new ForumHandler(this);
        mWebView = view.findViewById(ForumUtils.getViewId(getActivity(), "webview"));
        root = view.findViewById(ForumUtils.getViewId(getActivity(), "root"));
        forum = view.findViewById(ForumUtils.getViewId(getActivity(), "sdk_fg_forum_container"));
        close = view.findViewById(ForumUtils.getViewId(getActivity(), "close"));
        back = view.findViewById(ForumUtils.getViewId(getActivity(), "back"));
        other = view.findViewById(ForumUtils.getViewId(getActivity(), "other"));
        loading = view.findViewById(ForumUtils.getViewId(getActivity(), "loading"));

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button reloads the saved page rather than walking WebView history. It
                // does nothing until lastInnerAppUrl is set.
                if (lastInnerAppUrl != null && !lastInnerAppUrl.equals("")) {
                    mWebView.loadUrl(lastInnerAppUrl);
                }
            }
        });
        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards the tap to the page's "onActionSheetButtonClick" handler with no
                // payload. The page decides what the button does.
                mWebView.callHandler("onActionSheetButtonClick");
            }
        });
        // Handlers are registered before the first loadUrl so they already exist when the page
        // makes its first bridge call.
        initWebView();
        deviceStatusReceiver = new DeviceStatusReceiver(this);
        // One receiver covers battery changes and connectivity changes. Each broadcast pushes the
        // full status to the page. Because the battery broadcast is sticky, registering delivers
        // the current value immediately.
        IntentFilter deviceStatusFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        deviceStatusFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(deviceStatusReceiver, deviceStatusFilter);

        mLoginManagerProxy = LoginManagerProxy.getInstance();
        // The "without-native-login" marker is added to the user agent only when the login proxy's
        // init() returns false. Either prefix is placed before the WebView's default agent string.
        if (mLoginManagerProxy.init()) {
            mWebView.getSettings().setUserAgentString("TapitkAndroid/1.1.1.a " + mWebView.getSettings().getUserAgentString());
        } else {
            mWebView.getSettings().setUserAgentString("TapitkAndroid/1.1.1.a without-native-login " + mWebView.getSettings().getUserAgentString());
        }

        // With a uri argument, the code wraps it as {"uri": ...} and removes every backslash,
        // including those org.json puts before slashes. It then Base64-encodes the result and
        // loads entry-redirect?to=<encoded>. For example, "a/b" serializes as {"uri":"a\/b"},
        // which becomes {"uri":"a/b"} before encoding.
        if (uri != null && !uri.equals("")) {
            JSONObject json = new JSONObject();
            try {
                json.put("uri", uri);
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
            mWebView.loadUrl(String.format(baseUrl + "%s%s", "entry-redirect?to=", ForumUtils.encodeToBase64(json.toString().replace("\\", ""))));
        } else {
            // Without a uri, the page loaded is the base URL followed by app_id and a slash. For
            // example, app_id "123" gives ".../sdk/123/".
            mWebView.loadUrl(String.format(baseUrl + "%s/", app_id));
        }

        // Keyboard visibility changes become KEYBOARD_OPEN or KEYBOARD_CLOSE messages. onDestroy
        // removes this listener, and the null check covers callbacks that arrive before the
        // handler exists.
        keyboardStatusDetector = new KeyboardStatusDetector().registerFragment(this);
        keyboardStatusDetector.setVisibilityListener(new KeyboardStatusDetector.KeyboardVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean keyboardVisible) {
                if (handler == null) {
                    return;
                }

                if (keyboardVisible) {
                    handler.sendMessage(handler.obtainMessage(KEYBOARD_OPEN));
                } else {
                    handler.sendMessage(handler.obtainMessage(KEYBOARD_CLOSE));
                }
            }
        });
    }

    /**
     * Registers every native function the page can call by name, then installs the WebView and
     * Chrome clients. Handlers that change views post ForumHandler codes. Handlers that return
     * data answer through responseCallback with a JSON string or object.
     */
    private void initWebView() {
        // JSSDK Support Methods
        mWebView.registerHandler("supportHandlers", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object message, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback responseCallback) {
                // Replies {"name": [...]} with every name currently registered on the bridge. If
                // building the list fails, the reply is whatever was filled in before the failure.
                JSONObject jsonObject = new JSONObject();
                try {
                    JSONArray array = new JSONArray();
                    for (String name : mWebView.getRegisteredHandlerNameList()) {
                        array.put(name);
                    }
                    jsonObject.put("name", array);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                responseCallback.onResult(jsonObject);
            }
        });
        mWebView.registerHandler("loadComplete", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object message, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback responseCallback) {
                // Posts HIDE_LOADING, the same code that hideLoading posts. The page can use
                // either call to remove the spinner.
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(HIDE_LOADING));
                }
            }
        });
        mWebView.registerHandler("showCloseButton", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object message, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback responseCallback) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(SHOW_CLOSE));
                }
            }
        });
        mWebView.registerHandler("getOauthInfoSilent", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object message, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback responseCallback) {
                try {
                    // Login calls delegate to the proxy, which answers responseCallback itself. If
                    // the proxy throws, the page gets {"err": message} instead.
                    mLoginManagerProxy.getOauthInfoSilent(message, responseCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    responseCallback.onResult(errResponse2Json(e.getLocalizedMessage()));
                }
            }
        });
        mWebView.registerHandler("getOauthInfo", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object message, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback responseCallback) {
                try {
                    // This fragment is passed to the proxy. Activity results with request codes
                    // other than the two defined here are forwarded back to the proxy in
                    // onActivityResult.
                    mLoginManagerProxy.getOauthInfo(message, responseCallback, ForumFragment.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    responseCallback.onResult(errResponse2Json(e.getLocalizedMessage()));
                }
            }
        });
        mWebView.registerHandler("logout", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object message, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback responseCallback) {
                try {
                    mLoginManagerProxy.logOut(responseCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    responseCallback.onResult(errResponse2Json(e.getLocalizedMessage()));
                }
            }
        });
        mWebView.registerHandler("hideCloseButton", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object message, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback responseCallback) {
                // Expects {"duration": milliseconds}. The code clears every pending handler
                // message, including earlier delayed SHOW_CLOSE messages and any queued loading or
                // keyboard messages. It then hides close and shows it again after the duration.
                // For example, 3000 brings close back after three seconds. A non-object message or
                // a missing duration changes nothing.
                if (message instanceof JSONObject && handler != null) {
                    try {
                        JSONObject obj = (JSONObject) message;
                        int duration = obj.getInt("duration");
                        handler.removeCallbacksAndMessages(null);
                        handler.sendMessage(handler.obtainMessage(HIDE_CLOSE));
                        handler.sendMessageDelayed(handler.obtainMessage(SHOW_CLOSE), duration);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mWebView.registerHandler("showActionSheetButton", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object message, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback responseCallback) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(SHOW_ACTION_SHEET_BUTTON));
                }
            }
        });
        mWebView.registerHandler("hideActionSheetButton", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object message, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback responseCallback) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(HIDE_ACTION_SHEET_BUTTON));
                }
            }
        });
        mWebView.registerHandler("hideLoading", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object message, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback responseCallback) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(HIDE_LOADING));
                }
            }
        });
        mWebView.registerHandler("showLoading", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object message, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback responseCallback) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(SHOW_LOADING));
                }
            }
        });
        mWebView.registerHandler("getDeviceStatus", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object message, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback responseCallback) {
                // Status and device info are rebuilt on each call, so the page always gets current
                // battery, network and orientation values.
                responseCallback.onResult(deviceStatus2Json());
            }
        });
        mWebView.registerHandler("getDeviceInfo", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object message, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback responseCallback) {
                responseCallback.onResult(deviceInfo2Json());
            }
        });
        mWebView.registerHandler("clearCache", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object message, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback responseCallback) {
                if (handler != null) {
                    // Clearing is done by ForumHandler, which wipes the WebView cache including
                    // disk files and removes all cookies.
                    handler.sendMessage(handler.obtainMessage(CLEAR_CACHE));
                }
            }
        });
        mWebView.registerHandler("openWebView", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object message, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback responseCallback) {
                // A detached fragment has no context to build the intent, so the call is ignored
                // and the page gets no reply.
                if (getContext() == null) {
                    return;
                }

                // Reopens the host activity as a common web view and copies app_id, orientation,
                // locale and site into it. This lets the child use the same site and language as
                // its parent.
                Intent intent = new Intent();
                intent.setClass(getContext(), TapTapActivity.class);
                intent.putExtra("type", "common_webview");
                intent.putExtra("app_id", app_id);
                intent.putExtra("orientation", orientation);
                if (locale != null) {
                    intent.putExtra("locale", locale);
                }
                if (site != null) {
                    intent.putExtra("site", site);
                }
                // The message must be a JSON object with a "uri" string. getString throws when the
                // key is missing, so no child starts and the callback is not saved. The callback
                // is stored before the start so onActivityResult can answer it.
                if (message instanceof JSONObject) {
                    try {
                        String uri = ((JSONObject) message).getString("uri");
                        if (uri != null) {
                            intent.putExtra("uri", uri);
                        }
                        callback = responseCallback;
                        startActivityForResult(intent, OPEN_WEB_VIEW_FRAGMENT_REQUEST_CODE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mWebView.registerHandler("closeWebView", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object message, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback responseCallback) {
                // Returns RESULT_OK with the message's text as the "content" extra and finishes. A
                // parent ForumFragment's onActivityResult reads that extra and answers its own
                // openWebView caller with it.
                Activity activity = getActivity();
                if (activity != null) {
                    Intent intent = new Intent();
                    if (message != null) {
                        intent.putExtra("content", message.toString());
                    }
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            }
        });
        mWebView.registerHandler("openBrowser", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object message, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback responseCallback) {
                try {
                    // The message must be a String, or the cast throws and is caught. An empty
                    // string does nothing.
                    String urlString = (String) message;
                    if (urlString.length() > 0) {
                        if (urlString.contains("tapitk://browser/embedded")) {
                            // For embedded links, the text after the first "=" is Base64-decoded
                            // into the URL shown in InternalWebDialog. With no "=", indexOf
                            // returns -1 and the whole string is decoded.
                            int index = urlString.indexOf("=");
                            String encodedString = urlString.substring(index + 1);
                            byte[] data = Base64.decode(encodedString, Base64.DEFAULT);
                            String url = new String(data);
                            Context context = getContext();
                            if (context != null) {
                                new InternalWebDialog(context, url, locale).show();
                            }
                        } else if (urlString.contains("tapitk://browser/external")
                                && clickUrl != null && clickUrl.length() > 0) {
                            // External links open clickUrl, the last link captured by the popup
                            // window, in an outside viewer. If no link was captured, nothing
                            // opens.
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(clickUrl));
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mWebView.registerHandler("supportHandlers", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object message, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback responseCallback) {
                // Registers "supportHandlers" again with the same body as the first registration.
                JSONObject jsonObject = new JSONObject();
                try {
                    JSONArray array = new JSONArray();
                    for (String name : mWebView.getRegisteredHandlerNameList()) {
                        array.put(name);
                    }
                    jsonObject.put("name", array);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                responseCallback.onResult(jsonObject);
            }
        });

        mWebView.registerHandler("sendAnalyticsEvent", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object message, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback responseCallback) {
                try {
                    // Expects {"eventName": string, "properties": object}. A wrong type or a
                    // missing key throws, and the error is returned as {"err": ...} when the page
                    // supplied a callback.
                    JSONObject obj = (JSONObject) message;
                    String eventName = obj.getString("eventName");
                    JSONObject properties = obj.getJSONObject("properties");
                    sendAnalyticsEvent(eventName, properties);
                } catch (Exception e) {
                    if (responseCallback != null) {
                        responseCallback.onResult(errResponse2Json(e.getLocalizedMessage()));
                    }
                }
            }
        });

        // WebViewClient
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }
        });

        // WebChromeClient
        mWebView.setWebChromeClient(new WebChromeClient() {
            private WebChromeClient.CustomViewCallback mCustomViewCallback;
            private View mCustomView;

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Popups go to a throwaway WebView. Its client catches the first navigation,
                // records it in clickUrl, and sends the Base64-encoded URL to the page as
                // "onLinkClick". It returns true, so the popup never loads anything, and the page
                // can then call openBrowser to open clickUrl externally.
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                        JSONObject json = new JSONObject();
                        try {
                            clickUrl = url;
                            json.put("url", ForumUtils.encodeToBase64(url));
                            mWebView.callHandler("onLinkClick", json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                // The new WebView must be handed back through the transport and the message sent,
                // or the window request is never completed.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onHideCustomView() {
                // Ignores hide requests when no custom view is showing. Otherwise it removes the
                // view, restores the WebView and its container, and tells the callback the view is
                // gone.
                if (mCustomView == null) {
                    return;
                }

                root.removeView(mCustomView);
                mWebView.setVisibility(View.VISIBLE);
                forum.setVisibility(View.VISIBLE);
                mCustomViewCallback.onCustomViewHidden();
                mCustomView = null;
                super.onHideCustomView();
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Shows a full-screen view, such as video, on top of root and hides the WebView
                // and container. A second request while one is already showing is refused at once
                // through its callback.
                super.onShowCustomView(view, callback);
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                mCustomView = view;
                root.addView(mCustomView);
                mWebView.setVisibility(View.GONE);
                forum.setVisibility(View.GONE);
                mCustomView.setVisibility(View.VISIBLE);
                mCustomView.bringToFront();
                mCustomViewCallback = callback;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Storing the callback and returning true means the chooser result must later
                // reach onActivityResultAboveL, which always calls onReceiveValue once.
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }

            // These openFileChooser overloads are not overrides. Older WebView versions look them
            // up by signature, and they use the single-Uri callback.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }
        });

        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false lets every key event continue to default handling. Back
                // navigation is left to callers of back().
                return false;
            }
        });
    }

    /**
     * Looks up two optional tracker classes by name and calls their static onEvent(String,
     * JSONObject). Each lookup has its own try, so a missing first class does not skip the second.
     * A missing class only prints a stack trace.
     */
    private void sendAnalyticsEvent(String eventName, JSONObject properties) {
        try {
            Class<?> clazz = Class.forName("com.zenlelix.tyrantdb.TyrantdbGameTracker");
            Method method = clazz.getMethod("onEvent", String.class, JSONObject.class);
            method.invoke(null, eventName, properties);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Class<?> clazz = Class.forName("com.tapdb.sdk.TapDB");
            Method method = clazz.getMethod("onEvent", String.class, JSONObject.class);
            method.invoke(null, eventName, properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理网页内的回退
     *
     * @return 是否处理了回退事件
     */
    public boolean back() {
        // The order matters: while logging in, the saved page wins over history. Returning false
        // tells the caller nothing was handled, so it can apply its own back behavior.
        if (mWebView != null) {
            if (isLoggingIn && lastInnerAppUrl != null && !lastInnerAppUrl.equals("")) {
                mWebView.loadUrl(lastInnerAppUrl);
                return true;
            }
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // If no chooser callback is pending, the result is ignored. A canceled pick or a null
        // intent yields a null Uri for the single-Uri path.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (uploadMessage == null && uploadMessageAboveL == null) {
                return;
            }
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            // The Uri[] callback is preferred when both are set. Each callback is nulled after one
            // delivery so the next chooser starts clean.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        } else if (requestCode == OPEN_WEB_VIEW_FRAGMENT_REQUEST_CODE) {
            // Returns the child's "content" extra to the saved callback. A null intent or missing
            // extras throws, and the callback gets an empty string instead.
            if (callback != null) {
                try {
                    Bundle bundle = intent.getExtras();
                    String content = bundle.getString("content");
                    callback.onResult(content);
                } catch (Exception ie) {
                    callback.onResult("");
                }
            }
        } else {
            try {
                // Request codes not matched above are passed to the login proxy. Its failures are
                // printed and not reported to the page.
                mLoginManagerProxy.onActivityResult(requestCode, resultCode, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) {
            return;
        }
        // results stays null when the pick is canceled, which tells the WebView nothing was
        // chosen.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // ClipData carries multiple selections, with one Uri per item. For example, two
                // picked images give an array of length 2.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A non-null data string replaces any ClipData array with a single-element array.
                if (dataString != null) results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    private void openImageChooserActivity() {
        // Image-only GET_CONTENT chooser. Its result returns under FILE_CHOOSER_RESULT_CODE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Builds {"err": message}. org.json drops a key whose value is null, so a null message yields
     * "{}". The same "{}" is the fallback if building fails.
     */
    private String errResponse2Json(String err) {
        String json;
        try {
            JSONObject result = new JSONObject();
            result.put("err", err);
            json = result.toString();
        } catch (Exception e) {
            e.printStackTrace();
            json = "{}";
        }
        return json;
    }

    private String deviceInfo2Json() {
        String json;
        try {
            JSONObject result = new JSONObject();
            result.put("PN", "TapTap");
            result.put("VN", "1.1.1.a");
            // LANG uses the locale argument when present, falling back to the default locale. LOC
            // always uses the default locale's country, whatever argument was passed.
            result.put("LANG", (locale == null ? Locale.getDefault() : locale).toString());
            result.put("LOC", Locale.getDefault().getCountry());
            result.put("PLT", "Android");
            result.put("MANUFACTURER", Build.MANUFACTURER);
            result.put("MODEL", Build.MODEL);
            // VERSION_RELEASE holds the SDK level number, for example "28", not the release name.
            result.put("VERSION_RELEASE", String.format(Locale.getDefault(), "%d", Build.VERSION.SDK_INT));
            result.put("CPU_ARCHITECTURE", getCpuArchitecture());
            // The Configuration constant is sent as text: "1" for portrait and "2" for landscape.
            result.put("ORIENTATION", String.valueOf(getOrientation()));
            json = result.toString();
        } catch (Exception e) {
            e.printStackTrace();
            json = "{}";
        }
        return json;
    }

    /**
     * Only the first non-null ABI is examined. For example, "arm64-v8a" gives "arm", "x86_64"
     * gives "x86", and any other name is returned as is. With no ABI, the result is "unKnow".
     */
    public static String getCpuArchitecture() {
        String cpuType = "unKnow";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (String abi : Build.SUPPORTED_ABIS) {
                if (abi != null) {
                    if (abi.contains("arm")) {
                        cpuType = "arm";
                    } else if (!abi.contains("x86")) {
                        cpuType = abi;
                    } else {
                        cpuType = "x86";
                    }
                    break;
                }
            }
        } else {
            if (Build.CPU_ABI != null) {
                if (Build.CPU_ABI.contains("arm")) {
                    cpuType = "arm";
                } else if (!Build.CPU_ABI.contains("x86")) {
                    cpuType = Build.CPU_ABI;
                } else {
                    cpuType = "x86";
                }
            }
        }
        return cpuType;
    }

    private String deviceStatus2Json() {
        String json;
        try {
            // Registering a null receiver returns the sticky battery intent without keeping a
            // registration. If getActivity() is null, the exception is caught and the result is
            // "{}".
            Intent intent = getActivity().getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // The level is scaled to a percentage. For example, level 450 with scale 1000 gives
            // 45.
            int battery = (int) (((float) level / (float) scale) * 100.0f);

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // 1 means charging, 2 means full, and 0 covers every other status.
            int chargeStatus = 0;
            if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                chargeStatus = 1;
            } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                chargeStatus = 2;
            }

            JSONObject result = new JSONObject();
            result.put("batteryStatus", chargeStatus);
            result.put("batteryLevel", battery);
            result.put("networkType", getNetworkState(getActivity()));
            json = result.toString();
        } catch (Exception e) {
            e.printStackTrace();
            json = "{}";
        }
        return json;
    }

    /**
     * Returns 0 when there is no available network. It returns 2 when Wi-Fi is connected or
     * connecting, and 2 wins even if mobile data is also up. Otherwise the value comes from the
     * mobile network type, for example 10 for LTE and 1 for any type not listed.
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return 0;
        }

        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isAvailable()) {
            return 0;
        }

        NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null) {
            NetworkInfo.State state = info.getState();
            if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                return 2;
            }
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = telephonyManager.getNetworkType();
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return 3;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return 5;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return 7;
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 4;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 9;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return 6;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 10;
            default:
                return 1;
        }
    }

    private void onDeviceStatusDidChange() {
        // Pushes a fresh status JSON to the page each time the receiver fires.
        mWebView.callHandler("deviceStatusDidChange", deviceStatus2Json());
    }

    /**
     * Holds the fragment weakly so a registered receiver does not keep it alive. Broadcasts that
     * arrive after the fragment is collected are dropped.
     */
    private static class DeviceStatusReceiver extends BroadcastReceiver {
        private final WeakReference<ForumFragment> mFragmentWeRef;

        public DeviceStatusReceiver(ForumFragment fragment) {
            mFragmentWeRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ForumFragment fragment = mFragmentWeRef.get();
            if (fragment == null) {
                return;
            }
            fragment.onDeviceStatusDidChange();
        }
    }

    /**
     * Holds the fragment weakly so queued or delayed messages do not keep it alive. Every case
     * does nothing once the fragment is gone.
     */
    private static class ForumHandler extends Handler {
        private final WeakReference<ForumFragment> mFragmentWeRef;

        ForumHandler(ForumFragment fragment) {
            mFragmentWeRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ForumFragment fragment = mFragmentWeRef.get();
            switch (msg.what) {
                case HIDE_CLOSE:
                    if (fragment != null) {
                        fragment.close.setVisibility(View.INVISIBLE);
                    }
                    break;
                case SHOW_CLOSE:
                    if (fragment != null) {
                        fragment.close.setVisibility(View.VISIBLE);
                    }
                    break;
                case HIDE_ACTION_SHEET_BUTTON:
                    if (fragment != null) {
                        fragment.other.setVisibility(View.INVISIBLE);
                    }
                    break;
                case SHOW_ACTION_SHEET_BUTTON:
                    if (fragment != null) {
                        fragment.other.setVisibility(View.VISIBLE);
                    }
                    break;
                case HIDE_LOADING:
                    if (fragment != null) {
                        fragment.loading.setVisibility(View.INVISIBLE);
                    }
                    break;
                case SHOW_LOADING:
                    if (fragment != null) {
                        fragment.loading.setVisibility(View.VISIBLE);
                    }
                    break;
                case CLEAR_CACHE:
                    if (fragment != null) {
                        // clearCache(true) also removes disk files. Before Lollipop, cookies are
                        // removed through the sync manager. Later versions use the asynchronous
                        // removeAllCookies, and its result is ignored.
                        fragment.mWebView.clearCache(true);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            CookieSyncManager.getInstance().startSync();
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.removeAllCookie();
                            cookieManager.removeSessionCookie();
                            CookieSyncManager.getInstance().stopSync();
                            CookieSyncManager.getInstance().sync();
                        } else {
                            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                                @Override
                                public void onReceiveValue(Boolean value) {
                                }
                            });
                        }
                    }
                    break;
                case KEYBOARD_OPEN:
                    if (fragment == null) {
                        return;
                    }
                    // The keyboard cases send {"type": "open"} or {"type": "close"} to the page's
                    // "addKeyboardListener" handler.
                    JSONObject result = new JSONObject();
                    try {
                        result.put("type", "open");
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    fragment.mWebView.callHandler("addKeyboardListener", result);
                    break;
                case KEYBOARD_CLOSE:
                    if (fragment == null) {
                        return;
                    }
                    JSONObject json = new JSONObject();
                    try {
                        json.put("type", "close");
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    fragment.mWebView.callHandler("addKeyboardListener", json);
                    break;
            }
        }
    }
}
