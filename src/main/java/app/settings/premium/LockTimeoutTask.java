/*
 * A timer task that, when it fires on the timer's own thread, cancels the activity's timer and
 * finishes the activity.
 */
package app.settings.premium;

import com.ellatia.mainscanner.activity.settings.AppLockActivity;

import java.util.TimerTask;

public class LockTimeoutTask extends TimerTask {

    public final AppLockActivity activity;

    public LockTimeoutTask(AppLockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.timer.cancel();
        activity.finish();
    }
}
