/*
 * Checks editing my profile. The edit screen opens with a fresh user's values, and saving closes
 * it and shows the new name, status, place, work and border colour. A real place also indexes the
 * user under search and match paths keyed by place, gender and age band, where another user of
 * that place can find them. The second test shows that the placeholder place indexes nothing and
 * that moving drops the old place's entry.
 */
package com.dalvevel.gabbychat.MyProfile;

import android.content.Intent;
import android.graphics.Color;

import com.dalvevel.gabbychat.Home.HomeActivity;
import com.dalvevel.gabbychat.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import de.hdodenhof.circleimageview.CircleImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EditProfileActivityTest extends MyProfileTestBase {

    private static EditProfileActivity openEdit(ProfileActivity profile) {
        click(profile, R.id.btnEditProfile);
        return (EditProfileActivity) follow(profile);
    }

    /**
     * liveIn edits the profile of whoever is signed in at that moment.
     */
    private static void liveIn(String place) {
        EditProfileActivity edit = openEdit(openProfile());
        type(edit, R.id.edtLiveInEdit, place);
        click(edit, R.id.btnSaveProfile);
    }

    @Test
    public void savedFieldsShowOnMyProfileAndWhereILiveLetsOthersFindMe() {
        signUpAll();
        ProfileActivity profile = openProfile();
        EditProfileActivity edit = openEdit(profile);
        // These are a fresh sign-up's values; "City-Country" and "None" are placeholders.
        assertEquals(Arrays.asList("Ann", "Your status", "City-Country", "None"), Arrays.asList(text(edit, R.id.edtFirstNameEdit),
                text(edit, R.id.edtStatusEdit), text(edit, R.id.edtLiveInEdit), text(edit, R.id.edtWorkEdit)));
        type(edit, R.id.edtFirstNameEdit, "Anna");
        type(edit, R.id.edtStatusEdit, "Hello all");
        type(edit, R.id.edtLiveInEdit, "Paris-France");
        type(edit, R.id.edtWorkEdit, "Nurse");
        // The red border button sets the photo border to #E53935, checked below on a newly opened
        // profile.
        click(edit, R.id.btnBorderRed);
        click(edit, R.id.btnSaveProfile);
        assertTrue(edit.isFinishing());
        assertEquals(edit.getString(R.string.toast_profile_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("Anna Hello all", text(profile, R.id.tvFirstName) + " " + text(profile, R.id.tvStatue));
        assertTrue(texts(profile.findViewById(R.id.tvLiveIn).getRootView()).containsAll(Arrays.asList("Paris-France", "Nurse")));
        assertEquals(Color.parseColor("#E53935"), ((CircleImageView) openProfile().findViewById(R.id.civProfilePhoto)).getBorderColor());
        // Ann signed up as a woman, so her search entry sits under the place, then Woman, then her
        // age band.
        assertEquals(ann, value("search/Paris-France/Woman/36-45/" + ann + "/userID"));
        assertEquals("annlee", value("match/Woman/36-45/" + ann + "/username"));

        signInAs("Bob");
        // Bob moves to the same place, so his search tab must list Ann alone, and his own entry
        // lands under Man.
        liveIn("Paris-France");
        HomeActivity home = start(HomeActivity.class, new Intent());
        click(home, R.id.navigation_search);
        assertEquals(Collections.singletonList("annlee"), texts(home.findViewById(R.id.rcSearchUsers)));
        assertEquals(bob, value("search/Paris-France/Man/36-45/" + bob + "/userID"));
    }

    @Test
    public void noPlaceIndexesNothingAndAMoveLeavesTheOldPlace() {
        ann = signUp("Ann", "Lee", false, "1990");
        liveIn("City-Country");
        // With the placeholder place neither the search nor the match branch exists.
        assertNull(value("search"));
        assertNull(value("match"));
        liveIn("Paris-France");
        liveIn("Lyon-France");
        // After two moves only the latest place holds Ann's entry, and her profile's liveIn
        // matches it.
        assertNull(value("search/Paris-France"));
        assertEquals(ann, value("search/Lyon-France/Woman/36-45/" + ann + "/userID"));
        assertEquals("Lyon-France", value("profile_user/" + ann + "/liveIn"));
    }
}
