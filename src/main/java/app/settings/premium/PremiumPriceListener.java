package app.settings.premium;

import a.a.a.a.o;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.ellatia.mainscanner.R;
import com.ellatia.mainscanner.activity.settings.PremiumActivity;

import app.billing.BillingCallback;
import d.c.a.a.a.g_2;

public class PremiumPriceListener implements BillingCallback {

    public final PremiumActivity activity;

    public PremiumPriceListener(PremiumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        activity.monthButton.setVisibility(View.GONE);
        activity.monthProgress.setVisibility(View.VISIBLE);

        activity.threeMonthsButton.setVisibility(View.GONE);
        activity.threeMonthsProgress.setVisibility(View.VISIBLE);

        activity.yearButton.setVisibility(View.GONE);
        activity.yearProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess() {
        activity.monthButton.setVisibility(View.VISIBLE);
        activity.monthProgress.setVisibility(View.GONE);

        activity.threeMonthsButton.setVisibility(View.VISIBLE);
        activity.threeMonthsProgress.setVisibility(View.GONE);

        activity.yearButton.setVisibility(View.VISIBLE);
        activity.yearProgress.setVisibility(View.GONE);

        // Price lookups run only when this returns true, and on a worker thread so the UI thread
        // is not blocked.
        if (activity.billingProcessor.n()) {
            new Thread(
                    () -> {
                        try {
                            // Views may only be touched on the main thread, so each price is
                            // posted back through this handler.
                            final Handler mainHandler = new Handler(Looper.getMainLooper());

                            g_2 monthDetail = activity.billingProcessor.j("com.ellatia.mainscanner.month");
                            // A null result for a product skips that price and leaves its view
                            // unchanged.
                            if (monthDetail != null) {
                                // Only the monthly price gets a per-month suffix; the other two
                                // show the bare price.
                                String localizedPrice = monthDetail.p + " / " + activity.getString(R.string.general_month);
                                mainHandler.post(() -> activity.monthPriceView.setText(localizedPrice));
                            }

                            g_2 product = activity.billingProcessor.j("com.ellatia.mainscanner.three_months");
                            if (product != null) {
                                String localizedPrice = product.p;
                                mainHandler.post(() -> activity.threeMonthsPriceView.setText(localizedPrice));
                            }

                            monthDetail = activity.billingProcessor.j("com.ellatia.mainscanner.year");
                            if (monthDetail != null) {
                                String localizedPrice = monthDetail.p;
                                mainHandler.post(() -> activity.yearPriceView.setText(localizedPrice));
                            }
                        } catch (Exception ignored) {}
                    }
            ).start();
        }
    }

    @Override
    public void onError(Error error) {
        activity.monthButton.setVisibility(View.VISIBLE);
        activity.monthProgress.setVisibility(View.GONE);

        activity.threeMonthsButton.setVisibility(View.VISIBLE);
        activity.threeMonthsProgress.setVisibility(View.GONE);

        activity.yearButton.setVisibility(View.VISIBLE);
        activity.yearProgress.setVisibility(View.GONE);

        // Buttons are shown again but disabled, since no price could be loaded to buy against.
        activity.monthButton.setEnabled(false);
        activity.threeMonthsButton.setEnabled(false);
        activity.yearButton.setEnabled(false);

        o.d1(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
