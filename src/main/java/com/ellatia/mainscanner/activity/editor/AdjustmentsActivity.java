package com.ellatia.mainscanner.activity.editor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ellatia.mainscanner.R;

import app.model.ScanPage;

/**
 * Adjusts the corrections of one page: turns it a quarter left or right (imageInfo.rotation,
 * stored in correction_data). Takes the page as the ScanPage parcel scan_img_for_edit; save stores
 * the edited copy and returns it in the same extra with RESULT_OK, back leaves the page as it was.
 */
public class AdjustmentsActivity extends AppCompatActivity {
    public ScanPage scanPage;
    public ImageView pageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjustments);

        // The edits go to a copy of the page, as a device hands one over in the parcel, so that
        // back leaves the caller's page as it was
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(getIntent().getParcelableExtra("scan_img_for_edit"), 0);
        parcel.setDataPosition(0);
        scanPage = parcel.readParcelable(ScanPage.class.getClassLoader());
        parcel.recycle();
        if (scanPage == null) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.adjustments_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }

        pageView = findViewById(R.id.imageView_adjust_page);
        findViewById(R.id.btn_rotate_left).setOnClickListener(v -> rotate(-90));
        findViewById(R.id.btn_rotate_right).setOnClickListener(v -> rotate(90));
        showPage();
    }

    // Turns the page clockwise by degrees, kept between 0 and 270
    public void rotate(int degrees) {
        scanPage.imageInfo.rotation = ((scanPage.imageInfo.rotation + degrees) % 360 + 360) % 360;
        showPage();
    }

    public void showPage() {
        pageView.setImageBitmap(scanPage.render(false, true, true, true, true));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_adjustments, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) onBackPressed();
        if (id == R.id.menuItem_adjust_save) {
            scanPage.save();
            Intent result = new Intent();
            result.putExtra("scan_img_for_edit", scanPage);
            setResult(RESULT_OK, result);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
