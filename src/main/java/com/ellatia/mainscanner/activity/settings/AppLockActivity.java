/*
 * Shows a four-digit PIN screen that, depending on the mode passed in the launch intent, unlocks
 * the app, stores a new PIN or removes the stored one. The hidden EditText carries a
 * PinTextWatcher built with this activity, and hardware keys reach addDigit and deleteDigit
 * through onKeyDown. Those two methods keep the char array pin, the counter pinDigitLen and the
 * four dot views in step. The fourth digit runs the check against AppGlobals.settings: success
 * sets RESULT_OK and schedules a LockTimeoutTask on the shared timer after 500 ms, while failure
 * shakes and empties the dots. The timer is cancelled in onDestroy.
 */
package com.ellatia.mainscanner.activity.settings;

import app.util.AppUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.data.AppGlobals;
import docscan.app.main.data.model.AppSettings;
import app.settings.premium.LockTimeoutTask;
import docscan.app.main.ui.settings.PinTextWatcher;

import com.ellatia.mainscanner.R;

import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;

public class AppLockActivity extends AppCompatActivity {

    // 0: enter the PIN, 1: set a new PIN, -1: disable the lock
    public int lockMode = 0;
    // 0: back closes this screen, otherwise back closes the whole task
    public int callerFlag = 0;

    /**
     * Holds the digits entered so far; the next digit is written at index pinDigitLen, and a fresh
     * array replaces this one after each rejected entry.
     */
    public char[] pin = new char[4];
    /**
     * Number of digits stored before the current one, from 0 to 3; it never passes 3 because the
     * fourth digit runs the check instead of incrementing.
     */
    public int pinDigitLen = 0;
    public TextView pinDigit1, pinDigit2, pinDigit3, pinDigit4;

    public Animation shakeAnimation;
    public InputMethodManager inputMethodManager;
    public EditText inputEditText;
    public ConstraintLayout contentLayout;

    public TimerTask timerTask;
    /**
     * Shared timer for the LockTimeoutTask scheduled 500 ms after an accepted entry.
     */
    public Timer timer;

