/*
 * Drives AppActivity's static entry points as the game's native half does, mostly from the
 * Cocos2d-x GL thread through onGl. Results are checked through the native calls ShadowAppActivity
 * records, started intents, toasts, written files and TapDB calls. setUp starts VendorServer,
 * clears the recorded native calls and resets static state: the SDK init flags, the Reachability
 * registration and the logged-in user. It then launches a fresh AppActivity. Most tests first run
 * initSdk, which agrees to the privacy dialog and waits for the init result, and then guestLogin,
 * which reads the token from the nativeLoginSucceed call.
 */
package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;

import com.tds.tapdb.sdk.TapDB;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.xd.sdklib.helper.XDPayActivity;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.torbetec.cocos2dx.network.Reachability;
import net.torbetec.stubs.ShadowAppActivity;
import net.torbetec.stubs.VendorServer;
import net.torbetec.stubs.XDSdkPaths;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The game's calls into AppActivity, as its native half makes them, and what comes back. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * Kept so tests can drive lifecycle steps such as pause, resume and stop after launch.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        VendorServer.start();
        // Cleared so awaitNative and loginToken cannot match calls left over from an earlier test.
        ShadowAppActivity.clearNativeCalls();
        // statics outlive each test's application
        AppActivity.isSDKinited = false;
        // Without these resets a test would start with the SDK already marked initialised, the
        // network receiver marked registered and a user still logged in.
        XDTestSupport.setStatic(Reachability.class, "sRegistered", false);
        XDTestSupport.setStatic(XDCore.class, "isInited", false);
        XDTestSupport.setStatic(XDUser.class, "user", null);
        // setup runs create, start and resume, so the launch work (GL view, audio engine) is done
        // before any test body runs.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    private static void awaitNative(String call) throws Exception {
        // Polls while running the main looper, since a native call may follow main-thread or HTTP
        // work.
        XDTestSupport.waitFor(() -> ShadowAppActivity.nativeCalls().contains(call));
    }

    /** The game's calls come from its GL thread. */
    private static void onGl(Runnable call) throws Exception {
        // One-element arrays let the GL-thread lambda hand results to the test thread. done is set
        // even when the call throws, so waitFor never waits out its timeout. The caught
        // RuntimeException is then rethrown on the test thread so the test fails with it.
        final RuntimeException[] failed = new RuntimeException[1];
        final boolean[] done = new boolean[1];
        Cocos2dxHelper.runOnGLThread(() -> {
            try {
                call.run();
            } catch (RuntimeException e) {
                failed[0] = e;
            }
            done[0] = true;
        });
        XDTestSupport.waitFor(() -> done[0]);
        if (failed[0] != null) {
            throw failed[0];
        }
    }

    /** initSDK as the game calls it, the privacy text agreed to when it shows */
    private static void initSdk(String result) throws Exception {
        // Passes "taptap", true, false exactly as the game does.
        onGl(() -> AppActivity.initSDK("taptap", true, false));
        XDTestSupport.waitFor(() -> {
            // Tries to click "agree" on every poll. click returns false while no dialog shows, so
            // this also covers a dialog that appears late.
            XDTestSupport.click(ShadowDialog.getLatestDialog(), "privacy_agree");
            // Matches by prefix, so a result that carries a message, such as
            // "nativeInitFailed(<msg>)", can be awaited too.
            return ShadowAppActivity.nativeCalls().stream().anyMatch(c -> c.startsWith(result));
        });
    }

    private static void initSdk() throws Exception {
        initSdk("nativeInitSucceed()");
    }

    private String guestLogin() throws Exception {
        onGl(AppActivity::guestLogin);
        XDTestSupport.waitFor(() -> loginToken() != null);
        return loginToken();
    }

    private static String loginToken() {
        for (String call : ShadowAppActivity.nativeCalls()) {
            if (call.startsWith("nativeLoginSucceed(")) {
                // 19 is the length of "nativeLoginSucceed(", and the closing ")" is dropped, so
                // "nativeLoginSucceed(abc)" gives "abc". The first match in record order wins.
                return call.substring(19, call.length() - 1);
            }
        }
        return null;
    }

    private Intent nextStarted() {
        // Activity starts may be posted to the main looper, so it is idled first.
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // start, or null when there is none.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private String image() throws Exception {
        File file = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 400x300 PNG, so the share and save code have an image they can decode and
            // scale.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Depth-first search of the view tree, root included, for any view of the given type.
     */
    private static boolean has(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (has(((ViewGroup) view).getChildAt(i), type)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void launchSetsTheGlViewAndStartsTheAudioEngine() {
        assertTrue(ShadowAppActivity.nativeCalls().contains("initCricket()"));
        assertTrue(has(activity.getWindow().getDecorView(), Cocos2dxGLSurfaceView.class));
    }

    @Test
    public void initSdkReportsSuccessAndWatchesTheNetwork() throws Exception {
        initSdk();
        assertTrue(AppActivity.isSDKinited);
        // A receiver for CONNECTIVITY_ACTION shows that init started watching the network.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void guestLoginReportsTheTokenThatGetTokenGives() throws Exception {
        initSdk();
        String token = guestLogin();
        assertFalse(token.isEmpty());
        assertEquals(token, AppActivity.getToken());
        // The uid must match the server's record for the user who owns that token.
        assertEquals(VendorServer.userOfToken(token).id, AppActivity.getUid());
    }

    @Test
    public void taptapLoginSignsInThroughTheTapTapScreen() throws Exception {
        initSdk();
        onGl(AppActivity::taptapLogin);
        Intent tap = nextStarted();
        assertEquals(XDViewActivity.class.getName(), tap.getComponent().getClassName());
        // Robolectric does not launch the requested screen itself, so the test builds it.
        // waitFor's real-time clock then lets the delayed TapTap login step run.
        Robolectric.buildActivity(XDViewActivity.class, tap).setup();
        XDTestSupport.waitFor(() -> loginToken() != null);
        assertEquals(loginToken(), AppActivity.getToken());
    }

    @Test
    public void initSdkReportsFailureWhenTheServerRefusesTheApp() throws Exception {
        // Makes the server refuse this app id. refusedApps is cleared in finally because it is
        // static and would make later tests fail too.
        XDSdkPaths.refusedApps.add("YOUR_XD_APP_ID");
        try {
            initSdk("nativeInitFailed(");
        } finally {
            XDSdkPaths.refusedApps.clear();
        }
    }

    @Test
    public void logoutReportsSuccessAndForgetsTheToken() throws Exception {
        initSdk();
        guestLogin();
        onGl(AppActivity::logout);
        awaitNative("nativeLogoutSucceed()");
        // After logout the token reads as an empty string, not null.
        assertEquals("", AppActivity.getToken());
    }

    @Test
    public void autoLoginUsesTheStoredSessionElseShowsTheStartScreen() throws Exception {
        initSdk();
        String token = guestLogin();
        // Cleared so loginToken sees only autoLogin's report, not the one from guestLogin just
        // before.
        ShadowAppActivity.clearNativeCalls();
        onGl(AppActivity::autoLogin);
        XDTestSupport.waitFor(() -> loginToken() != null);
        assertEquals(token, loginToken());
        // With a stored session, autoLogin reports the same token and starts no screen.
        assertNull(nextStarted());

        onGl(AppActivity::logout);
        awaitNative("nativeLogoutSucceed()");
        onGl(AppActivity::autoLogin);
        // With no session, autoLogin falls back to starting XDStartView.
        assertEquals(XDStartView.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void openUserCenterOpensItWhenLoggedIn() throws Exception {
        initSdk();
        onGl(AppActivity::openUserCenter);
        // Before login, openUserCenter starts nothing.
        assertNull(nextStarted());
        guestLogin();
        onGl(AppActivity::openUserCenter);
        assertEquals(XDViewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void payClosedUnpaidReportsCanceled() throws Exception {
        initSdk();
        guestLogin();
        onGl(() -> AppActivity.pay("gem_60", "60 gems", "1", "6", "hash"));
        Intent pay = nextStarted();
        assertEquals(XDPayActivity.class.getName(), pay.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(XDPayActivity.class, pay).setup().get();
        // The close button is found by its resource name in the pay screen's package. Closing
        // without paying must end in nativePayCanceled.
        screen.findViewById(screen.getResources().getIdentifier("close", "id", screen.getPackageName())).performClick();
        awaitNative("nativePayCanceled()");
    }

    @Test
    public void theSharesReachTheirSdks() throws Exception {
        initSdk();
        // WeChat: a timeline request with a 150 px thumbnail
        final List<BaseReq> sent = new ArrayList<>();
        // Replaces mWXApi with a proxy that adds each sendReq request to sent, so no WeChat app is
        // needed.
        XDTestSupport.setStatic(AppActivity.class, "mWXApi", Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> method.getName().equals("sendReq") && sent.add((BaseReq) args[0])));
        String image = image();
        onGl(() -> AppActivity.weixinShareWithImagePath(image, 1));
        // Read with no waiting, so the request must be sent during the GL call itself. Scene 1
        // must map to the timeline, and the thumbnail must be set.
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertNotNull(req.message.thumbData);

        // QQ: no QQ app here, so the share fails and says so
        onGl(() -> AppActivity.qqShareWithImagePath(image, 0));
        // Only the toast's prefix is checked. The cache file shows the image was copied to
        // external storage before the share was tried.
        XDTestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("QQ分享失败"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "qqShareCache.jpg").exists());

        // Weibo: the served SDK takes the share (with no Weibo app it shows nothing)
        onGl(() -> AppActivity.weiboShareWithImagePath(image));
    }

    @Test
    public void saveImageToPhotoWritesTheFile() throws Exception {
        String image = image();
        // A NullPointerException from the save is tolerated; the test judges it only by the file
        // it writes.
        try {
            onGl(() -> AppActivity.saveImageToPhoto(image));
        } catch (NullPointerException e) {
            // MediaStore's image decoder is missing under Robolectric's legacy graphics
        }
        File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("edenScreen_"));
        // Exactly one edenScreen_ file must appear in external storage.
        assertEquals(1, saved.length);
    }

    @Test
    public void trackEventsReachTapDb() throws Exception {
        onGl(() -> {
            AppActivity.trackEvent("level", "stage", 3, "u1");
            AppActivity.trackEvent("shop", "item", "", "u1");
            AppActivity.trackDownloadEvent("download", 2, 1024, "u1");
        });
        List<TapDB.Call> calls = TapDB.calls();
        // Earlier tracks may also be in the list, so the last three calls are checked by their
        // offset from the end, in call order.
        int n = calls.size();
        assertEquals("track[level, {\"stage\":3,\"#user_id\":\"u1\"}]", calls.get(n - 3).toString());
        // An empty value leaves the "item" key out entirely, so only #user_id remains.
        assertEquals("track[shop, {\"#user_id\":\"u1\"}]", calls.get(n - 2).toString());
        // trackDownloadEvent files its numbers under #download_phases and #download_size.
        assertEquals("track[download, {\"#download_phases\":2,\"#download_size\":1024,\"#user_id\":\"u1\"}]", calls.get(n - 1).toString());
    }

    @Test
    public void openTapTapForumStartsTheForum() throws Exception {
        onGl(AppActivity::openTapTapForum);
        assertEquals("com.taptap.forum.TapTapActivity", nextStarted().getComponent().getClassName());
    }

    @Test
    public void linksOpenTheirIntents() throws Exception {
        onGl(() -> AppActivity.openUrl("https://www.example.com/news"));
        assertEquals("https://www.example.com/news", nextStarted().getDataString());
        onGl(() -> AppActivity.openUrlScheme("toybox://open?q=", "a b"));
        // The argument is URL-encoded before it is appended to the scheme, so "a b" becomes "a+b".
        assertEquals("toybox://open?q=a+b", nextStarted().getDataString());

        onGl(AppActivity::openStoreReview);
        // Without the TapTap package, the review opens the web link.
        assertEquals("https://l.tapdb.net/5ITmd3AZ", nextStarted().getDataString());
        PackageInfo taptap = new PackageInfo();
        taptap.packageName = "com.taptap";
        // Installing a package named com.taptap switches the review to an intent aimed at that
        // package.
        shadowOf(activity.getPackageManager()).installPackage(taptap);
        onGl(AppActivity::openStoreReview);
        Intent review = nextStarted();
        assertEquals("com.taptap", review.getPackage());
        assertTrue(review.getDataString().startsWith("taptap://taptap.com/app?app_id=148290"));
    }

    @Test
    public void copyToClipBoardAndShowMessageWorkFromTheGlThread() throws Exception {
        onGl(() -> {
            AppActivity.copyToClipBoard("code 123");
            AppActivity.showMessage("hello");
        });
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code 123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceQueries() throws Exception {
        File file = new File(activity.getFilesDir(), "abc.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes("UTF-8"));
        }
        // The MD5 of "abc" in lowercase hex. A missing file gives "" rather than an exception.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AppActivity.getFileMD5(file.getPath()));
        assertEquals("", AppActivity.getFileMD5(file.getPath() + ".missing"));
        // 36 characters of hex and hyphens, the standard UUID string form.
        assertTrue(AppActivity.getDeviceUUID().matches("[0-9a-f-]{36}"));
        assertFalse(AppActivity.isAppInstalled("com.taptap"));
        assertTrue(AppActivity.isAppInstalled(activity.getPackageName()));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), AppActivity.getExternalStorageDirectoryPath());
        // Registers 100 total, 20 free and 10 available blocks. The expected size is available
        // blocks times block size, so the available count is the one used, not the free count.
        ShadowStatFs.registerStats(activity.getFilesDir(), 100, 20, 10);
        assertEquals(10L * new StatFs(activity.getFilesDir().getPath()).getBlockSizeLong(), AppActivity.getAvailableLocalStorageSize());
        assertTrue(AppActivity.checkAllPhase());
        assertFalse(new File(Cocos2dxHelper.getCocos2dxWritablePath(), "contents").exists());
    }

    @Test
    public void lifecycleReachesTheSdksOnlyAfterInit() throws Exception {
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Before init, pausing and resuming must not register the network receiver.
        controller.pause().resume();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(connectivity));

        initSdk();
        controller.pause();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("已进入后台运行"));
        // After init, pausing shows the background toast and removes the receiver, and resuming
        // registers it again.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(connectivity));
        controller.resume();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(connectivity));
        // Ends the activity in a stopped state after a resumed one.
        controller.pause().stop();
    }
}
