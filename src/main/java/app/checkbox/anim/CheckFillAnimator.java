/*
 * Runs one frame of the circle-fill stage of the checkbox animation. Each run reposts a fresh
 * instance after frameDelay until elapsedTime reaches animationDuration. When the box is checked,
 * it then hands off to the tick sweep; when unchecked, it clears animating.
 */
package app.checkbox.anim;

import com.ellatia.mainscanner.util.checkbox.CircleCheckBox;

public class CheckFillAnimator implements Runnable {

    public final CircleCheckBox checkBox;

    public CheckFillAnimator(CircleCheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public void run() {
        checkBox.animating = true;
        checkBox.elapsedTime += checkBox.frameDelay;
        if (checkBox.elapsedTime < checkBox.animationDuration) {
            // Grow the fill while checking, shrink it while unchecking, by one frame's share
            float x = checkBox.maxFillRadius / (checkBox.animationDuration / checkBox.frameDelay);
            if (checkBox.checked) {
                checkBox.fillRadius += x;
            } else {
                checkBox.fillRadius -= x;
            }
            checkBox.postInvalidate();
            checkBox.handler.postDelayed(new CheckFillAnimator(checkBox), (long) checkBox.frameDelay);
        } else {
            if (checkBox.checked) {
                // Resetting elapsedTime to 0 makes the sweep seed its starting point on its first
                // frame.
                checkBox.elapsedTime = 0;
                checkBox.handler.postDelayed(new CheckSweepAnimator(checkBox), (int) checkBox.frameDelay);
            } else {
                checkBox.animating = false;
            }
        }
    }

}
