// Stand-in for firebase-storage (not served by the registry): copies an object file from the folder to a local file.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    private final File object;
    private final File destination;
    private final String path;

    FileDownloadTask(File object, File destination, String path) {
        this.object = object;
        this.destination = destination;
        this.path = path;
    }

    /** Copies in 256 KiB steps, with a progress snapshot after each. */
    void run() {
        if (!object.isFile()) {
            source.setException(StorageException.notFound(path));
            return;
        }
        long total = object.length();
        long done = 0;
        try (InputStream in = new FileInputStream(object); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[256 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                progress(new TaskSnapshot(done, total));
            }
        } catch (IOException e) {
            source.setException(e);
            return;
        }
        source.setResult(new TaskSnapshot(done, total));
    }

    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
