/*
 * Drives the SDK's screens end to end under Robolectric. XDSDK calls ask Android for activities,
 * and started() launches the first one of the wanted class; click, type and dialogWith then act on
 * views found by their resource id names. Results come back through XDTestSupport.events, and
 * waitForEvent blocks until an event with the given prefix arrives. Screens post work to the main
 * looper, so later() idles it for a second after each click or start. Tests that switch the game
 * type or the entries restore them in finally blocks, and codeButtonReady moves the system clock
 * forward so a verification-code button can be used again.
 */
package com.xd.xdsdk;

import static com.xd.xdsdk.XDTestSupport.events;
import static com.xd.xdsdk.XDTestSupport.id;
import static com.xd.xdsdk.XDTestSupport.startNext;
import static com.xd.xdsdk.XDTestSupport.type;
import static com.xd.xdsdk.XDTestSupport.view;
import static com.xd.xdsdk.XDTestSupport.waitFor;
import static com.xd.xdsdk.XDTestSupport.waitForEvent;
import static com.xd.xdsdk.XDTestSupport.withTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.pingplusplus.android.Pingpp;
import com.xd.sdk.LoginEntries.Entry;

import com.xd.sdklib.helper.XDPayActivity;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDWebView;

import net.torbetec.stubs.VendorServer;
import net.torbetec.stubs.XDSdkPaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The XD SDK's screens (the server's app is a TapTap game), opened through XDSDK and driven by their view ids. */
@RunWith(RobolectricTestRunner.class)
public class XDScreensTest {

    @Before
    public void setUp() {
        XDTestSupport.init();
    }

    @Test
    public void startScreenEntries() {
        XDSDK.login();
        // Under the default TapTap game type, the start screen shows only the centre entry.
        Activity start = started(XDStartView.class);
        // a TapTap game offers TapTap alone, at the centre
        click(start, "login_entry_center");
        waitForEvent("onLoginSucceed");
        // A login through the centre entry sets the user's site to "9".
        assertEquals("9", XDUser.getUser().getSite());

        XDCore.setGameType(0); // a game of the normal kind offers every entry
        try {
            XDSDK.setLoginEntries(new String[]{"GUEST_LOGIN", "XD_LOGIN"});
            logout();
            XDSDK.login();
            // Entries are found by their Entry tag rather than by slot, because the slot depends
            // on the order of the list.
            assertTrue(withTag(started(XDStartView.class).getWindow().getDecorView(), Entry.GUEST).performClick());
            waitForEvent("onLoginSucceed");
            assertTrue(XDUser.getUser().isGuester());

            logout();
            XDSDK.login();
            assertTrue(withTag(started(XDStartView.class).getWindow().getDecorView(), Entry.ZENLELIX).performClick());
            started(XDViewActivity.class);
            Dialog login = ShadowDialog.getLatestDialog();
            assertNotNull(login.findViewById(id("username")));
            // The account login dialog must show its legal_check view.
            assertTrue(login.findViewById(id("legal_check")).isShown());
        } finally {
            // Restores game type 2 and the default entries for other tests.
            XDCore.setGameType(2);
            XDSDK.setLoginEntries(null);
        }
    }

    @Test
    public void userCentreLogsOut() {
        XDTestSupport.guestLogin();
        assertTrue(XDSDK.openUserCenter());
        started(XDViewActivity.class);
        click(ShadowDialog.getLatestDialog(), "logout_btn");
        click(ShadowDialog.getLatestDialog(), "alert_button2");
        waitForEvent("onLogoutSucceed");
        assertFalse(XDSDK.isLoggedIn());
        // After logout, openUserCenter returns false instead of opening the centre.
        assertFalse(XDSDK.openUserCenter());
    }

