/*
 * Drives the Messages tab of HomeActivity against the test backend. Users are signed up and send
 * texts to Hiba, and then her home screen is opened on that tab. rowOf finds a conversation's row
 * by the database key behind each adapter position, and dot reads that row's new-message marker,
 * so assertions name rows by user rather than by position. The first test covers order, the unread
 * counter, clearing a dot by opening the chat, and listener counts across tab switches. The second
 * covers deleting Hiba's own copy of a conversation with a long press.
 */
package com.dalvevel.gabbychat.Home;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.AppTestBase;
import com.dalvevel.gabbychat.Chat.ChatActivity;
import com.dalvevel.gabbychat.R;
import com.firebase.ui.database.FirebaseRecyclerAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Messages tab: conversations newest first, the new-message dot, deleting, the unread count. */
public class MessagesTest extends AppTestBase {

    /** The row of the conversation with a user. */
    static View rowOf(HomeActivity home, String uid) {
        RecyclerView list = home.findViewById(R.id.rcvUsersMessages);
        // Cast to the FirebaseUI adapter so getRef(i).getKey() gives the key of the node behind
        // position i; as the tests use it, that key is the other user's uid.
        FirebaseRecyclerAdapter<?, ?> adapter = (FirebaseRecyclerAdapter<?, ?>) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The key is the receiver of equals, so a null uid gives no match and not an
            // exception.
            if (adapter.getRef(i).getKey().equals(uid)) return row(list, i);
        }
        // Null when no position carries that key, for example after the conversation was deleted.
        return null;
    }

    static int dot(View row) {
        // Gives a View visibility constant; the tests expect VISIBLE for unread and GONE once
        // read.
        return row.findViewById(R.id.imgvNewMsg).getVisibility();
    }

    @Test
    public void conversationsNewestFirst_withTheDot_andOpeningTheTabClearsMyUnreadCount() {
        String hiba = signUp("Hiba", "H", "hiba", "hiba@mail.test", "secret1", false, bornYearsAgo(25));
        setLiveIn("Rabat");
        HomeActivity home = home("hiba@mail.test", "secret1", R.id.navigation_messages);
        // With no conversations the empty-state layout shows, and its link swaps in MatchFragment.
        assertEquals(View.VISIBLE, home.findViewById(R.id.lyvidemessenger).getVisibility());
        click(home, R.id.tvGotochatting);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof MatchFragment);

        String sara = signUp("Sara", "Alami", "sara", "sara@mail.test", "secret1", false, bornYearsAgo(28));
        setLiveIn("Rabat");
        // As the assertions below show, this text reaches Hiba from Sara, the user signed up just
        // before it.
        sendText(hiba, "Hi Hiba");
        // Gives Karim's later message a later time than Sara's, so the newest-first order is
        // decided.
        SystemClock.sleep(1000);
        String karim = signUp("Karim", "K", "karim", "karim@mail.test", "secret1", true, bornYearsAgo(40));
        setLiveIn("Rabat");
        sendText(hiba, "Salam");
        // One increment per conversation's message: Sara's plus Karim's gives 2.
        assertEquals(2L, ((Number) value("count_notifi/" + hiba + "/countmsg")).longValue());

        home = home("hiba@mail.test", "secret1", R.id.navigation_messages);
        // Opening the messages tab resets Hiba's message counter to 0.
        assertEquals(0L, ((Number) value("count_notifi/" + hiba + "/countmsg")).longValue());
        assertEquals(View.GONE, home.findViewById(R.id.lyvidemessenger).getVisibility());
        View saraRow = rowOf(home, sara), karimRow = rowOf(home, karim);
        // A smaller top means higher on screen.
        assertTrue("the newest conversation is on top", karimRow.getTop() < saraRow.getTop());
        assertEquals("karim", text(karimRow, R.id.tvUsernameMessaging));
        assertEquals("Salam", text(karimRow, R.id.tvLastMessages));
        assertEquals("Hi Hiba", text(saraRow, R.id.tvLastMessages));
        assertEquals(View.VISIBLE, dot(karimRow));
        assertEquals(View.VISIBLE, dot(saraRow));

        // Reading Karim's message clears his dot only.
        karimRow.performClick();
        // The tap starts ChatActivity with the other user's uid in from_user_id.
        ChatActivity chat = (ChatActivity) follow(home);
        assertEquals(karim, chat.getIntent().getStringExtra("from_user_id"));
        // The screen is opened again so the dots are read from freshly bound rows.
        home = home("hiba@mail.test", "secret1", R.id.navigation_messages);
        assertEquals(View.GONE, dot(rowOf(home, karim)));
        assertEquals(View.VISIBLE, dot(rowOf(home, sara)));

        // Leaving the tab and coming back leaves no listener behind; the open list still shows
        // the newest message of a conversation.
        int open = liveListeners();
        click(home, R.id.navigation_match);
        click(home, R.id.navigation_messages);
        assertEquals(open, liveListeners());
        sendText(sara, "Salam Sara");
        // This lookup comes before idle() lets the new message arrive; the row is looked up again
        // afterwards rather than reused.
        rowOf(home, sara);
        idle();
        assertEquals("Salam Sara", text(rowOf(home, sara), R.id.tvLastMessages));
    }

    @Test
    public void aLongPressOffersToDeleteMyCopyOfTheConversation() {
        String hiba = signUp("Hiba", "H", "hiba", "hiba@mail.test", "secret1", false, bornYearsAgo(25));
        String sara = signUp("Sara", "Alami", "sara", "sara@mail.test", "secret1", false, bornYearsAgo(28));
        sendText(hiba, "Hi Hiba");
        HomeActivity home = home("hiba@mail.test", "secret1", R.id.navigation_messages);

        // A long press as a finger makes it: down, held, up. It opens the dialog and no chat.
        View row = rowOf(home, sara);
        // Clears intents already queued, so the check below only sees what the press starts.
        shadowOf(home).clearNextStartedActivities();
        // DOWN and UP share the same down time t, so the view treats them as one gesture.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Two seconds on the main looper is longer than the platform's long-press timeout, so the
        // long-press callback fires while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        row.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        // A long press must start no chat.
        assertNull(shadowOf(home).getNextStartedActivity());

        ShadowDialog.getLatestDialog().findViewById(R.id.btndeletechat).performClick();
        idle();
        assertEquals(home.getString(R.string.all_msgs_deleted_secc), ShadowToast.getTextOfLatestToast());
        // Only Hiba's chat and messages nodes for Sara go; Sara's copies of both remain.
        assertNull(value("chat/" + hiba + "/" + sara));
        assertNull(value("messages/" + hiba + "/" + sara));
        assertNotNull(value("messages/" + sara + "/" + hiba));
        assertNotNull(value("chat/" + sara + "/" + hiba));
        // With its only conversation gone, the list falls back to the empty state.
        assertEquals(View.VISIBLE, home.findViewById(R.id.lyvidemessenger).getVisibility());
    }
}
