package app.handlers;

import android.app.Activity;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.fragment.app.f0_2;

import com.zensavia.core.SecondScreenActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Posted work for the second screen. Mode 0 forwards an event name to the page, and any other mode
 * sets the window brightness.
 */
public final class SecondScreenRunnable2 implements Runnable {

    public final int mode;
    public final SecondScreenActivity activity;
    public final String value;


    public SecondScreenRunnable2(SecondScreenActivity secondScreenActivity,String value,int mode) {
        this.mode = mode;
        this.activity = secondScreenActivity;
        this.value = value;
    }
    @Override
    public final void run() {
        switch (mode){
            case 0:
                SecondScreenActivity secondScreenActivity = this.activity;
                String str = this.value;
                int baseIndex = SecondScreenActivity.BASE_INDEX;
                Intrinsics.checkNotNullParameter(secondScreenActivity, "this$0");
                Intrinsics.checkNotNullParameter(str, "$eventName");
                // If binding is null, the run ends in an exception and the event is not delivered.
                f0_2 binding = secondScreenActivity.binding;
                if (binding != null) {
                    ((WebView) binding.c).evaluateJavascript("handleEventFromOtherScreen('" + str + "')", null);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            default:
                Activity activity = this.activity;
                String value = this.value;
                int defaultCode = SecondScreenActivity.BASE_INDEX;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(value, "$brightness");
                WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
                // value is a percentage: "50" becomes 0.5. A non-numeric string throws
                // NumberFormatException.
                attributes.screenBrightness = ((float) Float.parseFloat(value)) / 100.0f;
                activity.getWindow().setAttributes(attributes);
        }
    }
}
