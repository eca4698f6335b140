package com.xd.ads.common.utils;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.Objects;

/**
 * Simple static methods to be called at the start of your own methods to verify correct arguments and state.
 */
public class Preconditions {

    /**
     * Checks a {@link android.content.pm.PackageManager} for the given {@link android.app.Activity} Component.
     *
     * @param context   Context
     * @param className String The activity name (class name).
     */
    @SuppressLint("WrongConstant")
    public static void checkManifestActivity(final Context context, final String className) {
        final PackageManager pm = context.getPackageManager();
        ActivityInfo ai = null;
        if (pm != null) {
            final ComponentName componentName = new ComponentName(context, className);
            try {
                ai = pm.getActivityInfo(componentName, PackageManager.GET_ACTIVITIES);
            } catch (final PackageManager.NameNotFoundException e) {
            }
        }

        if (ai == null) {
            throw new IllegalStateException(className + " is not declared in the AndroidManifest.xml.");
        }
    }

    @SuppressLint("WrongConstant")
    public static void checkManifestService(final Context context, final String className) {
        final PackageManager pm = context.getPackageManager();
        ServiceInfo ai = null;
        if (pm != null) {
            final ComponentName componentName = new ComponentName(context, className);
            try {
                ai = pm.getServiceInfo(componentName, PackageManager.GET_SERVICES);
            } catch (final PackageManager.NameNotFoundException e) {
            }
        }

        if (ai == null) {
            throw new IllegalStateException(className + " is not declared in the AndroidManifest.xml.");
        }
    }

    public static void checkNotNull(final Object reference, final String errorMessageTemplate) {
        Objects.requireNonNull(reference, errorMessageTemplate);
    }

}
