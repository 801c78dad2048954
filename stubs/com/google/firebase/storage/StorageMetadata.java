// Stand-in for firebase-storage (not served by the registry): path and size of an object file.
package com.google.firebase.storage;

public class StorageMetadata {
    private final String path;
    private final long sizeBytes;

    StorageMetadata(String path, long sizeBytes) {
        this.path = path;
        this.sizeBytes = sizeBytes;
    }

    /** The path in the bucket, without a leading '/', e.g. assets/intro.mp4. */
    public String getPath() {
        return path;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }
}
