/*
 * Lists the signed-in user's conversations from the chat/<current user id> node, one row per
 * child, and fills each row by reading other nodes keyed by the other user's id. Binding a row
 * starts one-shot reads of the row's TimeAgo, users/<id>/username, profile_user/<id> for photo and
 * sex, and the newest entry under messages/<current id>/<id> for the preview. onCreateView must
 * run widgets() before firebaseRecyclerview(), because the query and lookups use references set
 * there. onStart attaches the empty-state listener, rebuilds the adapter and resets the unread
 * counter, and onStop detaches both. Tapping a row opens the chat, tapping the avatar or name
 * opens the profile, and a long press offers to delete the conversation.
 */
package com.dalvevel.gabbychat.Home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.Chat.ChatActivity;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Models.Messaging;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.UserProfileActivity;
import com.dalvevel.gabbychat.Utils.DialogUtils;
import com.dalvevel.gabbychat.Utils.GetTimeAgo;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Random;

public class MessagesFragment extends Fragment {

    /**
     * Root of the inflated layout; widgets() looks up every view through it, so it must be set
     * before widgets() runs.
     */
    View view;

    private RecyclerView rcvUsersMessages;
    /**
     * messagingdatabseRef points at chat/<current user id>, whose child keys are the other users'
     * ids; dbrefMSG points at the messages root, read as messages/<current id>/<other id>.
     */
    private DatabaseReference dbrefMSG, messagingdatabseRef,
            profileUserdatabseRef, userdatabseRef;
    private LinearLayoutManager mLayoutManager;
    /**
     * Holds whichever adapter was built last, so onStop and the next rebuild can call cleanup() on
     * that same instance.
     */
    private FirebaseRecyclerAdapter<Messaging, messagingViewHolder>messagingRecyclerAdapte;
    private LinearLayout lyvidemessenger;
    private FirebaseAuth mAuth;
    private String current_user_id;
    private TextView tvGotoChatting;
    private dbClassFirebase classFirebase;
    private View mViewInflate;
    private Button btnAddPhoto, btnCancel, btndeletechat;
    private int counter = 0;
    private Random r;
    private int valueFive;
    private int cpt = 0;
    /**
     * Kept so onStop can remove exactly the listener that onStart attached.
     */
    private ValueEventListener chatExistListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_messages, container, false);

        widgets();
        firebaseRecyclerview();

        return view;
    }

    private void widgets() {
        classFirebase = new dbClassFirebase();
        rcvUsersMessages = view.findViewById(R.id.rcvUsersMessages);
        rcvUsersMessages.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());

        // The query sorts TimeAgo in ascending order and the reversed layout shows the last item
        // at the top, so TimeAgo values 100, 200 and 300 are shown as 300, 200, 100.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        rcvUsersMessages.setLayoutManager(mLayoutManager);

        lyvidemessenger = view.findViewById(R.id.lyvidemessenger);
        tvGotoChatting = view.findViewById(R.id.tvGotochatting);

        mAuth = FirebaseAuth.getInstance();
        // Requires a signed-in user: the uid read here keys the chat and messages paths below and
        // the delete paths later.
        current_user_id = mAuth.getCurrentUser().getUid();

        profileUserdatabseRef = FirebaseDatabase.getInstance().getReference().child("profile_user");
        userdatabseRef = FirebaseDatabase.getInstance().getReference().child("users");
        // Each child of this node is one conversation, keyed by the other user's id.
        messagingdatabseRef = FirebaseDatabase.getInstance().getReference()
                .child("chat").child(current_user_id);
        dbrefMSG = FirebaseDatabase.getInstance().getReference().child("messages");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Attached on every onStart and removed in onStop, so each start/stop pair adds and
        // removes exactly one listener.
        getDAtabasechatExist();

        // The adapter is built here as well as in onCreateView, so every onStart replaces it with
        // a new one over the same query (the old one is cleaned up first).
        firebaseRecyclerview();

        onClick();

        // Sets countmsg under the current user's entry to 0 each time the list comes to the front.
        classFirebase.dbrefCountRef().child(classFirebase.getUserID()).child("countmsg").setValue(0);

        // keepSynced keeps the local copies of these nodes up to date even while no listener is
        // attached, so the one-shot reads made while binding rows can be answered from current
        // local data.
        messagingdatabseRef.keepSynced(true);
        dbrefMSG.keepSynced(true);
        classFirebase.dbrefCountRef().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);
        classFirebase.getDbRefUSers().keepSynced(true);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Both calls undo what onStart attached: the empty-state listener and the adapter's query
        // listener.
        messagingdatabseRef.removeEventListener(chatExistListener);
        messagingRecyclerAdapte.cleanup();
    }

    private void onClick() {

        // Replaces the content of the activity's frameLayout with a MatchFragment; the transaction
        // is not added to the back stack, so Back does not return to this list.
        tvGotoChatting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MatchFragment matchFragment = new MatchFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frameLayout, matchFragment);
                transaction.commit();
            }
        });
    }

    private void getDAtabasechatExist() {

        // The empty-state layout is shown only while chat/<current user id> has no children; the
        // listener stays attached until onStop, so it also reappears when the last conversation
        // is deleted.
        chatExistListener = messagingdatabseRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // exists() is false when chat/<current id> is missing or has no children.
                if (dataSnapshot.exists()) {
                    lyvidemessenger.setVisibility(View.GONE);
                }else {
                    lyvidemessenger.setVisibility(View.VISIBLE);
                }

            }

            // On a cancelled read the empty-state layout keeps its current visibility.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void firebaseRecyclerview() {

        // This adapter constructor takes the model class, the row layout, the holder class and the
        // query, and calls populateViewHolder to bind each row.
        Class messageClass = Messaging.class;
        Class viewHolderClass = messagingViewHolder.class;
        // Firebase orders children that have no TimeAgo before all others, so with the reversed
        // layout those rows end up at the bottom.
        Query query = messagingdatabseRef.orderByChild("TimeAgo");

        // The old adapter is cleaned up before it is replaced; otherwise its query listener would
        // stay attached next to the new one's.
        if (messagingRecyclerAdapte != null) {
            messagingRecyclerAdapte.cleanup();
        }
        messagingRecyclerAdapte = new FirebaseRecyclerAdapter<Messaging, messagingViewHolder>(

                messageClass, R.layout.layout_user_messages,
                viewHolderClass, query) {

            @Override
            protected void populateViewHolder(final messagingViewHolder
                                                      messagingViewHolder,

                                              Messaging messaging,

                                              int i) {

                // The key of the bound child is the other user's id, which every lookup below and
                // every click target uses.
                final String user_idmsg = getRef(i).getKey();

                getLastMessage(user_idmsg,messagingViewHolder);

                onClickItem(messagingViewHolder, user_idmsg);

                // These values are read once per bind; the adapter binds the row again when its
                // conversation changes (a new message writes its TimeAgo).
                messagingdatabseRef.child(user_idmsg).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        try {
                            // A missing TimeAgo becomes the text "null", which parseLong rejects;
                            // the catch then leaves the time text as it was. For example, a stored
                            // value of 1700000000000 parses and is handed to GetTimeAgo with the
                            // context.
                            String leTimeAgo = String.valueOf(dataSnapshot.child("TimeAgo").getValue());
                            long returnedTimeLong = Long.parseLong(leTimeAgo);

                            String lastTimeSent = GetTimeAgo.getTimeAgo(returnedTimeLong, getContext());
                            messagingViewHolder.setTimeLastMsg(lastTimeSent);
                        }catch (Exception e){

                        }


                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });


                userdatabseRef.child(user_idmsg).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        // String.valueOf turns a missing username into the text "null", which is
                        // then shown as is.
                        String username = String.valueOf(dataSnapshot.child("username").getValue());
                        messagingViewHolder.setusername(username);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

                profileUserdatabseRef.child(user_idmsg).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        // Both values go through String.valueOf, so a missing sex arrives as
                        // "null" and matches neither branch in setUserImage.
                        String thumb_image = String.valueOf(dataSnapshot
                                .child("thumbPhotoProfile").getValue());
                        String sex = String.valueOf(dataSnapshot
                                .child("sex").getValue());

                        messagingViewHolder.setUserImage(thumb_image,
                                getContext(), sex);


                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

            }
        };

        // Setting the new adapter replaces any adapter the list had before.
        rcvUsersMessages.setAdapter(messagingRecyclerAdapte);

    }

    private void setRandomPositionMatch(){
        this.counter = randomPositionMatch();
    }

    /**
     * nextInt(9999999) returns a value from 0 to 9999998, and counter is added to it; through
     * setRandomPositionMatch each call therefore adds a fresh draw to the previous total, for
     * example counter 5 and a draw of 10 give 15.
     */
    private int randomPositionMatch(){
        r = new Random();
        return r.nextInt(9999999 - 0) + 0 +counter;
    }

    private void getLastMessage(String user_idmsg, messagingViewHolder messagingViewHolder) {

        // Only the latest message of the conversation is shown as preview; it is read once per
        // bind, as the row is bound again when a new message changes the conversation's TimeAgo.
        final Query lastMessage = dbrefMSG.child(current_user_id).child(user_idmsg).limitToLast(1);
        lastMessage.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String nextKey) {
                // Removing the listener in its first callback turns it into a single read of the
                // newest message; if the conversation has no messages, this never fires and the
                // preview keeps what it showed before.
                lastMessage.removeEventListener(this);

                String lastMsg = String.valueOf(snapshot.child("message").getValue());
                String msgType = String.valueOf(snapshot.child("type").getValue());

                String from = String.valueOf(snapshot.child("from").getValue());
                String seen = String.valueOf(snapshot.child("seen").getValue());
                // The new-message marker shows only when the last message came from the other user
                // and seen is the text "false"; a missing seen becomes "null" and hides it.
                if (from.equals(user_idmsg) && seen.equals("false")){
                    messagingViewHolder.imgvNewMsg.setVisibility(View.VISIBLE);
                }else {
                    messagingViewHolder.imgvNewMsg.setVisibility(View.GONE);
                }

                // Every branch hides all the other preview layouts and shows one, because a
                // recycled holder may still carry the visibility set for a previous row.
                if (msgType.equals("video")){
                    messagingViewHolder.tvlastmsg.setVisibility(View.GONE);
                    messagingViewHolder.lyphoto.setVisibility(View.GONE);
                    messagingViewHolder.lyAudio.setVisibility(View.GONE);
                    messagingViewHolder.lyFileAudioLastMsg.setVisibility(View.GONE);
                    messagingViewHolder.lyVideoLastMsg.setVisibility(View.VISIBLE);
                }else if (msgType.equals("file_audio")){
                    messagingViewHolder.tvlastmsg.setVisibility(View.GONE);
                    messagingViewHolder.lyphoto.setVisibility(View.GONE);
                    messagingViewHolder.lyAudio.setVisibility(View.GONE);
                    messagingViewHolder.lyVideoLastMsg.setVisibility(View.GONE);
                    messagingViewHolder.lyFileAudioLastMsg.setVisibility(View.VISIBLE);
                }else if (msgType.equals("Emoji")){
                    messagingViewHolder.tvlastmsg.setVisibility(View.VISIBLE);
                    messagingViewHolder.lyAudio.setVisibility(View.GONE);
                    messagingViewHolder.lyphoto.setVisibility(View.GONE);
                    messagingViewHolder.lyVideoLastMsg.setVisibility(View.GONE);
                    messagingViewHolder.lyFileAudioLastMsg.setVisibility(View.GONE);
                    try {
                        // getActivity() is null once the fragment is detached, and the catch then
                        // skips setting the text.
                        messagingViewHolder.setLastMsg(getActivity().getResources().getString(R.string.last_msg_emoji));
                    }catch (Exception ex){

                    }
                }else if (msgType.equals("image")){
                    messagingViewHolder.tvlastmsg.setVisibility(View.GONE);
                    messagingViewHolder.lyAudio.setVisibility(View.GONE);
                    messagingViewHolder.lyVideoLastMsg.setVisibility(View.GONE);
                    messagingViewHolder.lyFileAudioLastMsg.setVisibility(View.GONE);
                    messagingViewHolder.lyphoto.setVisibility(View.VISIBLE);
                }else if (msgType.equals("audio")){
                    messagingViewHolder.tvlastmsg.setVisibility(View.GONE);
                    messagingViewHolder.lyphoto.setVisibility(View.GONE);
                    messagingViewHolder.lyVideoLastMsg.setVisibility(View.GONE);
                    messagingViewHolder.lyFileAudioLastMsg.setVisibility(View.GONE);
                    messagingViewHolder.lyAudio.setVisibility(View.VISIBLE);
                } else {
                    messagingViewHolder.lyAudio.setVisibility(View.GONE);
                    messagingViewHolder.lyphoto.setVisibility(View.GONE);
                    messagingViewHolder.lyVideoLastMsg.setVisibility(View.GONE);
                    messagingViewHolder.lyFileAudioLastMsg.setVisibility(View.GONE);
                    messagingViewHolder.tvlastmsg.setVisibility(View.VISIBLE);
                    messagingViewHolder.setLastMsg(lastMsg);
                }


            }

            // Only onChildAdded is used; the listener is gone before any later change could
            // arrive.
            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String nextKey) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String nextKey) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    private void customDialogDeletChat(String clickuserid) {
        // No parent is passed because the dialog takes the inflated view as its content.
        mViewInflate = getLayoutInflater().inflate(R.layout.custom_dialog_deletechat,null);

        btnCancel = mViewInflate.findViewById(R.id.btnCancel);
        btndeletechat = mViewInflate.findViewById(R.id.btndeletechat);

        // DialogUtils.CustomAlertDialog returns a builder for the inflated view, and create()
        // turns it into the dialog shown here.
        final AlertDialog alertDialog = DialogUtils.CustomAlertDialog(mViewInflate,getActivity()).create();
        // A transparent window background leaves only the inflated layout's own drawing visible.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // With cancelable off, Back or a tap outside does not close the dialog; only its two
        // buttons do.
        alertDialog.setCancelable(false);
        alertDialog.show();

        btndeletechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the chat entry takes the row off the list and can bring back the empty
                // state through the chat listener. Only paths under the current user's id are
                // deleted. onComplete runs whether the message removal succeeded or failed, and
                // the dialog is dismissed in both cases.
                messagingdatabseRef.child(clickuserid).removeValue();
                dbrefMSG.child(current_user_id).child(clickuserid).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        try {
                            // The try skips the toast if the fragment has been detached by the
                            // time the removal completes.
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.all_msgs_deleted_secc), Toast.LENGTH_SHORT).show();
                        }catch (Exception ex){

                        }

                        alertDialog.dismiss();
                    }
                });
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    private void onClickItem(messagingViewHolder messagingViewHolder, final String user_idmsg) {

        // The listeners are set again on every bind, so a recycled holder always points at its
        // current row's user id.
        messagingViewHolder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                customDialogDeletChat(user_idmsg);

                // The long press is consumed, so the row's click does not open the chat too.
                return true;
            }
        });

        // The avatar, the name and the row all pass the other user's id as from_user_id; the first
        // two open the profile and the row opens the chat.
        messagingViewHolder.civUsersMessaging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                intent.putExtra("from_user_id", user_idmsg);
                startActivity(intent);
            }
        });

        messagingViewHolder.tvusername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                intent.putExtra("from_user_id", user_idmsg);
                startActivity(intent);
            }
        });

        messagingViewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("from_user_id", user_idmsg);
                startActivity(intent);
            }
        });
    }

    /**
     * The adapter creates holders from this class object, so it stays a public static class with a
     * public constructor that takes the row View.
     */
    public static class messagingViewHolder extends RecyclerView.ViewHolder{

        View mView;
        TextView tvusername, tvtimelastmsg, tvlastmsg;
        CircleImageView civUsersMessaging;
        ImageView imgvNewMsg;
        LinearLayout lyAudio, lyphoto, lyFileAudioLastMsg, lyVideoLastMsg;

        public messagingViewHolder(@NonNull View itemView) {
            super(itemView);

            mView = itemView;

            lyFileAudioLastMsg = mView.findViewById(R.id.lyFileAudioLastMsg);
            lyVideoLastMsg = mView.findViewById(R.id.lyVideoLastMsg);
            tvusername = mView.findViewById(R.id.tvUsernameMessaging);
            tvtimelastmsg = mView.findViewById(R.id.tvTimeLastMsg);
            imgvNewMsg = mView.findViewById(R.id.imgvNewMsg);
            tvlastmsg = mView.findViewById(R.id.tvLastMessages);
            lyAudio = mView.findViewById(R.id.lyAudioLastMsg);
            lyphoto = mView.findViewById(R.id.lyPhotoLastMsg);
            civUsersMessaging = mView.findViewById(R.id.imgProfileUsername);
        }


        public void setusername(String username) {
            tvusername.setText(username);
        }

        public void setTimeLastMsg(String time) {
            tvtimelastmsg.setText(time);
        }

        public void setLastMsg(String lastmsg) {
            tvlastmsg.setText(lastmsg);
        }

        /**
         * Only "Man" and "Woman" are handled, each with its own default picture; any other value
         * leaves the image view unchanged, possibly showing a recycled row's picture.
         */
        public void setUserImage(final String thumb_image, Context context, String sex) {

            if (sex.equals("Man")){

                // The value "none" marks a missing photo, which shows the default picture. The
                // photo is tried from Picasso's cache first (OFFLINE), then from the network, and
                // the placeholder shows until that load finishes.
                if (!thumb_image.equals("none")) {
                    Picasso.get().load(thumb_image).networkPolicy(NetworkPolicy.OFFLINE)
                            .placeholder(R.mipmap.man_defaultphoto).into(civUsersMessaging, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(Exception e) {
                                    // The retry runs without the offline policy, so Picasso may
                                    // fetch the photo from the network this time.
                                    Picasso.get().load(thumb_image)
                                            .placeholder(R.mipmap.man_defaultphoto).into(civUsersMessaging);
                                }
                            });
                } else {
                    civUsersMessaging.setImageResource(R.mipmap.man_defaultphoto);
                }

            }if (sex.equals("Woman")){

                if (!thumb_image.equals("none")){
                    Picasso.get().load(thumb_image).networkPolicy(NetworkPolicy.OFFLINE)
                            .placeholder(R.mipmap.woman_defaultphoto).into(civUsersMessaging, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(Exception e) {
                                    Picasso.get().load(thumb_image)
                                            .placeholder(R.mipmap.woman_defaultphoto).into(civUsersMessaging);
                                }
                            });
                } else {
                    civUsersMessaging.setImageResource(R.mipmap.woman_defaultphoto);
                }

            }

        }
    }
}
