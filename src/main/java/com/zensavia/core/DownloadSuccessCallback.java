/*
 * Runs when a download finishes. It logs the file's size against the length recorded before the
 * download and may record a version entry. It then stores the local file path under the caller's
 * preference key and posts a WebViewPathTask to the web view. Both values are stored before the
 * task is posted. pathHolder is shared by reference with the caller, so its element is read when
 * the download completes, not when this callback is built.
 */
package com.zensavia.core;

import android.util.Log;
import android.webkit.WebView;

import com.google.firebase.storage.FileDownloadTask;

import kotlin.jvm.functions.Function1;

import app.handlers.WebViewPathTask;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

import java.io.File;

import kotlin.Unit;

public final class DownloadSuccessCallback extends Lambda implements Function1 {
    public final File targetFile;
    public final DreamService service;
    public final String versionTag;
    public final ObjectRef<String> pathHolder;
    public final WebView webView;
    public final long initialLength;
    public final String prefKey;
    public final String downloadMode;

    public DownloadSuccessCallback(File targetFile, DreamService svc, long initialLength, String prefKey, String downloadMode, String versionTag, ObjectRef<String> pathHolder, WebView webView) {
        super(1);
        this.targetFile = targetFile;
        service = svc;
        this.initialLength = initialLength;
        this.prefKey = prefKey;
        this.downloadMode = downloadMode;
        this.versionTag = versionTag;
        this.pathHolder = pathHolder;
        this.webView = webView;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object taskSnapshot) {
        FileDownloadTask.TaskSnapshot snapshot = (FileDownloadTask.TaskSnapshot) taskSnapshot;
        // Held in an ObjectRef so the same holder can be handed to WebViewPathTask.
        ObjectRef<String> _localPath = new ObjectRef<>();
        _localPath.element = targetFile.getAbsolutePath();
        if (service.app.loggingEnabled) {
            // The last logged figure is the current file length minus initialLength; e.g. 1500
            // bytes now and 500 before logs 1000.
            Log.d(service.logTag, new StringBuilder("FileSizeMatch: ").append(_localPath.element).append(", ").append(initialLength).append(", ").append(new File(_localPath.element).length() - initialLength).toString());
        }
        if (service.app.loggingEnabled) {
            String _logTag = service.logTag;
            Log.d(_logTag, "download complete: " + prefKey);
        }
        // Skipped for a null or empty mode and for "redownload". Any other mode writes key
        // "version_" + versionTag, e.g. "version_v2" for tag "v2", with the caller's held path as
        // the value.
        if (downloadMode != null && !Intrinsics.areEqual(downloadMode, "") && !Intrinsics.areEqual(downloadMode, "redownload")) {
            RootApplication rootApplication = service.app;
            rootApplication.setValue("version_" + versionTag, pathHolder.element);
        }
        service.app.setValue(prefKey, _localPath.element);
        WebView webView = this.webView;
        String versionTag = this.versionTag;
        ObjectRef<String> entry = pathHolder;
        webView.post(new WebViewPathTask(webView, versionTag, _localPath, entry, 1));
        return Unit.INSTANCE;
    }
}
