/*
 * Shows one folder of the app's shared document tree as a grid and lets the user create, rename,
 * move, export and delete its items. onCreate works out which folder to show by walking the
 * intent's id path down from AppGlobals.rootNode, then wires the views and a NodeAdapter bound to
 * that folder. Edit mode is held in three places at once: editMode, the adapter's selectionMode
 * and an appcompat action mode, which updateToolbarMode, onDestroyActionMode and the delete and
 * export paths keep in step. Dialogs opened through AppUtils report back through onDialogResult,
 * which changes currentNode and refreshes the adapter. Banner and interstitial ads, the app lock
 * check and in-app update checks run around the lifecycle callbacks.
 */
package com.ellatia.mainscanner.activity.fm;

import app.util.AppUtils;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ellatia.mainscanner.R;
import com.ellatia.mainscanner.ScanApp;
import com.ellatia.mainscanner.activity.PremiumPromoActivity;
import com.ellatia.mainscanner.activity.editor.ScanEditorActivity;
import com.ellatia.mainscanner.activity.scanner.ScannerActivity;
import com.ellatia.mainscanner.activity.settings.AppLockActivity;
import com.ellatia.mainscanner.activity.settings.SettingsActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import app.model.Folder;
import app.model.FolderNode;
import app.export.ui.ExportFragment;
import app.settings.premium.dialog.RateAppDialogFragment;
import scan.app.core.ui.files.list.NodeAdapter;
import app.data.AppGlobals;
import app.common.DialogResultListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.tasks.TaskExecutors;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as its own adapter selection listener, action mode callback and dialog result listener, so
 * every selection, action mode and dialog event comes back to the methods below.
 */
public class MainActivity extends AppCompatActivity implements NodeAdapter.SelectionListener, androidx.appcompat.view.ActionMode.Callback, DialogResultListener {

    /**
     * Both permissions must be granted for hasStoragePermissions to return true; onResume requests
     * this array under request code 176.
     */
    public final String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public RecyclerView recyclerView;
    public NodeAdapter adapter;
    public FolderNode currentNode;
    /**
     * Ids of the folders from the root down to the shown folder. Empty means the root is shown,
     * which turns off the back arrow and the save destination for new scans and shows the settings
     * item.
     */
    public ArrayList<Integer> nodePath;
    /**
     * Starts true, so the first onStart after creation skips the lock check. onBackPressed and
     * exportSelected set it again.
     */
    public boolean skipStartCheck = true;
    /**
     * Index into currentNode's children for the item the context menu and rename act on. It stays
     * -1 until set elsewhere, and the context menu paths index with it directly.
     */
    public int contextPosition;
    public LinearLayout editToolbar;
    public androidx.appcompat.view.ActionMode actionMode;
    public Button deleteButton;
    public Button exportButton;
    public Button moveButton;
    public AdView adView;
    public InterstitialAd interstitialAd;
    /**
     * Set by exportSelected so that the next loadAds call requests one interstitial.
     */
    public boolean adPending = false;

    public ImageView emptyHintIcon;
    public TextView emptyHintText;
    public TextView emptyHintDescView;
    public ImageButton newScanButton;

    /**
     * Null until onCreateOptionsMenu runs, so updateEmptyHint checks it before touching the edit
     * item.
     */
    public Menu optionsMenu;

    public boolean editMode;

    public AppUpdateManager appUpdateManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        editMode = false;
        // -1 marks that no item has been picked for the context menu yet.
        contextPosition = -1;

        Bundle extras = getIntent().getExtras();

