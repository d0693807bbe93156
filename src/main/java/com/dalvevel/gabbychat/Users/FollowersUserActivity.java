/*
 * Lists the followers of the visited user, whose ID comes from UserProfileActivity's static field,
 * in a RecyclerView fed by a FirebaseUI adapter that shows each follower's username, full name and
 * photo. By default the list is ordered by "date" in a reversed layout stacked from the end, so
 * the highest date is shown at the top. Text in the search box swaps in a username-prefix query
 * with a normal layout, and clearing the box restores the date query. Every query change builds a
 * new adapter through firebaseAdapter, which cleans up the previous one. onStart also reads the
 * follower count once and shows the search button when there are 10 or more, while onResume and
 * onPause set and clear the app and online state.
 */
package com.dalvevel.gabbychat.Users;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Models.Followers;
import com.dalvevel.gabbychat.R;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class FollowersUserActivity extends AppCompatActivity {

    private ImageView imgvBackFollowers, imgvSerachFollowers;
    private TextView tvnbFollowersAct;
    private RecyclerView rcvFollowers;
    private LinearLayoutManager mLayoutManager;
    private EditText edtSearchbyUsername;
    private LinearLayout lySearchPeople;
    /**
     * Tracks whether the search bar is open; the search icon flips it.
     */
    private boolean isLayoutSearchOpen = false;
    //database
    private DatabaseReference dbLikes, profileUserdatabseRef,databaseNotificationApp;
    private FirebaseUser user;
    private String userID;
    /**
     * The query behind the current adapter: the date order, or the username prefix while search
     * text is present.
     */
    private Query dbFollowers;
    //class
    private dbClassFirebase dbfc;
    /**
     * The only adapter in use; firebaseAdapter and onStop call cleanup() on it.
     */
    private FirebaseRecyclerAdapter<Followers, FollowersUserViewHolder> firebaseRecyclerAdapte;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_followers_user);

        // widgets() must come first, because onClickEvent attaches listeners to the image views it
        // looks up.
        widgets();
        onClickEvent();

        edtSearchbyUsername = (EditText) findViewById(R.id.edtSearchbyUsername);
        edtSearchbyUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // afterTextChanged runs after every edit, so each keystroke builds a new query and
                // a new adapter.
                if (!s.toString().isEmpty()) {
                    // Results come in ascending username order and are shown top-down.
                    mLayoutManager.setReverseLayout(false);
                    mLayoutManager.setStackFromEnd(false);
                    searchFollowers();
                } else {
                    // Emptying the box brings back the reversed, newest-first date list that
                    // onStart sets up.
                    mLayoutManager.setReverseLayout(true);
                    mLayoutManager.setStackFromEnd(true);

                    dbFollowers = dbfc.getDbrefFollowers().child(UserProfileActivity.user_id_visit).orderByChild("date");
                    firebaseAdapter(dbFollowers);

                }
            }
        });
    }

    private void searchFollowers() {


        // startAt and endAt bound a prefix match: the followers whose username starts with the
        // typed text.
        dbFollowers = dbfc.getDbrefFollowers().child(UserProfileActivity.user_id_visit).orderByChild("username").
                startAt(edtSearchbyUsername.getText().toString()).endAt(edtSearchbyUsername.getText().toString() + "\uf8ff");

        firebaseAdapter(dbFollowers);


    }

    private void widgets() {
        dbLikes = FirebaseDatabase.getInstance().getReference().child("likes");
        databaseNotificationApp = FirebaseDatabase.getInstance().getReference().child("Notifications_app");
        user = FirebaseAuth.getInstance().getCurrentUser();
        // Needs a signed-in user, since getUid() is called on the result without a null check.
        userID = String.valueOf(user.getUid());
        profileUserdatabseRef = FirebaseDatabase.getInstance().
                getReference().child(getString(R.string.dbName_profileUser));

        imgvBackFollowers = (ImageView) findViewById(R.id.imgvBackFollowers);
        dbfc = new dbClassFirebase();

        imgvSerachFollowers = (ImageView) findViewById(R.id.imgvSerachFollowers);
        lySearchPeople = (LinearLayout) findViewById(R.id.lySearchPeople);
        tvnbFollowersAct = (TextView) findViewById(R.id.tvnbFollowersAct);
        rcvFollowers = (RecyclerView) findViewById(R.id.rcvFollowers);
        // Item changes do not alter the RecyclerView's own size, so a layout pass can be skipped
        // when the list changes.
        rcvFollowers.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        // Reversed and stacked from the end, the last child in date order is drawn at the top.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        rcvFollowers.setLayoutManager(mLayoutManager);

    }

    /**
     * Builds an adapter over the given query, after stopping the one it replaces, and sets it on
     * the RecyclerView.
     */
    private void firebaseAdapter(Query dbref) {
        // the adapter it replaces stops listening
        if (firebaseRecyclerAdapte != null) firebaseRecyclerAdapte.cleanup();
        firebaseRecyclerAdapte = new FirebaseRecyclerAdapter<Followers, FollowersUserViewHolder>(Followers.class,
                R.layout.layout_users_followers_user,
                FollowersUserViewHolder.class,
                dbref
        ) {
            @Override
            protected void populateViewHolder(FollowersUserViewHolder viewHolder, Followers model, int position) {

                // Each child key under the visited user's followers node is a follower's user ID,
                // and it is used to look up their user and profile records.
                final String followersUserID = getRef(position).getKey();


                // Two independent one-time reads fill each row: the username from the users node,
                // and the names and photo from the profile node.
                dbfc.getDbRefUSers().child(followersUserID).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        String username = String.valueOf(snapshot.child("username").getValue());
                        viewHolder.setUsername(username);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

                dbfc.getDbrefProfile().child(followersUserID).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        String photoProfile = String.valueOf(snapshot.child("photoProfile").getValue());
                        String sexUser = String.valueOf(snapshot.child("sex").getValue());
                        String setFirstname = String.valueOf(snapshot.child("firstName").getValue());
                        String setLastName = String.valueOf(snapshot.child("lastName").getValue());
                        // A missing name field shows as "null", e.g. "null Smith".
                        viewHolder.setfullNameLikeYou(setFirstname + " " + setLastName);

                        viewHolder.setUserImage(photoProfile, getApplicationContext(), sexUser);

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });


            }
        };
        rcvFollowers.setAdapter(firebaseRecyclerAdapte);

    }

    private void onClickEvent() {
        imgvBackFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imgvSerachFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap toggles the search bar between shown and gone.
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

        // Marks the app and user as active while this screen is at the front. onPause reverses
        // this in the opposite order.
        AppState.setAppStateStart(dbfc);
        OnlineUser.setUserOnlineTrue(dbfc);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The adapter from the last visit was cleaned up in onStop, so each start builds a fresh
        // date-ordered one.
        dbFollowers = dbfc.getDbrefFollowers().child(UserProfileActivity.user_id_visit).orderByChild("date");
        firebaseAdapter(dbFollowers);
        ValueEventListener profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The follower count is read as the text of the profile's "followers" child and
                // parsed as a long.
                long getNumberFollowers =
                        Long.parseLong(snapshot.child("followers").getValue().toString());

                tvnbFollowersAct.setText(String.valueOf(getNumberFollowers));
                //open layout to search user
                if (getNumberFollowers >= 10) {
                    imgvSerachFollowers.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        // Read once per start, so the count shown does not change while the screen stays open.
        dbfc.getDbrefProfile().child(UserProfileActivity.user_id_visit).
                addListenerForSingleValueEvent(profileListener);

        dbfc.getDbrefFollowers().keepSynced(true);
        dbfc.getDbRefUSers().keepSynced(true);
        dbfc.getDbrefProfile().keepSynced(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Undoes onResume in reverse order: first the online flag, then the app state.
        OnlineUser.setUserOnlinePause(dbfc);
        AppState.setAppStatePause(dbfc);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the current adapter from listening while the activity is not visible.
        firebaseRecyclerAdapte.cleanup();
    }

    //cLass view Holder

    public static class FollowersUserViewHolder extends RecyclerView.ViewHolder {
        /**
         * The row's views are looked up again inside each setter rather than cached in the
         * constructor.
         */
        private TextView username, tvfullName, datetimeAgo;
        View mView;

        /**
         * FirebaseUI creates holders from the class it is given, which needs a public constructor
         * that takes the item View.
         */
        public FollowersUserViewHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;

        }

        public void setUsername(String uname) {
            username = (TextView) mView.findViewById(R.id.tvUsernameLikesAct);
            username.setText(uname);
        }

        public void setfullNameLikeYou(String fullNameLikes) {
            tvfullName = (TextView) mView.findViewById(R.id.tvFullnameLikesAct);
            tvfullName.setText(fullNameLikes);
        }

        /**
         * Only "Woman" and "Man" are handled: a photo of "none" loads the matching default
         * picture, and any other value loads as a URL; any other sex, such as "null" from a
         * missing field, leaves the image as it was.
         */
        public void setUserImage(String userImagePhoto, Context ctx, String sex) {
            CircleImageView imgv_userPhotoProfile = (CircleImageView) mView.findViewById(R.id.imgProfileUsernameLikesAct);
            if (sex.equals("Woman") && userImagePhoto.equals("none")) {
                Picasso.get().load(R.mipmap.woman_defaultphoto).into(imgv_userPhotoProfile);
            } else if (sex.equals("Man") && userImagePhoto.equals("none")) {
                Picasso.get().load(R.mipmap.man_defaultphoto).into(imgv_userPhotoProfile);
            } else if (sex.equals("Man") && !userImagePhoto.equals("none")) {
                Picasso.get().load(userImagePhoto).into(imgv_userPhotoProfile);
            } else if (sex.equals("Woman") && !userImagePhoto.equals("none")) {
                Picasso.get().load(userImagePhoto).into(imgv_userPhotoProfile);
            }


        }


    }
}
