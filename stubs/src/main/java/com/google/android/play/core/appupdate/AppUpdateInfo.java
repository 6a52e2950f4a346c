/*
 * Stands in for the Play Core library's in-app update client (com.google.android.play.core).
 */
package com.google.android.play.core.appupdate;

/**
 * What the store knows of an update: here, that none is available.
 */
public class AppUpdateInfo {

    // UpdateAvailability.UPDATE_NOT_AVAILABLE
    public static final int UPDATE_NOT_AVAILABLE = 1;

    public int updateAvailability() {
        return UPDATE_NOT_AVAILABLE;
    }

    // null: no update, so no staleness is known
    public Integer clientVersionStalenessDays() {
        return null;
    }

    public boolean isUpdateTypeAllowed(AppUpdateOptions options) {
        return false;
    }
}
