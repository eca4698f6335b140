/*
 * Exercises XDSDK entry points that answer through callbacks rather than screens, running under
 * Robolectric against VendorServer. The results list collects every OnResultListener or ISC answer
 * as "code message". call, withTapTapSignIn and isc with result each note the list's size before a
 * call and wait for the next entry, so every answer is matched to its own call. Tests change
 * VendorServer's users and thirdParty bindings to set up bound and unbound cases.
 * startScreenEntries reads the start screen's slots by their tags to check the login entry
 * options.
 */
package com.xd.xdsdk;

import static com.xd.xdsdk.XDTestSupport.startNext;
import static com.xd.xdsdk.XDTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.bytedance.applog.AppLog;
import com.taptap.antiaddiction.core.AntiAddictionCore;
import com.tds.common.isc.IscException;
import com.tds.common.isc.IscServiceManager;
import com.tds.common.reactor.Observable;
import com.tds.moment.TapTapMomentPlatform;
import com.tds.tapdb.sdk.TapDB;
import com.xd.anothereden.R;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDWebView;

import net.torbetec.stubs.AntiAddictionPaths;
import net.torbetec.stubs.VendorServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The XDSDK calls without a screen of their own, as the game (or another SDK over ISC) makes them. */
@RunWith(RobolectricTestRunner.class)
public class XDSDKCallsTest {
    /**
     * Synchronized because callbacks may add entries on other threads while waitFor polls size and
     * get.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
    private Activity activity;

    @Before
    public void setUp() {
        activity = XDTestSupport.init();
    }

    private OnResultListener recorder() {
        // Each result is the code, a space, then the message. Tests strip it with substring(2) to
        // parse the JSON, which relies on a one-character code such as 0.
        return (code, msg) -> results.add(code + " " + msg);
    }

    private String call(Runnable call) {
        // Taking the size first and returning results.get(seen) pairs the answer with this call
        // even when earlier answers are still in the list.
        int seen = results.size();
        call.run();
        waitFor(() -> results.size() > seen);
        return results.get(seen);
    }

    /** the call's result after the TapTap sign-in of the XDViewActivity it opens (500 ms after it opens) */
    private String withTapTapSignIn(Runnable call) {
        int seen = results.size();
        call.run();
        // startNext starts the activity the call asked for. Idling 500 ms then lets the sign-in it
        // posts run before the result is awaited.
        startNext();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        waitFor(() -> results.size() > seen);
        return results.get(seen);
    }

    private static VendorServer.User serverUser() {
        return VendorServer.userOfToken(XDSDK.getAccessToken());
    }

    @Test
    public void tapTokensAndBindingThroughTheTapTapSignIn() throws Exception {
        assertEquals("-1 not login", call(() -> XDSDK.getCurrentTapToken(recorder())));
        XDTestSupport.guestLogin();
        // Removing every binding that maps to this user leaves the account unbound, so the next
        // forced token request reports not_bound.
        VendorServer.thirdParty.values().removeIf(u -> u == serverUser());
        assertTrue(call(() -> XDSDK.getCurrentTapToken(true, recorder())).contains("not_bound"));

        // openBindTapDialog: a TapTap sign-in, then the server binds that account (code 30)
        assertTrue(withTapTapSignIn(() -> XDSDK.openBindTapDialog(recorder())).startsWith("0 "));
        // After the bind, the server holds a taptap id for the user, and the cached token's kid
        // must equal it.
        String kid = VendorServer.thirdPartyId(serverUser(), "taptap");
        String current = call(() -> XDSDK.getCurrentTapToken(recorder()));
        JSONObject token = new JSONObject(current.substring(2));
        assertEquals(kid, token.getString("kid"));
        assertEquals("0 {\"status\":true,\"bound\":true}", call(() -> XDSDK.validateTapToken(token, recorder())));
        // unbound on the server, the token fetched stays cached
        VendorServer.thirdParty.values().removeIf(u -> u == serverUser());
        // With true passed, the token fetched before comes back unchanged, even though the server
        // binding is gone.
        assertEquals(current, call(() -> XDSDK.getCurrentTapToken(true, recorder())));

        // getTapToken: another TapTap sign-in, whose token comes back (code 31)
        JSONObject other = new JSONObject(withTapTapSignIn(() -> XDSDK.getTapToken(recorder())).substring(2));
        // The second sign-in yields a different account: its kid differs, and validation reports
        // it unbound until bindTapAccount attaches it.
        assertNotEquals(kid, other.getString("kid"));
        assertEquals("0 {\"status\":true,\"bound\":false}", call(() -> XDSDK.validateTapToken(other, recorder())));
        assertTrue(call(() -> XDSDK.bindTapAccount(other, recorder())).startsWith("0 "));
        assertEquals(other.getString("kid"), VendorServer.thirdPartyId(serverUser(), "taptap"));
    }

