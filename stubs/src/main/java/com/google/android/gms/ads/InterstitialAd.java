/*
 * Stands in for the Google Mobile Ads SDK (com.google.android.gms.ads): no ad server is reached,
 * so no interstitial ever loads and the listener is never told of one.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * A full-screen ad.
 */
public class InterstitialAd {

    public String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    // No ad ever loads, so the listener is never told of one
    public void setAdListener(AdListener adListener) {
    }

    // Without an ad server no ad arrives
    public void loadAd(AdRequest request) {
        Log.i("InterstitialAd", "interstitial requested for " + adUnitId + "; no ad server");
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
