/*
 * The lifecycle ties the bridge in: onCreate registers funcHandler with InvokeFuncService and
 * records the orientation to restore. onCreateView builds the web view, and onDismiss undoes both
 * unless the activity is only being recreated. Invocations and answers both hop to the main
 * thread, where pending, keyed by id, pairs each answer with its listener.
 */
package com.zenlelix.xdlive.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlelix.xdlive.InvokeFuncService;
import com.zenlelix.xdlive.XDLive;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The XDLive dialog: a full-screen web view showing the argument "url", else the live page of
 * "app_id" on the live host with the user's "token". While it is shown, each InvokeFuncService
 * invocation goes to the page as window.onXDLiveInvoke(params), and the page answers through the
 * JavaScript object XDLiveBridge: XDLiveBridge.onFuncCallback(resultJson), the result carrying the
 * invocation's "id".
 */
public class HomeFragment extends DialogFragment {
    /**
     * The base of the live page; used only when the arguments have no "url".
     */
    public static final String LIVE_PAGE = "https://live.vendor.example/";
    public static final String BRIDGE_NAME = "XDLiveBridge";

    /**
     * Every use of webView and pending from a callback is posted here, so the plain HashMap is
     * used only on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** the listeners of the invocations the page has not answered yet, by invocation id */
    private final Map<Long, InvokeFuncService.OnFuncCallbackListener> pending = new HashMap<>();
    private XDLive.XDLiveCallback callBack;
    private int orientation;
    private int previousOrientation;
    private WebView webView;

    /**
     * May be called off the main thread; the post moves the work to it.
     */
    private final InvokeFuncService.FuncHandler funcHandler = new InvokeFuncService.FuncHandler() {
        @Override
        public void onInvoke(final JSONObject params, final InvokeFuncService.OnFuncCallbackListener listener) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Before the view is built, or after dismissal, the invocation is dropped and
                    // its listener is never called.
                    if (webView == null) return;
                    // An invocation without "id" is keyed 0. A second invocation with the same id
                    // replaces the first listener, which is then never answered.
                    pending.put(params.optLong("id", 0), listener);
                    // The JSON text of params becomes a script literal. The guard skips the call
                    // when the page defines no onXDLiveInvoke, but the listener stays in pending
                    // until dismissal.
                    webView.evaluateJavascript("window.onXDLiveInvoke && onXDLiveInvoke(" + params + ")", null);
                }
            });
        }
    };

    /**
     * Must be set before onCreate for onXDLiveOpen to fire; null turns off both the open and close
     * notices.
     */
    public void setXDLiveCallBack(XDLive.XDLiveCallback callBack) {
        this.callBack = callBack;
    }

    /** XDLive.XDLiveOrientationDefault, XDLiveOrientationPortrait or XDLiveOrientationLandscape */
    public void setXDLiveOrientation(int orientation) {
        // Read once, in onCreate; any value other than portrait or landscape leaves the requested
        // orientation alone.
        this.orientation = orientation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // kept when a new orientation recreates the activity
        setRetainInstance(true);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Activity activity = getActivity();
        // Recorded before any change so onDismiss can put it back. With the instance retained,
        // onCreate runs only once, so the rotation it triggers neither overwrites this value nor
        // registers funcHandler twice.
        previousOrientation = activity.getRequestedOrientation();
        if (orientation == XDLive.XDLiveOrientationPortrait) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == XDLive.XDLiveOrientationLandscape) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        InvokeFuncService.INSTANCE.addFuncHandler(funcHandler);
        if (callBack != null) {
            callBack.onXDLiveOpen();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String pkg = getActivity().getPackageName();
        // The layout and the web view are found by resource name in the host app's package.
        View view = inflater.inflate(getResources().getIdentifier("xdlive_home", "layout", pkg), container, false);
        // Runs again after each recreation, replacing webView and loading the page anew.
        webView = view.findViewById(getResources().getIdentifier("xdlive_web", "id", pkg));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps navigation inside this web view.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        Bundle args = getArguments();
        // Arguments must be set. "url" wins over app_id and token, and Uri.Builder encodes the two
        // query values.
        String url = args.getString("url");
        if (url == null) {
            url = Uri.parse(LIVE_PAGE).buildUpon().appendQueryParameter("app_id", args.getString("app_id"))
                    .appendQueryParameter("access_token", args.getString("token")).build().toString();
        }
        webView.loadUrl(url);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // A dismiss during a configuration change only means the dialog is being rebuilt, so
        // nothing is torn down.
        if (activity != null && activity.isChangingConfigurations()) return;
        InvokeFuncService.INSTANCE.removeHandler(funcHandler);
        // With webView null, invocations still queued on mainHandler are dropped.
        webView = null;
        // Unanswered listeners are discarded without a call, and later answers from the page find
        // nothing.
        pending.clear();
        if (activity != null) {
            activity.setRequestedOrientation(previousOrientation);
        }
        if (callBack != null) {
            callBack.onXDLiveClosed();
        }
    }

    /** The page's window.XDLiveBridge; WebView calls it off the UI thread. */
    public class Bridge {

        @JavascriptInterface
        public void onFuncCallback(final String result) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject json = new JSONObject(result);
                        // remove rather than get, so each listener is answered at most once, and
                        // an answer with an unknown or repeated id is ignored. A missing id reads
                        // as 0.
                        InvokeFuncService.OnFuncCallbackListener listener = pending.remove(json.optLong("id", 0));
                        if (listener != null) {
                            listener.onFuncCallback(json);
                        }
                    } catch (JSONException e) {
                        // A malformed answer is logged and dropped, and its listener stays
                        // pending.
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
