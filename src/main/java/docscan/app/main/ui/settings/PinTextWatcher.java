/*
 * Turns edits of the lock screen's field into single-digit calls on AppLockActivity: a growth
 * ending in a digit adds it, any shrink deletes one.
 */
package docscan.app.main.ui.settings;

import android.text.Editable;
import android.text.TextWatcher;

import com.ellatia.mainscanner.activity.settings.AppLockActivity;

/**
 * Hands the digits typed into the lock screen's hidden field to the lock screen, one by one.
 */
public class PinTextWatcher implements TextWatcher {

    public final AppLockActivity activity;

    public PinTextWatcher(AppLockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // start + count - 1 is the last inserted character, so pasting "12" passes only '2', and
        // removing several characters deletes one digit.
        if (count > before && Character.isDigit(s.charAt(start + count - 1)))
            this.activity.addDigit(s.charAt(start + count - 1));
        else if (count < before)
            this.activity.deleteDigit();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
