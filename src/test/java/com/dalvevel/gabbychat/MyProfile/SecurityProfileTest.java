/*
 * Tests of the privacy screen, opened from the profile toolbar menu, and of what its settings let
 * other users see. Turning off the four switches must write fans under
 * users/<id>/security_profile, keep followers public, and survive reopening the screen. The same
 * profile is then visited by Cat, who does not follow Ann and meets the refusals, and by Bob, who
 * follows her and sees her posts. Finally likes is made public again and Cat's tap on the likes
 * count starts LikesUserActivity.
 */
package com.dalvevel.gabbychat.MyProfile;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.dalvevel.gabbychat.Home.HomeActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.LikesUserActivity;
import com.dalvevel.gabbychat.Users.UserProfileActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SecurityProfileTest extends MyProfileTestBase {

    private static SecurityProfileActivity openPrivacy() {
        ProfileActivity profile = openProfile();
        menu(profile, R.id.toolbarProfile, R.id.itemSecurityProfile);
        // The menu tap starts the privacy screen; follow returns that started activity, cast to
        // its type.
        return (SecurityProfileActivity) follow(profile);
    }

    /** Visits the user's profile, opening all three tabs. */
    private static UserProfileActivity visitAllTabs(String userId) {
        UserProfileActivity seen = visit(userId);
        ((TabLayout) seen.findViewById(R.id.lyTabs)).getTabAt(2).select();
        idle();
        return seen;
    }

    /** Whether the refusals of posts, about and photos show. */
    private static String refusals(UserProfileActivity seen) {
        // The three visibilities are joined into one string so a single assertEquals compares them
        // all; View.VISIBLE is 0 and View.GONE is 8.
        return seen.findViewById(R.id.lySecurityPosts).getVisibility() + " " + seen.findViewById(R.id.lySecurityAbout).getVisibility()
                + " " + seen.findViewById(R.id.tvSecurityPhotos).getVisibility();
    }

    @Test
    public void fansOnlySectionsAreRefusedToOthersAndShownToFollowers() {
        signUpAll();
        follows("Bob", bob, "Ann", ann);
        signInAs("Cat");
        // Cat likes Ann now, giving her a likes count above zero for the later taps on it.
        click(visit(ann), R.id.imgvLikeUser);
        signInAs("Ann");
        postFromHome(start(HomeActivity.class, new Intent()), "Hello");

        SecurityProfileActivity privacy = openPrivacy();
        int[] switches = {R.id.switchAbout, R.id.switchPhoto, R.id.switchPost, R.id.switchLikes};
        // Every switch starts checked, meaning public, and one click unchecks it.
        for (int id : switches) {
            assertTrue(((Switch) privacy.findViewById(id)).isChecked());
            click(privacy, id);
        }
        for (String key : new String[]{"about_info", "photos", "posts", "likes"})
            assertEquals(key, "fans", value("users/" + ann + "/security_profile/" + key));
        assertEquals("public", value("users/" + ann + "/security_profile/followers"));
        // With posts fans-only, the posts row shows the followers icon.
        assertEquals(R.mipmap.followers, shadowOf(((ImageView) privacy.findViewById(R.id.imgvPublicPost)).getDrawable()).getCreatedFromResId());
        privacy = openPrivacy();
        // A freshly opened screen must read the stored values back, not keep the clicked state.
        for (int id : switches) assertFalse(((Switch) privacy.findViewById(id)).isChecked());
        assertTrue(((Switch) privacy.findViewById(R.id.switchFollowers)).isChecked());

        signInAs("Cat");
        UserProfileActivity seen = visitAllTabs(ann);
        assertEquals(View.VISIBLE + " " + View.VISIBLE + " " + View.VISIBLE, refusals(seen));
        click(seen, R.id.tvNbrLinkesUser);
        // The likes refusal is a text shown somewhere in the window, so every text under the decor
        // view is searched.
        assertTrue(texts(seen.getWindow().getDecorView()).contains(seen.getString(R.string.snak_seelikes_user)));

        signInAs("Bob");
        seen = visitAllTabs(ann);
        assertEquals(View.GONE + " " + View.GONE + " " + View.GONE, refusals(seen));
        // Bob follows Ann, so her post is listed for him.
        assertTrue(texts(seen.findViewById(R.id.rvPosts)).contains("Hello"));

        signInAs("Ann");
        click(openPrivacy(), R.id.switchLikes);
        assertEquals("public", value("users/" + ann + "/security_profile/likes"));
        signInAs("Cat");
        seen = visit(ann);
        click(seen, R.id.tvNbrLinkesUser);
        // With likes public again, the same tap now starts the likes list.
        Intent likes = shadowOf(seen).getNextStartedActivity();
        assertEquals(LikesUserActivity.class.getName(), likes.getComponent().getClassName());
    }
}
