// Stand-in for firebase-storage (not served by the registry): one object, the file <cloud.dir>/storage/<path>.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(storage, path.isEmpty() ? child : child.isEmpty() ? path : path + "/" + child);
    }

    private File file() {
        return new File(FirebaseStorage.cloudDir(), "storage/" + path);
    }

    /** A file Uri of the object in the folder. */
    public Task<Uri> getDownloadUrl() {
        File file = file();
        return file.isFile() ? Tasks.forResult(Uri.fromFile(file)) : Tasks.forException(StorageException.notFound(path));
    }

    public Task<StorageMetadata> getMetadata() {
        File file = file();
        return file.isFile() ? Tasks.forResult(new StorageMetadata(path, file.length())) : Tasks.forException(StorageException.notFound(path));
    }

    /** The copy starts on the main looper once the caller has added its listeners. */
    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask(file(), destinationFile, path);
        storage.mainHandler.post(task::run);
        return task;
    }
}
