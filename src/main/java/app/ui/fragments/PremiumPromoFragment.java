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

import com.ellatia.mainscanner.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.billing.PremiumRestoreTask;
import app.billing.PremiumSetupTask;
import app.billing.BillingCallback;
import app.settings.premium.dialog.LoadingDialogFragment;
import app.common.AppGlobals;
import d.c.a.a.a.c_2;
import d.c.a.a.a.g_2;
import d.c.a.a.a.h_2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PremiumPromoFragment extends b.o.d.c_2 implements c_2.c_3 {

    public PremiumSetupTask purchaseHelper;
    public PremiumRestoreTask restoreHelper;

    public Context context;
    public LoadingDialogFragment restoreFragment;
    public c_2 billingClient;
    public LinearLayout layoutContinue;

    public TextView trialDescView;

    public Thread purchaseThread;

    public PremiumPromoFragment(Context context) {
        this.context = context;
    }

    @Override
    public View R(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.alpha_blink);
        final View root = inflater.inflate(R.layout.layout_premium_promo, container, false);
        ImageButton closeButton = root.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this::onCloseClicked);
        layoutContinue = root.findViewById(R.id.layout_continue);
        layoutContinue.setEnabled(false);
        trialDescView = root.findViewById(R.id.textView_trial_desc);
        trialDescView.setText( x().getString(R.string.premium_fragment_trial_desc, "9,99 $") );
        layoutContinue.setOnClickListener((view) -> {
            view.startAnimation(animation);
            subscribe();
        });

        TextView infoTextView = root.findViewById(R.id.textView_additional_info);
        f.a.a.a_2 clickableMovement = new f.a.a.a_2();
        clickableMovement.a = this::onLinkClicked;
        infoTextView.setMovementMethod(clickableMovement);

        if (c_2.l(context)) {
            billingClient = c_2.r(context, "YOUR_GOOGLE_PLAY_LICENSE_KEY", null, this);
            billingClient.g();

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
                    if (billingClient.n()) {
                        Thread thread = new Thread(() -> {
                            try {
                                g_2 details = billingClient.j("com.ellatia.mainscanner.month");
                                if (details != null) {
                                    String string = B(R.string.premium_fragment_trial_desc, details.p);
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
                    restoreFragment = new LoadingDialogFragment();
                    if (i() != null)
                        restoreFragment.E0(i().B(), restoreFragment.getClass().getName());
                }

                @Override
                public void onError(Error error) {
                    restoreFragment.A0();
                    restoreFragment = null;
                    AppUtils.makeToast(context, R.string.premium_unable_restore_error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess() {
                    restoreFragment.A0();
                    restoreFragment = null;
                    B0(false, false);
                }
            });
        }
        return root;
    }

    public final void subscribe() {
        ArrayList<String> purchaseArray = (ArrayList<String>) billingClient.o();
        if (purchaseArray.size() == 0) {
            AppGlobals.premiumSettings.setPremium( false);
            AppGlobals.premiumSettings.productId = null;
            AppGlobals.premiumSettings.setExpirationDate( (Date) null);
            AppGlobals.premiumSettings.save(context);
        } else
            for (String purchase : purchaseArray)
                AppUtils.processPurchase(context, billingClient, purchase);

        if (!AppGlobals.premiumSettings.isPremium())
            billingClient.u(i(), "com.ellatia.mainscanner.month");
        else {
            AppUtils.makeToast(context, R.string.premium_already_subscribed, Toast.LENGTH_SHORT).show();
            B0(false, false);
        }
    }

    public void onCloseClicked(View view) {
        B0(false, false);
    }

    public boolean onLinkClicked(TextView textView, String url) {
        if (url.contains("action:restore_purchases")) {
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
    public void g() {
        if (!billingClient.m())
            return;
        if (restoreFragment != null) {
            restoreFragment.B0(false, false);
            restoreFragment = null;
            AppUtils.processPurchase(context, billingClient, "com.ellatia.mainscanner.month");
            AppUtils.processPurchase(context, billingClient, "com.ellatia.mainscanner.three_months");
            AppUtils.processPurchase(context, billingClient, "com.ellatia.mainscanner.year");
            B0(false, false);
        }
    }

    @Override
    public void o(int i, Throwable throwable) {
        if (restoreFragment != null) {
            restoreFragment.B0(false, false);
            restoreFragment = null;
        }
    }

    public boolean restoring = false;

    @Override
    public void v(String purchaseToken, h_2 purchase) {
        Date currentDate = new Date();

        Date subscriptionDate = purchase.e.c.d_5;
        if (subscriptionDate == null) subscriptionDate = currentDate;
        Calendar cal = Calendar.getInstance();
        cal.setTime(subscriptionDate);
        cal.add(Calendar.SECOND, 2592000);
        Date expirationDate = cal.getTime();

        if (restoring) {
            restoring = false;
            AppGlobals.premiumSettings.setExpirationDate( expirationDate);
            AppGlobals.premiumSettings.productId = purchaseToken;
            AppGlobals.premiumSettings.setPremium( true);
            AppGlobals.premiumSettings.save(context);

            Bundle bundle = new Bundle();
            bundle.putLong("timestamp", expirationDate.getTime());
            bundle.putString("product_id", purchaseToken);
            FirebaseAnalytics.getInstance(context).logEvent("purchase", bundle);
        } else if ( !purchase.e.c.h) {
            if (AppGlobals.premiumSettings.isPremium()) {
                Bundle bundle = new Bundle();
                bundle.putLong("timestamp", new Date().getTime());
                bundle.putString("product_id", purchaseToken);
                FirebaseAnalytics.getInstance(context).logEvent("event_subscription_canceled", bundle);
            }

            AppGlobals.premiumSettings.setPremium( false);
            AppGlobals.premiumSettings.productId = null;
            AppGlobals.premiumSettings.setExpirationDate( (Date) null);
            AppGlobals.premiumSettings.save(context);
            return;
        } else {
            AppGlobals.premiumSettings.setActive(true);
            if ( new Date().compareTo( expirationDate ) < 0 ) {
                Bundle bundle = new Bundle();
                bundle.putLong("timestamp", new Date().getTime());
                bundle.putString("product_id", purchaseToken);
                FirebaseAnalytics.getInstance(context).logEvent("event_subscription_renew", bundle);

                AppGlobals.premiumSettings.setExpirationDate( expirationDate);
                AppGlobals.premiumSettings.productId = purchaseToken;
                AppGlobals.premiumSettings.setPremium( true);
            }

            AppGlobals.premiumSettings.save(context);
        }

        B0(false, false);
    }

    @Override
    public void p() {
        if (purchaseThread != null) {
            purchaseThread.interrupt();
            purchaseThread = null;
        }
        purchaseThread = new Thread(purchaseHelper);
        purchaseThread.start();
    }
}
