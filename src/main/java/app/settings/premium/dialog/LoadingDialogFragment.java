package app.settings.premium.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ellatia.mainscanner.R;

public class LoadingDialogFragment extends b.o.d.c_2 {

    @Override
    public View R(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_loading_indicator, container, false);

        ProgressBar progressBar = view.findViewById(R.id.progressBar_loading_indicator);
        // Indeterminate because there is no progress value to report.
        progressBar.setIndeterminate(true);

        // The dialog can be null before it is created, hence the check.
        if (this.f0 != null)
            this.f0.setCanceledOnTouchOutside(false);

        return view;
    }
}
