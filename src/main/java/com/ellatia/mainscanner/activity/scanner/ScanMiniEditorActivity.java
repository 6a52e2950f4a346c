/*
 * Lets the user review freshly captured scan pages before they are stored. It shows the selected
 * page, a horizontal filmstrip where pages can be selected, dragged or deleted, and a crop tab
 * where a four-corner overlay sets the page's crop quad. onCreate reads the intent extras,
 * subtracts pages already in the target document and in the incoming document from the free
 * allowance, wires the tabs and buttons, and builds the filmstrip. Crop corners move between view
 * pixels and bitmap pixels through scaleX and scaleY, which updateCropOverlay computes and the
 * crop handlers divide by. Saving either appends the pages to an existing document or stores a new
 * document and restarts the main screen, while going back hands the unsaved document to the
 * caller.
 */
package com.ellatia.mainscanner.activity.scanner;

import app.util.AppUtils;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.ellatia.mainscanner.R;
import com.ellatia.mainscanner.ScanApp;
import com.ellatia.mainscanner.activity.fm.MainActivity;
import com.ellatia.mainscanner.activity.settings.AppLockActivity;
import com.ellatia.mainscanner.util.cropper.CropOverlayView;

import scanner.app.base.ui.editor.adapters.PhotoTouchCallback;
import scanner.app.base.ui.editor.adapters.PhotoAdapter;
import app.ui.fragments.PremiumPromoFragment;
import app.scanner.core.ui.listeners.LayoutListener;
import app.model.FolderNode;
import app.model.ScanPage;
import app.model.Document;
import app.scanner.core.model.geometry.CropQuad;
import app.data.AppGlobals;
import com.google.android.gms.ads.AdRequest;

/**
 * Hosts the editor UI and receives filmstrip events from PhotoAdapter and corner changes from
 * CropOverlayView.
 */
