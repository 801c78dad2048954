/*
 * Runs one of two jobs against a DreamService: actionId 0 sets the dream window's screen
 * brightness from a percentage string, and any other id evaluates value as JavaScript in the
 * service's internal content view. The single value field carries either the brightness or the
 * script, depending on the id.
 */
package app.handlers;

import android.view.Window;
import android.view.WindowManager;

import com.zensavia.core.DreamService;

import kotlin.jvm.internal.Intrinsics;

public final class DreamServiceTask implements Runnable {
  public final int actionId;
  public final DreamService service;
  public final String value;

  public DreamServiceTask(DreamService service, String value, int actionId) {
    this.actionId = actionId;
    this.service = service;
    this.value = value;
  }

  @Override
  public final void run() {
    switch (actionId) {
      case 0: {
        DreamService this$0 = service;
        String brightness = value;
        int i = DreamService.defaultBrightness;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(brightness, "$brightness");
        // Without a window the brightness change is skipped without any error.
        if (this$0.getWindow() != null) {
          WindowManager.LayoutParams layoutParams = this$0.getWindow().getAttributes();
          // The string is a percentage, so "50" gives 0.5. A non-numeric string makes
          // Float.parseFloat throw NumberFormatException, and the window is left unchanged.
          float f = Float.parseFloat(brightness);
          float screenBrightness = f / 100.0F;
          layoutParams.screenBrightness = screenBrightness;
          Window window = this$0.getWindow();
          // The fetched LayoutParams only take effect once they are written back with
          // setAttributes.
          window.setAttributes(layoutParams);
        }
        break;
      }
      default: {
        DreamService this$0 = service;
        String script = value;
        int i = DreamService.defaultBrightness;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(script, "$script");
        this$0.getInternalContentView().evaluateJavascript(script, null);
      }
    }
  }
}
