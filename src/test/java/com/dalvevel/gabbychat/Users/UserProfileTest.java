/*
 * Robolectric tests of another user's profile as a visitor drives it, built on helpers that write
 * the database with ref(...).setValue and read it with value(...). The tests act as the last user
 * signed up (bea, or cal after threeUsers) until signInAs switches to another account. Visits go
 * through home's search or notifications so the real navigation runs, or straight through
 * profileOf when a test needs the ActivityController to pause, stop and restart the screen.
 * Several tests compare liveListeners before and after taps, restarts, rebinds and screen closes,
 * so repeated actions must not leave extra database listeners behind.
 */
package com.dalvevel.gabbychat.Users;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.AppTestBase;
import com.dalvevel.gabbychat.Chat.ChatActivity;
import com.dalvevel.gabbychat.Home.HomeActivity;
import com.dalvevel.gabbychat.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another user's profile, as the visitor uses it: the header, likes, follows, blocks, lists, tabs and chat. */
public class UserProfileTest extends AppTestBase {

    /**
     * User ids returned by signUp, used to build the database paths that the assertions read.
     */
    private String ali, bea, cal;

    private void aliAndBea() {
        ali = signUp("Ali", "Amr", "ali", "ali@mail.test", "secret1", true, "1990");
        bea = signUp("Bea", "Bell", "bea", "bea@mail.test", "secret2", false, "1992");
    }

    private void threeUsers() {
        aliAndBea();
        cal = signUp("Cal", "Cole", "cal", "cal@mail.test", "secret3", true, "1995");
    }

    /** From home, the toolbar's search finds the user by username and opens their profile. */
    private static UserProfileActivity visit(String username) {
        HomeActivity home = start(HomeActivity.class, new Intent());
        ((Toolbar) home.findViewById(R.id.toolbarHome)).getMenu().performIdentifierAction(R.id.itemSearchByusername, 0);
        idle();
        // follow returns the activity that home just started, here the search screen.
        Activity search = follow(home);
        type(search, R.id.edtSearchUsername, username);
        idle();
        // Only the first result row is tapped; with these distinct usernames it is the user
        // searched for.
        row(search, R.id.rcvSearchUsername, 0).performClick();
        idle();
        return opened(search);
    }

    /** From home, the notifications' follow requests open the sender's profile. */
    private static UserProfileActivity fromRequests() {
        HomeActivity home = start(HomeActivity.class, new Intent());
        ((Toolbar) home.findViewById(R.id.toolbarHome)).getMenu().performIdentifierAction(R.id.itemNotifications, 0);
        idle();
        Activity notifications = follow(home);
        // The first follow request row is tapped, so callers leave a single pending request.
        row(notifications, R.id.rcvFollowREq, 0).performClick();
        idle();
        return opened(notifications);
    }

    private static UserProfileActivity opened(Activity from) {
        UserProfileActivity profile = (UserProfileActivity) follow(from);
        // Clearing what the profile started while opening means a later getNextStartedActivity
        // sees only what the test's own taps start.
        shadowOf(profile).clearNextStartedActivities();
        return profile;
    }

    /** The profile of a user, opened as a list row opens it (with its lifecycle at hand). */
    private static ActivityController<UserProfileActivity> profileOf(String uid) {
        // from_user_id names whose profile the screen shows.
        return screen(UserProfileActivity.class, new Intent().putExtra("from_user_id", uid));
    }

    private static <T extends Activity> ActivityController<T> screen(Class<T> activity, Intent intent) {
        // setup takes the screen through create, start, postCreate, resume and visible; idle then
        // lets queued work run.
        ActivityController<T> screen = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return screen;
    }

    /** From the screen, another user's profile is opened (as a likes or comments row does), then closed. */
    private static void openAndCloseProfileFrom(ActivityController<?> screen, String uid) {
        // The order follows Android when one screen opens another that then closes: this one
        // pauses, the other comes up, this one stops; on return the other pauses, this one
        // restarts and resumes, then the other stops and is destroyed.
        screen.pause();
        ActivityController<UserProfileActivity> other = profileOf(uid);
        screen.stop();
        other.pause();
        screen.restart().resume();
        other.stop().destroy();
        idle();
    }

    private static void restart(ActivityController<?> screen) {
        // A full stop and restart, as when the user leaves the screen and comes back.
        screen.pause().stop();
        screen.restart().resume();
        idle();
    }