    @Test
    public void payCreatesTheOrderAndReportsItUnpaid() {
        Map<String, String> order = new HashMap<>();
        order.put("Product_Price", "6");
        order.put("Product_Name", "gems");
        order.put("OrderId", "game-order-1");
        // Without a login, pay returns false at once and reports onPayFailed with the message
        // login first.
        assertFalse(XDSDK.pay(order));
        assertEquals("onPayFailed login first", waitForEvent("onPayFailed"));

        XDTestSupport.guestLogin();
        events.clear();
        order.put("Product_Price", "0");
        assertFalse(XDSDK.pay(order));
        // A price of 0 is rejected as a parameter error, and no pay screen opens.
        assertEquals("onPayFailed 参数错误", waitForEvent("onPayFailed"));

        events.clear();
        order.put("Product_Price", "6");
        assertTrue(XDSDK.pay(order));
        click(started(XDPayActivity.class), "iv_alipay");
        // no Alipay app: the order is paid on the shop's page, which goes on to Alipay's; the player leaves unpaid
        XDWebView page = started(XDWebView.class);
        // The server has recorded an order whose order_id is the game's OrderId.
        assertTrue(VendorServer.orders.values().stream().anyMatch(o -> "game-order-1".equals(o.params.get("order_id"))));
        WebView web = (WebView) view(page, "xd_web");
        assertTrue(web.isShown());
        // shouldOverrideUrlLoading is called with the cashier URL, as the page would when it loads
        // that URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://mclient.alipay.com/cashier/mobilepay.htm");
        click(page, "xd_service_close");
        waitForEvent("onPay");
        // events holds only onPayCanceled: closing the page reports a cancel, not a failure.
        assertEquals(Arrays.asList("onPayCanceled"), events);
    }

    @Test
    public void payOnTheDefaultScreenAfterItCameBackReportsAlipaysAnswer() throws Exception {
        // the pay step of the app's first payment (a payment without Alipay's app, as in the other tests, keeps its own step)
        Field step = XDPayActivity.class.getDeclaredField("STEP");
        // STEP is a static AtomicInteger on XDPayActivity, so its value carries between tests in
        // one JVM; setting it to 0 puts this screen on the first payment's path.
        step.setAccessible(true);
        ((AtomicInteger) step.get(null)).set(0);
        XDCore.setGameType(0); // a game of the normal kind shows the default pay screen
        try {
            XDTestSupport.guestLogin();
            ResolveInfo alipay = new ResolveInfo();
            alipay.activityInfo = new ActivityInfo();
            alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
            alipay.activityInfo.name = "com.alipay.mobile.quinox.SchemeLauncherActivity";
            // Registering an activity for the alipays scheme makes the package manager resolve
            // that intent, as if the app were installed.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
            ActivityController<XDPayActivity> screen = payScreen("game-order-2");
            // Taking the activity through pause, stop and restart back to resume plays the player
            // leaving the screen and returning before confirming.
            screen.pause().stop().restart().start().resume();
            click(screen.get(), "pay_alipay_commit");
            waitForEvent("onPay");
            assertEquals(Arrays.asList("onPayCanceled"), events);
        } finally {
            XDCore.setGameType(2);
        }
    }

    @Test
    public void payScreenResultsReachTheGame() {
        XDTestSupport.guestLogin();
        // the Ping++ payment screen answers failed, then the player backs out of it
        payScreen("game-order-3").get().onActivityResultData(Pingpp.REQUEST_CODE_PAYMENT, Activity.RESULT_OK,
                new Intent().putExtra("pay_result", "fail").putExtra("error_msg", "fail"));
        assertEquals("onPayFailed 支付失败", waitForEvent("onPay"));
        events.clear();
        // RESULT_CANCELED with no data becomes onPayCanceled.
        payScreen("game-order-4").get().onActivityResultData(Pingpp.REQUEST_CODE_PAYMENT, Activity.RESULT_CANCELED, null);
        assertEquals("onPayCanceled", waitForEvent("onPay"));
    }

