package com.dalvevel.gabbychat.Chat;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.AppTestBase;
import com.dalvevel.gabbychat.Home.HomeActivity;
import com.dalvevel.gabbychat.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A voice call placed from the chat, rung, accepted and hung up through the Sinch stand-in. */
public class CallingTest extends AppTestBase {

    /**
     * Every media player the app creates during a test lands here in creation order, so
     * players.get(0) is the first one created.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** The ringtones play as sounds of the app's res/raw; the players are kept to see them play. */
    @Before
    public void sounds() {
        // Both raw sounds need registered media info, because ShadowMediaPlayer makes
        // setDataSource fail on a source it has no info for. MediaInfo(3000, 0) is a 3000 ms sound
        // that prepares with no delay.
        for (int raw : new int[]{R.raw.phone_ringing, R.raw.ringing_phone}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + RuntimeEnvironment.getApplication().getPackageName() + "/" + raw), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // The listener sees each player as it is created, which is how the test gets at the
        // ringtone without reaching into the screen.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
    }

    /** Signs in, opens the chat with the one match, and taps its call control. */
    static CallingActivity callScreenFromChat(String email) {
        // The cast fails unless the screen the chat opened next is a CallingActivity.
        return (CallingActivity) follow(chatCallTapped(email));
    }

    /** The chat with the one match, whose call control was just tapped (the call screen not yet open). */
    static Activity chatCallTapped(String email) {
        // "secret1" is the password every signUp in these tests uses.
        HomeActivity home = home(email, "secret1", R.id.navigation_match);
        // Row 0 is the match because each test signs up exactly one user of the other sex in the
        // same city.
        row((RecyclerView) home.findViewById(R.id.rcvUsersMatch), 0).findViewById(R.id.imgvMessageMatch).performClick();
        Activity chat = follow(home);
        click(chat, R.id.imgvCallChat);
        return chat;
    }

    /** A tap on one phone; what it sets off then reaches the other phone, whose user is signed in there. */
    static void tapThenOtherPhone(Activity activity, int id, String otherEmail) {
        // The tap comes before the sign-in switch, so its writes are made as the tapping user; the
        // switch then lets the other phone's listeners react.
        activity.findViewById(id).performClick();
        signInAs(otherEmail, "secret1");
    }

