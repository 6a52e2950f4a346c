package app.settings.premium;

import a.a.a.a.o;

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
        // The dialog is kept on the activity so onSuccess and onError can dismiss it.
        activity.loadingDialog = new LoadingDialogFragment();
        activity.loadingDialog.E0(activity.B(), activity.loadingDialog.getClass().getName());
    }

    @Override
    public void onSuccess() {
        // Assumes onStart ran first; otherwise loadingDialog is null here.
        activity.loadingDialog.A0();
        activity.loadingDialog = null;
        // A successful restore closes the premium screen.
        activity.finish();
    }

    @Override
    public void onError(Error error) {
        activity.loadingDialog.A0();
        activity.loadingDialog = null;
        o.c1(activity, R.string.premium_unable_restore_error, Toast.LENGTH_SHORT).show();
    }
}
