package app.handlers;

import kotlin.jvm.internal.Intrinsics;

import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zensavia.core.LGSecondScreenActivity;

/**
 * Runs one UI action on the activity, chosen by mode. Modes 0 and 1 run the same steps, 2 and 3
 * set system UI flags, and any other mode sends pendingUrl to the page.
 */
public final class SecondScreenRunnable implements Runnable {
    public final int mode;

    public final LGSecondScreenActivity activity;

    public SecondScreenRunnable(LGSecondScreenActivity lGSecondScreenActivity, int i) {
        this.mode = i;
        this.activity = lGSecondScreenActivity;
    }

    @Override
    public final void run() {
        // Each branch reads binding again at each use. If binding is null, Intrinsics.k is reached
        // and the following throw null ends the branch, so no view call runs.
        switch (this.mode) {
            case 0:
                // Cache and history are cleared before loading, so the page comes in fresh and
                // back navigation cannot return to what was shown before.
                LGSecondScreenActivity lGSecondScreenActivity = this.activity;
                int n = LGSecondScreenActivity.NO_FLAGS;
                Intrinsics.checkNotNullParameter(lGSecondScreenActivity, "this$0");
                androidx.fragment.app.f0_2 bVar = lGSecondScreenActivity.binding;
                if (bVar == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                ((WebView) bVar.c).clearCache(true);
                androidx.fragment.app.f0_2 bVar2 = lGSecondScreenActivity.binding;
                if (bVar2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                ((WebView) bVar2.c).clearHistory();
                androidx.fragment.app.f0_2 bVar3 = lGSecondScreenActivity.binding;
                if (bVar3 != null) {
                    WebView webView = (WebView) bVar3.c;
                    String str = lGSecondScreenActivity.loadUrl;
                    // loadUrl must be non-null at this point; the check stops the load otherwise.
                    Intrinsics.checkNotNull(str);
                    webView.loadUrl(str);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            case 1:
                LGSecondScreenActivity lGSecondScreenActivity2 = this.activity;
                int n2 = LGSecondScreenActivity.NO_FLAGS;
                Intrinsics.checkNotNullParameter(lGSecondScreenActivity2, "this$0");
                androidx.fragment.app.f0_2 bVar4 = lGSecondScreenActivity2.binding;
                if (bVar4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                ((WebView) bVar4.c).clearCache(true);
                androidx.fragment.app.f0_2 bVar5 = lGSecondScreenActivity2.binding;
                if (bVar5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                ((WebView) bVar5.c).clearHistory();
                androidx.fragment.app.f0_2 bVar6 = lGSecondScreenActivity2.binding;
                if (bVar6 != null) {
                    WebView webView2 = (WebView) bVar6.c;
                    String str2 = lGSecondScreenActivity2.loadUrl;
                    Intrinsics.checkNotNull(str2);
                    webView2.loadUrl(str2);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            case 2:
                LGSecondScreenActivity lGSecondScreenActivity3 = this.activity;
                int n3 = LGSecondScreenActivity.NO_FLAGS;
                Intrinsics.checkNotNullParameter(lGSecondScreenActivity3, "this$0");
                androidx.fragment.app.f0_2 bVar7 = lGSecondScreenActivity3.binding;
                // 256 is View.SYSTEM_UI_FLAG_LAYOUT_STABLE alone, which drops the fullscreen and
                // hidden-navigation flags that mode 3 sets.
                if (bVar7 != null) {
                    ((FrameLayout) bVar7.b).setSystemUiVisibility(256);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            case 3:
                LGSecondScreenActivity lGSecondScreenActivity4 = this.activity;
                int n4 = LGSecondScreenActivity.NO_FLAGS;
                Intrinsics.checkNotNullParameter(lGSecondScreenActivity4, "this$0");
                androidx.fragment.app.f0_2 bVar8 = lGSecondScreenActivity4.binding;
                // 5895 is 0x1707: IMMERSIVE_STICKY, LAYOUT_FULLSCREEN, LAYOUT_HIDE_NAVIGATION,
                // LAYOUT_STABLE, FULLSCREEN, HIDE_NAVIGATION and LOW_PROFILE together.
                if (bVar8 != null) {
                    ((FrameLayout) bVar8.b).setSystemUiVisibility(5895);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            default:
                LGSecondScreenActivity lGSecondScreenActivity5 = this.activity;
                Intrinsics.checkNotNullParameter(lGSecondScreenActivity5, "this$0");
                androidx.fragment.app.f0_2 bVar9 = lGSecondScreenActivity5.binding;
                // Calls setStartScreen with pendingUrl as one single-quoted string argument; the
                // script result is ignored.
                if (bVar9 != null) {
                    bVar9.webView.evaluateJavascript(new StringBuilder("setStartScreen('").append(lGSecondScreenActivity5.pendingUrl).append("')")
                        .toString(), null);
                    // Cleared after sending, so a later run sends an empty string unless
                    // pendingUrl is set again.
                    lGSecondScreenActivity5.pendingUrl = "";
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
        }
    }
}
