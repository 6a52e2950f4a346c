/*
 * Robolectric tests of the scan editor, run against documents that each test stores on disk. They
 * cover paging, reordering and deleting pages, renaming, adjustments and OCR. The document()
 * helpers write one PNG per page into a folder "Work" and save the document. They then clear
 * AppGlobals.rootNode, so the editor and any reopening load everything back from storage. Work
 * posted to the main looper runs only when idle() advances its clock, so each user action here is
 * followed by an idle. The helpers press(), shown() and label() act on the editor's thumbnail
 * list, pager and position text as a user would see them.
 */
package com.ellatia.mainscanner.activity.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ellatia.mainscanner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import app.data.AppGlobals;
import app.model.Document;
import app.model.Folder;
import app.model.FolderNode;
import app.model.ScanPage;
import app.ui.fragments.PremiumPromoFragment;
import app.util.AppUtils;
import scanner.app.base.ui.editor.adapters.FullSizeAdapter;

@RunWith(RobolectricTestRunner.class)
public class ScanEditorTest {
    /**
     * Robolectric's application context, used for file paths, storage and string lookups.
     */
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set by document(); the deletion test uses its id to find the folder's node afterwards.
     */
    Folder folder;

    @Before
    public void reset() {
        // Cleared so that AppGlobals.init in document() builds a fresh tree for each test.
        AppGlobals.rootNode = null;
    }

