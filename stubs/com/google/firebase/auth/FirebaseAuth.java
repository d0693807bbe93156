// Stand-in for Firebase Authentication: an in-memory email/password sign-in service, one per process.
package com.google.firebase.auth;

import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {

    /** A listener type of the real service; nothing here calls it. */
    public interface AuthStateListener {
    }

    private static FirebaseAuth instance = new FirebaseAuth();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom random = new SecureRandom();
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** A fresh service with no accounts and nobody signed in, as a new process has. */
    public static void resetForTests() {
        instance = new FirebaseAuth();
    }

    /**
     * Checks run and the task has completed before this returns, and a failure is a plain
     * Exception, whereas the real service completes later and fails with FirebaseAuthException
     * subclasses such as FirebaseAuthUserCollisionException.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches())
            return Tasks.forException(new Exception("The email address is badly formatted."));
        if (accounts.containsKey(key(email)))
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        if (password == null || password.length() < 6)
            return Tasks.forException(new Exception("The password must be 6 characters long or more."));
        StringBuilder uid = new StringBuilder();
        while (uid.length() < 28) uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        FirebaseUser user = new FirebaseUser(uid.toString(), email, password);
        accounts.put(key(email), user);
        currentUser = user;
        return Tasks.forResult(new AuthResult());
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = email == null ? null : accounts.get(key(email));
        if (user == null || !user.hasPassword(password))
            return Tasks.forException(new Exception("The email address or the password is wrong."));
        currentUser = user;
        return Tasks.forResult(new AuthResult());
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public void signOut() {
        currentUser = null;
    }

    static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }
}
