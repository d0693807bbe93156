// Stand-in for Firebase Authentication's signed-in user (see FirebaseAuth).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private String password;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Succeeds when the credential names this account and its current password. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        if (credential.email == null || !FirebaseAuth.key(credential.email).equals(FirebaseAuth.key(email))
                || !hasPassword(credential.password))
            return Tasks.forException(new Exception("The password is invalid or the user does not match."));
        return Tasks.forResult(null);
    }

    /**
     * There is no recent-login check here; the real service may refuse with
     * FirebaseAuthRecentLoginRequiredException, which this stub never gives.
     */
    public Task<Void> updatePassword(String newPassword) {
        if (newPassword == null || newPassword.length() < 6)
            return Tasks.forException(new Exception("The password must be 6 characters long or more."));
        password = newPassword;
        return Tasks.forResult(null);
    }

    boolean hasPassword(String candidate) {
        return password.equals(candidate);
    }
}
