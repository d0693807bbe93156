/*
 * Two users sign up, each followed by setLiveIn, and each opens the chat with the other: Omar from
 * the Match tab, Sara from her Messages tab. Each step is checked on screen and in the database:
 * both users' copies of a message, the chat timestamps, the unread count and the seen flag. The
 * helpers read a shown message from the list row at a position, read a number at a path, and find
 * the single message key, so both copies of one message can be compared by that key.
 */
package com.dalvevel.gabbychat.Chat;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.AppTestBase;
import com.dalvevel.gabbychat.Home.HomeActivity;
import com.dalvevel.gabbychat.R;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The chat: texts both ways; both conversation lists, the unread count and the seen flag follow. */
public class ChatTest extends AppTestBase {

    /**
     * Reads the message text in the row at the given position; position 0 is the first message of
     * the conversation.
     */
    static String shown(ChatActivity chat, int position) {
        View row = row((RecyclerView) chat.findViewById(R.id.rcvMessagesChat), position);
        return ((TextView) row.findViewById(R.id.tvMessageChat)).getText().toString();
    }

    /**
     * Casts to Number first, so the count is read the same way whichever numeric type the database
     * value comes back as.
     */
    static long number(String path) {
        return ((Number) value(path)).longValue();
    }

    /** The only message key of a copy of a conversation. */
    static String onlyKey(String path) {
        // Asserts there is exactly one message under the path, so the key returned is surely the
        // one just sent; a second stored message fails here.
        Map<?, ?> messages = (Map<?, ?>) value(path);
        assertEquals(1, messages.size());
        return (String) messages.keySet().iterator().next();
    }

    @Test
    public void textsBothWays() {
        String sara = signUp("Sara", "Alami", "sara", "sara@mail.test", "secret1", false, bornYearsAgo(28));
        setLiveIn("Rabat");
        String omar = signUp("Omar", "Idrissi", "omar", "omar@mail.test", "secret1", true, bornYearsAgo(30));
        setLiveIn("Rabat");

        // Omar finds Sara on the Match tab and writes to her.
        HomeActivity home = home("omar@mail.test", "secret1", R.id.navigation_match);
        row((RecyclerView) home.findViewById(R.id.rcvUsersMatch), 0).findViewById(R.id.imgvMessageMatch).performClick();
        ChatActivity omarChat = (ChatActivity) follow(home);
        assertEquals("Sara Alami", ((TextView) omarChat.findViewById(R.id.tvFullnameChat)).getText().toString());
        type(omarChat, R.id.edtWriteMessage, "Hi Sara");
        click(omarChat, R.id.imgvSendMessage);
        // A blank message: after it the field is still empty when trimmed, row 0 still reads "Hi
        // Sara", and onlyKey below finds a single message, so nothing was stored.
        type(omarChat, R.id.edtWriteMessage, "   ");
        click(omarChat, R.id.imgvSendMessage);
        assertEquals("", ((TextView) omarChat.findViewById(R.id.edtWriteMessage)).getText().toString().trim());
        assertEquals("Hi Sara", shown(omarChat, 0));

        // The same key names the message in both copies, so the whole message maps can be
        // compared.
        String key = onlyKey("messages/" + omar + "/" + sara);
        assertEquals(value("messages/" + omar + "/" + sara + "/" + key), value("messages/" + sara + "/" + omar + "/" + key));
        assertEquals("Hi Sara", value("messages/" + sara + "/" + omar + "/" + key + "/message"));
        assertEquals("text", value("messages/" + sara + "/" + omar + "/" + key + "/type"));
        assertEquals(omar, value("messages/" + sara + "/" + omar + "/" + key + "/from"));
        // Seen is stored as the string "false", not a boolean.
        assertEquals("false", value("messages/" + sara + "/" + omar + "/" + key + "/seen"));
        assertTrue(value("chat/" + omar + "/" + sara + "/TimeAgo") instanceof Long);
        assertTrue(value("chat/" + sara + "/" + omar + "/TimeAgo") instanceof Long);
        assertEquals(1, number("count_notifi/" + sara + "/countmsg"));

        // Sara opens the conversation from her Messages tab: her copy is now seen, Omar's is not.
        HomeActivity saraHome = home("sara@mail.test", "secret1", R.id.navigation_messages);
        row((RecyclerView) saraHome.findViewById(R.id.rcvUsersMessages), 0).performClick();
        ChatActivity saraChat = (ChatActivity) follow(saraHome);
        assertEquals("Hi Sara", shown(saraChat, 0));
        // Opening the chat marks only the reader's own copy as seen; the sender's copy keeps
        // "false".
        assertEquals("true", value("messages/" + sara + "/" + omar + "/" + key + "/seen"));
        assertEquals("false", value("messages/" + omar + "/" + sara + "/" + key + "/seen"));

        // Her reply reaches Omar's open chat (which marks it seen there) and his unread count.
        type(saraChat, R.id.edtWriteMessage, "Hello Omar");
        click(saraChat, R.id.imgvSendMessage);
        assertEquals("Hello Omar", shown(saraChat, 1));
        // Omar's chat screen stayed open and shows the reply at position 1 without being reopened.
        assertEquals("Hello Omar", shown(omarChat, 1));
        assertEquals(1, number("count_notifi/" + omar + "/countmsg"));
        Map<?, ?> omarCopy = (Map<?, ?>) value("messages/" + omar + "/" + sara);
        // In Omar's copy, Sara's reply is seen because his chat is open, while his own "Hi Sara"
        // stays "false" because Sara's reading changed only her copy.
        for (Object message : omarCopy.values()) {
            Map<?, ?> m = (Map<?, ?>) message;
            assertEquals(sara.equals(m.get("from")) ? "true" : "false", m.get("seen"));
        }
    }
}