    public TextView unsuccessMessage;
    /**
     * Counts wrong PINs for the lifetime of this activity and becomes the leading number of the
     * error message.
     */
    public int failedAttempts = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock);

        // Both extras default to 0, so a launch without extras asks for the PIN and back only
        // closes this screen.
        this.lockMode = this.getIntent().getIntExtra(Intent.EXTRA_KEY_EVENT, 0);
        this.callerFlag = this.getIntent().getIntExtra(Intent.EXTRA_INITIAL_INTENTS, 0);

        this.contentLayout = findViewById(R.id.layout_content);

        this.shakeAnimation = AnimationUtils.loadAnimation(
                this.getApplicationContext(), R.anim.shake_left_right);

        this.inputEditText = findViewById(R.id.editText_typer);

        this.inputEditText.setShowSoftInputOnFocus(true);
        this.inputEditText.addTextChangedListener(new PinTextWatcher(this));

        this.inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        this.timerTask = new LockTimeoutTask(this);
        this.timer = new Timer();

        TextView lockHint = findViewById(R.id.textView_lock_hint);
        // A mode other than 0, 1 or -1 leaves the hint as the layout defines it.
        if (this.lockMode == 0)
            lockHint.setText(R.string.app_lock_enter_pin);
        if (this.lockMode == 1)
            lockHint.setText(R.string.app_lock_enter_new_pin);
        if (this.lockMode == -1)
            lockHint.setText(R.string.app_lock_disable_pin);

        this.unsuccessMessage = findViewById(R.id.textView_unsuccess_message);

        this.pinDigit1 = findViewById(R.id.textView_digit1);
        // Tapping any dot reopens the soft keyboard, because showKeyboard leaves the real input
        // field invisible.
        this.pinDigit1.setOnClickListener(v -> AppLockActivity.this.showKeyboard());

        this.pinDigit2 = findViewById(R.id.textView_digit2);
        this.pinDigit2.setOnClickListener(v -> AppLockActivity.this.showKeyboard());

        this.pinDigit3 = findViewById(R.id.textView_digit3);
        this.pinDigit3.setOnClickListener(v -> AppLockActivity.this.showKeyboard());

        this.pinDigit4 = findViewById(R.id.textView_digit4);
        this.pinDigit4.setOnClickListener(v -> AppLockActivity.this.showKeyboard());
    }

    /**
     * Records one digit: the dot at position pinDigitLen is filled and the digit stored at that
     * index; the first three digits only advance the counter, the fourth runs the mode's action.
     * Example: entering 1, 2, 3, 4 moves pinDigitLen 0, 1, 2, 3, and the 4 lands at index 3 and
     * completes the PIN.
     */
    public final void addDigit(char digit) {
        if (this.pinDigitLen == 0)
            this.pinDigit1.setText(R.string.general_pin_digit_filled);

        if (this.pinDigitLen == 1)
            this.pinDigit2.setText(R.string.general_pin_digit_filled);

        if (this.pinDigitLen == 2)
            this.pinDigit3.setText(R.string.general_pin_digit_filled);

        if (this.pinDigitLen == 3)
            this.pinDigit4.setText(R.string.general_pin_digit_filled);

        this.pin[this.pinDigitLen] = digit;

        // Only the fourth digit reaches this branch; pinDigitLen stays at 3 here, so each
        // rejection path resets it explicitly.
        if (this.pinDigitLen == 3) {

            String pinText = new String(this.pin);

            // Modes 0 and -1 share the PIN check below; mode -1 first tries to remove the stored
            // lock.
            if (this.lockMode == 0 || this.lockMode == -1) {

                if (this.lockMode == -1) {

                    AppSettings settings = AppGlobals.settings;
                    boolean success = true;

                    // With no lock stored there is nothing to verify, so success stays true and
                    // the lock counts as already off.
                    if (settings.isLockSet()) {

                        if (settings.checkPin(pinText)) {

                            // Flag 1 is the same flag mode 1 sets when storing a PIN; clearing it
                            // and emptying salt and hash removes the PIN.
                            settings.flags.setFlag(1, false);
                            settings.pinSalt = new byte[0];
                            settings.pinHash = new byte[0];

                        } else {
                            success = false;
                        }
                    }

                    if (success) {
                        setResult(RESULT_OK);
                        hideKeyboard();

                        AppGlobals.appLocked = false;
                        // The return keeps control from reaching the shared PIN check below.
                        this.timer.schedule(new LockTimeoutTask(this), 500);
                        return;
                    }
                }

                // Reached in mode 0, and in mode -1 only after a wrong PIN.
                if (AppGlobals.settings.checkPin(pinText)) {

                    setResult(RESULT_OK);
                    AppGlobals.appLocked = false;
                    hideKeyboard();
                    this.unsuccessMessage.setText(R.string.app_lock_unlocked);
                    this.unsuccessMessage.setVisibility(View.VISIBLE);
                    this.timer.schedule(new LockTimeoutTask(this), 500);
                } else {

                    // Example: the third wrong PIN shows the message prefixed with 3.
                    this.failedAttempts++;
                    String message = String.valueOf(failedAttempts)
                            + " " + getString(R.string.app_lock_incorrect_pass_messsage);
                    this.unsuccessMessage.setText(message);
                    this.unsuccessMessage.setVisibility(View.VISIBLE);

                    // Array, counter, dots and input field are all reset, so the next digit starts
                    // again at index 0.
                    this.pin = new char[4];
                    this.pinDigitLen = 0;
                    this.pinDigit1.startAnimation(this.shakeAnimation);
                    this.pinDigit2.startAnimation(this.shakeAnimation);
                    this.pinDigit3.startAnimation(this.shakeAnimation);
                    this.pinDigit4.startAnimation(this.shakeAnimation);

                    this.pinDigit1.setText(R.string.general_pin_digit_empty);
                    this.pinDigit2.setText(R.string.general_pin_digit_empty);
                    this.pinDigit3.setText(R.string.general_pin_digit_empty);
                    this.pinDigit4.setText(R.string.general_pin_digit_empty);

                    this.inputEditText.setText("");
                }
            }

            // Mode 1 stores a new PIN only for premium users with no lock yet; otherwise the entry
            // is rejected with a toast and the dots are emptied.
            if (this.lockMode == 1) {

                boolean lockEnabled = true;
                AppSettings settings = AppGlobals.settings;

                if (settings.isPremium() && !settings.isLockSet()) {

                    // A fresh 16-byte salt is generated for each new PIN and kept in settings next
                    // to the hash.
                    settings.pinSalt = AppUtils.generateSalt(16);

                    try {

                        byte[] encoded = AppUtils.deriveKey(pinText.toCharArray(),
                                settings.pinSalt).getEncoded();

                        // The stored hash is the SHA-1 digest of the derived key's encoded bytes,
                        // not of the PIN text itself.
                        MessageDigest digest = MessageDigest.getInstance("SHA-1");
                        digest.update(encoded);

                        settings.pinHash = digest.digest();
                        settings.flags.setFlag(1, true);

                    } catch (Exception e) {
                    }

                } else {
                    lockEnabled = false;
                }

                if (lockEnabled) {
                    setResult(RESULT_OK);
                    hideKeyboard();

                    this.timer.schedule(new LockTimeoutTask(this), 500);
                } else {
                    AppUtils.makeToast(this.getApplicationContext(),
                            R.string.app_lock_unable_apply_lock, Toast.LENGTH_SHORT).show();

                    this.pin = new char[4];
                    this.pinDigitLen = 0;
                    this.pinDigit1.startAnimation(this.shakeAnimation);
                    this.pinDigit2.startAnimation(this.shakeAnimation);
                    this.pinDigit3.startAnimation(this.shakeAnimation);
                    this.pinDigit4.startAnimation(this.shakeAnimation);

                    this.pinDigit1.setText(R.string.general_pin_digit_empty);
                    this.pinDigit2.setText(R.string.general_pin_digit_empty);
                    this.pinDigit3.setText(R.string.general_pin_digit_empty);
                    this.pinDigit4.setText(R.string.general_pin_digit_empty);
                }
            }
        } else {
            this.pinDigitLen++;
        }
    }

    /**
     * Removes the last digit: the counter drops by one (never below 0), then the dot and array
     * slot at the new count are emptied. Example: with two digits entered, pinDigitLen goes from 2
     * to 1, pinDigit2 is emptied and pin[1] set to 0.
     */
    public final void deleteDigit() {

        if (this.pinDigitLen > 0)
            this.pinDigitLen--;

        if (this.pinDigitLen == 0)
            this.pinDigit1.setText(R.string.general_pin_digit_empty);

        if (this.pinDigitLen == 1)
            this.pinDigit2.setText(R.string.general_pin_digit_empty);

        if (this.pinDigitLen == 2)
            this.pinDigit3.setText(R.string.general_pin_digit_empty);

        if (this.pinDigitLen == 3)
            this.pinDigit4.setText(R.string.general_pin_digit_empty);

        this.pin[this.pinDigitLen] = Character.MIN_VALUE;
    }

    public final void hideKeyboard() {

        this.inputMethodManager.hideSoftInputFromWindow(this.contentLayout.getWindowToken(), 0);
    }

    public final void showKeyboard() {

        // The input field is made visible and focused only for the toggle call, then hidden and
        // unfocused again, so the keyboard opens while the field stays off screen.
        this.inputEditText.setVisibility(View.VISIBLE);
        this.inputEditText.requestFocus();

        this.inputMethodManager.toggleSoftInputFromWindow(
                this.inputEditText.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);

        this.inputEditText.setVisibility(View.INVISIBLE);
        this.inputEditText.clearFocus();
    }

    @Override
    public void onBackPressed() {

        // Flag 0 closes only this screen; any other value uses finishAffinity to also finish the
        // activities below it with the same affinity.
        if (this.callerFlag == 0) {

            finish();
            return;
        }

        finishAffinity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only digit characters are added and the delete key removes one; every event still goes
        // on to the superclass.
        char unicode = (char) event.getUnicodeChar();

        if (Character.isDigit(unicode)) {
            this.addDigit(unicode);
        }

        if (keyCode == KeyEvent.KEYCODE_DEL) {
            this.deleteDigit();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus returns to the hidden input field each time the screen resumes.
        this.inputEditText.requestFocus();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The soft keyboard is closed once the screen is no longer visible.
        this.hideKeyboard();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling the timer drops any LockTimeoutTask still pending from an accepted entry.
        this.timer.cancel();
    }
}
