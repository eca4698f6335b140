/*
 * Exercises XDLive as the game calls it. openXDLive shows a HomeFragment tagged "home" with a
 * WebView, but only for a logged-in user, and reports opening and closing through the XDLive
 * callback. invokeFun passes a JSON call into the page as JavaScript, and the page's reply comes
 * back through the bridge to the listener. Fragment changes wait on the main looper, so the
 * helpers idle it before reading state. tearDown closes any page so the next test starts without
 * one.
 */
package com.zenlelix.xdlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import com.xd.xdsdk.XDTestSupport;
import com.zenlelix.xdlive.view.HomeFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** XDLive as the game calls it: the live page over the game, and its function bridge. */
@RunWith(RobolectricTestRunner.class)
public class XDLiveTest {
    /**
     * Holds the callback's events in order, e.g. ["open", "closed"], which the tests compare
     * whole.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = XDTestSupport.init();
        XDLive.setCallback(new XDLive.XDLiveCallback() {
            @Override public void onXDLiveOpen() { events.add("open"); }
            @Override public void onXDLiveClosed() { events.add("closed"); }
        });
    }

    @After
    public void tearDown() {
        // XDLive is used through static calls, so a page left open here would still be showing in
        // the next test; closing when nothing is open is part of the routine.
        XDLive.closeXDLive();
        ShadowLooper.idleMainLooper();
    }

    private HomeFragment shown() {
        // The fragment transaction commits only when the main looper runs. Without idling, a page
        // just opened would be missed; the method returns null when no page is shown.
        ShadowLooper.idleMainLooper();
        return (HomeFragment) activity.getFragmentManager().findFragmentByTag("home");
    }

    private ShadowWebView page(HomeFragment fragment) {
        // XDTestSupport.id resolves the id name against the SDK's current activity, and the
        // WebView is looked up inside the fragment's dialog.
        return shadowOf((WebView) fragment.getDialog().findViewById(XDTestSupport.id("xdlive_web")));
    }

    private String invoke(String params) {
        String[] reply = new String[1];
        // "7" is the caller's callback id. reply stays null if nothing answers while the looper
        // idles.
        XDLive.invokeFun("7", params, s -> reply[0] = s);
        ShadowLooper.idleMainLooper();
        return reply[0];
    }

    @Test
    public void openXDLiveLoggedInShowsTheAppsLivePageWithTheToken() {
        String token = XDTestSupport.guestLogin();
        XDLive.openXDLive(activity, "live-app");
        HomeFragment fragment = shown();

        assertTrue(fragment.getDialog().isShowing());
        assertEquals("live-app", fragment.getArguments().getString("app_id"));
        assertEquals(token, fragment.getArguments().getString("token"));
        // The URL is LIVE_PAGE with the app id and login token appended, e.g.
        // "?app_id=live-app&access_token=<token>".
        assertEquals(HomeFragment.LIVE_PAGE + "?app_id=live-app&access_token=" + token, page(fragment).getLastLoadedUrl());
        assertEquals(List.of("open"), events);
    }

    @Test
    public void openAgainReplacesThePageAndCloseClosesTheLastOne() {
        XDTestSupport.guestLogin();
        // the first page is replaced before it is even created
        XDLive.openXDLive(activity, "first-app");
        // "first-app" is replaced before any idle, so only the second open's arguments are ever
        // committed.
        XDLive.openXDLive(activity, "live-app");
        assertEquals("live-app", shown().getArguments().getString("app_id"));
        XDLive.openXDLive(activity, "other-app");
        assertEquals("other-app", shown().getArguments().getString("app_id"));
        XDLive.closeXDLive();
        ShadowLooper.idleMainLooper();
        // Closing must leave the fragment manager empty, not just hide the last page.
        assertEquals(List.of(), activity.getFragmentManager().getFragments());

        // closed before it is created
        XDLive.openXDLive(activity, "live-app");
        // An open followed by a close with no idle between leaves nothing behind once the looper
        // runs.
        XDLive.closeXDLive();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), activity.getFragmentManager().getFragments());
    }

    @Test
    public void openXDLiveLoggedOutShowsNothing() {
        // No guestLogin has been done, and init logs out any earlier user, so nothing shows and no
        // "open" event is recorded.
        XDLive.openXDLive(activity, "live-app");
        assertNull(shown());
        assertTrue(events.isEmpty());
    }

    @Test
    public void invokeFunWithNoPageOpenIsNotReady() throws Exception {
        // With no page open, the reply echoes the request's own id (5) and says "not ready".
        JSONObject reply = new JSONObject(invoke("{\"id\":5,\"method\":\"follow\"}"));
        assertEquals(5, reply.getLong("id"));
        assertEquals("not ready", reply.getString("msg"));
    }

    @Test
    public void invokeFunWithBadJsonIsIllegalParams() throws Exception {
        // Unparsable params yield no id, so the reply carries the caller's "7" as
        // unity_callback_id instead.
        JSONObject reply = new JSONObject(invoke("{id:"));
        assertEquals("7", reply.getString("unity_callback_id"));
        assertEquals("illegal params", reply.getString("msg"));
    }

    @Test
    public void invokeFunReachesTheOpenPageAndThePagesReplyTheListener() throws Exception {
        XDTestSupport.guestLogin();
        // The four-argument form loads the given URL instead of LIVE_PAGE and turns the game
        // activity to portrait.
        XDLive.openXDLive(activity, "live-app", "https://live.vendor.example/room/9", XDLive.XDLiveOrientationPortrait);
        ShadowWebView page = page(shown());
        assertEquals("https://live.vendor.example/room/9", page.getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        String[] reply = new String[1];
        XDLive.invokeFun("7", "{\"id\":5,\"method\":\"follow\"}", s -> reply[0] = s);
        ShadowLooper.idleMainLooper();
        // The params are written into the script as a JS object literal, guarded by
        // window.onXDLiveInvoke so a page without that handler does nothing.
        assertEquals("window.onXDLiveInvoke && onXDLiveInvoke({\"id\":5,\"method\":\"follow\"})", page.getLastEvaluatedJavascript());
        // The call is only handed to the page, so the listener has no reply until the page
        // answers.
        assertNull(reply[0]);

        ((HomeFragment.Bridge) page.getJavascriptInterface(HomeFragment.BRIDGE_NAME)).onFuncCallback("{\"id\":5,\"status\":0}");
        ShadowLooper.idleMainLooper();
        assertEquals(0, new JSONObject(reply[0]).getInt("status"));
    }

    @Test
    public void closeXDLiveClosesThePageAndItsBridge() throws Exception {
        XDTestSupport.guestLogin();
        // The orientation the game had before the portrait open, which closing must restore.
        int gameOrientation = activity.getRequestedOrientation();
        XDLive.openXDLive(activity, "live-app", null, XDLive.XDLiveOrientationPortrait);
        shown();
        XDLive.closeXDLive();

        assertNull(shown());
        assertEquals(List.of("open", "closed"), events);
        assertEquals(gameOrientation, activity.getRequestedOrientation());
        // After closing, the bridge reaches no page, so invokeFun answers "not ready" again.
        assertEquals("not ready", new JSONObject(invoke("{\"id\":5}")).getString("msg"));
    }
}
