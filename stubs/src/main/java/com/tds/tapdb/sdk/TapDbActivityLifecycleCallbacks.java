// Stand-in for TapDB (analytics): records each activity's resume and pause as TapDB calls.
package com.tds.tapdb.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class TapDbActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public TapDbActivityLifecycleCallbacks(Application application) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        TapDB.lifecycle("onResume", activity.getClass().getName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        TapDB.lifecycle("onPause", activity.getClass().getName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