    @Test
    public void placeAcceptAndHangUpAVoiceCall() {
        String sara = signUp("Sara", "Alami", "sara", "sara@mail.test", "secret1", false, bornYearsAgo(28));
        setLiveIn("Rabat");
        String omar = signUp("Omar", "Idrissi", "omar", "omar@mail.test", "secret1", true, bornYearsAgo(30));
        setLiveIn("Rabat");

        CallingActivity saraPhone = callScreenFromChat("sara@mail.test");
        // Sara's screen opens first, so the first player created is her ringtone.
        ShadowMediaPlayer saraRingtone = players.get(0);
        assertEquals("Omar Idrissi", text(saraPhone, R.id.tvusernameVoiceCall));
        CallingActivity omarPhone = callScreenFromChat("omar@mail.test");
        assertEquals("Sara Alami", text(omarPhone, R.id.tvusernameVoiceCall));

        // Omar calls: his phone rings back, Sara's rings and offers Accept, and she is notified.
        tapThenOtherPhone(omarPhone, R.id.btnMySendCall, "sara@mail.test");
        assertEquals(omarPhone.getString(R.string.ringing), text(omarPhone, R.id.tvcallState));
        // Call state is keyed caller then callee on each side. The caller's side holds the string
        // "true" and the callee's side holds "false".
        assertEquals("true", value("Calling/" + omar + "/" + sara + "/call"));
        assertEquals("false", value("Calling/" + sara + "/" + omar + "/call"));
        assertEquals("false", value("Calling/" + sara + "/" + omar + "/incommingcall"));
        assertTrue(value("Notifications_app/incoming_call/" + sara + "/" + omar + "/TimeAgoSendCall") instanceof Long);
        assertEquals("incoming_call", value("notifi_state/" + sara + "/" + omar + "/state"));
        // Read as a Number and compared as long, whatever numeric type comes back.
        assertEquals(1L, ((Number) value("count_notifi/" + sara + "/count")).longValue());
        assertEquals(View.VISIBLE, saraPhone.findViewById(R.id.btnMySendCall).getVisibility());
        assertEquals(View.VISIBLE, saraPhone.findViewById(R.id.btnMyHangUp).getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, saraRingtone.getState());

        // Sara accepts: both phones are connected.
        tapThenOtherPhone(saraPhone, R.id.btnMySendCall, "omar@mail.test");
        assertEquals("true", value("Calling/" + sara + "/" + omar + "/incommingcall"));
        assertEquals(saraPhone.getString(R.string.connected), text(saraPhone, R.id.tvcallState));
        assertEquals(omarPhone.getString(R.string.connected), text(omarPhone, R.id.tvcallState));
        assertEquals(View.GONE, saraPhone.findViewById(R.id.btnMySendCall).getVisibility());
        assertEquals(View.VISIBLE, saraPhone.findViewById(R.id.imgvMute).getVisibility());
        assertEquals(ShadowMediaPlayer.State.STOPPED, saraRingtone.getState());
        // The call time counts from the connection, each second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(65500));
        assertEquals("01:05", text(saraPhone, R.id.tvCallingTime));

        // Omar hangs up: his screen closes, Sara's shows the end, and the call states are gone.
        tapThenOtherPhone(omarPhone, R.id.btnMyHangUp, "sara@mail.test");
        assertTrue(omarPhone.isFinishing());
        assertEquals(saraPhone.getString(R.string.call_ended), text(saraPhone, R.id.tvcallState));
        assertEquals(View.VISIBLE, saraPhone.findViewById(R.id.btnMySendCall).getVisibility());
        // Hanging up removes the whole Calling node, not only this pair.
        assertNull(value("Calling"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("the time stops at the end", "01:05", text(saraPhone, R.id.tvCallingTime));

        // Omar calls again: Sara's phone rings again (its ringtone was stopped at her accept; a
        // call the player's state does not allow fails, as on a device), she accepts, and Omar
        // hangs up again.
        saraRingtone.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        omarPhone = callScreenFromChat("omar@mail.test");
        tapThenOtherPhone(omarPhone, R.id.btnMySendCall, "sara@mail.test");
        assertEquals("the ringtone plays again", ShadowMediaPlayer.State.STARTED, saraRingtone.getState());
        assertEquals("Accept waits for Sara", omarPhone.getString(R.string.ringing), text(omarPhone, R.id.tvcallState));
        tapThenOtherPhone(saraPhone, R.id.btnMySendCall, "omar@mail.test");
        assertEquals(saraPhone.getString(R.string.connected), text(saraPhone, R.id.tvcallState));
        tapThenOtherPhone(omarPhone, R.id.btnMyHangUp, "sara@mail.test");
        assertEquals(saraPhone.getString(R.string.call_ended), text(saraPhone, R.id.tvcallState));

        // Sara calls back: her tap places a new call (the ended one is not answered again).
        click(saraPhone, R.id.btnMySendCall);
        // A fresh incoming_call for Omar shows that Sara's tap placed a new call with her as
        // caller.
        assertEquals("incoming_call", value("notifi_state/" + omar + "/" + sara + "/state"));
    }

    @Test
    public void callScreenBeforeItLoadsAndAfterItCloses() {
        String sara = signUp("Sara", "Alami", "sara", "sara@mail.test", "secret1", false, bornYearsAgo(28));
        setLiveIn("Rabat");
        String omar = signUp("Omar", "Idrissi", "omar", "omar@mail.test", "secret1", true, bornYearsAgo(30));
        setLiveIn("Rabat");

        // Omar opens the call screen, leaves it for a while and comes back, then closes it.
        Activity chat = chatCallTapped("omar@mail.test");
        // Listener count before the call screen exists, compared again after it is destroyed.
        int before = liveListeners();
        // The screen is built by hand from the started intent so its lifecycle can be driven step
        // by step. visible() is held back so the tap lands before anything has loaded.
        ActivityController<CallingActivity> omarPhone = Robolectric.buildActivity(CallingActivity.class,
                shadowOf(chat).getNextStartedActivity()).create().start().postCreate(null).resume();
        // A tap before the call state and the Sinch client have loaded does nothing.
        omarPhone.get().findViewById(R.id.btnMySendCall).performClick();
        omarPhone.visible();
        int open = liveListeners();
        // The tap before loading wrote no call state.
        assertNull(value("Calling"));
        omarPhone.pause().stop().restart().resume();
        assertEquals("coming back adds no listeners", open, liveListeners());
        // A "false" call under Omar's own key is what a callee's side holds, so his screen rings
        // as though Sara called.
        ref("Calling/" + omar + "/" + sara + "/call").setValue("false");
        idle();
        assertEquals("Sara's call rings", ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        omarPhone.pause().stop().destroy();
        assertEquals("a closed call screen keeps no listeners", before, liveListeners());
        assertEquals("and rings no more", ShadowMediaPlayer.State.STOPPED, players.get(0).getState());
        // Clears the written state so Sara's call below starts from nothing.
        ref("Calling/" + omar).removeValue();

        // Sara calls him: no closed screen of his takes it, so her call ends at once.
        CallingActivity saraPhone = callScreenFromChat("sara@mail.test");
        click(saraPhone, R.id.btnMySendCall);
        assertEquals(saraPhone.getString(R.string.call_ended), text(saraPhone, R.id.tvcallState));
    }
}
