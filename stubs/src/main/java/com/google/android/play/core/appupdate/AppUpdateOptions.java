/*
 * Stands in for the Play Core library's in-app update client (com.google.android.play.core).
 */
package com.google.android.play.core.appupdate;

/**
 * The options of an update flow.
 */
public class AppUpdateOptions {

    public static AppUpdateOptions defaultOptions(int appUpdateType) {
        return new AppUpdateOptions();
    }
}
