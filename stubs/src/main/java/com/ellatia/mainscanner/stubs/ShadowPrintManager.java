// Stands in for the system's print service behind android.print.PrintManager, which the Robolectric
// host lacks (print() logs that printing is unavailable and returns null). A Robolectric shadow: print()
// runs the adapter as the service does, onStart, onLayout, then onWrite and onFinish, into a PDF file
// named after the document in the folder that the system property scanner.printer.dir names: that
// folder is the printer. It writes what the adapter gives it and nothing of its own. Registered in
// src/test/resources/robolectric.properties (shadows=).
package com.ellatia.mainscanner.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

/**
 * PrintManager whose printer is a folder: each job becomes a PDF file there.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {
    public static final String PRINTER_PROPERTY = "scanner.printer.dir";
    static final String TAG = "ShadowPrintManager";

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
                             PrintAttributes attributes) {
        String printer = System.getProperty(PRINTER_PROPERTY);
        if (printer == null) {
            Log.w(TAG, "No printer: " + PRINTER_PROPERTY + " names no folder");
            return null;
        }
        documentAdapter.onStart();
        documentAdapter.onLayout(null, attributes != null ? attributes : new PrintAttributes.Builder().build(),
                new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        write(documentAdapter, new File(printer, info.getName()));
                    }

                    @Override
                    public void onLayoutFailed(CharSequence error) {
                        Log.w(TAG, printJobName + ": layout failed: " + error);
                        documentAdapter.onFinish();
                    }
                }, new Bundle());
        return null;
    }

    static void write(PrintDocumentAdapter documentAdapter, File file) {
        ParcelFileDescriptor destination;
        try {
            destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (IOException e) {
            Log.w(TAG, file + ": " + e);
            documentAdapter.onFinish();
            return;
        }
        documentAdapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        close(destination);
                        documentAdapter.onFinish();
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        Log.w(TAG, file + ": write failed: " + error);
                        close(destination);
                        file.delete();
                        documentAdapter.onFinish();
                    }
                });
    }

    static void close(ParcelFileDescriptor destination) {
        try {
            destination.close();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }
}
