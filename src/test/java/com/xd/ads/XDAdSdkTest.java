/*
 * Checks that XDAdSdk forwards login, register, unique-id, custom and session events to the
 * recorder of the channel chosen at init (AppLog for TT, GDTAction for GDT). It also checks that
 * events logged before init are replayed, and that malformed events and a refused parameter
 * request reach the ads callback. setUp starts VendorServer and resets XDAdSdk's statics, both
 * wrapper callbacks and both recorders' call lists, so each test begins uninitialised and sees
 * only its own calls. Init gets its parameters from the server after the call returns, so tests
 * poll with waitFor until the expected init call is recorded.
 */
package com.xd.ads;

import static com.xd.xdsdk.XDTestSupport.setStatic;
import static com.xd.xdsdk.XDTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bytedance.applog.AppLog;
import com.qq.gdt.action.GDTAction;
import com.xd.ads.gdtAction.GDTSdk;
import com.xd.ads.teaAgent.TeaSdk;
import com.xd.sdklib.helper.AdSdkUtill;

import java.util.ArrayList;
import java.util.List;

import net.torbetec.stubs.VendorServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XDAdSdkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // VendorServer answers the parameter requests that init sends, so it is started before any
        // test calls init.
        VendorServer.start();
        // XDAdSdk keeps its state in statics for the whole sandbox: each test starts uninitialised.
        setStatic(XDAdSdk.class, "INIT_FINISHED", false);
        // The kind is put back to TT so a test that inited the GDT channel does not hand its kind
        // to the next one.
        setStatic(XDAdSdk.class, "ADS_KIND", XDAdSdk.ADS_KIND_TEA);
        // Buffered events of an earlier test are dropped, so a replay after init shows only this
        // test's events.
        setStatic(XDAdSdk.class, "prepareEvents", null);
        setStatic(XDAdSdk.class, "customEvents", null);
        setStatic(XDAdSdk.class, "timeEvents", null);
        // Callbacks set on the TeaSdk and GDTSdk wrappers by an earlier test are removed as well.
        TeaSdk.setAdsSdkCallback(null);
        GDTSdk.setAdsSdkCallback(null);
        // Both recorders keep each call as a string, and clearing them makes list index 0 this
        // test's first call.
        AppLog.clearCalls();
        GDTAction.clearCalls();
    }

    /**
     * Builds the JSONObject form of an event body, for the overloads that take an object instead
     * of a string.
     */
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /** The app's way in: the adConfig asset names the TT parameters; events before init are replayed. */
    @Test
    public void initForTtChannelReplaysEarlierEvents() throws Exception {
        // initAdSdk returns the channel name it read from the adConfig asset, and that name
        // reappears as the second argument of the init call.
        assertEquals("taptap", AdSdkUtill.initAdSdk(context, "app1"));
        // One call with the guest method gives both a register and a login event, as the
        // containsAll below expects.
        AdSdkUtill.sendRegisterEventWithUniqueId(context, "u1", "guest");
        XDAdSdk.logSessionAction(AdSdkUtill.EVENT_ON_RESUME, context);
        // Nothing has reached AppLog yet: the parameters are still on their way, so these three
        // events wait to be replayed.
        assertTrue(AppLog.calls().isEmpty());

        // Four calls: init plus the replayed register, login and resume.
        waitFor(() -> AppLog.calls().size() == 4);
        List<String> calls = AppLog.calls();
        // the server's app id and name (its client_id); adConfig's channelName overrides its channel
        assertTrue(calls.get(0), calls.get(0).matches("init\\(\\d+, taptap, app1, true\\)"));
        // containsAll rather than equals leaves the order of the replayed events unchecked.
        assertTrue(calls.containsAll(List.of("onEventRegister(guest, true)", "onEventLogin(guest, true)", "onResume()")));
    }

    @Test
    public void initForGdtChannelReplaysEarlierEvents() throws Exception {
        // Logged before any init, so this string body must be buffered and replayed unchanged
        // after the GDT init.
        XDAdSdk.logAction(AdSdkUtill.EVENT_LOGIN, "{\"method\":\"qq\",\"isSuccess\":\"1\"}");
        XDAdSdk.init(context, "app2", "GDT");

        waitFor(() -> GDTAction.calls().size() == 2);
        // the server's user action set id and secret key
        assertTrue(GDTAction.calls().get(0).matches("init\\(\\d+, [0-9a-f]{32}\\)"));
        assertEquals("logAction(LOGIN, {\"method\":\"qq\",\"isSuccess\":\"1\"})", GDTAction.calls().get(1));
    }

    @Test
    public void logActionMapsToEachTtEvent() throws Exception {
        // initTt has already waited for and cleared the init call, so the list below holds only
        // these six events in order.
        initTt();
        // isSuccess "1" becomes true and "0" becomes false in the recorded calls.
        XDAdSdk.logAction(AdSdkUtill.EVENT_LOGIN, json("{\"method\":\"taptap\",\"isSuccess\":\"1\"}"));
        XDAdSdk.logAction(AdSdkUtill.EVENT_REGISTER, json("{\"method\":\"guest\",\"isSuccess\":\"0\"}"));
        XDAdSdk.logAction(AdSdkUtill.EVENT_UNIQUE_ID, json("{\"userUniqueId\":\"42\"}"));
        // A custom action goes to onEventV3 with its name and body.
        XDAdSdk.logCustomAction("open_shop", "{\"page\":1}");
        XDAdSdk.logSessionAction(AdSdkUtill.EVENT_ON_RESUME, context);
        XDAdSdk.logSessionAction(AdSdkUtill.EVENT_ON_PAUSE, context);

        assertEquals(List.of("onEventLogin(taptap, true)", "onEventRegister(guest, false)", "setUserUniqueID(42)",
                "onEventV3(open_shop, {\"page\":1})", "onResume()", "onPause()"), AppLog.calls());
    }

    @Test
    public void logActionMapsToEachGdtEvent() throws Exception {
        // Waiting for the single init call and then clearing it leaves only the logged events in
        // the list.
        XDAdSdk.init(context, "app3", "GDT");
        waitFor(() -> GDTAction.calls().size() == 1);
        GDTAction.clearCalls();
        XDAdSdk.logAction(AdSdkUtill.EVENT_LOGIN, "{\"method\":\"wx\"}");
        XDAdSdk.logAction(AdSdkUtill.EVENT_REGISTER, "{\"method\":\"wx\"}");
        XDAdSdk.logCustomAction("open_shop", json("{\"page\":2}"));
        // A session event on the GDT channel gives no GDTAction call, and the AppLog check below
        // shows it does not go to AppLog either.
        XDAdSdk.logSessionAction(AdSdkUtill.EVENT_ON_RESUME, context);

        assertEquals(List.of("logAction(LOGIN, {\"method\":\"wx\"})", "logAction(REGISTER, {\"method\":\"wx\"})",
                "logAction(open_shop, {\"page\":2})"), GDTAction.calls());
        assertTrue(AppLog.calls().isEmpty());
    }

    @Test
    public void userUniqueIdReachesGdtAsItsOwnAction() throws Exception {
        XDAdSdk.init(context, "app6", "GDT");
        waitFor(() -> GDTAction.calls().size() == 1);
        XDAdSdk.logAction(AdSdkUtill.EVENT_UNIQUE_ID, "{\"userUniqueId\":\"42\"}");

        // Index 1 follows the init call, which this test does not clear; the unique id travels
        // through logAction under USER_UNIQUE_ID.
        assertEquals("logAction(USER_UNIQUE_ID, {\"userUniqueId\":\"42\"})", GDTAction.calls().get(1));
    }

    /** TT events with a missing key or a number that is no integer reach onError, and nothing is sent. */
    @Test
    public void malformedTtEventsReachOnError() throws Exception {
        final List<String> errors = new ArrayList<>();
        // The callback records the rejecting action's name and the error code.
        XDAdSdk.setAdsSdkCallback((action, code, message) -> errors.add(action + " " + code));
        initTt();
        // Each of the four bodies leaves out a key its event needs or gives a value that is no
        // integer, such as number 2.5 or "x".
        XDAdSdk.logAction(XDAdsActionTypeConstant.PURCHASE.getEvent(), json("{\"isSuccess\":\"1\",\"amount\":\"6.5\"}"));
        XDAdSdk.logAction(XDAdsActionTypeConstant.INITIATE_CHECKOUT.getEvent(), json("{\"type\":\"gem\",\"name\":\"gems\","
                + "\"contentID\":\"1\",\"number\":\"2.5\",\"isVirtualCurrency\":\"0\",\"virtualCurrency\":\"\",\"currency\":\"CNY\",\"isSuccess\":\"1\"}"));
        XDAdSdk.logAction(XDAdsActionTypeConstant.ACCESS_PAYMENT_CHANNEL.getEvent(), json("{\"channel\":\"wx\"}"));
        XDAdSdk.logAction(XDAdsActionTypeConstant.QUEST.getEvent(), json("{\"questID\":\"q1\",\"type\":\"main\",\"name\":\"q\","
                + "\"number\":\"x\",\"desc\":\"\",\"isSuccess\":\"1\"}"));

        // All four rejections carry the same PARAMS_ERROR code, each under the name of the send
        // method that refused it.
        int code = XDAdSdkCallback.ErrorCode.PARAMS_ERROR.getCode();
        assertEquals(List.of("sendPurchaseEvent " + code, "sendCheckoutEvent " + code,
                "sendAccessPaymentChannelEvent " + code, "sendQuestEvent " + code), errors);
        assertTrue(AppLog.calls().isEmpty());
    }

    /** A parameter request the server refuses reaches the callback, and nothing is initialised. */
    @Test
    public void failedParameterRequestReachesOnError() throws Exception {
        final List<String> errors = new ArrayList<>();
        XDAdSdk.setAdsSdkCallback((action, code, message) -> errors.add(action + " " + code));
        // With the NONE channel the parameter request fails, and init reports OTHER_ERROR under
        // the action name init.
        XDAdSdk.init(context, "app4", "NONE");

        waitFor(() -> !errors.isEmpty());
        assertEquals(List.of("init " + XDAdSdkCallback.ErrorCode.OTHER_ERROR.getCode()), errors);
        // An event logged after the failed init stays unsent: even after the main looper has run
        // its queued tasks, AppLog is empty.
        XDAdSdk.logAction(AdSdkUtill.EVENT_LOGIN, "{\"method\":\"wx\",\"isSuccess\":\"1\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppLog.calls().isEmpty());
    }

    private void initTt() throws Exception {
        // The four-argument init takes the channel name directly, as the adConfig asset supplies
        // it for initAdSdk.
        XDAdSdk.init(context, "app5", "TT", "taptap");
        waitFor(() -> AppLog.calls().size() == 1);
        AppLog.clearCalls();
    }
}
