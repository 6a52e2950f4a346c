/*
 * Stands in for the image-editor library's touch detector (not served): it turns the view's motion
 * events into down, scroll and up gestures for its touch handler.
 */
package image.edit.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Recognises gestures with the platform's GestureDetector (a scroll starts past the touch slop)
 * and hands them to a {@link TouchHandler}.
 */
public class TouchDetector {
    public final TouchHandler handler;
    public final GestureDetector detector;

    public TouchDetector(Context context, TouchHandler handler) {
        this.handler = handler;
        this.detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                handler.onDown(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                handler.onScroll(e2.getX(), e2.getY());
                return true;
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            handler.onUp();
        }
        return true;
    }
}
