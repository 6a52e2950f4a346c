/*
 * Offers premium subscriptions for one month, three months and a year through BillingManager, with
 * this activity as its callback handler. When the billing service is available, onCreate creates
 * the manager, a setup task and a restore task. onBillingInitialized runs the setup task and
 * restorePurchases runs the restore task, both through the single restoreThread field, which
 * interrupts any thread already held there. onActivityResult sets purchaseInProgress before
 * passing the result to the manager, and onProductPurchased and onBillingError branch on that
 * flag. Premium state, product and expiry live in AppGlobals.settings and are saved from here.
 */
package com.ellatia.mainscanner.activity.settings;

import app.util.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.data.AppGlobals;
import app.billing.PremiumRestoreTask;
import app.billing.PremiumSetupTask;
import docscan.app.main.data.model.AppSettings;
import app.settings.premium.PremiumPriceListener;
import app.settings.premium.PremiumRestoreListener;
import app.settings.premium.dialog.LoadingDialogFragment;

import com.ellatia.mainscanner.R;
import com.ellatia.mainscanner.ScanApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import billing.iab.BillingManager;
import billing.iab.TransactionDetails;
import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import java.util.Calendar;
import java.util.Date;

public class PremiumActivity extends AppCompatActivity implements BillingManager.BillingHandler {

    public LoadingDialogFragment progressDialog;

    public Button buyMonthButton;
    public Button buyMonthsButton;
    public Button buyYearButton;

    public ProgressBar monthProgress;
    public ProgressBar monthsProgress;
    public ProgressBar yearProgress;

    public TextView subDesc;
    public TextView monthsDesc;
    public TextView yearDesc;

    public BillingManager billingProcessor;

    public PremiumSetupTask subscriptionHandler;
    public PremiumRestoreTask restoreRunnable;
    public Thread restoreThread;

