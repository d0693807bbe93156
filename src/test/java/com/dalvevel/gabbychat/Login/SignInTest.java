/*
 * Tests signing in through LoginAndRegisterActivity. A good password must sign in the right user,
 * show the success toast, overwrite the stored device token, and start HomeActivity on a cleared
 * task. Empty or wrong passwords must show the matching help text, start nothing and leave nobody
 * signed in. Typing in the password field again hides the help.
 */
package com.dalvevel.gabbychat.Login;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalvevel.gabbychat.AppTestBase;
import com.dalvevel.gabbychat.Home.HomeActivity;
import com.dalvevel.gabbychat.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestBase {

    @Test
    public void goodPasswordOpensHomeAndStoresTheDeviceToken() {
        // Two accounts exist, so the token write is seen to land under the user who signed in;
        // signUp leaves the last one signed in, hence the sign-out.
        String ana = signUp("Ana", "Lopez", "ana", "ana@example.com", "secret1", false, "2000");
        signUp("Ben", "Diaz", "ben", "ben@example.com", "secret2", true, "1990");
        FirebaseAuth.getInstance().signOut();
        // A stale token is planted so the next check proves sign-in replaced it.
        ref("users/" + ana + "/device_token").setValue("old");
        LoginAndRegisterActivity login = start(LoginAndRegisterActivity.class, new Intent());

        signIn(login, "ana@example.com", "secret1");
        assertEquals(ana, FirebaseAuth.getInstance().getUid());
        assertEquals(login.getString(R.string.auth_success), ShadowToast.getTextOfLatestToast());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), value("users/" + ana + "/device_token"));
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Exact flag equality: NEW_TASK with CLEAR_TASK drops the login screen from the back
        // stack, and any other flag would fail the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertEquals("ana", ((TextView) follow(login).findViewById(R.id.tvUsernameHome)).getText().toString());
    }

    @Test
    public void emptyFieldsAndWrongPasswordShowTheirHelp() {
        signUp("Ana", "Lopez", "ana", "ana@example.com", "secret1", false, "2000");
        FirebaseAuth.getInstance().signOut();
        LoginAndRegisterActivity login = start(LoginAndRegisterActivity.class, new Intent());
        View help = login.findViewById(R.id.lyHelp);
        TextView helpText = login.findViewById(R.id.tvHelpSignIn);
        // Cleared so the assertNull below only sees activities started by the two failed attempts.
        shadowOf(login).clearNextStartedActivities();

        // An empty password is refused before any sign-in attempt, with help_isEmpty.
        signIn(login, "ana@example.com", "");
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(login.getString(R.string.help_isEmpty), helpText.getText().toString());

        signIn(login, "ana@example.com", "secret9");
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(login.getString(R.string.help_auth), helpText.getText().toString());
        assertEquals(login.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.edtPass, "secret");
        // Only "not VISIBLE" is required, so either GONE or INVISIBLE passes.
        assertTrue(help.getVisibility() != View.VISIBLE);
    }
}
