package com.zensavia.core;

import android.view.View;
import android.webkit.WebView;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import j6.w_2;

import kotlin.Unit;

public final class DownloadProgressCallback extends Lambda implements Function1 {
    public final String label;
    public final WebView webView;

    public DownloadProgressCallback(WebView webView, String label) {
        super(1);
        this.webView = webView;
        this.label = label;
    }

    @Override // d7.Function1
    public final Object invoke(Object taskSnapshot) {
        m5.b_2.a_2 snapshot = (m5.b_2.a_2) taskSnapshot;
        Intrinsics.checkNotNullParameter(snapshot, "taskSnapshot");

        long progress = snapshot.b;
        long total;

        int percent = 0;
        // A zero total leaves percent at 0 and avoids dividing by zero. Example: 250 of 1000 bytes
        // passes 25.0.
        if (progress > 0 && (total = snapshot.this$0.o) > 0) {
            percent = w_2.V((100.0 * progress) / total);
        }

        View view = (View) webView;
        // Posted so the progress update runs on the view's thread.
        view.post(new v0.a_2(percent, 2, (View) webView, label));
        return Unit.INSTANCE;
    }
}
