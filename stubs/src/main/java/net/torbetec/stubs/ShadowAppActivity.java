/*
 * Robolectric runs each @Implementation method here in place of AppActivity's native method, so
 * every call goes through game() into one static list shared by all instances, which
 * clearNativeCalls empties. If the GL thread does not reach the latch within 10 s, or the wait is
 * interrupted, nativeCalls still returns the list as it stands.
 */
package net.torbetec.stubs;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the game's native half (the C++ code behind AppActivity's native methods), as a
 * Robolectric shadow of net.torbetec.toybox.AppActivity. Each native call prints one line
 * "game <- name(args)" and is kept in a list; the query natives answer empty or false.
 */
@Implements(className = "net.torbetec.toybox.AppActivity")
public class ShadowAppActivity extends ShadowActivity {
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The native calls so far, each as "name(args)", once the GL thread has run what was queued
     * on it before this call.
     */
    public static List<String> nativeCalls() {
        final CountDownLatch done = new CountDownLatch(1);
        Cocos2dxHelper.runOnGLThread(done::countDown);
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static void clearNativeCalls() {
        calls.clear();
    }

    private static void game(String call) {
        System.out.println("game <- " + call);
        calls.add(call);
    }

    @Implementation
    protected void initCricket() {
        game("initCricket()");
    }

    @Implementation
    protected void setUpBreakpad(String path) {
        game("setUpBreakpad(" + path + ")");
    }

    @Implementation
    protected String getCrashExtraInfo() {
        game("getCrashExtraInfo()");
        return "";
    }

    @Implementation
    protected void clearCrashExtraInfo() {
        game("clearCrashExtraInfo()");
    }

    @Implementation
    protected String getUserId_2() {
        game("getUserId_2()");
        return "";
    }

    @Implementation
    protected boolean shouldCheckForUpdates() {
        game("shouldCheckForUpdates()");
        return false;
    }

    @Implementation
    protected String getAppCenterId() {
        game("getAppCenterId()");
        return "";
    }

    @Implementation
    protected void nativeInitSucceed() {
        game("nativeInitSucceed()");
    }

    @Implementation
    protected void nativeInitFailed(String errorMsg) {
        game("nativeInitFailed(" + errorMsg + ")");
    }

    @Implementation
    protected void nativeLoginSucceed(String token) {
        game("nativeLoginSucceed(" + token + ")");
    }

    @Implementation
    protected void nativeLoginFailed(String errorMsg) {
        game("nativeLoginFailed(" + errorMsg + ")");
    }

    @Implementation
    protected void nativeLoginCanceled() {
        game("nativeLoginCanceled()");
    }

    @Implementation
    protected void nativeLogoutSucceed() {
        game("nativeLogoutSucceed()");
    }

    @Implementation
    protected void nativePayCompleted() {
        game("nativePayCompleted()");
    }

    @Implementation
    protected void nativePayFailed(String errorMsg) {
        game("nativePayFailed(" + errorMsg + ")");
    }

    @Implementation
    protected void nativePayCanceled() {
        game("nativePayCanceled()");
    }
}
