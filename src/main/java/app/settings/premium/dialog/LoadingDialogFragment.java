/*
 * A dialog fragment that shows an indeterminate progress bar and cannot be dismissed by touching
 * outside it.
 */
package app.settings.premium.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.ellatia.mainscanner.R;

public class LoadingDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_loading_indicator, container, false);

        ProgressBar progressBar = view.findViewById(R.id.progressBar_loading_indicator);
        progressBar.setIndeterminate(true);

        // getDialog is null when the fragment is embedded rather than shown as a dialog, so the
        // outside-touch setting is applied only when a dialog exists.
        if (this.getDialog() != null)
            this.getDialog().setCanceledOnTouchOutside(false);

        return view;
    }
}
