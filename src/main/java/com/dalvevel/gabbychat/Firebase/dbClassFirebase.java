/*
 * Builds Realtime Database references for the app's top-level nodes and for a few per-user nodes.
 * Every getter starts again from the root reference through getDbref, appends fixed child names,
 * stores the result in its field and returns it. The fields only hold the last reference handed
 * out, and nothing is reused between calls. The users-based getters chain through getDbRefUSers
 * and the Notifications_app ones through getDbrefNotifiApp. getUserID and getdbrefSpam read the
 * signed-in user from FirebaseAuth at each call.
 */
package com.dalvevel.gabbychat.Firebase;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class dbClassFirebase {
    /**
     * Each field below is assigned and returned by its getter, so reading a field directly gives
     * only what the last getter call built, or null before any call.
     */
    private DatabaseReference dbref;
    private DatabaseReference dbrefCartoon;
    private DatabaseReference dbrefFollowRequest;
    private DatabaseReference dbrefBlockedUsers;
    private DatabaseReference dbrefSecurityProfile;
    private DatabaseReference dbrefProfile;
    private DatabaseReference dbrefPost;
    private DatabaseReference dbRefUSers;
    private DatabaseReference dbrefFollowing;
    private DatabaseReference dbrefFollowers;
    private DatabaseReference dbrefLikes;
    private DatabaseReference dbrefSpam;
    private DatabaseReference dbrefEmoji;
    private DatabaseReference dbrefCalling;
    private DatabaseReference dbrefnotification;
    private DatabaseReference dbrefnotificationIncommingCall;
    private DatabaseReference dbrefnotificationState;
    private DatabaseReference dbrefVisitedProfile;
    private DatabaseReference dbrefNotifiApp;
    private DatabaseReference dbreflinksApp;
    private DatabaseReference dbrefConfigApp;
    private DatabaseReference dbrefCountRef;
    private FirebaseUser user;
    private String userID;

    /**
     * Path is count_notifi under the root; unlike its neighbours, this getter has no "get" prefix.
     */
    public DatabaseReference dbrefCountRef() {
        dbrefCountRef = getDbref().child("count_notifi");
        return dbrefCountRef;
    }

    public DatabaseReference getdbrefConfigApp() {
        dbrefConfigApp = getDbref().child("Config_calling_sinch");
        return dbrefConfigApp;
    }

    public DatabaseReference getdbreflinksApp() {
        dbreflinksApp = getDbref().child("links_app");
        return dbreflinksApp;
    }

    public DatabaseReference getdbrefnotificationState() {
        dbrefnotificationState = getDbref().child("notifi_state");
        return dbrefnotificationState;
    }

    public DatabaseReference getdbrefnotificationIncommingCall() {
        // Path is Notifications_app/incoming_call, built through getDbrefNotifiApp.
        dbrefnotificationIncommingCall = getDbrefNotifiApp().child("incoming_call");
        return dbrefnotificationIncommingCall;
    }

    public DatabaseReference getdbrefnotification() {
        dbrefnotification = getDbref().child("Notifications");
        return dbrefnotification;
    }

    public DatabaseReference getdbrefCalling() {
        dbrefCalling = getDbref().child("Calling");
        return dbrefCalling;
    }

    public DatabaseReference getdbrefEmoji() {
        dbrefEmoji = getDbref().child("Emoji");
        return dbrefEmoji;
    }

    public DatabaseReference getdbrefCartoon() {
        dbrefCartoon = getDbref().child("Cartoon");
        return dbrefCartoon;
    }

    public DatabaseReference getdbrefSpam() {
        // Path is spam_users/<current uid>, so it needs a signed-in user because the uid comes
        // from getUserID.
        dbrefSpam = getDbref().child("spam_users").child(getUserID());
        return dbrefSpam;
    }

    /**
     * uid is any user's id, not only the current one, and is used as a child key as given.
     */
    public DatabaseReference getdbrefBlockedUsers(String uid) {
        dbrefBlockedUsers = getDbRefUSers().child(uid).child("blocked_users");
        return dbrefBlockedUsers;
    }

    /**
     * The returned path is Notifications_app/follow_request.
     */
    public DatabaseReference getdbrefFollowRequest() {
        dbrefFollowRequest = getDbrefNotifiApp().child("follow_request");
        return dbrefFollowRequest;
    }

    public DatabaseReference getDbrefVisitedProfile() {
        // Path is Notifications_app/Visitors.
        dbrefVisitedProfile = getDbrefNotifiApp().child("Visitors");
        return dbrefVisitedProfile;
    }

    public DatabaseReference getDbrefNotifiApp() {
        dbrefNotifiApp = getDbref().child("Notifications_app");
        return dbrefNotifiApp;
    }

    public DatabaseReference getDbref() {
        // getInstance returns the default app's database, so every reference built here points
        // into that one database.
        dbref = FirebaseDatabase.getInstance().getReference();
        return dbref;
    }


    public DatabaseReference getDbrefSecurityProfile(String uid) {
        // Path is users/<uid>/security_profile for whichever uid is passed in, not only the
        // current user.
        dbrefSecurityProfile = getDbRefUSers().child(uid).child("security_profile");
        return dbrefSecurityProfile;
    }


    public DatabaseReference getDbrefFollowers() {
        dbrefFollowers = getDbref().child("Followers");
        return dbrefFollowers;
    }

    public DatabaseReference getDbrefLikes() {
        dbrefLikes = getDbref().child("likes");
        return dbrefLikes;
    }

    public DatabaseReference getDbrefFollowing() {
        dbrefFollowing = getDbref().child("Following");
        return dbrefFollowing;
    }

    public DatabaseReference getDbRefUSers() {
        // Base for users/<uid>/... paths, including blocked_users, security_profile and the
        // presence children written by OnlineUser and AppState.
        dbRefUSers = getDbref().child("users");
        return dbRefUSers;
    }

    public DatabaseReference getDbrefProfile() {
        dbrefProfile = getDbref().child("profile_user");
        return dbrefProfile;
    }

    public DatabaseReference getDbrefPost() {
        dbrefPost = getDbref().child("post");
        return dbrefPost;
    }

    public String getUserID() {
        // The FirebaseAuth user is fetched again at every call instead of being kept, so after a
        // sign-out or account switch the next call gives the new uid.
        user = FirebaseAuth.getInstance().getCurrentUser();
        userID = String.valueOf(user.getUid());
        return userID;
    }
}
