package com.xd.xdsdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xd.sdklib.helper.XDUser;

import net.torbetec.stubs.VendorServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the game's part for the XD SDK tests: init through XDSDK as AppActivity does, against the
 * server stand-in, agreeing the privacy text; the XDCallback calls it records; the activities the
 * SDK asks Android to start; and the main looper run while HTTP answers arrive.
 */
public final class XDTestSupport {
    public static final String APP_ID = "xd-test-app";
    /** each XDCallback call, e.g. "onLoginSucceed <token>" */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private XDTestSupport() {
    }

    /** A game activity with the SDK initialised on it (XDCore keeps its first callback and init). */
    public static Activity init() {
        VendorServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        events.clear();
        if (XDUser.hasLoggedin()) XDUser.logout();
        XDSDK.setCallback(RECORDER);
        boolean first = !XDCore.isInited();
        XDSDK.initSDK(activity, APP_ID, 0, "test", "1.0", true, true);
        waitFor(() -> {
            click(ShadowDialog.getLatestDialog(), "privacy_agree");
            return events.contains("onProtocolAgreed");
        });
        if (first) waitForEvent("onInitSucceed");
        return activity;
    }

    /** A game activity on which XDSDK.initSDK has been called, the privacy text left unanswered. */
    public static Activity initUnanswered() {
        VendorServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        events.clear();
        XDSDK.setCallback(RECORDER);
        XDSDK.initSDK(activity, APP_ID, 0, "test", "1.0", true, true);
        return activity;
    }

    /** A guest logged in through XDSDK.guestLogin; returns its token. */
    public static String guestLogin() {
        events.clear();
        XDSDK.guestLogin();
        return waitForEvent("onLoginSucceed").substring("onLoginSucceed ".length());
    }

    /**
     * Runs the main looper, its clock going with the real one (delayed work, such as the 500 ms before
     * the TapTap login, runs), until the condition holds (30 seconds at most, for a busy machine).
     */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1500; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out; callbacks so far: " + events);
    }

    /** Waits for the first event starting with the prefix, and returns it. */
    public static String waitForEvent(String prefix) {
        String[] found = new String[1];
        waitFor(() -> {
            synchronized (events) {
                for (String e : events) {
                    if (e.startsWith(prefix)) found[0] = e;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Starts the next activity the app asked for, as Android would, and returns it. */
    public static Activity startNext() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity started = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
            return started;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the view of that id name in the dialog, if it is showing and has it. */
    public static boolean click(Dialog dialog, String idName) {
        if (dialog == null || !dialog.isShowing()) return false;
        View view = dialog.findViewById(id(idName));
        if (view == null) return false;
        view.performClick();
        ShadowLooper.idleMainLooper();
        return true;
    }

    /** The view under this one (itself included) whose tag is the given one, e.g. a start screen entry. */
    public static View withTag(View view, Object tag) {
        if (tag.equals(view.getTag())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withTag(((ViewGroup) view).getChildAt(i), tag);
            if (found != null) return found;
        }
        return null;
    }

    /** The view of that id name in the dialog or activity (it must be there). */
    public static View view(Object root, String idName) {
        View v = root instanceof Dialog ? ((Dialog) root).findViewById(id(idName)) : ((Activity) root).findViewById(id(idName));
        assertNotNull(idName, v);
        return v;
    }

    public static void type(Object root, String idName, String text) {
        ((TextView) view(root, idName)).setText(text);
    }

    /** Sets a static field that outlives each test's application (the SDKs keep their state in statics). */
    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static int id(String idName) {
        Activity any = com.xd.sdk.ActivityManager.getInstance().currentActivity();
        return any.getResources().getIdentifier(idName, "id", any.getPackageName());
    }

    private static final XDCallback RECORDER = new XDCallback() {
        private void add(String event) {
            events.add(event);
        }

        @Override public void onInitSucceed() { add("onInitSucceed"); }
        @Override public void onInitFailed(String msg) { add("onInitFailed " + msg); }
        @Override public void onLoginSucceed(String token) { add("onLoginSucceed " + token); }
        @Override public void onLoginFailed(String msg) { add("onLoginFailed " + msg); }
        @Override public void onLoginCanceled() { add("onLoginCanceled"); }
        @Override public void onLogoutSucceed() { add("onLogoutSucceed"); }
        @Override public void onPayCompleted() { add("onPayCompleted"); }
        @Override public void onPayFailed(String msg) { add("onPayFailed " + msg); }
        @Override public void onPayCanceled() { add("onPayCanceled"); }
        @Override public void onGuestBindSucceed(String token) { add("onGuestBindSucceed " + token); }
        @Override public void onGuestBindFailed(String msg) { add("onGuestBindFailed " + msg); }
        @Override public void onRealNameSucceed() { add("onRealNameSucceed"); }
        @Override public void onRealNameFailed(String msg) { add("onRealNameFailed " + msg); }
        @Override public void onProtocolAgreed() { add("onProtocolAgreed"); }
        @Override public void onProtocolOpenSucceed() { add("onProtocolOpenSucceed"); }
        @Override public void onProtocolOpenFailed(String msg) { add("onProtocolOpenFailed " + msg); }
        @Override public void onBindTaptapSucceed(String msg) { add("onBindTaptapSucceed " + msg); }
    };
}
