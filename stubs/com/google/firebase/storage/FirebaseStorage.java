// Stand-in for firebase-storage (not served by the registry): every bucket is the one folder <cloud.dir>/storage, objects are files in it.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /** All buckets share the one folder, so the url picks nothing. */
    public static FirebaseStorage getInstance(String url) {
        return getInstance();
    }

    /** The folder is looked up at each access: system property cloud.dir, else files/cloud of the app. */
    static File cloudDir() {
        String dir = System.getProperty("cloud.dir");
        return dir != null ? new File(dir) : new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "cloud");
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** gs://<bucket>/<path>: the bucket is dropped, the path is taken from the folder. */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        if (!fullUrl.startsWith("gs://")) {
            throw new IllegalArgumentException("Firebase Storage URLs must point to an object in your Storage Bucket: " + fullUrl);
        }
        int slash = fullUrl.indexOf('/', "gs://".length());
        return getReference().child(slash < 0 ? "" : fullUrl.substring(slash + 1));
    }
}
