/*
 * Exercises MainActivity, the folder and document browser, under Robolectric with the real
 * database and real page files. reset() sets the shared AppGlobals state before each test: no root
 * node, unlocked, no ad actions, and the last interstitial one full interval in the past. It then
 * calls init. Helpers build folders and one-page documents through FolderNode and Document.save,
 * start activities, lay out RecyclerView cells so they can be clicked, and confirm the latest
 * dialog. Tests check what the screen shows and then what remains after rootNode is cleared and
 * init reads the stored data again.
 */
package com.ellatia.mainscanner.activity.fm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ellatia.mainscanner.R;
import com.ellatia.mainscanner.activity.PremiumPromoActivity;
import com.ellatia.mainscanner.activity.editor.ScanEditorActivity;
import com.ellatia.mainscanner.activity.settings.AppLockActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.data.AppGlobals;
import app.data.db.DatabaseHelper;
import app.model.Document;
import app.model.Folder;
import app.model.FolderNode;
import app.model.ScanPage;
import app.settings.premium.dialog.RateAppDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        AppGlobals.rootNode = null;
        AppGlobals.appLocked = false;
        AppGlobals.adCounter = 0;
        // With the time set one full AD_INTERVAL_MS back, the interval has already passed at the
        // start, so only adCounter decides canShowAds.
        AppGlobals.lastInterstitialTime = System.currentTimeMillis() - AppGlobals.AD_INTERVAL_MS;
        AppGlobals.init(ctx);
    }

    @After
    public void leaveUnlocked() {
        AppGlobals.appLocked = false;
        AppGlobals.adCounter = 0;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    // The clock moves on first: a new folder's id is found by its timestamp
    FolderNode folder(FolderNode parent, String name) {
        idle();
        parent.addFolder(ctx, new Folder(name, parent.folder));
        // The helper relies on addFolder appending the new folder at the end of subFolders; it
        // takes that id and looks up the matching child node.
        return parent.findChild(parent.folder.subFolders.get(parent.folder.subFolders.size() - 1).id, false, true, false);
    }

    // A one-page document whose page is a PNG file
    Document document(FolderNode parent, String name) throws Exception {
        // The nanoTime suffix keeps file names distinct when the same document name is used twice.
        File file = new File(ctx.getFilesDir(), name + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 20x30 bitmap; the tests need only a real page file, not its content.
            Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Document document = new Document(Document.UNSAVED_ID, name, parent.folder.id, 0L,
                new ArrayList<>(Arrays.asList(new ScanPage(file))));
        document.save(ctx, true);
        // The document is also added to the in-memory parent, so the node already shown reflects
        // it without a reload.
        parent.documents.add(document);
        parent.getChildren();
        return document;
    }

    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    // The next activity started, past the permission requests
    static Intent next(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) intent = shadowOf(activity).getNextStartedActivity();
        return intent;
    }

    static ArrayList<String> names(MainActivity activity) {
        ArrayList<String> names = new ArrayList<>();
        // Names are returned in the adapter's order, which is the order shown on screen.
        for (FolderNode node : activity.adapter.node.getChildren()) names.add(node.getName());
        return names;
    }

    static View cell(MainActivity activity, int position) {
        RecyclerView rv = activity.recyclerView;
        // The RecyclerView binds view holders only after a measure and layout, so it is laid out
        // at a fixed 1080x1800; a position that does not fit would have no holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1800);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    // Types the text (if any) into the latest dialog and confirms it
    static void confirm(String text) {
        // This fails with a cast error if the latest dialog is not an androidx AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pass null for dialogs without a text field, such as delete confirmations.
        if (text != null) editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        // A depth-first search that returns the first EditText found, or null when the view tree
        // has none.
        EditText found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = editText(((ViewGroup) view).getChildAt(i));
        return found;
    }

    long count(String table, String column, Object id) {
        // Table and column are joined into the SQL text and come only from the tests; the id is
        // bound as an argument. The query counts matching rows.
        return DatabaseUtils.longForQuery(AppGlobals.database.getReadableDatabase(),
                "SELECT COUNT(*) FROM " + table + " WHERE " + column + "=?", new String[]{String.valueOf(id)});
    }

    @Test
    public void browseListsByNameOpensFoldersAndDocuments() throws Exception {
        FolderNode beta = folder(AppGlobals.rootNode, "beta");
        folder(AppGlobals.rootNode, "Alpha");
        Document doc = document(AppGlobals.rootNode, "charlie");
        MainActivity main = start(new Intent());
        // Items are listed by name, not in the order they were created.
        assertEquals(Arrays.asList("Alpha", "beta", "charlie"), names(main));
        // With items present, the empty hint is hidden.
        assertEquals(View.INVISIBLE, main.emptyHintText.getVisibility());

        cell(main, 1).performClick();
        Intent down = next(main);
        // The path lists folder ids from the root down; here that is beta alone.
        assertEquals(Arrays.asList(beta.getId()), down.getIntegerArrayListExtra("node_path"));
        MainActivity sub = start(down);
        assertSame(beta.folder, sub.currentNode.folder);
        // An empty folder shows the hint.
        assertEquals(View.VISIBLE, sub.emptyHintText.getVisibility());
        sub.onBackPressed();
        assertTrue(sub.isFinishing());

        cell(main, 2).performClick();
        Intent edit = next(main);
        assertEquals(ScanEditorActivity.class.getName(), edit.getComponent().getClassName());
        // A document cell opens the editor with the document id as an int extra.
        assertEquals((int) doc.id, edit.getIntExtra("node_for_edit", -1));
    }

    @Test
    public void stalePathStopsAtDeepestReachableFolder() {
        FolderNode outer = folder(AppGlobals.rootNode, "outer");
        FolderNode inner = folder(outer, "inner");
        Intent intent = new Intent().putIntegerArrayListExtra("node_path",
                new ArrayList<>(Arrays.asList(outer.getId(), 999, inner.getId()))).putExtra("node_id", 998);
        assertSame(inner.folder, start(intent).currentNode.folder);
    }

    @Test
    public void loadingTheFolderTreeClosesItsCursors() {
        folder(folder(AppGlobals.rootNode, "outer"), "inner");
        ArrayList<Cursor> cursors = new ArrayList<>();
        // Each cursor getFolders hands out is recorded, so the test can check that loading the
        // tree closed every one.
        AppGlobals.database = new DatabaseHelper(ctx) {
            @Override
            public Cursor getFolders(Integer parentId) {
                cursors.add(super.getFolders(parentId));
                return cursors.get(cursors.size() - 1);
            }
        };
        // Clearing the root makes getRootFolder load the whole tree again through the wrapped
        // helper.
        AppGlobals.rootNode = null;
        Folder.getRootFolder(ctx);
        assertEquals(4, cursors.size());
        for (Cursor cursor : cursors) assertTrue(cursor.isClosed());
    }

    @Test
    public void newFolderAndRenameAreStored() {
        MainActivity main = start(new Intent());
        shadowOf(main).clickMenuItem(R.id.menuItem_newFolder);
        confirm("zeta");
        shadowOf(main).clickMenuItem(R.id.menuItem_newFolder);
        confirm("Eta");
        // Eta was created after zeta but is listed first by name.
        assertEquals(Arrays.asList("Eta", "zeta"), names(main));
        assertEquals(View.INVISIBLE, main.emptyHintText.getVisibility());

        // The long press records which item the context menu acts on.
        cell(main, 1).performLongClick();
        assertEquals(1, main.contextPosition);
        main.onContextItemSelected(new RoboMenuItem(170));
        confirm("Beta");
        main.onContextItemSelected(new RoboMenuItem(170));
        confirm("");  // an empty name keeps the old one
        assertEquals(Arrays.asList("Beta", "Eta"), names(main));

        // A fresh init from storage must show the same names, so the renames were stored.
        AppGlobals.rootNode = null;
        AppGlobals.init(ctx);
        assertEquals(Arrays.asList("Beta", "Eta"), names(start(new Intent())));
    }

    @Test
    public void deleteFolderTakesItsRowsAndFiles() throws Exception {
        FolderNode box = folder(AppGlobals.rootNode, "box");
        FolderNode inner = folder(box, "inner");
        Document outerDoc = document(box, "outer doc");
        Document innerDoc = document(inner, "inner doc");
        MainActivity main = start(new Intent());

        // Position 0 is box, the only item at the root.
        main.contextPosition = 0;
        main.onContextItemSelected(new RoboMenuItem(221));
        confirm(null);
        assertEquals(0, main.adapter.getItemCount());
        assertEquals(View.VISIBLE, main.emptyHintText.getVisibility());
        // Deleting box must also remove the documents in its subfolder: their page files, their
        // scans rows and their images rows.
        for (Document doc : Arrays.asList(outerDoc, innerDoc)) {
            assertFalse(doc.pages.get(0).file.exists());
            assertEquals(0, count("scans", "Z_PK", doc.id));
            assertEquals(0, count("images", "scan_id", doc.id));
        }
        // Both folder rows are gone, the nested one included.
        assertEquals(0, count("folders", "Z_PK", inner.getId()) + count("folders", "Z_PK", box.getId()));
    }

    @Test
    public void editModeSelectsWithCheckBoxAndButtonsFollow() throws Exception {
        folder(AppGlobals.rootNode, "a folder");
        document(AppGlobals.rootNode, "b doc");
        MainActivity main = start(new Intent());
        shadowOf(main).clickMenuItem(R.id.menuItem_edit);
        idle();
        assertNotNull(main.actionMode);
        assertEquals(View.VISIBLE, main.editToolbar.getVisibility());
        // The edit-mode bar covers the toolbar
        int[] bar = new int[2], toolbar = new int[2];
        main.findViewById(androidx.appcompat.R.id.action_mode_bar).getLocationOnScreen(bar);
        main.findViewById(R.id.toolbar).getLocationOnScreen(toolbar);
        assertArrayEquals(toolbar, bar);
        // With nothing selected, every action button is off.
        assertFalse(main.deleteButton.isEnabled() || main.moveButton.isEnabled() || main.exportButton.isEnabled());

        cell(main, 1).performClick();
        // Two idles of 500 ms each let the check box animation finish before its state is read.
        idle();
        idle();
        RecyclerView.ViewHolder holder = main.recyclerView.findViewHolderForAdapterPosition(1);
        com.ellatia.mainscanner.util.checkbox.CircleCheckBox box = holder.itemView.findViewById(R.id.checkBox_node);
        // Position 1 is the document, since "a folder" sorts before "b doc".
        assertTrue(box.checked && !box.animating);
        assertTrue(main.deleteButton.isEnabled() && main.moveButton.isEnabled() && main.exportButton.isEnabled());
        cell(main, 0).performClick();
        // Once the folder is also selected, export turns off while delete stays on.
        assertFalse(main.exportButton.isEnabled());
        assertTrue(main.deleteButton.isEnabled());

        main.deleteButton.performClick();
        confirm(null);
        assertEquals(0, main.adapter.getItemCount());
        // Deleting everything ends the selection mode.
        assertNull(main.actionMode);
    }

    @Test
    public void moveTakesDocumentAndFolderToAnotherFolder() throws Exception {
        FolderNode dest = folder(AppGlobals.rootNode, "dest");
        FolderNode src = folder(AppGlobals.rootNode, "src");
        Document doc = document(AppGlobals.rootNode, "doc");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        moveToDest(controller, 1, 3);  // "doc": every folder may take it
        moveToDest(controller, 1, 2);  // "src", now second: not into itself
        assertEquals(Arrays.asList("dest"), names(main));
        // The document's own parentId is updated in memory, not only in storage.
        assertEquals(dest.folder.id, doc.parentId);
        AppGlobals.rootNode = null;
        AppGlobals.init(ctx);
        FolderNode reloaded = AppGlobals.rootNode.findChild(dest.getId(), true, true, false);
        // After a reload, dest holds both items, doc first and then src.
        assertEquals(doc.id, reloaded.getChildren().get(0).getId());
        assertEquals(src.getId(), reloaded.getChildren().get(1).getId());
    }

    // Moves the item at the position through the context menu into "dest", offered among so many folders
    static void moveToDest(ActivityController<MainActivity> controller, int position, int folders) {
        MainActivity main = controller.get();
        main.contextPosition = position;
        main.onContextItemSelected(new RoboMenuItem(187));
        Intent intent = next(main);
        // The move screen is started from the intent the browser sent, and its list of targets is
        // checked.
        MoveItemsActivity move = Robolectric.buildActivity(MoveItemsActivity.class, intent).setup().get();
        assertEquals(folders, move.targets.size());
        ListView list = move.findViewById(R.id.listView_folders);
        list.performItemClick(null, 1, 0);  // the root comes first, then its folders by name
        assertTrue(move.isFinishing());
        // The browser is paused and resumed, as when it comes back from the move screen, before
        // the next step.
        controller.pause().resume();
    }

    @Test
    public void launchShowsPromoWhenDueElseRatingOnce() {
        Intent launch = new Intent().putExtra("app_launch_sub_state", true);
        MainActivity first = start(launch);
        // The first launch with app_launch_sub_state opens the premium promo.
        assertEquals(PremiumPromoActivity.class.getName(), next(first).getComponent().getClassName());

        PremiumPromoActivity promo = Robolectric.buildActivity(PremiumPromoActivity.class).setup().get();
        idle();
        ((DialogFragment) promo.getSupportFragmentManager().getFragments().get(0)).dismiss();
        idle();
        assertTrue(promo.isFinishing());

        for (int launchNo = 2; launchNo <= 3; launchNo++) {
            AppGlobals.rootNode = null;  // a new start reads the stored settings
            AppGlobals.init(ctx);
            MainActivity main = start(launch);
            assertNull(next(main));
            Object rating = main.getSupportFragmentManager().findFragmentByTag(RateAppDialogFragment.class.getName());
            // Later launches show no promo; the rating dialog appears on the second launch only.
            assertEquals(launchNo == 2, rating != null);
        }
    }

    @Test
    public void adsUpdatePermissionAndLockRunThroughStandIns() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        // Without premium, the ad view is visible.
        assertEquals(View.VISIBLE, main.adView.getVisibility());
        assertEquals(176, shadowOf(main).getLastRequestedPermission().requestCode);
        assertNull(next(main));  // no update available

        // With an ad pending and one counted action, loadAds must produce an interstitial.
        main.adPending = true;
        AppGlobals.adCounter = 1;
        main.loadAds();
        assertNotNull(main.interstitialAd);

        AppGlobals.settings.flags.setFlag(1, true);  // a PIN is set
        // Stopping with the flag on locks the app; coming back then opens AppLockActivity.
        controller.pause().stop();
        assertTrue(AppGlobals.appLocked);
        controller.restart().resume();
        assertEquals(AppLockActivity.class.getName(), next(main).getComponent().getClassName());

        AppGlobals.settings.setPremium(true);
        // Premium ends 86400000 ms (one day) from now, so it is active, and the ad view hides on
        // the next resume.
        AppGlobals.settings.setExpirationDate(new java.util.Date(System.currentTimeMillis() + 86400000L));
        controller.pause().resume();
        assertEquals(View.GONE, main.adView.getVisibility());
    }

    @Test
    public void interstitialsWaitForAnActionAndTheInterval() {
        // After reset(), the interval has passed but no action has been counted. One action is
        // enough to allow an interstitial, and a new interstitial time blocks it again.
        assertFalse(AppGlobals.canShowAds());
        AppGlobals.adCounter = 1;
        assertTrue(AppGlobals.canShowAds());
        AppGlobals.lastInterstitialTime = System.currentTimeMillis();
        assertFalse(AppGlobals.canShowAds());
    }
}
