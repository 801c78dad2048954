/*
 * Loads a javascript: URL into a WebView that calls the page's setPath with three quoted
 * arguments: the file name, plus the current contents of the path and useVersion holders. path and
 * useVersion are Ref.ObjectRef holders, not strings, so the task reads whatever they hold when it
 * runs, not when it is built. Both branches build the same call, so actionId has no effect.
 */
package app.handlers;

import android.webkit.WebView;

import com.zensavia.core.DreamService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class WebViewPathTask implements Runnable {
  public final int actionId;
  public final WebView webView;
  public final String fileName;
  public final Ref.ObjectRef path;
  public final Ref.ObjectRef useVersion;

  public WebViewPathTask(WebView webView, String fileName, Ref.ObjectRef path, Ref.ObjectRef useVersion, int actionId) {
    this.actionId = actionId;
    this.webView = webView;
    this.fileName = fileName;
    this.path = path;
    this.useVersion = useVersion;
  }

  @Override
  public final void run() {
    switch (actionId) {
      case 0: {
        WebView web_view = webView;
        String fileName = this.fileName;
        Ref.ObjectRef path = this.path;
        Ref.ObjectRef useVersion = this.useVersion;
        int i = DreamService.defaultBrightness;
        Intrinsics.checkNotNullParameter(web_view, "$web_view");
        Intrinsics.checkNotNullParameter(fileName, "$fileName");
        Intrinsics.checkNotNullParameter(path, "$path");
        Intrinsics.checkNotNullParameter(useVersion, "$useVersion");
        StringBuilder sb = new StringBuilder("javascript:setPath('");
        sb.append(fileName).append("', '");
        // element is cast to String, so any other type fails with ClassCastException, and a null
        // element is appended as the text null.
        String str = (String) path.element;
        sb.append(str).append("', '");
        String str2 = (String) useVersion.element;
        sb.append(str2).append("')");
        // Example: fileName "a.html", path "x" and useVersion "2" load
        // javascript:setPath('a.html', 'x', '2').
        web_view.loadUrl(sb.toString());
        break;
      }
      default: {
        WebView web_view = webView;
        String fileName = this.fileName;
        Ref.ObjectRef path = this.path;
        Ref.ObjectRef useVersion = this.useVersion;
        Intrinsics.checkNotNullParameter(web_view, "$web_view");
        Intrinsics.checkNotNullParameter(fileName, "$fileName");
        Intrinsics.checkNotNullParameter(path, "$path");
        Intrinsics.checkNotNullParameter(useVersion, "$useVersion");
        StringBuilder sb = new StringBuilder("javascript:setPath('");
        sb.append(fileName).append("', '");
        String str = (String) path.element;
        sb.append(str).append("', '");
        String str2 = (String) useVersion.element;
        sb.append(str2).append("')");
        web_view.loadUrl(sb.toString());
      }
    }
  }
}
