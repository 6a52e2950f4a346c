/*
 * Recognises the text on one page with Tesseract and shows it. onCreate starts a thread that
 * renders the page and calls recognize on the bitmap. The resulting string is posted back to the
 * main looper, where showText hides the progress bar and picks one of three messages.
 */
package com.ellatia.mainscanner.activity.editor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ellatia.mainscanner.R;

import app.model.ScanPage;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;
import tess4j.android.BitmapConverter;

/**
 * Shows the text recognised on one page, taken as the ScanPage parcel scan_img_for_edit. The page
 * is rendered and recognised on a background thread while a progress bar shows.
 */
public class OCRRecognizerActivity extends AppCompatActivity {
    // Where tesseract's language data lies
    public static final String TESSDATA_PATH = "/usr/share/tesseract-ocr/5/tessdata";
    public static final String LANGUAGE = "eng";

    public TextView textView;
    public ProgressBar progressBar;
    public Thread recognizer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_recognizer);

        ScanPage scanPage = getIntent().getParcelableExtra("scan_img_for_edit");
        if (scanPage == null) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.ocr_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }

        textView = findViewById(R.id.textView_ocr_text);
        progressBar = findViewById(R.id.progressBar_ocr);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Rendering and recognition stay off the main thread. Only the result returns through
        // mainHandler, because the views may be touched only on the main thread.
        recognizer = new Thread(() -> {
            String text = recognize(scanPage.render(false, false, true, true, false));
            mainHandler.post(() -> showText(text));
        });
        recognizer.start();
    }

    // The page's text, or null when it could not be read
    public static String recognize(Bitmap bitmap) {
        // A null render gives null, which showText reports as a failure, the same as a Tesseract
        // error.
        if (bitmap == null) return null;
        // A new Tesseract instance is configured on each call, so separate calls share no engine
        // state.
        Tesseract tesseract = new Tesseract();
        tesseract.setDatapath(TESSDATA_PATH);
        tesseract.setLanguage(LANGUAGE);
        try {
            // trim() removes surrounding whitespace and line breaks, so a page that yields only
            // whitespace becomes empty and gets the no-text message.
            return tesseract.doOCR(BitmapConverter.toBufferedImage(bitmap)).trim();
        } catch (TesseractException e) {
            return null;
        }
    }

    public void showText(String text) {
        progressBar.setVisibility(View.GONE);
        // Null means recognition failed, an empty string means no text was found, and any other
        // value is shown as it is.
        if (text == null) textView.setText(R.string.ocr_failed);
        else if (text.isEmpty()) textView.setText(R.string.ocr_no_text);
        else textView.setText(text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
