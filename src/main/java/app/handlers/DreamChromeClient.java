/*
 * WebChromeClient for the dream service's web view. It sends page console output to logcat under
 * the service's tag, grants permission requests only to file: pages and copies each page title
 * onto the service window.
 */
package app.handlers;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zensavia.core.DreamService;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class DreamChromeClient extends WebChromeClient {

    public final DreamService service;

    public DreamChromeClient(DreamService dreamService) {
        this.service = dreamService;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Intrinsics.checkNotNullParameter(consoleMessage, "cm");
        String str = this.service.logTag;
        String format = String.format("%s @ %d: %s", Arrays.copyOf(new Object[]{consoleMessage.message(), Integer.valueOf(consoleMessage.lineNumber()), consoleMessage.sourceId()}, 3));
        Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
        Log.d(str, format);
        // Returning true marks the message as handled, so WebView does not log it again itself.
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        Intrinsics.checkNotNullParameter(permissionRequest, "request");
        // only the app's own pages (file:) get the camera, microphone and other resources they ask for
        if (!"file".equals(permissionRequest.getOrigin().getScheme())) {
            permissionRequest.deny();
            return;
        }
        // Exactly the resources the page asked for are granted, nothing more.
        permissionRequest.grant(permissionRequest.getResources());
    }

    @Override // android.webkit.WebChromeClient
    public final void onReceivedTitle(WebView webView, String str) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(str, "title");
        // Titles are dropped while the service has no window.
        if (this.service.getWindow() != null) {
            this.service.getWindow().setTitle(str);
        }
    }
}
