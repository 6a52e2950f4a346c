/*
 * Lets the user place, rotate, save or delete the signature overlay on one scanned page. onCreate
 * finds the page from the node and page ids in the launching intent, loads the signature image and
 * its stored rectangle and rotation into public fields, and hosts an ImageEditorView that shows
 * the rendered page, with touch handling wired to this activity. The save menu item writes the
 * overlay's position, size and rotation back into the page's signature and persists the page. The
 * delete button removes the signature after confirmation. Back navigation asks before discarding
 * edits, and it removes a new signature that was never saved.
 */
package com.ellatia.mainscanner.activity.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import image.edit.widget.ImageEditorView;
import image.edit.widget.TouchDetector;
import image.edit.widget.TouchHandler;

import com.ellatia.mainscanner.R;
import com.ellatia.mainscanner.ScanApp;
import com.ellatia.mainscanner.activity.settings.AppLockActivity;

import app.data.AppGlobals;
import app.model.FolderNode;
import app.model.ScanPage;
import scanner.app.base.model.signature.SignatureData;
import scanner.app.core.ui.editor.ViewCallback;
import scanner.app.core.ui.editor.ViewListener;
import app.ui.annotations.SignOverlay;

import java.io.File;

public class SignEditorActivity extends AppCompatActivity {

    /**
     * Overlay rectangle and rotation come from the stored signature in onCreate. Android calls
     * onRestoreInstanceState after onCreate, so after recreation the saved-state values replace
     * them.
     */
    public int boundsLeft, boundsTop, boundsBottom, boundsRight;
    public short rotation;
    /**
     * Read when saving and in onSaveInstanceState but never assigned in this class, so it must be
     * set before either runs.
     */
    public SignOverlay overlay;

    /**
     * isNew comes from the "is_new" extra and means the signature is discarded when the user
     * leaves without saving. isEdited decides whether leaving asks for confirmation, and it
     * survives recreation through saved state.
     */
    public boolean isNew = false, isEdited = false;
    /**
     * Lets onStart skip the lock check on the first start. It is not saved, so a recreated
     * activity skips the check once again.
     */
    public boolean firstStart = true;

    public TouchHandler touchHandler;
    public ScanPage scanItem;
    public Bitmap signatureBitmap;

    @Override
    public void onBackPressed() {
        if (isEdited) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.adjust_clear_dialog_title)
                    .setMessage(R.string.adjust_not_saved_dialog_message)
                    .setNegativeButton(R.string.general_cancel, null)
                    .setPositiveButton(R.string.general_continue, this::onDiscardConfirmed);

