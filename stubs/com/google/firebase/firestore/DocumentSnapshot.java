// Stand-in for firebase-firestore (not served by the registry): the fields of one document as its JSON file holds them.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** Whole numbers are Long, fractions Double; null when the document does not exist. */
    public Map<String, Object> getData() {
        return data;
    }
}
