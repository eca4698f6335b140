package com.xd.sdk.trafficcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import net.torbetec.stubs.VendorServer;
import net.torbetec.stubs.XDSdkPaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The queue check at entry, answered by the server stand-in over HTTPS. */
@RunWith(RobolectricTestRunner.class)
public class XDTrafficControlTest {
    private final List<String> results = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        VendorServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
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

    /** runs the main looper until a result or a server answer arrives */
    private void waitFor(int count) throws InterruptedException {
        for (int i = 0; i < 200 && results.size() < count && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void anAppWithoutQueueEntersAtOnce() throws Exception {
        XDTrafficControl.check(activity, "traffic-free");
        waitFor(1);
        assertEquals("[finished]", results.toString());
    }

    @Test
    public void aBusyAppQueuesInTheDialogUntilItsTurn() throws Exception {
        XDSdkPaths.trafficInterval.put("traffic-busy", 3000L);
        XDTrafficControl.check(activity, "traffic-busy");
        waitFor(1);
        // another device joins right after the first one was let in
        activity.getSharedPreferences("com.xd.sdk.trafficcontrol.sp", Context.MODE_PRIVATE).edit().clear().commit();
        XDTrafficControl.check(activity, "traffic-busy");
        waitFor(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView time = dialog.findViewById(activity.getResources().getIdentifier("traffic_control_time", "id", activity.getPackageName()));
        String first = time.getText().toString();
        // the dialog asks again every 5 s (of the looper's clock) until the server's clock reaches the turn
        for (int i = 0; i < 600 && results.size() < 2; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
        assertEquals("[finished, finished]", results.toString());
        assertEquals("预计等待时间：1分钟", first);
    }
}
