/*
 * Settings screen whose rows open the PIN screen, the paper size picker and the premium screen.
 * The PIN and paper size screens are started for a result, and each OK answer saves the shared
 * settings and refreshes the paper size text. From its second call on, onStart sends the user to
 * the PIN screen when the app was locked while in the background.
 */
package com.ellatia.mainscanner.activity.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.data.AppGlobals;

import com.ellatia.mainscanner.R;
import com.ellatia.mainscanner.ScanApp;

/**
 * The settings: the app lock, the paper size and premium.
 */
public class SettingsActivity extends AppCompatActivity {

    public TextView paperSizeView;
    /**
     * True until the first onStart, which follows onCreate and skips the lock check.
     */
    public boolean skipFirstStart = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        // The PIN rows pass mode 1 to set a PIN and -1 to disable the lock.
        findViewById(R.id.textView_set_pin).setOnClickListener(v -> this.openAppLock(1));
        findViewById(R.id.textView_disable_pin).setOnClickListener(v -> this.openAppLock(-1));

        this.paperSizeView = findViewById(R.id.textView_paper_size_value);
        this.paperSizeView.setText(AppGlobals.settings.paperSize.get().getDimensionsText());
        // Request code 2; the PIN screen uses 1.
        findViewById(R.id.layout_paper_size).setOnClickListener(v -> this.startActivityForResult(
                new Intent(this, PaperSizeChangeActivity.class), 2));

        findViewById(R.id.textView_premium).setOnClickListener(
                v -> this.startActivity(new Intent(this, PremiumActivity.class)));
    }

    // 1: set a new PIN, -1: disable the lock
    public void openAppLock(int lockMode) {
        Intent intent = new Intent(this, AppLockActivity.class);
        // AppLockActivity gets its mode under the EXTRA_KEY_EVENT key: 1 and -1 from here, 0 from
        // onStart to ask for the PIN.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, lockMode);
        this.startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // the lock and paper size screens change the settings and answer OK
        if (resultCode == RESULT_OK) {
            // The request code is not checked, so an OK from either screen saves all settings and
            // reads the paper size again.
            AppGlobals.settings.save(this);
            this.paperSizeView.setText(AppGlobals.settings.paperSize.get().getDimensionsText());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (this.skipFirstStart) {
            this.skipFirstStart = false;
            return;
        }

        // ScanApp sets appLocked when its last started activity stops with the PIN flag on.
        // Returning to this screen runs onStart again and reaches this check.
        if (((ScanApp) this.getApplicationContext()).isInForeground()
                && AppGlobals.appLocked) {

            Intent intent = new Intent(this, AppLockActivity.class);

            // ask for the PIN; back from the lock screen closes the whole task
            intent.putExtra(Intent.EXTRA_KEY_EVENT, 0);
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, 1);

            this.startActivity(intent);
        }
    }
}
