package app.handlers;

import android.webkit.WebView;

import com.zensavia.core.DreamService;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

/**
 * Acts on a map entry whose value must be a WebView. Mode 1 pauses it; mode 0 and any other mode
 * resume it.
 */
public final class WebViewEntryRunnable implements Runnable {

    public final int mode;
    public final Map.Entry entry;

    public WebViewEntryRunnable(Map.Entry entry, int mode) {
        this.mode=mode;
        this.entry=entry;
    }
    @Override
    public final void run() {
        switch (mode){
            case 0:
                Map.Entry entry = this.entry;
                int defaultBrightness = DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(entry, "$it");
                ((WebView) entry.getValue()).onResume();
                ((WebView) entry.getValue()).resumeTimers();
                return;

            case 1:
                Map.Entry entry2 = this.entry;
                int defaultBrightness2 = DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(entry2, "$it");
                ((WebView) entry2.getValue()).onPause();
                ((WebView) entry2.getValue()).pauseTimers();
                return;
            default:
                Map.Entry entry1 = this.entry;
                int defaultBrightness1 = DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(entry1, "$it");
                ((WebView) entry1.getValue()).onResume();
                ((WebView) entry1.getValue()).resumeTimers();

        }
    }
}