    @Test
    public void payAfterTheGameLoggedOutReportsAFailure() {
        XDTestSupport.guestLogin();
        ActivityController<XDPayActivity> screen = payScreen("game-order-5");
        // The pay screen stays open while the player logs out.
        XDSDK.logout();
        waitForEvent("onLogoutSucceed");
        events.clear();
        click(screen.get(), "iv_alipay");
        // The failure carries an empty message, and the screen finishes itself.
        assertEquals("onPayFailed ", waitForEvent("onPay"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void realNameWithPhoneAndCode() {
        tapTapLogin();
        events.clear();
        // Moving the clock on ensures the code button is past its one-minute wait.
        codeButtonReady();
        XDSDK.openRealName();
        Dialog auth = dialogWith("submit_btn");
        type(auth, "name_tv", "张三");
        type(auth, "id_tv", "110105199003071239");
        type(auth, "phone_tv", "13800000012");
        click(auth, "authcode_btn");
        waitFor(() -> VendorServer.verifyCodes.containsKey("13800000012"));
        String code = VendorServer.verifyCodes.get("13800000012");
        // Picks a code that surely differs from the one sent: 111111 if the sent code is 000000,
        // otherwise 000000.
        type(auth, "authcode_tv", "000000".equals(code) ? "111111" : "000000");
        click(auth, "submit_btn");
        assertEquals("验证码错误", text(dialogWith("alert_message"), "alert_message"));
        // Dismisses the error alert, while the real-name dialog stays open for another try with
        // the right code.
        click(ShadowDialog.getLatestDialog(), "alert_button1");

        type(auth, "authcode_tv", code);
        click(auth, "submit_btn");
        waitForEvent("onRealName");
        assertEquals(Arrays.asList("onRealNameSucceed"), events);
        VendorServer.User user = VendorServer.users.get(XDUser.getUser().getID());
        assertEquals("张三", user.realName);
        assertEquals("13800000012", user.phone);
        assertFalse(auth.isShowing());
    }

    @Test
    public void sendRealNameInfo() {
        tapTapLogin();
        events.clear();
        XDSDK.sendRealNameInfo("李四", "12345");
        // A 5-digit ID number is rejected with a message.
        assertEquals("onRealNameFailed 身份证号码有误", waitForEvent("onRealName"));
        events.clear();
        XDSDK.sendRealNameInfo("李四", "110105201506011238");
        assertEquals("onRealNameSucceed", waitForEvent("onRealName"));
        // A valid number sets the server user's authorizState to 1.
        assertEquals(1, VendorServer.users.get(XDUser.getUser().getID()).authorizState);
    }

    @Test
    public void bindPhone() {
        tapTapLogin();
        codeButtonReady();
        XDSDK.openMobileVerifyView();
        Dialog bind = dialogWith("phone_verify_submit");
        type(bind, "phone_verify_phone_number", "13900000021");
        click(bind, "phone_verify_action");
        waitFor(() -> VendorServer.verifyCodes.containsKey("13900000021"));
        type(bind, "phone_verify_code", VendorServer.verifyCodes.get("13900000021"));
        click(bind, "phone_verify_submit");
        // The bind dialog closes itself on success, and waitFor polls for that.
        waitFor(() -> !bind.isShowing());
        assertEquals("13900000021", VendorServer.users.get(XDUser.getUser().getID()).phone);

        XDSDK.openMobileVerifyView();
        Dialog again = dialogWith("phone_verify_submit");
        click(again, "close");
        // Closing asks for confirmation; alert_button1 confirms, and the dialog goes.
        click(ShadowDialog.getLatestDialog(), "alert_button1");
        assertFalse(again.isShowing());
    }

    @Test
    public void guestUpgradesWithTapTap() {
        XDTestSupport.guestLogin();
        String guest = XDUser.getUser().getID();
        events.clear();
        XDSDK.openUserBindView();
        started(XDViewActivity.class);
        assertTrue(withTag(dialogWith("bind_entry_first").getWindow().getDecorView(), Entry.TAPTAP).performClick());
        // Runs the sign-in that the bind screen posts for later.
        later();
        waitForEvent("onGuestBind");
        assertTrue(events.toString(), events.get(0).startsWith("onGuestBindSucceed"));
        // The old guest id is recorded in boundGuests, and the user now carries site 9.
        assertTrue(XDSdkPaths.boundGuests.containsKey(guest));
        assertEquals("9", XDUser.getUser().getSite());
    }

    @Test
    public void feedbackOpensTheServicePage() {
        tapTapLogin();
        XDSDK.userFeedback();
        XDWebView page = started(XDWebView.class);
        // The URL ends with SERVICE_URL followed by getKfApp.
        assertTrue(page.getIntent().getStringExtra("url").endsWith(XDCore.SERVICE_URL + XDCore.getKfApp()));
    }

    @Test
    public void openProtocol() {
        events.clear();
        XDSDK.openProtocol(0);
        waitForEvent("onProtocolOpen");
        assertEquals(Arrays.asList("onProtocolOpenSucceed"), events);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(XDWebView.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").contains("/protocol/user"));

        events.clear();
        XDSDK.openProtocol(7);
        // An unknown protocol index such as 7 is reported as onProtocolOpenFailed with invalid
        // protocol url.
        assertEquals("onProtocolOpenFailed  invalid protocol url", waitForEvent("onProtocolOpen"));
    }

    @Test
    public void aCanceledImagePickerAnswersThePage() throws Exception {
        XDSDK.openProtocol(0);
        XDWebView page = started(XDWebView.class);
        WebView web = (WebView) view(page, "xd_web");
        List<Object> answers = new ArrayList<>();
        ValueCallback<Uri> upload = answers::add;
        // openFileChooser is looked up by reflection on the chrome client's own class and invoked
        // with a callback that records its answers.
        Method openFileChooser = shadowOf(web).getWebChromeClient().getClass().getMethod("openFileChooser", ValueCallback.class);
        openFileChooser.setAccessible(true);
        openFileChooser.invoke(shadowOf(web).getWebChromeClient(), upload);
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // A cancelled chooser must still answer the callback, with a single null.
        assertEquals(Arrays.asList((Object) null), answers);
    }

    @Test
    public void exitAsksFirst() {
        List<String> answers = new ArrayList<>();
        ExitCallback answer = new ExitCallback() {
            @Override public void onConfirm() { answers.add("confirm"); }
            @Override public void onCancle() { answers.add("cancel"); }
        };
        XDSDK.exit(answer);
        // alert_button2 cancels and alert_button1 confirms, which gives the order cancel then
        // confirm.
        click(ShadowDialog.getLatestDialog(), "alert_button2");
        XDSDK.exit(answer);
        click(ShadowDialog.getLatestDialog(), "alert_button1");
        assertEquals(Arrays.asList("cancel", "confirm"), answers);
    }

    // ---- driving the screens ----

    /** a new TapTap player (each sign-in of the TapTap stand-in is a new account) */
    static void tapTapLogin() {
        // events is cleared before and after, so the caller starts with an empty list.
        events.clear();
        XDSDK.taptapLogin();
        started(XDViewActivity.class);
        waitForEvent("onLoginSucceed");
        events.clear();
    }

    static void logout() {
        events.clear();
        XDSDK.logout();
        waitForEvent("onLogoutSucceed");
        events.clear();
    }

    /**
     * Static and raised by 120 on each call, so the first call advances 120 minutes, the second
     * 240, and so on. Each advance then passes every code sent earlier in the JVM, even though the
     * system clock restarts each test.
     */
    private static int minutesOn;

    /** a code button waits a minute after the last code sent (kept across tests), and the clock restarts each test */
    static void codeButtonReady() {
        minutesOn += 120;
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutesOn));
    }

    /** the next activity of that type the SDK asked Android for, started as Android would */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T started(Class<T> type) {
        Activity[] found = new Activity[1];
        waitFor(() -> {
            // Takes the started intents in order, starting the first one of the wanted class and
            // discarding any ahead of it.
            while (found[0] == null && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
                if (type.getName().equals(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName())) {
                    found[0] = startNext();
                } else {
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
            }
            return found[0] != null;
        });
        // Idles so that work the new activity posted during creation runs before the caller uses
        // it.
        later();
        return (T) found[0];
    }

    /** the pay screen XDSDK.pay asked Android for, started as Android would, for an order of 6 cents */
    static ActivityController<XDPayActivity> payScreen(String orderId) {
        Map<String, String> order = new HashMap<>();
        order.put("Product_Price", "6");
        order.put("Product_Name", "gems");
        order.put("OrderId", orderId);
        events.clear();
        assertTrue(XDSDK.pay(order));
        Intent[] pay = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents for other activities are consumed and ignored until the pay screen's intent
            // arrives.
            if (next != null && XDPayActivity.class.getName().equals(next.getComponent().getClassName())) pay[0] = next;
            return pay[0] != null;
        });
        // setup takes the activity through create, start and resume with the SDK's own intent.
        ActivityController<XDPayActivity> screen = Robolectric.buildActivity(XDPayActivity.class, pay[0]).setup();
        later();
        return screen;
    }

    /** the last shown dialog holding that view */
    static Dialog dialogWith(String idName) {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Searches backwards from the newest shown dialog, so the most recent showing match
            // wins.
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                if (shown.get(i).isShowing() && shown.get(i).findViewById(id(idName)) != null) found[0] = shown.get(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void click(Object root, String idName) {
        // The id name is the assertion message, so a failed click names its view.
        assertTrue(idName, view(root, idName).performClick());
        later();
    }

    /** runs what the screens post for later (they start sign-ins half a second on) */
    static void later() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static String text(Object root, String idName) {
        return ((TextView) view(root, idName)).getText().toString();
    }
}
