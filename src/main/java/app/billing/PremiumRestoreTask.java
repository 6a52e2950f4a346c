/*
 * Restores premium subscriptions and reports progress to a BillingCallback on the main thread. It
 * first posts onStart, then asks the billing manager for owned subscription ids and applies each
 * one. When that list is empty, it reloads the manager's subscription cache and applies whichever
 * of three fixed subscription ids the cache holds. Either path then posts onSuccess. Any exception
 * thrown along the way is turned into onError with a localized message.
 */
package app.billing;

import app.util.AppUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ellatia.mainscanner.R;

import billing.iab.BillingManager;
import billing.iab.PurchaseCache;

import java.util.List;

public class PremiumRestoreTask implements Runnable {

    public Context context;
    public BillingManager billingClient;
    public Handler handler;
    public BillingCallback callback;

    public PremiumRestoreTask(Context context, BillingManager billingClient, BillingCallback callback) {
        this.context = context;
        this.billingClient = billingClient;
        // A Handler on the main looper delivers callbacks on the UI thread, whichever thread run
        // executes on.
        handler = new Handler(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void run() {
        handler.post(() -> {
            callback.onStart();
        });
        try {
            List<String> skuList = billingClient.getOwnedSubscriptions();
            // An empty result sends the task to the cache fallback and does not count as an error,
            // so onSuccess is still posted afterwards.
            if (skuList.size() == 0) {
                // Nothing reported as owned: fall back to the cached subscriptions
                PurchaseCache cache = billingClient.subscriptionCache;
                // Before each id is tested, the cache field is read again and reloaded, so every
                // check sees freshly loaded purchases.
                cache.reload();
                if (cache.purchases.containsKey("com.ellatia.mainscanner.month")) {
                    AppUtils.applySubscription(context, billingClient, "com.ellatia.mainscanner.month");
                }
                cache = billingClient.subscriptionCache;
                cache.reload();
                if (cache.purchases.containsKey("com.ellatia.mainscanner.three_months")) {
                    AppUtils.applySubscription(context, billingClient, "com.ellatia.mainscanner.three_months");
                }
                cache = billingClient.subscriptionCache;
                cache.reload();
                if (cache.purchases.containsKey("com.ellatia.mainscanner.year")) {
                    AppUtils.applySubscription(context, billingClient, "com.ellatia.mainscanner.year");
                }
                handler.post(() -> {
                    callback.onSuccess();
                });
            } else {
                // Ids are applied in the order the manager returned them.
                for (String sku : skuList) {
                    AppUtils.applySubscription(context, billingClient, sku);
                }
                handler.post(() -> {
                    callback.onSuccess();
                });
            }
        } catch (Exception e) {
            handler.post(() -> {
                // The context is read when the post runs, so it must still be usable at that
                // point.
                callback.onError(new Error(context.getString(R.string.premium_billing_not_available_error)));
            });
        }
    }

}
