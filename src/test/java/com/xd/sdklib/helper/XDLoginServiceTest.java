package com.xd.sdklib.helper;

import static com.xd.xdsdk.XDTestSupport.events;
import static com.xd.xdsdk.XDTestSupport.waitForEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.xd.xdsdk.XDSDK;
import com.xd.xdsdk.XDTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The logins of XDLoginService, through XDSDK as the game calls it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XDLoginServiceTest {

    @Test
    public void guestLoginKeepsTheGuestForTheNextStart() {
        XDTestSupport.init();
        String token = XDTestSupport.guestLogin();
        assertTrue(XDSDK.isLoggedIn());
        assertEquals(token, XDSDK.getAccessToken());

        events.clear();
        XDSDK.logout();
        waitForEvent("onLogoutSucceed");
        assertFalse(XDSDK.isLoggedIn());

        assertEquals(token, XDTestSupport.guestLogin());
    }
}
