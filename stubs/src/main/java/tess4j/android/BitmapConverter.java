// Stand-in for the image hand-over of an on-device OCR engine, which takes the android Bitmap
// itself: here recognition runs in tess4j on the JVM host, which reads java.awt images, so this
// only copies the Bitmap's pixels into a BufferedImage.
package tess4j.android;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;

/**
 * Turns an android Bitmap into the BufferedImage that tess4j reads.
 */
public class BitmapConverter {

    public static BufferedImage toBufferedImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        return image;
    }
}
