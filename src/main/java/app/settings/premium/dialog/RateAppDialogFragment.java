/*
 * A dialog asking the user to rate the app. "Not now" simply closes it. Submit records the app as
 * rated, saves the settings and opens the app's store listing, falling back to the store's web
 * page when no app can open the store link.
 */
package app.settings.premium.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import com.ellatia.mainscanner.R;

import app.data.AppGlobals;

public class RateAppDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_rate_app, container, false);

        Button closeButton = view.findViewById(R.id.btn_not_now);
        closeButton.setOnClickListener((View v) -> RateAppDialogFragment.this.dismiss());

        RatingBar ratingBar = view.findViewById(R.id.ratingBar);
        // The rating starts at the maximum of 5 and moves in half-star steps.
        ratingBar.setMax(5);
        ratingBar.setRating(ratingBar.getMax());
        ratingBar.setStepSize(0.5f);

        final Button submitButton = view.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener((View v) -> {
            // The flag is set even without an attached activity, but the settings are saved only
            // when one is attached.
            AppGlobals.settings.setAppRated(Boolean.TRUE);
            if (getActivity() != null) {
                AppGlobals.settings.save(getActivity().getApplicationContext());
                try {
                    Uri marketUri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    getActivity().startActivity(marketIntent);
                } catch (ActivityNotFoundException anfe) {
                    Uri webpageUri = Uri.parse(new StringBuilder("https://play.google.com/store/apps/details?id=")
                            .append(getActivity().getPackageName())
                            .toString());
                    Intent webpageIntent = new Intent(Intent.ACTION_VIEW, webpageUri);
                    startActivity(webpageIntent);
                }
            }
            // Runs whether or not an activity was attached.
            RateAppDialogFragment.this.dismiss();
        });

        // Any rating change, from the user or from code, only enables the submit button.
        ratingBar.setOnRatingBarChangeListener((RatingBar changedBar, float rating, boolean fromUser) -> submitButton.setEnabled(true));

        return view;
    }
}
