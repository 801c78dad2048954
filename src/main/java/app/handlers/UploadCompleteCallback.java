package app.handlers;

import android.net.Uri;
import android.text.TextUtils;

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

    public final m5.j_2 storage;

    public UploadCompleteCallback(RootApplication rootApplication, String str, m5.j_2 j2) {
        super(1);
        this.application = rootApplication;
        this.key = str;
        this.storage = j2;
    }

    @Override
    public final Object i(Object obj) {
        m5.i_2 metadata = (m5.i_2) obj;
        DownloadingAsset downloadingAsset = (DownloadingAsset) this.application.assetsByName.get(this.key);
        if (downloadingAsset != null) {
            downloadingAsset.bytesTotal = metadata.b;
        }
        File filesDir = this.application.getApplicationContext().getFilesDir();
        String str = metadata.a;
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
        m5.j_2 j2 = this.storage;
        j2.getClass();
        Uri uri = Uri.fromFile(file);
        m5.q_2 task = new m5.b_2(j2, uri);
        if (task.y(2)) {
            y.a_2 runnable = new y.a_2(9, task);
            m5.s_2.e.execute(runnable);
        }
        RootApplication rootApplication = this.application;
        String str2 = this.key;
        FileUploadCallback fileUploadCallback = new FileUploadCallback(rootApplication, str2, file);
        // FileUploadCallback, DownloadErrorHandler and TaskSnapshotCallback all get the same key,
        // so all three update the same assetsByName entry.
        task.b.a(null, new CallbackConsumer(fileUploadCallback, 5));
        task.c.a(null, new DownloadErrorHandler(rootApplication, str2, 1));
        TaskSnapshotCallback taskSnapshotCallback = new TaskSnapshotCallback(rootApplication, str2);
        task.f.a(null, new ProgressCallbackAdapter(taskSnapshotCallback, 1));
        return Unit.INSTANCE;
    }
}
