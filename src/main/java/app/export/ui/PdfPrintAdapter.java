package app.export.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands one exported PDF to the system's print service: onLayout reports it as a document of its
 * pages, named after its file, and onWrite copies the file to the destination.
 */
public class PdfPrintAdapter extends PrintDocumentAdapter {

    public Context context;
    public Uri pdfUri;
    // Opens a protected PDF to count its pages
    public String password;

    public PdfPrintAdapter(Context context, Uri pdfUri, String password) {
        this.context = context;
        this.pdfUri = pdfUri;
        this.password = password;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        try (InputStream in = context.getContentResolver().openInputStream(pdfUri);
             PDDocument pdf = PDDocument.load(in, password)) {
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(pdfUri.getLastPathSegment())
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pdf.getNumberOfPages())
                    .build(), true);
        } catch (IOException e) {
            callback.onLayoutFailed(e.getMessage());
        }
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        try (InputStream in = context.getContentResolver().openInputStream(pdfUri);
             OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
        } catch (IOException e) {
            callback.onWriteFailed(e.getMessage());
        }
    }
}
