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
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.ellatia.mainscanner.R;
import com.ellatia.mainscanner.activity.editor.ScanEditorActivity;
import com.ellatia.mainscanner.activity.fm.MainActivity;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import app.data.AppGlobals;
import app.model.Document;
import app.model.ScanPage;
import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        AppGlobals.rootNode = null;
        AppGlobals.init(ctx);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider keeps the cache folder it found first, and each test has its own
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    // A document in the root folder with a 60x90 PNG page of each colour
    Document document(String name, int... colors) throws Exception {
        ArrayList<ScanPage> pages = new ArrayList<>();
        for (int color : colors) {
            File file = new File(ctx.getFilesDir(), name + pages.size() + ".png");
            Bitmap bitmap = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            pages.add(new ScanPage(file));
        }
        Document doc = new Document(Document.UNSAVED_ID, name, AppGlobals.rootNode.folder.id, AppUtils.now(), pages);
        doc.save(ctx, true);
        AppGlobals.rootNode.documents.add(doc);
        AppGlobals.rootNode.getChildren();
        return doc;
    }

    static <T extends AppCompatActivity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    // Opens the export sheet from the editor's export menu
    ExportFragment fromEditor(Document doc) {
        ScanEditorActivity editor = start(ScanEditorActivity.class, new Intent().putExtra("node_for_edit", (int) doc.id));
        shadowOf(editor).clickMenuItem(R.id.menuItem);
        idle();
        return editor.exportDialog;
    }

    // Opens the export sheet from the file manager's edit mode with the first `count` items selected
    static ExportFragment fromFileManager(int count) {
        MainActivity main = start(MainActivity.class, new Intent());
        shadowOf(main).clickMenuItem(R.id.menuItem_edit);
        idle();
        RecyclerView grid = main.recyclerView;
        for (int i = 0; i < count; i++) {
            layout(grid).findViewHolderForAdapterPosition(i).itemView.performClick();
            idle();
        }
        main.exportButton.performClick();
        idle();
        return (ExportFragment) main.getSupportFragmentManager().findFragmentByTag(ExportFragment.class.getName());
    }

    static RecyclerView layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1800);
        return rv;
    }

    // Clicks the option's cell and waits for the export thread and its result on the main thread
    static void choose(ExportFragment sheet, ExportOption option) throws Exception {
        RecyclerView options = layout(sheet.getView().findViewById(R.id.recyclerView_options));
        options.findViewHolderForAdapterPosition(option.ordinal()).itemView.performClick();
        assertNotNull(sheet.progressDialog);
        sheet.exportThread.join();
        idle();
        assertNull(sheet.progressDialog);
    }

    // The chooser's target intent, whose streams are content URIs with a read grant
    static Intent shared(ExportFragment sheet, String type) {
        Intent chooser = shadowOf((Activity) sheet.context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(type, send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        for (Uri uri : uris(send)) assertEquals("com.ellatia.mainscanner.fileprovider", uri.getAuthority());
        assertFalse(sheet.isAdded());
        return send;
    }

    static ArrayList<Uri> uris(Intent send) {
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    PDDocument pdf(Uri uri, String password) throws Exception {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            return password == null ? PDDocument.load(in) : PDDocument.load(in, password);
        }
    }

    @Test
    public void editorMenuSharesOnePdfADocumentWithAPageAScan() throws Exception {
        Document doc = document("Receipt", Color.RED, Color.BLUE);
        ExportFragment sheet = fromEditor(doc);
        choose(sheet, ExportOption.open_as);
        ArrayList<Uri> uris = uris(shared(sheet, "application/pdf"));
        assertEquals(1, uris.size());
        try (PDDocument pdf = pdf(uris.get(0), null)) {
            assertEquals(2, pdf.getNumberOfPages());
            assertEquals(60, pdf.getPage(0).getMediaBox().getWidth(), 0.01);
        }

        // A second export keeps the first file: Receipt.pdf, then Receipt_1.pdf
        sheet = fromEditor(doc);
        choose(sheet, ExportOption.open_as);
        assertEquals("Receipt_1.pdf", uris(shared(sheet, "application/pdf")).get(0).getLastPathSegment());
        assertTrue(new File(ctx.getCacheDir(), "Receipt.pdf").exists());
    }

    @Test
    public void fileManagerEditModeSharesJpgAPageAndJpgDropsThePassword() throws Exception {
        document("A", Color.RED, Color.GREEN);
        document("B", Color.BLUE);
        ExportFragment sheet = fromFileManager(2);
        setPassword(sheet, "s3cret");
        sheet.getView().findViewById(R.id.layout_jpg_type).performClick();
        assertEquals("", sheet.password);
        assertEquals(View.GONE, sheet.lockIcon.getVisibility());

        choose(sheet, ExportOption.open_as);
        ArrayList<Uri> uris = uris(shared(sheet, "image/jpeg"));
        assertEquals(3, uris.size());
        for (Uri uri : uris) {
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                Bitmap page = BitmapFactory.decodeStream(in);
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
        assertEquals(ctx.getString(R.string.root_folder_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = uris(send).get(0);
        try {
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
        document("Empty");
        ExportFragment sheet = fromFileManager(1);
        choose(sheet, ExportOption.open_as);
        assertNull(shadowOf((Activity) sheet.context).getNextStartedActivity());
        assertTrue(sheet.getDialog().isShowing());
        assertEquals(0, ctx.getCacheDir().listFiles((dir, name) -> name.endsWith(".pdf")).length);
    }

    // Types the password into the lock dialog and saves it
    static void setPassword(ExportFragment sheet, String password) {
        sheet.lockIcon.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0))
                .setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(password, sheet.password);
    }
}
