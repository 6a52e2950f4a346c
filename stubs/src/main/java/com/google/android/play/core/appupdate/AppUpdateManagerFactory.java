/*
 * Stands in for the Play Core library's in-app update client (com.google.android.play.core).
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

/**
 * Creates the update client.
 */
public class AppUpdateManagerFactory {

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
