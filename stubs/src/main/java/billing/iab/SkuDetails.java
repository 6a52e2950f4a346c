/*
 * Stands in for a product's listing details of the store's billing service client (an in-app
 * billing v3 library).
 */
package billing.iab;

/**
 * A product as the store lists it.
 */
public class SkuDetails {

    public String priceText;
}
