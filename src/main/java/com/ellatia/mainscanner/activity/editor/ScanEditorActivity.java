/*
 * Runs the editor screen for one scanned document, where a horizontal thumbnail list and a
 * full-size pager both show the document's pages and the shared currentPage index ties them to the
 * tool buttons. Adjust, markup, sign and add-page open child activities with request codes 160,
 * 176, 192 and 208, and onActivityResult refreshes one item or both whole adapters depending on
 * the code. Page sizes reported by the pager are kept in pageSizes and moved or removed in step
 * with the thumbnails. Open dialogs are held in fields so onStop and configuration changes can
 * dismiss them. Export needs storage permissions first, and skipLockCheck decides whether the next
 * onStart may show the app lock screen.
 */
package com.ellatia.mainscanner.activity.editor;

import app.util.AppUtils;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Size;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.ellatia.mainscanner.R;
import com.ellatia.mainscanner.ScanApp;
import com.ellatia.mainscanner.activity.scanner.ScannerActivity;
import com.ellatia.mainscanner.activity.settings.AppLockActivity;

import app.model.Document;
import app.model.Folder;
import app.model.FolderNode;
import app.model.ScanPage;
import scanner.app.base.model.signature.SignatureData;
import app.settings.premium.dialog.LoadingDialogFragment;
import app.ui.fragments.PremiumPromoFragment;
import app.ui.fragments.SignatureDialogFragment;
import app.export.ui.ExportFragment;

import scanner.app.base.ui.editor.PageChangeCallback;
import scanner.app.base.ui.editor.adapters.FullSizeAdapter;
import scanner.app.base.ui.editor.adapters.PhotoAdapter;
import scanner.app.base.ui.editor.adapters.PhotoTouchCallback;
import app.data.AppGlobals;
import app.common.DialogResultListener;
import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Acts as the listener for thumbnail clicks, moves and add requests, for dialog results, and for
 * page sizes rendered by the full-size pager.
 */
public class ScanEditorActivity extends AppCompatActivity implements PhotoAdapter.PhotoListener, DialogResultListener, FullSizeAdapter.Listener {
    /**
     * Index into scanNode's pages that every tool acts on; onPageClick, onPhotoMoved and
     * deletePage set it.
     */
    public int currentPage;
    public PhotoAdapter thumbnailAdapter;
    public TextView positionText;
    public ViewPager2 fullSizePager;
    public FullSizeAdapter fullSizeAdapter;
    public RecyclerView thumbnailList;
    /**
     * The document being edited; onCreate takes the first document of documentNode.
     */
    public Document scanNode;
    public FolderNode documentNode;
    /**
     * Page sizes by page index as rendered; it can hold fewer entries than the document has pages,
     * so every read checks the index first.
     */
    public ArrayList<Size> pageSizes;
    public Toolbar toolbar;
    public com.google.android.gms.ads.InterstitialAd interstitialAd;
    /**
     * Both must be granted before export is offered; hasStoragePermissions checks all of them.
     */
    public final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public SignatureDialogFragment signDialog;
    public PremiumPromoFragment ocrDialog;
    public ExportFragment exportDialog;
    public LoadingDialogFragment deleteProgressDialog;

    /**
     * Starts true, so the first onStart after creation does not open the lock screen.
     */
    public boolean skipLockCheck = true;

    /**
     * Uses dismissAllowingStateLoss because it runs from onStop and configuration changes, when a
     * normal dismiss could fail after state is saved.
     */
    public final void dismissDialogs() {
        if (exportDialog != null) {
            exportDialog.dismissAllowingStateLoss();
            exportDialog = null;
        }
        if (ocrDialog != null) {
            ocrDialog.dismissAllowingStateLoss();
            ocrDialog = null;
        }
        if (signDialog != null) {
            signDialog.dismissAllowingStateLoss();
            signDialog = null;
            // openSignEditor attaches a fresh SignatureData before showing the dialog, so a dialog
            // closed this way leaves that data cleared.
            ScanPage scanPage = scanNode.getPage(currentPage);
            if (scanPage != null) {
                if (scanPage.signature != null) scanPage.signature.clear();
            }
        }
        if (deleteProgressDialog != null) {
            deleteProgressDialog.dismissAllowingStateLoss();
            deleteProgressDialog = null;
        }
    }

