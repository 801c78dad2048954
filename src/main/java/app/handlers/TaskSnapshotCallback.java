package app.handlers;

import com.google.firebase.storage.FileDownloadTask;
import com.zensavia.core.DreamService;
import com.zensavia.core.RootApplication;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Progress handler. It copies the snapshot's byte count into the asset for key, then refreshes the
 * dream service's progress display.
 */
public final class TaskSnapshotCallback extends Lambda implements Function1 {
    public final RootApplication application;

    public final String key;

    public TaskSnapshotCallback(RootApplication rootApplication, String str) {
        super(1);
        this.application = rootApplication;
        this.key = str;
    }

    @Override
    public final Object invoke(Object obj) {
        FileDownloadTask.TaskSnapshot snapshot = (FileDownloadTask.TaskSnapshot) obj;
        Intrinsics.checkNotNullParameter(snapshot, "taskSnapshot");
        DownloadingAsset downloadingAsset = this.application.assetDownloads.get(this.key);
        // A key missing from assetDownloads is skipped, but the display refresh still runs.
        if (downloadingAsset != null) {
            downloadingAsset.progress = snapshot.getBytesTransferred();
        }
        DreamService dreamService = this.application.dreamService;
        if (dreamService != null) {
            dreamService.updateDownloadProgress();
        }
        return kotlin.Unit.INSTANCE;
    }
}
