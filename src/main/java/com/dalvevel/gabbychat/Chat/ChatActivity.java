package com.dalvevel.gabbychat.Chat;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.R;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The conversation with the user whose id arrives as "from_user_id". Each side keeps its own copy
 * of the messages (messages/<owner>/<other>/<push key>) and its own conversation entry
 * (chat/<owner>/<other>/TimeAgo), which MessagesFragment lists.
 */
public class ChatActivity extends AppCompatActivity {

    // CallingActivity reads the other user's full name from here.
    public static TextView tvFullnameChat;
    private ImageView imgvBackChat, imgvCallChat, imgvSendMessage;
    private EditText edtWriteMessage;
    private RecyclerView rcvMessagesChat;
    private LinearLayoutManager mLayoutManager;
    private FirebaseRecyclerAdapter<ChatMessage, MessageViewHolder> messagesAdapter;
    private dbClassFirebase classFirebase;
    private DatabaseReference dbMessages, dbChat;
    private ChildEventListener seenListener;
    private String userID, user_id_chat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        user_id_chat = getIntent().getStringExtra("from_user_id");

        widgets();
        getFullnameUser();
        firebaseRecycler();
        onClickEvent();
    }

    private void widgets() {
        classFirebase = new dbClassFirebase();
        userID = classFirebase.getUserID();
        dbMessages = classFirebase.getDbref().child("messages");
        dbChat = classFirebase.getDbref().child("chat");

        tvFullnameChat = findViewById(R.id.tvFullnameChat);
        imgvBackChat = findViewById(R.id.imgvBackChat);
        imgvCallChat = findViewById(R.id.imgvCallChat);
        imgvSendMessage = findViewById(R.id.imgvSendMessage);
        edtWriteMessage = findViewById(R.id.edtWriteMessage);

        rcvMessagesChat = findViewById(R.id.rcvMessagesChat);
        mLayoutManager = new LinearLayoutManager(this);
        // Push keys sort by creation time, so the newest message is the last row, kept at the bottom.
        mLayoutManager.setStackFromEnd(true);
        rcvMessagesChat.setLayoutManager(mLayoutManager);
    }

    private void getFullnameUser() {
        classFirebase.getDbrefProfile().child(user_id_chat).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String firstName = String.valueOf(dataSnapshot.child("firstName").getValue());
                String lastName = String.valueOf(dataSnapshot.child("lastName").getValue());
                tvFullnameChat.setText(firstName + " " + lastName);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void firebaseRecycler() {
        messagesAdapter = new FirebaseRecyclerAdapter<ChatMessage, MessageViewHolder>(ChatMessage.class,
                R.layout.layout_message_chat, MessageViewHolder.class, dbMessages.child(userID).child(user_id_chat)) {
            @Override
            protected void populateViewHolder(MessageViewHolder viewHolder, ChatMessage model, int position) {
                viewHolder.setMessage(model.message, userID.equals(model.from));
            }
        };
        messagesAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                rcvMessagesChat.scrollToPosition(messagesAdapter.getItemCount() - 1);
            }
        });
        rcvMessagesChat.setAdapter(messagesAdapter);
    }

    private void onClickEvent() {
        imgvBackChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imgvSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        imgvCallChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVoiceCall();
            }
        });
    }

    private void sendMessage() {
        String text = edtWriteMessage.getText().toString();
        if (text.trim().isEmpty()) {
            return;
        }
        // Both copies share one push key, so they hold the same message in the same order.
        DatabaseReference myCopy = dbMessages.child(userID).child(user_id_chat).push();
        String pushKey = myCopy.getKey();

        Map<String, Object> message = new HashMap<>();
        message.put("message", text);
        message.put("type", "text");
        message.put("from", userID);
        message.put("seen", "false");

        myCopy.setValue(message);
        dbMessages.child(user_id_chat).child(userID).child(pushKey).setValue(message);
        dbChat.child(userID).child(user_id_chat).child("TimeAgo").setValue(ServerValue.TIMESTAMP);
        dbChat.child(user_id_chat).child(userID).child("TimeAgo").setValue(ServerValue.TIMESTAMP);
        incrementCountMsg();

        edtWriteMessage.setText("");
    }

    // The receiver's unread-message badge (HomeActivity) counts up; MessagesFragment resets it.
    private void incrementCountMsg() {
        classFirebase.dbrefCountRef().child(user_id_chat).child("countmsg").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    mutableData.setValue(1);
                } else {
                    mutableData.setValue(((Number) mutableData.getValue()).longValue() + 1);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

            }
        });
    }

    // Marks the other user's messages in my copy as read; MessagesFragment's new-message dot
    // looks for "false" there.
    private void markSeen(DataSnapshot snapshot) {
        String from = String.valueOf(snapshot.child("from").getValue());
        String seen = String.valueOf(snapshot.child("seen").getValue());
        if (from.equals(user_id_chat) && !seen.equals("true")) {
            dbMessages.child(userID).child(user_id_chat).child(snapshot.getKey()).child("seen").setValue("true");
        }
    }

    /**
     * A call is allowed when the other user's voice_call setting is "public", or when I am one of
     * their followers.
     */
    private void checkVoiceCall() {
        classFirebase.getDbrefSecurityProfile(user_id_chat).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String voiceCall = String.valueOf(dataSnapshot.child("voice_call").getValue());
                if (voiceCall.equals("public")) {
                    startCalling();
                } else {
                    checkisFollowerToCall();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void checkisFollowerToCall() {
        classFirebase.getDbrefFollowers().child(user_id_chat).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(userID)) {
                    startCalling();
                } else {
                    Toast.makeText(ChatActivity.this, R.string.toast_call_not_allowed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void startCalling() {
        Intent calling = new Intent(ChatActivity.this, CallingActivity.class);
        calling.putExtra("from_user_id", user_id_chat);
        startActivity(calling);
    }

    @Override
    protected void onResume() {
        super.onResume();
        OnlineUser.setUserOnlineTrue(classFirebase);
        AppState.setAppStateStart(classFirebase);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While the screen is shown, every message of the other user that arrives is marked seen.
        seenListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String s) {
                markSeen(snapshot);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String s) {
                markSeen(snapshot);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        dbMessages.child(userID).child(user_id_chat).addChildEventListener(seenListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        dbMessages.child(userID).child(user_id_chat).removeEventListener(seenListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        OnlineUser.setUserOnlinePause(classFirebase);
        AppState.setAppStatePause(classFirebase);
    }

    /**
     * One child of messages/<me>/<other>: {message, type, from, seen}; the list shows the text and
     * who sent it.
     */
    public static class ChatMessage {
        public String message, from;

        public ChatMessage() {
        }
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        View mView;
        TextView tvMessageChat;

        public MessageViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            tvMessageChat = mView.findViewById(R.id.tvMessageChat);
        }

        // My messages sit on the right in blue, the other user's on the left in grey.
        public void setMessage(String message, boolean mine) {
            tvMessageChat.setText(message);
            ((LinearLayout) mView).setGravity(mine ? Gravity.END : Gravity.START);
            tvMessageChat.setBackgroundColor(Color.parseColor(mine ? "#1E88E5" : "#ECEFF1"));
            tvMessageChat.setTextColor(Color.parseColor(mine ? "#FFFFFF" : "#212121"));
        }
    }
}
