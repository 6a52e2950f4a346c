/*
 * Base for editor annotations that, while selected, draw a half-transparent dashed box with a
 * round rotation handle on its right, and test whether a touch lands on that handle. drawOnTop and
 * canRotate both use bounds as scratch space and rebuild it from rect before each use. Both size
 * their geometry in editor unit sizes divided by the doodle scale, so the handle keeps the same
 * size on screen. The rotating flag is only stored here for the editor to read back.
 */
package app.ui.annotations;

import app.util.AppUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import image.edit.widget.EditorItem;

import com.ellatia.mainscanner.R;

public abstract class AnnotationShape extends EditorItem {
    public Paint paint;
    public int color;
    public Rect bounds;
    public boolean rotating = false;

    public PointF handleOffset = new PointF();

    public AnnotationShape(Context context, image.edit.widget.ImageEditorView editor, int rotationDegrees, float x, float y) {
        super(editor, rotationDegrees, x, y);
        bounds = new Rect();
        paint = new Paint();
        color = androidx.core.content.ContextCompat.getColor(context, R.color.colorPrimary);
    }

    @Override
    public void drawOnTop(Canvas canvas) {
        if (isSelected) {
            int save = canvas.save();
            // Undoing the zoom around the pivot lets padding and handle be drawn in screen units;
            // bounds is scaled up by the same factor about the same point so it still wraps the
            // item.
            float scale = 1f / editor.getDoodleScale();

            canvas.scale(scale, scale, pivotX - position.x, pivotY - position.y);
            bounds.set(rect);

            AppUtils.scaleRect(bounds, editor.getDoodleScale(),
                    pivotX - position.x, pivotY - position.y);

            float unitSize = editor.getUnitSize();
            bounds.left -= unitSize * 3;
            bounds.top -= unitSize * 3;
            bounds.right += unitSize * 3;
            bounds.bottom += unitSize * 3;

            //Paint it with a transparent shade
            paint.setShader(null);
            // A shader would override the colour, so it is cleared before the grey
            // half-transparent fill.
            paint.setColor( 0x88888888 );
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1f);
            canvas.drawRect(bounds, paint);

            //Draw the selection border
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(unitSize * 3f);
            // Dashes are 60 on and 60 off, and the effect is removed right after so the handle
            // draws solid.
            paint.setPathEffect(new DashPathEffect(new float[] { 60, 60 }, 0 ));
            canvas.drawRect(bounds, paint);
            paint.setPathEffect(null);

            // The handle is a 19-unit stem from the middle of the right edge, then a circle of
            // radius 8 centred 27 units out, so the circle spans 19 to 35 units past the padded
            // edge.
            canvas.drawLine(bounds.right, bounds.top + bounds.height() / 2,
                    bounds.right + 19 * unitSize, bounds.top + bounds.height() / 2, paint);
            canvas.drawCircle(bounds.right + 27 * unitSize, bounds.top + bounds.height() / 2, unitSize * 8, paint);

            canvas.restoreToCount(save);
        }
    }

    @Override
    public boolean canRotate(float touchX, float touchY) {
        float locationX = position.x;
        float locationY = position.y;
        // The touch is taken relative to position and rotated by minus the item's rotation about
        // the pivot, which brings it into the unrotated frame of rect.
        PointF point = AppUtils.rotatePoint(handleOffset, (int) -rotationDegrees, touchX - locationX, touchY - locationY,
                pivotX - locationX, pivotY - locationY);
        bounds.set(rect);
        float padding = editor.getUnitSize() * 13f / editor.getDoodleScale();
        bounds.top -= padding;
        bounds.right += padding;
        bounds.bottom += padding;

        //Only the handle area to the right of the bounds counts as a hit
        if (point.x >= bounds.right && point.x <= editor.getUnitSize() * 35f / editor.getDoodleScale() + bounds.right) {
            if (point.y >= bounds.top && point.y <= bounds.bottom)
                return true;
        }
        return false;
    }

    @Override
    public boolean isRotating() {
        return rotating;
    }

    @Override
    public void setRotating(boolean rotating) {
        this.rotating = rotating;
    }
}