    /**
     * Tab index 2 is the third tab, Photos; idle lets its page load.
     */
    private static void photosTab(Activity profile) {
        ((TabLayout) profile.findViewById(R.id.lyTabs)).getTabAt(2).select();
        idle();
    }

    private static View row(Activity activity, int list, int index) {
        RecyclerView rv = activity.findViewById(list);
        // Rows exist only after layout, so the list is measured and laid out at 1080 by 1920;
        // getChildAt then returns null when the list is empty or the index is past the laid-out
        // rows, which the assertNull checks rely on.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        return rv.getChildAt(index);
    }

    private static void menu(Activity activity, int item) {
        ((Toolbar) activity.findViewById(R.id.toolbarUserProfile)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static void dialogClick(int id) {
        // The view is looked up in the most recent dialog, so that dialog must already be open.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /** True when a shown view holds this text (a Snackbar, a label). */
    private static boolean shows(View view, String text) {
        // A hidden view hides its whole subtree, so the search stops there.
        if (!view.isShown()) return false;
        // The text must match exactly, not just contain the string.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static String started(Activity from, String extra) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with a clear message when the tap started nothing, instead of a null dereference
        // below.
        assertNotNull("nothing started", intent);
        // The regex strips everything up to the last dot, giving e.g.
        // GrandPhotoProfileActivity:none for the class and the extra's value.
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + ":" + intent.getStringExtra(extra);
    }

    /** The data an accepted follow request leaves (what UserProfileActivity's accept writes). */
    private static void follows(String fan, String star) {
        // Both sides are written: the fan's Following entry and the star's Followers entry.
        ref("Following/" + fan + "/" + star).setValue(entry("follow", "follower"));
        ref("Followers/" + star + "/" + fan).setValue(entry("follow", "fan"));
        idle();
    }

    private static Map<String, Object> entry(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        // Every entry carries the current time in milliseconds as its date.
        map.put("date", System.currentTimeMillis());
        return map;
    }

    /** A post the way the app stores it: post/<owner>/<key>. */
    private static String post(String owner, String text, String image, String typeLocation) {
        Map<String, Object> map = entry("time_post_ago", System.currentTimeMillis());
        map.put("userID", owner);
        map.put("textPost", text);
        map.put("postImage", image);
        // like is stored as the string false, not a boolean.
        map.put("like", "false");
        map.put("type_post_text", "typepost_text");
        map.put("typelocationPost", typeLocation);
        // push makes a new unique key; the map is then set under it and the key returned so tests
        // can find the post's likes and comments.
        String key = ref("post/" + owner).push().getKey();
        ref("post/" + owner + "/" + key).setValue(map);
        idle();
        return key;
    }

    @Test
    public void visitShowsTheHeaderAndTellsTheVisitedUser() {
        aliAndBea();
        UserProfileActivity profile = visit("ali");
        assertEquals("Ali", text(profile, R.id.tvFirstNameUser));
        assertEquals("Amr", text(profile, R.id.tvLastNameUser));
        assertEquals("Your status", text(profile, R.id.tvStatueUser));
        assertEquals("ali", text(profile, R.id.tvUsernameTbUserProfile));
        assertEquals("0", text(profile, R.id.tvNbrFollowersUser));
        assertEquals("Follow", text(profile, R.id.btnFollow));
        // The visit records bea as a visitor of ali and counts one notification for him.
        assertNotNull(value("Notifications_app/Visitors/" + ali + "/" + bea + "/visited_time"));
        assertEquals(1L, value("count_notifi/" + ali + "/count"));
        profile.findViewById(R.id.civUserProfilePhoto).performClick();
        idle();
        // The test gives ali no photo, and the tap passes none as urlphoto.
        assertEquals("GrandPhotoProfileActivity:none", started(profile, "urlphoto"));
    }

    @Test
    public void likeThenUnlike() {
        aliAndBea();
        UserProfileActivity profile = visit("ali");
        click(profile, R.id.imgvLikeUser);
        assertEquals("ILiked", value("likes/" + bea + "/myLikes/" + ali + "/state_like"));
        assertEquals("bea", value("likes/" + ali + "/fans/" + bea + "/username"));
        assertNotNull(value("Notifications_app/likes/" + ali + "/" + bea + "/TimeAgoLiked"));
        // The count reaches 2: one from the visit, one from the like.
        assertEquals(2L, value("count_notifi/" + ali + "/count"));
        assertEquals("1", text(profile, R.id.tvNbrLinkesUser));
        click(profile, R.id.imgvLikeUser);
        // Unliking removes both sides' entries rather than marking them.
        assertNull(value("likes/" + bea + "/myLikes/" + ali));
        assertNull(value("likes/" + ali + "/fans/" + bea));
        assertEquals("0", text(profile, R.id.tvNbrLinkesUser));
    }

    @Test
    public void backFromAnotherProfileOpenedHereTheActionsReachThisOnesUser() {
        threeUsers();
        // cal is the acting user after threeUsers, so cal is visiting ali.
        ActivityController<UserProfileActivity> profile = profileOf(ali);
        openAndCloseProfileFrom(profile, bea);
        // After bea's profile has opened and closed on top, this screen's like and follow must
        // still target ali, not bea.
        click(profile.get(), R.id.imgvLikeUser);
        assertEquals("ILiked", value("likes/" + cal + "/myLikes/" + ali + "/state_like"));
        assertNull(value("likes/" + cal + "/myLikes/" + bea));
        click(profile.get(), R.id.btnFollow);
        assertEquals("true", value("request/" + ali + "/" + cal + "/state_follow"));
        assertNull(value("request/" + bea));
    }

    @Test
    public void tapsAndRestartsAddNoListeners() {
        aliAndBea();
        ActivityController<UserProfileActivity> profile = profileOf(ali);
        click(profile.get(), R.id.btnFollow);
        // The baseline is taken after the follow, so its listeners are included; two likes and two
        // restarts must leave the count unchanged.
        int listeners = liveListeners();
        click(profile.get(), R.id.imgvLikeUser);
        click(profile.get(), R.id.imgvLikeUser);
        // Two taps like and then unlike, so the count is back to 0.
        assertEquals("0", text(profile.get(), R.id.tvNbrLinkesUser));
        restart(profile);
        restart(profile);
        assertEquals(listeners, liveListeners());
        // The request sent before the restarts is still shown after them.
        assertEquals("Cancel request", text(profile.get(), R.id.btnFollow));
    }

    @Test
    public void followRequestSentCancelledAcceptedThenUnfollowed() {
        aliAndBea();
        UserProfileActivity profile = visit("ali");
        click(profile, R.id.btnFollow);
        // A request is written on both sides: true under ali, send under bea, plus a notification
        // state for ali.
        assertEquals("true", value("request/" + ali + "/" + bea + "/state_follow"));
        assertEquals("send", value("request/" + bea + "/" + ali + "/state_follow"));
        assertEquals("follow_request", value("notifi_state/" + ali + "/" + bea + "/state"));
        assertNotNull(value("Notifications_app/follow_request/" + ali + "/" + bea + "/TimeAgoSendFollow"));
        assertEquals("Cancel request", text(profile, R.id.btnFollow));
        click(profile, R.id.btnFollow);
        assertNull(value("request/" + ali));
        assertEquals("Follow request cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("Follow", text(profile, R.id.btnFollow));
        // A third tap sends the request again, for ali to answer below.
        click(profile, R.id.btnFollow);

        signInAs("ali@mail.test", "secret1");
        UserProfileActivity other = fromRequests();
        // Seen by the receiver of a pending request, the two buttons read Accept and Decline.
        assertEquals("Accept", text(other, R.id.btnFollow));
        assertEquals("Decline", text(other, R.id.btnMessage));
        click(other, R.id.btnFollow);
        assertEquals("follower", value("Following/" + bea + "/" + ali + "/follow"));
        assertEquals("fan", value("Followers/" + ali + "/" + bea + "/follow"));
        assertEquals("bea", value("Followers/" + ali + "/" + bea + "/username"));
        // Accepting turns the request into follow entries and removes the request itself.
        assertNull(value("request/" + ali));
        assertEquals("Follow", text(other, R.id.btnFollow));

        signInAs("bea@mail.test", "secret2");
        profile = visit("ali");
        assertEquals("1", text(profile, R.id.tvNbrFollowersUser));
        assertEquals("Following", text(profile, R.id.btnFollow));
        click(profile, R.id.btnFollow);
        // Unfollowing leaves ali with no Followers node at all, since bea was his only follower.
        assertNull(value("Followers/" + ali));
        assertNull(value("Following/" + bea));
        assertEquals("You no longer follow this user", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void declinedRequestLeavesNoFollow() {
        aliAndBea();
        click(visit("ali"), R.id.btnFollow);
        signInAs("ali@mail.test", "secret1");
        UserProfileActivity other = fromRequests();
        // While a request is pending, btnMessage acts as Decline, so this tap declines.
        click(other, R.id.btnMessage);
        assertNull(value("request/" + ali));
        assertNull(value("request/" + bea));
        assertNull(value("Followers/" + ali));
        assertEquals("Follow", text(other, R.id.btnFollow));
        assertEquals("Message", text(other, R.id.btnMessage));
        assertNull("declining opens no chat", shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void reportSpamThenBlockAndUnblock() {
        aliAndBea();
        // Mutual follows give the block below follow data to remove in both directions.
        follows(bea, ali);
        follows(ali, bea);
        UserProfileActivity profile = visit("ali");
        menu(profile, R.id.itemSpam);
        dialogClick(R.id.btnSendMsgSpam);
        assertNull("an empty report is not sent", value("spam_users"));
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edtSendMessageSpam)).setText("fake account");
        dialogClick(R.id.btnSendMsgSpam);
        assertEquals("fake account", value("spam_users/" + bea + "/" + ali + "/message"));
        assertEquals("Report sent", ShadowToast.getTextOfLatestToast());

        menu(profile, R.id.itemBlockUser);
        dialogClick(R.id.btnYesBlock);
        // date_blocked is stored as day/month/year text, compared with today's date in that
        // format.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()),
                value("users/" + bea + "/blocked_users/" + ali + "/date_blocked"));
        assertEquals("User blocked", ShadowToast.getTextOfLatestToast());
        // Blocking removes every follow between the two users, in both directions.
        assertNull(value("Following/" + bea));
        assertNull(value("Followers/" + bea));
        assertNull(value("Following/" + ali));
        assertNull(value("Followers/" + ali));
        assertEquals("Unblock", text(profile, R.id.btnFollow));
        assertFalse(profile.findViewById(R.id.btnMessage).isEnabled());

        signInAs("ali@mail.test", "secret1");
        UserProfileActivity blocked = visit("bea");
        // ali, blocked, sees the blocked-you layout on bea's profile.
        assertEquals(View.VISIBLE, blocked.findViewById(R.id.lyidUserBlockedyou).getVisibility());

        signInAs("bea@mail.test", "secret2");
        profile = visit("ali");
        assertEquals("Unblock", text(profile, R.id.btnFollow));
        click(profile, R.id.btnFollow);
        assertNull(value("users/" + bea + "/blocked_users"));
        assertTrue(profile.findViewById(R.id.btnMessage).isEnabled());
        assertEquals("Follow", text(profile, R.id.btnFollow));
        // ali's earlier screen of bea is still alive and hides that layout once bea unblocks.
        assertEquals(View.GONE, blocked.findViewById(R.id.lyidUserBlockedyou).getVisibility());
        // Follows can be written again after unblocking.
        follows(bea, ali);
        assertEquals("follower", value("Following/" + bea + "/" + ali + "/follow"));
    }

    @Test
    public void followersFollowingAndLikesListsOpenWhenPublic() {
        threeUsers();
        follows(cal, ali);
        follows(ali, cal);
        ref("likes/" + ali + "/fans/" + cal).setValue(entry("state_like", "isLiked"));
        // Each list entry needs a username for cal, which the list rows show.
        for (String list : new String[]{"Followers/" + ali, "Following/" + ali, "likes/" + ali + "/fans"}) ref(list + "/" + cal + "/username").setValue("cal");
        signInAs("bea@mail.test", "secret2");
        UserProfileActivity profile = visit("ali");
        // Each triple holds the count tapped on the profile, the list on the opened screen, and
        // the count shown on that screen.
        int[][] lists = {{R.id.tvNbrFollowersUser, R.id.rcvFollowers, R.id.tvnbFollowersAct},
                {R.id.tvNbrFollowingUser, R.id.rcvfollowing, R.id.tvnbFollowingAct},
                {R.id.tvNbrLinkesUser, R.id.rcvLikesUser, R.id.tvnbLikesAct}};
        Class<?>[] screens = {FollowersUserActivity.class, FollowingUserActivity.class, LikesUserActivity.class};
        for (int i = 0; i < lists.length; i++) {
            int[] list = lists[i];
            // Listeners are counted before each screen opens, so every screen must remove its own
            // by the time it is destroyed.
            int listeners = liveListeners();
            click(profile, list[0]);
            ActivityController<? extends Activity> screen = screen(screens[i].asSubclass(Activity.class),
                    shadowOf(profile).getNextStartedActivity());
            assertEquals("1", text(screen.get(), list[2]));
            View row = row(screen.get(), list[1], 0);
            assertEquals("cal", text(row, R.id.tvUsernameLikesAct));
            assertEquals("Cal Cole", text(row, R.id.tvFullnameLikesAct));
            // a search lists only the usernames that start with the text
            type(screen.get(), R.id.edtSearchbyUsername, "b");
            idle();
            // cal does not start with b, so no row is laid out and row returns null.
            assertNull(row(screen.get(), list[1], 0));
            // searches and restarts leave one list listening; none once the screen goes
            type(screen.get(), R.id.edtSearchbyUsername, "c");
            type(screen.get(), R.id.edtSearchbyUsername, "");
            restart(screen);
            screen.pause().stop().destroy();
            assertEquals(listeners, liveListeners());
        }
        // With the stored likes count set to 12, the likes screen opened from the count shows its
        // search icon.
        ref("profile_user/" + ali + "/likes").setValue("12");
        click(profile, R.id.tvNbrLinkesUser);
        assertEquals(View.VISIBLE, follow(profile).findViewById(R.id.imgvSerachLikes).getVisibility());
    }

    @Test
    public void fansOnlyListsAreRefusedToOthersAndOpenToFollowers() {
        threeUsers();
        follows(cal, ali);
        for (String list : new String[]{"followers", "following", "likes"}) {
            // The three lists become fans-only while cal is ali's only follower.
            ref("users/" + ali + "/security_profile/" + list).setValue("fans");
        }
        signInAs("bea@mail.test", "secret2");
        UserProfileActivity profile = visit("ali");
        click(profile, R.id.tvNbrLinkesUser);
        assertFalse("a count of 0 opens nothing", shows(profile.getWindow().getDecorView(), "Only followers can see this list"));
        click(profile, R.id.tvNbrFollowersUser);
        // The followers count is 1 and bea does not follow ali, so the tap starts nothing and
        // shows the refusal.
        assertNull(shadowOf(profile).getNextStartedActivity());
        assertTrue(shows(profile.getWindow().getDecorView(), "Only followers can see this list"));

        signInAs("cal@mail.test", "secret3");
        profile = visit("ali");
        click(profile, R.id.tvNbrFollowersUser);
        // cal follows ali, so the same tap starts the followers list for ali.
        assertEquals("FollowersUserActivity:" + ali, started(profile, "from_user_id"));
        follows(bea, ali);
        // A follower change after the tap must not start the list again, so the check behind the
        // tap acts once per tap.
        assertNull("a later follower change opens the list no more", shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void postsTabLikeCommentShareAndOpen() {
        threeUsers();
        // cal follows bea, so cal's feed is where bea's shares should land.
        follows(cal, bea);
        String key = post(ali, "Hello", "file:///sdcard/p1.jpg", "typepost_image");
        signInAs("bea@mail.test", "secret2");
        UserProfileActivity profile = visit("ali");
        View row = row(profile, R.id.rvPosts, 0);
        assertEquals("Hello", text(row, R.id.tvTextPost));
        assertEquals("Ali Amr", text(row, R.id.tvNamePost));

        // Liking writes bea's state under likes_post and sets like to true under post/<bea>/<key>.
        row.findViewById(R.id.lyLikePost).performClick();
        idle();
        assertEquals("isLiked", value("likes_post/" + key + "/" + bea + "/state"));
        assertEquals("true", value("post/" + bea + "/" + key + "/like"));
        assertEquals("1", text(row, R.id.tvLikesPost));
        row.findViewById(R.id.lyNmbsLikesPost).performClick();
        idle();
        assertEquals("ListLikesActivity:" + key, started(profile, "keyPost"));

        // Opening the comment box and typing a text makes the share control visible.
        row.findViewById(R.id.lyCommentPost).performClick();
        ((TextView) row.findViewById(R.id.edtWriteComment)).setText("Nice");
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvShareComment).getVisibility());
        row.findViewById(R.id.tvShareComment).performClick();
        idle();
        Map<?, ?> comments = (Map<?, ?>) value("comment/" + key);
        Map<?, ?> comment = (Map<?, ?>) comments.values().iterator().next();
        assertEquals("Nice", comment.get("text_comment"));
        assertEquals(bea, comment.get("userID"));
        // After the comment is shared, the field is cleared and the comment count reads 1.
        assertEquals("", text(row, R.id.edtWriteComment));
        assertEquals("1", text(row, R.id.tvNmbCommentPost));
        row.findViewById(R.id.lyNmbsCmtsPost).performClick();
        idle();
        assertEquals("CommentsPostActivity:" + key, started(profile, "keyPost"));

        row.findViewById(R.id.imgvPhotoPost).performClick();
        idle();
        assertEquals("GrandPhotoProfileActivity:file:///sdcard/p1.jpg", started(profile, "urlphoto"));

        // ali now follows bea too; the share below must still leave ali's own post his.
        follows(ali, bea);
        row.findViewById(R.id.lySharePost).performClick();
        idle();
        // The copy in cal's feed keeps the post key but names bea, the sharer, as userID.
        assertEquals(bea, value("post/" + cal + "/" + key + "/userID"));
        assertEquals("Hello", value("post/" + cal + "/" + key + "/textPost"));
        assertEquals("Post shared", ShadowToast.getTextOfLatestToast());
        assertEquals("the poster keeps her own post", ali, value("post/" + ali + "/" + key + "/userID"));
        assertNothingReachesANewFollowerOf(bea);
    }

    @Test
    public void aboutTabAndPhotosTabOpeningThePhotoPost() {
        threeUsers();
        follows(cal, bea);
        follows(bea, ali);
        String url = "file:///sdcard/thumb1.jpg";
        // The thumbnail fills the Photos tab; the post with the same URL and type change_image is
        // what that photo opens.
        ref("users/" + ali + "/images").push().child("thumb_picture").setValue(url);
        String key = post(ali, "", url, "change_image");
        ref("profile_user/" + ali + "/relationship").removeValue();
        signInAs("bea@mail.test", "secret2");
        // opened with no home screen behind, whose feed would take the liked post's copy with listeners of its own
        UserProfileActivity profile = profileOf(ali).get();
        assertEquals("City-Country", text(profile, R.id.tvLiveIn));
        assertEquals("Man", text(profile, R.id.tvSex));

        photosTab(profile);
        row(profile, R.id.rvUserImages, 0).performClick();
        idle();
        Intent opened = shadowOf(profile).getNextStartedActivity();
        ActivityController<PhotoPostUsersActivity> photo = screen(PhotoPostUsersActivity.class, opened);
        assertEquals("Ali Amr", text(photo.get(), R.id.tvNamePost));
        // For a change_image post, the changed-profile-picture label is visible.
        assertEquals(View.VISIBLE, photo.get().findViewById(R.id.tvChangeImgProfileUser).getVisibility());

        // Opening and closing cal's profile on top must not retarget the share below.
        openAndCloseProfileFrom(photo, cal);
        follows(ali, bea);
        click(photo.get(), R.id.lySharePost);
        assertEquals("the post of the user visited here", url, value("post/" + cal + "/" + key + "/postImage"));
        assertEquals("shared to my followers", bea, value("post/" + cal + "/" + key + "/userID"));
        assertNull("not to the followers of the user I visit", value("post/" + bea + "/" + key));
        assertEquals("the poster keeps her own post", ali, value("post/" + ali + "/" + key + "/userID"));
        assertNothingReachesANewFollowerOf(bea);

        photo.pause().stop().destroy();
        // The baseline is taken with no photo screen alive, so the fresh screen must drop all its
        // listeners when destroyed.
        int listeners = liveListeners();
        photo = screen(PhotoPostUsersActivity.class, opened);
        click(photo.get(), R.id.lyLikePost);
        assertEquals("isLiked", value("likes_post/" + key + "/" + bea + "/state"));
        click(photo.get(), R.id.lyLikePost);
        // Unliking removes the post's whole likes_post node, since bea was its only liker.
        assertNull(value("likes_post/" + key));
        photo.pause().stop().destroy();
        assertEquals("the screen leaves no listener", listeners, liveListeners());
    }

    @Test
    public void fansOnlyTabsAreLockedToOthers() {
        threeUsers();
        follows(cal, ali);
        post(ali, "Hello", "none", "typepost_text");
        ref("users/" + ali + "/images").push().child("thumb_picture").setValue("file:///sdcard/t.jpg");
        for (String tab : new String[]{"posts", "about_info", "photos"}) {
            ref("users/" + ali + "/security_profile/" + tab).setValue("fans");
        }
        signInAs("bea@mail.test", "secret2");
        UserProfileActivity profile = visit("ali");
        assertEquals(View.VISIBLE, profile.findViewById(R.id.lySecurityPosts).getVisibility());
        // The refused posts tab lists no rows, and the About fields below stay empty.
        assertNull(row(profile, R.id.rvPosts, 0));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.lySecurityAbout).getVisibility());
        assertEquals("", text(profile, R.id.tvLiveIn));
        photosTab(profile);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.tvSecurityPhotos).getVisibility());
        assertNull(row(profile, R.id.rvUserImages, 0));

        signInAs("cal@mail.test", "secret3");
        profile = visit("ali");
        // cal follows ali, so every refusal is hidden and the content shows.
        assertEquals(View.GONE, profile.findViewById(R.id.lySecurityPosts).getVisibility());
        assertEquals("Hello", text(row(profile, R.id.rvPosts, 0), R.id.tvTextPost));
        assertEquals("City-Country", text(profile, R.id.tvLiveIn));
        photosTab(profile);
        assertNotNull(row(profile, R.id.rvUserImages, 0));
    }

    @Test
    public void fansOnlyTabsKeepOneSetOfListenersAcrossRestartsRebindsAndFollowerChanges() {
        threeUsers();
        follows(cal, ali);
        String key = post(ali, "Hello", "none", "typepost_text");
        for (String tab : new String[]{"posts", "about_info"}) {
            ref("users/" + ali + "/security_profile/" + tab).setValue("fans");
        }
        ActivityController<UserProfileActivity> profile = profileOf(ali);
        RecyclerView posts = profile.get().findViewById(R.id.rvPosts);
        // Laying out the first row binds it, so its listeners are part of the baseline.
        row(posts, 0);
        int listeners = liveListeners();
        restart(profile);
        // A new follower triggers the follower check, which must not register the tab listeners a
        // second time.
        follows(bea, ali);
        // a changed post's row is bound again in place, as a recycled row is while scrolling
        posts = profile.get().findViewById(R.id.rvPosts);
        // With no item animator, a changed row is rebound in the same view instead of through a
        // separate view used for a change animation.
        posts.setItemAnimator(null);
        row(posts, 0);
        // Each of the two edits rebinds the row; every rebind must replace its listeners, not add
        // to them.
        for (String text : new String[]{"Hi", "Hi again"}) {
            ref("post/" + ali + "/" + key + "/textPost").setValue(text);
            idle();
            row(posts, 0);
            idle();
            assertEquals(text, text(row(posts, 0), R.id.tvTextPost));
        }
        assertEquals(listeners, liveListeners());
        assertEquals(View.GONE, profile.get().findViewById(R.id.lySecurityPosts).getVisibility());
        assertEquals("City-Country", text(profile.get(), R.id.tvLiveIn));
    }

    @Test
    public void messageButtonOpensTheChat() {
        aliAndBea();
        UserProfileActivity profile = visit("ali");
        click(profile, R.id.btnMessage);
        Activity chat = follow(profile);
        assertTrue(chat instanceof ChatActivity);
        // The chat's name field is a static view, read directly from the class.
        assertEquals("Ali Amr", ChatActivity.tvFullnameChat.getText().toString());
        type(chat, R.id.edtWriteMessage, "Hi Ali");
        click(chat, R.id.imgvSendMessage);
        Map<?, ?> mine = (Map<?, ?>) value("messages/" + bea + "/" + ali);
        // A message is stored under both users' paths, so the two maps are equal.
        assertEquals(mine, value("messages/" + ali + "/" + bea));
        assertEquals("Hi Ali", ((Map<?, ?>) mine.values().iterator().next()).get("message"));
    }
}