public class ScanMiniEditorActivity extends AppCompatActivity
        implements PhotoAdapter.PhotoListener, CropOverlayView.CropListener {

    public ImageView photoView;
    public TextView scansTab, cropTab;
    public View scansSelector, cropSelector;
    public CropOverlayView cropOverlay;


    /**
     * Read from the "node" extra; every handler reads and writes its pages through selectedIndex.
     */
    public Document scanNode; // Node that is being scanned/edited
    public PhotoAdapter photoAdapter;

    /**
     * Starts at 10 and drops by the page counts of the target document and the incoming document.
     * A negative value shows the lock and blocks saving unless premium is active.
     */
    public int freeRemaining; // How many free scans remaining (10 total)

    /**
     * Set when the crop tab is entered, so that showScansTab knows it must write the overlay
     * corners back into the page.
     */
    public boolean cropping;

    public float previewAspect, bitmapAspect; // Preview view and bitmap aspect ratios
    /**
     * Set by updateCropOverlay; a view coordinate equals the bitmap coordinate times these
     * factors, and the crop handlers divide by them to go back to bitmap pixels.
     */
    public float scaleX, scaleY;              // View:Bitmap scale factors

    public byte mode = 0; // 0 == Scans, 1 == Crop

    public LinearLayout lockLayout;
    public com.google.android.gms.ads.InterstitialAd interstitialAd;

    public PremiumPromoFragment upgradeDialog;

    /**
     * -1 when the extra is absent, which makes saveAndExit create a new document instead of
     * appending.
     */
    public int addNodeIndex; // If adding scans to a node
    public Document editNode; // Existing document node that scans are added to
    public int selectedIndex = 0; // Selected photo in the filmstrip

    /**
     * -1 when absent, in which case the document is stored in the root folder.
     */
    public int saveDestId; // Folder to store the scanned document

    /**
     * Lets onStart skip the app lock on the first start and apply it only when the activity starts
     * again.
     */
    public boolean firstStart = true; // Was app/activity started for first time?

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_mini_editor);

        // Intent extras
        addNodeIndex = getIntent().getIntExtra("node_for_add", -1);

        // Figure out the remaining free scans
        freeRemaining = 10;
        if (AppGlobals.rootNode == null) {
            // Globals may be empty when the activity is started fresh, so the folder tree is
            // loaded before the lookup and before saving.
            AppGlobals.init(this);
        }
        // Example: a target document with 3 pages and an incoming document with 4 leave 10 - 3 - 4
        // = 3 free scans. If the lookup fails, editNode stays null and saveAndExit repeats the
        // lookup.
        if (addNodeIndex >= 0) {
            // If adding to a node, find it
            FolderNode addNode = AppGlobals.rootNode.findChild(addNodeIndex, true, false, true);
            if (addNode != null && addNode.isDocument() && addNode.documents.size() > 0) {
                editNode = addNode.documents.get(0);
                freeRemaining -= editNode.getPageCount();
            }
        }
        saveDestId = getIntent().getIntExtra("node_save_dst", -1);
        if (scanNode == null) {
            scanNode = getIntent().getParcelableExtra("node");
            if (scanNode != null) {
                freeRemaining -= scanNode.getPageCount();
            }
        }

        // Get access to UI elements
        Animation alphaBlink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_blink);
        photoView = findViewById(R.id.imageView_selected_photo);
        cropTab = findViewById(R.id.textView_crop);
        cropOverlay = findViewById(R.id.view_crop_overlay);
        cropOverlay.setVisibility(View.INVISIBLE);
        cropOverlay.setCropListener(this);
        // updateCropOverlay derives the scale factors from the photo view size, which is still
        // zero before the first layout pass.
        if (photoView.getWidth() != 0 && photoView.getHeight() != 0) {
            // We already know the layout size, update crop overlay
            updateCropOverlay();
        }
        else {
            // Update crop overlay when we know the layout size of the photo view
            photoView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
        }

        // Display first scan
        ScanPage scanPage = scanNode.getPage(selectedIndex);
        if (scanPage != null) {
            photoView.setImageBitmap(scanPage.render(false, false, true, false, true));
        }

        // Back
        ImageButton backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(view -> onBackPressed());

        // Upgrade message and handling lock button press
        lockLayout = findViewById(R.id.layout_free_mode_lock);
        // Example: 11 pages in total give freeRemaining -1, so the lock is shown unless premium is
        // active.
        lockLayout.setVisibility(freeRemaining < 0 && !AppGlobals.settings.isPremium() ? View.VISIBLE : View.GONE);
        lockLayout.setOnClickListener(view -> showLockDialog(alphaBlink, view));

        // Scans tab
        LinearLayout scansLayout = findViewById(R.id.layout_scans_tab);
        scansSelector = findViewById(R.id.view_scans_selector);
        scansLayout.setOnClickListener(view -> showScansTab(alphaBlink, view));

        // Crop tab
        LinearLayout cropLayout = findViewById(R.id.layout_crop_tab);
        scansTab = findViewById(R.id.textView_scans);
        cropSelector = findViewById(R.id.view_crop_selector);
        // Entering crop mode redraws the page with a different set of render flags and then fits
        // the overlay over it. updateTabs runs first so the overlay is made visible before its
        // points are set.
        cropLayout.setOnClickListener(view -> {
            view.startAnimation(alphaBlink);
            if (mode == 1) {
                return; // Already in this mode
            }
            mode = 1;
            cropping = true;
            ScanPage selectedPage = scanNode.getPage(selectedIndex);
            updateTabs();
            if (selectedPage != null) {
                photoView.setImageBitmap(selectedPage.render(false, false, false,
                        false, false));
                updateCropOverlay();
            }
        });

        // Doc save and exit button
        TextView saveTextView = findViewById(R.id.textView_save);
        saveTextView.setOnClickListener(view -> saveAndExit(saveTextView, alphaBlink, view));

        // Make sure that UI tabs are in the right mode
        updateTabs();

        // Show photo filmstrip
        if (photoAdapter == null) {
            // An ItemTouchHelper driven by PhotoTouchCallback handles drags in the filmstrip, and
            // onPhotoMoved then resyncs selectedIndex.
            RecyclerView photoRecyclerView = findViewById(R.id.recyclerView_photos);
            photoRecyclerView.setHasFixedSize(false);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
            photoRecyclerView.setLayoutManager(linearLayoutManager);
            photoAdapter = new PhotoAdapter(this, scanNode.pages);
            photoAdapter.listener = this;
            PhotoTouchCallback photoTouchCallback = new PhotoTouchCallback(photoAdapter);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(photoTouchCallback);
            itemTouchHelper.attachToRecyclerView(photoRecyclerView);
            photoRecyclerView.setAdapter(photoAdapter);
        }
    }

    /**
     * Any earlier promo dialog is dismissed first, so only one is open and upgradeDialog always
     * refers to the visible one.
     */
    public void showLockDialog(Animation alphaBlink, View view) {
        view.startAnimation(alphaBlink);
        if (upgradeDialog != null) {
            // Clean-up the previous upgrade dialog
            upgradeDialog.dismiss();
            upgradeDialog = null;
        }
        upgradeDialog = new PremiumPromoFragment(this);
        upgradeDialog.show(getSupportFragmentManager(), upgradeDialog.getClass().getName());
    }

    /**
     * Leaving crop mode turns the overlay corners back into bitmap pixels. Example: an overlay x
     * of 300 with scaleX 0.5 is stored as 600. The page is then redrawn with the scans-tab render
     * flags.
     */
    public void showScansTab(Animation alphaBlink, View view) {
        view.startAnimation(alphaBlink);
        if (mode == 0) {
            return; // Already in this mode
        }
        mode = 0;
        updateTabs();
        if (cropping) {
            ScanPage scanPage = scanNode.getPage(selectedIndex);
            if (scanPage != null) {
                SparseArray<android.graphics.Point> points = cropOverlay.getCropPoints();
                // If the overlay reports fewer than four points, the page keeps its previous
                // cropQuad.
                if (points != null && points.size() == 4) {
                    scanPage.cropQuad = new CropQuad(
                            Math.round(points.get(0).x / scaleX), Math.round(points.get(0).y / scaleY),
                            Math.round(points.get(1).x / scaleX), Math.round(points.get(1).y / scaleY),
                            Math.round(points.get(2).x / scaleX), Math.round(points.get(2).y / scaleY),
                            Math.round(points.get(3).x / scaleX), Math.round(points.get(3).y / scaleY));
                }
                photoView.setImageBitmap(scanPage.render(false, false,
                        true, false, true));
            }
        }
        cropping = false;
    }

    /**
     * Blocked with the promo dialog while the free allowance is exceeded and premium is not
     * active. When scanNode is null, neither branch runs and nothing happens.
     */
    public void saveAndExit(TextView saveTextView, Animation alphaBlink, View view) {
        saveTextView.startAnimation(alphaBlink);
        if (freeRemaining < 0 && !AppGlobals.settings.isPremium()) {
            // Show upgrade dialog
            if (upgradeDialog != null) {
                // Clean-up the previous upgrade dialog
                upgradeDialog.dismiss();
                upgradeDialog = null;
            }
            upgradeDialog = new PremiumPromoFragment(this);
            upgradeDialog.show(getSupportFragmentManager(), upgradeDialog.getClass().getName());
            return;
        }
        // Append branch: pages of the incoming document are copied into the target document and
        // the caller gets the target's index.
        if (scanNode != null && addNodeIndex >= 0) {
            // Add scans to an existing document
            if (editNode == null) {
                // Node has not been found yet, look it up
                FolderNode addNode = AppGlobals.rootNode.
                        findChild(addNodeIndex, true,
                                false, true);
                // A failed lookup shows a toast and keeps the editor open, so no pages are lost.
                if (addNode == null || !addNode.isDocument() || addNode.documents.size() <= 0) {
                    // Something wrong with finding of the edit node, do not try to add scans
                    AppUtils.makeToast(this,
                            R.string.camera_not_saved_scan_dialog_title, Toast.LENGTH_SHORT).show();
                    return;
                }
                editNode = addNode.documents.get(0);
            }
            // Pages are appended in filmstrip order; a null page is skipped.
            for (int i = 0; i < scanNode.getPageCount(); i++) {
                ScanPage scanPage = scanNode.getPage(i);
                if (scanPage != null) {
                    editNode.addPage(scanPage);
                }
            }
            editNode.save(this, true);
            Intent intent = new Intent();
            intent.putExtra("node_for_edit", addNodeIndex);
            setResult(RESULT_OK, intent);
            finish();
        }
        else if (scanNode != null) {
            // Launch main activity
            FolderNode saveDestFolder = AppGlobals.rootNode;
            if (saveDestId != -1) {
                saveDestFolder = AppGlobals.rootNode.
                        findChild(saveDestId, true, true, false);
                if (saveDestFolder == null) {
                    // Can't find destination, store to root folder
                    saveDestFolder = AppGlobals.rootNode;
                }
                else {
                    // parentId is changed only when the folder was found. On fallback to the root,
                    // the document keeps the parentId it already had.
                    scanNode.parentId = saveDestId;
                }
            }
            scanNode.save(this, true);
            // Besides saving, the document is added to the in-memory folder, so the main screen
            // sees it without reloading.
            saveDestFolder.documents.add(scanNode);
            saveDestFolder.getChildren();
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("node_for_edit", scanNode.id);
            // The flags clear the task, so the main activity starts as the only screen. The
            // RESULT_CANCELED result tells any caller that nothing is to be added.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Fits the crop overlay to where the letter-boxed bitmap is drawn and places the page's crop
     * corners on it. Example: a 1080x1440 view and a 2000x2000 bitmap give scaleX 0.54 and scaleY
     * 0.72. Both become 0.54, fitsWidth is true, and the overlay height drops by (1440/0.54 -
     * 2000)*0.54 = 360 to 1080.
     */
    public final void updateCropOverlay() {
        ScanPage scanPage = scanNode.getPage(selectedIndex);
        if (scanPage == null) {
            return;
        }
        Bitmap previewBitmap = scanPage.getBitmap();

        // Determine Preview aspect ratio and initialize scale factors
        float previewHeight = photoView.getHeight();
        float previewWidth = photoView.getWidth();
        float bitmapWidth = previewBitmap.getWidth();
        float bitmapHeight = previewBitmap.getHeight();
        previewAspect = previewWidth / previewHeight;
        bitmapAspect = bitmapWidth / bitmapHeight;
        // With equal aspects the overlay layout is left as it is, because the bitmap fills the
        // whole view.
        if (previewAspect == bitmapAspect) {
            // Identical aspect - no letter-boxing
            scaleX = previewWidth  / bitmapWidth;
            scaleY = previewHeight / bitmapHeight;
        }
        else {
            // Need to compensate for the resize/fit of the bitmap in the actual preview
            // (preview image is LETTER-BOXED, that is the aspect is preserved)
            // So find how it's scaled to fit into the preview image
            scaleX = previewWidth  / bitmapWidth;
            scaleY = previewHeight / bitmapHeight;
            float scale = Math.min(scaleX, scaleY);
            boolean fitsWidth = scaleY > scaleX;
            scaleX = scale;
            scaleY = scale;
            // Update layout of cropOverlay with new image size, as bitmap has been re-sized
            ViewGroup.LayoutParams layoutParams = cropOverlay.getLayoutParams();
            layoutParams.width = (int) previewWidth;
            layoutParams.height = (int) previewHeight;
            // Trim the letter-box margin from the side that the bitmap does not fill
            if (fitsWidth) {
                layoutParams.height -= (int) ((previewHeight / scale - bitmapHeight) * scale);
            }
            else {
                layoutParams.width -= (int) ((previewWidth / scale - bitmapWidth) * scale);
            }
            cropOverlay.setLayoutParams(layoutParams);
        }

        // Scale crop rect to new bitmap size (if any)
        if (scanPage.cropQuad != null) {
            // The quad is taken for the page's rotation before scaling. Even indices hold x values
            // and odd indices hold y values.
            int[] quad = scanPage.cropQuad.toArray(scanPage.imageInfo.rotation);
            for (int i = 0; i < quad.length; i++) {
                if (i % 2 == 0) { // Coordinate is for x
                    quad[i] = Math.round(quad[i] * scaleX);
                }
                else { // Coordinate is for y
                    quad[i] = Math.round(quad[i] * scaleY);
                }
            }
            // Array pairs map in order to top-left, top-right, bottom-left and bottom-right.
            android.graphics.Point topLeft     = new android.graphics.Point(quad[0], quad[1]);
            android.graphics.Point topRight    = new android.graphics.Point(quad[2], quad[3]);
            android.graphics.Point bottomLeft  = new android.graphics.Point(quad[4], quad[5]);
            android.graphics.Point bottomRight = new android.graphics.Point(quad[6], quad[7]);
            cropOverlay.setCropPoints(topLeft, topRight, bottomLeft, bottomRight);
        } else {
            // A page without a crop quad gets the overlay's default corners.
            cropOverlay.resetCropPoints();
        }
    }

    /**
     * Mode 0 highlights the scans tab and hides the overlay. Any other value highlights the crop
     * tab and shows the overlay.
     */
    public final void updateTabs() {
        // Highlight selected tab
        if (mode == 0) {
            scansSelector.setVisibility(View.VISIBLE);
            scansTab.setTextColor(Color.WHITE);
            cropTab.setTextColor(ContextCompat.getColor(this, R.color.color_toolbar_tab_inactive));
            cropSelector.setVisibility(View.INVISIBLE);
            cropOverlay.setVisibility(View.INVISIBLE);
        } else {
            scansSelector.setVisibility(View.INVISIBLE);
            scansTab.setTextColor(ContextCompat.getColor(this, R.color.color_toolbar_tab_inactive));
            cropTab.setTextColor(Color.WHITE);
            cropSelector.setVisibility(View.VISIBLE);
            cropOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A purchase started from the promo dialog reports back here, so the result is handed to that
     * dialog's billing manager before the default handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Let the billing client of the upgrade dialog see the result
        billing.iab.BillingManager billingClient;
        if (upgradeDialog != null && (billingClient = upgradeDialog.billingClient) != null) {
            billingClient.handleActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * dismissAllowingStateLoss avoids the exception a plain dismiss throws once the instance state
     * has been saved, and the dialog is dropped instead of being restored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (upgradeDialog != null) {
            // Clean-up the previous upgrade dialog
            upgradeDialog.dismissAllowingStateLoss();
            upgradeDialog = null;
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume with ads allowed builds a new interstitial. It is shown as soon as it loads,
        // and the show time is recorded while the ad counter is reset.
        if (AppGlobals.canShowAds()) {
            interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    AppGlobals.lastInterstitialTime = AppUtils.now();
                    AppGlobals.adCounter = 0;

                    interstitialAd.show();
                }
            });

            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * selectedIndex is updated even for an out-of-range position, but the display changes only for
     * a valid page. Clicking from crop mode returns to the scans tab without writing corners back,
     * since onCropChanged has already stored them.
     */
    @Override
    public void onPageClick(View v, int position) {
        selectedIndex = position;
        if (position < scanNode.getPageCount()) {
            ScanPage scanPage = scanNode.getPage(position);
            if (scanPage != null) {
                if (mode == 1) {
                    // If in crop mode, switch into scans mode
                    mode = 0;
                    updateTabs();
                }
                photoView.setImageBitmap(scanPage.render(false, false, true, true, false));
            }
            updateCropOverlay();
        }
        // The whole filmstrip is refreshed so the selection highlight moves.
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAddPage(View v, int position) {
        onBackPressed();
    }

    @Override
    public void onPageLongClick(View v, final int position) {
        // Show confirm delete dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mini_editor_delete_scan_photo_title);
        builder.setMessage(R.string.mini_editor_delete_scan_photo_message);
        builder.setNegativeButton(R.string.general_cancel, null);
        builder.setPositiveButton(R.string.general_delete, (dialog, which) -> {
            // Delete current scan
            scanNode.removePage(position);
            freeRemaining++;
            if (freeRemaining >= 0) {
                // Hide the lock
                lockLayout.setVisibility(View.GONE);
                updateCropOverlay();
            }
            // Deleting the last page closes the editor with an empty document.
            if (scanNode.getPageCount() == 0) {
                // Last scan deleted, close editor
                onBackPressed();
            }
            else {
                // When the selected item is the last one in the filmstrip and not the first, the
                // selection steps back one before the page is shown again through onPageClick.
                if (photoAdapter.currentPosition == photoAdapter.getItemCount() - 1 && photoAdapter.currentPosition > 0) {
                    // If the last item in the filmstrip is selected, select item before
                    photoAdapter.currentPosition--;
                }
                // Update the current index position into photos
                selectedIndex = photoAdapter.currentPosition;

                onPageClick(v, photoAdapter.currentPosition);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onCropChanged(SparseArray<android.graphics.Point> corners) {
        // Store the new crop corners in bitmap coordinates and refresh the filmstrip item
        ScanPage scanPage = scanNode.getPage(selectedIndex);
        // Ignores corner sets other than exactly four points and positions without a page.
        if (scanPage == null || corners == null || corners.size() != 4) {
            return;
        }
        scanPage.cropQuad = new CropQuad(
                Math.round(corners.get(0).x / scaleX), Math.round(corners.get(0).y / scaleY),
                Math.round(corners.get(1).x / scaleX), Math.round(corners.get(1).y / scaleY),
                Math.round(corners.get(2).x / scaleX), Math.round(corners.get(2).y / scaleY),
                Math.round(corners.get(3).x / scaleX), Math.round(corners.get(3).y / scaleY));
        // Marks the page as cropped and redraws only its filmstrip item.
        scanPage.setCropped(true);
        photoAdapter.notifyItemChanged(selectedIndex);
    }

    /**
     * Returns the document to the caller with RESULT_OK without saving it. This is used both for
     * adding more pages and for the empty case after deletions.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("node", scanNode);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The first start is skipped. Later starts show the lock screen when the app is in the
     * foreground and the app lock is on.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (firstStart) {
            firstStart = false;
        }
        else {
            // Activity is started again
            if (((ScanApp) getApplicationContext()).isInForeground() &&
                    AppGlobals.appLocked) {
                // Show app lock
                Intent intent = new Intent(this, AppLockActivity.class);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, 0);
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, 1);
                startActivity(intent);
            }
        }
    }

    /**
     * Clearing the listener stops a late-loading interstitial from calling show while the activity
     * is stopped. The promo dialog is dropped for the same state-loss reason as in
     * onConfigurationChanged.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
        }
        if (upgradeDialog != null) {
            // Clean-up the previous upgrade dialog
            upgradeDialog.dismissAllowingStateLoss();
            upgradeDialog = null;
        }
    }

    /**
     * After a drag the adapter's currentPosition is the source of truth, so selectedIndex follows
     * it.
     */
    @Override
    public void onPhotoMoved(int from, int to) {
        // Update the current index position into photos
        selectedIndex = photoAdapter.currentPosition;
    }
}
