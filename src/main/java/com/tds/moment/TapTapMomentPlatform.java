/*
 * All state is static and shared by every caller: a weak link to the host activity, the current
 * dialog, the showing flag and a one-shot show callback. init must run first, or show and close do
 * nothing. Dialog work is moved onto the UI thread through runOnUiThread. Events reach the SDK as
 * broadcasts on SimpleLocalBroadcastManager, whose single receiver gets them.
 */
package com.tds.moment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tds.common.reactor.exceptions.FlowException;
import com.tds.moment.utils.SimpleLocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the Moment web page in a full-screen dialog over the game's activity, one page at a time.
 * Showing sends APPEAR and then LOGIN_SUCCESS with the TapTap token when one is signed in; closing
 * sends DISAPPEAR. A long press on an image of the page offers to save it. The page tells how a
 * publish ended through its interface {@link #BRIDGE_NAME}, which sends PUBLISH_SUCCESS, _FAIL or
 * _CANCEL.
 */
public class TapTapMomentPlatform {

    public static final String BRIDGE_NAME = "TapMomentBridge";

    /**
     * Weak so a finished activity is not kept alive here; once it is cleared, show and close
     * return without doing anything.
     */
    private static WeakReference<Activity> activityReference;

    /**
     * The dialog on screen, or null; read and written on the UI thread.
     */
    private static Dialog dialog;

    /**
     * volatile because isShowing may be read on other threads while the UI thread writes it.
     */
    private static volatile boolean showing;

    /**
     * Taken and cleared by show, so it runs for one page only.
     */
    private static Runnable momentShowCallback;

    public static void init(Activity activity) {
        activityReference = new WeakReference<>(activity);
    }

    public static Activity getActivity() {
        return activityReference == null ? null : activityReference.get();
    }

    public static boolean isShowing() {
        return showing;
    }

    /**
     * Runs once, when the next page shows.
     */
    public static void setMomentShowCallback(Runnable callback) {
        momentShowCallback = callback;
    }

    public static void showMomentDialog(final Bundle bundle) {
        // The activity is read here and captured, so the page opens on that activity even if init
        // replaces it before the Runnable runs.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(activity, bundle);
            }
        });
    }

    public static void closeMomentDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissing fires the dismiss listener, which clears the state and sends
                // DISAPPEAR.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * The page of the region's Moment host: /{type}/{route of show_type}, with the bundle's values
     * as query parameters.
     */
    static String pageUrl(Bundle bundle) {
        // The host is chosen from TapTapMomentSdk.isCN at call time; e.g. type T and a show_type
        // routed to R give host/T/R?client_id=..&orientation=..&show_type=..&data=.., with each
        // value encoded by appendQueryParameter.
        Uri.Builder builder = Uri.parse(TapTapMomentSdk.isCN ? "https://service-one.example/" : "https://service-two.example/")
                .buildUpon()
                .appendPath(bundle.getString("type"))
                .appendPath(MomentComponent.toComponent(bundle.getInt("show_type")))
                .appendQueryParameter("client_id", bundle.getString("client_id"))
                .appendQueryParameter("orientation", String.valueOf(bundle.getInt("orientation")))
                .appendQueryParameter("show_type", String.valueOf(bundle.getInt("show_type")))
                .appendQueryParameter("data", bundle.getString("data"));
        // params is added only when the bundle holds that key.
        if (bundle.containsKey("params")) {
            builder.appendQueryParameter("params", bundle.getString("params"));
        }
        return builder.build().toString();
    }

    private static void show(final Activity activity, Bundle bundle) {
        // A page that is already open is closed first, so only one page is shown at a time.
        if (dialog != null) {
            dialog.dismiss();
        }
        final Dialog momentDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // The layout and view ids are looked up by name through Utils rather than through compiled
        // resource constants.
        View view = LayoutInflater.from(activity).inflate(Utils.getLayoutId(activity, "ttos_moment_fragment_moment"), null);
        final View progress = view.findViewById(Utils.getViewId(activity, "progress"));
        final WebView webView = view.findViewById(Utils.getViewId(activity, "webview"));
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is added before loadUrl because an added interface only becomes visible to
        // the page on the next page load.
        webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every page that finishes, including later navigations inside the
                // WebView.
                progress.setVisibility(View.GONE);
            }
        });
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult result = webView.getHitTestResult();
                // Only images, plain or inside a link, are handled; returning false leaves the
                // long press to the WebView's default handling.
                if (result == null || (result.getType() != WebView.HitTestResult.IMAGE_TYPE
                        && result.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                    return false;
                }
                try {
                    // For these hit types getExtra holds the image's URL, and LongClickHandler
                    // receives it together with type 1.
                    LongClickHandler.newInstance(new JSONObject().put("type", 1).put("data", result.getExtra()), null).handler(activity);
                } catch (JSONException e) {
                    return false;
                }
                // true consumes the long press so the default handling does not also run.
                return true;
            }
        });
        view.findViewById(Utils.getViewId(activity, "close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMomentDialog();
            }
        });
        momentDialog.setContentView(view);
        momentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Only the dialog still stored in dialog clears the state and sends DISAPPEAR, so
                // a dialog that has been replaced by a newer one does not.
                if (dialog == momentDialog) {
                    dialog = null;
                    showing = false;
                    SimpleLocalBroadcastManager.getInstance().sendBroadcast(TapTapMomentSdk.TAP_MOMENT_DISAPPEAR_ACTION);
                }
            }
        });
        // dialog is set before show, so a dismiss that happens during show already finds this
        // dialog as the current one.
        dialog = momentDialog;
        momentDialog.show();
        ScreenHelper.fullScreenImmersive(momentDialog.getWindow());
        webView.loadUrl(pageUrl(bundle));
        // showing turns true once the load has started, not when the page finishes.
        showing = true;
        SimpleLocalBroadcastManager.getInstance().sendBroadcast(TapTapMomentSdk.TAP_MOMENT_APPEAR_ACTION);
        // The callback is cleared before it runs, so a callback set during its own run waits for
        // the next page.
        Runnable callback = momentShowCallback;
        momentShowCallback = null;
        if (callback != null) {
            callback.run();
        }
        // true is passed as useCache to the token service. Failures are ignored, so no
        // LOGIN_SUCCESS is sent then.
        new TapTapMomentModel().getAccessToken(true, new TapTapMomentModel.GetTapTokenListener() {
            @Override
            public void onFail(FlowException e) {
            }

            @Override
            public void onSuccess(String token) {
                // The token may arrive after this dialog was closed or replaced; the identity
                // check drops it in that case.
                if (token != null && dialog == momentDialog) {
                    SimpleLocalBroadcastManager.getInstance().sendBroadcast(
                            TapTapMomentSdk.TAP_MOMENT_LOGIN_SUCCESS_ACTION, Collections.singletonMap("token", token));
                }
            }
        });
    }

    /** The page's window.TapMomentBridge; WebView calls it off the UI thread. */
    public static class Bridge {

        @JavascriptInterface
        public void publishSuccess() {
            send(TapTapMomentSdk.TAP_MOMENT_PUBLISH_SUCCESS_ACTION);
        }

        @JavascriptInterface
        public void publishFail() {
            send(TapTapMomentSdk.TAP_MOMENT_PUBLISH_FAIL_ACTION);
        }

        @JavascriptInterface
        public void publishCancel() {
            send(TapTapMomentSdk.TAP_MOMENT_PUBLISH_CANCEL_ACTION);
        }

        private static void send(final String action) {
            // Interface methods run on a WebView background thread, so each broadcast is posted to
            // the main thread, where the receiver gets it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SimpleLocalBroadcastManager.getInstance().sendBroadcast(action);
                }
            });
        }
    }
}
