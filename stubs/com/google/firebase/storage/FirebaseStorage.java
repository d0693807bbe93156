// Replacement of Firebase Storage: keeps uploaded files under the app's files folder, in storage/.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    final Application app;
    final File root;

    private FirebaseStorage(Application app) {
        this.app = app;
        this.root = new File(app.getFilesDir(), "storage");
    }

    /** No call hands in a Context, so the running application is taken. */
    public static FirebaseStorage getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) instance = new FirebaseStorage(app);
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
