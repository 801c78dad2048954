package app.handlers;

import android.text.TextUtils;

import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.zensavia.core.RootApplication;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

import java.io.File;

/**
 * Takes the metadata for key and records its total size. It then builds a task for storage and a
 * file in the app's files directory, and attaches three handlers that share key.
 */
public final class UploadCompleteCallback extends Lambda implements Function1 {
    public final RootApplication application;

    public final String key;

    public final StorageReference storage;

    public UploadCompleteCallback(RootApplication rootApplication, String str, StorageReference j2) {
        super(1);
        this.application = rootApplication;
        this.key = str;
        this.storage = j2;
    }

    @Override
    public final Object invoke(Object obj) {
        StorageMetadata metadata = (StorageMetadata) obj;
        DownloadingAsset downloadingAsset = this.application.assetDownloads.get(this.key);
        if (downloadingAsset != null) {
            downloadingAsset.size = metadata.getSizeBytes();
        }
        File filesDir = this.application.getApplicationContext().getFilesDir();
        String str = metadata.getPath();
        // A null or empty name leaves str null, and the File constructor below then throws
        // NullPointerException.
        if (str == null) {
            str = "";
        }
        if (TextUtils.isEmpty(str)) {
            str = null;
        } else {
            // Only the part after the last '/' is kept, e.g. media/video/intro.mp4 gives
            // intro.mp4; a name without '/' is used as it is.
            int n = str.lastIndexOf('/');
            if (n != -1) {
                str = str.substring(n + 1);
            }
        }
        File file = new File(filesDir, str);
        StorageReference j2 = this.storage;
        j2.getClass();
        FileDownloadTask task = j2.getFile(file);
        RootApplication rootApplication = this.application;
        String str2 = this.key;
        FileUploadCallback fileUploadCallback = new FileUploadCallback(rootApplication, str2, file);
        // FileUploadCallback, DownloadErrorHandler and TaskSnapshotCallback all get the same key,
        // so all three update the same assetDownloads entry.
        task.addOnSuccessListener(new CallbackConsumer(fileUploadCallback, 5));
        task.addOnFailureListener(new DownloadErrorHandler(rootApplication, str2, 1));
        TaskSnapshotCallback taskSnapshotCallback = new TaskSnapshotCallback(rootApplication, str2);
        task.addOnProgressListener(new ProgressCallbackAdapter(taskSnapshotCallback, 1));
        return Unit.INSTANCE;
    }
}
