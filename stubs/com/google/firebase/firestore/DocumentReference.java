// Stand-in for firebase-firestore (not served by the registry): one document, the file <cloud.dir>/firestore/<path>.json.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath.replaceAll("^/+|/+$", ""));
    }

    public Task<Void> set(Object data) {
        return set(data, false);
    }

    /** merge() is the only option: fields of data replace those stored, nested maps merge key by key. */
    public Task<Void> set(Object data, SetOptions options) {
        return set(data, true);
    }

    private Task<Void> set(Object data, boolean merge) {
        try {
            write(data, merge);
            return Tasks.forResult(null);
        } catch (IOException | JsonParseException e) {
            return Tasks.forException(e);
        }
    }

    /** The listener gets the current state, then the state after each write made here. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        List<EventListener<DocumentSnapshot>> listeners = firestore.listeners.computeIfAbsent(path, key -> new ArrayList<>());
        listeners.add(listener);
        post(listener);
        return () -> listeners.remove(listener);
    }

    void post(EventListener<DocumentSnapshot> listener) {
        DocumentSnapshot snapshot = null;
        FirebaseFirestoreException error = null;
        try {
            snapshot = new DocumentSnapshot(read());
        } catch (IOException | JsonParseException e) {
            error = new FirebaseFirestoreException(String.valueOf(e), FirebaseFirestoreException.Code.DATA_LOSS);
        }
        DocumentSnapshot value = snapshot;
        FirebaseFirestoreException exception = error;
        firestore.mainHandler.post(() -> {
            if (firestore.listeners.getOrDefault(path, new ArrayList<>()).contains(listener)) {
                listener.onEvent(value, exception);
            }
        });
    }

    private File file() {
        return new File(FirebaseFirestore.cloudDir(), "firestore/" + path + ".json");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> read() throws IOException {
        File file = file();
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return (Map<String, Object>) FirebaseFirestore.GSON.fromJson(reader, Object.class);
        }
    }

    /** FieldValue.serverTimestamp() is stored as the write time in epoch milliseconds. */
    @SuppressWarnings("unchecked")
    void write(Object data, boolean merge) throws IOException {
        Object stamped = stamp(data, System.currentTimeMillis());
        Map<String, Object> fields = (Map<String, Object>) FirebaseFirestore.GSON.fromJson(FirebaseFirestore.GSON.toJsonTree(stamped), Object.class);
        Map<String, Object> stored = merge ? read() : null;
        if (stored != null) {
            merge(stored, fields);
            fields = stored;
        }
        File file = file();
        file.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            FirebaseFirestore.GSON.toJson(fields, writer);
        }
        firestore.notifyListeners(this);
    }

    private static Object stamp(Object value, long now) {
        if (value instanceof FieldValue) {
            return now;
        }
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put(entry.getKey(), stamp(entry.getValue(), now));
            }
            return copy;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            Object old = into.get(entry.getKey());
            if (old instanceof Map && entry.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue());
            } else {
                into.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
