package com.zensavia.core;

import android.util.Log;
import android.webkit.WebView;

import a6.AppUtils;

import kotlin.jvm.functions.Function1;

import app.handlers.m_2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import e7.ObjectRef;

import java.io.File;

import kotlin.Unit;

/**
 * Completion callback for one download. It records the local path in preferences, then hands the
 * result to the WebView.
 */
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

    @Override // d7.Function1
    public final Object invoke(Object taskSnapshot) {
        m5.b_2.a_2 snapshot = (m5.b_2.a_2) taskSnapshot;
        ObjectRef<String> _localPath = new ObjectRef<>();
        _localPath.element = targetFile.getAbsolutePath();
        if (service.app.loggingEnabled) {
            // Logs the bytes added since the download began. An initialLength of 1000 and a
            // 5000-byte file log 4000.
            Log.d(service.logTag, AppUtils.newBuilder("FileSizeMatch: ").append((String) _localPath.element).append(", ").append(initialLength).append(", ").append(new File((String) _localPath.element).length() - initialLength).toString());
        }
        if (service.app.loggingEnabled) {
            String _logTag = service.logTag;
            AppUtils.appendAndLog(AppUtils.newBuilder("download complete: "), prefKey, _logTag);
        }
        // A null, empty or "redownload" mode skips the version entry, so any earlier version_
        // mapping stays in place.
        if (downloadMode != null && !Intrinsics.areEqual(downloadMode, "") && !Intrinsics.areEqual(downloadMode, "redownload")) {
            RootApplication rootApplication = service.app;
            rootApplication.putString(AppUtils.newBuilder("version_").append(versionTag).toString(), pathHolder.element);
        }
        // Saved before the post below, so the page code already finds the stored path.
        service.app.putString(prefKey, (String) _localPath.element);
        WebView webView = this.webView;
        String versionTag = this.versionTag;
        ObjectRef<String> entry = pathHolder;
        // The post moves the WebView work onto the view's own thread, since WebView must be used
        // there.
        webView.post(new m_2(webView, versionTag, _localPath, entry, 1));
        return Unit.INSTANCE;
    }
}
