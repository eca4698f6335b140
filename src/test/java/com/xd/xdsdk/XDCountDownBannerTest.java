package com.xd.xdsdk;

import static com.xd.xdsdk.XDTestSupport.events;
import static com.xd.xdsdk.XDTestSupport.id;
import static com.xd.xdsdk.XDTestSupport.waitFor;
import static com.xd.xdsdk.XDTestSupport.waitForEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.torbetec.stubs.AntiAddictionPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;

/** The count-down banner of the anti-addiction timer (a device in China: the kit counts play there only). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class XDCountDownBannerTest {

    @Test
    public void aMinorSeesTheTimeLeftBeforeTheNight() {
        // a weekday, 15 minutes before the night's no-play time (22:00 Beijing)
        AntiAddictionPaths.clock = Clock.fixed(Instant.parse("2026-12-16T13:45:00Z"), ZoneId.of("Asia/Shanghai"));
        XDTestSupport.init();
        guestEntersTheGame();
        XDSDK.sendRealNameInfo("王五", "110105201506011238");
        waitForEvent("onRealNameSucceed");
        events.clear();
        XDSDK.logout();
        waitForEvent("onLogoutSucceed");
        guestEntersTheGame();

        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow banner = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(banner.isShowing());
        assertEquals("您今日游戏时间还剩余 15 分钟，请注意适当休息。",
                ((TextView) banner.getContentView().findViewById(id("tv_pop_count_content"))).getText().toString());
        banner.getContentView().findViewById(id("ib_pop_count_close")).performClick();
        assertFalse(banner.isShowing());
    }

    /** a guest login, through the kit's tip on the time left */
    private static void guestEntersTheGame() {
        events.clear();
        XDSDK.guestLogin();
        waitFor(() -> !events.isEmpty() || limitTip() != null);
        if (events.isEmpty()) XDTestSupport.click(limitTip(), "limit_positive");
        waitForEvent("onLoginSucceed");
    }

    private static Dialog limitTip() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(id("limit_positive")) != null ? d : null;
    }
}
