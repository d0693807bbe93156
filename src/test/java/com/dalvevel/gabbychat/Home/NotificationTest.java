/*
 * Tests NotificationActivity, whose four tabs list follow requests, likes, visits and calls that
 * Bob and Carl made to Ann. users() signs the three up at the start of each test and keeps their
 * uids in shared fields. visitMe signs in as another user and opens Ann's profile, which records a
 * visit. openNotifications signs Ann in through the login screen and reaches the centre from
 * Home's toolbar. inAllMyLists writes all four notification nodes directly. The tests check tab
 * titles, the counter, newest-first order, that a row click opens the sender's profile, that a
 * long click removes only that notification, default pictures, and that listener counts return to
 * their baseline.
 */
package com.dalvevel.gabbychat.Home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.AppTestBase;
import com.dalvevel.gabbychat.Login.LoginAndRegisterActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.UserProfileActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ServerValue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notification centre: its tabs, and the four lists filled by other users' likes, visits, requests and calls. */
public class NotificationTest extends AppTestBase {

    /**
     * One password for all three accounts, used by every sign-in below.
     */
    private static final String PASS = "secret12";
    /**
     * Uids returned by signUp; users() sets them, and Ann is signed up last.
     */
    private String me, bob, carl;

    private void users() {
        bob = signUp("Bob", "Brown", "bob", "bob@mail.test", PASS, true, "1990");
        carl = signUp("Carl", "Cole", "carl", "carl@mail.test", PASS, true, "1991");
        me = signUp("Ann", "Adams", "ann", "ann@mail.test", PASS, false, "1992");
    }

