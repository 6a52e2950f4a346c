// Stands in for the native PDF renderer behind android.graphics.pdf.PdfDocument, which the
// Robolectric host lacks (startPage throws "document is closed!"). A Robolectric shadow: each page
// is drawn on a Bitmap-backed Canvas, and writeTo writes a real PDF of those pages through
// pdfbox-android. Registered in src/test/resources/robolectric.properties (shadows=).
package com.ellatia.mainscanner.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * PdfDocument whose pages are kept as bitmaps and written as a PDF by pdfbox-android.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    public List<PdfDocument.PageInfo> pages = new ArrayList<>();
    public List<Bitmap> pageBitmaps = new ArrayList<>();
    public Bitmap currentBitmap;

    @Implementation
    protected void __constructor__() {
        // No native document to create
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        currentBitmap = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(currentBitmap)),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(page.getInfo());
        pageBitmaps.add(currentBitmap);
        currentBitmap = null;
        // As on the platform, the page's canvas is released and can no longer be drawn on
        ReflectionHelpers.callInstanceMethod(page, "finish");
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return Collections.unmodifiableList(pages);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < pages.size(); i++) {
                PdfDocument.PageInfo info = pages.get(i);
                // Page units are PostScript points, one a bitmap pixel, as on the platform
                PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
                pdf.addPage(page);

                PDImageXObject image = LosslessFactory.createFromImage(pdf, pageBitmaps.get(i));
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(image, 0, 0, info.getPageWidth(), info.getPageHeight());
                }
            }
            // Saved through a buffer, because PDDocument.save closes its stream and the platform's
            // writeTo leaves the caller's stream open
            pdf.save(buffer);
        }
        buffer.writeTo(out);
    }

    @Implementation
    protected void close() {
        for (Bitmap bitmap : pageBitmaps) {
            bitmap.recycle();
        }
        pageBitmaps.clear();
    }
}
