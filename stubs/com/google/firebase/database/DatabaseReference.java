// Stand-in for firebase-database (not served by the registry): a path in the JSON tree; listeners get the value there on the main looper.
package com.google.firebase.database;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new DatabaseReference(database, path.isEmpty() ? child : path + "/" + child);
    }

    /** The listener gets the current value; nothing in the app writes to the database, so no later change follows. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.activeListeners.add(listener);
        database.mainHandler.post(() -> {
            if (database.activeListeners.contains(listener)) {
                deliver(listener);
            }
        });
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.activeListeners.remove(listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.mainHandler.post(() -> deliver(listener));
    }

    private void deliver(ValueEventListener listener) {
        Object value;
        try {
            value = database.readTree();
            for (String key : path.isEmpty() ? new String[0] : path.split("/+")) {
                value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
            }
        } catch (IOException | JsonParseException e) {
            listener.onCancelled(DatabaseError.fromException(e));
            return;
        }
        listener.onDataChange(new DataSnapshot(value));
    }
}