    /** Signed in as the other user, opens my profile as the app does (the visit is recorded on open). */
    private UserProfileActivity visitMe(String email) throws InterruptedException {
        Thread.sleep(5); // distinct timestamps, so "newest first" is well defined
        signInAs(email, PASS);
        // from_user_id names the profile to show, here Ann's.
        return start(UserProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                UserProfileActivity.class).putExtra("from_user_id", me));
    }

    /** I sign in at the launcher, then open the notifications from Home's toolbar and pick a tab. */
    private NotificationActivity openNotifications(int tab) {
        // Drops the session visitMe left behind, so the login below is Ann's.
        FirebaseAuth.getInstance().signOut();
        LoginAndRegisterActivity login = start(LoginAndRegisterActivity.class, new Intent());
        type(login, R.id.edtEmail, "ann@mail.test");
        type(login, R.id.edtPass, PASS);
        click(login, R.id.btnSignIn);
        // follow gives the activity the login screen started, Home.
        Activity home = follow(login);
        ((Toolbar) home.findViewById(R.id.toolbarHome)).getMenu().performIdentifierAction(R.id.itemNotifications, 0);
        idle();
        // The centre is the activity Home started from the toolbar item.
        NotificationActivity notifications = (NotificationActivity) follow(home);
        ((TabLayout) notifications.findViewById(R.id.lyTabsNotification)).getTabAt(tab).select();
        // Lets the selected tab's list attach and load before the caller reads it.
        idle();
        return notifications;
    }


    private static void assertOpensProfileOf(Activity from, String uid) {
        // Takes the next queued intent off the queue, so each check consumes one start.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uid, next.getStringExtra("from_user_id"));
    }

    @Test
    public void centreShowsFourTabsClearsTheCountAndKeepsMeOnline() throws Exception {
        users();
        visitMe("bob@mail.test");
        // One visit raised Ann's counter to 1; opening the centre must reset it to 0.
        assertEquals(1L, value("count_notifi/" + me + "/count"));
        NotificationActivity notifications = openNotifications(0);
        TabLayout tabs = notifications.findViewById(R.id.lyTabsNotification);
        // The tab order that the indexes passed to openNotifications and showTab rely on: 0
        // requests, 1 likes, 2 visitors, 3 calls.
        int[] titles = {R.string.follow_reqs, R.string.likes, R.string.visitors_notifi, R.string.incoming_call};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(notifications.getString(titles[i]), tabs.getTabAt(i).getText().toString());
        }
        assertEquals(0L, value("count_notifi/" + me + "/count"));

        // Covered by a window and back, without a stop: I am online again.
        ActivityController<NotificationActivity> centre = Robolectric.buildActivity(NotificationActivity.class).setup();
        centre.pause();
        assertTrue(value("users/" + me + "/online") instanceof Long);
        centre.resume();
        assertEquals("true", value("users/" + me + "/online"));
        assertEquals("start", value("users/" + me + "/app_state"));
    }

    @Test
    public void likesListNewestFirstLikeBackOpenAndDismiss() throws Exception {
        users();
        click(visitMe("bob@mail.test"), R.id.imgvLikeUser);
        click(visitMe("carl@mail.test"), R.id.imgvLikeUser);
        NotificationActivity notifications = openNotifications(1);
        RecyclerView rv = notifications.findViewById(R.id.rcvLikedYou);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Position 1 holds Carl's later like yet is drawn higher, so the list shows positions in
        // reverse order.
        View newest = row(rv, 1), bobRow = row(rv, 0);
        assertTrue(newest.getTop() < bobRow.getTop());
        assertEquals("carl", text(newest, R.id.tvUsernameLikedyou));
        assertEquals("Bob Brown", text(bobRow, R.id.tvFullnameLikedyou));
        // A like only milliseconds old reads as "just now".
        assertEquals(notifications.getString(R.string.time_ago_just_now), text(bobRow, R.id.tvTimeLikeYou));

        bobRow.findViewById(R.id.imgvLikeLikedYou).performClick();
        idle();
        // Liking back writes Ann's state_like, Ann's username among Bob's fans, and a timestamped
        // like notification for Bob, and it raises Bob's counter from 0 to 1.
        assertEquals("ILiked", value("likes/" + me + "/myLikes/" + bob + "/state_like"));
        assertEquals("ann", value("likes/" + bob + "/fans/" + me + "/username"));
        assertNotNull(value("Notifications_app/likes/" + bob + "/" + me + "/TimeAgoLiked"));
        assertEquals(1L, value("count_notifi/" + bob + "/count"));
        assertEquals(notifications.getString(R.string.sent_like_secce), ShadowToast.getTextOfLatestToast());

        bobRow.performClick();
        assertOpensProfileOf(notifications, bob);

        // performLongClick returns true only when a listener consumed it; the long click removes
        // Carl's like notification, and the list shrinks from 2 to 1.
        assertTrue("consumed, so no click follows on release", row(rv, 1).performLongClick());
        idle();
        assertNull(value("Notifications_app/likes/" + me + "/" + carl));
        assertEquals(1, ((RecyclerView) notifications.findViewById(R.id.rcvLikedYou)).getAdapter().getItemCount());
    }

    @Test
    public void likesHeartOfSomeoneILikeUnlikesWithoutNotifying() throws Exception {
        users();
        click(visitMe("bob@mail.test"), R.id.imgvLikeUser);
        signInAs("ann@mail.test", PASS);
        click(start(UserProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                UserProfileActivity.class).putExtra("from_user_id", bob)), R.id.imgvLikeUser);
        // Bob's 2 is Ann's visit to his profile plus her like.
        assertEquals(2L, value("count_notifi/" + bob + "/count"));
        ImageView heart = row((RecyclerView) openNotifications(1).findViewById(R.id.rcvLikedYou), 0).findViewById(R.id.imgvLikeLikedYou);
        // Since Ann already likes Bob, the heart starts with the filled drawable.
        assertEquals(R.mipmap.heart_match_like_true, shadowOf(heart.getDrawable()).getCreatedFromResId());

        // Tapping a filled heart unlikes: both like entries go, Bob's like count becomes "0", and
        // his counter stays at 2, so no notification is sent.
        heart.performClick();
        idle();
        assertNull(value("likes/" + me + "/myLikes/" + bob));
        assertNull(value("likes/" + bob + "/fans/" + me));
        assertEquals("0", value("profile_user/" + bob + "/likes"));
        assertEquals(2L, value("count_notifi/" + bob + "/count"));
        assertEquals(R.mipmap.heart_match_like, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void followRequestListOpenAndDismiss() throws Exception {
        users();
        // Following from Ann's profile is what writes the follow request listed in tab 0.
        click(visitMe("bob@mail.test"), R.id.btnFollow);
        NotificationActivity notifications = openNotifications(0);
        RecyclerView rv = notifications.findViewById(R.id.rcvFollowREq);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("bob", text(row(rv, 0), R.id.tvUsernameFollowReq));
        assertEquals("Bob Brown", text(row(rv, 0), R.id.tvFullnameFollowReq));

        row(rv, 0).performClick();
        assertOpensProfileOf(notifications, bob);

        assertTrue("consumed, so no click follows on release", row(rv, 0).performLongClick());
        idle();
        assertNull(value("Notifications_app/follow_request/" + me + "/" + bob));
        // Dismissing removes only the notification; the request node keeps state_follow "true".
        assertEquals("the request itself stays", "true", value("request/" + me + "/" + bob + "/state_follow"));
    }

    @Test
    public void visitorsListVisitBackAndRemove() throws Exception {
        users();
        visitMe("bob@mail.test");
        visitMe("carl@mail.test");
        NotificationActivity notifications = openNotifications(2);
        RecyclerView rv = notifications.findViewById(R.id.rcvVisitors);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Carl visited last, so position 1 is drawn above position 0.
        assertTrue(row(rv, 1).getTop() < row(rv, 0).getTop());
        assertEquals("carl", text(row(rv, 1), R.id.tvUsernameVisit));
        assertEquals("Bob Brown", text(row(rv, 0), R.id.tvFullnameVisit));

        // The visit-back button, not the row, opens Bob's profile.
        row(rv, 0).findViewById(R.id.btnVisitProfile).performClick();
        assertOpensProfileOf(notifications, bob);

        // A long click removes Carl's visit only, so one row is left.
        row(rv, 1).performLongClick();
        idle();
        assertNull(value("Notifications_app/Visitors/" + me + "/" + carl));
        assertEquals(1, ((RecyclerView) notifications.findViewById(R.id.rcvVisitors)).getAdapter().getItemCount());
    }

    @Test
    public void incomingCallListOpenAndDismiss() throws Exception {
        users();
        // Bob follows Ann first; then, from her profile, he messages her, opens the call screen
        // and sends a call, which fills tab 3.
        UserProfileActivity profile = visitMe("bob@mail.test");
        click(profile, R.id.btnFollow);
        // Without an info provider the shadow player has no media info for the tones' sources and
        // fails when they are played.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(); // the app's tones, as a device plays them
            }
        });
        click(profile, R.id.btnMessage);
        Activity chat = follow(profile);
        click(chat, R.id.imgvCallChat);
        click(follow(chat), R.id.btnMySendCall);
        NotificationActivity notifications = openNotifications(3);
        RecyclerView rv = notifications.findViewById(R.id.rcvIncomingCallNotifi);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("bob", text(row(rv, 0), R.id.tvUsernameIncomingCallNotifi));
        assertEquals("Bob Brown", text(row(rv, 0), R.id.tvFullnameIncomingCallNotifi));

        row(rv, 0).performClick();
        assertOpensProfileOf(notifications, bob);

        assertTrue("consumed, so no click follows on release", row(rv, 0).performLongClick());
        idle();
        assertNull(value("Notifications_app/incoming_call/" + me + "/" + bob));
        // Removing a call notification leaves Bob's follow request notification in place.
        assertNotNull("bob's follow request stays", value("Notifications_app/follow_request/" + me + "/" + bob));
    }

    /** Each tab's list and row picture, and where the request, like, visit or call that fills it is written. */
    private static final int[] LISTS = {R.id.rcvFollowREq, R.id.rcvLikedYou, R.id.rcvVisitors, R.id.rcvIncomingCallNotifi};
    /**
     * Same index order as LISTS and the tabs.
     */
    private static final int[] PICTURES = {R.id.imgProfileFollowReq, R.id.imgProfileLikeYou, R.id.imgProfileVisit, R.id.imgProfileIncomingCallNotifi};
    /**
     * Each pattern is formatted with my uid first and then the sender's.
     */
    private static final String[] NODES = {"follow_request/%s/%s/TimeAgoSendFollow", "likes/%s/%s/TimeAgoLiked",
            "Visitors/%s/%s/visited_time", "incoming_call/%s/%s/TimeAgoSendCall"};

    /** The user has sent me a follow request, liked, visited and called me (what those screens write). */
    private void inAllMyLists(String uid) throws InterruptedException {
        // Keeps one user's timestamps apart from the previous user's, so row order follows call
        // order.
        Thread.sleep(5);
        // All four nodes get a server timestamp, as if the user had followed, liked, visited and
        // called.
        for (String node : NODES) ref("Notifications_app/" + String.format(node, me, uid)).setValue(ServerValue.TIMESTAMP);
        idle();
    }

    /**
     * Selecting a tab and idling lets its list load; LISTS[tab] then gives that list.
     */
    private static RecyclerView showTab(Activity notifications, int tab) {
        ((TabLayout) notifications.findViewById(R.id.lyTabsNotification)).getTabAt(tab).select();
        idle();
        return notifications.findViewById(LISTS[tab]);
    }

    /** Shows each tab in turn with its two rows; returns the listeners kept while the last one shows. */
    private static int showAllTabs(Activity notifications) {
        // Each tab must show two rows, so callers first put two users in all lists.
        for (int tab = 0; tab < LISTS.length; tab++) {
            RecyclerView list = showTab(notifications, tab);
            assertNotNull(row(list, 0));
            assertNotNull(row(list, 1));
        }
        // Counted while the last tab, calls, is showing.
        return liveListeners();
    }

    @Test
    public void tabsKeepNoListenersWhenStoppedOrClosed() throws Exception {
        users();
        inAllMyLists(bob);
        inAllMyLists(carl);
        signInAs("ann@mail.test", PASS);
        // The baseline is taken with Ann signed in and no centre open.
        int before = liveListeners();
        ActivityController<NotificationActivity> screen = Robolectric.buildActivity(NotificationActivity.class).setup();
        int shown = showAllTabs(screen.get());
        // A full stop and restart must end with the same count, so the stop removes the tabs'
        // listeners and the restart adds them once more instead of stacking them.
        screen.pause().stop().restart().start().resume();
        assertEquals("left and came back", shown, showAllTabs(screen.get()));
        // Destroying the centre must bring the count back to the baseline.
        screen.pause().stop().destroy();
        assertEquals("closed", before, liveListeners());
    }

    @Test
    public void likesHeartActsOnlyForItsOwnRow() throws Exception {
        users();
        inAllMyLists(bob);
        inAllMyLists(carl);
        // Row 0 is Bob and row 1 is Carl, by the order of inAllMyLists.
        RecyclerView rv = openNotifications(1).findViewById(R.id.rcvLikedYou);
        int listening = liveListeners();
        row(rv, 0).findViewById(R.id.imgvLikeLikedYou).performClick();
        idle();
        // a like of mine from another device is on its way when I tap carl's heart
        ref("likes/" + me + "/myLikes/dave/state_like").setValue("ILiked");
        row(rv, 1).findViewById(R.id.imgvLikeLikedYou).performClick();
        idle();
        assertEquals("bob stays liked", "ILiked", value("likes/" + me + "/myLikes/" + bob + "/state_like"));
        assertEquals("ILiked", value("likes/" + me + "/myLikes/" + carl + "/state_like"));
        // each tap counts the fans once, after its own write, and leaves no listener
        assertEquals("1", value("profile_user/" + carl + "/likes"));
        assertEquals(listening, liveListeners());
    }

    /** The resource the view's picture was made from (0 when it shows none). */
    private static int pictureOf(ImageView view) {
        // Reads the resource id the shadow drawable was created from; 0 when nothing is shown.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsWithoutPhotoOrSexShowADefaultPicture() throws Exception {
        users();
        String dora = signUp("Dora", "Dale", "dora", "dora@mail.test", PASS, false, "1993");
        // Dora gets the thumb value "none" and Bob loses his sex field, the two cases that need a
        // default picture.
        ref("profile_user/" + dora + "/thumbPhotoProfile").setValue("none");
        ref("profile_user/" + bob + "/sex").removeValue();
        inAllMyLists(bob);
        inAllMyLists(dora);
        NotificationActivity notifications = openNotifications(0);
        for (int tab = 0; tab < LISTS.length; tab++) {
            RecyclerView rv = showTab(notifications, tab);
            // Row 0 is Bob, added first, and row 1 is Dora.
            ImageView unset = row(rv, 0).findViewById(PICTURES[tab]), none = row(rv, 1).findViewById(PICTURES[tab]);
            // Lets the pictures load before their drawables are read.
            idle();
            // Bob's row, with no sex field, shows the man default, and Dora's row, with thumb
            // "none", shows the woman default.
            assertEquals(R.mipmap.man_defaultphoto, pictureOf(unset));
            assertEquals(R.mipmap.woman_defaultphoto, pictureOf(none));
        }
    }
}
