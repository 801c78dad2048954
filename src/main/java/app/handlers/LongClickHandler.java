/*
 * A long-press listener: every case, whatever type holds, reads a constant from a screen class and
 * returns true, marking the long press as handled.
 */
package app.handlers;

import android.view.View;

import com.zensavia.core.DreamService;
import com.zensavia.core.LGSecondScreenActivity;
import com.zensavia.core.MainActivity;
import com.zensavia.core.SecondScreenActivity;

public final class LongClickHandler implements View.OnLongClickListener {
  /**
   * type only picks which constant is read; the result is true in all six cases.
   */
  public final int type;

  public LongClickHandler(int type) {
    this.type = type;
  }

  @Override
  public final boolean onLongClick(View view) {
    switch(type) {
      case 0: {
        int none = DreamService.NONE;
        return true;
      }
      case 1: {
        int none = DreamService.NONE;
        return true;
      }
      case 2: {
        int none = LGSecondScreenActivity.NO_FLAGS;
        return true;
      }
      case 3: {
        int none = MainActivity.NONE;
        return true;
      }
      case 4: {
        int none = MainActivity.NONE;
        return true;
      }
      default: {
        int none = SecondScreenActivity.BASE_INDEX;
        return true;
      }
    }
  }
}
