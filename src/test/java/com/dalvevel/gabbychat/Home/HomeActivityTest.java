/*
 * Tests the home screen with HomeTestBase's two users, Ann and Bob. Native graphics mode gives
 * bitmaps real pixels, which awaitPicture needs to check the header picture's colour. One test
 * switches tabs and follows the header and toolbar to the screens they open; one drives the
 * message badge and the notification icon from count_notifi values and counts live listeners
 * across restarts and destroy; one follows online, app_state and onlineKilled under users/<id>
 * through pause, resume, restart and ServiceDestroyApp's onTaskRemoved. The helpers read the
 * fragment in frameLayout, the next started activity's class and the notification item's icon.
 */
package com.dalvevel.gabbychat.Home;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dalvevel.gabbychat.MyAccountSettings.AccountSettingsActivity;
import com.dalvevel.gabbychat.MyProfile.ProfileActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Utils.ServiceDestroyApp;
import com.google.firebase.auth.FirebaseAuth;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

import q.rorbin.badgeview.QBadgeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: its tabs, header, toolbar, badges and the presence it keeps. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest extends HomeTestBase {

    @Test
    public void switchesTabsShowsMyHeaderAndOpensTheToolbarScreens() throws Exception {
        // The picture's URL is stored before the home screen starts, so the header loads it on
        // opening.
        ref("profile_user/" + ann + "/thumbPhotoProfile").setValue(picture("me.png", Color.MAGENTA, 20, 20).toString());
        HomeActivity home = homeOf(ANN);
        assertEquals("annlee", ((TextView) home.findViewById(R.id.tvUsernameHome)).getText().toString());
        awaitPicture((ImageView) home.findViewById(R.id.imgProfileMyHome), Color.MAGENTA);

        // The Posts tab is shown first.
        assertEquals(PostsFragment.class, tab(home));
        BottomNavigationViewEx tabs = home.findViewById(R.id.bnvMain);
        Class<?>[] shown = {MatchFragment.class, SearchFragment.class, MessagesFragment.class, PostsFragment.class};
        // Bottom navigation indices paired with shown: 1 Match, 2 Search, 3 Messages, then 0 back
        // to Posts.
        int[] items = {1, 2, 3, 0};
        for (int i = 0; i < items.length; i++) {
            tabs.getBottomNavigationItemView(items[i]).performClick();
            idle();
            assertEquals(shown[i], tab(home));
        }

        click(home, R.id.tvUsernameHome);
        // next consumes the started intent, so each assert sees only the launch just made.
        assertEquals(ProfileActivity.class.getName(), next(home));
        click(home, R.id.imgProfileMyHome);
        assertEquals(ProfileActivity.class.getName(), next(home));
        Toolbar toolbar = home.findViewById(R.id.toolbarHome);
        int[] toolbarItems = {R.id.itemNotifications, R.id.itemSearchByusername, R.id.itemSettingAccount, R.id.itemAboutApp};
        Class<?>[] opened = {NotificationActivity.class, SearchByUsernameActivity.class, AccountSettingsActivity.class, AboutAppActivity.class};
        for (int i = 0; i < toolbarItems.length; i++) {
            toolbar.getMenu().performIdentifierAction(toolbarItems[i], 0);
            idle();
            assertEquals(opened[i].getName(), next(home));
        }
    }

    @Test
    public void badgesFollowMyUnreadMessagesAndNotifications() throws Exception {
        signInAs(ANN, PASS);
        // The listener count before the screen exists; destroy must bring it back to this.
        int before = liveListeners();
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        int started = liveListeners();
        for (int i = 0; i < 2; i++) screen.pause().stop().restart().resume();
        assertEquals("restarts add no listener", started, liveListeners());
        HomeActivity home = screen.get();
        // Index 3 is the Messages tab, per the mapping above.
        ViewGroup messagesTab = ((BottomNavigationViewEx) home.findViewById(R.id.bnvMain)).getBottomNavigationItemView(3);
        // The badge is found among the tab's child views; if none is there, badge stays null and
        // the next line throws.
        QBadgeView badge = null;
        for (int i = 0; i < messagesTab.getChildCount(); i++)
            if (messagesTab.getChildAt(i) instanceof QBadgeView) badge = (QBadgeView) messagesTab.getChildAt(i);
        assertEquals(View.GONE, badge.getVisibility());
        ref("count_notifi/" + ann + "/countmsg").setValue(2);
        idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        // QBadgeView's private field text is read by reflection to check the number on the badge.
        Field number = QBadgeView.class.getDeclaredField("text");
        number.setAccessible(true);
        assertEquals("2", number.get(badge));
        // A count of 0 hides the badge again.
        ref("count_notifi/" + ann + "/countmsg").setValue(0);
        idle();
        assertEquals(View.GONE, badge.getVisibility());

        Toolbar toolbar = home.findViewById(R.id.toolbarHome);
        // The notification icon follows count_notifi/<id>/count: 3 switches it to the active icon,
        // 0 back to the plain one.
        assertEquals(R.drawable.ic_notification, icon(toolbar));
        ref("count_notifi/" + ann + "/count").setValue(3);
        idle();
        assertEquals(R.drawable.ic_notifi_active, icon(toolbar));
        ref("count_notifi/" + ann + "/count").setValue(0);
        idle();
        assertEquals(R.drawable.ic_notification, icon(toolbar));
        screen.pause().stop().destroy();
        assertEquals("the closed screen keeps no listener", before, liveListeners());
    }

    @Test
    public void presenceFollowsStartAndPauseAndTheRemovedTask() {
        signInAs(ANN, PASS);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        // After setup: online is "true", app_state "start", onlineKilled "false".
        assertPresence("true", "start", "false");
        home.pause();
        idle();
        // A pause turns online into a timestamp and app_state into "pause".
        assertPresence(null, "pause", "false");
        home.resume(); // covered by a window and back, without a stop
        idle();
        assertPresence("true", "start", "false");
        home.pause().stop().restart().resume();
        idle();
        assertPresence("true", "start", "false");

        // The home screen started ServiceDestroyApp; its intent is reused to build the service,
        // and calling onTaskRemoved directly stands for the task being swiped away.
        Intent started = shadowOf(home.get()).getNextStartedService();
        assertEquals(ServiceDestroyApp.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ServiceDestroyApp.class, started).create().get().onTaskRemoved(new Intent());
        idle();
        assertPresence(null, "killed", "true");

        // After a log out there is nobody to mark: the service writes nothing and does not fail.
        FirebaseAuth.getInstance().signOut();
        // "pause" is written as a marker: the same value afterwards shows the service wrote
        // nothing.
        ref("users/" + ann + "/app_state").setValue("pause");
        Robolectric.buildService(ServiceDestroyApp.class, started).create().get().onTaskRemoved(new Intent());
        idle();
        assertEquals("pause", value("users/" + ann + "/app_state"));
    }

    /** online is "true", or (null here) the time I left, a number. */
    private void assertPresence(String online, String appState, String killed) {
        // A null online means a timestamp is expected, so only the Long type is checked.
        Object value = value("users/" + ann + "/online");
        if (online == null) assertTrue(value instanceof Long);
        else assertEquals(online, value);
        assertEquals(appState, value("users/" + ann + "/app_state"));
        assertEquals(killed, value("users/" + ann + "/onlineKilled"));
    }

    private static Class<?> tab(HomeActivity home) {
        // The class of the fragment now in frameLayout tells which tab is shown.
        return home.getSupportFragmentManager().findFragmentById(R.id.frameLayout).getClass();
    }

    private static String next(HomeActivity home) {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    /** The icon that the notifications item (index 1 of the toolbar's menu) shows. */
    private static int icon(Toolbar toolbar) {
        // Drawables are compared through their constant states; a match with neither icon returns
        // 0, which no assert expects.
        Drawable.ConstantState shown = toolbar.getMenu().getItem(1).getIcon().getConstantState();
        for (int icon : new int[]{R.drawable.ic_notification, R.drawable.ic_notifi_active})
            if (shown.equals(ContextCompat.getDrawable(toolbar.getContext(), icon).getConstantState())) return icon;
        return 0;
    }
}
