/*
 * Starts the check animation by scheduling the first fill frame one frameDelay later on the
 * checkbox's handler.
 */
package app.checkbox.anim;

import com.ellatia.mainscanner.util.checkbox.CircleCheckBox;

public class CheckStartAnimator implements Runnable {

    public final CircleCheckBox checkBox;

    public CheckStartAnimator(CircleCheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public void run() {
        checkBox.handler.postDelayed(new CheckFillAnimator(checkBox), (long) checkBox.frameDelay);
    }

}
