// Stand-in for firebase-firestore (not served by the registry): one JSON file per document, <cloud.dir>/firestore/<collection>/<doc>.json.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /** Whole numbers read back as Long and fractions as Double, as Firestore gives them; null fields are kept. */
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().create();

    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Snapshot listeners by document path. */
    final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /** The folder is looked up at each access: system property cloud.dir, else files/cloud of the app. */
    static File cloudDir() {
        String dir = System.getProperty("cloud.dir");
        return dir != null ? new File(dir) : new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "cloud");
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath.replaceAll("^/+|/+$", ""));
    }

    /** The function runs at once; its writes are made after it returns, and none if it throws. */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        Transaction transaction = new Transaction();
        try {
            TResult result = updateFunction.apply(transaction);
            for (Map.Entry<DocumentReference, Object> write : transaction.writes) {
                write.getKey().write(write.getValue(), false);
            }
            return Tasks.forResult(result);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Posts the document's current state to each of its listeners still registered when the post runs. */
    void notifyListeners(DocumentReference document) {
        for (EventListener<DocumentSnapshot> listener : new ArrayList<>(listeners.getOrDefault(document.path, new ArrayList<>()))) {
            document.post(listener);
        }
    }
}