        //Load app
        if (AppGlobals.rootNode == null) {
            // Loads the shared tree only once per process; later instances reuse the rootNode
            // already set.
            AppGlobals.init(this);
        }
        if (extras != null) {
            // currentNode is still null on a fresh instance, so this branch always resolves the
            // folder from the extras.
            if (currentNode == null) {
                if (extras.containsKey("node_path")) {
                    nodePath = extras.getIntegerArrayList("node_path");
                } else {
                    nodePath = new ArrayList<>();
                }
                // Without node_id, or with an empty path, the root is shown whatever else the
                // extras hold.
                if (extras.containsKey("node_id")) {
                    Integer id = extras.getInt("node_id");
                    if (nodePath.size() > 0) {
                        FolderNode folder = AppGlobals.rootNode;
                        // At each level the labeled continue moves on to the next path id as soon
                        // as a matching child folder is found. If no child matches, folder stays
                        // where it is and the next id is searched in the same folder. Example:
                        // path [5, 9] descends root→5→9 when both exist.
                        node_loop:
                        for (int j = 0; j<nodePath.size(); j++) {
                            for (int i = 0; i<folder.getChildren().size(); i++) {
                                FolderNode node = folder.getChildren().get(i);
                                if (node.getId().equals(nodePath.get(j)) && node.isFolder()) {
                                    folder = node;
                                    continue node_loop;
                                }
                            }
                        }
                        // After the path is resolved, node_id picks one more child folder to open.
                        // If no folder child has that id, the folder the path reached is shown.
                        currentNode = folder;

                        //Go to required subfolder
                        for (int i = 0; i<folder.getChildCount(); i++) {
                            FolderNode node = folder.getChildren().get(i);
                            if (node.getId().equals(id) && node.isFolder()) {
                                currentNode = node;
                                break;
                            }
                        }
                    } else {
                        currentNode = AppGlobals.rootNode;
                    }
                } else {
                    currentNode = AppGlobals.rootNode;
                }
            }
        } else {
            if (currentNode == null) {
                currentNode = AppGlobals.rootNode;
                nodePath = new ArrayList<>();
            }
        }

