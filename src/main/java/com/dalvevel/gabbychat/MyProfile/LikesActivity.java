/*
 * Lists the users who liked the signed-in user, read from their "fans" node under "likes" with the
 * newest first, and lets them search those fans by username prefix and like any of them back.
 * onStart and the search box each build a Query and hand it to firebaseAdapter, which replaces the
 * list's adapter and fills each row from three one-shot reads: the fan entry, the users record and
 * the profile record. A tap on a row's heart runs getMyLikers, which adds or removes the like on
 * both sides at once, the current user's "myLikes" and the other user's "fans", and then recounts
 * the other user's fans into their profile. The iliked flag and the current adapter are state
 * shared between these callbacks.
 */
package com.dalvevel.gabbychat.MyProfile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Models.Followers;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.UserProfileActivity;
import com.dalvevel.gabbychat.Utils.GetTimeAgo;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class LikesActivity extends AppCompatActivity {
    /**
     * This is null until the first firebaseAdapter call and is replaced whenever the query
     * changes.
     */
    private FirebaseRecyclerAdapter<Followers, LikesViewHolder> firebaseRecyclerAdapte;
    /**
     * This tracks whether the search bar is showing and is flipped by the search icon.
     */
    private boolean isLayoutSearchOpen = false;
    private LinearLayout lySearchPeople, lynoLikes;
    private ImageView imgvSerachLikes, imgvBackLikes;
    private TextView tvnbLikesAct;
    private LinearLayoutManager mLayoutManager;
    private EditText edtSearchbyUsername;
    private Query dbQueryLikes;
    private RecyclerView rclvSearchLikes;
    private DatabaseReference dbLikes, profileUserdatabseRef, databaseNotificationApp;
    private FirebaseUser user;
    private String userID;
    /**
     * These are two separate instances. dbfc drives the list queries and the online state;
     * classFirebase does the counter and username lookups.
     */
    private dbClassFirebase dbfc, classFirebase;
    /**
     * This is set on a heart tap and cleared in getMyLikers once the toggle is written, so only a
     * tap leads to a write.
     */
    private boolean iliked;
    private Intent sharePst;
    private TextView tvGotoSearchProfileGetLikes;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_likes);
        widgets();
        onClickEvent();
        onClickShareToGetLikes();
    }

    private void widgets() {
        classFirebase = new dbClassFirebase();
        lySearchPeople = findViewById(R.id.lySearchPeople);
        imgvSerachLikes = findViewById(R.id.imgvSerachLikes);
        tvnbLikesAct = findViewById(R.id.tvnbLikesAct);
        tvGotoSearchProfileGetLikes = findViewById(R.id.tvGotoSearchProfileGetLikes);
        dbLikes = FirebaseDatabase.getInstance().getReference().child("likes");
        databaseNotificationApp = FirebaseDatabase.getInstance().getReference().child("Notifications_app");
        user = FirebaseAuth.getInstance().getCurrentUser();
        // A signed-in user is required: getCurrentUser() returns null otherwise, and this line
        // then throws.
        userID = String.valueOf(user.getUid());
        profileUserdatabseRef = FirebaseDatabase.getInstance().getReference().child(getString(R.string.dbName_profileUser));
        imgvBackLikes = findViewById(R.id.imgvBackLikes);
        dbfc = new dbClassFirebase();
        lynoLikes = findViewById(R.id.lyNoLikes);
        rclvSearchLikes = findViewById(R.id.rcvLikes);
        rclvSearchLikes.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        // Fans come back in ascending "date" order, so a reversed layout puts the most recent fan
        // at the top.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        rclvSearchLikes.setLayoutManager(mLayoutManager);
        edtSearchbyUsername = (EditText) findViewById(R.id.edtSearchbyUsername);

        edtSearchbyUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any text runs the prefix search. An empty box brings back the date-ordered list
                // and restores the reversed layout that searchLikes turned off.
                if (!editable.toString().isEmpty()) {
                    searchLikes();
                } else {
                    mLayoutManager.setReverseLayout(true);
                    mLayoutManager.setStackFromEnd(true);
                    dbQueryLikes = dbfc.getDbrefLikes().child(dbfc.getUserID()).child("fans").orderByChild("date");
                    firebaseAdapter(dbQueryLikes);
                }
            }
        });

    }

    //ViewHolder like user
    public static class LikesViewHolder extends RecyclerView.ViewHolder {
        View mView;
        private ImageView imgvLike;
        private TextView tvfullName, username, datetimeAgo;

        /**
         * Only the heart is looked up here; the text and image views are found in each setter
         * call.
         */
        public LikesViewHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;

            imgvLike = mView.findViewById(R.id.imgvLikeLikesAct);

        }

        public void setUsername(String userName) {
            username = mView.findViewById(R.id.tvUsernameLikesAct);
            username.setText(userName);

        }

        public void setfullNameLikeYou(String fullName) {
            tvfullName = mView.findViewById(R.id.tvFullnameLikesAct);
            tvfullName.setText(fullName);
        }

        /**
         * The value "none" means the user has no photo, so a default picture for their sex is
         * shown instead. A sex other than "Woman" or "Man" matches no branch and leaves the image
         * as it is.
         */
        public void setUserImage(String photoProfile, Context context, String sex) {
            CircleImageView mImage = mView.findViewById(R.id.imgProfileUsernameLikesAct);
            if (sex.equals("Woman") && photoProfile.equals("none")) {
                Picasso.get().load(R.mipmap.woman_defaultphoto).into(mImage);
            } else if (sex.equals("Man") && photoProfile.equals("none")) {
                Picasso.get().load(R.mipmap.man_defaultphoto).into(mImage);
            } else if (sex.equals("Man") && !photoProfile.equals("none")) {
                Picasso.get().load(photoProfile).into(mImage);
            } else if (sex.equals("Woman") && !photoProfile.equals("none")) {
                Picasso.get().load(photoProfile).into(mImage);
            }
        }

        public void setdateTimeAgo(String currentTime) {
            datetimeAgo = mView.findViewById(R.id.tvTimeLikes);
            datetimeAgo.setText(currentTime);
        }
    }

    //Counter for Recyclerview
    public void incrementCounter(final String Ref_user) {
        // This runs as a transaction on count/<Ref_user>/count: an absent value becomes 1, and for
        // example 4 becomes 5. Firebase reruns doTransaction if the value changed on the server in
        // the meantime.
        classFirebase.dbrefCountRef().child(Ref_user).child("count").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                if (currentData.getValue() == null) {
                    currentData.setValue(1);
                } else {
                    // Firebase returns whole numbers as Long, which is why the cast works.
                    currentData.setValue((long) currentData.getValue() + 1);
                }

                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

            }
        });
    }

    /**
     * This wires the heart to toggle the like for this row's user. A tap on the rest of the row
     * opens that user's profile with the "from_user_id" extra.
     */
    private void onClickitem(LikesViewHolder likesViewHolder, String user_id_visit) {
        //on click imageView like
        likesViewHolder.imgvLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag allows a single toggle per tap: getMyLikers reads the likes once, and
                // its callback clears iliked.
                iliked = true;
                getMyLikers(likesViewHolder, user_id_visit);
            }
        });

        //All on click item row
        likesViewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent userProfile_intent = new Intent(LikesActivity.this, UserProfileActivity.class);
                userProfile_intent.putExtra("from_user_id", user_id_visit);
                startActivity(userProfile_intent);
            }
        });
    }

    private void searchLikes() {
        // Search results are listed top-down in the query's username order rather than reversed
        // like the date list.
        mLayoutManager.setReverseLayout(false);
        mLayoutManager.setStackFromEnd(false);
        // startAt and endAt on "username" bound a prefix match: every fan whose username begins
        // with the typed text is returned, e.g. "bo" returns "bob" but not "zed".
        dbQueryLikes = dbfc.getDbrefLikes().child(dbfc.getUserID()).child("fans").orderByChild("username").startAt(edtSearchbyUsername.getText().toString()).endAt(edtSearchbyUsername.getText().toString() + "\uf8ff");
        firebaseAdapter(dbQueryLikes);
    }

    /**
     * Builds a fresh adapter for each query and replaces the previous one on the RecyclerView,
     * which stops listening to its query first.
     */
    private void firebaseAdapter(Query mquery) {
        // Stops the old adapter from listening to its query before the new one takes the
        // RecyclerView.
        if (firebaseRecyclerAdapte != null) {
            firebaseRecyclerAdapte.cleanup();
        }
        // FirebaseRecyclerAdapter inflates layout_users_likes for each child of the query and
        // calls populateViewHolder every time a row is bound.
        firebaseRecyclerAdapte = new FirebaseRecyclerAdapter<Followers, LikesViewHolder>(Followers.class,
                R.layout.layout_users_likes,
                LikesViewHolder.class,
                mquery) {
            @Override
            protected void populateViewHolder(final LikesViewHolder viewHolder, final Followers model, int position) {
                // Fans are keyed by user ID, so the row's key is the ID of the user who liked.
                final String userIDvisited = getRef(position).getKey();
                //Intent to visited profile
                onClickitem(viewHolder, userIDvisited);
                //User who are already liked
                getLikesuserinLoadactivity(userIDvisited, viewHolder);
                //Date post time   ---> viewHolder
                dbfc.getDbrefLikes().child(dbfc.getUserID()).child("fans").child(userIDvisited).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        String datePost = String.valueOf(snapshot.child("date").getValue());
                        GetTimeAgo getTimeAgo = new GetTimeAgo();
                        // A fan entry is written field by field, so its date may not be there yet;
                        // the row is bound again when it arrives.
                        if (!snapshot.hasChild("date")) return;
                        // The date is the ServerValue.TIMESTAMP in milliseconds written by
                        // getMyLikers, turned into a relative time text by GetTimeAgo.
                        long lastTime = Long.parseLong(datePost);
                        String lastSeenTime = GetTimeAgo.getTimeAgo(lastTime, getApplicationContext());
                        viewHolder.setdateTimeAgo(lastSeenTime);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

                // The username shown comes from the user's users record, not the copy kept in the
                // fan entry.
                dbfc.getDbRefUSers().child(userIDvisited).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        String username = String.valueOf(snapshot.child("username").getValue());
                        viewHolder.setUsername(username);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });


                dbfc.getDbrefProfile().child(userIDvisited).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // String.valueOf turns a missing field into the text "null", so a profile
                        // without names shows "null null".
                        String photoProfile = String.valueOf(snapshot.child("photoProfile").getValue());
                        String sex = String.valueOf(snapshot.child("sex").getValue());
                        String firstName = String.valueOf(snapshot.child("firstName").getValue());
                        String LastName = String.valueOf(snapshot.child("lastName").getValue());
                        String fullName = firstName + " " + LastName;
                        viewHolder.setfullNameLikeYou(fullName);
                        viewHolder.setUserImage(photoProfile, getApplicationContext(), sex);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

                //Item user By setOnclickListener
                viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent userProfile_intent = new Intent(LikesActivity.this, UserProfileActivity.class);
                        userProfile_intent.putExtra("from_user_id", userIDvisited);
                        startActivity(userProfile_intent);
                    }
                });//End setOnclickListener to Item user
            }
        };

        rclvSearchLikes.setAdapter(firebaseRecyclerAdapte);

        //No likes
        if (ProfileActivity.NbLikes.equals("0")) {
            lynoLikes.setVisibility(View.VISIBLE);
        } else {
            lynoLikes.setVisibility(View.GONE);
        }
    }

    //Load users who are already liked in loadactivity
    private void getLikesuserinLoadactivity(final String USER_ID, LikesViewHolder likesViewHolder) {
        // Read once per bind: a tap on the heart sets the icon itself.
        dbLikes.child(userID).child("myLikes").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The heart is shown filled when the current user's myLikes already holds this
                // row's user.
                if (snapshot.hasChild(USER_ID)) {
                    likesViewHolder.imgvLike.setImageResource(R.mipmap.heart_match_like_true);
                } else {
                    likesViewHolder.imgvLike.setImageResource(R.mipmap.heart_match_like);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });

    }


    /**
     * Reads myLikes once and toggles the like. An existing like is removed from both sides;
     * otherwise both sides are written, usernames are copied, a notification entry is added and
     * the visited user's counter goes up. Either way, the visited user's fan count is recomputed
     * afterwards.
     */
    private void getMyLikers(final LikesViewHolder likesViewHolder, final String userIDVisited) {
        dbLikes.child(userID).child("myLikes").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Without a pending tap, nothing is written.
                if (iliked) {
                    if (snapshot.hasChild(userIDVisited)) {
                        // The like exists as two mirrored entries, so both are removed together to
                        // keep myLikes and fans in step.
                        dbLikes.child(userID).child("myLikes").child(userIDVisited).removeValue();
                        dbLikes.child(userIDVisited).child("fans").child(userID).removeValue();
                        likesViewHolder.imgvLike.setImageResource(R.mipmap.heart_match_like);
                        iliked = false;
                    } else {
                        // Each field is written on its own, so a reader can see a half-written
                        // entry, which is why rows skip an entry that has no date yet.
                        dbLikes.child(userID).child("myLikes").child(userIDVisited).child("state_like").setValue("ILiked");
                        dbLikes.child(userID).child("myLikes").child(userIDVisited).child("date").setValue(ServerValue.TIMESTAMP);
                        dbLikes.child(userIDVisited).child("fans").child(userID).child("state_like").setValue("isLiked");
                        dbLikes.child(userIDVisited).child("fans").child(userID).child("date").setValue(ServerValue.TIMESTAMP);
                        likesViewHolder.imgvLike.setImageResource(R.mipmap.heart_match_like_true);
                        //Post my username to who I like
                        classFirebase.getDbRefUSers().child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                // The liker's username is copied into the fan entry because
                                // searchLikes orders fans by "username".
                                String username = String.valueOf(snapshot.child("username").getValue());
                                dbLikes.child(userIDVisited).child("fans").child(userID).child("username").setValue(username);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
                        //Post username user visited
                        classFirebase.getDbRefUSers().child(userIDVisited).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                // The current user's myLikes entry gets the visited user's
                                // username in the same way.
                                String username = String.valueOf(snapshot.child("username").getValue());
                                dbLikes.child(userID).child("myLikes").child(userIDVisited).child("username").setValue(username);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
                        // The notification is stored under Notifications_app/likes/<liked
                        // user>/<liker> with a server timestamp.
                        databaseNotificationApp.child("likes").child(userIDVisited).child(userID).child("TimeAgoLiked").setValue(ServerValue.TIMESTAMP);
                        Toast.makeText(LikesActivity.this, R.string.like_back_secc, Toast.LENGTH_SHORT).show();
                        //increment counter with the user Count notification in RecyclerView
                        incrementCounter(userIDVisited);
                        iliked = false;
                    }
                    // The count is recomputed on both branches, so a like and an unlike each
                    // refresh the profile total.
                    countLikeUser(userIDVisited);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * Sets the visited user's profile "likes" to the number of their fans, read once after the
     * like or unlike is written.
     */
    private void countLikeUser(String user_id_visit) {
        dbLikes.child(user_id_visit).child("fans").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // For example, three fan entries are stored as "3". The value is kept as text,
                // which onStart reads back with Long.parseLong.
                long nbLikes = snapshot.getChildrenCount();
                profileUserdatabseRef.child(user_id_visit).child("likes").setValue(String.valueOf(nbLikes));

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // This finishes the activity directly, the same as the back icon.
        finish();
    }

    private void onClickEvent() {
        //Go to BackPressed
        imgvBackLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //Search layout on click imageView
        imgvSerachLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap shows or hides the search bar in turn.
                if (!isLayoutSearchOpen) {
                    isLayoutSearchOpen = true;
                    lySearchPeople.setVisibility(View.VISIBLE);
                } else {
                    isLayoutSearchOpen = false;
                    lySearchPeople.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Online State
        AppState.setAppStateStart(dbfc);
        OnlineUser.setUserOnlineTrue(dbfc);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The adapter is rebuilt on every onStart because onStop cleans it up.
        dbQueryLikes = dbfc.getDbrefLikes().child(dbfc.getUserID()).child("fans").orderByChild("date");
        firebaseAdapter(dbQueryLikes);
        //Counter numbers likes users
        dbfc.getDbrefProfile().child(dbfc.getUserID()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // This expects the profile's "likes" to hold a whole number as text. A missing
                // value makes getValue() null and this line throws.
                long NbLikesUser = Long.parseLong(snapshot.child("likes").getValue().toString());
                tvnbLikesAct.setText(String.valueOf(NbLikesUser));
                // The search icon is shown from 10 likes on.
                if (NbLikesUser >= 10) {
                    imgvSerachLikes.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // Keeps the users, profile and likes references cached and synced while the activity runs,
        // even without listeners.
        dbfc.getDbRefUSers().keepSynced(true);
        dbfc.getDbrefProfile().keepSynced(true);
        dbfc.getDbrefLikes().keepSynced(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        OnlineUser.setUserOnlinePause(dbfc);
        AppState.setAppStatePause(dbfc);

    }

    @Override
    protected void onStop() {
        // The adapter is released here so the list stops listening while the screen is not
        // visible.
        super.onStop();
        // onStart builds the list's adapter again.
        firebaseRecyclerAdapte.cleanup();
    }

    //Share post app to get likes
    public void onClickShareToGetLikes() {
        tvGotoSearchProfileGetLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //set content shar
                sharePst = new Intent(Intent.ACTION_SEND);
                // This is a plain text share, so any app that accepts text can receive it.
                sharePst.setType("text/plain");

                //get username, then url link app
                dbfc.getDbRefUSers().child(dbfc.getUserID()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        String userNamedb = String.valueOf(snapshot.child("username").getValue());
                        // The two reads are nested: the message needs the username first and then
                        // the "play_store" value from the app links node.
                        dbfc.getdbreflinksApp().addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                String App_url_play_store = String.valueOf(snapshot.child("play_store").getValue());
                                //Share the profile
                                String message_gabbychat = userNamedb + " " + getString(R.string.share_profile_text) + " " + App_url_play_store;
                                //share via messager
                                sharePst.putExtra(Intent.EXTRA_TEXT, message_gabbychat);
                                // The chooser opens only after both reads have returned.
                                startActivity(Intent.createChooser(sharePst, getString(R.string.share_with_your_friends)));
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

            }
        });
    }
}
