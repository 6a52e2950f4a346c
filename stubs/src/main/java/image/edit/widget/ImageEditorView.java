/*
 * Stands in for the image-editor library's editor view (not served). A small working view: it shows
 * the picture fitted into the view, draws the items over it, passes touches to its touch detector,
 * and in draw mode records finger strokes on the picture. It has no pinch zoom.
 */
package image.edit.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Shows a picture with items and strokes over it. All item and stroke coordinates are picture
 * pixels.
 */
@SuppressLint("ViewConstructor")
public class ImageEditorView extends View {

    /** Told once the view has its size and can take items. */
    public interface Listener {
        void onReady(ImageEditorView view);
    }

    public Bitmap bitmap;
    public Listener listener;
    public TouchDetector touchDetector;
    public boolean editMode;
    public final ArrayList<EditorItem> items = new ArrayList<>();
    public final ArrayList<Path> strokes = new ArrayList<>();
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Picture to view: view = picture * fitScale + offset. */
    public float fitScale = 1f, offsetX, offsetY;
    public boolean ready;

    /**
     * @param optimizeDrawing the library's drawing-cache switch; this stand-in always draws the
     *                        whole picture, so it has no effect
     */
    public ImageEditorView(Context context, Bitmap bitmap, boolean optimizeDrawing, Listener listener,
                           TouchDetector defaultDetector) {
        super(context);
        this.bitmap = bitmap;
        this.listener = listener;
        this.touchDetector = defaultDetector;
        strokePaint.setColor(Color.RED);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Edit mode moves, turns and selects items; otherwise a finger draws strokes. */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setDefaultTouchDetector(TouchDetector touchDetector) {
        this.touchDetector = touchDetector;
    }

    public void addItem(EditorItem item) {
        items.add(item);
        invalidate();
    }

    /** The user zoom; the stand-in has no pinch zoom, so the picture is never zoomed. */
    public float getDoodleScale() {
        return 1f;
    }

    /** One density-independent pixel in picture pixels at the current fit. */
    public float getUnitSize() {
        return getResources().getDisplayMetrics().density / fitScale;
    }

    public float toX(float viewX) {
        return (viewX - offsetX) / fitScale;
    }

    public float toY(float viewY) {
        return (viewY - offsetY) / fitScale;
    }

    /** Starts a stroke at a picture point. */
    public void startStroke(float x, float y) {
        Path path = new Path();
        path.moveTo(x, y);
        strokes.add(path);
        invalidate();
    }

    /** Carries the last stroke on to a picture point. */
    public void continueStroke(float x, float y) {
        if (strokes.isEmpty()) return;
        strokes.get(strokes.size() - 1).lineTo(x, y);
        invalidate();
    }

    /** Draws the strokes on a canvas in picture pixels. */
    public void drawStrokes(Canvas canvas) {
        strokePaint.setStrokeWidth(4 * getUnitSize());
        for (Path path : strokes) canvas.drawPath(path, strokePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == 0 || h == 0) return;
        fitScale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        offsetX = (w - bitmap.getWidth() * fitScale) / 2f;
        offsetY = (h - bitmap.getHeight() * fitScale) / 2f;
        if (!ready) {
            ready = true;
            if (listener != null) listener.onReady(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(fitScale, fitScale);
        canvas.drawBitmap(bitmap, 0, 0, null);
        drawStrokes(canvas);
        for (EditorItem item : items) item.drawOnPicture(canvas);
        canvas.restoreToCount(save);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchDetector == null) return super.onTouchEvent(event);
        return touchDetector.onTouchEvent(event);
    }
}
