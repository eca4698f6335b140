/*
 * Drives the anti-addiction kit's time-left banner and limit tip under Robolectric, with
 * AntiAddictionPaths.clock fixed to one instant in Asia/Shanghai so the kit's day and night rules
 * behave the same on every run. Each test sets the clock before XDTestSupport.init, then logs in
 * and reads the kit's popup or dialog by view id. entersTheGame and limitTip share the
 * XDTestSupport.events list. A login either reports an event at once or first shows the limit tip,
 * and that tip's positive button lets the login go on.
 */
package com.xd.xdsdk;

import static com.xd.xdsdk.XDTestSupport.events;
import static com.xd.xdsdk.XDTestSupport.id;
import static com.xd.xdsdk.XDTestSupport.waitFor;
import static com.xd.xdsdk.XDTestSupport.waitForEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taptap.antiaddiction.core.AntiAddictionKit;

import net.torbetec.stubs.AntiAddictionPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.concurrent.TimeUnit;

/** The anti-addiction timer's count-down banner and entry tip (a device in China: the kit counts play there only). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class XDCountDownBannerTest {

    @Test
    public void aGuestSeesTheTimeLeftBeforeTheNight() {
        // a weekday, a second more than 15 minutes before the night's no-play time (22:00 Beijing)
        AntiAddictionPaths.clock = Clock.fixed(Instant.parse("2026-12-16T13:44:59Z"), ZoneId.of("Asia/Shanghai"));
        XDTestSupport.init();
        entersTheGame(XDSDK::guestLogin);
        // No popup exists right after login, which pins that the banner comes from the timer's
        // tick and not from the login itself.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the timer's next second
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow banner = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(banner.isShowing());
        String text = ((TextView) banner.getContentView().findViewById(id("tv_pop_count_content"))).getText().toString();
        assertTrue(text, text.contains("还剩余 15 分钟"));
        // performClick on the close button hides the popup, and isShowing then reports false.
        banner.getContentView().findViewById(id("ib_pop_count_close")).performClick();
        assertFalse(banner.isShowing());
    }

    @Test
    public void aGuestAtNightMayOnlyAuthenticateOrQuit() {
        // 15:00Z is 23:00 in Asia/Shanghai, inside the no-play time, so a guest gets the limit tip
        // instead of a login.
        AntiAddictionPaths.clock = Clock.fixed(Instant.parse("2026-12-16T15:00:00Z"), ZoneId.of("Asia/Shanghai"));
        XDTestSupport.init();
        // Cleared so that waitForEvent reads this login's outcome, not an event left by init.
        events.clear();
        XDSDK.guestLogin();
        waitFor(() -> limitTip() != null);
        assertEquals("去实名认证", ((TextView) limitTip().findViewById(id("limit_positive"))).getText().toString());
        // The negative button quits, which the SDK reports as a cancelled login.
        XDTestSupport.click(limitTip(), "limit_negative");
        assertEquals("onLoginCanceled", waitForEvent("onLogin"));
    }

    @Test
    public void aRealNameSentInTheGameGivesTheKitTheNewType() {
        // 04:00Z is noon in Asia/Shanghai, outside the night rule, so the login goes through the
        // tip on time left.
        AntiAddictionPaths.clock = Clock.fixed(Instant.parse("2026-12-16T04:00:00Z"), ZoneId.of("Asia/Shanghai"));
        XDTestSupport.init();
        entersTheGame(() -> {
            XDSDK.taptapLogin();
            XDTestSupport.startNext();
        });
        XDSDK.sendRealNameInfo("张小明", "110101201203071238"); // 14 years old
        // the kit's rules for minors: 90 minutes a day, and 50 yuan a payment from 8 to 15 years
        waitFor(() -> limitMessage().contains("还剩余90分钟"));
        XDTestSupport.click(limitTip(), "limit_positive");
        // 6000 is expected to exceed the single-payment limit that the message then shows for this
        // age group.
        AntiAddictionKit.checkPayLimit(6000);
        waitFor(() -> limitMessage().contains("单次充值不能超过50元"));
        // Sending the real name must not log the player in again, so only one onLoginSucceed may
        // be recorded.
        assertEquals(1, events.stream().filter(e -> e.startsWith("onLoginSucceed")).count());
    }

    /** a login, through the kit's tip on the time left */
    private static void entersTheGame(Runnable login) {
        events.clear();
        login.run();
        // Either an event arrives, meaning the login went straight through, or the kit shows its
        // tip first.
        waitFor(() -> !events.isEmpty() || limitTip() != null);
        // The tip's positive button is clicked only when no event came, and the login then
        // proceeds to onLoginSucceed.
        if (events.isEmpty()) XDTestSupport.click(limitTip(), "limit_positive");
        waitForEvent("onLoginSucceed");
    }

    private static String limitMessage() {
        // Returns an empty string rather than null when no tip shows, so callers can use contains
        // inside waitFor.
        return limitTip() == null ? "" : ((TextView) limitTip().findViewById(id("limit_message"))).getText().toString();
    }

    private static Dialog limitTip() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog counts as the limit tip only if it is showing and holds
        // limit_positive; otherwise null is returned.
        return d != null && d.isShowing() && d.findViewById(id("limit_positive")) != null ? d : null;
    }
}
