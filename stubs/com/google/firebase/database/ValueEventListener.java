// Stand-in for firebase-database (not served by the registry): receives the value at a path, or the read error.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
