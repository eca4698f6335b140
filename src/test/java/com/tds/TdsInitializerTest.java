/*
 * Checks how TDSCoreServiceImpl wires the SDKs. init with a client id brings up TapTap login's ISC
 * service, enableTapDB ends with a TapDB init call, and enableMoment hands the activity to the
 * Moment platform.
 */
package com.tds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.tds.common.isc.IscServiceManager;
import com.tds.moment.TapTapMomentPlatform;
import com.tds.tapdb.sdk.TapDB;
import com.tds.wrapper.TDSCoreService;
import com.tds.wrapper.TDSCoreServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TdsInitializerTest {

    @Test
    public void initThenTapDBAndMomentThroughTheCoreService() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TDSCoreService service = new TDSCoreServiceImpl();
        service.init(activity, "moment0client0id", true);
        // TapTap login is initialised: its ISC service answers (an unregistered one throws)
        IscServiceManager.service("TapLogin").method("currentAccessToken").call();

        service.enableTapDB(activity, "app-id", "channel-1");
        List<TapDB.Call> calls = TapDB.calls();
        // Only the last recorded TapDB call is checked, so calls made earlier do not matter.
        TapDB.Call init = calls.get(calls.size() - 1);
        assertEquals("init", init.name);
        // The arguments are in the order client id, channel, app id, then true.
        assertEquals(Arrays.asList("moment0client0id", "channel-1", "app-id", true), init.args);

        service.enableMoment(activity);
        assertSame(activity, TapTapMomentPlatform.getActivity());
    }
}
