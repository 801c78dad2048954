// Stand-in for firebase-database (not served by the registry): what DatabaseError.toException gives.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
