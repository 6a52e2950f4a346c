package app.ui.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import image.edit.widget.ImageEditorView;

/**
 * The signature in the sign editor: its bitmap drawn into its bounds, moved by position and turned
 * by rotationDegrees around the bounds' centre.
 */
public class SignOverlay extends AnnotationShape {
    public Bitmap bitmap;
    /**
     * The signature's area in the overlay's own coordinates (the item's area itself). It hides
     * AnnotationShape.bounds, which is reused for the selection frame and the handle hit area.
     */
    public Rect bounds;

    /* An overlay placed at pageBounds (page pixels), turned by rotationDegrees */
    public SignOverlay(Context context, ImageEditorView editor, Bitmap bitmap, Rect pageBounds, int rotationDegrees) {
        super(context, editor, rotationDegrees, pageBounds.left, pageBounds.top);
        this.bitmap = bitmap;
        rect.set(0, 0, pageBounds.width(), pageBounds.height());
        bounds = rect;
        pivotX = pageBounds.exactCenterX();
        pivotY = pageBounds.exactCenterY();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, null, bounds, null);
    }
}
