/*
 * Runs XDSDK's logins end to end, as a game calls them, against VendorServer and its XDLoginPaths
 * and XDSdkPaths tables. Covered are guest, account, two-factor, captcha, register, taptapLogin,
 * Entry.QQ and WXEntryActivity sign-ins. XDTestSupport handles init, records SDK callbacks as
 * strings in events, and waitForEvent waits for an event of a given name and returns its text.
 * Tests drive the UI: startNext runs the activity the SDK asked to start, withTag finds a
 * start-screen entry by its Entry tag, and dialogs are found through ShadowDialog. Tests that
 * simulate a restart or set a user by hand reset XDUser's static user, so later tests start logged
 * out.
 */
package com.xd.sdklib.helper;

import static com.xd.xdsdk.XDTestSupport.events;
import static com.xd.xdsdk.XDTestSupport.type;
import static com.xd.xdsdk.XDTestSupport.waitForEvent;
import static com.xd.xdsdk.XDTestSupport.withTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xd.sdk.LoginEntries.Entry;
import com.xd.xdsdk.XDPlatform;
import com.xd.xdsdk.XDSDK;
import com.xd.xdsdk.XDTestSupport;

import net.torbetec.stubs.VendorServer;
import net.torbetec.stubs.XDLoginPaths;
import net.torbetec.stubs.XDSdkPaths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The logins of XDLoginService, through XDSDK as the game calls it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XDLoginServiceTest {
    static {
        // a game of the normal kind, whose start screen offers the XD account (a TapTap game's only TapTap)
        XDSdkPaths.app(XDTestSupport.APP_ID).put("game_type", 0);
    }

    @Test
    public void guestLoginKeepsTheGuestForTheNextStart() {
        XDTestSupport.init();
        // guestLogin returns the token of the guest it logged in.
        String token = XDTestSupport.guestLogin();
        assertTrue(XDSDK.isLoggedIn());
        assertEquals(token, XDSDK.getAccessToken());

        events.clear();
        XDSDK.logout();
        // isLoggedIn is checked only after onLogoutSucceed has arrived.
        waitForEvent("onLogoutSucceed");
        assertFalse(XDSDK.isLoggedIn());

        // A second guest login gives the same token, so the guest's identity outlives the logout.
        assertEquals(token, XDTestSupport.guestLogin());
    }

    @Test
    public void usernameLoginFailsOnAWrongPasswordAndPassesTwoFactor() {
        XDTestSupport.init();
        VendorServer.User user = account("alice", "secret1");
        // The second-factor code is sent to this phone, as the verifyCodes lookup below shows.
        user.phone = "13800000001";

        Dialog login = openAccountLogin();
        submit(login, "alice", "wrong12");
        // The wrong password ends in onLoginFailed, and its message carries the server's error
        // text.
        assertTrue(waitForEvent("onLoginFailed").contains("用户名或密码错误"));

        events.clear();
        submit(openAccountLogin(), "alice", "secret1");
        // Waits until a code was sent to that phone and the latest dialog is the two-factor page
        // with a phone_number view.
        XDTestSupport.waitFor(() -> VendorServer.verifyCodes.containsKey(user.phone) && ShadowDialog.getLatestDialog().findViewById(XDTestSupport.id("phone_number")) != null);
        Dialog twoAuth = ShadowDialog.getLatestDialog();
        assertEquals(user.phone, ((TextView) twoAuth.findViewById(XDTestSupport.id("phone_number"))).getText().toString());
        ((EditText) twoAuth.findViewById(XDTestSupport.id("code"))).setText(VendorServer.verifyCodes.get(user.phone));
        XDTestSupport.click(twoAuth, "submit");
        // Success reports the account's own token from VendorServer.
        assertEquals("onLoginSucceed " + user.token, waitForEvent("onLoginSucceed"));
    }

    @Test
    public void aThirdWrongPasswordAsksForTheCaptchaThatThenLogsIn() {
        XDTestSupport.init();
        account("bob", "secret2");
        // Two recorded failures make this attempt count as the third, so a captcha is asked for
        // even though the password is right.
        XDLoginPaths.failures.put("bob", 2);

        submit(openAccountLogin(), "bob", "secret2");
        XDTestSupport.waitFor(() -> VendorServer.captcha != null);
        Dialog captcha = ShadowDialog.getLatestDialog();
        ((EditText) captcha.findViewById(XDTestSupport.id("captcha"))).setText(VendorServer.captcha);
        // button1 is the dialog's positive button.
        captcha.findViewById(android.R.id.button1).performClick();
        assertTrue(waitForEvent("onLoginSucceed").startsWith("onLoginSucceed "));
    }

    @Test
    public void registerWithAnSmsCodeLogsTheNewAccountIn() {
        XDTestSupport.init();
        // a minute after any code sent before: the page's send button is enabled again
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        Dialog page = openAccountLogin();
        ((CheckBox) page.findViewById(XDTestSupport.id("legal_check"))).setChecked(true);
        XDTestSupport.click(page, "switchToRegister");
        type(page, "username", "carol");
        type(page, "password", "secret3");
        type(page, "country_code", "86");
        type(page, "phone_number", "13800000003");
        // The action button has a code sent to the phone; the test reads it back from verifyCodes.
        XDTestSupport.click(page, "action");
        XDTestSupport.waitFor(() -> VendorServer.verifyCodes.containsKey("13800000003"));
        type(page, "code", VendorServer.verifyCodes.get("13800000003"));
        ((CheckBox) page.findViewById(XDTestSupport.id("legal_check"))).setChecked(true);
        XDTestSupport.click(page, "submit");
        waitForEvent("onLoginSucceed");
        // The new account's name shows that the register path produced the session.
        assertEquals("carol", XDUser.getUserName());
    }

    @Test
    public void taptapLoginIsKeptForTheAutoLoginOfTheNextStart() throws Exception {
        XDTestSupport.init();
        XDSDK.taptapLogin();
        XDTestSupport.startNext();
        // startNext runs the activity that taptapLogin requested, and the login ends with the
        // token in the event text.
        String token = waitForEvent("onLoginSucceed");

        // the game's process restarts: the user in memory is gone, the stored TapTap token stays
        XDTestSupport.setStatic(XDUser.class, "user", null);
        events.clear();
        // autoLogin succeeds from stored data alone: same event text, and no activity is
        // requested.
        XDSDK.autoLogin();
        assertEquals(token, waitForEvent("onLoginSucceed"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void qqAndWeChatSignInsLogTheirAccountsIn() {
        Activity game = XDTestSupport.init();
        XDSDK.hideTapTap();
        XDSDK.login();
        XDTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // Clicking the view tagged Entry.QQ completes that login with no further input from the
        // test.
        withTag(XDTestSupport.startNext().getWindow().getDecorView(), Entry.QQ).performClick();
        String qq = waitForEvent("onLoginSucceed");

        events.clear();
        XDSDK.logout();
        waitForEvent("onLogoutSucceed");
        XDSDK.login();
        XDTestSupport.startNext();
        // The answer is handed straight to WXEntryActivity.onResp; errCode 0 marks it as
        // successful.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "wx-code-0001";
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
        String weChat = waitForEvent("onLoginSucceed");
        assertNotEquals(qq, weChat);
        // The account logged in last is the one from the WXEntryActivity answer, whose site is
        // "8".
        assertEquals("8", XDUser.getUser().getSite());
    }

    @Test
    public void aWeChatAnswerWhileAnAccountIsLoggedInClosesItsPage() {
        XDTestSupport.init();
        XDSDK.taptapLogin();
        XDTestSupport.startNext();
        String token = waitForEvent("onLoginSucceed");
        // The flag is set as if a third-party page were open; handling the answer must clear it.
        XDPlatform.isIn3rdActivity = true;
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "wx-code-0002";
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.onResp(resp);
        // With an account already logged in, the answer only finishes the entry activity, and the
        // access token stays the one from taptapLogin.
        assertTrue(entry.isFinishing());
        assertFalse(XDPlatform.isIn3rdActivity);
        assertEquals(token, "onLoginSucceed " + XDSDK.getAccessToken());
    }

    @Test
    public void aLoginReplyWithoutATokenLogsNoOneIn() {
        XDTestSupport.init();
        try {
            // An empty reply object has no token, so nobody counts as logged in.
            XDUser.setUser(new JSONObject());
            assertFalse(XDSDK.isLoggedIn());
        } finally {
            XDTestSupport.setStatic(XDUser.class, "user", null);
        }
    }

    @Test
    public void qqWebSignInStopsOnAFailureAndReadsAnEncodedAmpersand() {
        XDTestSupport.init();
        // setQQWeb makes the QQ entry open an XDWebView; the finally turns it off again because
        // the flag stays on the XDPlatform instance after this test.
        XDSDK.setQQWeb();
        try {
            XDSDK.hideTapTap();
            XDSDK.login();
            XDTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Activity start = XDTestSupport.startNext();
            events.clear();
            withTag(start.getWindow().getDecorView(), Entry.QQ).performClick();
            XDWebView failed = (XDWebView) XDTestSupport.startNext();
            // A callback URL with failed=true finishes the page without a login event, as the
            // single-event check below confirms.
            pageLoaded(failed, "https://www.vendor.example/oauth/sdk_qq_token?failed=true");
            assertTrue(failed.isFinishing());

            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            withTag(start.getWindow().getDecorView(), Entry.QQ).performClick();
            // The state value is an encoded URL whose %26 must stay inside state rather than split
            // the query; openid and access_token still parse.
            pageLoaded((XDWebView) XDTestSupport.startNext(), "https://www.vendor.example/oauth/sdk_qq_token"
                    + "?state=https%3A%2F%2Fgame.example%2Fback%3Fa%3D1%26b&openid=qq-open-1&access_token=qq-token-1");
            // onLogin covers both outcomes; exactly one event, a success, must follow.
            waitForEvent("onLogin");
            assertEquals(1, events.size());
            assertTrue(events.get(0).startsWith("onLoginSucceed "));
        } finally {
            XDPlatform.getInstance().setUseQQWeb(false);
        }
    }

    @Test
    public void anEmptyGuestIdFileGivesANewGuest() throws Exception {
        XDTestSupport.init();
        // Mounted external storage lets the guest id file be looked up under the zenlelix
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "zenlelix");
        dir.mkdirs();
        File empty = new File(dir, GuestId.getXdPreFileName() + XDTestSupport.APP_ID + ".xd");
        // A zero-byte id file now exists; guest login must still return a non-empty token.
        new FileOutputStream(empty).close();
        try {
            assertTrue(XDTestSupport.guestLogin().length() > 0);
        } finally {
            empty.delete();
        }
    }

    @Test
    public void openPrivacyDialogShowsTheProtocolsAgain() {
        XDTestSupport.init();
        // The dialog left from init is kept so the wait can tell a newly shown dialog from it.
        Dialog agreed = ShadowDialog.getLatestDialog();
        XDSDK.openPrivacyDialog();
        XDTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != agreed && ShadowDialog.getLatestDialog().isShowing());
        TextView title = ShadowDialog.getLatestDialog().findViewById(XDTestSupport.id("privacy_title"));
        assertTrue(title.getText().toString().contains("隐私政策"));
    }

    /** the page's WebView has loaded that URL, as when a web sign-in reaches its callback */
    private static void pageLoaded(XDWebView page, String url) {
        // The sign-in reacts to the WebViewClient's page callbacks, so both are called by hand
        // with the URL, and the looper then runs what they posted.
        WebView web = page.findViewById(XDTestSupport.id("xd_web"));
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        ShadowLooper.idleMainLooper();
    }

    private static VendorServer.User account(String name, String password) {
        VendorServer.User user = VendorServer.newUser(name, "1");
        // Passwords are keyed by the new user's id.
        XDLoginPaths.passwords.put(user.id, password);
        return user;
    }

    /** login() → the start screen → the XD account entry → the account login page */
    private static Dialog openAccountLogin() {
        XDSDK.hideTapTap();
        XDSDK.login();
        XDTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity start = XDTestSupport.startNext();
        withTag(start.getWindow().getDecorView(), Entry.ZENLELIX).performClick();
        // Clicking the entry requests another activity; running it brings up the account dialog.
        XDTestSupport.startNext();
        Dialog page = null;
        // The last showing XDView dialog is returned, or null if none is showing.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof XDView && shown.isShowing()) page = shown;
        }
        return page;
    }

    private static void submit(Dialog login, String username, String password) {
        ((EditText) login.findViewById(XDTestSupport.id("username"))).setText(username);
        ((EditText) login.findViewById(XDTestSupport.id("password"))).setText(password);
        ((CheckBox) login.findViewById(XDTestSupport.id("legal_check"))).setChecked(true);
        XDTestSupport.click(login, "loginButton");
    }
}
