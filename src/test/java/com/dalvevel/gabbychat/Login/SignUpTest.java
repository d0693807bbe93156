/*
 * Tests account creation from the launcher screens of LoginAndRegisterActivity. One test walks the
 * view pager between intro (0), sign-up (1) and conditions (2); another checks every database node
 * a good form writes and the switch to HomeActivity. A third destroys the launcher while the
 * username check is still pending and expects the account anyway. The last test feeds bad forms
 * one fault at a time and checks the order in which they are refused.
 */
package com.dalvevel.gabbychat.Login;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dalvevel.gabbychat.AppTestBase;
import com.dalvevel.gabbychat.Home.HomeActivity;
import com.dalvevel.gabbychat.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppTestBase {

    @Test
    public void launcherPagesLeadToSignUpAndConditionsAndBack() throws Exception {
        // The launcher is taken from the package manager, so the test follows whatever activity
        // the manifest declares rather than a named class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity login = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        ViewPager pager = login.findViewById(R.id.viewPagerLogin);
        assertEquals(0, pager.getCurrentItem());
        click(login, R.id.btnGoToSignUp);
        assertEquals(1, pager.getCurrentItem());
        click(login, R.id.tvConditionsSignUp);
        assertEquals(2, pager.getCurrentItem());
        click(login, R.id.btnBackToSignUp);
        assertEquals(1, pager.getCurrentItem());
        click(login, R.id.icBackSignUp);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void goodFormCreatesTheAccountAndOpensHome() {
        String uid = signUp("Ana", "Lopez", "ana", "ana@example.com", "secret1", false, "2000");
        // The users node holds flags as the strings "true" and "false", not as booleans, and the
        // phone number defaults to "0".
        Map users = (Map) value("users/" + uid);
        assertEquals("ana@example.com", users.get("email"));
        assertEquals("ana", users.get("username"));
        assertEquals("0", users.get("numberPhone"));
        assertEquals(uid, users.get("userID"));
        assertEquals("true", users.get("online"));
        assertEquals("false", users.get("rateApp"));
        assertFalse("no password is kept in the database", users.containsKey("password"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), users.get("device_token"));
        // Read as Long, so the cast fails if number is stored as any other type.
        assertTrue((Long) users.get("number") < 0);
        Map profile = (Map) value("profile_user/" + uid);
        assertEquals("Ana", profile.get("firstName"));
        assertEquals("Lopez", profile.get("lastName"));
        assertEquals("Woman", profile.get("sex"));
        // The age is stored as a string computed as the current calendar year minus the birth
        // year, so the expected value moves with the clock.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2000), profile.get("age"));
        assertEquals("2000", profile.get("birthYears"));
        assertEquals("none", profile.get("photoProfile"));
        assertEquals("City-Country", profile.get("liveIn"));
        // Exactly 8 privacy entries are written, with voice_call as "public".
        assertEquals(8, ((Map) value("users/" + uid + "/security_profile")).size());
        assertEquals("public", value("users/" + uid + "/security_profile/voice_call"));
        assertEquals(0L, value("count_notifi/" + uid + "/count"));
        assertEquals(0L, value("count_notifi/" + uid + "/countmsg"));

        // The Home intent is recorded on the application's shadow, not on an activity's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = start(HomeActivity.class, next);
        assertEquals("ana", ((TextView) home.findViewById(R.id.tvUsernameHome)).getText().toString());

        FirebaseAuth.getInstance().signOut();
        // A second account must get a fresh uid, and its male flag must give "Man".
        assertNotEquals(uid, signUp("Ben", "Diaz", "ben", "ben@example.com", "secret2", true, "1990"));
        assertEquals("Man", value("profile_user/" + FirebaseAuth.getInstance().getUid() + "/sex"));
    }

    @Test
    public void accountIsMadeWhenTheLauncherClosesBeforeTheUsernameCheckReturns() {
        // A controller is kept so the activity can be torn down in the middle of the sign-up.
        ActivityController<LoginAndRegisterActivity> controller = Robolectric.buildActivity(LoginAndRegisterActivity.class, new Intent()).setup();
        LoginAndRegisterActivity login = controller.get();
        login.setViewPager(1);
        idle();
        type(login, R.id.edtFirstName, "Ana");
        type(login, R.id.edtLastName, "Lopez");
        type(login, R.id.edtUsernameSignUp, "ana");
        type(login, R.id.edtEmailSignUp, "ana@example.com");
        type(login, R.id.edtPassSignUp, "secret1");
        login.findViewById(R.id.chbConditions).performClick();
        login.findViewById(R.id.btnSignUp).performClick();
        // The activity is destroyed before idle lets the pending username check return, so the
        // account must be created without a live activity.
        controller.pause().stop().destroy();
        idle();
        String uid = FirebaseAuth.getInstance().getUid();
        assertNotNull(uid);
        assertEquals("ana", value("users/" + uid + "/username"));
        assertEquals("public", value("users/" + uid + "/security_profile/voice_call"));
    }

    @Test
    public void badFormsAreRefusedWithTheirMessages() {
        // Ana exists first, so the username "ana" is taken later on.
        signUp("Ana", "Lopez", "ana", "ana@example.com", "secret1", false, "2000");
        FirebaseAuth.getInstance().signOut();
        LoginAndRegisterActivity login = start(LoginAndRegisterActivity.class, new Intent());
        login.setViewPager(1);
        idle();

        // Faults are fixed one at a time, which fixes the order of checks: empty fields, password
        // under 6 characters ("12345" fails, "123456" passes), the unticked conditions box, then
        // the taken username.
        type(login, R.id.edtFirstName, "Ben");
        click(login, R.id.btnSignUp);
        assertEquals(login.getString(R.string.help_isEmpty), snackbar(login));

        type(login, R.id.edtLastName, "Diaz");
        type(login, R.id.edtUsernameSignUp, "ana");
        type(login, R.id.edtEmailSignUp, "ben@example.com");
        type(login, R.id.edtPassSignUp, "12345");
        click(login, R.id.btnSignUp);
        assertEquals(login.getString(R.string.help_passwordShould), snackbar(login));

        type(login, R.id.edtPassSignUp, "123456");
        click(login, R.id.btnSignUp);
        assertEquals(login.getString(R.string.help_conditions), snackbar(login));

        click(login, R.id.chbConditions);
        click(login, R.id.btnSignUp);
        assertEquals(login.getString(R.string.username_already_exist), snackbar(login));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Only Ana's node remains; the refused form created no account.
        assertEquals(1, ((Map) value("users")).size());
    }
}
