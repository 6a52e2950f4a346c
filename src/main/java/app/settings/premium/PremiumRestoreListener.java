/*
 * A billing callback for restoring purchases. It shows a loading dialog while the restore runs,
 * then closes the screen on success or shows an error toast on failure.
 */
package app.settings.premium;

import app.util.AppUtils;

import android.widget.Toast;

import com.ellatia.mainscanner.R;
import com.ellatia.mainscanner.activity.settings.PremiumActivity;

import app.billing.BillingCallback;
import app.settings.premium.dialog.LoadingDialogFragment;

public class PremiumRestoreListener implements BillingCallback {

    public final PremiumActivity activity;

    public PremiumRestoreListener(PremiumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        activity.progressDialog = new LoadingDialogFragment();
        // The dialog's class name serves as the fragment tag.
        activity.progressDialog.show(activity.getSupportFragmentManager(), activity.progressDialog.getClass().getName());
    }

    @Override
    public void onSuccess() {
        // Assumes onStart ran first; otherwise progressDialog is null here.
        activity.progressDialog.dismissAllowingStateLoss();
        // The reference is cleared so that the next onStart creates a fresh dialog.
        activity.progressDialog = null;
        activity.finish();
    }

    @Override
    public void onError(Error error) {
        // dismissAllowingStateLoss lets the dismissal go through even after the activity has saved
        // its state.
        activity.progressDialog.dismissAllowingStateLoss();
        activity.progressDialog = null;
        AppUtils.makeToast(activity, R.string.premium_unable_restore_error, Toast.LENGTH_SHORT).show();
    }
}
