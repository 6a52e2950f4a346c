/*
 * Lists the available paper sizes in a grid and stores the tapped one as a new PaperSize in
 * AppGlobals.settings before finishing with RESULT_OK. The column count comes from the screen
 * width in density-independent units. On a later start with the app in the foreground and
 * AppGlobals.appLocked set, it opens AppLockActivity to ask for the PIN.
 */
package com.ellatia.mainscanner.activity.settings;

import app.util.AppUtils;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.AppGlobals;
import docscan.app.main.data.model.PaperSize;
import app.settings.premium.paper.PaperSizeAdapter;

import com.ellatia.mainscanner.R;
import com.ellatia.mainscanner.ScanApp;

public class PaperSizeChangeActivity extends AppCompatActivity
        implements PaperSizeAdapter.OnItemClickListener {

    public PaperSizeAdapter adapter;
    /**
     * Lets the first onStart after onCreate pass without the lock check, so only later starts,
     * such as a return to this screen, can open the lock screen.
     */
    public boolean skipFirstStart = true;

    @Override
    public void onItemClick(View itemView, int position) {

        this.setResult(RESULT_OK);
        // The tapped position indexes the adapter's paperSizes array directly.
        AppGlobals.settings.paperSize = new PaperSize(this.adapter.paperSizes[position]);
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_paper_size_change);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        this.setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {

            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }

        DisplayMetrics metrics = AppUtils.getDisplayMetrics(this);
        // Width in pixels divided by xdpi/160 approximates the width in dp, which is rounded and
        // divided by 170 dp per column. Example: 1080 px at 420 xdpi gives 1080 / 2.625 = 411.4,
        // rounded to 411, / 170 = 2.42, so 2 columns.
        double fittingColumns = Math.round(metrics.widthPixels / (metrics.xdpi / 160.0F)) / 170.0;

        int spanCount = 1;
        // A width of one column or less keeps a single column.
        if (fittingColumns > 1)
            spanCount = (int) Math.floor(fittingColumns);

        RecyclerView recyclerView = findViewById(R.id.recyclerView_paper_sizes);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));

        this.adapter = new PaperSizeAdapter(this);
        this.adapter.itemClickListener = this;

        recyclerView.setAdapter(this.adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:

                // The toolbar's up arrow behaves like the back key.
                this.onBackPressed();
                break;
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
