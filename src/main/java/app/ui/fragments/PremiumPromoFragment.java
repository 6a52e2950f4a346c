/*
 * Subscription promo dialog that connects to the billing service, loads the monthly price and lets
 * the user subscribe or restore earlier purchases. When the service is available, onCreateView
 * builds a BillingManager and two background tasks, and onBillingInitialized then runs the setup
 * task on purchaseThread. The setup task's success enables the continue button and fetches the
 * price. The restore link runs the restore task on the same thread field, and its callbacks show
 * and remove a loading dialog. Results are written to the shared AppGlobals.settings, which is
 * saved after each change, and several outcomes dismiss the dialog.
 */
package app.ui.fragments;

import app.util.AppUtils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.ellatia.mainscanner.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.billing.PremiumRestoreTask;
import app.billing.PremiumSetupTask;
import app.billing.BillingCallback;
import app.settings.premium.dialog.LoadingDialogFragment;
import app.data.AppGlobals;
import billing.iab.BillingManager;
import billing.iab.SkuDetails;
import billing.iab.TransactionDetails;
import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PremiumPromoFragment extends DialogFragment implements BillingManager.BillingHandler {

    public PremiumSetupTask purchaseHelper;
    public PremiumRestoreTask restoreHelper;

    public Context context;
    public LoadingDialogFragment restoreFragment;
    public BillingManager billingClient;
    public LinearLayout layoutContinue;

    public TextView trialDescView;

    /**
     * Thread for whichever task last ran, setup or restore; starting a new one interrupts the
     * previous one.
     */
    public Thread purchaseThread;

    public PremiumPromoFragment(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.alpha_blink);
        final View root = inflater.inflate(R.layout.layout_premium_promo, container, false);
        ImageButton closeButton = root.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this::onCloseClicked);
        layoutContinue = root.findViewById(R.id.layout_continue);
        // The button stays disabled until the setup task reports success, so subscribe cannot run
        // before billing setup succeeds.
        layoutContinue.setEnabled(false);
        trialDescView = root.findViewById(R.id.textView_trial_desc);
        // Shows a fixed price until the store listing price replaces it in the setup callback.
        trialDescView.setText( requireContext().getString(R.string.premium_fragment_trial_desc, "9,99 $") );
        layoutContinue.setOnClickListener((view) -> {
            view.startAnimation(animation);
            subscribe();
        });

        TextView infoTextView = root.findViewById(R.id.textView_additional_info);
        BetterLinkMovementMethod clickableMovement = BetterLinkMovementMethod.newInstance();
        clickableMovement.setOnLinkClickListener(this::onLinkClicked);
        infoTextView.setMovementMethod(clickableMovement);

        // Without the billing service, billingClient and both tasks stay null and the continue
        // button stays disabled.
        if (BillingManager.isIabServiceAvailable(context)) {
            billingClient = BillingManager.newBillingProcessor(context, "YOUR_GOOGLE_PLAY_LICENSE_KEY", null, this);
            billingClient.initialize();

            purchaseHelper = new PremiumSetupTask(context, billingClient, new BillingCallback() {
                @Override
                public void onStart() {
                    layoutContinue.setEnabled(false);
                }

                @Override
                public void onError(Error error) {
                    layoutContinue.setEnabled(false);
                    AppUtils.makeTextToast(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess() {
                    layoutContinue.setEnabled(true);
                    // Listing details are fetched on a new thread, and the text is set through the
                    // main looper because views may only be touched on the UI thread; any failure
                    // leaves the fixed price shown.
                    if (billingClient.isSubscriptionUpdateSupported()) {
                        Thread thread = new Thread(() -> {
                            try {
                                SkuDetails details = billingClient.getSubscriptionListingDetails("com.ellatia.mainscanner.month");
                                if (details != null) {
                                    String string = getString(R.string.premium_fragment_trial_desc, details.priceText);
                                    new Handler(Looper.getMainLooper()).post(() -> trialDescView.setText(string));
                                }
                            } catch (Exception ex) {
                            }

                        });
                        thread.start();
                    }
                }
            });

            restoreHelper = new PremiumRestoreTask(context, billingClient, new BillingCallback() {
                @Override
                public void onStart() {
                    // A new loading dialog is made for each restore, and it is shown only while an
                    // activity is attached.
                    restoreFragment = new LoadingDialogFragment();
                    if (getActivity() != null)
                        restoreFragment.show(getActivity().getSupportFragmentManager(), restoreFragment.getClass().getName());
                }

                @Override
                public void onError(Error error) {
                    // Both outcomes remove the loading dialog and clear the field, so
                    // onPurchaseHistoryRestored and onBillingError don't act on it again.
                    restoreFragment.dismissAllowingStateLoss();
                    restoreFragment = null;
                    AppUtils.makeToast(context, R.string.premium_unable_restore_error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess() {
                    restoreFragment.dismissAllowingStateLoss();
                    restoreFragment = null;
                    dismiss();
                }
            });
        }
        return root;
    }

    public final void subscribe() {
        // Syncs settings with the subscriptions the client reports as owned: none clears premium,
        // product id and expiry, and otherwise each owned id is applied.
        ArrayList<String> purchaseArray = (ArrayList<String>) billingClient.getOwnedSubscriptions();
        if (purchaseArray.size() == 0) {
            AppGlobals.settings.setPremium( false);
            AppGlobals.settings.productId = null;
            AppGlobals.settings.setExpirationDate( (Date) null);
            AppGlobals.settings.save(context);
        } else
            for (String purchase : purchaseArray)
                AppUtils.applySubscription(context, billingClient, purchase);

        // Checked after the sync above, so an owned subscription skips the purchase flow and
        // closes the dialog.
        if (!AppGlobals.settings.isPremium())
            billingClient.subscribe(getActivity(), "com.ellatia.mainscanner.month");
        else {
            AppUtils.makeToast(context, R.string.premium_already_subscribed, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    public void onCloseClicked(View view) {
        dismiss();
    }

    public boolean onLinkClicked(TextView textView, String url) {
        // Consumes only links whose URL contains the restore action; returning false leaves other
        // links to default handling.
        if (url.contains("action:restore_purchases")) {
            // An earlier setup or restore thread is interrupted before the restore task takes the
            // field.
            if (purchaseThread != null) {
                purchaseThread.interrupt();
                purchaseThread = null;
            }
            purchaseThread = new Thread(restoreHelper);
            purchaseThread.start();
            return true;
        } else
            return false;
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Acts only while a restore dialog is open, and then applies each of the three plan ids
        // before closing.
        if (!billingClient.isReady())
            return;
        if (restoreFragment != null) {
            restoreFragment.dismiss();
            restoreFragment = null;
            AppUtils.applySubscription(context, billingClient, "com.ellatia.mainscanner.month");
            AppUtils.applySubscription(context, billingClient, "com.ellatia.mainscanner.three_months");
            AppUtils.applySubscription(context, billingClient, "com.ellatia.mainscanner.year");
            dismiss();
        }
    }

    @Override
    public void onBillingError(int i, Throwable throwable) {
        // Only closes a pending restore dialog; the error itself is not shown.
        if (restoreFragment != null) {
            restoreFragment.dismiss();
            restoreFragment = null;
        }
    }

    public boolean restoring = false;

    @Override
    public void onProductPurchased(String purchaseToken, TransactionDetails purchase) {
        Date currentDate = new Date();

        // Expiry is the purchase time, or now if absent, plus 2,592,000 seconds, which is 30 days;
        // a purchase made at T expires at T + 30 days.
        Date subscriptionDate = purchase.purchaseInfo.purchaseData.purchaseTime;
        if (subscriptionDate == null) subscriptionDate = currentDate;
        Calendar cal = Calendar.getInstance();
        cal.setTime(subscriptionDate);
        cal.add(Calendar.SECOND, 2592000);
        Date expirationDate = cal.getTime();

        // This branch stores the purchase as active and logs a purchase event with the expiry
        // timestamp, then resets the flag.
        if (restoring) {
            restoring = false;
            AppGlobals.settings.setExpirationDate( expirationDate);
            AppGlobals.settings.productId = purchaseToken;
            AppGlobals.settings.setPremium( true);
            AppGlobals.settings.save(context);

            Bundle bundle = new Bundle();
            bundle.putLong("timestamp", expirationDate.getTime());
            bundle.putString("product_id", purchaseToken);
            FirebaseAnalytics.getInstance(context).logEvent("purchase", bundle);
        } else if ( !purchase.purchaseInfo.purchaseData.autoRenewing) {
            if (AppGlobals.settings.isPremium()) {
                Bundle bundle = new Bundle();
                bundle.putLong("timestamp", new Date().getTime());
                bundle.putString("product_id", purchaseToken);
                FirebaseAnalytics.getInstance(context).logEvent("event_subscription_canceled", bundle);
            }

            AppGlobals.settings.setPremium( false);
            AppGlobals.settings.productId = null;
            AppGlobals.settings.setExpirationDate( (Date) null);
            AppGlobals.settings.save(context);
            return;
        } else {
            AppGlobals.settings.setAutoRenew(true);
            // Renewal applies only while now is before expiry; an expired auto-renewing purchase
            // still records auto-renew and saves, but leaves premium unchanged.
            if ( new Date().compareTo( expirationDate ) < 0 ) {
                Bundle bundle = new Bundle();
                bundle.putLong("timestamp", new Date().getTime());
                bundle.putString("product_id", purchaseToken);
                FirebaseAnalytics.getInstance(context).logEvent("event_subscription_renew", bundle);

                AppGlobals.settings.setExpirationDate( expirationDate);
                AppGlobals.settings.productId = purchaseToken;
                AppGlobals.settings.setPremium( true);
            }

            AppGlobals.settings.save(context);
        }

        dismiss();
    }

    @Override
    public void onBillingInitialized() {
        // Initialization starts setup on a fresh thread and interrupts any earlier task thread.
        if (purchaseThread != null) {
            purchaseThread.interrupt();
            purchaseThread = null;
        }
        purchaseThread = new Thread(purchaseHelper);
        purchaseThread.start();
    }
}
