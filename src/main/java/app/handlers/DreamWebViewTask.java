/*
 * Runs work on a dream's WebView: one branch blanks the page, and the others push the service's
 * pending start-screen value into the page and then empty it. The service's destroyed, loopBroken
 * and lastValue fields are read and written only when the task runs, so the task sees their values
 * at that moment, not at construction.
 */
package app.handlers;

import android.webkit.WebView;

import com.zensavia.core.DreamService;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runnable for a dream WebView. Id 0 blanks the page, and ids 1 and above send lastValue as the
 * start screen.
 */
public final class DreamWebViewTask implements Runnable {
  public final int actionId;
  public final DreamService service;
  public final WebView webView;

  public DreamWebViewTask(WebView webView, DreamService service, int actionId) {
    this.actionId = actionId;
    this.webView = webView;
    this.service = service;
  }

  /**
   * This two-argument form fixes actionId at 0, so it always builds a blanking task.
   */
  public DreamWebViewTask(WebView webView, DreamService service) {
    this.actionId = 0;
    this.service = service;
    this.webView = webView;
  }

  @Override
  public final void run() {
    switch (actionId) {
      case 0: {
        DreamService this$0 = service;
        WebView web_view = webView;
        int i = DreamService.defaultBrightness;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(web_view, "$web_view");
        // Blanking is skipped once the service is destroyed or its loop is broken, so a task that
        // runs late does not reload the view.
        if (!this$0.destroyed && !this$0.loopBroken) {
          web_view.loadUrl("about:blank");
        }
        break;
      }
      case 1: {
        WebView web_view = webView;
        DreamService this$0 = service;
        Intrinsics.checkNotNullParameter(web_view, "$web_view");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // lastValue is inserted verbatim between the quotes: "loop" yields setStartScreen('loop'),
        // and an empty value yields setStartScreen('').
        String str = this$0.lastValue;
        StringBuilder sb = new StringBuilder("setStartScreen('");
        sb.append(str);
        sb.append("')");
        String script = sb.toString();
        web_view.evaluateJavascript(script, null);
        // lastValue is cleared after sending, so each value reaches the page only once. The
        // default branch does the same for higher ids.
        this$0.lastValue = "";
        break;
      }
      // Any id other than 0 and 1, negatives included, runs these same steps as case 1.
      default: {
        WebView web_view = webView;
        DreamService this$0 = service;
        Intrinsics.checkNotNullParameter(web_view, "$web_view");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        String str = this$0.lastValue;
        StringBuilder sb = new StringBuilder("setStartScreen('");
        sb.append(str);
        sb.append("')");
        String script = sb.toString();
        web_view.evaluateJavascript(script, null);
        this$0.lastValue = "";
      }
    }
  }
}
