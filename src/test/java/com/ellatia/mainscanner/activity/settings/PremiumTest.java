/*
 * Runs the premium screen, the first-launch promo, the rating dialog and the path from owned
 * subscriptions to stored settings under Robolectric, with no purchase ever going through. Before
 * each test the static AppGlobals state is reset, storage permissions are granted and the globals
 * are set up again. Billing work runs on background threads (restoreThread and purchaseThread), so
 * the tests join the thread and then idle the main looper to deliver what it posted. Outcomes are
 * read back through a new AppSettings, so they check stored values and not only the object in
 * memory.
 */
package com.ellatia.mainscanner.activity.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ellatia.mainscanner.R;
import com.ellatia.mainscanner.activity.PremiumPromoActivity;
import com.ellatia.mainscanner.activity.fm.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import app.data.AppGlobals;
import app.settings.premium.dialog.RateAppDialogFragment;
import app.ui.fragments.PremiumPromoFragment;
import app.util.AppUtils;
import billing.iab.BillingManager;
import billing.iab.TransactionDetails;
import docscan.app.main.data.model.AppSettings;

/**
 * Premium, promo and rating against the billing stand-in, which answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    Application app;

    @Before
    public void resetState() {
        AppGlobals.rootNode = null;
        // Static flag: a lock left over from an earlier test would put the lock screen in front of
        // the screens under test.
        AppGlobals.appLocked = false;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppGlobals.init(app);
    }

    MainActivity launch() {
        // app_launch_sub_state marks the launch path that sends the user to the premium promo, as
        // promoOnFirstLaunchContinuesToTheStoreAndCloses shows.
        Intent intent = new Intent(app, MainActivity.class).putExtra("app_launch_sub_state", true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    // lets the billing connection and the setup task that it starts report back
    static PremiumActivity premiumAfterSetup() throws Exception {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        idle();
        // Joining before the second idle makes sure the thread has posted its results, so idle()
        // delivers them instead of returning while the screen is still loading.
        premium.restoreThread.join();
        idle();
        return premium;
    }

    @Test
    public void premiumScreenShowsButtonsAfterSetupAndSubscribingEndsInError() throws Exception {
        PremiumActivity premium = premiumAfterSetup();
        // the billing client connects again: the setup task shows the progress bars, then the buttons
        premium.billingProcessor.initialize();
        // Single tasks, rather than a full idle, let the test stop in the in-between state, after
        // the progress bars show and before the buttons replace them.
        shadowOf(getMainLooper()).runOneTask();
        premium.restoreThread.join();
        shadowOf(getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, premium.monthProgress.getVisibility());
        assertEquals(View.GONE, premium.buyMonthButton.getVisibility());
        idle();
        // The full idle runs the rest of the setup, which swaps the progress bar for the buy
        // button.
        assertEquals(View.VISIBLE, premium.buyYearButton.getVisibility());
        assertEquals(View.GONE, premium.yearProgress.getVisibility());

        premium.buyYearButton.performClick();
        // The failed purchase clears the in-progress flag, leaves the screen open and stores no
        // premium.
        assertFalse(premium.purchaseInProgress);
        assertFalse(premium.isFinishing());
        assertFalse(new AppSettings(app).isPremium());
    }

    static void tapLink(TextView info) {
        Spanned text = (Spanned) info.getText();
        // One character past the start of the first URLSpan, so the point falls inside the link
        // and not on its edge.
        int at = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]) + 1;
        Layout layout = info.getLayout();
        float x = layout.getPrimaryHorizontal(at) + info.getTotalPaddingLeft();
        // Layout coordinates plus the total padding give view coordinates, and 2 pixels above the
        // baseline lands on the glyphs of that line.
        float y = layout.getLineBaseline(layout.getLineForOffset(at)) + info.getTotalPaddingTop() - 2;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            info.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void restoreShowsLoadingThenClosesOnAnEmptyRestore() throws Exception {
        PremiumActivity premium = premiumAfterSetup();
        tapLink(premium.findViewById(R.id.textView_additional_info));
        premium.restoreThread.join();
        // Runs at most 20 tasks until the dialog field is set, so a missing dialog fails the test
        // instead of hanging it.
        for (int i = 0; i < 20 && premium.progressDialog == null; i++) shadowOf(getMainLooper()).runOneTask();
        // The DialogFragment's dialog only exists once its pending transaction has run.
        premium.getSupportFragmentManager().executePendingTransactions();
        assertTrue(premium.progressDialog.getDialog().isShowing());

        idle();
        // When nothing is restored, the dialog field is cleared and the screen finishes.
        assertNull(premium.progressDialog);
        assertTrue(premium.isFinishing());
    }

    @Test
    public void promoOnFirstLaunchContinuesToTheStoreAndCloses() throws Exception {
        MainActivity main = launch();
        // The first screen started on launch is the promo.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PremiumPromoActivity.class.getName(), intent.getComponent().getClassName());

        PremiumPromoActivity host = Robolectric.buildActivity(PremiumPromoActivity.class, intent).setup().get();
        idle();
        PremiumPromoFragment promo = (PremiumPromoFragment) host.getSupportFragmentManager()
                .findFragmentByTag(PremiumPromoFragment.class.getName());
        // The continue button is checked only after the purchase thread has finished and its posts
        // have run.
        promo.purchaseThread.join();
        idle();
        assertTrue(promo.layoutContinue.isEnabled());

        promo.layoutContinue.performClick();
        idle();
        // The purchase does not complete, so the promo stays up and premium stays off.
        assertTrue(promo.isAdded());
        assertFalse(AppGlobals.settings.isPremium());

        promo.getDialog().findViewById(R.id.btn_close).performClick();
        idle();
        assertFalse(promo.isAdded());
        assertTrue(host.isFinishing());
    }

    @Test
    public void ratingDialogStoresTheRatingAndOpensTheStore() {
        // The rating dialog appears on launch with flag 2 cleared in the stored settings.
        AppGlobals.settings.flags.setFlag(2, false);
        AppGlobals.settings.save(app);
        AppGlobals.rootNode = null;
        MainActivity main = launch();
        idle();
        RateAppDialogFragment rate = (RateAppDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(RateAppDialogFragment.class.getName());
        rate.getDialog().findViewById(R.id.btn_submit).performClick();

        // A new AppSettings shows that the rating was written to storage.
        assertTrue(new AppSettings(app).appRated);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ellatia.mainscanner", store.getDataString());
    }

    @Test
    public void premiumComesFromOwnedSubscriptionsAndEndsAtItsExpiry() {
        AppSettings settings = AppGlobals.settings;
        // No PIN is stored, so any PIN fails the check.
        assertFalse(settings.checkPin("0000"));
        settings.setPremium(true);
        // setPremium alone is not enough: isPremium also needs an expiry in the future, and one a
        // second in the past still fails.
        assertFalse(settings.isPremium());
        settings.setExpirationDate(new Date(System.currentTimeMillis() - 1000));
        assertFalse(settings.isPremium());

        // premium set by test code alone: the account owns a yearly subscription bought today
        BillingManager billing = BillingManager.newBillingProcessor(app, "key", null, null);
        TransactionDetails.PurchaseData data = new TransactionDetails.PurchaseData();
        data.productId = "com.ellatia.mainscanner.year";
        data.purchaseTime = new Date();
        billing.ownedPurchases.add(new TransactionDetails(new TransactionDetails.PurchaseInfo(data)));
        // Adding the purchase to ownedPurchases by hand and applying it does not make premium.
        AppUtils.applySubscription(app, billing, "com.ellatia.mainscanner.year");
        assertFalse(settings.isPremium());

        // Premium is set only after loadOwnedPurchases and then prepareBilling.
        billing.loadOwnedPurchases();
        AppUtils.prepareBilling(app, billing);
        AppSettings stored = new AppSettings(app);
        assertTrue(stored.isPremium());
        assertEquals("com.ellatia.mainscanner.year", stored.productId);
        // Expiry is more than 359 days after the purchase time, so the yearly product was applied.
        assertTrue(stored.expirationDate.getTime() - data.purchaseTime.getTime() > 359 * 86400000L);
    }
}
