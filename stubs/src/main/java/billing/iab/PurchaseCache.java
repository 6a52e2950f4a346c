/*
 * Stands in for the purchase cache of the store's billing service client (an in-app billing v3
 * library).
 */
package billing.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases last loaded from the billing service, by product id.
 */
public class PurchaseCache {

    public final Map<String, TransactionDetails> purchases = new HashMap<>();

    /** The cache lives in memory only, so there is no stored copy to reload. */
    public void reload() {
    }
}
