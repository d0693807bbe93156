/*
 * Checks that blocking a user from their profile lists them on my blocked-users screen and that
 * unblocking from that screen's profile takes them off it. block answers the confirmation dialog
 * with the given button, and openBlocked reaches the list through my profile's toolbar menu. The
 * test declines once, so the list stays empty, then blocks Bob and Cat and unblocks Bob.
 */
package com.dalvevel.gabbychat.MyProfile;

import android.app.Activity;
import android.view.View;

import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.UserProfileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BlockedUsersActivityTest extends MyProfileTestBase {

    /** Opens the user's profile, picks "Block" in its menu and answers the question. */
    private static void block(String userId, int answer) {
        UserProfileActivity profile = visit(userId);
        menu(profile, R.id.toolbarUserProfile, R.id.itemBlockUser);
        // The answer is a button id inside the dialog: btnNo leaves nothing blocked, btnYesBlock
        // blocks.
        ShadowDialog.getLatestDialog().findViewById(answer).performClick();
        idle();
    }

    private static Activity openBlocked() {
        ProfileActivity profile = openProfile();
        menu(profile, R.id.toolbarProfile, R.id.itemBlockedUsers);
        return follow(profile);
    }

    @Test
    public void blockedUsersAreListedAndUnblockedFromTheirProfile() {
        signUpAll();
        block(bob, R.id.btnNo);
        assertEquals(View.VISIBLE, openBlocked().findViewById(R.id.tvNoBlockedUsers).getVisibility());
        block(bob, R.id.btnYesBlock);
        block(cat, R.id.btnYesBlock);

        Activity blocked = openBlocked();
        assertEquals(View.GONE, blocked.findViewById(R.id.tvNoBlockedUsers).getVisibility());
        List<View> rows = rows(blocked.findViewById(R.id.rcvBlockedUsers));
        assertEquals(2, rows.size());
        // The order of the two rows is not asserted, so Bob's row is picked by his full name.
        View bobRow = texts(rows.get(0)).contains("Bob Ray") ? rows.get(0) : rows.get(1);
        assertTrue(texts(bobRow).contains("bobray"));
        bobRow.performClick();
        UserProfileActivity profile = (UserProfileActivity) follow(blocked);
        assertEquals(bob, profile.getIntent().getStringExtra("from_user_id"));
        assertEquals(profile.getString(R.string.unblock_user), text(profile, R.id.btnFollow));
        // On a blocked user's profile the follow button shows the unblock label; tapping it turns
        // the label back to "follow" and deletes my blocked_users entry for him.
        click(profile, R.id.btnFollow);
        assertEquals(profile.getString(R.string.follow), text(profile, R.id.btnFollow));
        assertNull(value("users/" + ann + "/blocked_users/" + bob));
        // The list screen is still open and is read again without reopening, so it must update
        // itself down to Cat alone.
        rows = rows(blocked.findViewById(R.id.rcvBlockedUsers));
        assertEquals(1, rows.size());
        assertTrue(texts(rows.get(0)).contains("Cat Fox"));
    }
}
