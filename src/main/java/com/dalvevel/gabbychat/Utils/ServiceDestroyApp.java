package com.dalvevel.gabbychat.Utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Started by HomeActivity. When the user swipes the app out of the recent tasks, it marks the
 * signed-in user as "killed" (the states log out writes) and stops.
 */
public class ServiceDestroyApp extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // The service can be started but offers nothing to bind to.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // After log out there is no user to mark, and getUserID() would throw.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            dbClassFirebase classFirebase = new dbClassFirebase();
            AppState.setAppStateKilled(classFirebase);
            OnlineUser.setUserOnlineFalse(classFirebase);
            OnlineUser.setUserOnlineKilledAppTrue(classFirebase);
        }
        // The service stops itself whether or not a user was signed in.
        stopSelf();
    }
}
