/*
 * Routes touches from three screens by type: 0 treats context as a DreamService, 1 as a
 * MainActivity, and any other value as a SecondScreenActivity, so a context that does not match
 * type fails the cast. It always returns false, so the view still receives the touch.
 */
package app.handlers;

import kotlin.jvm.internal.Intrinsics;

import android.content.ContextWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.zensavia.core.DreamService;
import com.zensavia.core.MainActivity;
import com.zensavia.core.SecondScreenActivity;

/** Touch listener shared by the dream service and the web activities, selected by type. */
public final class TouchHandler implements View.OnTouchListener {
  public final int type;
  /**
   * This must be the screen that matches type, because it is cast on every touch.
   */
  public final ContextWrapper context;

  public TouchHandler(ContextWrapper context, int type) {
    this.type = type;
    this.context = context;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    switch (type) {
      case 0 -> {
        DreamService dreamService = (DreamService) context;

        int none = DreamService.NONE;

        Intrinsics.checkNotNullParameter(dreamService, "this$0");
        // Any touch asks the dream service to schedule its return to the loop.
        dreamService.scheduleBackToLoop();

      }
      case 1 -> {
        MainActivity mainActivity = (MainActivity) context;

        int none = MainActivity.NONE;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        // Touches before the page is ready are ignored, including the lastAppActive stamp.
        if (mainActivity.isReady) {
          // the demo is in use: KioskTask pings the monitor app once a minute while this is recent.
          // Stamped once a gesture (a synchronous prefs write), not on every move.
          if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mainActivity.app.setTimestamp("lastAppActive");
          }
          // A null binding raises the uninitialized-property error. Otherwise MainActivityTask
          // kind 11 is posted to the WebView's queue, so it runs after the current touch event.
          androidx.fragment.app.f0_2 binding = mainActivity.binding;
          if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
          }

          ((WebView) binding.c).post(new MainActivityTask(mainActivity, 11));
        }

      }
      default -> {
        SecondScreenActivity secondScreenActivity = (SecondScreenActivity) context;

        Intrinsics.checkNotNullParameter(secondScreenActivity, "this$0");
        // Same pattern for the second screen: it is gated by pageReady and posts
        // SecondScreenWebRunnable kind 3 to its WebView.
        if (secondScreenActivity.pageReady) {
          androidx.fragment.app.f0_2 binding = secondScreenActivity.binding;
          if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
          }

          ((WebView) binding.c).post(new SecondScreenWebRunnable(secondScreenActivity, 3));
        }

      }
    }

    return false;
  }
}
