/*
 * Checks the privacy consent dialog that XDTestSupport.initUnanswered leaves open. Disagreeing
 * swaps the dialog for an alert, and the alert's first button brings it back while init stays
 * unfinished. Agreeing then completes init, and events records the consent before the init
 * success.
 */
package com.xd.xdsdk;

import static com.xd.xdsdk.XDTestSupport.events;
import static com.xd.xdsdk.XDTestSupport.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The privacy text at the first init (a JVM of its own: the agreed versions are read once a process). */
@RunWith(RobolectricTestRunner.class)
public class XDPrivacyConsentTest {

    @Test
    public void disagreeingAlertsAndAgreeingGoesOnWithInit() {
        XDTestSupport.initUnanswered();
        XDTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id("privacy_agree")) != null);
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertEquals("《隐私政策》、《用户协议》", ((TextView) privacy.findViewById(id("privacy_title"))).getText().toString());

        assertTrue(XDTestSupport.click(privacy, "privacy_disagree"));
        Dialog alert = ShadowDialog.getLatestDialog();
        // Disagreeing hides the consent dialog while the alert stands in its place.
        assertFalse(privacy.isShowing());
        assertEquals("需要同意《隐私政策》、《用户协议》后才能继续游戏", ((TextView) alert.findViewById(id("alert_message"))).getText().toString());
        assertTrue(XDTestSupport.click(alert, "alert_button1")); // 查看协议
        assertTrue(privacy.isShowing());
        // Init has not finished while consent is still missing.
        assertFalse(XDCore.isInited());

        assertTrue(XDTestSupport.click(privacy, "privacy_agree"));
        XDTestSupport.waitForEvent("onInitSucceed");
        // The consent event is the first entry in events, recorded ahead of onInitSucceed.
        assertEquals("onProtocolAgreed", events.get(0));
        assertFalse(privacy.isShowing());
    }
}
