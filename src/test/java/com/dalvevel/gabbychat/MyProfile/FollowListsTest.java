/*
 * Checks the followers, following and likes lists reached from my profile. Follow relations are
 * made by requesting on one profile and accepting on the other; each list opens from a count or a
 * label on my profile, and share reads the text handed to the chooser. The tests cover
 * newest-first order, opening profiles from rows, sharing my profile, searching by username,
 * liking a fan back and taking it back, and time labels that wait for a date field. Several steps
 * compare liveListeners() before and after, so a listener left registered makes them fail.
 */
package com.dalvevel.gabbychat.MyProfile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.UserProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FollowListsTest extends MyProfileTestBase {

    private static void assertOpensProfileOf(Activity list, View row, String userId) {
        row.performClick();
        // The started intent is only read, not launched, so the list screen stays on top.
        Intent profile = shadowOf(list).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(userId, profile.getStringExtra("from_user_id"));
    }

    /** Shares my profile from the list and gives the text that the chooser got. */
    private static String share(Activity list, int link) {
        // The chooser holds the title as EXTRA_TITLE and the real share intent as EXTRA_INTENT,
        // whose EXTRA_TEXT is returned.
        click(list, link);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(list.getString(R.string.share_with_your_friends), chooser.getStringExtra(Intent.EXTRA_TITLE));
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Opens the list that the screen asked for last, as follow() does, and gives its controller. */
    private static ActivityController<? extends Activity> open(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // setup() creates, starts and resumes the screen; idle then lets the database answers
            // it asked for arrive.
            ActivityController<? extends Activity> list = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            idle();
            return list;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Binds the list's rows again, as scrolling does. */
    private static void rebind(RecyclerView list) {
        // Marking every row stale and asking for row 0 makes the list lay out and bind again, so
        // any listener a row adds while binding is added once more.
        list.getAdapter().notifyDataSetChanged();
        row(list, 0);
    }

    private static int heart(View row) {
        // The resource that the drawable was made from tells the plain heart from the liked one.
        return shadowOf(((ImageView) row.findViewById(R.id.imgvLikeLikesAct)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void followersAndFollowingListNewestFirstOpenProfilesAndShareMine() {
        signUpAll();
        follows("Bob", bob, "Ann", ann);
        follows("Cat", cat, "Ann", ann);
        follows("Ann", ann, "Bob", bob);
        follows("Ann", ann, "Cat", cat);
        signInAs("Ann");
        ProfileActivity profile = openProfile();
        // Each of the four request-and-accept pairs leaves Ann with two followers and two followed
        // users.
        assertEquals("2 2", text(profile, R.id.tvNbrFollowers) + " " + text(profile, R.id.tvNbrFollowing));

        click(profile, R.id.tvNbrFollowers);
        Activity followers = follow(profile);
        List<View> rows = rows(followers.findViewById(R.id.rcvFollowers));
        assertEquals(2, rows.size());
        // Cat followed Ann after Bob did, so newest first puts Cat on top.
        assertTrue(texts(rows.get(0)).containsAll(Arrays.asList("Cat Fox", "catfox")));
        assertTrue(texts(rows.get(1)).contains("Bob Ray"));
        assertEquals("2", text(followers, R.id.tvnbFollowersAct));
        assertEquals(View.GONE, followers.findViewById(R.id.lyNoFollowers).getVisibility());
        assertOpensProfileOf(followers, rows.get(1), bob);
        // The shared text is my username, the share text and the stored Play Store link, joined by
        // spaces.
        assertEquals("annlee " + followers.getString(R.string.share_profile_text) + " " + value("links_app/play_store"),
                share(followers, R.id.tvGotoShareProfileFollowers));

        click(profile, R.id.tvFollowing);
        Activity following = follow(profile);
        rows = rows(following.findViewById(R.id.rcvfollowing));
        assertEquals(2, rows.size());
        assertTrue(texts(rows.get(0)).contains("Cat Fox"));
        // Ann followed Cat last, so Cat also heads the following list.
        assertOpensProfileOf(following, rows.get(0), cat);

        // Each search and each start builds a new list; the old ones and the closed screen keep no listener.
        int listening = liveListeners();
        // Each pair is the profile control that opens a list and that list's view id.
        for (int[] list : new int[][]{{R.id.tvFollowers, R.id.rcvFollowers}, {R.id.tvFollowing, R.id.rcvfollowing}, {R.id.lyLikes, R.id.rcvLikes}}) {
            click(profile, list[0]);
            ActivityController<? extends Activity> screen = open(profile);
            // shown is the count while this list is on screen; searches and a restart must not
            // raise it.
            int shown = liveListeners();
            // A search lists only the usernames that begin with the typed text.
            type(screen.get(), R.id.edtSearchbyUsername, "b");
            idle();
            rebind((RecyclerView) screen.get().findViewById(list[1]));
            // Cat's username starts with "c", so the "b" search must leave catfox out.
            assertFalse(texts(screen.get().findViewById(list[1])).contains("catfox"));
            // Three searches in a row, ending with an empty one, each replace the list before the
            // final rebind.
            for (String search : new String[]{"c", "ca", ""}) type(screen.get(), R.id.edtSearchbyUsername, search);
            rebind((RecyclerView) screen.get().findViewById(list[1]));
            screen.pause().stop().restart().resume();
            assertEquals(shown, liveListeners());
            // Destroying the screen must take its listeners with it, back to the count before it
            // opened.
            screen.pause().stop().destroy();
            assertEquals(listening, liveListeners());
        }
    }

    @Test
    public void likesListLikesAFanBackAndTakesItBack() {
        signUpAll();
        for (String fan : new String[]{"Bob", "Cat"}) {
            signInAs(fan);
            // Bob and then Cat like Ann from her profile, so Cat is the newer fan.
            click(visit(ann), R.id.imgvLikeUser);
        }
        signInAs("Ann");
        ProfileActivity profile = openProfile();
        assertEquals("2", text(profile, R.id.tvNbrLikes));
        click(profile, R.id.lyLikes);
        Activity likes = follow(profile);
        List<View> rows = rows(likes.findViewById(R.id.rcvLikes));
        assertEquals(2, rows.size());
        assertTrue(texts(rows.get(0)).contains("catfox"));
        View bobRow = rows.get(1);
        // Ann has not liked Bob yet, so his row shows the plain heart.
        assertEquals(R.mipmap.heart_match_like, heart(bobRow));
        int listening = liveListeners();

        // Liking back records ILiked in my likes, adds me to Bob's fans, writes a timed
        // notification, sets his notification count to 1 and his likes counter, a string, to "1".
        bobRow.findViewById(R.id.imgvLikeLikesAct).performClick();
        idle();
        assertEquals(likes.getString(R.string.like_back_secc), ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.heart_match_like_true, heart(bobRow));
        assertEquals("ILiked", value("likes/" + ann + "/myLikes/" + bob + "/state_like"));
        assertEquals("annlee", value("likes/" + bob + "/fans/" + ann + "/username"));
        assertTrue(value("Notifications_app/likes/" + bob + "/" + ann + "/TimeAgoLiked") instanceof Long);
        assertEquals(1L, value("count_notifi/" + bob + "/count"));
        assertEquals("1", value("profile_user/" + bob + "/likes"));

        // A second tap undoes it: the now-empty myLikes and fans branches disappear and the
        // counter returns to "0".
        bobRow.findViewById(R.id.imgvLikeLikesAct).performClick();
        idle();
        assertEquals(R.mipmap.heart_match_like, heart(bobRow));
        assertNull(value("likes/" + ann + "/myLikes"));
        assertNull(value("likes/" + bob + "/fans"));
        assertEquals("0", value("profile_user/" + bob + "/likes"));
        // After rebinding, the listener count is unchanged and the newly bound row still shows the
        // plain heart.
        rebind((RecyclerView) likes.findViewById(R.id.rcvLikes));
        assertEquals(listening, liveListeners());
        assertEquals(R.mipmap.heart_match_like, heart(rows(likes.findViewById(R.id.rcvLikes)).get(1)));
        assertOpensProfileOf(likes, bobRow, bob);
    }

    /** The text of the first row's view once what the database sent has been shown. */
    private static String firstRow(RecyclerView list, int id) {
        idle();
        row(list, 0);
        idle();
        return text(row(list, 0), id);
    }

    @Test
    public void aLikeOrAFollowWrittenFieldByFieldShowsItsTimeOnceItsDateIsThere() {
        ann = signUp("Ann", "Lee", false, "1990");
        ProfileActivity profile = openProfile();
        // Another user's like or accept reaches my open list one field at a time.
        for (Object[] list : new Object[][]{{R.id.lyLikes, R.id.rcvLikes, "likes/" + ann + "/fans/u1/state_like", "isLiked", R.id.tvTimeLikes},
                {R.id.tvFollowing, R.id.rcvfollowing, "Following/" + ann + "/u1/follow", "follower", R.id.tvTimeFollowing}}) {
            click(profile, (int) list[0]);
            RecyclerView rows = follow(profile).findViewById((int) list[1]);
            // Only the state field is written, as the first of several separate writes would be.
            ref((String) list[2]).setValue(list[3]);
            // With no date yet the row shows an empty time instead of failing.
            assertEquals("", firstRow(rows, (int) list[4]));
            // The pattern swaps the last path segment, state_like or follow, for date, so the date
            // lands beside the field written before.
            ref(((String) list[2]).replaceAll("[a-z_]+$", "date")).setValue(System.currentTimeMillis());
            assertNotEquals("", firstRow(rows, (int) list[4]));
        }
    }

    @Test
    public void noLikesInvitesToShareAndSearchShowsFromTenFromTheTypedUsername() {
        ann = signUp("Ann", "Lee", false, "1990");
        ProfileActivity profile = openProfile();
        click(profile, R.id.lyLikes);
        Activity likes = follow(profile);
        // With no likes the screen shows the invitation to share.
        assertEquals(View.VISIBLE, likes.findViewById(R.id.lyNoLikes).getVisibility());
        // Only the start is checked; the Play Store link follows it.
        assertTrue(share(likes, R.id.tvGotoSearchProfileGetLikes).startsWith("annlee " + likes.getString(R.string.share_profile_text)));
        String[] names = {"amy", "ben", "cid", "dan", "eve", "fay", "gus", "hal", "ivy", "jon"};
        for (int i = 0; i < names.length; i++) {
            // Dates 1000 to 1009 make jon the newest follower and amy the oldest.
            ref("Followers/" + ann + "/u" + i + "/date").setValue(1000L + i);
            ref("Followers/" + ann + "/u" + i + "/username").setValue(names[i]);
            ref("users/u" + i + "/username").setValue(names[i]);
        }
        // The counter is stored as a string, like the "1" and "0" likes counters above.
        ref("profile_user/" + ann + "/followers").setValue("10");
        profile = openProfile();
        click(profile, R.id.tvFollowers);
        Activity followers = follow(profile);
        assertEquals(View.VISIBLE, followers.findViewById(R.id.imgvSerachFollowers).getVisibility());
        click(followers, R.id.imgvSerachFollowers);
        assertEquals(View.VISIBLE, followers.findViewById(R.id.lySearchPeople).getVisibility());
        type(followers, R.id.edtSearchbyUsername, "hal");
        idle();
        List<View> rows = rows(followers.findViewById(R.id.rcvFollowers));
        // A row's second text is the username.
        assertEquals("hal", texts(rows.get(0)).get(1));
        assertFalse(texts(followers.findViewById(R.id.rcvFollowers)).contains("amy"));
        type(followers, R.id.edtSearchbyUsername, "");
        idle();
        // Clearing the search brings back the full list, jon first as the newest.
        assertEquals("jon", texts(rows(followers.findViewById(R.id.rcvFollowers)).get(0)).get(1));

        // With counters of 11, the following and likes lists must also show their search icons.
        ref("profile_user/" + ann + "/following").setValue("11");
        ref("profile_user/" + ann + "/likes").setValue("11");
        for (int[] list : new int[][]{{R.id.tvFollowing, R.id.imgvSerachFollowing}, {R.id.lyLikes, R.id.imgvSerachLikes}}) {
            click(profile, list[0]);
            assertEquals(View.VISIBLE, follow(profile).findViewById(list[1]).getVisibility());
        }
    }
}
