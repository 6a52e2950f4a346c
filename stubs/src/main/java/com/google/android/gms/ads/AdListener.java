/*
 * Stands in for the Google Mobile Ads SDK (com.google.android.gms.ads): no ad server is reached.
 */
package com.google.android.gms.ads;

/**
 * Hears of an ad's loading.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
