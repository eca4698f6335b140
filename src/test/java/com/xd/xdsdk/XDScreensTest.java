package com.xd.xdsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.xd.sdklib.helper.ProtocolConfigUtil;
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
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The XD SDK's screens, opened through XDSDK as the game does and driven by their view ids. */
@RunWith(RobolectricTestRunner.class)
public class XDScreensTest {
    static final List<String> events = new ArrayList<>();
    Activity activity;

    @Before
    public void setUp() throws Exception {
        VendorServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        XDSDK.setCallback((XDCallback) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{XDCallback.class}, (p, m, a) -> {
                    events.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
                    System.out.println("XD <- " + events.get(events.size() - 1));
                    return null;
                }));
        events.clear();
    }

    void init() throws Exception {
        XDSDK.initSDK(activity, "screens-app", 0, "channel", "1.0", true, true);
        waitUntil(() -> events.contains("onProtocolAgreed") || showing("privacy_agree"));
        if (showing("privacy_agree")) click(ShadowDialog.getLatestDialog(), "privacy_agree");
        waitUntil(() -> XDCore.isInited() && events.contains("onProtocolAgreed"));
        events.clear();
    }

    void guestLogin() throws Exception {
        if (XDSDK.isLoggedIn()) XDSDK.logout();
        XDSDK.guestLogin();
        waitUntil(() -> events.stream().anyMatch(e -> e.startsWith("onLogin")));
        assertTrue(events.toString(), XDSDK.isLoggedIn());
        events.clear();
    }

    @Test
    public void privacyConsentAtInit() throws Exception {
        // a newer privacy policy than the one agreed to (if any) is shown again
        VendorServer.protocolVersions.put("privacy", VendorServer.protocolVersion("privacy") + 1);
        Field kept = ProtocolConfigUtil.class.getDeclaredField("instance");
        kept.setAccessible(true);
        kept.set(null, null); // the versions are read once a process, as at a new start of the app
        XDSDK.initSDK(activity, "screens-app", 0, "channel", "1.0", true, true);
        waitUntil(() -> showing("privacy_agree"));
        Dialog privacy = ShadowDialog.getLatestDialog();
        click(privacy, "privacy_disagree");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertFalse(privacy.isShowing());
        assertTrue(text(alert, "alert_message").startsWith("需要同意《隐私政策》"));
        click(alert, "alert_button1");
        assertTrue(privacy.isShowing());
        assertFalse(events.contains("onProtocolAgreed"));
        click(privacy, "privacy_agree");
        waitUntil(() -> events.contains("onInitSucceed") || XDCore.isInited());
        assertTrue(events.contains("onProtocolAgreed"));
    }

    @Test
    public void startScreenEntries() throws Exception {
        init();
        if (XDSDK.isLoggedIn()) XDSDK.logout();
        XDCore.setGameType(0); // a game with every entry (the server's app is a TapTap game)
        XDSDK.setLoginEntries(new String[]{"TAPTAP_LOGIN", "GUEST_LOGIN", "XD_LOGIN"});
        XDSDK.login();
        Activity start = launch(XDStartView.class);
        click(start, "login_entry_second");
        waitUntil(() -> events.stream().anyMatch(e -> e.startsWith("onLogin")));
        assertTrue(events.toString(), events.get(0).startsWith("onLoginSucceed"));
        assertTrue(XDUser.getUser().isGuester());

        XDSDK.logout();
        XDSDK.login();
        start = launch(XDStartView.class);
        events.clear();
        click(start, "login_entry_first");
        waitUntil(() -> events.stream().anyMatch(e -> e.startsWith("onLogin")));
        assertTrue(events.toString(), events.get(0).startsWith("onLoginSucceed"));
        assertEquals("9", XDUser.getUser().getSite());

        XDSDK.logout();
        XDSDK.login();
        start = launch(XDStartView.class);
        click(start, "login_entry_bottom");
        Activity login = launch(XDViewActivity.class);
        assertNotNull(view(login, "username"));
        assertNotNull(view(login, "legal_check"));
        XDCore.setGameType(2);
    }

    @Test
    public void userCentreAndLogout() throws Exception {
        init();
        guestLogin();
        assertTrue(XDSDK.openUserCenter());
        launch(XDViewActivity.class);
        click(ShadowDialog.getLatestDialog(), "logout_btn");
        Dialog alert = ShadowDialog.getLatestDialog();
        click(alert, "alert_button2");
        waitUntil(() -> events.contains("onLogoutSucceed"));
        assertFalse(XDSDK.isLoggedIn());
    }

    @Test
    public void pay() throws Exception {
        init();
        if (XDSDK.isLoggedIn()) XDSDK.logout();
        Map<String, String> order = new HashMap<>();
        order.put("Product_Price", "6");
        order.put("Product_Name", "gems");
        order.put("OrderId", "game-order-1");
        assertFalse(XDSDK.pay(order));
        waitUntil(() -> !events.isEmpty());
        assertEquals(Arrays.asList("onPayFailed[login first]"), events);

        guestLogin();
        order.put("Product_Price", "0");
        assertFalse(XDSDK.pay(order));
        waitUntil(() -> !events.isEmpty());
        assertEquals(Arrays.asList("onPayFailed[参数错误]"), events);

        events.clear();
        order.put("Product_Price", "6");
        assertTrue(XDSDK.pay(order));
        click(launch(XDPayActivity.class), "iv_alipay");
        // no Alipay app: the order is paid on the shop's page, which the player leaves unpaid
        launch(XDWebView.class);
        assertTrue(VendorServer.orders.values().stream().anyMatch(o -> "game-order-1".equals(o.params.get("order_id"))));
        click(dialogWith("web"), "back");
        waitUntil(() -> !events.isEmpty());
        assertEquals(Arrays.asList("onPayCanceled"), events);
    }

    @Test
    public void openProtocol() throws Exception {
        init();
        XDSDK.openProtocol(0);
        waitUntil(() -> !events.isEmpty());
        assertEquals(Arrays.asList("onProtocolOpenSucceed"), events);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(XDWebView.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").contains("/protocol/user"));

        events.clear();
        XDSDK.openProtocol(7);
        waitUntil(() -> !events.isEmpty());
        assertTrue(events.get(0).startsWith("onProtocolOpenFailed"));
    }

    @Test
    public void exitAsksFirst() throws Exception {
        init();
        List<String> answers = new ArrayList<>();
        ExitCallback cb = new ExitCallback() {
            public void onConfirm() { answers.add("confirm"); }
            public void onCancle() { answers.add("cancel"); }
        };
        XDSDK.exit(cb);
        click(ShadowDialog.getLatestDialog(), "alert_button2");
        XDSDK.exit(cb);
        click(ShadowDialog.getLatestDialog(), "alert_button1");
        assertEquals(Arrays.asList("cancel", "confirm"), answers);
    }

    @Test
    public void feedbackOpensTheServicePage() throws Exception {
        init();
        tapTapLogin();
        XDSDK.userFeedback();
        XDWebView page = launch(XDWebView.class);
        assertTrue(page.getIntent().getStringExtra("url").endsWith(XDCore.SERVICE_URL + XDCore.getKfApp()));
    }

    @Test
    public void guestUpgradesWithTapTap() throws Exception {
        init();
        guestLogin();
        String guest = XDUser.getUser().getID();
        XDSDK.openUserBindView();
        launch(XDViewActivity.class);
        click(dialogWith("bind_entry_center"), "bind_entry_center");
        launchIfStarted(XDViewActivity.class);
        waitUntil(() -> !events.isEmpty());
        assertTrue(events.toString(), events.get(0).startsWith("onGuestBindSucceed"));
        assertTrue(XDSdkPaths.boundGuests.containsKey(guest));
    }

    @Test
    public void realNameWithPhoneAndCode() throws Exception {
        init();
        guestLogin();
        XDSDK.openRealName();
        Dialog auth = dialogWith("submit_btn");
        type(auth, "name_tv", "张三");
        type(auth, "id_tv", "110105199003071239");
        type(auth, "phone_tv", "13800000012");
        click(auth, "authcode_btn");
        waitUntil(() -> VendorServer.verifyCodes.containsKey("13800000012"));
        type(auth, "authcode_tv", "000000".equals(VendorServer.verifyCodes.get("13800000012")) ? "111111" : "000000");
        click(auth, "submit_btn");
        waitUntil(() -> showing("alert_message"));
        assertEquals("验证码错误", text(ShadowDialog.getLatestDialog(), "alert_message"));
        click(ShadowDialog.getLatestDialog(), "alert_button1");

        type(auth, "authcode_tv", VendorServer.verifyCodes.get("13800000012"));
        click(auth, "submit_btn");
        waitUntil(() -> !events.isEmpty());
        assertEquals(Arrays.asList("onRealNameSucceed"), events);
        VendorServer.User user = VendorServer.users.get(XDUser.getUser().getID());
        assertEquals("张三", user.realName);
        assertEquals("13800000012", user.phone);
        assertFalse(auth.isShowing());
    }

    @Test
    public void sendRealNameInfo() throws Exception {
        init();
        guestLogin();
        XDSDK.sendRealNameInfo("李四", "12345");
        waitUntil(() -> !events.isEmpty());
        assertEquals(Arrays.asList("onRealNameFailed[身份证号码有误]"), events);
        events.clear();
        XDSDK.sendRealNameInfo("李四", "110105201506011238");
        waitUntil(() -> !events.isEmpty());
        assertEquals(Arrays.asList("onRealNameSucceed"), events);
        assertEquals(1, VendorServer.users.get(XDUser.getUser().getID()).authorizState);
    }

    @Test
    public void bindPhone() throws Exception {
        init();
        guestLogin();
        XDSDK.openMobileVerifyView();
        Dialog bind = dialogWith("phone_verify_submit");
        type(bind, "phone_verify_phone_number", "13900000021");
        click(bind, "phone_verify_action");
        waitUntil(() -> VendorServer.verifyCodes.containsKey("13900000021"));
        type(bind, "phone_verify_code", VendorServer.verifyCodes.get("13900000021"));
        click(bind, "phone_verify_submit");
        waitUntil(() -> !bind.isShowing());
        assertEquals("13900000021", VendorServer.users.get(XDUser.getUser().getID()).phone);

        XDSDK.openMobileVerifyView();
        Dialog again = dialogWith("phone_verify_submit");
        click(again, "close");
        click(ShadowDialog.getLatestDialog(), "alert_button1");
        assertFalse(again.isShowing());
    }

    void tapTapLogin() throws Exception {
        if (XDSDK.isLoggedIn()) XDSDK.logout();
        XDSDK.taptapLogin();
        launchIfStarted(XDViewActivity.class);
        waitUntil(() -> events.stream().anyMatch(e -> e.startsWith("onLogin")));
        assertEquals("9", XDUser.getUser().getSite());
        events.clear();
    }

    // ---- driving the screens ----

    /** the activity of that type if the SDK asked Android to start one */
    static void launchIfStarted(Class<? extends Activity> type) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                Robolectric.buildActivity(type, i).setup();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }

    /** the last shown dialog holding that view */
    static Dialog dialogWith(String id) throws Exception {
        Dialog[] found = new Dialog[1];
        waitUntil(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                if (shown.get(i).isShowing() && view(shown.get(i), id) != null) found[0] = shown.get(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void type(Object root, String name, String text) {
        ((TextView) view(root, name)).setText(text);
    }

    /** the activity the SDK asked Android to start, created as Android would */
    static <T extends Activity> T launch(Class<T> type) throws Exception {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        T a = Robolectric.buildActivity(type, found[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static boolean showing(String id) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && view(d, id) != null;
    }

    static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    static View view(Object root, String name) {
        return root instanceof Dialog ? ((Dialog) root).findViewById(id(name)) : ((Activity) root).findViewById(id(name));
    }

    static String text(Object root, String name) {
        return ((TextView) view(root, name)).getText().toString();
    }

    static void click(Object root, String name) {
        View v = view(root, name);
        assertNotNull(name, v);
        assertTrue(name, v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 400 && !c.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(c.getAsBoolean());
    }
}
