/*
 * Turns the selected documents into files in the cache directory and posts their FileProvider URIs
 * to the listener on the main thread. With format 0, each non-folder node's first document has its
 * pages saved as JPEGs and merged into one PDF sized to the paper setting, which is encrypted when
 * a password is set. Any other format returns the page JPEGs themselves. createPdf is also used on
 * its own by the export sheet to print JPG pages as one PDF.
 */
package app.export.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.ProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import app.data.AppGlobals;
import app.model.Document;
import app.model.FolderNode;
import app.model.ScanPage;
import app.model.page.PageFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class ExportTask implements Runnable {

    /**
     * Filled from the varargs at the end of the constructor; folder nodes are skipped, and only a
     * node's first document is used.
     */
    public FolderNode[] documents;
    /**
     * 0 gives one PDF per document; any other value gives one JPEG per page.
     */
    public byte format;
    public String password;

    /**
     * Bound to the main looper, so the result reaches the listener on the UI thread wherever run
     * executes.
     */
    public Handler handler;

    public ExportListener listener;
    
    public Context context;

    public ExportTask(int format, String password, ExportListener listener, Context context, FolderNode... documents) {
        this.format = (byte) format;
        this.password = password;

        this.listener = listener;

        handler = new Handler(Looper.getMainLooper());
        
        this.context = context;

        this.documents = documents;
    }

    /**
     * Writes each readable page as a quality-100 JPEG and returns their URIs in page order. Null
     * pages are skipped, and a failed write just leaves that page out. Names are made unique:
     * document Scan with page p1 gives Scan-p1.jpg, then Scan-p1_1.jpg, Scan-p1_2.jpg.
     */
    public final ArrayList<Uri> collectImageUris(Document document) {

        ArrayList<Uri> imageUris = new ArrayList<>();
        for (int i = 0; i < document.getPageCount(); i++) {

            // Open scan page
            ScanPage page = document.getPage(i);
            if (page == null) {
                continue;
            }

            // Open image Bitmap
            Bitmap bmp = page.getBitmap(false);
            if (bmp.getByteCount() > 0) {
                File file = new File(context.getCacheDir(), document.name + "-" + page.name + ".jpg");
                int n = 1;
                while (file.exists()) {
                    file = new File(context.getCacheDir(), document.name + "-" + page.name + "_" + String.valueOf(n) + ".jpg");
                    n++;
                }

                try (FileOutputStream out = new FileOutputStream(file)) {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    Uri uri = FileProvider.getUriForFile(context, "com.ellatia.mainscanner.fileprovider", file);
                    imageUris.add(uri);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Recycled after every page, written or not, so only one page bitmap is held at a
            // time.
            bmp.recycle();
        }

        return imageUris;
    }

    @Override
    public void run() {

        ArrayList<Uri> imageUris;

        /* Open as pdf or jpeg */

        if (format == 0) {
            // Convert documents to array list
            ArrayList<FolderNode> documentList = new ArrayList<>();
            Collections.addAll(documentList, documents);

            imageUris = new ArrayList<>();

            for (int i = 0; i < documentList.size(); i++) {
                FolderNode node = documentList.get(i);
                if (node.isFolder()) {
                    continue;
                }

                Document document = node.documents.get(0);

                // Skip empty documents!
                if (document.getPageCount() == 0) {
                    continue;
                }

                // Fill imageList
                ArrayList<Uri> pageUris = collectImageUris(document);

                // Create pdf
                try {
                    // A null result means pageUris was empty, and the document is then skipped
                    // with no file written.
                    PdfDocument pdfDocument = createPdf(pageUris);
                    if (pdfDocument != null) {
                        // No pages means no image could be decoded; the document is closed and no
                        // PDF is written.
                        if (pdfDocument.getPages().size() == 0) {
                            pdfDocument.close();
                            continue;
                        }

                        // Open file and save pdf
                        File file = new File(this.context.getCacheDir(), document.name + ".pdf");
                        // Unique naming as for pages: Scan.pdf, then Scan_1.pdf, Scan_2.pdf.
                        int n = 1;
                        while (file.exists()) {
                            file = new File(this.context.getCacheDir(), document.name + "_" + String.valueOf(n) + ".pdf");
                            n++;
                        }

                        // The plain PDF is fully written and closed before it is read back for
                        // encryption.
                        try (FileOutputStream outputStream = new FileOutputStream(file)) {
                            pdfDocument.writeTo(outputStream);
                        } finally {
                            pdfDocument.close();
                        }

                        // If we have a password protect the document
                        if (!password.isEmpty()) {
                            // The owner and user passwords are the same string, and printing and
                            // content extraction are turned off.
                            AccessPermission accessPermission = new AccessPermission();
                            accessPermission.setCanPrint(false);
                            accessPermission.setCanExtractContent(false);

                            ProtectionPolicy pp = new StandardProtectionPolicy(this.password, this.password, accessPermission);
                            pp.setEncryptionKeyLength(128);

                            // Security.addProvider ignores a provider that is already registered,
                            // so repeating this on each document adds nothing.
                            Security.addProvider(new BouncyCastleProvider());

                            // Loading from a stream reads the whole plain file first, so the
                            // encrypted document is saved over it under the same name.
                            try (InputStream plainStream = new FileInputStream(file);
                                 PDDocument doc = PDDocument.load(plainStream)) {
                                doc.protect(pp);
                                doc.save(file);
                            }
                        }

                        Uri documentUri = FileProvider.getUriForFile(this.context, "com.ellatia.mainscanner.fileprovider", file);
                        // The URI is added after encryption. If protecting the file fails, the
                        // PDF is not shared.
                        imageUris.add(documentUri);
                    }

                } catch (Exception e) {
                    // A failure in one document drops only that document's PDF; the loop goes on
                    // with the next.
                    e.printStackTrace();
                }
            }
        }
        else {
            // JPG output skips the password and merges no files; every page URI from every
            // document goes into one flat list.
            imageUris = new ArrayList<>();
            for (FolderNode node : documents) {
                if (node.isFolder()) {
                    continue;
                }

                imageUris.addAll(collectImageUris(node.documents.get(0)));
            }
        }

        // The listener is called once per run, even with an empty list, so run needs a non-null
        // listener; createPdf does not use it.
        handler.post(() -> listener.onExportFinished(imageUris));
    }
    
    public interface ExportListener {
        void onExportFinished(ArrayList<Uri> uris);
    }

    /**
     * Builds one page per decodable image and returns null for an empty list; the caller must
     * close the result. A 210 × 297 mm paper gives 595 × 842 pt, and a 4000 × 3000 image turns it
     * to 842 × 595; the scale min(0.2105, 0.1983) = 0.1983 draws it 793 × 595, shifted 24 pt
     * right.
     */
    public final PdfDocument createPdf(ArrayList<Uri> imageUris) {
        // No document without images
        if (imageUris.size() == 0) {
            return null;
        }

        // Create document
        PdfDocument document = new PdfDocument();

        // For every page in the list
        for (int i = 0; i < imageUris.size(); i++) {
            // Get image bitmap from file path
            try (InputStream imageInputStream = this.context.getContentResolver().openInputStream(imageUris.get(i))) {
                Bitmap bitmap = BitmapFactory.decodeStream(imageInputStream);

                // An unreadable stream gives a null bitmap; the exception this raises is caught
                // below, so that image is skipped.
                if (bitmap.getByteCount() == 0) {
                    continue;
                }

                // The stored paper size in points (1 mm = 72 / 25.4 pt), turned to landscape for an
                // image wider than it is high
                PageFormat.PaperSize paperSize = AppGlobals.settings.paperSize.get();
                boolean landscape = bitmap.getWidth() > bitmap.getHeight();
                int pageWidth = Math.round((landscape ? paperSize.heightMm : paperSize.widthMm) * 72 / 25.4f);
                int pageHeight = Math.round((landscape ? paperSize.widthMm : paperSize.heightMm) * 72 / 25.4f);

                // Create a new page
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i + 1).create();
                PdfDocument.Page page = document.startPage(pageInfo);

                // The image scaled to fit inside the page, keeping its proportions, and centred
                float scale = Math.min((float) pageWidth / bitmap.getWidth(), (float) pageHeight / bitmap.getHeight());
                page.getCanvas().translate((pageWidth - bitmap.getWidth() * scale) / 2, (pageHeight - bitmap.getHeight() * scale) / 2);
                page.getCanvas().scale(scale, scale);

                // Copy image on canvas
                page.getCanvas().drawBitmap(bitmap, 0, 0, new Paint());
                document.finishPage(page);
                // Recycled only after finishPage, once the page content has been written.
                bitmap.recycle();

            } catch (Exception e) {
                // Pages that cannot be read are skipped
            }
        }

        return document;
    }
}
