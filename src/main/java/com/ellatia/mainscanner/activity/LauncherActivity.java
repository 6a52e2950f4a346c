package com.ellatia.mainscanner.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ellatia.mainscanner.activity.fm.MainActivity;

/**
 * The launcher's start: opens MainActivity on the root folder as a fresh launch, then finishes.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("app_launch_sub_state", true);
        startActivity(intent);
        finish();
    }
}
