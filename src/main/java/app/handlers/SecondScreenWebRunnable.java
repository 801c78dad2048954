package app.handlers;

import android.util.Log;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.f0_2;

import com.zensavia.core.SecondScreenActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Posted work for the second screen's WebView or root layout. The mode picks the action, and any
 * mode outside 0 to 5 applies the pending start screen.
 */
public final class SecondScreenWebRunnable implements Runnable {

    public final int mode;

    public final SecondScreenActivity activity;


    public SecondScreenWebRunnable(SecondScreenActivity activity, int mode) {
        this.mode=mode;
        this.activity=activity;
    }



    @Override
    public final void run() {
        // Modes 0 and 1 run the same steps.
        switch (mode){
            case 0:
                SecondScreenActivity secondScreenActivity = activity;
                int baseIndex = SecondScreenActivity.BASE_INDEX;
                Intrinsics.checkNotNullParameter(secondScreenActivity, "this$0");
                f0_2 binding = secondScreenActivity.binding;
                // Binding is read again before each use. If it is null, the run ends in an
                // exception rather than skipping the step.
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                ((WebView) binding.c).clearCache(true);
                f0_2 binding2 = secondScreenActivity.binding;
                if (binding2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                ((WebView) binding2.c).clearHistory();
                f0_2 binding3 = secondScreenActivity.binding;
                if (binding3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                WebView webView = (WebView) binding3.c;
                String str = secondScreenActivity.pendingUrl;
                Intrinsics.checkNotNull(str);
                webView.loadUrl(str);
                return;
            case 1:
                SecondScreenActivity secondScreenActivity3 = activity;
                int baseIndex3 = SecondScreenActivity.BASE_INDEX;
                Intrinsics.checkNotNullParameter(secondScreenActivity3, "this$0");
                f0_2 binding7 = secondScreenActivity3.binding;
                if (binding7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                ((WebView) binding7.c).clearCache(true);
                f0_2 binding8 = secondScreenActivity3.binding;
                if (binding8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                ((WebView) binding8.c).clearHistory();
                f0_2 binding9 = secondScreenActivity3.binding;
                if (binding9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                WebView webView3 = (WebView) binding9.c;
                String str3 = secondScreenActivity3.pendingUrl;
                Intrinsics.checkNotNull(str3);
                webView3.loadUrl(str3);
                return;
            case 2:
                SecondScreenActivity secondScreenActivity2 = activity;
                int baseIndex2 = SecondScreenActivity.BASE_INDEX;
                Intrinsics.checkNotNullParameter(secondScreenActivity2, "this$0");
                // The log line only marks a resume that arrives while the app is flagged paused.
                // activityResume() is sent to the page either way.
                if (!"0".equals(secondScreenActivity2.app.pausedValue)) {
                    Log.d(secondScreenActivity2.logTag, "activityResume1");
                }
                f0_2 binding4 = secondScreenActivity2.binding;
                if (binding4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                ((WebView) binding4.c).evaluateJavascript("activityResume()", null);
                return;
            case 3:
                SecondScreenActivity secondScreenActivity4 = activity;
                int baseIndex4 = SecondScreenActivity.BASE_INDEX;
                Intrinsics.checkNotNullParameter(secondScreenActivity4, "this$0");
                f0_2 binding6 = secondScreenActivity4.binding;
                if (binding6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                ((WebView) binding6.c).evaluateJavascript("delayedRestart()", null);
                return;
            case 4:
                SecondScreenActivity secondScreenActivity5 = activity;
                int baseIndex5 = SecondScreenActivity.BASE_INDEX;
                Intrinsics.checkNotNullParameter(secondScreenActivity5, "this$0");
                f0_2 binding5 = secondScreenActivity5.binding;
                if (binding5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // layout stable: system bars shown again
                ((FrameLayout) binding5.b).setSystemUiVisibility(256);
                return;
            case 5:
                SecondScreenActivity secondScreenActivity6 = activity;
                int baseIndex6 = SecondScreenActivity.BASE_INDEX;
                Intrinsics.checkNotNullParameter(secondScreenActivity6, "this$0");
                f0_2 binding10 = secondScreenActivity6.binding;
                if (binding10 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // immersive sticky full screen with hidden navigation
                ((FrameLayout) binding10.b).setSystemUiVisibility(5895);
                return;
            // Any other mode passes pendingAction to the page as a quoted string; for example,
            // "tour" becomes setStartScreen('tour').
            default:
                SecondScreenActivity secondScreenActivity7 = activity;
                Intrinsics.checkNotNullParameter(secondScreenActivity7, "this$0");
                f0_2 binding11 = secondScreenActivity7.binding;
                if (binding11 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding11.webView.evaluateJavascript(new StringBuilder("setStartScreen('").append(secondScreenActivity7.pendingAction).append("')").toString(), null);
                // Cleared once the call is queued, so a later run in this mode sends an empty
                // string instead of repeating the action.
                secondScreenActivity7.pendingAction = "";
                return;
        }
    }
}
