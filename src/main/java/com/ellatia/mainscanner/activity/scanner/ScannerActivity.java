package com.ellatia.mainscanner.activity.scanner;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ellatia.mainscanner.R;

import app.data.db.DbSchema;
import app.model.Document;
import app.model.ScanPage;
import app.util.AppUtils;
import device.camera.CameraDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The camera screen: each shot becomes an image file in scans/ and a page of a new Document, which
 * the mini editor then shows. Extras: node_save_dst (folder to save a new document in) or
 * node_for_add (document to append the pages to; the mini editor's RESULT_OK is passed on).
 */
public class ScannerActivity extends AppCompatActivity {
    public static final int REQUEST_MINI_EDITOR = 1;

    public CameraDevice camera;
    public Document scanNode; // Document the shots go into
    public int saveDestId, addNodeIndex;

    public ImageView lastShotView;
    public Button doneButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        saveDestId = getIntent().getIntExtra("node_save_dst", -1);
        addNodeIndex = getIntent().getIntExtra("node_for_add", -1);
        String name = getString(R.string.scanner_document_name,
                new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault()).format(new Date()));
        scanNode = new Document(Document.UNSAVED_ID, name, DbSchema.rootId, AppUtils.now(), new ArrayList<>());
        camera = CameraDevice.open();

        lastShotView = findViewById(R.id.imageView_last_shot);
        findViewById(R.id.btn_shutter).setOnClickListener(view -> takeShot());
        doneButton = findViewById(R.id.btn_done);
        doneButton.setOnClickListener(view -> openMiniEditor());
        updateShots();
    }

    public void takeShot() {
        try {
            byte[] picture = camera.takePicture();
            if (picture == null) {
                AppUtils.makeToast(this, R.string.scanner_no_picture, Toast.LENGTH_SHORT).show();
                return;
            }
            File dir = new File(getFilesDir(), "scans");
            dir.mkdirs();
            File file = File.createTempFile("scan-", ".jpg", dir);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(picture);
            }
            scanNode.addPage(new ScanPage(file));
        } catch (IOException e) {
            AppUtils.makeToast(this, R.string.scanner_shot_failed, Toast.LENGTH_SHORT).show();
        }
        updateShots();
    }

    public void openMiniEditor() {
        Intent intent = new Intent(this, ScanMiniEditorActivity.class);
        intent.putExtra("node", scanNode);
        intent.putExtra("node_save_dst", saveDestId);
        intent.putExtra("node_for_add", addNodeIndex);
        startActivityForResult(intent, REQUEST_MINI_EDITOR);
    }

    // The count of shots and the last one
    public void updateShots() {
        int count = scanNode.getPageCount();
        doneButton.setText(getString(R.string.scanner_done, count));
        doneButton.setEnabled(count > 0);
        lastShotView.setImageBitmap(count > 0 ? scanNode.getPage(count - 1).getThumbnail() : null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_MINI_EDITOR) return;
        if (resultCode == RESULT_OK && data != null && data.hasExtra("node")) {
            // Back from the mini editor: more shots go into the same document
            scanNode = data.getParcelableExtra("node");
            updateShots();
        } else {
            // Saved: pages added to the caller's document (RESULT_OK), or a new document opened
            // from MainActivity (RESULT_CANCELED)
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Shots not saved are discarded with their files
        while (scanNode.getPageCount() > 0) {
            scanNode.removePage(0);
        }
        super.onBackPressed();
    }
}
