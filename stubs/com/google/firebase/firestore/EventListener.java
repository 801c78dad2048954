// Stand-in for firebase-firestore (not served by the registry): receives a snapshot or the error of reading it.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
