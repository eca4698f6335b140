/*
 * Checks resolveLoginEntriesSequence, which turns an optional Config into the ordered Entry array
 * for the start screen. With no explicit sequence a default order is used and the hide flags drop
 * entries; with TapTap, QQ and WeChat hidden, ZENLELIX appears at the front. An explicit
 * loginEntriesSequence keeps its given order and drops unknown and empty names. The hide flags and
 * withoutEntries are then applied to whichever order was chosen.
 */
package com.xd.sdk.LoginEntries;

import static com.xd.sdk.LoginEntries.Entry.APPLE;
import static com.xd.sdk.LoginEntries.Entry.GUEST;
import static com.xd.sdk.LoginEntries.Entry.QQ;
import static com.xd.sdk.LoginEntries.Entry.TAPTAP;
import static com.xd.sdk.LoginEntries.Entry.WECHAT;
import static com.xd.sdk.LoginEntries.Entry.ZENLELIX;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start screen's login-entry order (LoginEntriesUtils.resolveLoginEntriesSequence). */
@RunWith(RobolectricTestRunner.class)
public class LoginEntriesUtilsTest {

    @Test
    public void defaultOrderFollowsTheHideFlags() {
        // A null config gives the default five entries in this order, with no ZENLELIX entry.
        assertArrayEquals(new Entry[]{WECHAT, TAPTAP, GUEST, APPLE, QQ},
                LoginEntriesUtils.resolveLoginEntriesSequence(null));

        LoginEntriesUtils.Config config = new LoginEntriesUtils.Config();
        config.hideTapTap = true;
        config.hideQQ = true;
        config.hideWX = true;
        assertArrayEquals(new Entry[]{ZENLELIX, GUEST, APPLE},
                LoginEntriesUtils.resolveLoginEntriesSequence(config));

        config.hideGuester = true;
        config.hideApple = true;
        // The remaining entries go through two flags and the XD_LOGIN name in withoutEntries,
        // which leaves an empty array rather than null.
        config.withoutEntries = new String[]{"XD_LOGIN"};
        assertArrayEquals(new Entry[0], LoginEntriesUtils.resolveLoginEntriesSequence(config));
    }

    @Test
    public void explicitSequenceKeepsItsOrderThenHidesAndExcludes() {
        LoginEntriesUtils.Config config = new LoginEntriesUtils.Config();
        config.loginEntriesSequence = new String[]{"GUEST_LOGIN", "XD_LOGIN", "NO_SUCH_LOGIN", "",
                "WX_LOGIN", "TAPTAP_LOGIN", "QQ_LOGIN", "APPLE_LOGIN", "WX_LOGIN"};
        // only the first of XD and TapTap stays; unknown and empty names are dropped
        assertArrayEquals(new Entry[]{GUEST, ZENLELIX, WECHAT, QQ, APPLE, WECHAT},
                LoginEntriesUtils.resolveLoginEntriesSequence(config));

        // hideWX removes both WECHAT entries; withoutEntries removes APPLE and ignores the name
        // UNKNOWN.
        config.hideWX = true;
        config.withoutEntries = new String[]{"APPLE_LOGIN", "UNKNOWN"};
        assertArrayEquals(new Entry[]{GUEST, ZENLELIX, QQ},
                LoginEntriesUtils.resolveLoginEntriesSequence(config));
    }
}
