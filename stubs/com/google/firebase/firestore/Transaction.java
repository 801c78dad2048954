// Stand-in for firebase-firestore (not served by the registry): collects the writes of FirebaseFirestore.runTransaction.
package com.google.firebase.firestore;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Transaction {
    final List<Map.Entry<DocumentReference, Object>> writes = new ArrayList<>();

    Transaction() {
    }

    public Transaction set(DocumentReference documentRef, Object data) {
        writes.add(new AbstractMap.SimpleEntry<>(documentRef, data));
        return this;
    }

    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }
}
