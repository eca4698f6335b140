/*
 * Exercises the Moment SDK through its public calls. Results are read from the page URL the
 * dialog's WebView loads, from DialogFragments found by tag, and from the callback that setUp
 * records as "code:content". setUp sets the callback before enableMoment and logs out of TapTap
 * login so no token remains from another test. closePage clears the show callback and closes any
 * open dialog after each test. Background work posts to the main looper, so the helpers idle it
 * before reading and await polls for events.
 */
package com.tds.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.taptap.sdk.TapLoginHelper;
import com.tds.TdsConfig;
import com.tds.TdsInitializer;
import com.tds.common.isc.IscServiceManager;
import com.tds.common.permission.PermissionReasonDialog;
import com.tds.common.permission.TdsPermission;
import com.tds.common.reactor.Observable;
import com.tds.moment.view.Alert;
import com.tds.moment.view.BottomSheet;
import com.xd.anothereden.R;

import net.torbetec.stubs.MomentPaths;
import net.torbetec.stubs.VendorServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The Moment jobs as the XD SDK joins them: TdsInitializer.init, then enableMoment on the game's
 * activity, with the game's callback set.
 */
@RunWith(RobolectricTestRunner.class)
public class TapTapMomentSdkTest {

    /**
     * Expected as the pages' client_id and used as the key for the app's notice count.
     */
    static final String CLIENT_ID = "moment0client0id";

    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TdsInitializer.init(new TdsConfig.Builder().appContext(activity).clientId(CLIENT_ID).build());
        TapTapMomentSdk.setCallback((code, content) -> events.add(code + ":" + content));
        TdsInitializer.enableMoment(activity);
        TapLoginHelper.logout();
    }

    @After
    public void closePage() {
        TapTapMomentPlatform.setMomentShowCallback(null);
        TapTapMomentPlatform.closeMomentDialog();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs the main looper until the event arrives (background work posts back to it) */
    private void await(String prefix) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about 5 s. It returns quietly on timeout, leaving the
        // caller's assertion to fail.
        for (int i = 0; i < 200 && events.stream().noneMatch(e -> e.startsWith(prefix)); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    private Uri shownPage() {
        idle();
        // Reads the most recent dialog, so right after a call opens a page, this is that page's
        // URL.
        WebView webView = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        return Uri.parse(shadowOf(webView).getLastLoadedUrl());
    }

    private DialogFragment fragment(String tag) {
        idle();
        // Idling first lets pending fragment shows and dismissals take effect before the lookup.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void initReportsSuccessAndLocalizes() {
        // Init success arrives with empty content, and strings come out in the test's English
        // locale.
        assertTrue(events.contains(TapTapMomentSdk.CALLBACK_CODE_INIT_SUCCESS + ":"));
        assertEquals("Close the Moment page?", Utils.getTranslatedString("dialog_content"));
    }

    @Test
    public void opensHomeUserAndSceneEntryPagesOnTheRegionHost() throws Exception {
        TapTapMomentSdk.Config config = new TapTapMomentSdk.Config();
        TapTapMomentSdk.openTapMoment(config);
        Uri page = shownPage();
        // The home page opens on the region host at /moment/ with client_id, and showing it
        // reports 30000.
        assertEquals("service-one.example", page.getHost());
        assertEquals("/moment/", page.getPath());
        assertEquals(CLIENT_ID, page.getQueryParameter("client_id"));
        assertTrue(TapTapMomentPlatform.isShowing());
        assertTrue(events.contains("30000:"));

        TapTapMomentSdk.openUserMoment(config, "u1");
        page = shownPage();
        assertEquals("/moment/user", page.getPath());
        // The user id travels inside a JSON "params" query value.
        assertEquals("u1", new JSONObject(page.getQueryParameter("params")).getString("id"));

        TapTapMomentSdk.openSceneEntryMoment(config, "s1");
        assertEquals("/moment/entry", shownPage().getPath());

        // the XD SDK's default path reaches the user page through ISC "TapMoment"
        IscServiceManager.service("TapMoment").method("openTapMoment").call(config, "tap1");
        page = shownPage();
        assertEquals("/moment/user", page.getPath());
        // Reached through ISC, the same page gets the id under tap_id instead of id.
        assertEquals("tap1", new JSONObject(page.getQueryParameter("params")).getString("tap_id"));

        events.clear();
        // The close button reports only 30100 and closes the page.
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        idle();
        assertFalse(TapTapMomentPlatform.isShowing());
        assertEquals("[30100:]", events.toString());
    }

    @Test
    public void closeWithConfirmAsksFirstAndWaitsForThePage() {
        // asked before the page shows: the alert comes once it does
        TapTapMomentSdk.closeMoment("Leave?", "Sure?");
        // No alert yet, because the page is not showing; opening it brings the queued alert with
        // the given title.
        assertNull(fragment(Alert.TAG));
        TapTapMomentSdk.openTapMoment(new TapTapMomentSdk.Config());
        Dialog alert = fragment(Alert.TAG).getDialog();
        assertEquals("Leave?", ((TextView) alert.findViewById(R.id.tv_alert_title)).getText().toString());
        // The negative button reports 50000 and the page stays open.
        alert.findViewById(R.id.tv_negative).performClick();
        idle();
        assertTrue(events.contains("50000:"));
        assertTrue(TapTapMomentPlatform.isShowing());

        // A null title falls back to "Notice". The positive button reports 50100, and the close
        // that follows reports 30100.
        TapTapMomentSdk.closeMoment(null, "");
        alert = fragment(Alert.TAG).getDialog();
        assertEquals("Notice", ((TextView) alert.findViewById(R.id.tv_alert_title)).getText().toString());
        alert.findViewById(R.id.tv_positive).performClick();
        idle();
        assertTrue(events.contains("50100:"));
        assertTrue(events.contains("30100:"));
        assertFalse(TapTapMomentPlatform.isShowing());
    }

    @Test
    public void publishKeepsOnlyExistingFiles() throws Exception {
        File image = File.createTempFile("moment", ".png");
        File video = File.createTempFile("moment", ".mp4");
        String missing = new File(image.getParentFile(), "missing.png").getPath();
        TapTapMomentSdk.Config config = new TapTapMomentSdk.Config();

        // The missing path is dropped, and the kept one is reported as an absolute path.
        TapTapMomentSdk.publishMoment(config, new String[]{image.getPath(), missing}, "hello");
        Uri page = shownPage();
        assertEquals("/moment/moment-editor", page.getPath());
        JSONObject data = new JSONObject(page.getQueryParameter("data"));
        assertEquals(new JSONArray().put(image.getAbsolutePath()).toString(), data.getJSONArray("image_paths").toString());
        assertEquals("hello", data.getString("content"));

        // Missing files are dropped from both arrays. With none left in the second array,
        // image_paths is left out entirely, and the empty last string leaves out desc.
        TapTapMomentSdk.publishVideoMoment(config, new String[]{missing, video.getPath()}, new String[]{missing}, "t", "");
        page = shownPage();
        assertEquals("/moment/video-editor", page.getPath());
        data = new JSONObject(page.getQueryParameter("data"));
        assertEquals(video.getAbsolutePath(), data.getJSONArray("video_paths").getString(0));
        assertFalse(data.has("image_paths"));
        assertFalse(data.has("desc"));
    }

    @Test
    public void thePageTellsTheGameHowAPublishEnded() {
        // An empty path array still opens the editor.
        TapTapMomentSdk.publishMoment(new TapTapMomentSdk.Config(), new String[0], "hello");
        idle();
        WebView webView = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        // Cleared so that only the bridge's publishSuccess event remains, reported as 10000 with
        // empty content.
        events.clear();
        ((TapTapMomentPlatform.Bridge) shadowOf(webView).getJavascriptInterface(TapTapMomentPlatform.BRIDGE_NAME)).publishSuccess();
        idle();
        assertEquals("[10000:]", events.toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void noticeCountNeedsTheSignedInTapTapToken() throws Exception {
        VendorServer.start();
        events.clear();
        TapTapMomentSdk.getNoticeData();
        // Without a signed-in token, the request ends with 20100 and the error text.
        assertEquals("[20100:invalid token or clientId]", events.toString());

        ((Observable<Intent>) IscServiceManager.service("TapLogin").method("login").call(activity, "moment", new String[0]))
                .subscribe(intent -> { }, e -> { });
        // The sign-in starts on subscribe and both of its outcomes are ignored; the token is then
        // read back as JSON, and its kid keys the user's count.
        idle();
        String kid = new JSONObject((String) IscServiceManager.service("TapLogin").method("currentAccessToken").call()).getString("kid");
        MomentPaths.userNotices.put(kid, 3);
        MomentPaths.appNotices.put(CLIENT_ID, 2);
        TapTapMomentSdk.getNoticeData();
        await("20000");
        // The answer is the sum, 3 + 2 = 5, fetched in the background, hence await.
        assertTrue(events.toString(), events.contains("20000:5"));
    }

    private void longPressImage(String url) {
        TapTapMomentSdk.openTapMoment(new TapTapMomentSdk.Config());
        idle();
        WebView webView = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        // Makes the WebView report an image under the press, so the long-click listener handles it
        // and offers the save sheet.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        ViewGroup items = fragment(BottomSheet.TAG).getDialog().findViewById(R.id.ll_container);
        assertEquals("Save image", ((TextView) items.getChildAt(0)).getText().toString());
        items.getChildAt(0).performClick();
        idle();
    }

    @Test
    public void longPressSavesTheImageWhenStorageIsGranted() throws Exception {
        File source = File.createTempFile("photo", ".png");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        // Both storage permissions are granted, so the save proceeds without a request dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        longPressImage(Uri.fromFile(source).toString());

        Intent scan = null;
        // The save runs off the test thread, so the loop polls up to 200 × 25 ms for the latest
        // broadcast.
        for (int i = 0; i < 200 && scan == null; i++) {
            Thread.sleep(25);
            idle();
            List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
            scan = sent.isEmpty() ? null : sent.get(sent.size() - 1);
        }
        assertNotNull(scan);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File saved = new File(scan.getData().getPath());
        // The copy lands in the public pictures directory with the same 3 bytes.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
        assertEquals(3, Files.readAllBytes(saved.toPath()).length);
    }

    private Dialog deniedReasonDialog() {
        longPressImage("https://service-one.example/photo.png");
        TdsPermission.RequestFragment request = (TdsPermission.RequestFragment)
                activity.getFragmentManager().findFragmentByTag(TdsPermission.RequestFragment.TAG);
        // Empty result arrays grant nothing, so the reason dialog follows.
        request.onRequestPermissionsResult(0, new String[0], new int[0]);
        return fragment(PermissionReasonDialog.TAG).getDialog();
    }

    @Test
    public void longPressAsksForSettingsWhenStorageIsDenied() {
        Dialog reason = deniedReasonDialog();
        assertEquals("Storage access", ((TextView) reason.findViewById(R.id.tv_permission_title)).getText().toString());
        assertEquals("Open settings", ((TextView) reason.findViewById(R.id.tv_permission_ok)).getText().toString());
        // Deny removes the request fragment and saves nothing.
        reason.findViewById(R.id.tv_permission_deny).performClick();
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag(TdsPermission.RequestFragment.TAG));
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());

        // the other answer opens the app's settings page
        deniedReasonDialog().findViewById(R.id.tv_permission_ok).performClick();
        // The OK answer opens the app details settings page for this package.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
    }
}
