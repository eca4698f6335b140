/*
 * Runs the anti-addiction kit against VendorServer with a fixed server clock and records what the
 * kit reports. Result codes come through the init callback, and tips, count-down pops, dismissals
 * and socket states come from the Platform inner class, which writes them as strings. Each test
 * builds a user of a chosen age, authenticates, and then advances the main looper's clock with
 * play to drive the kit's timers. waitFor polls the looper until a condition holds, so results
 * posted from background work get to run.
 */
package com.taptap.antiaddiction.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.taptap.antiaddiction.OnResultListener;
import com.taptap.antiaddiction.settings.AntiAddictionSettings;
import com.taptap.antiaddiction.uiinterface.AccountLimitTipEnum;
import com.taptap.antiaddiction.uiinterface.AntiAddictionPlatformInter;
import com.taptap.antiaddiction.uiinterface.StrictTypeEnum;
import com.xd.xdsdk.XDTestSupport;

import net.torbetec.stubs.AntiAddictionPaths;
import net.torbetec.stubs.VendorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Drives the kit as XDCore joins it: init with a callback and a platform interface, then the calls.
 * The server's clock stands on a Wednesday at 12:10 Beijing time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class AntiAddictionKitTest {
    private static final Instant NOW = Instant.parse("2026-12-16T04:10:00Z");
    /**
     * The %d takes the minutes left. A minor with no play yet today gets 90, and 5400 seconds in
     * these tests is those 90 minutes.
     */
    private static final String MINOR_TIP = "您今日游戏时间还剩余%d分钟，请注意适当休息。";

    private final List<Integer> codes = new ArrayList<>();
    /**
     * Copy-on-write, like socket, so a read inside waitFor sees a whole list even if a platform
     * callback adds to it from another thread.
     */
    private final List<String> shown = new CopyOnWriteArrayList<>();
    private final List<String> dismissed = new ArrayList<>();
    private final List<Boolean> socket = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        VendorServer.start();
        // Server time comes from this clock, so a test can move it before authenticating without
        // touching the device clock, as the night test does.
        AntiAddictionPaths.clock = Clock.fixed(NOW, ZoneId.of("Asia/Shanghai"));
        // the kit keeps one session a process; each test starts it afresh
        XDTestSupport.setStatic(AntiAddictionCore.class, "sdkInited", false);
        // Reset along with sdkInited so that a test which called gameStarted leaves no started
        // game behind for the next test.
        AntiAddictionCore.isGameStarted = false;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AntiAddictionKit.init(activity, new AntiAddictionKit.AntiAddictionCallback() {
            @Override
            public void onAntiAddictionResult(int code, String result) {
                // Codes are kept in arrival order, so a test can assert a sequence such as 1040
                // then 500.
                codes.add(code);
            }
        }, true, true, new Platform());
    }

    /** a user of the server, of the given age (none: no real name) */
    private static VendorServer.User user(int age) {
        VendorServer.User u = VendorServer.newUser(null, "xd");
        // A negative age leaves the user without an ID card or authorization state; the tests
        // expect the no-real-name tip for such a user.
        if (age >= 0) {
            // The birth year is the device calendar's year minus age, placed after a six-digit
            // prefix. For example, age 12 puts a year twelve below the current one.
            u.idCard = "110101" + (Calendar.getInstance().get(Calendar.YEAR) - age) + "01010015";
            u.authorizState = 1;
        }
        return u;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 30 seconds of wall time and polls every 20 ms. Each round idles the main
        // looper so callbacks posted from background work run before the next check.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void authenticate(VendorServer.User u) throws InterruptedException {
        // Cleared first so the wait and the assertions see only this call's output. The first code
        // to arrive marks the end of the kit's authentication round trip.
        codes.clear();
        shown.clear();
        AntiAddictionKit.authenticate(u.token, "toybox");
        waitFor(() -> !codes.isEmpty());
    }

    private static void play(int seconds) {
        // idleFor moves Robolectric's main-looper clock ahead and runs everything due, so the
        // kit's timers fire as if that many seconds of play had passed, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void authenticatesAnAdultWithNoTip() throws Exception {
        authenticate(user(30));
        // An adult gets code 500 and no tip, and the kit stores accountType 4 for the user.
        assertEquals(List.of(500), codes);
        assertEquals(List.of(), shown);
        assertEquals(4, AntiAddictionCore.getCurrentUser().accountType);

        codes.clear();
        // The one-argument overload with a token the server does not know still ends with 500, but
        // leaves no current user.
        AntiAddictionKit.authenticate("no such token");
        waitFor(() -> !codes.isEmpty());
        assertEquals(List.of(500), codes);
        assertNull(AntiAddictionCore.getCurrentUser());
    }

    @Test
    public void authenticatesAMinorWithTheTimeLeft() throws Exception {
        authenticate(user(12));
        // A 12-year-old gets 1040 and the entry tip with 90 minutes, and accountType 2.
        assertEquals(List.of(1040), codes);
        assertEquals(List.of("limitTip STATE_CHILD_ENTER_NO_LIMIT 健康游戏提示 " + String.format(MINOR_TIP, 90)), shown);
        assertEquals(2, AntiAddictionCore.getCurrentUser().accountType);
    }

    @Test
    public void authenticatesAUserWithoutRealNameWithTheExperienceTime() throws Exception {
        authenticate(user(-1));
        assertEquals(List.of(1040), codes);
        assertEquals(List.of("limitTip STATE_ENTER_NO_LIMIT 健康游戏提示 您当前未提交实名信息，根据国家相关规定，游戏体验时间为60分钟，登记实名信息后可深度体验。"), shown);
    }

    @Test
    public void atNightAMinorAndAUserWithoutRealNameAreStopped() throws Exception {
        // 15:00 UTC is 23:00 in Asia/Shanghai, inside the 22:00 to 8:00 window that the tips name.
        AntiAddictionPaths.clock = Clock.fixed(Instant.parse("2026-12-16T15:00:00Z"), ZoneId.of("Asia/Shanghai"));
        authenticate(user(12));
        assertEquals(List.of(1050), codes);
        assertEquals(List.of("limitTip STATE_CHILD_ENTER_STRICT 健康游戏提示 每日22点至次日8点为健康保护时段，当前无法进入游戏。"), shown);
        authenticate(user(-1));
        // The user with no real name gets 1030 and a different night tip from the minor's 1050.
        assertEquals(List.of(1030), codes);
        assertEquals(List.of("limitTip STATE_ENTER_LIMIT 健康游戏提示 根据国家相关规定，每日22点至次日8点为健康保护时段，当前无法进入游戏，登记实名信息后可深度体验。"), shown);
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void aForeignDeviceSkipsTheChecks() throws Exception {
        authenticate(user(12));
        waitFor(() -> codes.size() == 2);
        // With the en-rUS locale the kit reports 1040 and then 500 and shows nothing. The 100000
        // pay check then passes with 1020, the code an adult gets.
        assertEquals(List.of(1040, 500), codes);
        assertEquals(List.of(), shown);
        codes.clear();
        AntiAddictionKit.checkPayLimit(100000);
        waitFor(() -> !codes.isEmpty());
        assertEquals(List.of(1020), codes);
    }

    @Test
    public void thePlayTimerStoresIntervalsAndUploadsThemWhenTheGameStops() throws Exception {
        VendorServer.User u = user(12);
        authenticate(u);
        AntiAddictionKit.gameStarted();
        // Waits for the first connected report after gameStarted.
        waitFor(() -> socket.contains(true));
        play(150);
        AntiAddictionSettings settings = AntiAddictionSettings.getInstance();
        // After 150 s there are two stored rows, each with four comma-separated second values that
        // form two start and end pairs, each pair 60 apart.
        waitFor(() -> settings.getCountTime(u.id).split(";").length == 2);
        for (String row : settings.getCountTime(u.id).split(";")) {
            String[] times = row.split(",");
            assertEquals(60, Long.parseLong(times[1]) - Long.parseLong(times[0]));
            assertEquals(60, Long.parseLong(times[3]) - Long.parseLong(times[2]));
            // server times in seconds, on the server's day
            assertEquals(NOW.getEpochSecond(), Long.parseLong(times[0]), 300);
        }
        // 5400 − 150 = 5250 s remain of the minor's day.
        assertEquals(5400 - 150, AntiAddictionCore.getCurrentUser().remainTime);

        AntiAddictionKit.gameStoped();
        // opened, then closed: after onClosed OkHttp may also report the closed socket's failure
        waitFor(() -> settings.getCountTime(u.id).isEmpty() && socket.size() > 1 && socket.lastIndexOf(true) == 0);
        // The count-down pop is dismissed with forceLogout false.
        assertTrue(dismissed.contains("pop false"));
        // the server counted the 150 s: a new session has 88 minutes left
        authenticate(u);
        // 5250 s is 87.5 minutes, and the tip shows 88.
        assertEquals(List.of("limitTip STATE_CHILD_ENTER_NO_LIMIT 健康游戏提示 " + String.format(MINOR_TIP, 88)), shown);
    }

    @Test
    public void aMinorGetsTheCountDownPopAndTheQuitTipAtTheLimit() throws Exception {
        // an earlier session, unsent, leaves 16 minutes
        VendorServer.User u = user(12);
        // The earlier interval starts 300 s before server time and lasts 5400 − 960 = 4440 s. That
        // leaves 960 s, which is 16 minutes.
        long start = NOW.getEpochSecond() - 300;
        AntiAddictionSettings.getInstance().addCountTime(u.id, start, start + 5400 - 960, start, start + 5400 - 960);
        authenticate(u);
        codes.clear();
        shown.clear();
        AntiAddictionKit.gameStarted();
        // After 60 s, 900 s remain, so the first pop shows 900 with final mode 2.
        play(60);
        String end = "健康游戏提示 您今日游戏时间已用完，请注意适当休息。";
        assertEquals(List.of("pop " + end + " 900 2"), shown);
        // Another 840 s leaves 60 s, which brings a second pop showing 60.
        play(900 - 60);
        assertEquals("pop " + end + " 60 2", shown.get(1));
        // The last 60 s reach zero, which brings code 1030, the quit tip and remainTime 0.
        play(60);
        waitFor(() -> !codes.isEmpty());
        assertEquals(List.of(1030), codes);
        assertEquals("limitTip STATE_CHILD_QUIT_TIP " + end, shown.get(2));
        assertEquals(0, AntiAddictionCore.getCurrentUser().remainTime);
    }

    @Test
    public void checkPayLimitLetsAnAdultPayAndStopsAMinorOverTheLimit() throws Exception {
        authenticate(user(30));
        codes.clear();
        AntiAddictionKit.checkPayLimit(100000);
        waitFor(() -> !codes.isEmpty());
        // An adult's 100000 passes with 1020.
        assertEquals(List.of(1020), codes);

        authenticate(user(12));
        codes.clear();
        shown.clear();
        AntiAddictionKit.checkPayLimit(3000);
        waitFor(() -> !codes.isEmpty());
        assertEquals(List.of(), shown);
        // For the minor, 3000 passes with no tip, while 6000 is stopped with the pay-limit tip.
        AntiAddictionKit.checkPayLimit(6000);
        waitFor(() -> codes.size() == 2);
        assertEquals(List.of("limitTip STATE_PAY_LIMIT 健康消费提示 根据国家相关规定，您单次充值不能超过50元。"), shown);
    }

    @Test
    public void paySuccessReportsThePayment() throws Exception {
        authenticate(user(12));
        codes.clear();
        AntiAddictionKit.paySuccess(5000);
        waitFor(() -> !codes.isEmpty());
        // A reported payment ends with code 3000.
        assertEquals(List.of(3000), codes);
    }

    @Test
    public void logoutStopsTheTimerAndForgetsTheUser() throws Exception {
        VendorServer.User u = user(12);
        authenticate(u);
        AntiAddictionKit.gameStarted();
        play(30);
        // Logging out after 30 s of play forgets the user and dismisses the pop by login state
        // change.
        AntiAddictionKit.logout();
        assertNull(AntiAddictionCore.getCurrentUser());
        assertTrue(dismissed.contains("pop by login"));
        // the interval is kept for the user's next check
        waitFor(() -> !AntiAddictionSettings.getInstance().getCountTime(u.id).isEmpty());
        codes.clear();
        // With no current user, the 100000 pay check still ends with 1020.
        AntiAddictionKit.checkPayLimit(100000);
        waitFor(() -> !codes.isEmpty());
        assertEquals(List.of(1020), codes);
    }

    @Test
    public void theCheckSendsStoredIntervalsOfTheServersDayOnly() throws Exception {
        VendorServer.User today = user(12);
        VendorServer.User yesterday = user(12);
        long start = NOW.getEpochSecond() - 300;
        // Today's row covers 300 s of the server's day, so 90 − 5 = 85 minutes remain, and the row
        // is cleared once sent.
        AntiAddictionSettings.getInstance().addCountTime(today.id, start, start + 300, start, start + 300);
        // The first pair here lies 86400 s earlier, on the previous server day, so it is not
        // counted and the tip still shows 90.
        AntiAddictionSettings.getInstance().addCountTime(yesterday.id, start - 86400, start - 86100, start, start + 300);
        authenticate(today);
        assertEquals(List.of("limitTip STATE_CHILD_ENTER_NO_LIMIT 健康游戏提示 " + String.format(MINOR_TIP, 85)), shown);
        assertEquals("", AntiAddictionSettings.getInstance().getCountTime(today.id));
        authenticate(yesterday);
        assertEquals(List.of("limitTip STATE_CHILD_ENTER_NO_LIMIT 健康游戏提示 " + String.format(MINOR_TIP, 90)), shown);
    }

    /** the platform interface, as XDCore implements it, noting what the kit shows */
    private class Platform implements AntiAddictionPlatformInter {
        /**
         * Always answers false, so the kit never sees a tip dialog as already up. The no-op
         * methods leave progress and real-name dialogs out of the record.
         */
        @Override
        public boolean hasTipDialogShow() {
            return false;
        }

        @Override
        public void dismissProgress() {
        }

        @Override
        public void showAuthTipProgress() {
        }

        @Override
        public void showAccountTip(int code, String msg) {
            shown.add("tip " + code + " " + msg);
        }

        @Override
        public void showAccountTip(AccountLimitTipEnum tip, StrictTypeEnum strictType, String title, String description, OnResultListener listener) {
            shown.add("tip " + tip + " " + strictType + " " + title + " " + description);
        }

        @Override
        public void showAccountLimitTip(AccountLimitTipEnum tip, String title, String msg, int popTime, OnResultListener listener) {
            // Both limit-tip overloads write the same "limitTip" string, so assertions do not
            // depend on which overload the kit calls.
            shown.add("limitTip " + tip + " " + title + " " + msg);
        }

        @Override
        public void showAccountLimitTip(AccountLimitTipEnum tip, String title, String msg, OnResultListener listener, int popTime, boolean showPrivilege) {
            shown.add("limitTip " + tip + " " + title + " " + msg);
        }

        @Override
        public void openRealNameAndPhoneDialog(int code, OnResultListener listener) {
        }

        @Override
        public void showCountTimePop(String title, String content, int restTime, int finalMode) {
            // restTime and finalMode end the string, for example "pop title content 900 2".
            shown.add("pop " + title + " " + content + " " + restTime + " " + finalMode);
        }

        @Override
        public void dismissCountTimePop(boolean forceLogout) {
            dismissed.add("pop " + forceLogout);
        }

        @Override
        public void dismissCountTimePopByLoginStateChange() {
            dismissed.add("pop by login");
        }

        @Override
        public void webSocketStatusChanged(boolean connected) {
            socket.add(connected);
        }
    }
}
