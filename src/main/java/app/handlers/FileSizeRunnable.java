package app.handlers;

import android.webkit.WebView;

import com.zensavia.core.MainActivity;

/**
 * Sends a file download's total size in bytes to a web view as setDownloadSize('fileName', bytes);
 * an unknown size arrives as 0 or -1. kind also fixes the target's type: 0 the web view itself
 * (DreamService's storage downloads), any other a MainActivity (its main web view).
 */
public final class FileSizeRunnable implements Runnable {
    public final Object target;
    public final String fileName;
    public final long bytes;
    public final int kind;

    public FileSizeRunnable(Object target, String fileName, long bytes, int kind) {
        this.target = target;
        this.fileName = fileName;
        this.bytes = bytes;
        this.kind = kind;
    }

    @Override
    public final void run() {
        WebView webView = kind == 0 ? (WebView) target : ((MainActivity) target).binding.webView;
        webView.evaluateJavascript("setDownloadSize('" + fileName + "', " + bytes + ")", null);
    }
}
