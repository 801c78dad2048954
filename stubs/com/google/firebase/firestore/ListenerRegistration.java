// Stand-in for firebase-firestore (not served by the registry): what addSnapshotListener returns, to stop the listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