    @Test
    public void userInfoRoleAndTapDBLevel() throws Exception {
        String accessToken = XDTestSupport.guestLogin();
        assertTrue(XDSDK.isLoggedIn());
        assertEquals(accessToken, XDSDK.getAccessToken());
        VendorServer.User u = serverUser();
        u.realName = "张三";
        u.idCard = "110101199001011237";
        u.phone = "13800000000";
        JSONObject info = new JSONObject(call(() -> XDSDK.getCurrentUserInfo(recorder())).substring(2));
        assertEquals("13800000000", info.getString("mobile"));
        // encrypted_data is Base64, decoded with flags 0 into UTF-8 JSON that carries id_card.
        String data = new String(android.util.Base64.decode(info.getString("encrypted_data"), 0), "UTF-8");
        assertEquals("110101199001011237", new JSONObject(data).getString("id_card"));
        // Reverts the real-name, ID and phone fields set on the server user above.
        u.realName = u.idCard = u.phone = null;
        assertEquals("5.3.6", XDSDK.getSDKVersion());

        XDSDK.setRole("role1", "Hero", "server1");
        assertEquals("Hero", XDUser.getUser().getRoleName());
        XDSDK.clearRole();
        assertNull(XDUser.getUser().getRoleId());
        XDSDK.setLevel(7);
        XDSDK.setServer("s1");
        // TapDB records its calls in order, so the last two entries must be setLevel followed by
        // setServer.
        List<TapDB.Call> calls = TapDB.calls();
        assertEquals("setLevel", calls.get(calls.size() - 2).name);
        assertEquals("setServer", calls.get(calls.size() - 1).name);
    }

    @Test
    public void openUserMomentShowsTheTapTapUserOfAnXDId() {
        XDTestSupport.guestLogin();
        VendorServer.thirdParty.values().removeIf(u -> u == serverUser());
        // The user's only binding is now the key taptap:kid-moment, so the moment page's params
        // must carry kid-moment.
        VendorServer.thirdParty.put("taptap:kid-moment", serverUser());
        XDSDK.openUserMoment("{\"orientation\":0}", XDUser.getUser().getID());
        waitFor(TapTapMomentPlatform::isShowing);
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("/moment/user", url.getPath());
        assertTrue(url.getQueryParameter("params").contains("kid-moment"));
        TapTapMomentPlatform.closeMomentDialog();
    }

    /** calls the method over ISC as another SDK does, subscribing to its Observable; returns the results seen before */
    @SuppressWarnings("unchecked")
    private int isc(String method, Object... args) {
        int seen = results.size();
        Object r;
        try {
            // An IscException becomes an AssertionError, so the test fails at the call itself.
            r = IscServiceManager.service("IscXDSDKService").method(method).call(args);
        } catch (IscException e) {
            throw new AssertionError(e);
        }
        // Asynchronous methods answer with an Observable whose value or error lands in results
        // with code 0 or -1. Other methods return directly and are recorded with code 0.
        if (r instanceof Observable) {
            ((Observable<String>) r).subscribe(v -> results.add("0 " + v), e -> results.add("-1 " + e.getMessage()));
        } else {
            results.add("0 " + r);
        }
        // Returns the size before the call, so result can wait for the entry after it.
        return seen;
    }

