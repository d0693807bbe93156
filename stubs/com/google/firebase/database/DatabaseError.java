// Replacement of the Firebase Realtime Database client's DatabaseError, written for this project.
// The in-memory database has no access rules and no network, so no listener is ever cancelled.
package com.google.firebase.database;

/**
 * No getMessage() or getCode() here, unlike the client's class.
 */
public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
