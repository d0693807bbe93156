// Replacement of the Firebase Realtime Database client's DatabaseException, written for this project:
// what DatabaseError.toException() gives and what a value that does not fit the asked class throws.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    DatabaseException(String message) {
        super(message);
    }
}