    /**
     * Runs on a background thread after the last page is deleted; it reloads the parent folder's
     * children, then returns to the main thread to close the progress dialog and leave.
     */
    public void finishDeletion() {
        FolderNode parent = AppGlobals.rootNode.findChild(documentNode.folder.id, true, true, false);
        if (parent != null) parent.getChildren();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            // onStop may have dismissed and cleared the dialog already
            if (deleteProgressDialog != null) deleteProgressDialog.dismissAllowingStateLoss();
            // Clearing the field first matters: onBackPressed refuses to leave while
            // deleteProgressDialog is non-null.
            deleteProgressDialog = null;
            onBackPressed();
        });
    }

    /**
     * Removes one page after the long-click confirmation; removing the final page deletes the
     * whole document instead.
     */
    public void deletePage(int position, DialogInterface dialog, int which) {
        scanNode.removePage(position);
        // No pages left: the document entry is removed from its folder's list and deleted, the
        // document itself is deleted, and the screen closes behind a progress dialog.
        if (scanNode.getPageCount() == 0) {
            Folder parentFolder = documentNode.folder;
            for (int counter = 0; counter < parentFolder.documents.size(); counter++) {
                if (parentFolder.documents.get(counter).id.equals(scanNode.id)) {
                    parentFolder.documents.remove(counter).delete();
                    break;
                }
            }
            scanNode.delete();
            deleteProgressDialog = new LoadingDialogFragment();
            deleteProgressDialog.show(getSupportFragmentManager(), deleteProgressDialog.getClass().getName());
            // The return skips the adapter updates below, since the screen is about to close.
            new Thread(this::finishDeletion).start();
            return;
        }
        // When the selection is on the last index the adapter reports, it steps back one, but
        // never below 0.
        if (thumbnailAdapter.currentPosition == thumbnailAdapter.getItemCount() - 1) {
            if (thumbnailAdapter.currentPosition > 0) {
                thumbnailAdapter.currentPosition -= 1;
            }
        }
        // A page that was never rendered has no size entry to remove.
        if (position < pageSizes.size()) pageSizes.remove(position);
        thumbnailAdapter.notifyItemRangeRemoved(position, 1);
        fullSizeAdapter.notifyItemRangeRemoved(position, 1);
        // Redraws the item now selected so its highlight shows.
        thumbnailAdapter.notifyItemChanged(thumbnailAdapter.currentPosition);
        currentPage = thumbnailAdapter.currentPosition;
        updatePageLabel(currentPage);
    }

    /**
     * Sends the whole page object; the edited copy comes back under the same key and replaces the
     * page at currentPage in onActivityResult.
     */
    public void openAdjustments(Animation anim, View view) {
        view.startAnimation(anim);
        Intent intent = new Intent(this, AdjustmentsActivity.class);
        ScanPage scanPage = scanNode.pages.get(currentPage);
        intent.putExtra("scan_img_for_edit", scanPage);
        startActivityForResult(intent, 160);
    }

    /**
     * Sends only the document and page ids; on success onActivityResult just redraws the current
     * item.
     */
    public void openMarkup(Animation anim, View view) {
        view.startAnimation(anim);
        Intent intent = new Intent(this, MarkupActivity.class);
        intent.putExtra("scan_img_for_edit", scanNode.pages.get(currentPage).id);
        intent.putExtra("node_for_edit", scanNode.id);
        startActivityForResult(intent, 176);
    }

    /**
     * An existing signature with a bitmap goes straight to the sign editor; otherwise a blank
     * signature is prepared and the drawing dialog is shown.
     */
    public void openSignEditor(Animation anim, View view) {
        view.startAnimation(anim);
        ScanPage scanPage = scanNode.getPage(currentPage);
        if (scanPage != null) {
            if ((scanPage.signature != null) && (scanPage.signature.getBitmap() != null)) {
                Intent intent = new Intent(this, SignEditorActivity.class);
                intent.putExtra("node_for_edit", scanNode.id);
                intent.putExtra("scan_img_for_edit", scanPage.id);
                startActivityForResult(intent, 192);
            } else {
                // Defaults to 400 when the page size is unknown; otherwise the shorter side, so a
                // 1240 by 1754 page gives a 1240 square.
                int imageSize = 400;
                if (currentPage >= 0 && currentPage < pageSizes.size()) {
                    Size size = pageSizes.get(currentPage);
                    imageSize = Math.min(size.getWidth(), size.getHeight());
                }
                scanPage.signature = new SignatureData();
                // The file name is built from the current time, under a scans folder in the app's
                // files directory.
                File path = new File(getFilesDir(), new StringBuilder("/scans/").append(AppUtils.now().toString()).append("-sign.png").toString());
                String signFile = path.getAbsolutePath();
                SignatureData signatureData = scanPage.signature;
                File prevFile = new File(signatureData.path);
                if (prevFile.exists()) prevFile.delete();
                signatureData.path = signFile;
                // A blank square bitmap is written as PNG; bounds cover the full square with
                // rotation 0, and a failed write is ignored, so the dialog still opens.
                Bitmap bitMap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
                try (FileOutputStream stream = new FileOutputStream(path)) {
                    bitMap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    signatureData.rotation = 0;
                    signatureData.bounds = new Rect(0, 0, imageSize, imageSize);
                } catch (Exception ignored) {
                }
                // The dialog reports its result back through onDialogResult, with message type 2.
                signDialog = new SignatureDialogFragment(imageSize, this);
                signDialog.show(getSupportFragmentManager(), signDialog.getClass().getName());
            }
        }
    }

    /**
     * Requests a new interstitial when either condition holds, but keeps an ad that is already
     * loaded.
     */
    public final void loadInterstitialAd() {
        if (AppGlobals.canShowAds() || AppGlobals.settings.isPremium()) {
            if (interstitialAd != null) {
                //nothing to do while a loaded ad is available
                // A loaded ad is kept as it is, and no new request is made.
                if (interstitialAd.isLoaded()) return;
            }
            //ad needs to load
            interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    //show the ad once it is ready and update the ad counters
                    AppGlobals.lastInterstitialTime = AppGlobals.canShowAds() ? AppUtils.now() : AppGlobals.lastInterstitialTime;
                    AppGlobals.adCounter = (AppGlobals.settings.isPremium()) ? 0 : AppGlobals.adCounter;
                    interstitialAd.show();
                }
            });
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Expects message[0] to be a Byte type and message[1] the payload; shorter arrays are ignored.
     */
    @Override
    public void onDialogResult(Object[] message) {
        if (message.length == 0) return;
        if (message.length < 2) return;
        Byte messageType = (Byte) message[0];
        // Type 2 comes from the signature dialog; any other type is treated as a title from the
        // document dialog.
        if (messageType == 2) {
            Bitmap signBitMap;
            //signature dialogs actions
            if (signDialog != null) {
                signDialog.dismissAllowingStateLoss();
                signDialog = null;
            }
            ScanPage scanPage = scanNode.getPage(currentPage);
            if (scanPage == null) return;
            signBitMap = (Bitmap) message[1];
            // A null bitmap means nothing was drawn, so the prepared signature is cleared and
            // removed from the page.
            if (signBitMap == null) {
                scanPage.signature.clear();
                scanPage.signature = null;
                return;
            }
            //else -> open the editor
            SignatureData signature = scanPage.signature;
            // Keeps the bounds and rotation set in openSignEditor and only swaps in the drawn
            // bitmap.
            signature.update(signBitMap, signature.bounds, signature.rotation);

            scanPage.refresh();
            Intent intent = new Intent(this, SignEditorActivity.class);
            intent.putExtra("node_for_edit", scanNode.id);
            intent.putExtra("scan_img_for_edit", scanPage.id);
            // Marks the signature as freshly drawn for the sign editor.
            intent.putExtra("is_new", true);
            startActivityForResult(intent, 192);
            return;
        }
        // An empty title keeps the old name, but the document is still saved and the toolbar title
        // reset.
        String title = (String) message[1];
        if (!title.isEmpty()) scanNode.name = title;
        scanNode.save(this, false);
        toolbar.setTitle(scanNode.name);
    }

    /**
     * Opens the scanner for this document; on success code 208 reloads both adapters.
     */
    @Override
    public void onAddPage(View view, int position) {
        Intent intent = new Intent(this, ScannerActivity.class);
        intent.putExtra("node_for_add", scanNode.id);
        startActivityForResult(intent, 208);
    }

    /**
     * When the promo dialog's billing client does not handle the result, it goes to super and none
     * of the editor codes are checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (ocrDialog != null) {
            // When the promo dialog has a billing client and its handleActivityResult call returns false, the result
            // goes to super and none of the editor request codes below are checked.
            if (ocrDialog.billingClient != null && !ocrDialog.billingClient.handleActivityResult(requestCode, resultCode, result)) {
                super.onActivityResult(requestCode, resultCode, result);
                return;
            }
        }
        // New pages may have been added anywhere, so both lists reload fully and the label's page
        // count updates.
        if (requestCode == 208 && resultCode == RESULT_OK) {
            updatePageLabel(currentPage);
            thumbnailAdapter.notifyDataSetChanged();
            fullSizeAdapter.notifyDataSetChanged();
        }
        // Markup and sign edit the current page in place, so only that item is redrawn.
        if ((requestCode == 176 || requestCode == 192) && resultCode == RESULT_OK) {
            thumbnailAdapter.notifyItemChanged(currentPage);
            fullSizeAdapter.notifyItemChanged(currentPage);
        }
        // Adjustments return an edited page that replaces the one at currentPage before redrawing.
        if (requestCode == 160 && resultCode == RESULT_OK && result != null) {
            ScanPage scanPage = result.getParcelableExtra("scan_img_for_edit");
            if (scanPage != null) {
                scanNode.pages.set(currentPage, scanPage);
                scanPage.refresh();
                thumbnailAdapter.notifyItemChanged(currentPage);
                fullSizeAdapter.notifyItemChanged(currentPage);
            }
        }
    }

    /**
     * The result is set to OK even when leaving is refused; while a deletion is running a toast is
     * shown and the screen stays.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        if (deleteProgressDialog != null) {
            AppUtils.makeToast(this, R.string.scan_editor_deleting_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Needs an int node_for_edit extra; a missing id or a node that cannot be found closes the
     * screen at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_editor);
        pageSizes = new ArrayList<>();

        final int sourceNodeId = getIntent().getIntExtra("node_for_edit", -1);
        FolderNode sourceNode;
        if (sourceNodeId != -1) {
            // Rebuilds the shared folder tree if it is not loaded, for example after the process
            // was restarted.
            if (AppGlobals.rootNode == null) AppGlobals.init(this);
            sourceNode = AppGlobals.rootNode.findChild(sourceNodeId, true, false, true);
            if (sourceNode != null) {
                documentNode = sourceNode;
                scanNode = sourceNode.documents.get(0);
            } else {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        final Animation buttonAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_blink);
        LinearLayout layoutAdjust = findViewById(R.id.layout_adjustments);
        // Each tool button blinks and then acts on currentPage.
        layoutAdjust.setOnClickListener(v -> openAdjustments(buttonAnim, v));

        LinearLayout layoutMarkup = findViewById(R.id.layout_markup);
        layoutMarkup.setOnClickListener(v -> openMarkup(buttonAnim, v));

        LinearLayout layoutSign = findViewById(R.id.layout_sign);
        layoutSign.setOnClickListener(v -> openSignEditor(buttonAnim, v));

        LinearLayout layoutOCR = findViewById(R.id.layout_ocr);
        layoutOCR.setOnClickListener(view -> {
            view.startAnimation(buttonAnim);
            // OCR opens directly when isPremium is true. Otherwise the premium promo dialog is
            // shown instead.
            if (AppGlobals.settings.isPremium()) {
                Intent intent = new Intent(this, OCRRecognizerActivity.class);
                ScanPage scanPage = scanNode.getPage(currentPage);
                intent.putExtra("scan_img_for_edit", scanPage);
                startActivity(intent);
            } else {
                ocrDialog = new PremiumPromoFragment(this);
                ocrDialog.show(getSupportFragmentManager(), ocrDialog.getClass().getName());
            }
        });

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(scanNode.name);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
        // Tapping the toolbar opens the document dialog, whose title result arrives in
        // onDialogResult.
        toolbar.setOnClickListener(view -> AppUtils.showDocumentDialog(this, scanNode, this));

        currentPage = 0;
        thumbnailList = findViewById(R.id.recyclerView_thumb_photos);
        thumbnailList.setHasFixedSize(false);
        thumbnailList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // The thumbnail adapter gets the document's page list, and the full-size adapter gets the
        // document itself.
        thumbnailAdapter = new PhotoAdapter(this, scanNode.pages);
        thumbnailAdapter.listener = this;
        thumbnailList.setAdapter(thumbnailAdapter);
        // Dragging a thumbnail reorders pages through PhotoTouchCallback, which leads to
        // onPhotoMoved.
        PhotoTouchCallback touchCallback = new PhotoTouchCallback(thumbnailAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(thumbnailList);

        positionText = findViewById(R.id.textView_photo_position);
        updatePageLabel(currentPage);

        fullSizePager = findViewById(R.id.viewPager_scan_full_size);
        PageChangeCallback pageChangeCallback = new PageChangeCallback(this);
        fullSizePager.registerOnPageChangeCallback(pageChangeCallback);
        fullSizeAdapter = new FullSizeAdapter(scanNode, this);
        fullSizePager.setAdapter(fullSizeAdapter);
        fullSizePager.setCurrentItem(0, true);
    }

    /**
     * Swaps the two size entries only when both indexes are stored: sizes [A, B, C] moved from 1
     * to 2 become [A, C, B]; the pager item is then moved to match.
     */
    @Override
    public void onPhotoMoved(int start, int end) {
        currentPage = thumbnailAdapter.currentPosition;
        if (start < pageSizes.size() && end < pageSizes.size()) {
            Size size = new Size(pageSizes.get(end).getWidth(), pageSizes.get(end).getHeight());
            pageSizes.set(end, new Size(pageSizes.get(start).getWidth(), pageSizes.get(start).getHeight()));
            pageSizes.set(start, size);
        }
        updatePageLabel(currentPage);
        fullSizeAdapter.notifyItemMoved(start, end);
    }

    /**
     * A size is appended only when it lands exactly at the end, so with two stored sizes a report
     * for position 3 is dropped.
     */
    @Override
    public void onPageRendered(int position, Size size) {
        // The pager records each page's size by index as it renders it.
        if (position < pageSizes.size()) pageSizes.set(position, size);
        else if (position == pageSizes.size()) pageSizes.add(size);
    }

    /**
     * Returns false as soon as any one permission is not granted.
     */
    public final boolean hasStoragePermissions() {
        for (String permission : storagePermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Position is zero-based, so position 1 of a five-page document shows the page text, 2, the of
     * text and 5.
     */
    public final void updatePageLabel(int position) {
        String labelText = getString(R.string.general_page) + " " + (position + 1) + " " + getString(R.string.general_of) + " " + scanNode.getPageCount();
        positionText.setText(labelText);
    }

    /**
     * Asks for confirmation before a long-pressed page is deleted; cancel does nothing.
     */
    @Override
    public void onPageLongClick(View view, int position) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.mini_editor_delete_scan_photo_title);
        dialogBuilder.setMessage(R.string.mini_editor_delete_scan_photo_message);
        dialogBuilder.setNegativeButton(R.string.general_cancel, null);
        dialogBuilder.setPositiveButton(R.string.general_delete, (dialog, which) -> deletePage(position, dialog, which));
        dialogBuilder.create().show();
    }

    /**
     * Open dialogs are dismissed rather than kept across the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dismissDialogs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_general_pict, menu);

        //tint the export icon white
        MenuItem item = menu.findItem(R.id.menuItem);
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_export);
        if (icon != null) {
            icon.setTint(Color.WHITE);
            item.setIcon(icon);
        }
        return true;
    }

    /**
     * Home acts like back; the export item shows the export dialog or first asks for storage
     * permissions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) onBackPressed();
        if (id == R.id.menuItem) {
            //requesting permissions if missing
            if (!hasStoragePermissions()) {
                // Returns without exporting; export resumes in onRequestPermissionsResult under
                // request code 224.
                ActivityCompat.requestPermissions(this, storagePermissions, 224);
                return false;
            }
            ArrayList<FolderNode> children = new ArrayList<>();
            // The document is wrapped in a new node so the export dialog gets a list of one.
            FolderNode currentNode = new FolderNode(scanNode);
            children.add(currentNode);
            if (children.size() > 0) {
                exportDialog = new ExportFragment(this, children);
                // Returning from export then skips the lock check once; the ad counter is bumped
                // before the ad request.
                skipLockCheck = true;
                AppGlobals.adCounter++;
                loadInterstitialAd();
                exportDialog.show(getSupportFragmentManager(), exportDialog.getClass().getName());
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty permissions array means the request was interrupted; otherwise permissions are
     * checked again rather than reading grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length == 0) return;
        if (requestCode == 224) {
            if (hasStoragePermissions()) {
                ArrayList<FolderNode> children = new ArrayList<>();
                FolderNode currentNode = new FolderNode(scanNode);
                children.add(currentNode);
                if (children.size() > 0) {
                    exportDialog = new ExportFragment(this, children);
                    // As on the menu's path, the next onStart, on return from export, skips the lock check.
                    skipLockCheck = true;
                    AppGlobals.adCounter++;
                    loadInterstitialAd();
                    exportDialog.show(getSupportFragmentManager(), exportDialog.getClass().getName());
                }
            } else {
                // Denied permissions only show a toast; export is not offered.
                AppUtils.makeToast(this, R.string.app_storage_access_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each resume requests an ad unless a loaded one is already held.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadInterstitialAd();
    }

    /**
     * The skip flag applies once and is reset, so later starts check the lock again; the lock
     * screen opens only when the app is in the foreground and locked.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (skipLockCheck) {
            skipLockCheck = false;
            return;
        }
        if (((ScanApp) getApplicationContext()).isInForeground() && AppGlobals.appLocked) {
            Intent intent = new Intent(this, AppLockActivity.class);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, 0);
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, 1);
            startActivity(intent);
        }
    }

    /**
     * Removing the ad listener stops onAdLoaded from showing an ad while the screen is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (interstitialAd != null) interstitialAd.setAdListener(null);
        dismissDialogs();
    }

    /**
     * Ignores positions past the page count or with no page, then moves the pager to the clicked
     * page.
     */
    @Override
    public void onPageClick(View view, int position) {
        if (position >= scanNode.getPageCount()) return;
        ScanPage scanPage = scanNode.getPage(position);
        if (scanPage == null) return;
        currentPage = position;
        fullSizePager.setCurrentItem(currentPage, true);
    }
}
