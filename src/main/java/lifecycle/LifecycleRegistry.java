package lifecycle;

import android.app.Activity;

/**
 * Registry of the activity that last paused: SecondScreenActivity registers itself when it pauses
 * its page.
 */
public final class LifecycleRegistry {
    public static final LifecycleRegistry instance = new LifecycleRegistry();

    public Activity pausedActivity;

    public final void register(Activity activity) {
        this.pausedActivity = activity;
    }
}