        //Create indeterminate animation for empty state hint button
        final Animation newScanBtnAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_blink);

        this.emptyHintIcon = findViewById(R.id.imageView_empty_hint);
        emptyHintIcon.setVisibility(View.INVISIBLE);
        this.emptyHintText = findViewById(R.id.textView_empty_hint);
        emptyHintText.setVisibility(View.INVISIBLE);
        this.emptyHintDescView = findViewById(R.id.textView_empty_hint_desc);
        emptyHintDescView.setVisibility(View.INVISIBLE);

        this.newScanButton = findViewById(R.id.btn_new_scan);
        newScanButton.setOnClickListener((v)->{
            v.startAnimation(newScanBtnAnim);
            Intent intent = new Intent(this, ScannerActivity.class);
            // A destination id is passed only below the root, so scans started at the root carry
            // no node_save_dst extra.
            if (nodePath.size() > 0) {
                intent.putExtra("node_save_dst", currentNode.getId());
            }
            startActivity(intent);
        });

        // Setup edit toolbar
        this.editToolbar = findViewById(R.id.layout_edit_toolbar);
        editToolbar.setVisibility(View.GONE);

        this.exportButton = findViewById(R.id.btn_export);
        exportButton.setOnClickListener((v)-> {
            exportSelected();
        });

        this.moveButton = findViewById(R.id.btn_cancel);
        moveButton.setOnClickListener((v)-> {
            moveSelected();
        });

        this.deleteButton = findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener((v)-> {
            deleteSelected();
        });

        //Load ad
        this.adView = findViewById(R.id.view_ad);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        // The title can be set before setSupportActionBar because it is stored on the toolbar
        // itself.
        toolbar.setTitle(currentNode.folder.name);
        // The toolbar has to be installed as the action bar before getSupportActionBar() can return it; the back
        // arrow is shown only below the root, where home goes back to the parent screen.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            if (nodePath.size()>0) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            } else {
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
        }

        // Must run after currentNode is resolved, since it reads the child count.
        updateEmptyHint();
        setupRecyclerView();
        // Created before the early returns below, since onResume asks it on every resume
        this.appUpdateManager = AppUpdateManagerFactory.create(this);

        //Check intent data for automatic operations
        if (extras != null) {

            // Start editor (manual crop) activity if necessary
            if (extras.containsKey("node_for_edit")) {

                // The editor is started with request code 160. The return skips the promo, rating
                // and update checks for this launch.
                Intent intent = new Intent(this, ScanEditorActivity.class);
                intent.putExtra("node_for_edit", extras.getInt("node_for_edit"));
                startActivityForResult(intent, 160);

                return;
            }

            // Show premium popup if due
            if (extras.containsKey("app_launch_sub_state")) {
                // Clearing flag 2 and calling markShown before starting the promo screen stops the
                // same launch from also showing the rating dialog, because of the return.
                if (AppGlobals.settings.isPromoDue()) {
                    AppGlobals.settings.flags.setFlag(2, false);
                    AppGlobals.settings.markShown(this);
                    startActivity(new Intent(this, PremiumPromoActivity.class));
                    return;
                }
            }

            // Show rate this app popup if due
            if (extras.containsKey("app_launch_sub_state")) {
                // Runs only when no promo is due. Setting flag 3 first keeps this dialog from
                // being offered again while that flag stays set.
                if (!AppGlobals.settings.isPromoDue() && !AppGlobals.settings.flags.getFlag(3)) {
                    AppGlobals.settings.flags.setFlag(3, true);
                    AppGlobals.settings.markShown(this);
                    new RateAppDialogFragment().show(getSupportFragmentManager(), RateAppDialogFragment.class.getName());
                }
            }
        }

        //Check update
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(TaskExecutors.MAIN_THREAD, this::onUpdateAvailable);
    }

    @Override
    public void onResume() {
        // Called on every resume so a premium change hides the banner, and so a pending
        // interstitial from exportSelected gets loaded.
        loadAds();
        if (adapter != null) {
            // Any edit session is dropped on resume. Finishing the action mode also calls
            // onDestroyActionMode, which redraws the grid.
            adapter.selectionMode = false;
            this.editMode = false;
            if (actionMode != null) {
                actionMode.finish();
            }
            updateToolbarMode();

            // Children are sorted by name in place on the shared node, so items added or moved
            // while another screen was open show up in order.
            Collections.sort(currentNode.children, FolderNode::compareByName);
            adapter.notifyDataSetChanged();
        } else {
            // Covers a resume with no adapter yet. setupRecyclerView creates only the pieces that
            // are still null.
            setupRecyclerView();
        }
        if (!hasStoragePermissions()) {
            // 176 is the request code matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, storagePermissions, 176);
        }

        // Runs on every resume. With availability 3, an immediate update that is already in
        // progress is resumed.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(TaskExecutors.MAIN_THREAD, this::onUpdateDownloaded);

        super.onResume();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Relies on contextPosition being a valid child index when the menu opens.
        menu.setHeaderTitle(currentNode.getChildren().get(contextPosition).getName());
        menu.add(Menu.NONE, 170, 0, R.string.general_rename);
        menu.add(Menu.NONE, 187, 1, R.string.general_move);
        int order = 2;
        // Export is offered only for documents, and order shifts to keep the list packed. A
        // document gets rename 0, move 1, export 2, delete 3, cancel 4; a folder gets delete 2 and
        // cancel 3.
        if ((currentNode.getChildren().get(contextPosition).isDocument())) {
            menu.add(Menu.NONE, 204, order, R.string.general_export);
            order++;
        }
        menu.add(Menu.NONE, 221, order, R.string.general_delete);
        order++;
        menu.add(Menu.NONE, 238, order, R.string.general_cancel);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The ids match those added in onCreateContextMenu. Cancel (238) has no case and just
        // closes the menu through return true.
        switch (item.getItemId()) {
            case 170:
                FolderNode node = currentNode.getChildren().get(contextPosition);
                // Renaming a document passes its first document to the dialog. The new name comes
                // back later through onDialogResult with operation type 1.
                if (node.isDocument())
                    AppUtils.showDocumentDialog(this, node.documents.get(0), this);
                else
                    AppUtils.showFolderDialog(this, node.folder, this);
                break;
            case 221:
                ArrayList<Integer> positions = new ArrayList<>();
                // The one-element list makes onDialogResult take its single-item delete branch.
                positions.add(contextPosition);
                AppUtils.deleteItems(this, positions, this);
                break;
            case 187:
                // Move and export first use the adapter's selected positions, and fall back to
                // contextPosition only when nothing is selected.
                moveSelected();
                break;
            case 204:
                exportSelected();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back leaves edit mode and stays on this folder instead of closing the
        // screen.
        if (this.editMode) {
            this.editMode = false;
            adapter.selectionMode = false;
            adapter.refresh();
            updateToolbarMode();
            adapter.notifyDataSetChanged();
        } else {
            // Skips the lock check on this instance's next onStart.
            skipStartCheck = true;
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Home runs the same back logic and does not return, so it falls through to the checks
        // below and then to super.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        if (id == R.id.menuItem_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        if (id == R.id.menuItem_edit) {
            // The grid switches into selection mode before the action mode starts, so the first
            // redraw already shows selection state.
            editMode = true;
            adapter.refresh();
            updateToolbarMode();
            updateActionButtons();
            adapter.notifyDataSetChanged();
            // Starts the action mode, which calls back into onPrepareActionMode, onCreateActionMode, onActionItemClicked and onDestroyActionMode below.
            startSupportActionMode(this);
            return true;
        }

        if (id == R.id.menuItem_newFolder) {
            AppUtils.showFolderDialog(this, null, this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
    }

    // Load banners and interstitial ads if needed
    public final void loadAds() {

        // Premium hides the banner even if it was loaded earlier in this session.
        if (AppGlobals.settings.isPremium() && adView!=null) {
            adView.setVisibility(View.GONE);
        }

        if (!AppGlobals.settings.isPremium()) {
            if (adPending) {
                // The flag is cleared even when canShowAds is false, so that export's interstitial
                // is dropped, not postponed.
                adPending = false;

                // Load interstitial ad and show right after it loaded
                if (AppGlobals.canShowAds()) {
                    interstitialAd = new InterstitialAd(this);
                    interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    // The interstitial is shown as soon as it loads, and the shared ad counter
                    // restarts at 0 when it does.
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            AppGlobals.adCounter = 0;
                            interstitialAd.show();
                        }
                    });

                    AdRequest adRequest = new AdRequest.Builder().build();

                    interstitialAd.loadAd(adRequest);
                }
            }

            // For non-premium users the banner is made visible and requested again on every call,
            // so on every resume.
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
    }

    // Warn the user if storage access was not granted
    @Override
    public void onRequestPermissionsResult(
    int requestCode, String permissions[], int[] grantResults) {
        // An empty permissions array means the request ended without an answer, so nothing is
        // reported.
        if (permissions.length == 0) {
            return;
        }
        switch (requestCode) {
            case 176:
                // Checks the live permission state again instead of reading grantResults, so the
                // toast appears if either permission is still missing.
                if (!hasStoragePermissions()) {
                    AppUtils.makeToast(this, R.string.app_storage_access_error, Toast.LENGTH_SHORT).show();
                }
            default:
                break;
        }
    }

    // Ask for the unlock code when the activity comes back to the foreground
    @Override
    public void onStart() {
        super.onStart();

        // Skip the lock check once
        if (skipStartCheck) {
            // Clearing the flag means only one onStart is skipped per time it is set.
            skipStartCheck = false;
            return;
        }

        // Check app lock if required
        if (((ScanApp)getApplicationContext()).isInForeground() && AppGlobals.appLocked) {
            Intent intent = new Intent(this, AppLockActivity.class);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, 0);
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, 1);
            startActivity(intent);
        }
    }

    // Clear listener to avoid leaking it when activity stopped
    @Override
    public void onStop() {
        super.onStop();
        // Only an interstitial created by loadAds has a listener to clear.
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
        }
    }

    public final void setupRecyclerView() {

        // Both the adapter and the RecyclerView are built once and then reused, so calling this
        // again only refreshes the toolbar state.
        if (adapter == null) {
            adapter = new NodeAdapter(this, currentNode, this);
        }
        if (recyclerView == null) {
            recyclerView = findViewById(R.id.recyclerView_fm);
            recyclerView.setHasFixedSize(false);

            // Long presses on grid items raise the context menu built in onCreateContextMenu.
            registerForContextMenu(recyclerView);

            // Portrait keeps 3 columns. In landscape the width is turned into roughly 160-per-inch
            // units using xdpi and split into 150-unit columns. Example: 2400 px wide at xdpi 400
            // gives 2400 / 2.5 = 960, then 960 / 150 = 6.4, so 6 columns. A result of 1 or less
            // keeps 3.
            int columnCount = 3;
            DisplayMetrics metrics = AppUtils.getDisplayMetrics(this);
            if (metrics.widthPixels > metrics.heightPixels) {
                double fittingColumns = Math.round(metrics.widthPixels / (metrics.xdpi/160f)) /150d;
                if (fittingColumns > 1) {
                    columnCount = (int) Math.floor(fittingColumns);
                }
            }
            recyclerView.setLayoutManager(new GridLayoutManager(this, columnCount));
            recyclerView.setAdapter(adapter);
        }
        updateToolbarMode();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Uses the same column rule as setupRecyclerView, applied to the new metrics. The layout
        // manager is replaced so the grid re-flows with the new count.
        int columnCount = 3;
        DisplayMetrics metrics = AppUtils.getDisplayMetrics(this);
        if (metrics.widthPixels > metrics.heightPixels) {
            double fittingColumns = Math.round(metrics.widthPixels / (metrics.xdpi/160f)) /150d;
            if (fittingColumns > 1) {
                columnCount = (int) Math.floor(fittingColumns);
            }
        }
        recyclerView.setLayoutManager(new GridLayoutManager(this, columnCount));
        super.onConfigurationChanged(newConfig);
    }

    public final void updateToolbarMode() {

        // Refreshes first, so the adapter state is current before selectionMode is switched.
        this.adapter.refresh();

        if (editMode) {
            // Edit mode hides the empty-state hint even when the folder is empty. Leaving edit
            // mode lets updateEmptyHint decide again.
            newScanButton.setVisibility(View.INVISIBLE);
            editToolbar.setVisibility(View.VISIBLE);

            emptyHintIcon.setVisibility(View.INVISIBLE);
            emptyHintText.setVisibility(View.INVISIBLE);
            emptyHintDescView.setVisibility(View.INVISIBLE);

            adapter.selectionMode = true;
        } else {
            newScanButton.setVisibility(View.VISIBLE);
            editToolbar.setVisibility(View.GONE);

            adapter.selectionMode = false;
            updateEmptyHint();
        }
    }

    // Action mode callback
    @Override
    public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
        actionMode = mode;
        // The action mode shows the current folder's name as its title.
        mode.setTitle(currentNode.getName());

        // Looks up the platform close button by resource name and hides it when found, leaving the
        // inflated cancel item as the way out.
        View closeButton = findViewById(Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android"));
        if (closeButton != null) closeButton.setVisibility(View.GONE);

        return true;
    }

    @Override
    public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
        actionMode = mode;
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_general_text, menu);
        // Reuses a generic one-item menu and relabels its item as cancel.
        menu.findItem(R.id.menuItem).setTitle(R.string.general_cancel);
        return true;
    }

    @Override
    public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuItem:
                // Clears the edit state before finish. finish then triggers onDestroyActionMode,
                // which redraws in normal mode.
                editMode = false;
                actionMode = null;
                mode.finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {

        // Every way of ending the action mode, whether cancel, back or finish() from another
        // method, arrives here and returns the grid to normal mode.
        actionMode = null;

        if (editMode) {
            editMode = false;
        }

        adapter.refresh();
        updateToolbarMode();
        updateActionButtons();
        adapter.notifyDataSetChanged();
    }

    // Callback from the new folder, rename and delete dialogs
    @Override
    public void onDialogResult(Object[] result) {

        try {
            // result[0] carries the operation code as a Byte and result[1] onward carry its data,
            // so fewer than two entries means there is nothing to apply.
            if (result.length == 0) return;
            if (result.length < 2) return;

            // Codes: 0 creates a folder named result[1]; 1 renames the item at contextPosition to
            // result[1]; -1 deletes the child positions in result[1] onward. Any exception while
            // handling this is caught below and ignored, leaving the screen unchanged.
            byte operationType = (byte) result[0];

            //Create new folder
            if (operationType == 0) {
                String newFolderName = (String) result[1];

                // The new folder is created under this screen's folder, and the empty hint is
                // re-evaluated since the folder may have been empty before.
                Folder newFolder = new Folder(newFolderName, this.currentNode.folder);
                currentNode.addFolder(this, newFolder);
                adapter.refresh();
                adapter.notifyDataSetChanged();
                updateEmptyHint();
            }

            //Rename item
            if (operationType == 1) {
                String newFolderName = (String) result[1];
                // The type passed to rename is 0 for a folder and 1 for a document.
                byte type = ((currentNode.getChildren().get(contextPosition)).isFolder()) ? (byte) 0 : (byte) 1;
                currentNode.rename(this, newFolderName, contextPosition, type);
                adapter.refresh();
                adapter.notifyDataSetChanged();
            }

            //Delete items
            if (operationType == -1) {
                ArrayList<Integer> list = new ArrayList<>();
                for (int i = 1; i < result.length; i++) {
                    list.add((int) result[i]);
                }

                if (list.size() > 1) {
                    // When positions arrive in ascending order, reversing makes removal start at
                    // the highest index, so earlier removals do not shift the ones still to come.
                    // Example: [1, 4] becomes [4, 1]; removing 4 first leaves index 1 pointing at
                    // the same child.
                    Collections.reverse(list);

                    for (int i = 0; i < list.size(); i++) {
                        currentNode.removeChild(list.get(i));
                    }

                    adapter.selectionMode = false;
                    this.editMode = false;
                    adapter.refresh();
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    updateActionButtons();
                    updateToolbarMode();
                    adapter.notifyDataSetChanged();
                } else if (list.size() == 1) {
                    // The single-item path also clears that position's selection in the adapter,
                    // and it does not call notifyDataSetChanged itself.
                    currentNode.removeChild(list.get(0));

                    adapter.selectionMode = false;
                    this.editMode = false;
                    adapter.refresh();
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    adapter.clearSelection(list.get(0));
                    updateActionButtons();
                    updateToolbarMode();
                }
            }
        }
        catch (Exception e) {}
    }

    // Check if READ & WRITE EXTERNAL STORAGE permissions was granted
    public final boolean hasStoragePermissions() {
        // Returns at the first permission that is not granted, so true means every listed
        // permission is granted.
        for (String permission : storagePermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // Show update manager and update the app if possible
    public void onUpdateAvailable(AppUpdateInfo appUpdateInfo) {
        // Starts an immediate update only when Play Core reports an update as available (2), this
        // version is at least 5 days stale, and immediate updates are allowed. Request code 1 goes
        // to onActivityResult, which only calls super.
        if (appUpdateInfo.updateAvailability() == 2 && appUpdateInfo.clientVersionStalenessDays() >= 5
        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))) {
            try {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 1);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    public void onUpdateDownloaded(AppUpdateInfo appUpdateInfo) {
        // Called from onResume: availability 3 means an immediate update is already in progress,
        // so its flow is started again.
        if (appUpdateInfo.updateAvailability() == 3) {
            try {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 1);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    // Move selected items to other folder
    public final void moveSelected() {

        ArrayList<FolderNode> movingList = new ArrayList<>();
        ArrayList<Integer> list;

        list = adapter.getSelectedPositions();

        // A non-empty selection takes priority. Otherwise the single item under the context menu
        // is moved.
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                movingList.add(currentNode.getChildren().get(list.get(i)));
            }
        } else {
            movingList.add(currentNode.getChildren().get(contextPosition));
        }

        Intent intent = new Intent(this, MoveItemsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The node list is sent as a Serializable ArrayList extra, with the source folder id so
        // the target screen knows where the items come from.
        intent.putExtra("moving", movingList);
        intent.putExtra("from_id", currentNode.getId());

        // Finishing the action mode here runs onDestroyActionMode, which resets the grid before
        // the move screen opens.
        if (actionMode != null) {
            actionMode.finish();
        }

        startActivity(intent);
    }

    // Delete selected items
    public final void deleteSelected() {
        ArrayList<Integer> list;

        // Positions go straight to the delete dialog. Confirmed positions come back through
        // onDialogResult with operation type -1.
        list = adapter.getSelectedPositions();

        AppUtils.deleteItems(this, list, this);
    }

    // Export selected items
    public final void exportSelected() {
        ArrayList<FolderNode> exportingList = new ArrayList<>();
        ArrayList<Integer> list;

        list = adapter.getSelectedPositions();

        // Folders in the selection are skipped. The context menu path adds its item unchecked,
        // since that menu offers export only for documents.
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                FolderNode node = currentNode.getChildren().get(list.get(i));
                if (!node.isFolder()) exportingList.add(node);
            }
        } else {
            exportingList.add(currentNode.getChildren().get(contextPosition));
        }

        if (exportingList.size() > 0) {
            ExportFragment exportFragment = new ExportFragment(this, exportingList);
            // Sets up one interstitial, which loadAds requests right away, and skips the lock
            // check on the next onStart.
            adPending = true;
            skipStartCheck = true;
            AppGlobals.adCounter++;
            loadAds();
            exportFragment.show(getSupportFragmentManager(), ExportFragment.class.getName());
        }

        // Edit mode ends whether or not anything was exported.
        adapter.selectionMode = false;
        this.editMode = false;
        adapter.refresh();
        if (actionMode != null) {
            actionMode.finish();
        }
        updateActionButtons();
        updateToolbarMode();
        adapter.notifyDataSetChanged();
    }

    // Show/hide ui panel based on number of selected items
    public final void updateActionButtons() {

        int totalAdapterItems = 0;
        // Counts the selected flags; adapter.selected is indexed like the node's children, which
        // the second loop relies on.
        for (int i=0; i<adapter.selected.length; i++) {
            if (adapter.selected[i]) totalAdapterItems++;
        }

        // Any selection enables move and delete. Export stays enabled only when no selected item
        // is a folder. Example: one document plus one folder selected disables export.
        if (totalAdapterItems != 0) {
            moveButton.setEnabled(true);
            moveButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark));
            deleteButton.setEnabled(true);
            deleteButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light));

            totalAdapterItems = 0;
            for (int i=0; i<adapter.selected.length; i++) {
                if (adapter.selected[i] && adapter.node.getChildren().get(i).isFolder()) totalAdapterItems++;
            }

            if (totalAdapterItems==0) {
                exportButton.setEnabled(true);
                exportButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark));
                return;
            }
            exportButton.setEnabled(false);
            exportButton.setTextColor(Color.LTGRAY);
        } else {
            moveButton.setEnabled(false);
            moveButton.setTextColor(Color.LTGRAY);
            deleteButton.setEnabled(false);
            deleteButton.setTextColor(Color.LTGRAY);
            exportButton.setEnabled(false);
            exportButton.setTextColor(Color.LTGRAY);
        }
    }

    public final void updateEmptyHint() {
        if (this.currentNode.getChildCount() == 0) {
            this.emptyHintIcon.setVisibility(View.VISIBLE);
            this.emptyHintText.setVisibility(View.VISIBLE);
            this.emptyHintDescView.setVisibility(View.VISIBLE);

            // The edit item is hidden for an empty folder, since there would be nothing to select.
            if (optionsMenu != null) {
                optionsMenu.findItem(R.id.menuItem_edit).setVisible(false);
            }
        } else {
            this.emptyHintIcon.setVisibility(View.INVISIBLE);
            this.emptyHintText.setVisibility(View.INVISIBLE);
            this.emptyHintDescView.setVisibility(View.INVISIBLE);

            if (optionsMenu != null) {
                optionsMenu.findItem(R.id.menuItem_edit).setVisible(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        this.optionsMenu = menu;

        MenuItem newFolderItem = menu.findItem(R.id.menuItem_newFolder);
        // The new-folder icon is wrapped before tinting, while the settings icon below is tinted
        // as returned.
        Drawable newFolderIcon = AppUtils.wrapDrawable(newFolderItem.getIcon());
        newFolderIcon.setTint(ContextCompat.getColor(this.getApplicationContext(), R.color.color_toolbar_btn_tint));
        newFolderItem.setIcon(newFolderIcon);

        MenuItem editItem = menu.findItem(R.id.menuItem_edit);
        // Applies the same empty-folder rule as updateEmptyHint, because the menu may be created
        // after that method last ran.
        if (currentNode.getChildCount()==0) {
            editItem.setVisible(false);
        } else {
            editItem.setVisible(true);
        }

        MenuItem settingsItem = menu.findItem(R.id.menuItem_settings);
        Drawable settingsIcon = settingsItem.getIcon();
        settingsIcon.setTint(ContextCompat.getColor(this.getApplicationContext(), R.color.color_toolbar_btn_tint));
        settingsItem.setIcon(settingsIcon);

        // Settings are reachable only from the root screen.
        if (nodePath.size()>0) {
            settingsItem.setVisible(false);
        } else {
            settingsItem.setVisible(true);
        }

        return true;
    }
}
