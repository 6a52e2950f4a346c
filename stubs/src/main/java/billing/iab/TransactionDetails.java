/*
 * Stands in for a purchase's details of the store's billing service client (an in-app billing v3
 * library).
 */
package billing.iab;

import java.util.Date;

/**
 * One purchase as the billing service reports it.
 */
public class TransactionDetails {

    /**
     * The purchase's receipt.
     */
    public static class PurchaseInfo {

        public final PurchaseData purchaseData;

        public PurchaseInfo(PurchaseData purchaseData) {
            this.purchaseData = purchaseData;
        }
    }

    /**
     * The purchase's data.
     */
    public static class PurchaseData {

        public String productId;
        public Date purchaseTime;
        public boolean autoRenewing;
    }

    public final PurchaseInfo purchaseInfo;

    public TransactionDetails(PurchaseInfo purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
    }
}
