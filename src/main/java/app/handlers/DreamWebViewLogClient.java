/*
 * Works like DreamWebViewClient but for one view with no key. A finished page from the experience
 * folder or data directory sets webViewLoaded and, if lastValue is non-empty, posts a
 * DreamWebViewTask of kind 2; no device details are sent. Errors log the request URL, error code
 * and description. When the renderer dies the app is restarted, and only staysInApp links load
 * inside the view.
 */
package app.handlers;

import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zensavia.core.DreamService;

import kotlin.jvm.internal.Intrinsics;

public final class DreamWebViewLogClient extends WebViewClient {

    public static final int CLASS_INIT;
    public final DreamService service;
    public final WebView webView;

    static {
        CLASS_INIT = 0;
    }

    public DreamWebViewLogClient(WebView webView, DreamService dreamService) {
        this.service = dreamService;
        this.webView = webView;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String str) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(str, "url");
        if (this.service.app.loggingEnabled) {
            Log.d(this.service.logTag, "WEBVIEWURL: " + str);
        }
        if (str.contains("android_asset/experience") || str.contains("data/user/")) {
            // This path only ever sets the flag to true.
            this.service.webViewLoaded = true;
            String str2 = this.service.lastValue;
            if (str2 == null || Intrinsics.areEqual(str2, "")) {
                return;
            }
            // The task is queued on the view and runs after this callback returns.
            this.webView.post(new DreamWebViewTask(this.webView, this.service, 2));
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        if (this.service.app.loggingEnabled) {
            // Request and error may each be null; the missing parts print as null instead of being
            // dereferenced.
            Log.e(this.service.logTag, "WebViewError: " + (webResourceRequest != null ? webResourceRequest.getUrl() : null) + ' ' + (webResourceError != null ? Integer.valueOf(webResourceError.getErrorCode()) : null) + ' ' + (webResourceError != null ? webResourceError.getDescription() : null));
        }
        super.onReceivedError(webView, webResourceRequest, webResourceError);
    }

    @Override // android.webkit.WebViewClient
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(renderProcessGoneDetail, "detail");
        Log.e(this.service.logTag, "System killed the WebView rendering process to reclaim memory.");
        // Schedules the restart, ends the service and exits the process; the throw cannot be
        // reached because System.exit does not return.
        this.service.app.restartActivity(2000);
        this.service.finish();
        System.exit(0);
        throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "request");
        String uri = webResourceRequest.getUrl().toString();
        Intrinsics.checkNotNullExpressionValue(uri, "request.url.toString()");
        if (this.service.app.loggingEnabled) {
            Log.d(this.service.logTag, "shouldOverrideUrlLoading: " + uri);
        }
        // Rejected links are swallowed: true cancels them and nothing else opens them.
        if (!this.service.app.staysInApp(webResourceRequest.getUrl())) {
            return true;
        }
        // Accepted links load in this same view.
        webView.loadUrl(uri);
        return true;
    }
}
