package com.ellatia.mainscanner;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.data.AppGlobals;

/**
 * The Application: knows whether an activity is in the foreground.
 */
public class ScanApp extends Application implements Application.ActivityLifecycleCallbacks {

    // Activities started and not yet stopped
    public int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    public boolean isInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        // Going to the background with a PIN set locks the app until the PIN is entered
        if (startedActivities == 0 && AppGlobals.settings != null && AppGlobals.settings.flags.getFlag(1)) {
            AppGlobals.appLocked = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