            dialogBuilder.create().show();
        } else {
            // When nothing was edited, a new signature is cleared, detached from the page and the
            // page saved before closing.
            if (isNew) {
                scanItem.signature.clear();
                scanItem.signature = null;
                scanItem.save();
            }
            finish();
        }
    }

    /**
     * Positive-button handler of the unsaved-changes dialog. It does the same cleanup for a new
     * signature as an unedited back press, then reports RESULT_CANCELED.
     */
    public void onDiscardConfirmed(DialogInterface dialog, int which) {
        if (isNew) {
            scanItem.signature.clear();
            scanItem.signature = null;
            scanItem.save();
        }
        setResult(RESULT_CANCELED);
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_editor);

        int nodeId = getIntent().getIntExtra("node_for_edit", -1);
        int pageId = getIntent().getIntExtra("scan_img_for_edit", -1);

        // Both extras default to -1, so a missing id, an unknown node or an unknown page closes
        // the activity before any view is built.
        if (nodeId != -1 && pageId != -1) {
            FolderNode parentNode = AppGlobals.rootNode.findChild(nodeId, true, false, true);

            if (parentNode != null) {
                // The page is looked up only in the node's first document.
                scanItem = parentNode.documents.get(0).getPageById(pageId);
                if (scanItem == null) {
                    finish();
                    return;
                }
                isNew = getIntent().getBooleanExtra("is_new", false);

                // The signature is dereferenced directly, so the page must already carry a
                // signature object when this activity starts.
                SignatureData signature = scanItem.signature;

                //load the saved signature image, if its file exists
                Bitmap loadedSignature = null;
                if (new File(signature.path).exists()) {
                    Bitmap decodedSignature = BitmapFactory.decodeFile(signature.path);

                    // A missing or undecodable file leaves signatureBitmap null instead of
                    // aborting.
                    if (decodedSignature != null && decodedSignature.getByteCount() > 0) {
                        loadedSignature = decodedSignature;
                    }
                }
                signatureBitmap = loadedSignature;

                //restore the previous overlay position and rotation
                boundsLeft = signature.bounds.left;
                boundsTop = signature.bounds.top;
                boundsBottom = signature.bounds.bottom;
                boundsRight = signature.bounds.right;
                rotation = signature.rotation;
            } else {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        Bitmap pageBitmap = scanItem.render(true, false, true, true, false);


        ImageButton removeBtn = findViewById(R.id.btn_delete);

        removeBtn.setOnClickListener((view -> {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.adjust_clear_dialog_title)
                    .setNegativeButton(R.string.general_cancel, null)
                    .setPositiveButton(R.string.general_delete, (dialog, which) -> {
                        scanItem.signature.clear();
                        scanItem.signature = null;
                        scanItem.save();
                        scanItem.refresh();
                        setResult(Activity.RESULT_OK);
                        finish();
                    });

            dialogBuilder.create().show();
        }));

        View divider = findViewById(R.id.view_divider);

        // For a new signature the delete button and its divider are hidden, and discarding goes
        // through back navigation instead.
        if (isNew) {
            removeBtn.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        ViewGroup container = findViewById(R.id.layout_image_preview);
        ImageEditorView editorView = new ImageEditorView(this, pageBitmap, false, new ViewCallback(this), null);

        touchHandler = new TouchHandler(editorView, new ViewListener(this));

        TouchDetector touchDetector = new TouchDetector(this.getApplicationContext(), touchHandler);
        editorView.setEditMode(true);
        editorView.setDefaultTouchDetector(touchDetector);
        container.addView(editorView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.signature_add_signature);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.menuItem) {
            // The float rotation is truncated to short before the remainder, and Java's % keeps
            // the sign: 400.7 becomes 400 then 40, while -30 stays -30.
            short degrees = (short) ((short) overlay.rotationDegrees % 360);

            // the overlay's own position is shifted by its bounds offset
            PointF position = overlay.position;
            Rect bounds = overlay.bounds;

            // position is the overlay's own PointF, so the stored position shifts as well. This runs
            // once because the activity finishes right after.
            position.x += bounds.left;
            position.y += bounds.top;
            // With position (100, 50) and bounds left 10, top 20 and width 80, the stored
            // rectangle starts at (110, 70) and its right edge is 190.
            Rect overlayMap = new Rect((int) position.x, (int) position.y, (int) position.x + bounds.width(), (int) position.y + bounds.width());

            // Stores bitmap, rectangle and rotation in the signature, then persists and refreshes
            // the page before reporting RESULT_OK.
            scanItem.signature.update(signatureBitmap, overlayMap, degrees);
            scanItem.save();
            scanItem.refresh();

            setResult(Activity.RESULT_OK);
            finish();
        }
        // After save this still runs once finish() has been called and returns the superclass
        // result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Rect savedBounds = new Rect();
        // Unlike saving, this records the raw overlay position without the bounds offset, and the
        // rotation as an unreduced float.
        PointF position = new PointF(overlay.position.x, overlay.position.y);

        savedBounds.set((int) position.x, (int) position.y,
                (int) position.x + overlay.bounds.width(), (int) position.y + overlay.bounds.width());

        outState.putInt("left", savedBounds.left);
        outState.putInt("top", savedBounds.top);
        outState.putInt("right", savedBounds.right);
        outState.putInt("bottom", savedBounds.bottom);
        outState.putFloat("degrees", overlay.rotationDegrees);
        outState.putBoolean("is_edited", isEdited);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_general_text, menu);
        MenuItem saveBtn = menu.findItem(R.id.menuItem);
        saveBtn.setTitle(R.string.general_save);

        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        boundsLeft = savedInstanceState.getInt("left", 0);
        boundsTop = savedInstanceState.getInt("top", 0);
        boundsRight = savedInstanceState.getInt("right", 0);
        boundsBottom = savedInstanceState.getInt("bottom", 0);
        // The float is truncated toward zero, so 45.9 becomes 45.
        rotation = (short) savedInstanceState.getFloat("degrees", 0);
        isEdited = savedInstanceState.getBoolean("is_edited", false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only later starts can show the lock screen, and only while the application reports
        // itself in the foreground and the global lock flag is set.
        if (firstStart) {
            firstStart = false;
        } else if (((ScanApp) getApplicationContext()).isInForeground() && AppGlobals.appLocked) {
            Intent intent = new Intent(SignEditorActivity.this, AppLockActivity.class);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, 0);
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, 1);
            SignEditorActivity.this.startActivity(intent);
        }
    }
}