    private String result(int seen) {
        waitFor(() -> results.size() > seen);
        return results.get(seen);
    }

    @Test
    public void theIscServiceAnswersOtherSDKs() throws Exception {
        XDTestSupport.guestLogin();
        VendorServer.thirdParty.values().removeIf(u -> u == serverUser());
        assertTrue(result(isc("getCurrentTapToken", true)).contains("not_bound"));
        // getTokenByLoginTap signs in and returns a token without binding it to the account.
        JSONObject token = new JSONObject(withTapTapSignIn(() -> isc("getTokenByLoginTap")).substring(2));
        assertTrue(withTapTapSignIn(() -> isc("openBindTapDialog")).startsWith("0 "));
        // Validating that earlier token now answers with an error code.
        assertTrue(result(isc("validateTapToken", token)).startsWith("-1 "));
        // Unbinding the user again lets bindTapAccount attach the earlier token, which then
        // validates as bound.
        VendorServer.thirdParty.values().removeIf(u -> u == serverUser());
        assertTrue(result(isc("bindTapAccount", token)).startsWith("0 "));
        assertEquals("0 {\"status\":true,\"bound\":true}", result(isc("validateTapToken", token)));
        assertEquals(token.getString("kid"), new JSONObject(result(isc("getCurrentTapToken", false)).substring(2)).getString("kid"));
        assertTrue(result(isc("getCurrentUserInfo")).contains("encrypted_data"));
        assertEquals("0 " + XDSDK.getAdChannelName(activity), result(isc("getAdChannelName", activity)));

        isc("openUserMoment", "{\"orientation\":1}", XDUser.getUser().getID());
        waitFor(TapTapMomentPlatform::isShowing);
        TapTapMomentPlatform.closeMomentDialog();

        isc("sendRealNameInfo", "李四", "110101200001011232");
        XDTestSupport.waitForEvent("onRealNameSucceed");
        VendorServer.User u = serverUser();
        assertEquals("110101200001011232", u.idCard);
        // Reverts the ID, name and authorizState that sendRealNameInfo set on the server user.
        u.idCard = u.realName = null;
        u.authorizState = 0;
    }

    /** the start screen that XDSDK.login opens */
    private Activity startScreen() {
        XDSDK.login();
        return startNext();
    }

    /** the entries the start screen shows, slot by slot ("null" for a slot shown empty) */
    private String startScreenEntries() {
        Activity start = startScreen();
        List<String> shown = new ArrayList<>();
        // Slots are checked in this fixed order, so the list shows entries in on-screen order.
        // Absent or hidden slots are skipped, and a visible slot with no tag adds "null".
        for (String slot : new String[]{"first", "second", "third", "fourth", "fifth", "bottom", "center"}) {
            View entry = start.findViewById(XDTestSupport.id("login_entry_" + slot));
            if (entry != null && entry.getVisibility() == View.VISIBLE) shown.add(String.valueOf(entry.getTag()));
        }
        // Finishing the start screen lets the next startScreen call open a fresh one.
        start.finish();
        return shown.toString();
    }