    // Stores a document in a folder "Work" with a 120x80 page a bitmap; the editor loads it afresh
    Document document(Bitmap... bitmaps) throws Exception {
        // The tree must exist before the new folder can be hung under its root.
        AppGlobals.init(ctx);
        folder = new Folder("Work", AppGlobals.rootNode.folder);
        AppGlobals.rootNode.addFolder(ctx, folder);
        ArrayList<ScanPage> pages = new ArrayList<>();
        File dir = new File(ctx.getFilesDir(), "scans");
        // The return value is ignored, so a directory left from an earlier call does no harm.
        dir.mkdirs();
        for (int i = 0; i < bitmaps.length; i++) {
            File file = new File(dir, "page" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmaps[i].compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            pages.add(new ScanPage(file));
        }
        Document doc = new Document(Document.UNSAVED_ID, "Receipt", folder.id, AppUtils.now(), pages);
        doc.save(ctx, true);
        // Dropping the tree makes the editor load the saved document from storage rather than
        // reuse the objects built here.
        AppGlobals.rootNode = null;
        return doc;
    }

    /**
     * Int arguments pick this overload. Each page gets its colour in its right two thirds, so a
     * pixel at x=100 reads the colour and not the black band.
     */
    Document document(int... colors) throws Exception {
        Bitmap[] bitmaps = new Bitmap[colors.length];
        for (int i = 0; i < colors.length; i++) {
            bitmaps[i] = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
            bitmaps[i].eraseColor(colors[i]);
            // The left third black shows which way the page turns
            for (int x = 0; x < 40; x++) for (int y = 0; y < 80; y++) bitmaps[i].setPixel(x, y, Color.BLACK);
        }
        return document(bitmaps);
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Lets posted work after creation run, such as page loading, before the test inspects the
        // activity.
        idle(100);
        return activity;
    }

    static void idle(long ms) {
        // idleFor moves the paused main looper's clock forward and runs every task that falls due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    ScanEditorActivity editor(Document doc) {
        return start(ScanEditorActivity.class, new Intent().putExtra("node_for_edit", (int) doc.id));
    }

    // The bitmap on the pager's current page
    static Bitmap shown(ScanEditorActivity editor) {
        // The pager's first child is cast to the RecyclerView that holds its pages. The holder is
        // null if the current page has not been laid out yet.
        RecyclerView pages = (RecyclerView) editor.fullSizePager.getChildAt(0);
        FullSizeAdapter.PageHolder holder = (FullSizeAdapter.PageHolder)
                pages.findViewHolderForAdapterPosition(editor.fullSizePager.getCurrentItem());
        return ((BitmapDrawable) holder.pageView.getDrawable()).getBitmap();
    }

    static String label(ScanEditorActivity editor) {
        return editor.positionText.getText().toString();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, and meta state is 0; the event is dispatched
        // straight to the list.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    // Holds a thumbnail pressed, drags it by dx, and lets go
    static void press(ScanEditorActivity editor, int position, float dx) {
        View item = editor.thumbnailList.findViewHolderForAdapterPosition(position).itemView;
        // getLeft and getTop are relative to the list, so this is the item's centre in the list's
        // own coordinates.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        touch(editor.thumbnailList, MotionEvent.ACTION_DOWN, x, y);
        // A full second held still outlasts the long-press timeout, so the hold counts as a long
        // press. With dx of 0 it stays one and opens the delete dialog.
        idle(1000);
        // Four equal moves: for dx 150 the finger passes 37.5, 75, 112.5 and 150 pixels along.
        for (int step = 1; step <= 4; step++) {
            touch(editor.thumbnailList, MotionEvent.ACTION_MOVE, x + dx * step / 4, y);
            idle(20);
        }
        touch(editor.thumbnailList, MotionEvent.ACTION_UP, x + dx, y);
        idle(1000);
    }

    static AlertDialog dialog() {
        // getLatestDialog gives null when no dialog has been shown, and the check below would then
        // fail.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void thumbnailsPagerAndLabelStayInStepAndADragReorders() throws Exception {
        Document doc = document(Color.RED, Color.GREEN, Color.BLUE);
        ScanEditorActivity editor = editor(doc);
        assertEquals("Page 1 of 3", label(editor));
        // The thumbnail adapter holds one more item than the three pages.
        assertEquals(4, editor.thumbnailList.getAdapter().getItemCount());
        assertEquals(Color.RED, shown(editor).getPixel(100, 40));

        // A swipe to the next page
        editor.fullSizePager.beginFakeDrag();
        // Dragging left by 60% of the width, past half a page, settles on the next page.
        editor.fullSizePager.fakeDragBy(-editor.fullSizePager.getWidth() * 0.6f);
        editor.fullSizePager.endFakeDrag();
        idle(1000);
        assertEquals(1, editor.currentPage);
        assertEquals(1, editor.thumbnailAdapter.currentPosition);
        assertEquals("Page 2 of 3", label(editor));
        assertEquals(Color.GREEN, shown(editor).getPixel(100, 40));

        // A thumbnail click turns the pager
        editor.thumbnailList.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle(1000);
        assertEquals(2, editor.fullSizePager.getCurrentItem());
        assertEquals("Page 3 of 3", label(editor));
        assertEquals(Color.BLUE, shown(editor).getPixel(100, 40));

        // Drag the first page past the second: the new order is shown and stored
        View first = editor.thumbnailList.findViewHolderForAdapterPosition(0).itemView;
        // Moving one and a half item widths carries the first thumbnail past the second, so red,
        // green, blue becomes green, red, blue.
        press(editor, 0, first.getWidth() * 1.5f);
        assertEquals(Color.GREEN, editor.scanNode.getPage(0).getBitmap(false).getPixel(100, 40));
        assertEquals(Color.RED, editor.scanNode.getPage(1).getBitmap(false).getPixel(100, 40));
        // A hold followed by movement reorders and asks nothing, unlike a hold that stays still.
        assertNull(ShadowDialog.getLatestDialog());
        editor.thumbnailList.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(1000);
        assertEquals(Color.GREEN, shown(editor).getPixel(100, 40));
        AppGlobals.rootNode = null;
        // With the tree cleared, the reopened editor reads the order back from storage.
        assertEquals(Color.GREEN, editor(doc).scanNode.getPage(0).getBitmap(false).getPixel(100, 40));
    }

    @Test
    public void longPressDeletesAPageAndTheLastDeletesTheDocument() throws Exception {
        Document doc = document(Color.RED, Color.GREEN, Color.BLUE);
        ScanEditorActivity editor = editor(doc);
        // Kept before the deletion, so the test can check that the page's file goes from disk.
        File lastFile = editor.scanNode.getPage(2).file;
        // The selected last page goes: the selection moves back by one
        editor.thumbnailList.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle(1000);
        press(editor, 2, 0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertFalse(lastFile.exists());
        // Deleting selected index 2 of three leaves index 1, the new last page.
        assertEquals(1, editor.thumbnailAdapter.currentPosition);
        assertEquals("Page 2 of 2", label(editor));
        assertEquals(Color.GREEN, shown(editor).getPixel(100, 40));

        // Two pages are left, red and green; deleting index 0 twice removes both.
        for (int i = 0; i < 2; i++) {
            press(editor, 0, 0);
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(1000);
        }
        assertEquals(0, editor.scanNode.getPageCount());
        // Waits at most about 100 rounds, sleeping and idling, so that work finished off the main
        // thread can post its result there.
        for (int i = 0; i < 100 && !editor.isFinishing(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        // Back to the folder, which no longer holds the document, in the tree and stored
        assertTrue(editor.isFinishing());
        FolderNode work = AppGlobals.rootNode.findChild(folder.id, true, true, false);
        assertEquals(0, work.getChildren().size());
        AppGlobals.rootNode = null;
        // Rebuilding the tree from storage shows whether the document's removal was also saved.
        AppGlobals.init(ctx);
        assertNull(AppGlobals.rootNode.findChild(doc.id, true, false, true));
    }

    @Test
    public void leavingWhileTheLastPageIsDeletedStillClosesTheEditor() throws Exception {
        ActivityController<ScanEditorActivity> controller = Robolectric.buildActivity(ScanEditorActivity.class,
                new Intent().putExtra("node_for_edit", (int) document(Color.RED).id)).setup();
        idle(100);
        // The confirmed deletion, then the user leaves before its end reaches the main thread
        controller.get().deletePage(0, null, 0);
        // Pausing and stopping before the loop means the deletion's result arrives while the
        // editor is stopped.
        controller.pause().stop();
        for (int i = 0; i < 100 && !controller.get().isFinishing(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void renameFromTheToolbarIsStoredAndAnEmptyNameKeepsTheOld() throws Exception {
        Document doc = document(Color.RED);
        ScanEditorActivity editor = editor(doc);
        assertEquals("Receipt", editor.toolbar.getTitle().toString());
        // The first pass renames; the second enters an empty name, and the title must still read
        // the first name.
        for (String name : new String[] {"Taxes 2024", ""}) {
            editor.toolbar.performClick();
            AlertDialog dialog = dialog();
            // The dialog's custom view container holds the input field as its first child.
            EditText input = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
            input.setText(name);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100);
            assertEquals("Taxes 2024", editor.toolbar.getTitle().toString());
        }
        AppGlobals.rootNode = null;
        assertEquals("Taxes 2024", editor(doc).scanNode.name);
    }

    @Test
    public void anAdjustmentShowsOnThePageAndSurvivesReopening() throws Exception {
        Document doc = document(Color.RED, Color.GREEN);
        ScanEditorActivity editor = editor(doc);
        editor.findViewById(R.id.layout_adjustments).performClick();
        // Robolectric only records the request, so the test starts AdjustmentsActivity itself from
        // the captured intent.
        Intent intent = shadowOf(editor).getNextStartedActivity();
        AdjustmentsActivity adjust = start(AdjustmentsActivity.class, intent);

        // Left from upright is three quarters right; twice right is a half turn
        adjust.findViewById(R.id.btn_rotate_left).performClick();
        assertEquals(270, adjust.scanPage.imageInfo.rotation);
        // From 270, two quarter turns right give 0, then 90.
        adjust.findViewById(R.id.btn_rotate_right).performClick();
        adjust.findViewById(R.id.btn_rotate_right).performClick();
        shadowOf(adjust).clickMenuItem(R.id.menuItem_adjust_save);
        assertEquals(Activity.RESULT_OK, shadowOf(adjust).getResultCode());
        // The result is handed back to the editor with the same intent that made the request.
        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, shadowOf(adjust).getResultIntent());
        idle(1000);
        // Turned a quarter right: the black third is now on top
        Bitmap page = shown(editor);
        // A 120x80 page turned a quarter right is 80 wide and 120 tall. The black columns x<40
        // become rows y<40, so (40,10) is black and (40,110) is red.
        assertEquals(80, page.getWidth());
        assertEquals(Color.BLACK, page.getPixel(40, 10));
        assertEquals(Color.RED, page.getPixel(40, 110));

        AppGlobals.rootNode = null;
        page = shown(editor(doc));
        assertEquals(Color.BLACK, page.getPixel(40, 10));
    }

    @Test
    public void adjustmentsBackLeavesThePageAsItWas() throws Exception {
        Document doc = document(Color.RED);
        ScanEditorActivity editor = editor(doc);
        editor.findViewById(R.id.layout_adjustments).performClick();
        AdjustmentsActivity adjust = start(AdjustmentsActivity.class, shadowOf(editor).getNextStartedActivity());
        adjust.findViewById(R.id.btn_rotate_right).performClick();
        // Going back cancels, so the rotation stays 0 both in memory and after reopening from
        // storage.
        adjust.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(adjust).getResultCode());
        assertEquals(0, editor.scanNode.getPage(0).imageInfo.rotation);
        AppGlobals.rootNode = null;
        assertEquals(0, editor(doc).scanNode.getPage(0).imageInfo.rotation);
    }

    // A white page with the words printed big in black
    static Bitmap printed(String words) {
        Bitmap bitmap = Bitmap.createBitmap(900, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(72);
        // Black text 72 pixels high, its baseline at y=130 and starting 40 pixels in from the
        // left, on a 900x200 white page.
        new Canvas(bitmap).drawText(words, 40, 130, paint);
        return bitmap;
    }

    static String recognised(ScanEditorActivity editor) throws Exception {
        editor.findViewById(R.id.layout_ocr).performClick();
        OCRRecognizerActivity ocr = start(OCRRecognizerActivity.class, shadowOf(editor).getNextStartedActivity());
        // Waits up to a minute for the recognizer to end. If it runs longer, the progress bar
        // check below fails.
        ocr.recognizer.join(60000);
        idle(100);
        // A hidden progress bar shows the result has been posted to the view.
        assertEquals(View.GONE, ocr.progressBar.getVisibility());
        return ocr.textView.getText().toString();
    }

    @Test
    public void ocrIsPremiumOnlyAndShowsThePrintedWords() throws Exception {
        // The second page, printed with no words, is plain white.
        Document doc = document(printed("HELLO SCANNER"), printed(""));
        ScanEditorActivity editor = editor(doc);
        // Not premium: the promo instead
        editor.findViewById(R.id.layout_ocr).performClick();
        idle(100);
        // The promo is looked up by its class name, the tag it is shown under.
        assertTrue(editor.getSupportFragmentManager()
                .findFragmentByTag(PremiumPromoFragment.class.getName()) instanceof PremiumPromoFragment);
        assertNull(shadowOf(editor).getNextStartedActivity());
        editor.dismissDialogs();

        AppGlobals.settings.setPremium(true);
        // Premium is made to run out a day (86,400,000 ms) from now.
        AppGlobals.settings.setExpirationDate(new Date(System.currentTimeMillis() + 86400000L));
        assertEquals("HELLO SCANNER", recognised(editor));
        // A page without words says so
        editor.thumbnailList.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(1000);
        assertEquals(ctx.getString(R.string.ocr_no_text), recognised(editor));
    }
}
