/*
 * Drives TapTapActivity the way a game opens it. openTapTapForum asks Android to start the
 * activity, start builds it from that intent, and the listener set in setUp records appear and
 * disappear events. The page side is played by calling handlers on the bridge object registered
 * with the WebView, always with callback id cb1. answer then parses the script the activity
 * evaluates in reply. tearDown clears the static listener so it records nothing from later tests.
 */
package com.taptap.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.taptap.forum.forum.InternalWebDialog;
import com.taptap.forum.forum.JavaScriptBridgeWebView;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.LoginSdkConfig;
import com.taptap.sdk.TapLoginHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TapTapForumTest {

    private final List<String> events = new ArrayList<>();
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.setupActivity(Activity.class);
        TapTapSdk.setListener(new TapTapSdk.TapTapSdkListener() {
            @Override
            public void onForumAppear() {
                events.add("appear");
            }

            @Override
            public void onForumDisappear() {
                events.add("disappear");
            }
        });
    }

    @After
    public void tearDown() {
        TapTapSdk.setListener(null);
    }

    /** Starts the activity that the last call asked Android for. */
    private ActivityController<TapTapActivity> start(Activity from) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each start consumes
        // one request. The assertion checks that it targets TapTapActivity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(TapTapActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<TapTapActivity> controller = Robolectric.buildActivity(TapTapActivity.class, intent).setup();
        // Idling runs work posted during setup, such as the page load and the listener call,
        // before the controller is returned.
        idle();
        return controller;
    }

    private ActivityController<TapTapActivity> openForum() {
        TapTapSdk.openTapTapForum(game, "58881");
        return start(game);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JavaScriptBridgeWebView webView(Activity activity) {
        // The view id is looked up by name through ForumUtils.
        return (JavaScriptBridgeWebView) activity.findViewById(ForumUtils.getViewId(activity, "webview"));
    }

    private static View view(Activity activity, String name) {
        return activity.findViewById(ForumUtils.getViewId(activity, name));
    }

    /** Calls a handler as the page does, and gives back the script that answers the page. */
    private static String call(Activity activity, String handler, String data) {
        JavaScriptBridgeWebView webView = webView(activity);
        // The bridge is the object the activity registered under BRIDGE_NAME, so calls reach the
        // same handlers the page uses.
        JavaScriptBridgeWebView.Bridge bridge = (JavaScriptBridgeWebView.Bridge)
                shadowOf(webView).getJavascriptInterface(JavaScriptBridgeWebView.BRIDGE_NAME);
        bridge.callHandler(handler, data, "cb1");
        idle();
        // After idle, the last evaluated script is this handler's reply; any later evaluation
        // would replace it.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static JSONObject answer(String script) throws Exception {
        String prefix = ".onResult(\"cb1\", ";
        int at = script.indexOf(prefix);
        // The script is the failure message, so a missing callback shows what was sent instead.
        assertTrue(script, at >= 0);
        // The data runs from the end of the prefix to the last character, which drops the closing
        // parenthesis.
        String data = script.substring(at + prefix.length(), script.length() - 1);
        // A reply sent as a JSON string literal is unescaped by wrapping it as a key's value. For
        // example, "{\"status\":\"ok\"}" becomes {"status":"ok"} and is then parsed as an object.
        return new JSONObject(data.startsWith("\"") ? new JSONObject("{\"v\":" + data + "}").getString("v") : data);
    }

    @Test
    public void forumOpensOnTheCnOrGlobalSiteAndTellsTheListener() throws Exception {
        ActivityController<TapTapActivity> forum = openForum();
        // The default config opens the cn site's sdk page for app 58881, and the listener hears
        // appear once.
        assertEquals("https://innerapp.forum-cn.example/bbs/sdk/58881/", shadowOf(webView(forum.get())).getLastLoadedUrl());
        assertEquals("[appear]", events.toString());
        // Destroying the activity reports disappear.
        forum.pause().stop().destroy();
        idle();
        assertEquals("[appear, disappear]", events.toString());

        TapTapSdk.Config config = new TapTapSdk.Config();
        config.appid = "58881";
        // Site "io" switches to the global site's redirect entry.
        config.site = "io";
        config.uri = "topic/9";
        TapTapSdk.openTapTapForum(game, config);
        String url = shadowOf(webView(start(game).get())).getLastLoadedUrl();
        String prefix = "https://innerapp.forum-global.example/bbs/sdk/entry-redirect?to=";
        assertTrue(url, url.startsWith(prefix));
        // The target uri travels as URL-safe Base64 of a small JSON object.
        assertEquals("{\"uri\":\"topic/9\"}", new String(Base64.decode(url.substring(prefix.length()), Base64.URL_SAFE)));
        assertEquals("[appear, disappear, appear]", events.toString());
    }

    @Test
    public void loadingAndCloseButtonFollowThePage() {
        ActivityController<TapTapActivity> forum = openForum();
        TapTapActivity activity = forum.get();
        // loadComplete hides the loading view as INVISIBLE, not GONE, and showLoading shows it
        // again.
        call(activity, "loadComplete", null);
        assertEquals(View.INVISIBLE, view(activity, "loading").getVisibility());
        call(activity, "showLoading", null);
        assertEquals(View.VISIBLE, view(activity, "loading").getVisibility());

        call(activity, "hideCloseButton", "{\"duration\":3000}");
        assertEquals(View.INVISIBLE, view(activity, "close").getVisibility());
        // The button stays hidden for the given milliseconds and is visible again once 3000 ms of
        // looper time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.VISIBLE, view(activity, "close").getVisibility());

        // a close button queued to come back does not outlive the forum
        call(activity, "hideCloseButton", "{\"duration\":3000}");
        // Captured before destroy, so the test checks the same view after the activity is gone.
        View close = view(activity, "close");
        forum.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.INVISIBLE, close.getVisibility());
    }

    @Test
    public void deviceInfoAndStatusAnswerThePage() throws Exception {
        TapTapActivity activity = openForum().get();
        // Level 30 of scale 60 is 50 percent. The sticky broadcast makes the activity push
        // deviceStatusDidChange to the page.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 60)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        idle();
        assertTrue(shadowOf(webView(activity)).getLastEvaluatedJavascript().contains("onMessage(\"deviceStatusDidChange\""));
        JSONObject info = answer(call(activity, "getDeviceInfo", null));
        assertEquals("Android", info.getString("PLT"));
        assertEquals("TapTap", info.getString("PN"));
        JSONObject status = answer(call(activity, "getDeviceStatus", null));
        // 30 / 60 gives 50, and the charging status is answered as batteryStatus 1.
        assertEquals(50, status.getInt("batteryLevel"));
        assertEquals(1, status.getInt("batteryStatus"));
        assertTrue(status.toString(), status.has("networkType"));
    }

    @Test
    public void oauthInfoSignsInThroughTapTapLoginAndAnswersTheToken() throws Exception {
        TapLoginHelper.init(game, "forum-client", new LoginSdkConfig());
        // Logging out first removes any token left over from another test.
        TapLoginHelper.logout();
        TapTapActivity forum = openForum().get();
        assertTrue(webView(forum).getSettings().getUserAgentString().startsWith("TapitkAndroid/1.1.1.a Mozilla"));
        // The silent query without a token answers with err instead of signing in.
        assertEquals("no access token", answer(call(forum, "getOauthInfoSilent", null)).getString("err"));

        // getOauthInfo signs in and answers with the new token's fields and relogin true. The
        // silent query then returns that same token.
        JSONObject oauth = answer(call(forum, "getOauthInfo", null));
        AccessToken token = AccessToken.getCurrentAccessToken();
        assertNotNull(token);
        assertEquals("forum-client", oauth.getString("client_id"));
        assertEquals(token.access_token, oauth.getString("access_token"));
        assertEquals(token.kid, oauth.getString("kid"));
        assertEquals(token.mac_key, oauth.getString("mac_key"));
        assertTrue(oauth.getBoolean("relogin"));
        assertEquals(token.access_token, answer(call(forum, "getOauthInfoSilent", null)).getString("access_token"));

        TapLoginHelper.logout();
        // cancelNextLogin makes the next sign-in cancel, which is answered as err "cancel".
        TapLoginHelper.cancelNextLogin();
        assertEquals("cancel", answer(call(forum, "getOauthInfo", null)).getString("err"));
    }

    @Test
    public void logoutSignsOutOfTapTapLogin() throws Exception {
        TapLoginHelper.init(game, "forum-client", new LoginSdkConfig());
        TapTapActivity forum = openForum().get();
        answer(call(forum, "getOauthInfo", null));
        assertNotNull(AccessToken.getCurrentAccessToken());

        String reply = call(forum, "logout", null);
        // the page parses each reply strictly, as JSON.parse does: its keys are quoted
        assertTrue(reply, reply.endsWith(JSONObject.quote("{\"status\":\"ok\"}") + ")"));
        assertEquals("ok", answer(reply).getString("status"));
        // The logout handler also clears the login token, so the silent query fails again.
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("no access token", answer(call(forum, "getOauthInfoSilent", null)).getString("err"));
    }

    @Test
    public void subWebViewHandsItsContentBackToThePage() throws Exception {
        TapTapActivity forum = openForum().get();
        call(forum, "openWebView", "{\"uri\":\"post/7\"}");
        // peek leaves the intent queued, so start can still consume it; the type extra marks the
        // sub page.
        Intent request = shadowOf(forum).peekNextStartedActivityForResult().intent;
        assertEquals("common_webview", request.getStringExtra("type"));
        TapTapActivity sub = start(forum).get();

        // closeWebView finishes the sub page with RESULT_OK and carries the data in its result
        // intent.
        call(sub, "closeWebView", "picked");
        assertTrue(sub.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sub).getResultCode());
        // Handing that result back makes the forum answer the openWebView call's cb1 with the
        // string.
        shadowOf(forum).receiveResult(request, Activity.RESULT_OK, shadowOf(sub).getResultIntent());
        idle();
        assertTrue(shadowOf(webView(forum)).getLastEvaluatedJavascript().endsWith("onResult(\"cb1\", \"picked\")"));
    }

    @Test
    public void embeddedBrowserLinkOpensTheInternalDialog() {
        TapTapActivity forum = openForum().get();
        String link = "https://example.com/help";
        // The embedded link carries the target URL in the url parameter, Base64-encoded without
        // line breaks.
        call(forum, "openBrowser", "tapitk://browser/embedded?url=" + Base64.encodeToString(link.getBytes(), Base64.NO_WRAP));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof InternalWebDialog);
        assertTrue(dialog.isShowing());
        assertEquals(link, shadowOf((JavaScriptBridgeWebView) dialog.findViewById(ForumUtils.getViewId(forum, "wv_internal_dialog"))).getLastLoadedUrl());
        // The more button opens a popup window over the dialog.
        dialog.findViewById(ForumUtils.getViewId(forum, "ib_internal_dialog_more")).performClick();
        assertTrue(shadowOf(forum.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void backAndCloseFinishTheForum() {
        TapTapActivity forum = openForum().get();
        // Back finishes the forum, and so does a click on the close view.
        forum.onBackPressed();
        assertTrue(forum.isFinishing());

        TapTapActivity again = openForum().get();
        view(again, "close").performClick();
        assertTrue(again.isFinishing());
    }
}
