/*
 * Draws the tick's first stroke. It starts one arm length left of the tick origin and moves down
 * and to the right by equal x and y steps each frame. When elapsedTime passes animationDuration,
 * it clears drawingFirstStroke, resets elapsedTime and schedules the retract stage.
 */
package app.checkbox.anim;

import com.ellatia.mainscanner.util.checkbox.CircleCheckBox;

public class CheckSweepAnimator implements Runnable {

    public final CircleCheckBox checkBox;

    public CheckSweepAnimator(CircleCheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public void run() {
        checkBox.drawingFirstStroke = true;
        checkBox.animating = true;
        checkBox.drawingTick = true;
        if (checkBox.elapsedTime == 0) {
            // The start point is seeded only on the first frame, when the fill stage has reset
            // elapsedTime to 0.
            checkBox.firstStrokeEndX = checkBox.tickOriginX - checkBox.tickArmLength;
            checkBox.firstStrokeEndY = checkBox.tickOriginY;
        }
        // The same step is applied to x and y, giving a 45-degree line. For example, tickArmLength
        // 10 over 300/15 = 20 frames gives 0.5 per frame.
        float distanceX = checkBox.tickArmLength / (checkBox.animationDuration / checkBox.frameDelay);
        checkBox.firstStrokeEndX += distanceX;
        checkBox.firstStrokeEndY += distanceX;
        checkBox.elapsedTime += checkBox.frameDelay;
        if (checkBox.elapsedTime <= checkBox.animationDuration) {
            checkBox.postInvalidate();
            checkBox.handler.postDelayed(new CheckSweepAnimator(checkBox), (int) checkBox.frameDelay);
        } else {
            // drawingTick stays true so the finished first stroke keeps being drawn while the
            // retract stage runs.
            checkBox.drawingFirstStroke = false;

            // The reset to 0 lets the retract stage copy this stroke's end as its own starting
            // point.
            checkBox.elapsedTime = 0;
            checkBox.handler.postDelayed(new CheckRetractAnimator(checkBox), (long) checkBox.frameDelay);
        }
    }

}
