package com.xd.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The SDK's own live activities, newest last, over the game's default activity. Res.* and the
 * dialogs resolve through currentActivity(), so it answers the default before any SDK activity
 * exists.
 */
public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();
    private static Activity defaultActivity;
    private final List<Activity> stack = new ArrayList<>();

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        return instance;
    }

    public static void setDefaultActivity(Activity activity) {
        defaultActivity = activity;
    }

    public synchronized void addActivity(Activity activity) {
        for (Iterator<Activity> it = stack.iterator(); it.hasNext(); ) {
            Activity old = it.next();
            if (old == activity || old.isDestroyed()) {
                it.remove();
            }
        }
        stack.add(activity);
    }

    /**
     * The top activity that is not finishing, else the default one.
     */
    public synchronized Activity currentActivity() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i);
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return defaultActivity;
    }

    public synchronized Activity fetchActivity(Class<?> cls) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i);
            if (activity.getClass() == cls && !activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Finishes and drops every activity of that class; none is no error.
     */
    public void finishActivity(Class<?> cls) {
        List<Activity> found = new ArrayList<>();
        synchronized (this) {
            for (Iterator<Activity> it = stack.iterator(); it.hasNext(); ) {
                Activity activity = it.next();
                if (activity.getClass() == cls) {
                    it.remove();
                    found.add(activity);
                }
            }
        }
        for (Activity activity : found) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public synchronized boolean isActivityInStack(Activity activity) {
        return stack.contains(activity);
    }
}
