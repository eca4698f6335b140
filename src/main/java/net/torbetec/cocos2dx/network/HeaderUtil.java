package net.torbetec.cocos2dx.network;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Keeps the application context from the activity's onCreate and answers the app's own details
 * that requests carry.
 */
public class HeaderUtil {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * The versionName of the app's manifest, or "" before init or when it can't be read.
     */
    public static String getAppVersionName() {
        try {
            return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return "";
        }
    }
}
