package app.handlers;

import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import com.zensavia.core.DreamService;

import kotlin.jvm.internal.Intrinsics;

/**
 * Reloads the dream web view with currentUrl. It does nothing if the service is destroyed or a
 * newer load request was made after this one was posted.
 */
public final class WebViewReloader implements Runnable {
    public final boolean restartDelayed;

    public final DreamService dreamService;

    public final int requestId;

    public final WebView webView;

    public WebViewReloader(DreamService dreamService, int n, WebView webView, boolean bl) {
        this.dreamService = dreamService;
        this.requestId = n;
        this.webView = webView;
        this.restartDelayed = bl;
    }

    @Override
    public final void run() {
        DreamService dreamService = this.dreamService;
        int n2 = this.requestId;
        WebView webView = this.webView;
        boolean bl = this.restartDelayed;
        int n = DreamService.defaultBrightness;
        Intrinsics.checkNotNullParameter(dreamService, "this$0");
        Intrinsics.checkNotNullParameter(webView, "$web_view");
        if (dreamService.destroyed) {
            return;
        }
        // Only the newest request reloads: requestId must equal loadRequestCounter, so older
        // queued runs end here.
        if (n2 != dreamService.loadRequestCounter) {
            return;
        }
        webView.clearCache(true);
        webView.clearHistory();
        // The counter is added as a query, e.g. page.html with counter 7 gives page.html?c=7, so
        // each request uses its own URL.
        String string = dreamService.currentUrl + "?c=" + dreamService.loadRequestCounter;
        // The log line shows currentUrl without the ?c= suffix.
        if (dreamService.app.loggingEnabled) {
            String string2 = dreamService.logTag;
            Log.d(string2, "loadUrl2: " + dreamService.currentUrl);
        }
        webView.loadUrl(string);
        // When restartDelayed is set and the loop is not broken, DreamWebViewTask runs 300 ms
        // later. It runs on this thread's Looper, which must exist for new Handler().
        if (bl) {
            if (dreamService.loopBroken) {
                return;
            }
            new Handler().postDelayed(new DreamWebViewTask(webView, dreamService), 300L);
        }
    }
}
