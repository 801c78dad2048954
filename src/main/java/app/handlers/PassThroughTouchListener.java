package app.handlers;

import android.view.MotionEvent;
import android.view.View;

/** Touch listener that leaves touch events unconsumed. */
public final class PassThroughTouchListener implements View.OnTouchListener {
  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    // Returning false lets the view and its parents still receive the touch.
    return false;
  }
}
