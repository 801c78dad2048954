// Stand-in for firebase-storage (not served by the registry): receives the snapshots of a running StorageTask.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
