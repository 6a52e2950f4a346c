/*
 * Draws the tick's second stroke. It starts where the first stroke ended and moves the end up and
 * to the right by equal amounts each frame until animationDuration has elapsed. At that point it
 * clears animating and drawingTick and resets elapsedTime, ending the animation chain.
 */
package app.checkbox.anim;

import com.ellatia.mainscanner.util.checkbox.CircleCheckBox;

public class CheckRetractAnimator implements Runnable {

    public final CircleCheckBox checkBox;

    public CheckRetractAnimator(CircleCheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public void run() {
        checkBox.animating = true;
        checkBox.drawingTick = true;

        // elapsedTime is 0 only on the first frame, so the seed happens once per retract stage.
        if (checkBox.elapsedTime == 0) {
            checkBox.secondStrokeEndX = checkBox.firstStrokeEndX;
            checkBox.secondStrokeEndY = checkBox.firstStrokeEndY;
        }

        // The stroke travels 1.7 times the arm length in total. For example, with tickArmLength
        // 10, animationDuration 300 and frameDelay 15, the per-frame step is 17/20 = 0.85 on each
        // axis.
        float distance = 1.7f * checkBox.tickArmLength / (checkBox.animationDuration / checkBox.frameDelay);

        checkBox.secondStrokeEndX += distance;
        checkBox.secondStrokeEndY -= distance;

        checkBox.elapsedTime += checkBox.frameDelay;
        // Unlike the fill stage, the test here uses <=, so one more frame runs when elapsedTime
        // lands exactly on the duration.
        if (checkBox.elapsedTime <= checkBox.animationDuration) {
            checkBox.postInvalidate();
            checkBox.handler.postDelayed(new CheckRetractAnimator(checkBox), (long) checkBox.frameDelay);
        } else {
            checkBox.animating = false;
            checkBox.drawingTick = false;

            checkBox.elapsedTime = 0;
        }
    }

}
