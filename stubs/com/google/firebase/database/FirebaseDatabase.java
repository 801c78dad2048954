// Stand-in for firebase-database (not served by the registry): the whole tree is one JSON file, <cloud.dir>/database.json.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /** Whole numbers read back as Long and fractions as Double, as Firebase gives them. */
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Listeners added with addValueEventListener and not removed since. */
    final Set<ValueEventListener> activeListeners = new HashSet<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The data is always kept on disk here, so there is nothing to switch on. */
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /**
     * The folder is looked up at each read: system property cloud.dir, else files/cloud of the app. Called
     * lazily because the app takes the instance before it initializes FirebaseApp.
     */
    static File cloudDir() {
        String dir = System.getProperty("cloud.dir");
        return dir != null ? new File(dir) : new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "cloud");
    }

    /** The whole tree as Map/List/String/Long/Double/Boolean, null while the file is missing. */
    Object readTree() throws IOException {
        File file = new File(cloudDir(), "database.json");
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, Object.class);
        }
    }
}
