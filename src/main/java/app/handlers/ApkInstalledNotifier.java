package app.handlers;

import android.webkit.WebView;

import com.zensavia.core.MainActivity;

import org.json.JSONObject;

/**
 * Tells the web page that an APK was installed; every variant does the same.
 */
public final class ApkInstalledNotifier implements Runnable {
    /**
     * Every variant value produces the same call, so the number passed has no effect on behaviour.
     */
    public final int variant;
    public final MainActivity activity;
    public final String filePath;
    public final String packageName;

    @Override
    public final void run() {
        switch (this.variant) {
            case 0: {
                final MainActivity activity = this.activity;
                final String filePath = this.filePath;
                final String packageName = this.packageName;
                ((WebView) activity.binding.webView).loadUrl("javascript:apkInstalled(" + JSONObject.quote(filePath) + ", " + JSONObject.quote(packageName) + ")");
                return;
            }
            case 1: {
                final MainActivity activity = this.activity;
                final String filePath = this.filePath;
                final String packageName = this.packageName;
                ((WebView) activity.binding.webView).loadUrl("javascript:apkInstalled(" + JSONObject.quote(filePath) + ", " + JSONObject.quote(packageName) + ")");
                return;
            }
            case 2: {
                final MainActivity activity = this.activity;
                final String filePath = this.filePath;
                final String packageName = this.packageName;
                ((WebView) activity.binding.webView).loadUrl("javascript:apkInstalled(" + JSONObject.quote(filePath) + ", " + JSONObject.quote(packageName) + ")");
                return;
            }
            default: {
                final MainActivity activity = this.activity;
                final String filePath = this.filePath;
                final String packageName = this.packageName;
                ((WebView) activity.binding.webView).loadUrl("javascript:apkInstalled(" + JSONObject.quote(filePath) + ", " + JSONObject.quote(packageName) + ")");
                return;
            }
        }
    }
    public ApkInstalledNotifier(final MainActivity activity, final String filePath, final String packageName, final int variant) {
        this.variant = variant;
        this.activity = activity;
        this.filePath = filePath;
        this.packageName = packageName;
    }
}