    /**
     * Set in onActivityResult and cleared by the purchase branch of onProductPurchased and by
     * onBillingError; while it is set, the buy buttons ignore taps.
     */
    public boolean purchaseInProgress = false;
    /**
     * Skips the lock check on the first onStart after onCreate.
     */
    public boolean skipFirstStart = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_premium);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        this.setSupportActionBar(toolbar);

        Context appContext = this.getApplicationContext();
        Animation blinkAnim = AnimationUtils.loadAnimation(appContext, R.anim.alpha_blink);

        this.monthProgress = findViewById(R.id.progressBar_month);
        this.buyMonthButton = findViewById(R.id.btn_buy_month);
        // All three buy buttons start hidden, and no code in this class makes them visible again.
        this.buyMonthButton.setVisibility(View.GONE);
        this.buyMonthButton.setOnClickListener(v -> {
            v.startAnimation(blinkAnim);

            // The monthly purchase goes through AppUtils.startMonthPurchase, unlike the other two
            // buttons, which call subscribe themselves.
            if (!PremiumActivity.this.purchaseInProgress)
                AppUtils.startMonthPurchase(PremiumActivity.this, PremiumActivity.this.billingProcessor);
        });

        this.subDesc = findViewById(R.id.textView_trial_desc);

        // Appends a slash and the localized month word to the price text from the layout.
        String monthDescription = this.subDesc.getText().toString() + "/"
                + this.getString(R.string.general_month);

        this.subDesc.setText(monthDescription);

        this.monthsProgress = findViewById(R.id.progressBar_months);
        this.buyMonthsButton = findViewById(R.id.btn_buy_months);
        this.buyMonthsButton.setVisibility(View.GONE);
        this.buyMonthsButton.setOnClickListener(v -> PremiumActivity.this.buyMonths(blinkAnim, v));

        this.monthsDesc = findViewById(R.id.textView_months_desc);
        this.monthsDesc.setText(R.string.premium_months_sub_desc);

        this.yearProgress = findViewById(R.id.progressBar_year);
        this.buyYearButton = findViewById(R.id.btn_buy_year_sub);
        this.buyYearButton.setVisibility(View.GONE);
        this.buyYearButton.setOnClickListener(v -> PremiumActivity.this.buyYear(blinkAnim, v));

        this.yearDesc = findViewById(R.id.textView_year_desc);
        this.yearDesc.setText(R.string.premium_year_sub_desc);

        TextView additionalInfo = findViewById(R.id.textView_additional_info);

        BetterLinkMovementMethod restoreLink = BetterLinkMovementMethod.newInstance();
        restoreLink.setOnLinkClickListener((textView, linkData) -> {

            // Only links whose data contains the restore action are consumed; returning false
            // leaves other links to the default handling.
            if (linkData.contains("action:restore_purchases")) {
                PremiumActivity.this.restorePurchases();
                return true;
            }
            return false;
        });
        additionalInfo.setMovementMethod(restoreLink);

        // Without the billing service, billingProcessor and both tasks stay null.
        if (BillingManager.isIabServiceAvailable(appContext)) {

            this.billingProcessor = BillingManager.newBillingProcessor(this,
                    "YOUR_GOOGLE_PLAY_LICENSE_KEY", null, this);
            this.billingProcessor.initialize();

            this.subscriptionHandler = new PremiumSetupTask(
                    this, this.billingProcessor, new PremiumPriceListener(this));

            this.restoreRunnable = new PremiumRestoreTask(this,
                    this.billingProcessor, new PremiumRestoreListener(this));
        }
    }

    /**
     * Same steps as buyYear: animate the tap, ignore it during a purchase, prepare billing, then
     * subscribe unless settings already show premium, in which case a toast is shown and the
     * screen closes.
     */
    public void buyMonths(Animation anim, View v) {
        v.startAnimation(anim);

        if (!this.purchaseInProgress) {
            BillingManager bp = this.billingProcessor;
            AppUtils.prepareBilling(this, bp);

            AppSettings settings = AppGlobals.settings;
            if (!settings.isPremium()) {
                bp.subscribe(this, "com.ellatia.mainscanner.three_months");
            } else {
                AppUtils.makeToast(this, R.string.premium_already_subscribed, Toast.LENGTH_SHORT).show();
                this.finish();
            }
        }
    }

    public void buyYear(Animation anim, View v) {
        v.startAnimation(anim);

        if (!this.purchaseInProgress) {
            BillingManager bp = this.billingProcessor;
            AppUtils.prepareBilling(this, bp);

            AppSettings settings = AppGlobals.settings;
            if (!settings.isPremium()) {
                bp.subscribe(this, "com.ellatia.mainscanner.year");
            } else {
                AppUtils.makeToast(this, R.string.premium_already_subscribed, Toast.LENGTH_SHORT).show();
                this.finish();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Stops a running setup or restore thread before leaving; interrupt only asks the thread
        // to stop.
        if (this.restoreThread != null) {
            this.restoreThread.interrupt();
            this.restoreThread = null;
        }

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        BillingManager bp = this.billingProcessor;
        // The manager is released only when it reports ready.
        if (bp != null && bp.isReady()) {
            bp.release();
        }

        super.onDestroy();
    }

    /**
     * Computes the expiry as purchase time plus a fixed period and updates settings; the branch
     * taken depends on purchaseInProgress.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

        Date now = new Date();
        Date expiry = details.purchaseInfo.purchaseData.purchaseTime;

        // A missing purchase time falls back to now.
        if (expiry == null)
            expiry = now;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(expiry);

        // Periods in seconds: 30 days is 2,592,000, 90 days is 7,776,000 and 360 days is
        // 31,104,000, all within int range. An unknown product adds nothing, so its expiry equals
        // the purchase time.
        switch (productId) {

            case "com.ellatia.mainscanner.month":
                calendar.add(Calendar.SECOND, 30 * 24 * 60 * 60);
                break;
            case "com.ellatia.mainscanner.three_months":
                calendar.add(Calendar.SECOND, 3 * 30 * 24 * 60 * 60);
                break;
            case "com.ellatia.mainscanner.year":
                calendar.add(Calendar.SECOND, 360 * 24 * 60 * 60);
                break;
        }

        final Date expiryDate = calendar.getTime();

        final AppSettings settings = AppGlobals.settings;

        // A purchase made from this screen: premium is granted until the computed expiry, then
        // saved and logged as a purchase event.
        if (this.purchaseInProgress) {

            this.purchaseInProgress = false;

            settings.setExpirationDate(expiryDate);
            settings.productId = productId;
            settings.setPremium(true);
            AppGlobals.settings.save(this);

            Bundle bundle = new Bundle();
            bundle.putLong("timestamp", expiryDate.getTime());
            bundle.putString("product_id", productId);

            FirebaseAnalytics.getInstance(this).logEvent("purchase", bundle);

        } else {

            // Otherwise the report is about an existing subscription; a non-renewing one clears
            // premium, product and expiry, and a cancel event is logged only if premium was set.
            boolean autorenewing = details.purchaseInfo.purchaseData.autoRenewing;

            if (!autorenewing) {
                if (AppGlobals.settings.isPremium()) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("timestamp", new Date().getTime());
                    bundle.putString("product_id", productId);

                    FirebaseAnalytics.getInstance(this).logEvent(
                            "event_subscription_canceled", bundle);
                }

                AppGlobals.settings.setPremium(false);
                settings.productId = null;
                settings.setExpirationDate(null);
                AppGlobals.settings.save(this);
                // This return skips finish, so the screen stays open.
                return;
            } else {

                AppGlobals.settings.setAutoRenew(true);

                // Only an expiry still in the future extends premium and logs a renewal. Example:
                // a year product bought 400 days ago expired 360 days after purchase, so only the
                // auto-renew flag is saved.
                if (new Date().compareTo(expiryDate) < 0) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("timestamp", new Date().getTime());
                    bundle.putString("product_id", productId);

                    FirebaseAnalytics.getInstance(this).logEvent(
                            "event_subscription_renew", bundle);

                    settings.setExpirationDate(expiryDate);
                    settings.productId = productId;
                    settings.setPremium(true);
                }
                AppGlobals.settings.save(this);
            }
        }
        this.finish();
    }

    @Override
    public void onBillingInitialized() {
        if (this.restoreThread != null) {
            this.restoreThread.interrupt();
            this.restoreThread = null;
        }
        // The setup task reuses the restoreThread field, so starting it interrupts any restore in
        // progress.
        this.restoreThread = new Thread(this.subscriptionHandler);
        this.restoreThread.start();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

        if (this.progressDialog != null) {
            this.progressDialog.dismissAllowingStateLoss();
            this.progressDialog = null;
        }

        // Error code 7 during a purchase: owned purchases are reloaded when the manager is ready,
        // each of the three products is applied through AppUtils.applySubscription, and the screen
        // closes.
        if (errorCode == 7
                && this.purchaseInProgress) {

            if (this.billingProcessor.isReady()) {
                this.billingProcessor.loadOwnedPurchases();
            }

            AppUtils.applySubscription(this, this.billingProcessor, "com.ellatia.mainscanner.month");
            AppUtils.applySubscription(this, this.billingProcessor, "com.ellatia.mainscanner.three_months");
            AppUtils.applySubscription(this, this.billingProcessor, "com.ellatia.mainscanner.year");

            this.finish();
        }

        // Any billing error ends the purchase state, so the buy buttons respond to taps again.
        this.purchaseInProgress = false;
    }

    @Override
    public void onPurchaseHistoryRestored() {

        if (!this.billingProcessor.isReady())
            return;

        // Acts only while a progress dialog is showing; a restore that completes without one
        // leaves settings and screen as they are.
        if (this.progressDialog != null) {
            this.progressDialog.dismissAllowingStateLoss();
            this.progressDialog = null;

            AppUtils.applySubscription(this, this.billingProcessor, "com.ellatia.mainscanner.month");
            AppUtils.applySubscription(this, this.billingProcessor, "com.ellatia.mainscanner.three_months");
            AppUtils.applySubscription(this, this.billingProcessor, "com.ellatia.mainscanner.year");
            this.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The flag is set before the manager handles the result, so purchase callbacks that arrive
        // after this point take the fresh-purchase branch.
        this.purchaseInProgress = true;

        // Results the billing manager does not handle go to the default implementation.
        if (!this.billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.getMenuInflater().inflate(R.menu.menu_premium, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The edit menu item acts like the back key.
            case R.id.menuItem_edit:
                this.onBackPressed();
                return true;
            case R.id.menuItem_restore:
                this.restorePurchases();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (this.skipFirstStart) {
            this.skipFirstStart = false;
            return;
        }

        // On a later start with the app in the foreground and locked, the PIN screen is put in
        // front of this one.
        if (((ScanApp) this.getApplicationContext()).isInForeground()
                && AppGlobals.appLocked) {

            Intent intent = new Intent(this, AppLockActivity.class);

            // ask for the PIN; back from the lock screen closes the whole task
            intent.putExtra(Intent.EXTRA_KEY_EVENT, 0);
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, 1);

            this.startActivity(intent);
        }
    }

    /**
     * Interrupts whichever setup or restore thread is held and starts a new one with the restore
     * task, so repeated requests keep only the latest thread.
     */
    public final void restorePurchases() {

        if (this.restoreThread != null) {
            this.restoreThread.interrupt();
            this.restoreThread = null;
        }

        this.restoreThread = new Thread(this.restoreRunnable);
        this.restoreThread.start();
    }
}
