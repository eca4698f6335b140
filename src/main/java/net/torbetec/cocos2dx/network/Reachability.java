/*
 * Keeps a single connectivity receiver registered on the application context while the app is in
 * the foreground. init stores the context and registers the receiver, and the activity's pause and
 * resume calls take it down and put it back. The sRegistered flag makes repeated pauses or resumes
 * do nothing extra.
 */
package net.torbetec.cocos2dx.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Watches the network state: a connectivity receiver is registered from init, taken down while
 * the activity is paused and registered again when it resumes. Each change is logged.
 */
public class Reachability {
    private static final String TAG = "Reachability";
    private static Context sContext;
    private static boolean sRegistered = false;

    private static final BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // With no active network, info is null, which logs the same as a network that is
            // present but not connected.
            Log.i(TAG, info != null && info.isConnected() ? "reachable via " + info.getTypeName() : "not reachable");
        }
    };

    public static void init(Context context) {
        // The application context keeps the registration tied to the process rather than to the
        // activity passed in.
        sContext = context.getApplicationContext();
        onResume();
    }

    public static void onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a pause without a prior registration must do nothing.
        if (sRegistered) {
            sContext.unregisterReceiver(sReceiver);
            sRegistered = false;
        }
    }

    public static void onResume() {
        // Before init, sContext is null, so a resume does nothing.
        if (sContext != null && !sRegistered) {
            sContext.registerReceiver(sReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            sRegistered = true;
        }
    }
}
