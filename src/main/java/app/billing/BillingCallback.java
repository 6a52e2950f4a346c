/*
 * Callbacks that a billing task reports to: start, then success or an error.
 */
package app.billing;

public interface BillingCallback {

    void onStart();

    void onSuccess();

    void onError(Error error);

}
