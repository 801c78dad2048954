package app.handlers;

import kotlin.jvm.internal.Intrinsics;

import android.view.MotionEvent;
import android.view.View;

import com.zensavia.core.DreamService;

/**
 * On any touch, asks the dream service to run delayedRestart() in the web view named webViewName.
 */
public final class DreamTouchListener implements View.OnTouchListener {
    public final String webViewName;

    public DreamTouchListener(DreamService dreamService, String str) {
        this.dreamService = dreamService;
        this.webViewName = str;
    }

    public final DreamService dreamService;

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        DreamService dreamService = this.dreamService;
        String str = this.webViewName;
        int n = DreamService.defaultBrightness;
        Intrinsics.checkNotNullParameter(dreamService, "this$0");
        Intrinsics.checkNotNullParameter(str, "$webViewName");
        dreamService.evalInWebView(str, "delayedRestart()");
        // Returns false so the touch is not consumed and the view still handles it as usual.
        return false;
    }
}
