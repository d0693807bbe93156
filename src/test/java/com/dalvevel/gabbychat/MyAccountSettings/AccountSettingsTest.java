/*
 * Tests AccountSettingsActivity and the screens reached from it. Each test starts from
 * openSettings, which leaves Ana signed in and stores her uid in ana for the assertions. The tests
 * cover showing her account data, revealing her ID only behind her real password, saving a phone
 * number with its country code, and changing the password. The password tests also assert that no
 * password is ever written to the database.
 */
package com.dalvevel.gabbychat.MyAccountSettings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.dalvevel.gabbychat.AppTestBase;
import com.dalvevel.gabbychat.Home.HomeActivity;
import com.dalvevel.gabbychat.Login.LoginAndRegisterActivity;
import com.dalvevel.gabbychat.R;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountSettingsTest extends AppTestBase {

    /**
     * Set by openSettings; each test calls it before reading this.
     */
    private String ana;

    /** Two users; Ana, signed in, opens her account settings from the home menu. */
    private AccountSettingsActivity openSettings() {
        // Ben is created and signed out first, so Ana is the signed-in user, and Ben's "secret2"
        // is a real but wrong password for her.
        signUp("Ben", "Diaz", "ben", "ben@example.com", "secret2", true, "1990");
        FirebaseAuth.getInstance().signOut();
        ana = signUp("Ana", "Lopez", "ana", "ana@example.com", "secret1", false, "2000");
        HomeActivity home = start(HomeActivity.class, new Intent());
        ((Toolbar) home.findViewById(R.id.toolbarHome)).getMenu().performIdentifierAction(R.id.itemSettingAccount, 0);
        idle();
        return (AccountSettingsActivity) follow(home);
    }

    @Test
    public void settingsShowMyAccount() {
        AccountSettingsActivity settings = openSettings();
        assertEquals("ana", text(settings, R.id.tvUsernameAccountSetting));
        assertEquals("ana@example.com", text(settings, R.id.tvEmailAccountSetting));
        assertEquals(ana, text(settings, R.id.tvIdBitLike));
        assertEquals("0", text(settings, R.id.tvNumberPhoneAccountSetting));
        // The ID text is already filled in, yet stays hidden until the password check passes.
        assertEquals(View.GONE, settings.findViewById(R.id.tvIdBitLike).getVisibility());
    }

    @Test
    public void myIdShowsOnlyBehindMyPassword() {
        AccountSettingsActivity settings = openSettings();
        assertNull("no password is kept in the database", value("users/" + ana + "/password"));
        click(settings, R.id.imgvCodeBareID);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A password written into the database is no key: the sign-in service checks the typed one.
        ref("users/" + ana + "/password").setValue("planted");
        for (String wrong : new String[]{"secret2", "planted"}) {
            // Reset so each loop pass checks the toast from its own attempt.
            ShadowToast.reset();
            ((EditText) dialog.findViewById(R.id.edtCheckPassword)).setText(wrong);
            dialog.findViewById(R.id.btnCheckpassword).performClick();
            idle();
            assertEquals(settings.getString(R.string.pass_iinco_getuseid), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, settings.findViewById(R.id.tvIdBitLike).getVisibility());
        }

        ((EditText) dialog.findViewById(R.id.edtCheckPassword)).setText("secret1");
        dialog.findViewById(R.id.btnCheckpassword).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, settings.findViewById(R.id.imgvCodeBareID).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tvIdBitLike).getVisibility());
    }

    @Test
    public void phoneNumberIsSavedWithItsCountryCode() {
        AccountSettingsActivity settings = openSettings();
        click(settings, R.id.btnEditAccountSettings);
        Activity edit = follow(settings);
        ((CountryCodePicker) edit.findViewById(R.id.ccp)).setCountryForPhoneCode(33);
        type(edit, R.id.edtNumberEditAcount, "612345678");
        click(edit, R.id.imgvSaveEditAccount);
        // Saved as "+" code, a space, then the number: code 33 and "612345678" give "+33
        // 612345678".
        assertEquals("+33 612345678", value("users/" + ana + "/numberPhone"));
        assertTrue(edit.isFinishing());
        assertEquals("+33 612345678", text(settings, R.id.tvNumberPhoneAccountSetting));

        // Opened again and saved unchanged, the number keeps one country code.
        click(settings, R.id.btnEditAccountSettings);
        edit = follow(settings);
        // The edit field shows the number without its code, so saving it again does not prefix
        // "+33" twice.
        assertEquals("612345678", text(edit, R.id.edtNumberEditAcount));
        click(edit, R.id.imgvSaveEditAccount);
        assertEquals("+33 612345678", value("users/" + ana + "/numberPhone"));
    }

    /**
     * Settings, then edit account, then change password, each reached with follow.
     */
    private Activity openChangePass() {
        AccountSettingsActivity settings = openSettings();
        click(settings, R.id.btnEditAccountSettings);
        Activity edit = follow(settings);
        click(edit, R.id.tvChangePassEditAccount);
        return follow(edit);
    }

    /**
     * Fills current, new and confirm in that order, then submits.
     */
    private static void change(Activity change, String current, String next, String confirm) {
        type(change, R.id.edtCurrentPass, current);
        type(change, R.id.edtNewPass, next);
        type(change, R.id.edtCorfimPass, confirm);
        click(change, R.id.btnChangePass);
    }

    @Test
    public void changedPasswordSignsOutAndSignsInAgain() {
        Activity change = openChangePass();
        change(change, "secret1", "newpass1", "newpass1");
        assertNull("no password is kept in the database", value("users/" + ana + "/password"));
        // A changed password sets app_state to "killed" and signs the user out.
        assertEquals("killed", value("users/" + ana + "/app_state"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(change.isFinishing());
        LoginAndRegisterActivity login = (LoginAndRegisterActivity) follow(change);
        signIn(login, "ana@example.com", "newpass1");
        assertEquals(ana, FirebaseAuth.getInstance().getUid());
    }

    @Test
    public void changePasswordRefusesEmptyWrongAndMismatched() {
        Activity change = openChangePass();
        // The three faults give different feedback: empty fields a toast, a wrong current password
        // and mismatched new ones a snackbar.
        change(change, "secret1", "", "");
        assertEquals(change.getString(R.string.all_enteier_solf_be_emty), ShadowToast.getTextOfLatestToast());
        change(change, "secret2", "newpass1", "newpass1");
        assertEquals(change.getString(R.string.snack_change_pass_athunotcorrect), snackbar(change));
        change(change, "secret1", "newpass1", "newpass2");
        assertEquals(change.getString(R.string.current_pass_not_match), snackbar(change));
        assertNull("no password is kept in the database", value("users/" + ana + "/password"));
        assertEquals(ana, FirebaseAuth.getInstance().getUid());
        // Reauthenticating with the old password succeeds, which shows no refused attempt changed
        // it.
        assertTrue("the password is unchanged", FirebaseAuth.getInstance().getCurrentUser()
                .reauthenticate(EmailAuthProvider.getCredential("ana@example.com", "secret1")).isSuccessful());
        assertFalse(change.isFinishing());
    }
}
