/*
 * Tests the Match tab. Users are signed up with ages from bornYearsAgo and cities from setLiveIn.
 * The first test has one candidate and checks her card, a like and an unlike on both sides in the
 * database together with the notification, count and likes counter, the heart icon, an unchanged
 * listener count, and the screens the message and photo controls open. The second checks who is
 * listed by sex and age bracket, and that a user without a city gets a prompt to the profile and
 * no list.
 */
package com.dalvevel.gabbychat.Home;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.AppTestBase;
import com.dalvevel.gabbychat.Chat.ChatActivity;
import com.dalvevel.gabbychat.MyProfile.ProfileActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.UserProfileActivity;
import com.firebase.ui.database.FirebaseRecyclerAdapter;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Match tab: candidates of the other sex in my age bracket, like, message, profile. */
public class MatchTest extends AppTestBase {

    /**
     * The resource id the heart's drawable was created from, read through Robolectric's shadow,
     * tells liked from not liked.
     */
    static int heart(View card) {
        return shadowOf(((ImageView) card.findViewById(R.id.imgvHeartMatch)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void likeUnlikeMessageAndOpenACandidate() {
        String sara = signUp("Sara", "Alami", "sara", "sara@mail.test", "secret1", false, bornYearsAgo(28));
        setLiveIn("Rabat");
        String me = signUp("Omar", "Idrissi", "omar", "omar@mail.test", "secret1", true, bornYearsAgo(30));
        setLiveIn("Rabat");

        HomeActivity home = home("omar@mail.test", "secret1", R.id.navigation_match);
        RecyclerView list = home.findViewById(R.id.rcvUsersMatch);
        assertEquals(View.GONE, home.findViewById(R.id.lySearchCompleteProfiel).getVisibility());
        // Only Sara is listed: she is the one woman.
        assertEquals(1, list.getAdapter().getItemCount());
        View card = row(list, 0);
        assertEquals("sara", text(card, R.id.tvUserNameMatch));
        // Age 28 comes from bornYearsAgo(28), shown as text.
        assertEquals("28", text(card, R.id.tvAgeMatchuser));
        assertEquals("Rabat", text(card, R.id.tvLiveInUserMatch));
        assertEquals(R.mipmap.heart_match_like, heart(card));
        // The listener count once the tab has loaded; the like, the unlike and switching tabs must
        // leave it unchanged.
        int open = liveListeners();

        // Like: both sides of the like, the liked user's notification and count.
        card.findViewById(R.id.imgvHeartMatch).performClick();
        idle();
        assertEquals("ILiked", value("likes/" + me + "/myLikes/" + sara + "/state_like"));
        assertEquals("sara", value("likes/" + me + "/myLikes/" + sara + "/username"));
        assertEquals("omar", value("likes/" + sara + "/fans/" + me + "/username"));
        assertTrue(value("Notifications_app/likes/" + sara + "/" + me + "/TimeAgoLiked") instanceof Long);
        assertEquals(1L, ((Number) value("count_notifi/" + sara + "/count")).longValue());
        // The likes counter is stored as a string: "1" after the like, "0" after the unlike.
        assertEquals("1", value("profile_user/" + sara + "/likes"));
        assertEquals(R.mipmap.heart_match_like_true, heart(card));

        // Unlike.
        card.findViewById(R.id.imgvHeartMatch).performClick();
        idle();
        // An unlike deletes both nodes rather than changing state_like.
        assertNull(value("likes/" + me + "/myLikes/" + sara));
        assertNull(value("likes/" + sara + "/fans/" + me));
        assertEquals("0", value("profile_user/" + sara + "/likes"));
        assertEquals(R.mipmap.heart_match_like, heart(card));

        // The taps and leaving the tab and coming back leave no listener behind.
        assertEquals(open, liveListeners());
        // Leaving for Messages and coming back to Match.
        click(home, R.id.navigation_messages);
        click(home, R.id.navigation_match);
        assertEquals(open, liveListeners());
        // The card is fetched again after coming back, so the taps reach the row now shown.
        card = row((RecyclerView) home.findViewById(R.id.rcvUsersMatch), 0);

        card.findViewById(R.id.imgvMessageMatch).performClick();
        assertTrue(follow(home) instanceof ChatActivity);
        // tvFullnameChat is a static field of ChatActivity, read without a reference to the chat
        // screen.
        assertEquals("Sara Alami", ChatActivity.tvFullnameChat.getText().toString());

        card.findViewById(R.id.imgvUserMatch).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The extra from_user_id carries the candidate's id to the profile screen.
        assertEquals(sara, profile.getStringExtra("from_user_id"));
    }

    @Test
    public void onlyTheOtherSexInMyBracket_andAPromptWhileMyCityIsUnset() {
        // Adam is 18 and lives in Fes: listed for Hiba, so the city does not filter and 18 is
        // inside the bracket.
        String adam = signUp("Adam", "A", "adam", "adam@mail.test", "secret1", true, bornYearsAgo(18));
        setLiveIn("Fes");
        String badr = signUp("Badr", "B", "badr", "badr@mail.test", "secret1", true, bornYearsAgo(25));
        setLiveIn("Rabat");
        // Karim at 26 falls in the next bracket, so 25 is the bracket's top and 26 is left out.
        signUp("Karim", "K", "karim", "karim@mail.test", "secret1", true, bornYearsAgo(26));
        setLiveIn("Rabat");
        signUp("Nora", "N", "nora", "nora@mail.test", "secret1", false, bornYearsAgo(20));
        setLiveIn("Rabat");
        signUp("Yassine", "Y", "yassine", "yassine@mail.test", "secret1", true, bornYearsAgo(22));
        signUp("Hiba", "H", "hiba", "hiba@mail.test", "secret1", false, bornYearsAgo(25));
        setLiveIn("Rabat");

        // Hiba (25, "18-25") sees the men of 18 to 25 wherever they live; not Karim (26, "26-35"),
        // not Nora (a woman), not Yassine (no city yet, so in no index).
        HomeActivity home = home("hiba@mail.test", "secret1", R.id.navigation_match);
        FirebaseRecyclerAdapter<?, ?> adapter = (FirebaseRecyclerAdapter<?, ?>)
                ((RecyclerView) home.findViewById(R.id.rcvUsersMatch)).getAdapter();
        Set<String> shown = new HashSet<>();
        // The adapter's refs give user ids, collected in a set so the order of the list does not
        // matter.
        for (int i = 0; i < adapter.getItemCount(); i++) shown.add(adapter.getRef(i).getKey());
        Set<String> expected = new HashSet<>();
        expected.add(adam);
        expected.add(badr);
        assertEquals(expected, shown);

        home = home("yassine@mail.test", "secret1", R.id.navigation_match);
        // With no city, the prompt shows and the list gets no adapter at all.
        assertEquals(View.VISIBLE, home.findViewById(R.id.lySearchCompleteProfiel).getVisibility());
        assertNull(((RecyclerView) home.findViewById(R.id.rcvUsersMatch)).getAdapter());
        // The prompt's link opens ProfileActivity, where the city can be set.
        click(home, R.id.tvGotoProfileSearch);
        assertTrue(follow(home) instanceof ProfileActivity);
    }
}
