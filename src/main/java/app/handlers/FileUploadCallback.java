package app.handlers;

import kotlin.jvm.internal.Intrinsics;

import com.google.firebase.storage.FileDownloadTask;
import com.zensavia.core.DreamService;
import com.zensavia.core.RootApplication;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.io.File;

/**
 * Handler that takes a task snapshot, which it ignores. It records where file was stored for key,
 * marks that asset as finished and refreshes progress.
 */
public final class FileUploadCallback extends Lambda implements Function1 {
    public final RootApplication application;

    public final String key;

    public final File file;

    public FileUploadCallback(RootApplication rootApplication, String str, File file) {
        super(1);
        this.application = rootApplication;
        this.key = str;
        this.file = file;
    }

    @Override
    public final Object invoke(Object obj) {
        FileDownloadTask.TaskSnapshot snapshot = (FileDownloadTask.TaskSnapshot) obj;
        RootApplication rootApplication = this.application;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.key);
        stringBuilder.append("-path");
        String sb = stringBuilder.toString();
        String absolutePath = this.file.getAbsolutePath();
        Intrinsics.checkNotNullExpressionValue(absolutePath, "localFile.absolutePath");
        // The path is stored under key plus "-path", e.g. key intro gives intro-path.
        rootApplication.setValue(sb, absolutePath);
        if (this.application.assetDownloads.get(this.key) != null) {
            DownloadingAsset downloadingAsset = this.application.assetDownloads.get(this.key);
            Intrinsics.checkNotNull(downloadingAsset);
            DownloadingAsset downloadingAsset2 = this.application.assetDownloads.get(this.key);
            Intrinsics.checkNotNull(downloadingAsset2);
            // progress is set to size, so the asset reads as fully done whatever the last
            // progress value was.
            downloadingAsset.progress = downloadingAsset2.size;
        }
        if (this.application.newContentAssets.get(this.key) != null) {
            // Only keys already present in newContentAssets are flagged true; no new keys are
            // added.
            this.application.newContentAssets.put(this.key, Boolean.TRUE);
        }
        DreamService dreamService = this.application.dreamService;
        if (dreamService != null) {
            dreamService.updateDownloadProgress();
        }
        // Runs after the updates above, so the check sees this asset as finished.
        this.application.downloadAssets();
        return kotlin.Unit.INSTANCE;
    }
}
