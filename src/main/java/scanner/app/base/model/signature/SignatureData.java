package scanner.app.base.model.signature;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The signature placed on a page (ScanPage.signature): its PNG file, its bounds on the rendered
 * page and its rotation in degrees around the bounds' centre.
 */
public class SignatureData {
    // Empty until a file is given, so a new signature has no file yet
    public String path = "";
    public Rect bounds;
    public short rotation;

    // The signature image, null while its file is missing
    public Bitmap getBitmap() {
        return BitmapFactory.decodeFile(path);
    }

    // Removes the signature's file
    public void clear() {
        new File(path).delete();
    }

    // Writes the signature image to its file and keeps its new place on the page
    public void update(Bitmap bitmap, Rect bounds, short rotation) {
        try (FileOutputStream stream = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.bounds = bounds;
        this.rotation = rotation;
    }
}
