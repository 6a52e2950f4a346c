/*
 * Runs the export sheet end to end under Robolectric: each test builds documents from solid-colour
 * PNG pages in the root folder, opens ExportFragment from the editor's menu or the file manager's
 * edit mode, picks an option, and waits for the export thread and its main-thread result. It then
 * checks the share chooser's intent, the cached files, printed files, or the PDF's page sizes and
 * pixels read back with PdfBox. Tests share the static AppGlobals tree, which is rebuilt before
 * each one, and the camera and printer stubs read system properties that are cleared after each
 * one.
 */
package app.export.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.ellatia.mainscanner.R;
import com.ellatia.mainscanner.activity.editor.AdjustmentsActivity;
import com.ellatia.mainscanner.activity.editor.MarkupActivity;
import com.ellatia.mainscanner.activity.editor.ScanEditorActivity;
import com.ellatia.mainscanner.activity.editor.SignEditorActivity;
import com.ellatia.mainscanner.activity.editor.SignatureMarkupTest;
import com.ellatia.mainscanner.activity.fm.MainActivity;
import com.ellatia.mainscanner.activity.scanner.ScanMiniEditorActivity;
import com.ellatia.mainscanner.activity.scanner.ScanningTest;
import com.ellatia.mainscanner.stubs.ShadowPrintManager;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import app.data.AppGlobals;
import app.model.Document;
import app.model.ScanPage;
import app.model.page.PageFormat;
import app.util.AppUtils;
import device.camera.CameraDevice;
import docscan.app.main.data.model.PaperSize;

