// Replacement of the Firebase Realtime Database client's DatabaseReference, written for this project:
// writes go to the in-memory tree at once; their tasks complete, and listeners hear them, on the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, FirebaseDatabase.join(path, pathString));
    }

    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        db.write(Collections.singletonMap(path, FirebaseDatabase.normalize(value)));
        return Tasks.forResult(null);
    }

    /** Keys are paths under this location ("a/b/c"); all are written at once, null removes. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet())
            writes.put(FirebaseDatabase.join(path, e.getKey()), FirebaseDatabase.normalize(e.getValue()));
        db.write(writes);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void runTransaction(final Transaction.Handler handler) {
        final boolean committed;
        final DataSnapshot snapshot;
        synchronized (db) {
            // The handler runs once, on the calling thread, under the lock; the real client may
            // retry doTransaction on another thread.
            Transaction.Result result = handler.doTransaction(new MutableData(FirebaseDatabase.nodeAt(db.root, path)));
            committed = result.success;
            if (committed) db.write(Collections.singletonMap(path, result.data.value));
            snapshot = new DataSnapshot(this, FirebaseDatabase.nodeAt(db.root, path));
        }
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                if (db.alive) handler.onComplete(null, committed, snapshot);
            }
        });
    }
}
