/*
 * Stands in for the Play Core library's in-app update client (com.google.android.play.core).
 */
package com.google.android.play.core.install.model;

/**
 * How an update is installed.
 */
public final class AppUpdateType {
    public static final int IMMEDIATE = 1;
}
