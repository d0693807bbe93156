/*
 * Robolectric tests of the signed-in user's own profile screen. Each test puts data into the
 * database through the helper steps and ref(...).setValue, opens ProfileActivity, and reads back
 * header texts, tab labels and list rows. The first test builds mutual follows and two posts by
 * Ann, so the counts, the posts list, the About fields and the Photos tab can all be checked on
 * one screen. The second writes large counts and a photo URL straight into profile_user, then
 * follows the photo tap into the full-screen viewer. The third pauses and resumes six profile
 * screens and checks the online flag each time.
 */
package com.dalvevel.gabbychat.MyProfile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import com.dalvevel.gabbychat.Home.HomeActivity;
import com.dalvevel.gabbychat.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileActivityTest extends MyProfileTestBase {

    @Test
    public void headerAndTabsShowMyNamesCountsPostsDetailsAndPhotos() throws Exception {
        signUpAll();
        // Ann and Bob follow each other, which the header later shows as one follower and one
        // following.
        follows("Bob", bob, "Ann", ann);
        follows("Ann", ann, "Bob", bob);
        signInAs("Bob");
        // Bob posts before Ann signs in, so his post must not appear among Ann's two rows.
        postFromHome(start(HomeActivity.class, new Intent()), "Bob's news");
        signInAs("Ann");
        // Two thumbnails under users/<ann>/images give the Photos tab its two rows.
        ref("users/" + ann + "/images/a/thumb_picture").setValue(picture("a.jpg", 0xFF0000FF, 40, 30).toString());
        ref("users/" + ann + "/images/b/thumb_picture").setValue(picture("b.jpg", 0xFF00FF00, 40, 30).toString());
        HomeActivity home = start(HomeActivity.class, new Intent());
        postFromHome(home, "First");
        postFromHome(home, "Second");

        ProfileActivity profile = openProfile(home);
        // The last value is the likes count; nothing here likes Ann, so it is expected to stay 0.
        assertEquals(Arrays.asList("Ann", "Lee", "Your status", "1", "1", "0"), Arrays.asList(text(profile, R.id.tvFirstName),
                text(profile, R.id.tvLastName), text(profile, R.id.tvStatue), text(profile, R.id.tvNbrFollowers),
                text(profile, R.id.tvNbrFollowing), text(profile, R.id.tvNbrLikes)));
        assertNotNull(((ImageView) profile.findViewById(R.id.civProfilePhoto)).getDrawable());
        TabLayout tabs = profile.findViewById(R.id.lyTabs);
        assertEquals("Posts About Photos", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());
        List<View> posts = rows(profile.findViewById(R.id.rvMyPosts));
        assertEquals(2, posts.size());
        // Rows come newest first: Second, posted after First, is expected at index 0 with Ann's
        // full name.
        assertTrue(texts(posts.get(0)).containsAll(Arrays.asList("Ann Lee", "Second")));
        assertTrue(texts(posts.get(1)).contains("First"));
        // getRootView widens the search to every text on the screen, so the check holds wherever
        // the About fields sit in the layout.
        List<String> about = texts(profile.findViewById(R.id.tvBirthAbout).getRootView());
        assertTrue(about.containsAll(Arrays.asList("1 / 1 / 1990", "Woman", "City-Country", "None")));
        tabs.getTabAt(2).select();
        // idle lets the tab switch and the image list load finish before its rows are counted.
        idle();
        assertEquals(2, rows(profile.findViewById(R.id.rvMyImages)).size());
    }

    @Test
    public void bigCountsAreShortenedAndMyPictureOpensFullScreen() throws Exception {
        ann = signUp("Ann", "Lee", false, "1990");
        String photo = picture("me.jpg", 0xFFFF0000, 40, 30).toString();
        ref("profile_user/" + ann + "/photoProfile").setValue(photo);
        // Counts are stored as strings; the expected text shows 1500 as 1.5k with one decimal and
        // 12345 as 12k with none.
        ref("profile_user/" + ann + "/followers").setValue("1500");
        ref("profile_user/" + ann + "/likes").setValue("12345");
        ProfileActivity profile = openProfile();
        assertEquals("1.5k 12k", text(profile, R.id.tvNbrFollowers) + " " + text(profile, R.id.tvNbrLikes));
        click(profile, R.id.civProfilePhoto);
        // On a phone the screen is laid out before the picture comes from the network
        final GrandPhotoProfileActivity full = Robolectric.buildActivity(GrandPhotoProfileActivity.class,
                shadowOf(profile).getNextStartedActivity()).create().visible().start().resume().get();
        // The viewer gets the photo's URL unchanged in the urlphoto extra.
        assertEquals(photo, full.getIntent().getStringExtra("urlphoto"));
        // waitFor polls until the progress bar is gone, which is taken as the sign that the
        // picture has finished loading.
        waitFor(() -> full.findViewById(R.id.pbGrandProfilePhoto).getVisibility() == View.GONE);
        ImageView picture = full.findViewById(R.id.imgvGranPhotoProfile);
        assertNotNull(picture.getDrawable());
        // The zoom fits the loaded picture to the screen
        RectF shown = new RectF(0, 0, picture.getDrawable().getIntrinsicWidth(), picture.getDrawable().getIntrinsicHeight());
        // mapRect turns the drawable's own bounds into view coordinates, so a fit-to-width zoom
        // maps a 40-pixel-wide picture to exactly the view's width.
        picture.getImageMatrix().mapRect(shown);
        assertEquals(picture.getWidth(), Math.round(shown.width()));
    }

    @Test
    public void coveredByAWindowAndBackWithoutAStopIAmOnlineAgain() {
        ann = signUp("Ann", "Lee", false, "1990");
        for (Class<? extends Activity> screen : Arrays.asList(ProfileActivity.class, FollowersActivity.class,
                LikesActivity.class, SecurityProfileActivity.class, BlockedUsersActivity.class, EditProfileActivity.class)) {
            // setup brings each screen to resumed; idle lets its startup writes land before pause
            // is tested.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, new Intent()).setup();
            idle();
            controller.pause();
            // While paused, online holds a Long instead of the string true.
            assertTrue(value("users/" + ann + "/online") instanceof Long);
            controller.resume();
            // The screen's simple name is the failure message, so a failure names which of the six
            // screens did not restore the flag.
            assertEquals(screen.getSimpleName(), "true", value("users/" + ann + "/online"));
        }
    }
}
