package com.google.firebase.database;

/** For the job tests: how many listeners the app has left on the database (value and child listeners). */
public final class LiveListeners {
    private LiveListeners() {
    }

    public static int count() {
        // getInstance() builds a fresh database after resetForTests(), and its list starts empty.
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        // write() holds this same monitor when it copies the list.
        synchronized (db) {
            return db.registrations.size();
        }
    }

    /** How many of them the given class's own code keeps (its anonymous and inner listener classes). */
    public static int of(Class<?> owner) {
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        int count = 0;
        synchronized (db) {
            for (Query.Registration r : db.registrations) {
                // Inner and anonymous classes of owner are named owner$..., so only listeners
                // declared inside owner, at any depth, are counted.
                if (r.listener.getClass().getName().startsWith(owner.getName() + "$")) count++;
            }
        }
        return count;
    }
}
