/*
 * Drives the scan flow under Robolectric: from the file manager screen, through the camera screen
 * and the mini editor, to saving, with camera pictures that camera() writes as PNG files and hands
 * to CameraDevice through a system property. start() builds an activity and drains the main
 * looper. next() pulls the next explicit intent that an activity launched. shoot() presses the
 * shutter and done buttons and starts the mini editor from the resulting intent. Static state in
 * AppGlobals and in the system properties is reset around each test, so one test's folders,
 * documents and pictures do not reach another.
 */
package com.ellatia.mainscanner.activity.scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ellatia.mainscanner.R;
import com.ellatia.mainscanner.activity.editor.ScanEditorActivity;
import com.ellatia.mainscanner.activity.fm.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import app.data.AppGlobals;
import app.model.Document;
import app.model.Folder;
import app.model.FolderNode;
import app.model.ScanPage;
import app.scanner.core.model.geometry.CropQuad;
import app.ui.fragments.PremiumPromoFragment;
import device.camera.CameraDevice;
import scanner.app.base.ui.editor.adapters.PhotoAdapter;
import scanner.app.base.ui.editor.adapters.PhotoTouchCallback;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest {
    /**
     * Gives each test a fresh directory for camera pictures and page files, and deletes it after
     * the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void reset() {
        // rootNode is process-wide static state, so without this a test would start with the
        // folder tree that an earlier test built in memory.
        AppGlobals.rootNode = null;
    }

    @After
    public void clearCamera() {
        // A later test that never calls camera() would otherwise read the earlier test's picture
        // directory, which TemporaryFolder has already deleted.
        System.clearProperty(CameraDevice.PICTURES_PROPERTY);
    }

    // Camera pictures, 100x50: the left half in the colour, the right half blue
    void camera(int... colors) throws Exception {
        // Files are named by index, so the order of colors is the order of the pictures, and the
        // tests expect the first shot to show colors[0].
        File dir = tmp.newFolder();
        for (int i = 0; i < colors.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            // Only the left 50x50 square gets the colour, so pixel (10,10) identifies which
            // picture a page came from, and the blue right half shows whether a crop removed it.
            for (int x = 0; x < 50; x++) for (int y = 0; y < 50; y++) bitmap.setPixel(x, y, colors[i]);
            try (FileOutputStream out = new FileOutputStream(new File(dir, "pic" + i + ".png"))) {
                // PNG is lossless, so the exact colour ints survive the trip through the file and
                // getPixel results can be compared with assertEquals.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        System.setProperty(CameraDevice.PICTURES_PROPERTY, dir.getPath());
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume to visible, and idling the
        // main looper then runs the work it posted, so views are laid out and adapters have bound
        // their items before the test reads them.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // The next screen started, past MainActivity's permission requests
    public static Intent next(Activity activity) {
        Intent intent;
        // Implicit intents carry no component and are dropped until an explicit one or null turns
        // up, and a null return means nothing else was started.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    // Takes the shots on the scanner screen and opens the mini editor
    public static ScanMiniEditorActivity shoot(ScannerActivity scanner, int shots) {
        // Each click uses up one camera picture: with three pictures and shots=2, the third
        // picture is left for a later shot on the same scanner.
        for (int i = 0; i < shots; i++) scanner.findViewById(R.id.btn_shutter).performClick();
        scanner.findViewById(R.id.btn_done).performClick();
        Intent intent = next(scanner);
        // Fails here, with the class that was actually started, rather than with a cast or null
        // error further on.
        assertEquals(ScanMiniEditorActivity.class.getName(), intent.getComponent().getClassName());
        return start(ScanMiniEditorActivity.class, intent);
    }

    public static ScannerActivity newScanFrom(MainActivity main) {
        main.findViewById(R.id.btn_new_scan).performClick();
        // next(main) skips MainActivity's implicit requests, so the intent passed on is the one
        // for the scanner screen.
        return start(ScannerActivity.class, next(main));
    }

    static Bitmap shown(ScanMiniEditorActivity editor) {
        // The photo view must hold a BitmapDrawable, and getPixel then reads bitmap coordinates,
        // not view coordinates.
        return ((BitmapDrawable) editor.photoView.getDrawable()).getBitmap();
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both "now" and the meta state is 0, which is enough for the
        // views to treat the event as a fresh touch.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void shotsBecomePagesOfANewDocumentInTheMiniEditor() throws Exception {
        camera(Color.RED, Color.GREEN, Color.YELLOW);
        ScannerActivity scanner = newScanFrom(start(MainActivity.class, new Intent()));
        ScanMiniEditorActivity editor = shoot(scanner, 3);

        // Three shots give three pages.
        assertEquals(3, editor.scanNode.getPageCount());
        File scans = new File(editor.getFilesDir(), "scans");
        // Each shot wrote one image file under filesDir/scans, so three files.
        assertEquals(3, scans.listFiles().length);
        assertEquals(Color.RED, shown(editor).getPixel(10, 10));
        // Filmstrip: the pages and the add item
        RecyclerView strip = editor.findViewById(R.id.recyclerView_photos);
        // 3 pages plus 1 add item gives 4 adapter items.
        assertEquals(4, strip.getAdapter().getItemCount());
        // Position 2 is the third page, the yellow picture.
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(Color.YELLOW, shown(editor).getPixel(10, 10));

        // With no picture left, a shot adds nothing
        scanner.findViewById(R.id.btn_shutter).performClick();
        // The fourth click finds no fourth picture, so the scanner's own document stays at 3
        // pages.
        assertEquals(3, scanner.scanNode.getPageCount());
    }

    @Test
    public void movedCropCornersCropThePageOnTheScansTab() throws Exception {
        camera(Color.RED);
        ScanMiniEditorActivity editor = shoot(newScanFrom(start(MainActivity.class, new Intent())), 1);
        editor.findViewById(R.id.layout_crop_tab).performClick();
        // Lets the overlay lay out over the image so that its width and height are non-zero.
        shadowOf(Looper.getMainLooper()).idle();
        View overlay = editor.cropOverlay;
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay covers the letter-boxed image: 2:1 like the bitmap
        int w = overlay.getWidth(), h = overlay.getHeight();
        // The bitmap is 100x50, a ratio of 2, and the 0.05 tolerance allows for rounding to whole
        // view pixels.
        assertEquals(2.0, (double) w / h, 0.05);

        // Drag the right corners to the middle
        touch(overlay, MotionEvent.ACTION_DOWN, w, 0);
        touch(overlay, MotionEvent.ACTION_MOVE, w / 2f, 0);
        touch(overlay, MotionEvent.ACTION_UP, w / 2f, 0);
        touch(overlay, MotionEvent.ACTION_DOWN, w, h);
        touch(overlay, MotionEvent.ACTION_MOVE, w / 2f, h);
        touch(overlay, MotionEvent.ACTION_UP, w / 2f, h);
        // With rotation 0 the array is x,y pairs for top-left, top-right, bottom-left and
        // bottom-right. Index 2 is the top-right x, and indices 6 and 7 are the bottom-right x and
        // y. View x = w/2 maps to bitmap x 50 out of 100, and the bottom edge maps to y 50, each
        // within 1 pixel of rounding.
        int[] quad = editor.scanNode.getPage(0).cropQuad.toArray(0);
        assertEquals(50, quad[2], 1);
        assertEquals(50, quad[6], 1);
        assertEquals(50, quad[7], 1);

        editor.findViewById(R.id.layout_scans_tab).performClick();
        Bitmap shown = shown(editor);
        // The crop keeps about 50 of the 100 columns. x = 47 still lies in the red left half,
        // which covers x 0 to 49, so the blue half was cut away.
        assertEquals(50, shown.getWidth(), 1);
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() - 3, 25));

        // A corner dragged between bitmap pixels stays put through visits to the crop tab
        editor.findViewById(R.id.layout_crop_tab).performClick();
        touch(overlay, MotionEvent.ACTION_DOWN, 0, 0);
        // 27% of the view maps to bitmap (27, 13.5), and the fractional y falls between two pixel
        // rows.
        touch(overlay, MotionEvent.ACTION_MOVE, w * .27f, h * .27f);
        touch(overlay, MotionEvent.ACTION_UP, w * .27f, h * .27f);
        quad = editor.scanNode.getPage(0).cropQuad.toArray(0);
        // If each visit re-rounded or rescaled the corner from view coordinates, three round trips
        // would let it drift away from the stored quad.
        for (int i = 0; i < 3; i++) {
            editor.findViewById(R.id.layout_crop_tab).performClick();
            editor.findViewById(R.id.layout_scans_tab).performClick();
        }
        assertArrayEquals(quad, editor.scanNode.getPage(0).cropQuad.toArray(0));
    }

    @Test
    public void deleteAsksFirstAndBackReturnsToTheCamera() throws Exception {
        camera(Color.RED, Color.GREEN, Color.YELLOW);
        ScannerActivity scanner = newScanFrom(start(MainActivity.class, new Intent()));
        ScanMiniEditorActivity editor = shoot(scanner, 2);
        // Kept so the test can check that the file is deleted from disk and not just dropped from
        // the list.
        File first = editor.scanNode.getPage(0).file;

        // A long press on the first page, released without a drag
        RecyclerView strip = editor.findViewById(R.id.recyclerView_photos);
        View item = strip.findViewHolderForAdapterPosition(0).itemView;
        // Item bounds are in the RecyclerView's coordinates, which is the frame of the touches
        // sent to strip, so this is the centre of the first page.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        touch(strip, MotionEvent.ACTION_DOWN, x, y);
        // Advancing the looper clock by a second lets the long-press timeout fire while the finger
        // is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(strip, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The page count is unchanged while the confirmation dialog is open.
        assertEquals(2, editor.scanNode.getPageCount());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the delete work that the positive button posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, editor.scanNode.getPageCount());
        assertFalse(first.exists());

        // Back hands the document to the camera, which adds the next shot to it
        editor.findViewById(R.id.btn_back).performClick();
        // Robolectric does not deliver results by itself, so the editor's result is passed to the
        // scanner's onActivityResult here.
        shadowOf(scanner).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        // Two of the three pictures are used, so this shot takes the yellow one.
        editor = shoot(scanner, 1);
        // The one page left after the delete plus the new shot gives 2.
        assertEquals(2, editor.scanNode.getPageCount());
        assertEquals(Color.YELLOW, editor.scanNode.getPage(1).render(false, false, false, false, false).getPixel(10, 10));
    }

    @Test
    public void saveStoresInTheFolderOpensTheEditorAndAddPagesAppends() throws Exception {
        camera(Color.RED, Color.GREEN, Color.YELLOW);
        MainActivity root = start(MainActivity.class, new Intent());
        // addFolder assigns the new folder its id, which is read back on the next line.
        AppGlobals.rootNode.addFolder(root, new Folder("Inbox", AppGlobals.rootNode.folder));
        Integer folderId = AppGlobals.rootNode.folders.get(0).id;
        ArrayList<Integer> path = new ArrayList<>();
        path.add(folderId);
        // node_path and node_id open MainActivity inside the new folder, so the new scan is saved
        // there.
        MainActivity inFolder = start(MainActivity.class, new Intent()
                .putExtra("node_path", path).putExtra("node_id", (int) folderId));
        ScanMiniEditorActivity editor = shoot(newScanFrom(inFolder), 2);
        editor.findViewById(R.id.textView_save).performClick();

        // Saving starts MainActivity with node_for_edit set to the new document id, and that
        // MainActivity forwards the same id to ScanEditorActivity.
        Intent open = next(editor);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        int docId = open.getIntExtra("node_for_edit", -1);
        Intent edit = next(start(MainActivity.class, open));
        assertEquals(ScanEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(docId, edit.getIntExtra("node_for_edit", -2));

        // Stored: the folder holds the document with its pages in order after a reload
        AppGlobals.rootNode = null;
        AppGlobals.init(root);
        FolderNode folder = AppGlobals.rootNode.findChild(folderId, true, true, false);
        Document saved = folder.documents.get(0);
        assertEquals(docId, (int) saved.id);
        // Page 1 is the second shot, green.
        assertEquals(Color.GREEN, saved.getPage(1).getBitmap(false).getPixel(10, 10));

        // Add pages from the editor: the new shot is appended and the result passed on
        ScannerActivity scanner = start(ScannerActivity.class, new Intent().putExtra("node_for_add", saved.id));
        editor = shoot(scanner, 1);
        editor.findViewById(R.id.textView_save).performClick();
        // In add mode, saving returns RESULT_OK to the scanner instead of starting MainActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(scanner).receiveResult(editor.getIntent(), Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // The scanner finishes and passes RESULT_OK on to its own caller.
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // saved is the object loaded before the add, and it now has 3 pages too.
        assertEquals(3, saved.getPageCount());
        AppGlobals.rootNode = null;
        AppGlobals.init(root);
        // The reload shows that the third page was stored as well.
        Document reloaded = AppGlobals.rootNode.findChild(docId, true, false, true).documents.get(0);
        assertEquals(3, reloaded.getPageCount());
        assertEquals(Color.RED, reloaded.getPage(2).getBitmap(false).getPixel(10, 10));
    }

    @Test
    public void aMiniEditorStartedWithEmptyGlobalsSavesToTheRootFolder() throws Exception {
        camera(Color.RED);
        ScannerActivity scanner = newScanFrom(start(MainActivity.class, new Intent()));
        // Shutter and done are pressed by hand instead of through shoot(), so the globals can be
        // cleared before the mini editor is built.
        scanner.findViewById(R.id.btn_shutter).performClick();
        scanner.findViewById(R.id.btn_done).performClick();
        Intent intent = next(scanner);
        // The process is started afresh on the mini editor
        AppGlobals.rootNode = null;
        // With both settings and the tree null, the mini editor has to set them up itself, and the
        // saved document then lands in the root folder.
        AppGlobals.settings = null;
        ScanMiniEditorActivity editor = start(ScanMiniEditorActivity.class, intent);
        editor.findViewById(R.id.textView_save).performClick();
        int docId = next(editor).getIntExtra("node_for_edit", -1);
        assertNotNull(AppGlobals.rootNode.findChild(docId, false, false, true));
    }

    @Test
    public void pastTenFreePagesSaveShowsThePromo() throws Exception {
        // Eleven pictures, one more than the ten free pages.
        int[] colors = new int[11];
        java.util.Arrays.fill(colors, Color.RED);
        camera(colors);
        ScanMiniEditorActivity editor = shoot(newScanFrom(start(MainActivity.class, new Intent())), 11);
        // The lock overlay is already shown once the page count goes past the free limit.
        assertEquals(View.VISIBLE, editor.lockLayout.getVisibility());
        editor.findViewById(R.id.textView_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.getSupportFragmentManager()
                .findFragmentByTag(PremiumPromoFragment.class.getName()) instanceof PremiumPromoFragment);
        // Nothing was started, the editor stays open and no document was saved while the promo is
        // up.
        assertNull(next(editor));
        assertFalse(editor.isFinishing());
        assertEquals(0, AppGlobals.rootNode.documents.size());

        // Premium, set by the test alone, lets the save through
        AppGlobals.settings.setPremium(true);
        // setPremium alone is not enough: isPremium also needs an expiry in the future, here one
        // day (86400000 ms) ahead.
        AppGlobals.settings.setExpirationDate(new java.util.Date(System.currentTimeMillis() + 86400000L));
        editor.findViewById(R.id.textView_save).performClick();
        assertEquals(1, AppGlobals.rootNode.documents.size());
        // All 11 pages were kept in the single saved document.
        assertEquals(11, AppGlobals.rootNode.documents.get(0).getPageCount());
    }

    @Test
    public void cropStraightensTheQuadAndToArrayFollowsRotation() throws Exception {
        File file = tmp.newFile("page.png");
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // The red rectangle spans x 20 to 79 and y 30 to 69, which is 60x40 pixels.
        for (int x = 20; x < 80; x++) for (int y = 30; y < 70; y++) bitmap.setPixel(x, y, Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ScanPage page = new ScanPage(file);
        // The quad sits exactly on the rectangle's corners, in the order top-left, top-right,
        // bottom-left, bottom-right.
        page.cropQuad = new CropQuad(20, 30, 80, 30, 20, 70, 80, 70);
        // Not yet set: no crop
        assertEquals(100, page.render(false, false, true, false, false).getWidth());
        page.setCropped(true);
        Bitmap cropped = page.render(false, false, true, false, false);
        // 80-20 = 60 wide and 70-30 = 40 high, so only the red rectangle is left.
        assertEquals(60, cropped.getWidth());
        assertEquals(40, cropped.getHeight());
        // (2,2) and (57,37) lie just inside opposite corners, so both edges of the crop landed on
        // the rectangle.
        assertEquals(Color.RED, cropped.getPixel(2, 2));
        assertEquals(Color.RED, cropped.getPixel(57, 37));
        // The raw render keeps the whole image; rotation turns the cropped page
        assertEquals(100, page.render(false, false, false, false, false).getWidth());
        page.imageInfo.rotation = 90;
        // With the fourth flag also true, the 60x40 crop is turned a quarter, so its width becomes
        // 40.
        assertEquals(40, page.render(false, false, true, true, false).getWidth());
        // A quarter turn: the bottom-left corner comes first
        assertArrayEquals(new int[] {20, 70, 20, 30, 80, 70, 80, 30}, page.cropQuad.toArray(90));
    }

    @Test
    public void aMovedPageTakesItsSelectionAndItsStoredOrderAlong() throws Exception {
        camera(Color.RED, Color.GREEN, Color.YELLOW);
        ScanMiniEditorActivity editor = shoot(newScanFrom(start(MainActivity.class, new Intent())), 3);
        // Saving first gives the pages a stored order, so the move below can be checked against
        // storage.
        editor.scanNode.save(editor, true);
        RecyclerView strip = editor.findViewById(R.id.recyclerView_photos);
        PhotoAdapter adapter = (PhotoAdapter) strip.getAdapter();
        // Moves the red first page to position 2, and the selected page follows it there.
        new PhotoTouchCallback(adapter).onMove(strip, strip.findViewHolderForAdapterPosition(0),
                strip.findViewHolderForAdapterPosition(2));
        assertEquals(2, adapter.currentPosition);
        assertEquals(2, editor.selectedIndex);
        // Moving the first of red, green, yellow to the end gives green, yellow, red.
        int[] order = {Color.GREEN, Color.YELLOW, Color.RED};
        // Loading by document id reads the stored order, so the move also rewrote what is on disk.
        ArrayList<ScanPage> stored = ScanPage.loadPages(editor.scanNode.id);
        for (int i = 0; i < 3; i++) {
            assertEquals(order[i], editor.scanNode.getPage(i).getBitmap(false).getPixel(10, 10));
            assertEquals(order[i], stored.get(i).getBitmap(false).getPixel(10, 10));
        }
    }
}
