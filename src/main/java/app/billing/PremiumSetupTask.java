/*
 * Loads owned purchases and applies three fixed subscription ids, reporting to a BillingCallback
 * through the main looper. It first posts onStart. If the billing manager is not ready, it posts
 * an error without loading anything. Otherwise it loads owned purchases, applies each id and posts
 * onSuccess, and any exception becomes the same error.
 */
package app.billing;

import app.util.AppUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ellatia.mainscanner.R;

import billing.iab.BillingManager;

public class PremiumSetupTask implements Runnable {

    public Context context;
    public BillingManager billingClient;
    public Handler handler;
    public BillingCallback callback;

    public PremiumSetupTask(Context context, BillingManager billingClient, BillingCallback callback) {
        this.context = context;
        this.billingClient = billingClient;
        handler = new Handler(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void run() {
        handler.post(() -> {
            callback.onStart();
        });
        // The readiness check comes before any load, so an unready client never reaches
        // loadOwnedPurchases.
        if (billingClient.isReady()) {
            try {
                // Purchases are loaded first because each applySubscription call below works
                // against the same billing manager.
                billingClient.loadOwnedPurchases();
                AppUtils.applySubscription(context, billingClient, "com.ellatia.mainscanner.month");
                AppUtils.applySubscription(context, billingClient, "com.ellatia.mainscanner.three_months");
                AppUtils.applySubscription(context, billingClient, "com.ellatia.mainscanner.year");
                handler.post(() -> {
                    callback.onSuccess();
                });
            } catch (Exception e) {
                handler.post(() -> {
                    callback.onError(new Error(context.getString(R.string.premium_billing_not_available_error)));
                });
            }
        } else {
            handler.post(() -> {
                callback.onError(new Error(context.getString(R.string.premium_billing_not_available_error)));
            });
        }
    }

}
