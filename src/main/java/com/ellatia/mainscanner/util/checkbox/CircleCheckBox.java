/*
 * Draws a round check box with a grey ring, a blue fill of varying radius and a white tick.
 * setChecked resets the animation state and posts a starting runnable to a main-looper handler.
 * onDraw paints only from the public fields, so whatever updates them sets each frame. A click
 * goes to CheckBoxClickListener, and onSizeChanged sizes the ring, fill and tick from the view.
 */
package com.ellatia.mainscanner.util.checkbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import app.checkbox.anim.CheckBoxClickListener;
import app.checkbox.anim.CheckFillAnimator;
import app.checkbox.anim.CheckStartAnimator;

/**
 * A round check box: checking fills the circle and then draws the tick in two strokes,
 * unchecking empties it; the app.checkbox.anim runnables drive the fields frame by frame.
 */
public class CircleCheckBox extends View {

    /**
     * The target state, set at once by setChecked. The fill reflects it only after animating turns
     * false.
     */
    public boolean checked;
    public boolean animating;
    public boolean drawingTick;
    public boolean drawingFirstStroke;

    /**
     * Reset to 0 by each setChecked.
     */
    public float elapsedTime;
    public float frameDelay = 10;
    public float animationDuration = 150;

    /**
     * fillRadius is the radius drawn while animating. maxFillRadius is half the smaller side and
     * stays 0 until the first layout.
     */
    public float fillRadius;
    public float maxFillRadius;

    // The tick starts one arm length left of its origin, runs down-right to the corner and then up-right
    public float tickOriginX;
    public float tickOriginY;
    public float tickArmLength;
    public float firstStrokeEndX;
    public float firstStrokeEndY;
    public float secondStrokeEndX;
    public float secondStrokeEndY;

    /**
     * The animation runnables are posted to the main looper, the same thread onDraw runs on.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.GRAY);
        fillPaint.setColor(0xFF1E88E5);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setColor(Color.WHITE);
        setOnClickListener(new CheckBoxClickListener(this));
    }

    // Starts the fill (checking) or the emptying (unchecking) animation
    public void setChecked(boolean checked) {
        // Setting the current state again does nothing, so a running animation is not restarted.
        if (this.checked == checked) return;
        this.checked = checked;
        // Drops any pending step of the previous animation, so a quick toggle leaves only the new
        // one queued.
        handler.removeCallbacksAndMessages(null);
        animating = true;
        drawingTick = false;
        drawingFirstStroke = false;
        elapsedTime = 0;
        // Checking starts from an empty circle and unchecking from a full one.
        if (checked) {
            fillRadius = 0;
            handler.post(new CheckStartAnimator(this));
        } else {
            fillRadius = maxFillRadius;
            handler.post(new CheckFillAnimator(this));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 40x48 view gives radius 20, a ring width of 2.5, a tick width of about 3.3
        // and an arm length of 8.
        float radius = Math.min(w, h) / 2f;
        ringPaint.setStrokeWidth(radius / 8);
        tickPaint.setStrokeWidth(radius / 6);
        maxFillRadius = radius;
        tickArmLength = radius * 0.4f;
        // Centres the tick, which spans 2.7 arm lengths across and 1.7 down
        tickOriginX = w / 2f - 0.35f * tickArmLength;
        tickOriginY = h / 2f - 0.15f * tickArmLength;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // While animating, the fill follows fillRadius; at rest it is full when checked and absent
        // when not.
        float radius = animating ? fillRadius : (checked ? maxFillRadius : 0);
        if (radius > 0) canvas.drawCircle(cx, cy, radius, fillPaint);
        // The ring is inset by half its stroke width, so the stroke stays inside the view.
        canvas.drawCircle(cx, cy, maxFillRadius - ringPaint.getStrokeWidth() / 2, ringPaint);

        float startX = tickOriginX - tickArmLength;
        // During the tick animation the first stroke runs from the start point to its current end,
        // and the second is added only once drawingFirstStroke is false.
        if (drawingTick) {
            canvas.drawLine(startX, tickOriginY, firstStrokeEndX, firstStrokeEndY, tickPaint);
            if (!drawingFirstStroke) {
                canvas.drawLine(firstStrokeEndX, firstStrokeEndY, secondStrokeEndX, secondStrokeEndY, tickPaint);
            }
        } else if (checked && !animating) {
            // At rest and checked, the whole tick is drawn from the fixed geometry. With arm
            // length 8, the corner sits 8 below the origin and the end point 13.6 right of and
            // 13.6 above the corner.
            float cornerY = tickOriginY + tickArmLength;
            canvas.drawLine(startX, tickOriginY, tickOriginX, cornerY, tickPaint);
            canvas.drawLine(tickOriginX, cornerY, tickOriginX + 1.7f * tickArmLength, cornerY - 1.7f * tickArmLength,
                    tickPaint);
        }
    }
}
