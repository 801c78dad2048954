package callbacks;

import android.webkit.WebView;

import com.zensavia.core.MainActivity;

/**
 * Sends a file download's progress, in whole percent, to a web view as
 * setDownloadProgress('fileName', progress). kind also fixes the target's type: 2 the web view
 * itself (DreamService's storage downloads), any other a MainActivity (its main web view).
 */
public final class ProgressRunnable implements Runnable {
    public final int progress;
    public final int kind;
    public final Object target;
    public final String fileName;

    public ProgressRunnable(int progress, int kind, Object target, String fileName) {
        this.progress = progress;
        this.kind = kind;
        this.target = target;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
        WebView webView = kind == 2 ? (WebView) target : ((MainActivity) target).binding.webView;
        webView.evaluateJavascript("setDownloadProgress('" + fileName + "', " + progress + ")", null);
    }
}