    @Test
    public void loginOptionsLeaveTheirEntriesOnTheStartScreenInOrder() {
        // The normal game type makes the start screen list several entries, so the hide calls and
        // entry lists have a visible effect.
        XDCore.setGameType(XDCore.XDGameType.XDGameTypeNormal.toInt());
        try {
            XDSDK.setLoginEntries(new String[]{"GUEST_LOGIN", "QQ_LOGIN", "TAPTAP_LOGIN", "WX_LOGIN"});
            XDSDK.hideQQ();
            // hideQQ drops QQ_LOGIN, and the rest keep the order given, with WX_LOGIN shown as
            // WECHAT.
            assertEquals("[GUEST, TAPTAP, WECHAT]", startScreenEntries());
            XDSDK.setLoginEntries(null);
            XDSDK.hideWX();
            XDSDK.hideGuest();
            XDSDK.hideApple();
            // Without an entry list, the defaults left after hiding WX, guest and Apple are TAPTAP
            // then QQ.
            assertEquals("[TAPTAP, QQ]", startScreenEntries());
            XDSDK.hideTapTap();
            // With TapTap hidden too, ZENLELIX takes the first slot.
            assertEquals("[ZENLELIX, QQ]", startScreenEntries());

            // setQQWeb: the QQ entry opens QQ's web sign-in
            XDSDK.setLoginEntries(new String[]{"QQ_LOGIN", "XD_LOGIN"});
            XDSDK.setQQWeb();
            // The first slot holds QQ, and with setQQWeb its click starts XDWebView on a URL
            // containing sdk_qq_login.
            startScreen().findViewById(XDTestSupport.id("login_entry_first")).performClick();
            Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(XDWebView.class.getName(), web.getComponent().getClassName());
            assertTrue(web.getStringExtra("url").contains("sdk_qq_login"));

            // showVC: the XD account view (a lone XD entry skips the start screen) shows the VC sign-in
            XDSDK.setLoginEntries(new String[]{"XD_LOGIN"});
            XDSDK.showVC();
            startScreen();
            startNext();
            assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(XDTestSupport.id("verycdLogin")).getVisibility());
        } finally {
            // The finally block restores the entry list, the QQ web flag, the VC flag and the
            // TapTap game type, so other tests start from those values.
            XDSDK.setLoginEntries(null);
            XDPlatform.getInstance().setUseQQWeb(false);
            XDPlatform.getInstance().setHideVC(true);
            XDCore.setGameType(XDCore.XDGameType.XDGameTypeTapTap.toInt());
        }
    }

    @Test
    public void gameTimeAndTheLifecycleDriveThePlayTimer() throws Exception {
        // 04:00Z is noon in Asia/Shanghai, so the night rule does not stop the timer during the
        // test.
        AntiAddictionPaths.clock = Clock.fixed(Instant.parse("2026-12-16T04:00:00Z"), ZoneId.of("Asia/Shanghai"));
        try {
            XDTestSupport.guestLogin();
            // the timer runs for players in mainland China (the kit judged the region by the locale of its first activity)
            XDTestSupport.setStatic(AntiAddictionCore.class, "isForeign", false);
            int left = AntiAddictionCore.getCurrentUser().remainTime;
            XDSDK.gameStarted();
            ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
            // After gameStarted, 120 idle seconds take 120 from remainTime.
            assertEquals(left - 120, AntiAddictionCore.getCurrentUser().remainTime);
            XDSDK.onStop(activity);
            ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
            // onStop pauses the timer, so another 120 seconds leave remainTime unchanged.
            assertEquals(left - 120, AntiAddictionCore.getCurrentUser().remainTime);
            // and the ad SDK's session (the app's adConfig channel is TT: AppLog)
            XDTestSupport.waitFor(() -> AppLog.calls().stream().anyMatch(call -> call.startsWith("onPause")));
            XDSDK.onResume(activity);
            XDTestSupport.waitFor(() -> AppLog.calls().stream().anyMatch(call -> call.startsWith("onResume")));
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
            // onResume restarts counting, so 60 more seconds bring the total taken to 180.
            assertEquals(left - 180, AntiAddictionCore.getCurrentUser().remainTime);
            XDSDK.gameStoped();
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
            // gameStoped halts the timer again, so 60 more seconds change nothing.
            assertEquals(left - 180, AntiAddictionCore.getCurrentUser().remainTime);
        } finally {
            // Restores the system clock so later tests in this JVM are not pinned to noon.
            AntiAddictionPaths.clock = Clock.system(ZoneId.of("Asia/Shanghai"));
        }
    }
}
