package app.handlers;

import android.view.WindowManager;
import android.webkit.WebView;

import androidx.fragment.app.f0_2;

import com.zensavia.core.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Posted work for the main activity. Depending on mode, value holds a brightness percentage, an
 * app list, an event name or a page function name.
 */
public final class MainActivityRunnable implements Runnable {

    public final int mode;

    public final MainActivity activity;
    public final String value;

    public MainActivityRunnable(int mode, MainActivity mainActivity,String value) {
        this.mode = mode;
        this.activity = mainActivity;
        this.value = value;

    }
    @Override
    public final void run() {
        switch (mode){
            case 0:
                MainActivity mainActivity = activity;
                String str = value;
                int defaultCode = MainActivity.DEFAULT_CODE;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                Intrinsics.checkNotNullParameter(str, "$brightness");
                WindowManager.LayoutParams attributes = mainActivity.getWindow().getAttributes();
                // value is a percentage: "75" becomes 0.75. A non-numeric string throws
                // NumberFormatException.
                attributes.screenBrightness = ((float) Float.parseFloat(str)) / 100.0f;
                mainActivity.getWindow().setAttributes(attributes);
                return;
            case 1:
                MainActivity mainActivity2 = activity;
                String str2 = value;
                int defaultCode2 = MainActivity.DEFAULT_CODE;
                Intrinsics.checkNotNullParameter(mainActivity2, "this$0");
                Intrinsics.checkNotNullParameter(str2, "$appsLaunched");
                // If binding is null, the run ends in an exception and nothing reaches the page.
                f0_2 binding = mainActivity2.binding;
                if (binding != null) {
                    ((WebView) binding.c).evaluateJavascript("logEvent('AL', {apps: '" + str2 + "'})", null);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            case 2:
                MainActivity mainActivity6 = activity;
                String str6 = value;
                int defaultCode3 = MainActivity.DEFAULT_CODE;
                Intrinsics.checkNotNullParameter(mainActivity6, "this$0");
                Intrinsics.checkNotNullParameter(str6, "$eventName");
                f0_2 binding5 = mainActivity6.binding;
                if (binding5 != null) {
                    ((WebView) binding5.c).evaluateJavascript("handleEventFromOtherScreen('" + str6 + "')", null);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            case 3:
                MainActivity mainActivity3 = activity;
                String str3 = value;
                Intrinsics.checkNotNullParameter(mainActivity3, "this$0");
                Intrinsics.checkNotNullParameter(str3, "$negativeButtonMethod");
                f0_2 binding2 = mainActivity3.binding;
                if (binding2 != null) {
                    ((WebView) binding2.c).evaluateJavascript(str3 + "()", null);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            case 4:
                MainActivity mainActivity4 = activity;
                String str4 = value;
                Intrinsics.checkNotNullParameter(mainActivity4, "this$0");
                Intrinsics.checkNotNullParameter(str4, "$positiveButtonMethod");
                f0_2 binding3 = mainActivity4.binding;
                if (binding3 != null) {
                    ((WebView) binding3.c).evaluateJavascript(str4 + "()", null);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            // Any other mode logs launched apps exactly as mode 1 does.
            default:
                MainActivity mainActivity5 = activity;
                String str5 = value;
                Intrinsics.checkNotNullParameter(mainActivity5, "this$0");
                Intrinsics.checkNotNullParameter(str5, "$appsLaunched");
                f0_2 binding4 = mainActivity5.binding;
                if (binding4 != null) {
                    ((WebView) binding4.c).evaluateJavascript("logEvent('AL', {apps: '" + str5 + "'})", null);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
        }
    }
}
