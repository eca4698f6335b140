/*
 * Drives XDTrafficControl.check against VendorServer, whose trafficInterval map sets how often it
 * admits a player for an app id. The shared callback appends one word per outcome to results, so
 * each test asserts the exact sequence of outcomes. A first check is admitted at once. A second
 * check within the interval opens a queue dialog with an estimated wait, asks again once the
 * stored admission time has passed, and closes either on admission or through its cancel button.
 * Outcomes arrive after check returns, so waitUntil sleeps and drains the main looper until a
 * condition holds.
 */
package com.xd.sdk.trafficcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import net.torbetec.stubs.VendorServer;
import net.torbetec.stubs.XDSdkPaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The traffic-control queue (XDTrafficControl.check) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XDTrafficControlTest {
    /**
     * Outcomes in arrival order; tests clear it between steps so each assertion covers one check
     * only.
     */
    private final List<String> results = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        VendorServer.start();
        // A fully set-up Activity hosts the queue dialog and supplies the resources that id()
        // looks up.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback is set on the class, not on an instance, so it is set again before every
        // test.
        XDTrafficControl.setCallback(new XDTrafficControl.Callback() {
            @Override
            public void onQueueingFinished() {
                results.add("finished");
            }

            @Override
            public void onQueueingFailed(String errorMsg) {
                results.add("failed " + errorMsg);
            }

            @Override
            public void onQueueingCanceled() {
                results.add("canceled");
            }
        });
    }

    @Test
    public void admitsAtOnceThenQueuesTheNextPlayerUntilItsTurn() throws Exception {
        // A 3000 ms interval for this app id; the first check takes the free slot.
        XDSdkPaths.trafficInterval.put("queue-app", 3000L);
        XDTrafficControl.check(activity, "queue-app");
        waitUntil(() -> !results.isEmpty());
        assertEquals(Arrays.asList("finished"), results);
        // Immediate admission shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        // the server admits one player every 3 s: the next check waits in the queue dialog
        results.clear();
        XDTrafficControl.check(activity, "queue-app");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog queue = ShadowDialog.getLatestDialog();
        assertTrue(queue.isShowing());
        // Even a wait of a few seconds shows as the one-minute estimate.
        assertEquals("预计等待时间：1分钟", estimate(queue));
        assertTrue(results.isEmpty());

        // the dialog asks again once the server's admission time (kept as origin_time) has come
        long origin = activity.getSharedPreferences("com.xd.sdk.trafficcontrol.sp", Context.MODE_PRIVATE)
                .getLong("origin_time", 0);
        // The sleep lets wall-clock time reach origin plus 50 ms; idling the looper for 5 s of
        // looper time then runs the dialog's delayed poll.
        Thread.sleep(Math.max(0, origin - System.currentTimeMillis() + 50));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(() -> !results.isEmpty());
        assertEquals(Arrays.asList("finished"), results);
        // Admission closes the dialog as well as reporting finished.
        assertFalse(queue.isShowing());
    }

    @Test
    public void cancelLeavesTheQueue() throws Exception {
        // A 600 000 ms interval keeps the second check queued long enough for the cancel to happen
        // first.
        XDSdkPaths.trafficInterval.put("busy-app", 600_000L);
        XDTrafficControl.check(activity, "busy-app");
        // The first check is admitted and its outcome cleared, so only the queued check's outcome
        // remains.
        waitUntil(() -> !results.isEmpty());
        results.clear();

        XDTrafficControl.check(activity, "busy-app");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog queue = ShadowDialog.getLatestDialog();
        assertEquals("预计等待时间：5分钟", estimate(queue));
        queue.findViewById(id("traffic_control_cancel")).performClick();
        // Cancel reports synchronously, so this assertion needs no waiting.
        assertEquals(Arrays.asList("canceled"), results);
        assertFalse(queue.isShowing());

        // no poll after the cancel
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Real time plus one more drain give any reply already on its way the chance to arrive
        // before results is checked again.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("canceled"), results);
    }

    private String estimate(Dialog dialog) {
        return ((TextView) dialog.findViewById(id("traffic_control_time"))).getText().toString();
    }

    /**
     * Resolves a view id by its resource name in the app's package; getIdentifier returns 0 when
     * no such id exists.
     */
    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /**
     * Polls every 10 ms and drains the main looper each time so posted callbacks run; fails with
     * "timed out" after 15 s of wall-clock time.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
