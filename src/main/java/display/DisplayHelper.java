package display;

import android.app.Activity;

/**
 * Keeps the id of the display the app's activities were last updated on (a Duo has two).
 */
public final class DisplayHelper {
    public static int displayId;

    public static void update(Activity activity) {
        displayId = activity.getWindowManager().getDefaultDisplay().getDisplayId();
    }
}
