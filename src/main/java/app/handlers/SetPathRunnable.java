package app.handlers;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.webkit.WebView;

import com.zensavia.core.MainActivity;

/**
 * Calls setPath in the main web view through a javascript: URL. Both kinds load the same URL; only
 * kind 0 first checks its fields with Intrinsics.checkNotNullParameter.
 */
public final class SetPathRunnable implements Runnable {
    public final Ref.ObjectRef path;

    public final Ref.ObjectRef version;

    public final int kind;

    public final MainActivity activity;

    public final String fileName;

    public SetPathRunnable(MainActivity mainActivity, String str, Ref.ObjectRef appEntry, Ref.ObjectRef appEntry2, int n) {
        this.kind = n;
        this.activity = mainActivity;
        this.fileName = str;
        this.path = appEntry;
        this.version = appEntry2;
    }

    @Override
    public final void run() {
        MainActivity mainActivity;
        String fileName;
        Ref.ObjectRef path;
        Ref.ObjectRef version;
        int kind = this.kind;
        if (kind == 0) {
            mainActivity = this.activity;
            kind = MainActivity.DEFAULT_CODE;
            Intrinsics.checkNotNullParameter(mainActivity, "this$0");
            Intrinsics.checkNotNullParameter(this.fileName, "$fileName");
            Intrinsics.checkNotNullParameter(this.path, "$path");
            Intrinsics.checkNotNullParameter(this.version, "$useVersion");
            androidx.fragment.app.f0_2 bVar = this.activity.binding;
            // fileName a.mp4, path /p and version 3 give javascript:setPath('a.mp4', '/p', '3').
            if (bVar != null) {
                bVar.webView.loadUrl(new StringBuilder("javascript:setPath('").append(this.fileName).append("', '").append((String) this.path.element).append("', '").append((String) this.version.element).append("')")
                    .toString());
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
        }
        mainActivity = this.activity;
        fileName = this.fileName;
        path = this.path;
        version = this.version;
        // If binding is unset, the run throws instead of loading.
        androidx.fragment.app.f0_2 bVar2 = mainActivity.binding;
        if (bVar2 != null) {
            bVar2.webView.loadUrl(new StringBuilder("javascript:setPath('").append(fileName).append("', '").append((String) path.element).append("', '").append((String) version.element).append("')")
                .toString());
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
    }
}
