/*
 * Stands in for the store's billing service client (an in-app billing v3 library). The service
 * is there, but this account owns nothing and no purchase can be made through it: every answer
 * is the unpaid one. Only code outside the app (tests) can put purchases into ownedPurchases.
 */
package billing.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the billing service: connects, lists owned subscriptions and starts purchases.
 */
public class BillingManager {

    /**
     * Receives the billing service's answers.
     */
    public interface BillingHandler {

        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    /** The service's error code for a service that cannot bill. */
    public static final int BILLING_UNAVAILABLE = 3;

    /** What the service reports this account owns: nothing. */
    public final List<TransactionDetails> ownedPurchases = new ArrayList<>();
    public final PurchaseCache subscriptionCache = new PurchaseCache();
    public final BillingHandler handler;
    public boolean ready = false;

    public BillingManager(BillingHandler handler) {
        this.handler = handler;
    }

    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    public static BillingManager newBillingProcessor(Context context, String licenseKey,
                                                     String merchantId, BillingHandler handler) {
        return new BillingManager(handler);
    }

    /** Connects to the service; the connection is reported later on the main thread. */
    public void initialize() {
        new Handler(Looper.getMainLooper()).post(() -> {
            this.ready = true;
            this.handler.onBillingInitialized();
        });
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean isSubscriptionUpdateSupported() {
        return this.ready;
    }

    /** Puts what the service reports owned into the cache. */
    public void loadOwnedPurchases() {
        this.subscriptionCache.purchases.clear();
        for (TransactionDetails details : this.ownedPurchases)
            this.subscriptionCache.purchases.put(details.purchaseInfo.purchaseData.productId, details);
    }

    public List<String> getOwnedSubscriptions() {
        return new ArrayList<>(this.subscriptionCache.purchases.keySet());
    }

    /** The store lists no products here. */
    public SkuDetails getSubscriptionListingDetails(String productId) {
        return null;
    }

    /** No purchase can be made: the purchase ends in a billing error. */
    public boolean subscribe(Activity activity, String productId) {
        this.handler.onBillingError(BILLING_UNAVAILABLE,
                new IllegalStateException("The billing service cannot sell " + productId));
        return false;
    }

    /** No purchase flow is ever started, so no activity result is the service's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Nothing is bound to the service, so there is nothing to let go of. */
    public void release() {
        this.ready = false;
    }
}
