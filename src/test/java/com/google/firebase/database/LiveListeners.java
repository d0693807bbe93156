package com.google.firebase.database;

/** For the job tests: how many listeners the app has left on the database (value and child listeners). */
public final class LiveListeners {
    private LiveListeners() {
    }

    public static int count() {
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        synchronized (db) {
            return db.registrations.size();
        }
    }
}
