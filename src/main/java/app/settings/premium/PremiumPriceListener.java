/*
 * A billing callback that drives the premium screen's three purchase rows, each pairing a buy
 * button with a progress indicator. onStart hides the buttons behind their spinners. onSuccess and
 * onError both bring the buttons back. On success the localized prices may then be filled in,
 * while on error buying is disabled and the message is shown.
 */
package app.settings.premium;

import app.util.AppUtils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.ellatia.mainscanner.R;
import com.ellatia.mainscanner.activity.settings.PremiumActivity;

import app.billing.BillingCallback;
import billing.iab.SkuDetails;

public class PremiumPriceListener implements BillingCallback {

    public final PremiumActivity activity;

    public PremiumPriceListener(PremiumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        activity.buyMonthButton.setVisibility(View.GONE);
        activity.monthProgress.setVisibility(View.VISIBLE);

        activity.buyMonthsButton.setVisibility(View.GONE);
        activity.monthsProgress.setVisibility(View.VISIBLE);

        activity.buyYearButton.setVisibility(View.GONE);
        activity.yearProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess() {
        activity.buyMonthButton.setVisibility(View.VISIBLE);
        activity.monthProgress.setVisibility(View.GONE);

        activity.buyMonthsButton.setVisibility(View.VISIBLE);
        activity.monthsProgress.setVisibility(View.GONE);

        activity.buyYearButton.setVisibility(View.VISIBLE);
        activity.yearProgress.setVisibility(View.GONE);

        // Prices are fetched only when subscription updates are supported; otherwise the
        // description texts stay unchanged.
        if (activity.billingProcessor.isSubscriptionUpdateSupported()) {
            // The three listing lookups run on a new thread, and each text is posted to a Handler
            // on the main looper, because views may only be changed on the main thread. A null
            // listing leaves its text unchanged. Any exception silently ends the remaining
            // lookups, leaving their texts unchanged too.
            new Thread(
                    () -> {
                        try {
                            final Handler mainHandler = new Handler(Looper.getMainLooper());

                            SkuDetails monthDetails = activity.billingProcessor.getSubscriptionListingDetails("com.ellatia.mainscanner.month");
                            if (monthDetails != null) {
                                // Only the monthly price gets a suffix: its price text, a slash,
                                // and the localized general_month string.
                                String localizedPrice = monthDetails.priceText + " / " + activity.getString(R.string.general_month);
                                mainHandler.post(() -> activity.subDesc.setText(localizedPrice));
                            }

                            SkuDetails threeMonthsDetails = activity.billingProcessor.getSubscriptionListingDetails("com.ellatia.mainscanner.three_months");
                            if (threeMonthsDetails != null) {
                                String localizedPrice = threeMonthsDetails.priceText;
                                mainHandler.post(() -> activity.monthsDesc.setText(localizedPrice));
                            }

                            SkuDetails yearDetails = activity.billingProcessor.getSubscriptionListingDetails("com.ellatia.mainscanner.year");
                            if (yearDetails != null) {
                                String localizedPrice = yearDetails.priceText;
                                mainHandler.post(() -> activity.yearDesc.setText(localizedPrice));
                            }
                        } catch (Exception ignored) {}
                    }
            ).start();
        }
    }

    @Override
    public void onError(Error error) {
        activity.buyMonthButton.setVisibility(View.VISIBLE);
        activity.monthProgress.setVisibility(View.GONE);

        activity.buyMonthsButton.setVisibility(View.VISIBLE);
        activity.monthsProgress.setVisibility(View.GONE);

        activity.buyYearButton.setVisibility(View.VISIBLE);
        activity.yearProgress.setVisibility(View.GONE);

        // The buttons are shown but disabled, so each row looks normal yet no purchase can start
        // after a failed load.
        activity.buyMonthButton.setEnabled(false);
        activity.buyMonthsButton.setEnabled(false);
        activity.buyYearButton.setEnabled(false);

        AppUtils.makeTextToast(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
