/*
 * Stands in for the image-editor library's item base class (a selectable item that the editor view
 * draws over the picture and that can be moved and rotated by touch). The library is not served:
 * this keeps only the members that the app's items use.
 */
package image.edit.widget;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;

/**
 * An item on the picture. Its own coordinates start at {@link #position} (picture pixels) and it
 * turns by {@link #rotationDegrees} around the pivot.
 */
public abstract class EditorItem {
    public ImageEditorView editor;
    /** Where the item's own coordinates start on the picture. */
    public PointF position = new PointF();
    /** The turning point on the picture. */
    public float pivotX, pivotY;
    public float rotationDegrees;
    /** The item's area in its own coordinates. */
    public Rect rect = new Rect();
    /** Whether this is the editor's selected item, which draws its frame. */
    public boolean isSelected;

    public EditorItem(ImageEditorView editor, int rotationDegrees, float x, float y) {
        this.editor = editor;
        this.rotationDegrees = rotationDegrees;
        position.set(x, y);
    }

    /** Draws the item in its own coordinates. */
    public abstract void draw(Canvas canvas);

    /** Draws what shows above the item (such as its selection frame), in its own coordinates. */
    public abstract void drawOnTop(Canvas canvas);

    /** Whether a touch at this picture point grabs the rotation handle. */
    public abstract boolean canRotate(float x, float y);

    public abstract boolean isRotating();

    public abstract void setRotating(boolean rotating);

    /** Moves the item to a new start point; the pivot moves along. */
    public void moveTo(float x, float y) {
        pivotX += x - position.x;
        pivotY += y - position.y;
        position.set(x, y);
    }

    /** Whether the picture point lies on the item's area, its rotation taken into account. */
    public boolean contains(float x, float y) {
        double rad = Math.toRadians(-rotationDegrees);
        float dx = x - pivotX, dy = y - pivotY;
        float localX = (float) (dx * Math.cos(rad) - dy * Math.sin(rad)) + pivotX - position.x;
        float localY = (float) (dx * Math.sin(rad) + dy * Math.cos(rad)) + pivotY - position.y;
        return rect.contains((int) localX, (int) localY);
    }

    /** Draws the item on the picture's canvas: moved to its position and turned around its pivot. */
    void drawOnPicture(Canvas canvas) {
        int save = canvas.save();
        canvas.translate(position.x, position.y);
        canvas.rotate(rotationDegrees, pivotX - position.x, pivotY - position.y);
        draw(canvas);
        drawOnTop(canvas);
        canvas.restoreToCount(save);
    }
}
