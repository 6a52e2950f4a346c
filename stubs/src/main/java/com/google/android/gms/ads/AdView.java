/*
 * Stands in for the Google Mobile Ads SDK (com.google.android.gms.ads): no ad server is reached,
 * so the banner stays empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * The banner's place on the screen.
 */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Without an ad server no banner arrives
    public void loadAd(AdRequest request) {
        Log.i("AdView", "banner requested; no ad server");
    }
}
