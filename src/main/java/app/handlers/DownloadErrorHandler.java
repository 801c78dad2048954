/*
 * Failure listener shared by three download callbacks and picked by kind. Kinds 0 and 1 handle a
 * metadata lookup and a download for an asset link, and they differ only in the log text. Each
 * clears the asset's start time, resets its progress to 0 and records a retry, then stores a
 * paused timestamp once exceededAttemptsInTimeRange returns true. Any other kind belongs to a
 * DreamService file-size request and only logs. The context must be a RootApplication for kinds 0
 * and 1 and a DreamService otherwise, or the cast throws.
 */
package app.handlers;

import android.content.ContextWrapper;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.zensavia.core.DreamService;
import com.zensavia.core.RootApplication;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadErrorHandler implements OnFailureListener {

    /**
     * Selects the branch in onFailure; every value other than 0 and 1 takes the default branch.
     */
    public final int kind;
    public final ContextWrapper context;
    /**
     * Asset link or URL of the failed request; it also prefixes every key stored below.
     */
    public final String link;

    public DownloadErrorHandler(ContextWrapper contextWrapper, String str, int i) {
        this.kind = i;
        this.context = contextWrapper;
        this.link = str;
    }

    @Override // com.google.android.gms.tasks.OnFailureListener
    public final void onFailure(Exception ex) {
        switch (this.kind) {
            case 0:
                RootApplication rootApplication = (RootApplication) this.context;
                String str = this.link;
                RootApplication rootApplication2 = RootApplication.instance;
                Intrinsics.checkNotNullParameter(rootApplication, "this$0");
                Intrinsics.checkNotNullParameter(str, "$link");
                Intrinsics.checkNotNullParameter(ex, "ex");
                if (rootApplication.loggingEnabled) {
                    Log.d(rootApplication.tag, "downloadAsset: assets/" + str);
                }
                if (rootApplication.loggingEnabled) {
                    Log.d(rootApplication.tag, "metadata error: " + ex);
                }
                rootApplication.clearValue(str + "-startedAt");
                DownloadingAsset downloadingAsset = rootApplication.assetDownloads.get(str);
                if (downloadingAsset != null) {
                    // An asset with no entry in assetDownloads is skipped, not added.
                    downloadingAsset.progress = 0L;
                }
                // Passes a window of 600000 ms (ten minutes), a limit of 3 and the link's retries
                // key; only a true result writes the link's paused timestamp.
                if (rootApplication.exceededAttemptsInTimeRange(600000, 3, str + "-retries")) {
                    rootApplication.setTimestamp(str + "-paused");
                    return;
                }
                return;
            case 1:
                RootApplication rootApplication3 = (RootApplication) this.context;
                String str2 = this.link;
                Intrinsics.checkNotNullParameter(rootApplication3, "this$0");
                Intrinsics.checkNotNullParameter(str2, "$link");
                Intrinsics.checkNotNullParameter(ex, "ex");
                if (rootApplication3.loggingEnabled) {
                    Log.d(rootApplication3.tag, "downloadAsset: assets/" + str2);
                }
                if (rootApplication3.loggingEnabled) {
                    Log.d(rootApplication3.tag, "download error: " + ex);
                }
                rootApplication3.clearValue(str2 + "-startedAt");
                DownloadingAsset downloadingAsset2 = rootApplication3.assetDownloads.get(str2);
                if (downloadingAsset2 != null) {
                    downloadingAsset2.progress = 0L;
                }
                if (rootApplication3.exceededAttemptsInTimeRange(600000, 3, str2 + "-retries")) {
                    rootApplication3.setTimestamp(str2 + "-paused");
                    return;
                }
                return;
            default:
                DreamService dreamService = (DreamService) this.context;
                String str3 = this.link;
                int i = DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(dreamService, "this$0");
                Intrinsics.checkNotNullParameter(str3, "$url");
                Intrinsics.checkNotNullParameter(ex, "it");
                // No state changes here; with logging off, the failure leaves no trace.
                if (dreamService.app.loggingEnabled) {
                    Log.d(dreamService.logTag, new StringBuilder("File size error. ").append(str3).append(": ").append(ex.getMessage()).toString());
                    return;
                }
                return;
        }
    }
}
