/*
 * WebChromeClient that logs page console output under the service's tag and grants permission
 * requests only to file: pages.
 */
package app.handlers;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.zensavia.core.DreamService;

import kotlin.jvm.internal.Intrinsics;

public final class LoggingChromeClient extends WebChromeClient {

    public final DreamService service;

    public LoggingChromeClient(DreamService dreamService) {
        this.service = dreamService;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Intrinsics.checkNotNullParameter(consoleMessage, "cm");
        Log.d(this.service.logTag, consoleMessage.message() + " @ " + consoleMessage.lineNumber() + ", " + consoleMessage.sourceId());
        // True marks the message as handled, so WebView adds no log line of its own.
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
        // Grants every resource the page requested, no more.
        permissionRequest.grant(permissionRequest.getResources());
    }
}
