/*
 * Turns each download progress snapshot into a whole percentage and posts it, with the stored
 * label, to the web view as a ProgressRunnable. The web view and label are fixed at construction,
 * so one instance reports for one download.
 */
package com.zensavia.core;

import android.view.View;
import android.webkit.WebView;

import com.google.firebase.storage.FileDownloadTask;

import callbacks.ProgressRunnable;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.math.MathKt;

import kotlin.Unit;

public final class DownloadProgressCallback extends Lambda implements Function1 {
    public final String label;
    public final WebView webView;

    public DownloadProgressCallback(WebView webView, String label) {
        super(1);
        this.webView = webView;
        this.label = label;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object taskSnapshot) {
        FileDownloadTask.TaskSnapshot snapshot = (FileDownloadTask.TaskSnapshot) taskSnapshot;
        Intrinsics.checkNotNullParameter(snapshot, "taskSnapshot");

        long progress = snapshot.getBytesTransferred();
        long total;

        int percent = 0;
        // Percent stays 0 until bytes have arrived and the total is positive, so a zero total is
        // never divided by; e.g. 512 of 2048 bytes gives round(25.0) = 25.
        if (progress > 0 && (total = snapshot.getTotalByteCount()) > 0) {
            percent = MathKt.roundToInt((100.0 * progress) / total);
        }

        View view = (View) webView;
        // post queues the update on the view's UI thread instead of touching the WebView in this
        // callback.
        view.post(new ProgressRunnable(percent, 2, webView, label));
        return Unit.INSTANCE;
    }
}
