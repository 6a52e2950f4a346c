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

import com.ellatia.mainscanner.R;

import app.data.AppGlobals;
import d.b.b.a.a_2;

public class RateAppDialogFragment extends b.o.d.c_2 {

    @Override
    public View R(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_rate_app, container, false);

        Button closeButton = view.findViewById(R.id.btn_not_now);
        // Dismisses without marking the app as rated.
        closeButton.setOnClickListener((View v) -> RateAppDialogFragment.this.z0());

        RatingBar ratingBar = view.findViewById(R.id.ratingBar);
        ratingBar.setMax(5);
        // Starts at full rating, so submitting without touching the bar means five stars.
        ratingBar.setRating(ratingBar.getMax());
        ratingBar.setStepSize(0.5f);

        final Button submitButton = view.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener((View v) -> {
            // The rated flag is set before the context check, but is saved only when an activity
            // is attached.
            AppGlobals.preferences.setAppRated(Boolean.TRUE);
            if (i() != null) {
                AppGlobals.preferences.save(i().getApplicationContext());
                try {
                    Uri marketUri = Uri.parse("market://details?id=" + i().getPackageName());
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    i().startActivity(marketIntent);
                } catch (ActivityNotFoundException anfe) {
                    Uri webpageUri = Uri.parse(a_2.J("https://play.google.com/store/apps/details?id=")
                            .append(i().getPackageName())
                            .toString());
                    Intent webpageIntent = new Intent(Intent.ACTION_VIEW, webpageUri);
                    x0(webpageIntent);
                }
            }
            RateAppDialogFragment.this.z0();
        });

        // Any rating change enables submit.
        ratingBar.setOnRatingBarChangeListener((RatingBar ratingBar2, float rating, boolean fromUser) -> submitButton.setEnabled(true));

        return view;
    }
}
