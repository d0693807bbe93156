/*
 * Drives two items of the home toolbar's menu: Log out and About. Log out is checked by the
 * presence fields it writes under users/<id>, the signed-out auth state and the login screen it
 * opens; a second user then signs in on that login screen to show a fresh home screen reports its
 * pause for the new user. About is followed to its rate button, whose started intent must be a
 * view of the store link built from the package name.
 */
package com.dalvevel.gabbychat.Home;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.widget.Toolbar;

import com.dalvevel.gabbychat.AppTestBase;
import com.dalvevel.gabbychat.Login.LoginAndRegisterActivity;
import com.dalvevel.gabbychat.R;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutAndLogOutTest extends AppTestBase {

    /**
     * Runs the item's handler as a tap would, then idles so its database writes and started
     * activity are done before the asserts.
     */
    private static void tapMenu(HomeActivity home, int item) {
        ((Toolbar) home.findViewById(R.id.toolbarHome)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    @Test
    public void logOutWritesTheKilledStatesAndOpensLogin() {
        String ana = signUp("Ana", "Lopez", "ana", "ana@example.com", "secret1", false, "2000");
        HomeActivity home = start(HomeActivity.class, new Intent());
        // Starting the home screen writes "start" for the signed-in user.
        assertEquals("start", value("users/" + ana + "/app_state"));

        tapMenu(home, R.id.itemLogOut);
        assertEquals("killed", value("users/" + ana + "/app_state"));
        assertEquals("true", value("users/" + ana + "/onlineKilled"));
        // online changes from a flag to a timestamp, stored as a Long.
        assertTrue(value("users/" + ana + "/online") instanceof Long);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(home.isFinishing());
        LoginAndRegisterActivity login = (LoginAndRegisterActivity) follow(home);

        // A new sign-in on the same process: the home screen reports its pause again.
        String ben = signUp("Ben", "Diaz", "ben", "ben@example.com", "secret2", true, "1990");
        // signUp leaves Ben signed in, so he is signed out first and the sign-in goes through the
        // login form.
        FirebaseAuth.getInstance().signOut();
        signIn(login, "ben@example.com", "secret2");
        // The home screen is built from the intent the login screen started, then setup runs
        // create, start and resume.
        ActivityController<HomeActivity> next = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        idle();
        next.pause();
        idle();
        // "pause" is written under Ben, not Ana.
        assertEquals("pause", value("users/" + ben + "/app_state"));
    }

    @Test
    public void aboutRateOpensTheStoreLink() {
        signUp("Ana", "Lopez", "ana", "ana@example.com", "secret1", false, "2000");
        HomeActivity home = start(HomeActivity.class, new Intent());
        tapMenu(home, R.id.itemAboutApp);
        AboutAppActivity about = (AboutAppActivity) follow(home);
        click(about, R.id.btnReviewApp);
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is the package name appended to the market details URI.
        assertEquals(Uri.parse("market://details?id=" + RuntimeEnvironment.getApplication().getPackageName()), store.getData());
    }
}
