/*
 * Draws a crop outline through four corner Points, with a round handle at each, and lets one
 * finger drag the nearest handle while keeping it inside the view. Nothing is drawn until
 * setCropPoints or resetCropPoints has filled keys 0 to 3. ACTION_DOWN picks a corner into
 * dragged, ACTION_MOVE moves that Point in place, and ACTION_UP or ACTION_CANCEL ends the drag and
 * sends the listener copies.
 */
package com.ellatia.mainscanner.util.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Four crop corners over the page image, each dragged by touch; the corners are in this view's
 * pixels, in the order top-left, top-right, bottom-left, bottom-right.
 */
public class CropOverlayView extends View {

    /**
     * Told the corners after each drag.
     */
    public interface CropListener {
        /**
         * Receives copies made by getCropPoints, so changing them does not move the drawn corners.
         */
        void onCropChanged(SparseArray<Point> corners);
    }

    /**
     * Holds the very Points passed to setCropPoints, so a drag also moves the caller's Points.
     */
    public SparseArray<Point> corners = new SparseArray<>();
    public CropListener cropListener;
    public int dragged = -1; // Index of the corner being dragged
    public float handleRadius;
    public Paint linePaint, handlePaint;

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // 12 dp in pixels, e.g. 36 px at density 3; a touch reaches three times this, 108 px.
        handleRadius = 12 * density;
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        linePaint.setStrokeWidth(2 * density);
        linePaint.setStyle(Paint.Style.STROKE);
        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStyle(Paint.Style.FILL);
    }

    public void setCropListener(CropListener cropListener) {
        this.cropListener = cropListener;
    }

    /**
     * Each Point is copied, so the result stays fixed while later drags move the corners; it is
     * empty before any corners are set.
     */
    public SparseArray<Point> getCropPoints() {
        SparseArray<Point> points = new SparseArray<>();
        for (int i = 0; i < corners.size(); i++) {
            points.put(i, new Point(corners.get(i)));
        }
        return points;
    }

    public void setCropPoints(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight) {
        corners.put(0, topLeft);
        corners.put(1, topRight);
        corners.put(2, bottomLeft);
        corners.put(3, bottomRight);
        invalidate();
    }

    // Corners at the edges of the view, sized by its layout params when they give a size
    public void resetCropPoints() {
        ViewGroup.LayoutParams params = getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT are negative and fall back to the laid-out size, which is
        // 0 before layout and puts all four corners at the origin.
        int width = params != null && params.width > 0 ? params.width : getWidth();
        int height = params != null && params.height > 0 ? params.height : getHeight();
        setCropPoints(new Point(0, 0), new Point(width, 0), new Point(0, height), new Point(width, height));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (corners.size() != 4) return;
        // Walks top-left, top-right, bottom-right, bottom-left so the edges follow the sides
        // instead of crossing from corner 1 to corner 2; (i + 1) % 4 closes the loop.
        int[] ring = {0, 1, 3, 2};
        for (int i = 0; i < 4; i++) {
            Point a = corners.get(ring[i]);
            Point b = corners.get(ring[(i + 1) % 4]);
            canvas.drawLine(a.x, a.y, b.x, b.y, linePaint);
        }
        for (int i = 0; i < 4; i++) {
            canvas.drawCircle(corners.get(i).x, corners.get(i).y, handleRadius, handlePaint);
            canvas.drawCircle(corners.get(i).x, corners.get(i).y, handleRadius, linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearest corner within reach of the finger
                dragged = -1;
                // Beyond three handle radii from every corner nothing is picked; with <= an
                // equally near later corner wins.
                double nearest = handleRadius * 3;
                for (int i = 0; i < corners.size(); i++) {
                    double distance = Math.hypot(event.getX() - corners.get(i).x, event.getY() - corners.get(i).y);
                    if (distance <= nearest) {
                        nearest = distance;
                        dragged = i;
                    }
                }
                // Returning false on ACTION_DOWN means this view gets no more events of the
                // gesture.
                return dragged >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragged < 0) return false;
                // Clamped to 0..width and 0..height, e.g. x = -20 becomes 0.
                corners.get(dragged).set(
                        (int) Math.max(0, Math.min(getWidth(), event.getX())),
                        (int) Math.max(0, Math.min(getHeight(), event.getY())));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged < 0) return false;
                dragged = -1;
                // Fires once per drag, at its end, not on each move.
                if (cropListener != null) cropListener.onCropChanged(getCropPoints());
                return true;
        }
        return super.onTouchEvent(event);
    }
}
