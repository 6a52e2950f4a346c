/*
 * Lets the user draw strokes over one page of a document and merges them into that page's markup
 * image. onCreate finds the document in the global folder tree and the page by id, then places an
 * ImageEditorView showing the rendered page in the preview container. The save menu item calls
 * saveMarkup, which draws the older markup and the new strokes into one PNG, saves the page and
 * refreshes it.
 */
package com.ellatia.mainscanner.activity.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ellatia.mainscanner.R;

import app.data.AppGlobals;
import app.model.FolderNode;
import app.model.ScanPage;
import app.util.AppUtils;
import image.edit.widget.ImageEditorView;
import image.edit.widget.TouchDetector;
import image.edit.widget.TouchHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Screen for drawing on a scan page: takes the page id scan_img_for_edit of the document
 * node_for_edit. Save adds the strokes to the page's markup, which render draws over the page, and
 * returns RESULT_OK; back leaves the page as it was.
 */
public class MarkupActivity extends AppCompatActivity {
    public ScanPage scanItem;
    public ImageEditorView editorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_markup);

        // A missing extra becomes -1. Only the node's first document is searched for the page, and
        // a null node or page ends the screen at once.
        FolderNode documentNode = AppGlobals.rootNode.findChild(getIntent().getIntExtra("node_for_edit", -1), true, false, true);
        if (documentNode != null) {
            scanItem = documentNode.documents.get(0).getPageById(getIntent().getIntExtra("scan_img_for_edit", -1));
        }
        if (scanItem == null) {
            finish();
            return;
        }

        // Out of edit mode the editor view draws the finger's strokes
        editorView = new ImageEditorView(this, scanItem.render(false, true, true, true, false), false, null, null);
        // Touches on the editor view go through this detector to a TouchHandler built on the same
        // view.
        editorView.setDefaultTouchDetector(new TouchDetector(getApplicationContext(), new TouchHandler(editorView, null)));
        ViewGroup container = findViewById(R.id.layout_image_preview);
        container.addView(editorView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.markup_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
    }

    // Draws the new strokes over the markup the page has, as large as the rendered page, and stores it
    public void saveMarkup() {
        Bitmap page = editorView.bitmap;
        // The new markup bitmap matches the editor's bitmap in size and starts fully transparent
        // in ARGB_8888, so only strokes and older markup end up in it.
        Bitmap markup = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(markup);
        if (scanItem.markupPath != null) {
            Bitmap oldMarkup = BitmapFactory.decodeFile(scanItem.markupPath);
            // The older markup is stretched to the current page size, so a markup saved at another
            // render size still lines up. If the file cannot be decoded, its old strokes are left
            // out of the new file.
            if (oldMarkup != null) canvas.drawBitmap(oldMarkup, null, new Rect(0, 0, page.getWidth(), page.getHeight()), null);
        } else {
            // A page without markup gets a new path under scans/, named with AppUtils.now(); the
            // PNG written below creates that file.
            scanItem.markupPath = new File(getFilesDir(), "scans/" + AppUtils.now() + "-markup.png").getAbsolutePath();
        }
        // The strokes are drawn last, so they sit above the older markup.
        editorView.drawStrokes(canvas);
        try (FileOutputStream stream = new FileOutputStream(scanItem.markupPath)) {
            markup.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            // A write failure is rethrown unchecked, which skips the save and refresh below and
            // the result and finish in the menu handler.
            throw new UncheckedIOException(e);
        }
        scanItem.save();
        scanItem.refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_general_text, menu);
        menu.findItem(R.id.menuItem).setTitle(R.string.general_save);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.menuItem) {
            // Saving runs on the main thread before the result is set; the up arrow takes the back
            // path and never writes the markup file.
            saveMarkup();
            setResult(RESULT_OK);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
