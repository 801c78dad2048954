// Stand-in for firebase-storage (not served by the registry): the failure for an object that is not in the folder.
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

public class StorageException extends FirebaseException {
    private StorageException(String message) {
        super(message);
    }

    static StorageException notFound(String path) {
        return new StorageException("Object does not exist at location: " + path);
    }
}
