/*
 * Drives the document editor, the markup screen and the signature screens the way a user would,
 * under Robolectric. Results are checked on rendered page bitmaps and on what is stored. editor()
 * writes a white 600x400 PNG, saves a one-page document around it and opens ScanEditorActivity on
 * that document. reopen() clears the shared AppGlobals.rootNode before every start, and the tests
 * use it to check what survived a save. dragOnPage converts page pixels into view pixels, and drag
 * turns them into touch events. idle runs the main looper's pending work before each assertion.
 */
package com.ellatia.mainscanner.activity.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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

import app.data.AppGlobals;
import app.model.Document;
import app.model.ScanPage;
import app.ui.fragments.SignatureDialogFragment;
import app.util.AppUtils;
import image.edit.widget.ImageEditorView;
import scanner.app.base.model.signature.SignatureData;

/**
 * Markup and signature, run from the document editor as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureMarkupTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set by editor(); reopen() and the tests read its id after the save.
     */
    Document doc;

    @Before
    public void reset() {
        // The root node is static, so a tree left by an earlier test would otherwise leak into
        // this one.
        AppGlobals.rootNode = null;
    }

    // Stores a document with one white 600x400 page, and opens it in the editor
    ScanEditorActivity editor() throws Exception {
        AppGlobals.init(ctx);
        File dir = new File(ctx.getFilesDir(), "scans");
        // mkdirs returns false when the folder already exists; the result is ignored because only
        // the folder's presence matters to the FileOutputStream below.
        dir.mkdirs();
        File file = new File(dir, "page.png");
        Bitmap white = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        // The page is pure white (red 255), so any pixel with red below 100 that inked() finds
        // later must come from ink.
        white.eraseColor(Color.WHITE);
        // The stream is closed before ScanPage and the save read the file, so the PNG is complete
        // on disk.
        try (FileOutputStream out = new FileOutputStream(file)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<ScanPage> pages = new ArrayList<>();
        pages.add(new ScanPage(file));
        doc = new Document(Document.UNSAVED_ID, "Contract", 0, AppUtils.now(), pages);
        doc.save(ctx, true);
        AppGlobals.rootNode = null;
        return reopen();
    }

    ScanEditorActivity reopen() {
        AppGlobals.rootNode = null;
        // The editor receives the document id as an int extra; the (int) cast assumes the saved id
        // fits in an int.
        return start(ScanEditorActivity.class, new Intent().putExtra("node_for_edit", (int) doc.id));
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume; idle() then runs whatever
        // those steps posted to the main looper.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Advances the paused main looper's clock by 500 ms, running every task due in that
        // window, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    // A finger drag through the points (x0, y0, x1, y1, ...) in the view's pixels
    static void drag(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        // The loop makes xy.length/2 + 1 events. For example, with four values (two points), i=0
        // sends DOWN at (x0,y0), i=2 sends MOVE at (x1,y1) and i=4 sends UP; event times are t,
        // t+40 and t+80 ms.
        for (int i = 0; i <= xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < xy.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            // The final UP pass has i == xy.length, so p is clamped to the last pair and the
            // finger lifts where it last moved.
            int p = Math.min(i, xy.length - 2);
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, xy[p], xy[p + 1], 0));
        }
        idle();
    }

    // A drag over the editor view given in page pixels
    public static void dragOnPage(ImageEditorView view, float... xy) {
        float[] v = new float[xy.length];
        for (int i = 0; i < xy.length; i++) {
            // Page to view is page * fitScale plus the offset; even indices are x and take
            // offsetX, odd ones take offsetY. For example, fitScale 0.5 and offsetX 20 turn page x
            // = 100 into view x = 70.
            v[i] = xy[i] * view.fitScale + (i % 2 == 0 ? view.offsetX : view.offsetY);
        }
        drag(view, v);
    }

    static Bitmap rendered(ScanEditorActivity editor) {
        return editor.scanNode.getPage(0).render(false, true, true, true, false);
    }

    // Whether some pixel of the rect is dark
    public static boolean inked(Bitmap page, int left, int top, int right, int bottom) {
        // Scans the half-open rect [left,right) x [top,bottom) and stops at the first dark pixel.
        // An empty rect returns false, and pure red ink (red above 200) does not count as dark.
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (Color.red(page.getPixel(x, y)) < 100) return true;
        return false;
    }

    @Test
    public void aMarkupStrokeShowsOnTheRenderedPage() throws Exception {
        ScanEditorActivity editor = editor();
        // The markup button starts MarkupActivity, whose intent is then taken from the editor's
        // shadow and started by hand.
        editor.findViewById(R.id.layout_markup).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        MarkupActivity markup = start(MarkupActivity.class, intent);
        // A horizontal stroke along page row y=200, from x=100 to x=500.
        dragOnPage(markup.editorView, 100, 200, 200, 200, 300, 200, 500, 200);
        shadowOf(markup).clickMenuItem(R.id.menuItem);
        assertEquals(Activity.RESULT_OK, shadowOf(markup).getResultCode());
        // Robolectric does not pass the result back by itself, so the editor receives it here.
        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, null);

        // After a reload, the pixel at (300,200) lies on the stroke and must be strongly red (red
        // above 200, green below 60).
        int stroke = reopen().scanNode.getPage(0).render(false, true, true, true, false).getPixel(300, 200);
        assertTrue(Color.red(stroke) > 200 && Color.green(stroke) < 60);
        // A pixel 100 rows below the stroke must stay white, so the ink did not spread beyond the
        // stroke.
        assertEquals(Color.WHITE, rendered(reopen()).getPixel(300, 300));
    }

    // Signs in the dialog that the sign button opens, and accepts
    public static SignEditorActivity signNew(ScanEditorActivity editor) {
        // The sign button opens the signature dialog held in editor.signDialog; idle lets it show
        // before its views are read.
        editor.findViewById(R.id.layout_sign).performClick();
        idle();
        View pad = editor.signDialog.signPad;
        // Accept waits for a stroke
        assertEquals(View.GONE, editor.signDialog.acceptButton.getVisibility());
        float w = pad.getWidth(), h = pad.getHeight();
        // A horizontal stroke across the middle of the pad, from 20% to 80% of its width.
        drag(pad, w * .2f, h / 2, w * .3f, h / 2, w * .4f, h / 2, w * .5f, h / 2, w * .6f, h / 2, w * .8f, h / 2);
        assertEquals(View.VISIBLE, editor.signDialog.acceptButton.getVisibility());
        editor.signDialog.acceptButton.performClick();
        idle();
        // Accepting starts SignEditorActivity, marked as a new signature through the is_new extra.
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("is_new", false));
        return start(SignEditorActivity.class, intent);
    }

    @Test
    public void aSignatureDrawnInTheDialogIsPlacedTurnedMovedAndSaved() throws Exception {
        SignEditorActivity sign = signNew(editor());
        ImageEditorView view = (ImageEditorView) sign.overlay.editor;
        // Placed on the page's top left corner as a square of its shorter side
        assertEquals(new Rect(0, 0, 400, 400), sign.overlay.bounds);
        // Placing the signature alone does not count as an edit.
        assertFalse(sign.isEdited);

        // The handle right of the frame turns it a quarter, then a drag moves it right by 200
        float handleX = 400 + 27 * view.getUnitSize();
        // The frame's center is (200,200), and d = handleX - 200. The drag starts at offset (d,0),
        // passes (0.7d,0.7d), about 45 degrees, and ends at (0,d) straight below the center. On
        // screen, where y grows downward, that is a clockwise quarter turn.
        dragOnPage(view, handleX, 200, 200 + (handleX - 200) * .7f, 200 + (handleX - 200) * .7f, 200, handleX);
        // The angle is allowed 1 degree of error.
        assertEquals(90, sign.overlay.rotationDegrees, 1);
        // The drag starts inside the frame at (200,150) and ends 200 pixels to the right.
        dragOnPage(view, 200, 150, 250, 150, 350, 150, 400, 150);
        assertTrue(sign.isEdited);
        shadowOf(sign).clickMenuItem(R.id.menuItem);
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());

        SignatureData saved = reopen().scanNode.getPage(0).signature;
        // Moved by 200, the square now reaches the page's right edge at x=600.
        assertEquals(new Rect(200, 0, 600, 400), saved.bounds);
        assertEquals(90, saved.rotation, 1);
        // The stroke, drawn across, now stands upright in the moved square
        Bitmap page = rendered(reopen());
        // The turned stroke runs down the square's center column, x = 200 + 200 = 400, so a thin
        // band around x=400 must hold ink.
        assertTrue(inked(page, 395, 100, 405, 140));
        // The left part of the moved square is clean, so the stroke no longer lies across.
        assertFalse(inked(page, 200, 0, 380, 400));
        // Nothing remains where the square was before the move.
        assertFalse(inked(page, 0, 0, 200, 400));
    }

    @Test
    public void theSignatureDialogComesBackFromTheSavedStateAndReportsToTheEditor() throws Exception {
        editor();
        Intent intent = new Intent().putExtra("node_for_edit", (int) doc.id);
        ActivityController<ScanEditorActivity> controller = Robolectric.buildActivity(ScanEditorActivity.class, intent).setup();
        // This opens the signature dialog fragment before the activity is torn down.
        controller.get().findViewById(R.id.layout_sign).performClick();
        idle();
        // The state is saved before the stop, as on Android before 9
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        // Recreating from the bundle must let the fragment manager restore the dialog under its
        // class-name tag.
        ScanEditorActivity recreated = Robolectric.buildActivity(ScanEditorActivity.class, intent).setup(state).get();
        idle();
        SignatureDialogFragment dialog = (SignatureDialogFragment) recreated.getSupportFragmentManager()
                .findFragmentByTag(SignatureDialogFragment.class.getName());
        // The size must come back from the saved state; it equals the shorter side of the 600x400
        // page.
        assertEquals(400, dialog.size);
        // Cancel on the restored dialog must reach the recreated editor and leave the page without
        // a signature.
        dialog.getView().findViewById(R.id.btn_cancel).performClick();
        idle();
        assertNull(recreated.scanNode.getPage(0).signature);
    }

    // A page that already has a signature: a stroke across a 200x200 square at (100,100)
    ScanEditorActivity signed() throws Exception {
        ScanEditorActivity editor = editor();
        ScanPage page = editor.scanNode.getPage(0);
        // Builds the signature directly on the model instead of through the dialog.
        page.signature = new SignatureData();
        page.signature.path = new File(ctx.getFilesDir(), "scans/sign.png").getPath();
        Bitmap ink = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // A black band 160 pixels wide (x 20..179) and 10 pixels tall (y 95..104) across the
        // middle of the 200x200 image.
        for (int x = 20; x < 180; x++) for (int y = 95; y < 105; y++) ink.setPixel(x, y, Color.BLACK);
        page.signature.update(ink, new Rect(100, 100, 300, 300), (short) 0);
        // The page is saved before reopen(), so the signature is read back from storage.
        page.save();
        return reopen();
    }

    static AlertDialog question() {
        // The latest dialog is asserted to be showing, so a dismissed earlier dialog is not
        // mistaken for the current question.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void aSignatureIsDiscardedAfterTheQuestionOrDeleted() throws Exception {
        ScanEditorActivity editor = signed();
        editor.findViewById(R.id.layout_sign).performClick();
        SignEditorActivity sign = start(SignEditorActivity.class, shadowOf(editor).getNextStartedActivity());
        // The delete button shows only because the page already has a signature.
        assertEquals(View.VISIBLE, sign.findViewById(R.id.btn_delete).getVisibility());
        // The drag starts at the square's center (200,200), so it moves the signature; that change
        // makes Back ask before leaving.
        dragOnPage((ImageEditorView) sign.overlay.editor, 200, 200, 250, 250, 300, 300);
        sign.onBackPressed();
        assertEquals(ctx.getString(R.string.adjust_not_saved_dialog_message),
                shadowOf(question()).getMessage().toString());
        // The positive button leaves without saving, so the result is RESULT_CANCELED.
        question().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(sign.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sign).getResultCode());
        editor = reopen();
        // After a reload, the stored bounds are still those set in signed().
        assertEquals(new Rect(100, 100, 300, 300), editor.scanNode.getPage(0).signature.bounds);

        editor.findViewById(R.id.layout_sign).performClick();
        sign = start(SignEditorActivity.class, shadowOf(editor).getNextStartedActivity());
        // Delete also asks first; confirming it ends the screen with RESULT_OK and removes the
        // signature file.
        sign.findViewById(R.id.btn_delete).performClick();
        question().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        assertFalse(new File(ctx.getFilesDir(), "scans/sign.png").exists());
        // The thumbnail is checked on the editor still open, before any reload; the 240x160 area
        // keeps the page's 3:2 ratio.
        assertFalse(inked(editor.scanNode.getPage(0).getThumbnail(), 0, 0, 240, 160));
        editor = reopen();
        assertNull(editor.scanNode.getPage(0).signature);
        assertFalse(inked(rendered(editor), 0, 0, 600, 400));
    }

    @Test
    public void aNewSignatureCancelledOrLeftUneditedLeavesNone() throws Exception {
        ScanEditorActivity editor = editor();
        editor.findViewById(R.id.layout_sign).performClick();
        idle();
        // Cancel in the dialog must neither set a signature nor start the sign editor.
        editor.signDialog.getView().findViewById(R.id.btn_cancel).performClick();
        idle();
        assertNull(editor.scanNode.getPage(0).signature);
        assertNull(shadowOf(editor).getNextStartedActivity());

        // Back without a change needs no question, and the new signature goes
        SignEditorActivity sign = signNew(editor);
        // The path is read now, because leaving the screen removes the new signature and its file.
        String file = editor.scanNode.getPage(0).signature.path;
        sign.onBackPressed();
        assertTrue(sign.isFinishing());
        assertFalse(new File(file).exists());
        assertNull(reopen().scanNode.getPage(0).signature);
    }

    @Test
    public void theSignEditorNeedsBothIdsOfAPageThatExists() throws Exception {
        ScanEditorActivity editor = editor();
        // The page id extra is missing, so the screen finishes at once.
        assertTrue(start(SignEditorActivity.class, new Intent().putExtra("node_for_edit", (int) doc.id)).isFinishing());
        // The page id is one past the only page, so no such page exists.
        assertTrue(start(SignEditorActivity.class, new Intent().putExtra("node_for_edit", (int) doc.id)
                .putExtra("scan_img_for_edit", editor.scanNode.getPage(0).id + 1)).isFinishing());
        // The markup screen also finishes when the document id matches no stored document.
        assertTrue(start(MarkupActivity.class, new Intent().putExtra("node_for_edit", (int) doc.id + 1)
                .putExtra("scan_img_for_edit", editor.scanNode.getPage(0).id)).isFinishing());
    }
}
