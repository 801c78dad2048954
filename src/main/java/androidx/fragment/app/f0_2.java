package androidx.fragment.app;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zensavia.att.da.R;

/**
 * View binding of the main web layout (activity_main), shared by MainActivity and both second
 * screens. Written by hand, since no binding generator runs here.
 */
public final class f0_2 {
    /** The root view. */
    public final FrameLayout a;
    /** The container holding the web view; some callers read it as container. */
    public final FrameLayout b;
    public final FrameLayout container;
    /** The web view; some callers read it as webView. */
    public final WebView c;
    public final WebView webView;

    private f0_2(FrameLayout root, FrameLayout container, WebView webView) {
        this.a = root;
        this.b = container;
        this.container = container;
        this.c = webView;
        this.webView = webView;
    }

    /**
     * Inflates R.layout.activity_main without attaching it to a parent.
     */
    public static f0_2 s(LayoutInflater layoutInflater) {
        FrameLayout root = (FrameLayout) layoutInflater.inflate(R.layout.activity_main, null, false);
        return new f0_2(root, root.findViewById(R.id.container), root.findViewById(R.id.webView));
    }
}