/**
 * Runs on the JVM with Android's framework replaced by shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * The application context, used for files, the cache folder and the content resolver.
     */
    final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // Cleared before init so no tree from an earlier test stays in the static field.
        AppGlobals.rootNode = null;
        AppGlobals.init(ctx);
        // Storage permissions are granted on the shadow application before any activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider keeps the cache folder it found first, and each test has its own
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void clearProperties() {
        // Tests that set the camera pictures folder or the printer folder would otherwise leave
        // them for later tests.
        System.clearProperty(CameraDevice.PICTURES_PROPERTY);
        System.clearProperty(ShadowPrintManager.PRINTER_PROPERTY);
    }

    static void idle() {
        // Runs main-looper tasks due within half a second, including ones posted with a short
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    // A document in the root folder with a 60x90 PNG page of each colour
    Document document(String name, int... colors) throws Exception {
        Bitmap[] bitmaps = new Bitmap[colors.length];
        // Every colour becomes one 60x90 page, in the order given.
        for (int i = 0; i < colors.length; i++) bitmaps[i] = filled(60, 90, colors[i]);
        return document(name, bitmaps);
    }

    static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    Document document(String name, Bitmap... bitmaps) throws Exception {
        ArrayList<ScanPage> pages = new ArrayList<>();
        for (Bitmap bitmap : bitmaps) {
            // Named by document and page index, e.g. Receipt0.png and Receipt1.png, since
            // pages.size() is read before the add.
            File file = new File(ctx.getFilesDir(), name + pages.size() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            pages.add(new ScanPage(file));
        }
        // A new document in the root folder, holding the pages just written.
        Document doc = new Document(Document.UNSAVED_ID, name, AppGlobals.rootNode.folder.id, AppUtils.now(), pages);
        doc.save(ctx, true);
        // Added to the in-memory root as well as saved, so the file manager grid shows it.
        AppGlobals.rootNode.documents.add(doc);
        AppGlobals.rootNode.getChildren();
        return doc;
    }

    static <T extends AppCompatActivity> T start(Class<T> cls, Intent intent) {
        // setup runs the activity through create, start and resume; idle then lets its posted work
        // finish.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    // Opens the export sheet from the editor's export menu
    ExportFragment fromEditor(Document doc) {
        ScanEditorActivity editor = start(ScanEditorActivity.class, new Intent().putExtra("node_for_edit", (int) doc.id));
        // The editor's export menu item; the sheet it opens is kept in exportDialog.
        shadowOf(editor).clickMenuItem(R.id.menuItem);
        idle();
        return editor.exportDialog;
    }

    // Opens the export sheet from the file manager's edit mode with the first `count` items selected
    static ExportFragment fromFileManager(int count) {
        MainActivity main = start(MainActivity.class, new Intent());
        // Edit mode turns cell clicks into selection toggles.
        shadowOf(main).clickMenuItem(R.id.menuItem_edit);
        idle();
        RecyclerView grid = main.recyclerView;
        for (int i = 0; i < count; i++) {
            // Laid out before each lookup, because findViewHolderForAdapterPosition finds only
            // holders that are laid out, and each click can rebind cells.
            layout(grid).findViewHolderForAdapterPosition(i).itemView.performClick();
            idle();
        }
        main.exportButton.performClick();
        idle();
        // The sheet is found by its class name, the tag it is shown under.
        return (ExportFragment) main.getSupportFragmentManager().findFragmentByTag(ExportFragment.class.getName());
    }

    static RecyclerView layout(RecyclerView rv) {
        // Fixed 1080x1800 so the lists lay out without a window.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1800);
        return rv;
    }

    // Clicks the option's cell and waits for the export thread and its result on the main thread
    static void choose(ExportFragment sheet, ExportOption option) throws Exception {
        RecyclerView options = layout(sheet.getView().findViewById(R.id.recyclerView_options));
        // The cell's adapter position equals the option's ordinal.
        options.findViewHolderForAdapterPosition(option.ordinal()).itemView.performClick();
        // A progress dialog shown at once means the export has started on its own thread.
        assertNotNull(sheet.progressDialog);
        // join waits for the export thread, then idle runs what it posted back to the main thread.
        sheet.exportThread.join();
        idle();
        assertNull(sheet.progressDialog);
    }

    // The chooser's target intent, whose streams are content URIs with a read grant
    static Intent shared(ExportFragment sheet, String type) {
        // The chooser is the next activity started from the sheet's activity.
        Intent chooser = shadowOf((Activity) sheet.context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(type, send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Every stream goes through the app's FileProvider authority.
        for (Uri uri : uris(send)) assertEquals("com.ellatia.mainscanner.fileprovider", uri.getAuthority());
        // A successful share dismisses the sheet.
        assertFalse(sheet.isAdded());
        return send;
    }

    static ArrayList<Uri> uris(Intent send) {
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    PDDocument pdf(Uri uri, String password) throws Exception {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            // With no password the plain load is used, which throws for an encrypted file.
            return password == null ? PDDocument.load(in) : PDDocument.load(in, password);
        }
    }

    @Test
    public void editorMenuSharesOnePdfADocumentWithAPageAScan() throws Exception {
        // Two pages, red then blue.
        Document doc = document("Receipt", Color.RED, Color.BLUE);
        ExportFragment sheet = fromEditor(doc);
        choose(sheet, ExportOption.open_as);
        ArrayList<Uri> uris = uris(shared(sheet, "application/pdf"));
        // One PDF holding both pages, not one file per page.
        assertEquals(1, uris.size());
        try (PDDocument pdf = pdf(uris.get(0), null)) {
            assertEquals(2, pdf.getNumberOfPages());
            // A4 by default: 210 x 297 mm in points
            assertEquals(595, pdf.getPage(0).getMediaBox().getWidth(), 0.01);
            // 210 mm is about 595.3 pt and 297 mm about 841.9 pt; the test expects the whole
            // points 595 and 842.
            assertEquals(842, pdf.getPage(0).getMediaBox().getHeight(), 0.01);
        }

        // A second export keeps the first file: Receipt.pdf, then Receipt_1.pdf
        sheet = fromEditor(doc);
        choose(sheet, ExportOption.open_as);
        // A content URI's last segment is the cached file's name.
        assertEquals("Receipt_1.pdf", uris(shared(sheet, "application/pdf")).get(0).getLastPathSegment());
        // The first export's file is still in the cache folder.
        assertTrue(new File(ctx.getCacheDir(), "Receipt.pdf").exists());
    }

    // The page's image, from the RGB samples that the PDF holds
    static Bitmap image(PDDocument pdf, int page) throws Exception {
        PDResources resources = pdf.getPage(page).getResources();
        // Takes the first image on the page, the only one these exports draw.
        PDImageXObject image = (PDImageXObject) resources.getXObject(resources.getXObjectNames().iterator().next());
        // Read as raw RGB, three bytes per pixel, which the helper assumes the image stream holds.
        byte[] rgb = image.getStream().toByteArray();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            // & 255 turns Java's signed bytes into 0 to 255.
            pixels[i] = Color.rgb(rgb[3 * i] & 255, rgb[3 * i + 1] & 255, rgb[3 * i + 2] & 255);
        }
        return Bitmap.createBitmap(pixels, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
    }

    static boolean red(int pixel) {
        // Loose thresholds allow for resampling and compression.
        return Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80;
    }

    @Test
    public void pdfPagesTakeTheStoredPaperSizeLandscapeForAWideImageAndCentreIt() throws Exception {
        // Stored on the shared settings before the editor opens, so the export reads Letter.
        AppGlobals.settings.paperSize = new PaperSize(PageFormat.PaperSize.LETTER);
        // One tall 60x90 page and one wide 90x60 page.
        Document doc = document("Letter", filled(60, 90, Color.RED), filled(90, 60, Color.RED));
        ExportFragment sheet = fromEditor(doc);
        choose(sheet, ExportOption.open_as);
        try (PDDocument pdf = pdf(uris(shared(sheet, "application/pdf")).get(0), null)) {
            // Letter, 612 x 792 pt, turned for the wide image
            assertEquals(612, pdf.getPage(0).getMediaBox().getWidth(), 0.01);
            assertEquals(792, pdf.getPage(0).getMediaBox().getHeight(), 0.01);
            // The wide page gets a landscape media box, 792 x 612.
            assertEquals(792, pdf.getPage(1).getMediaBox().getWidth(), 0.01);
            assertEquals(612, pdf.getPage(1).getMediaBox().getHeight(), 0.01);
            // Scaled by 8.8 to 528 pt across the page's 612, centred: 42 pt on either side
            Bitmap page = image(pdf, 0);
            // Red spans x 42 to 569; 44 and 567 lie two pixels inside, 40 and 571 outside, along
            // the middle row, y 396 of 792.
            assertTrue(red(page.getPixel(44, 396)) && red(page.getPixel(567, 396)));
            assertFalse(red(page.getPixel(40, 396)) || red(page.getPixel(571, 396)));
            page = image(pdf, 1);
            // The wide page is the same with the axes swapped: red from y 42 to 569 along the
            // middle column.
            assertTrue(red(page.getPixel(396, 44)) && red(page.getPixel(396, 567)));
            assertFalse(red(page.getPixel(396, 40)) || red(page.getPixel(396, 571)));
        }
    }

    // The scans' edits, each on its page: the crop, the turn, the markup stroke and the signature
    static void assertEdited(Bitmap cropped, Bitmap turned, Bitmap marked) {
        // Cropped to the red left half
        assertTrue(red(cropped.getPixel(380, 200)));
        // Turned right: the black left half on top
        assertTrue(Color.green(turned.getPixel(200, 200)) < 60 && Color.green(turned.getPixel(200, 600)) > 200);
        // A red stroke at the right, the signature's ink in the square at the left
        assertTrue(red(marked.getPixel(600, 300)));
        // The signature's ink is checked in a region at the page's left, away from the stroke at x
        // 500 to 700.
        assertTrue(SignatureMarkupTest.inked(marked, 100, 200, 300, 201));
    }

    @Test
    public void exportedPagesShowTheCropTurnMarkupAndSignatureAsJpgAndPdf() throws Exception {
        // Three shots, 800x400: left half red, black and white, right half blue, green and white
        File camera = new File(ctx.getFilesDir(), "camera");
        // The camera stub reads its shots from this folder, named shot0 to shot2.
        camera.mkdirs();
        int[][] halves = {{Color.RED, Color.BLUE}, {Color.BLACK, Color.GREEN}, {Color.WHITE, Color.WHITE}};
        for (int i = 0; i < 3; i++) {
            Bitmap shot = filled(800, 400, halves[i][1]);
            Canvas canvas = new Canvas(shot);
            // Clipping to x below 400 paints only the left half.
            canvas.clipRect(0, 0, 400, 400);
            canvas.drawColor(halves[i][0]);
            try (FileOutputStream out = new FileOutputStream(new File(camera, "shot" + i + ".png"))) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Points the camera stub at the three shots.
        System.setProperty(CameraDevice.PICTURES_PROPERTY, camera.getPath());

        // Scan, crop the first page to its left half in the mini editor, and save
        ScanMiniEditorActivity mini = ScanningTest.shoot(ScanningTest.newScanFrom(start(MainActivity.class, new Intent())), 3);
        // The crop tab shows the crop overlay for the first page.
        mini.findViewById(R.id.layout_crop_tab).performClick();
        idle();
        View overlay = mini.cropOverlay;
        int w = overlay.getWidth(), h = overlay.getHeight();
        // For y = 0 and y = h, the touch lands on the top-right and then the bottom-right corner,
        // and dragging each to w / 2 crops to the left half.
        for (int y : new int[] {0, h}) {
            ScanningTest.touch(overlay, MotionEvent.ACTION_DOWN, w, y);
            ScanningTest.touch(overlay, MotionEvent.ACTION_MOVE, w / 2f, y);
            ScanningTest.touch(overlay, MotionEvent.ACTION_UP, w / 2f, y);
        }
        // Back to the scans tab before saving.
        mini.findViewById(R.id.layout_scans_tab).performClick();
        mini.findViewById(R.id.textView_save).performClick();
        // Saving leads through the file manager to the editor, each started from the intent that
        // the one before launched.
        ScanEditorActivity editor = start(ScanEditorActivity.class,
                ScanningTest.next(start(MainActivity.class, ScanningTest.next(mini))));

        // Turn the second page right
        editor.thumbnailList.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        editor.findViewById(R.id.layout_adjustments).performClick();
        // The adjustments screen the editor launched for the selected page.
        Intent intent = shadowOf(editor).getNextStartedActivity();
        AdjustmentsActivity adjust = start(AdjustmentsActivity.class, intent);
        adjust.findViewById(R.id.btn_rotate_right).performClick();
        shadowOf(adjust).clickMenuItem(R.id.menuItem_adjust_save);
        // Hands the adjustments' result back to the editor as if that screen had finished.
        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, shadowOf(adjust).getResultIntent());

        // Mark the third page and sign it
        editor.thumbnailList.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        editor.findViewById(R.id.layout_markup).performClick();
        intent = shadowOf(editor).getNextStartedActivity();
        MarkupActivity markup = start(MarkupActivity.class, intent);
        // A horizontal stroke at y 300 from x 500 to 700.
        SignatureMarkupTest.dragOnPage(markup.editorView, 500, 300, 600, 300, 700, 300);
        shadowOf(markup).clickMenuItem(R.id.menuItem);
        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, null);
        SignEditorActivity sign = SignatureMarkupTest.signNew(editor);
        shadowOf(sign).clickMenuItem(R.id.menuItem);
        // The sign editor finishes with RESULT_OK once its save item is clicked.
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());

        // As JPG pages
        shadowOf(editor).clickMenuItem(R.id.menuItem);
        idle();
        ExportFragment sheet = editor.exportDialog;
        // Switches the sheet to JPG pages before choosing.
        sheet.getView().findViewById(R.id.layout_jpg_type).performClick();
        choose(sheet, ExportOption.open_as);
        Bitmap[] pages = new Bitmap[3];
        ArrayList<Uri> uris = uris(shared(sheet, "image/jpeg"));
        for (int i = 0; i < 3; i++) {
            try (InputStream in = ctx.getContentResolver().openInputStream(uris.get(i))) {
                pages[i] = BitmapFactory.decodeStream(in);
            }
        }
        // The cropped page is about 400 wide, one pixel either way accepted; the turned 800x400
        // shot becomes exactly 400x800.
        assertEquals(400, pages[0].getWidth(), 1);
        assertEquals(400, pages[1].getWidth());
        assertEquals(800, pages[1].getHeight());
        assertEdited(pages[0], pages[1], pages[2]);

        // As a PDF: each page image fitted into an A4 page, turned for the wide one
        shadowOf(editor).clickMenuItem(R.id.menuItem);
        idle();
        sheet = editor.exportDialog;
        choose(sheet, ExportOption.open_as);
        try (PDDocument pdf = pdf(uris(shared(sheet, "application/pdf")).get(0), null)) {
            Bitmap[] fitted = new Bitmap[3];
            for (int i = 0; i < 3; i++) {
                Bitmap page = image(pdf, i);
                int width = pages[i].getWidth(), height = pages[i].getHeight();
                // Page images are 842 wide for wide pages and 595 for the others: the cropped
                // 400x400 and turned 400x800 pages give 595, the 800x400 page gives 842.
                assertEquals(width > height ? 842 : 595, page.getWidth());
                // Undoes the fitting, e.g. the 800x400 page in an 842-wide image: scale min(842 /
                // 800, height / 400) is 1.0525, giving 842x421, cut from the centre and scaled
                // back to 800x400.
                float scale = Math.min((float) page.getWidth() / width, (float) page.getHeight() / height);
                int fw = Math.round(width * scale), fh = Math.round(height * scale);
                fitted[i] = Bitmap.createScaledBitmap(Bitmap.createBitmap(page, (page.getWidth() - fw) / 2,
                        (page.getHeight() - fh) / 2, fw, fh), width, height, true);
            }
            // The same edits must survive the PDF's fitting.
            assertEdited(fitted[0], fitted[1], fitted[2]);
        }
    }

    @Test
    public void printSendsAJobADocumentForPdfAndOneJobForJpgPages() throws Exception {
        // The printer stub writes each print job as a file in this folder.
        File printer = new File(ctx.getFilesDir(), "printer");
        printer.mkdirs();
        System.setProperty(ShadowPrintManager.PRINTER_PROPERTY, printer.getPath());
        // A has two pages and B one.
        document("A", Color.RED, Color.GREEN);
        document("B", Color.BLUE);
        ExportFragment sheet = fromFileManager(2);
        choose(sheet, ExportOption.print);
        assertFalse(sheet.isAdded());
        // One PDF job per document, named after it.
        assertEquals(2, printer.list().length);
        try (PDDocument a = PDDocument.load(new File(printer, "A.pdf"));
             PDDocument b = PDDocument.load(new File(printer, "B.pdf"))) {
            assertEquals(2, a.getNumberOfPages());
            assertEquals(1, b.getNumberOfPages());
        }

        // JPG pages print as one job holding every page
        sheet = fromFileManager(2);
        // In JPG mode the same selection prints differently.
        sheet.getView().findViewById(R.id.layout_jpg_type).performClick();
        choose(sheet, ExportOption.print);
        // One more file: a single job for all pages.
        assertEquals(3, printer.list().length);
        // That job is named after the app and holds all three pages, A's two and B's one.
        try (PDDocument pages = PDDocument.load(new File(printer, ctx.getString(R.string.app_name) + ".pdf"))) {
            assertEquals(3, pages.getNumberOfPages());
        }
    }

    @Test
    public void fileManagerEditModeSharesJpgAPageAndJpgDropsThePassword() throws Exception {
        document("A", Color.RED, Color.GREEN);
        document("B", Color.BLUE);
        ExportFragment sheet = fromFileManager(2);
        // A password is set in PDF mode first.
        setPassword(sheet, "s3cret");
        sheet.getView().findViewById(R.id.layout_jpg_type).performClick();
        // Switching to JPG clears the password and hides the lock icon.
        assertEquals("", sheet.password);
        assertEquals(View.GONE, sheet.lockIcon.getVisibility());

        choose(sheet, ExportOption.open_as);
        ArrayList<Uri> uris = uris(shared(sheet, "image/jpeg"));
        // One JPG per page across both documents, three in all.
        assertEquals(3, uris.size());
        for (Uri uri : uris) {
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                Bitmap page = BitmapFactory.decodeStream(in);
                // Each JPG keeps its page's own 60x90 size, not scaled to paper.
                assertEquals(60, page.getWidth());
                assertEquals(90, page.getHeight());
            }
        }
    }

    @Test
    public void passwordPdfOpensOnlyWithItAndEmailSendsRfc822WithSubject() throws Exception {
        ExportFragment sheet = fromEditor(document("Contract", Color.GRAY));
        setPassword(sheet, "s3cret");
        choose(sheet, ExportOption.email);
        Intent send = shared(sheet, "message/rfc822");
        // The subject is the root folder's name, since the document lives in the root.
        assertEquals(ctx.getString(R.string.root_folder_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = uris(send).get(0);
        try {
            // Loading without the password must throw InvalidPasswordException.
            pdf(uri, null).close();
            fail("opened without the password");
        } catch (InvalidPasswordException expected) {
        }
        try (PDDocument pdf = pdf(uri, "s3cret")) {
            assertEquals(1, pdf.getNumberOfPages());
        }
    }

    @Test
    public void documentWithoutPagesGivesNoFileAndTheSheetStaysOpen() throws Exception {
        // new int[0] picks the int overload; document("Empty") alone would match both varargs
        // overloads and not compile.
        document("Empty", new int[0]);
        ExportFragment sheet = fromFileManager(1);
        // choose still expects the progress dialog to appear and then close.
        choose(sheet, ExportOption.open_as);
        // Nothing is shared, the sheet stays open, and no PDF is left in the cache.
        assertNull(shadowOf((Activity) sheet.context).getNextStartedActivity());
        assertTrue(sheet.getDialog().isShowing());
        assertEquals(0, ctx.getCacheDir().listFiles((dir, name) -> name.endsWith(".pdf")).length);
    }

    @Test
    public void eachPageImageStreamIsClosedOnceItsPdfPageIsDrawn() throws Exception {
        Uri uri = Uri.parse("content://com.ellatia.mainscanner.fileprovider/page.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        filled(60, 90, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, png);
        boolean[] closed = {false};
        // The stream's close records that it ran, so the test sees whether createPdf closes each
        // page stream.
        shadowOf(ctx.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);
        // The returned PDF is closed right away; only the input stream's close is under test.
        new ExportTask(0, "", null, ctx).createPdf(uris).close();
        assertTrue(closed[0]);
    }

    // Types the password into the lock dialog and saves it
    static void setPassword(ExportFragment sheet, String password) {
        sheet.lockIcon.performClick();
        // The lock icon opens an AlertDialog whose custom view wraps the password field two levels
        // down.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0))
                .setText(password);
        // The positive button saves the password to the sheet.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(password, sheet.password);
    }
}
