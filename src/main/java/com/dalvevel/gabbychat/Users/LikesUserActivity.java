/*
 * Shows the users listed as fans under the visited profile's likes node, with the profile id taken
 * from UserProfileActivity.user_id_visit. onStart queries those fans by date and installs a
 * FirebaseRecyclerAdapter through firebaseAdapter. Each bound row looks up its key in the users
 * and profile nodes to fill in the username, full name and photo. The search field switches the
 * query to a username prefix match while text is present, and back to the date order once it is
 * empty. Lifecycle callbacks toggle the online and app-state flags and clean up the adapter on
 * stop.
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

public class LikesUserActivity extends AppCompatActivity {
    //Widgets
    private ImageView imgvBackLikes;
    private ImageView imgvSerachLikes;
    private TextView tvnbLikesAct;

    private LinearLayoutManager mLayoutManager;
    private RecyclerView rcvLikesUser;
    /**
     * Holds whichever fans query is currently shown; firebaseAdapter receives it each time it
     * changes.
     */
    private Query dblikes;
    /**
     * The one adapter in use; each replacement cleans up its predecessor first, so listeners do
     * not pile up.
     */
    private FirebaseRecyclerAdapter<Followers, LikesUserViewHolder> firebaseRecyclerAdapte;
    private LinearLayout lynoLikes, lySearchPeople;
    private EditText edtSearchbyUsername;
    //Class
    private dbClassFirebase dbfc;
    //Firebase
    private DatabaseReference databaseNotificationApp, profileUserdatabseRef;
    private FirebaseUser user;
    private String userID;
    /**
     * Tracks whether the search panel is shown; only the search icon's click listener changes it.
     */
    private Boolean isLayoutSearchOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_likes_user);

        // Order matters: widgets creates dbfc, mLayoutManager and the views that onClickEvent and
        // the text watcher rely on.
        widgets();
        onClickEvent();

        edtSearchbyUsername = findViewById(R.id.edtSearchbyUsername);
        edtSearchbyUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // A non-empty field shows prefix matches top-down. Emptying it reverts to the
                // reversed date layout and the start query.
                if (!s.toString().isEmpty()) {
                    mLayoutManager.setReverseLayout(false);
                    mLayoutManager.setStackFromEnd(false);
                    searchLikes();
                } else {
                    mLayoutManager.setReverseLayout(true);
                    mLayoutManager.setStackFromEnd(true);
                    // Identical to the query built in onStart, so an emptied search field shows
                    // the same list as on entry.
                    dblikes = dbfc.getDbrefLikes().child(UserProfileActivity.user_id_visit).child("fans").orderByChild("date");
                    firebaseAdapter(dblikes);
                }


            }
        });


    }

    /**
     * Only reached with non-empty text; the text is read again from the field here, not taken from
     * the watcher.
     */
    private void searchLikes() {
        // startAt and endAt bound a prefix match: only the usernames that start with the typed
        // text are listed.
        dblikes = dbfc.getDbrefLikes().child(UserProfileActivity.user_id_visit).child("fans").orderByChild("username").startAt(edtSearchbyUsername.getText().toString()).endAt(edtSearchbyUsername.getText().toString() + "\uf8ff");
        firebaseAdapter(dblikes);
    }

    /**
     * Calls getUid directly on getCurrentUser, so this activity requires a signed-in user.
     */
    private void widgets() {
        databaseNotificationApp = FirebaseDatabase.getInstance().getReference().child("Notifications_app");
        //Firebase
        user = FirebaseAuth.getInstance().getCurrentUser();
        userID = String.valueOf(user.getUid());
        profileUserdatabseRef = FirebaseDatabase.getInstance().getReference().child(getString(R.string.dbName_profileUser));
        //Widgets
        imgvBackLikes = findViewById(R.id.imgvBackLikes);
        lySearchPeople = findViewById(R.id.lySearchPeople);
        imgvSerachLikes = findViewById(R.id.imgvSerachLikes);
        tvnbLikesAct = findViewById(R.id.tvnbLikesAct);
        //Class
        dbfc = new dbClassFirebase();
        lynoLikes = findViewById(R.id.lyNoLikes);
        rcvLikesUser = findViewById(R.id.rcvLikesUser);
        rcvLikesUser.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        // Reverse layout with stack-from-end puts the query's last child at the top, so the fan
        // with the greatest date value appears first.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        rcvLikesUser.setLayoutManager(mLayoutManager);
    }

    private void firebaseAdapter(Query dblikes) {
        // the adapter it replaces stops listening
        if (firebaseRecyclerAdapte != null) firebaseRecyclerAdapte.cleanup();
        // The likesUser model parameter is not used to fill the row; each field comes from its own
        // single-value read.
        firebaseRecyclerAdapte = new FirebaseRecyclerAdapter<Followers, LikesUserViewHolder>(Followers.class, R.layout.layout_users_likes_user, LikesUserViewHolder.class, dblikes) {
            @Override
            protected void populateViewHolder(final LikesUserViewHolder viewHolder, Followers likesUser, int position) {
                // This child's key is the fan's user id, used to find both the username and the
                // profile entry.
                String keyPid = getRef(position).getKey();
                // Read once per bind, so later username changes are not shown until the row is
                // bound again. The empty onCancelled leaves the row as it was.
                dbfc.getDbRefUSers().child(keyPid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // A missing username child becomes the text "null" through String.valueOf.
                        String username = String.valueOf(dataSnapshot.child("username").getValue());
                        viewHolder.setUsername(username);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
                dbfc.getDbrefProfile().child(keyPid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        String photoProfile = String.valueOf(dataSnapshot.child("photoProfile").getValue());
                        String sex = String.valueOf(dataSnapshot.child("sex").getValue());
                        String firstName = String.valueOf(dataSnapshot.child("firstName").getValue());
                        String lastName = String.valueOf(dataSnapshot.child("lastName").getValue());
                        // Joined with a space: "Ana" and "Ruiz" become "Ana Ruiz"; absent fields
                        // show as "null".
                        viewHolder.setfullNameLikeYou(firstName + " " + lastName);
                        viewHolder.setUserImage(photoProfile, getApplicationContext(), sex);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
        };
        // Replaces the previous adapter on the list, so the old query's rows disappear.
        rcvLikesUser.setAdapter(firebaseRecyclerAdapte);
    }

    private void onClickEvent() {
        imgvBackLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Shows or hides the search panel. Closing it leaves any typed text and the filtered list
        // unchanged.
        imgvSerachLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        AppState.setAppStateStart(dbfc);
        OnlineUser.setUserOnlineTrue(dbfc);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-created on each start to pair with the cleanup in onStop.
        dblikes = dbfc.getDbrefLikes().child(UserProfileActivity.user_id_visit).child("fans").orderByChild("date");
        firebaseAdapter(dblikes);
        dbfc.getDbrefProfile().child(UserProfileActivity.user_id_visit).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The likes count must be present and parse as a long; a null child value throws
                // on toString.
                long nbLikes = Long.parseLong(dataSnapshot.child("likes").getValue().toString());
                tvnbLikesAct.setText(String.valueOf(nbLikes));
                // The search icon is shown from 10 on, and it is not hidden again on a later
                // start.
                if (nbLikes >= 10) {
                    imgvSerachLikes.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // Keeps the likes, users and profile nodes synced locally to back the per-row single
        // reads.
        dbfc.getDbrefLikes().keepSynced(true);
        dbfc.getDbRefUSers().keepSynced(true);
        dbfc.getDbrefProfile().keepSynced(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reverses the online and app-state flags set in onResume.
        OnlineUser.setUserOnlinePause(dbfc);
        AppState.setAppStatePause(dbfc);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaches the current adapter's listeners until the next onStart builds another.
        firebaseRecyclerAdapte.cleanup();
    }


    /**
     * Each setter finds its view on every call and stores it in a field that no other call reads.
     */
    public static class LikesUserViewHolder extends RecyclerView.ViewHolder {

        View mView;
        private TextView username, tvfullName, datetimeAgo;

        public LikesUserViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }


        public void setUsername(String uname) {
            username = (TextView) mView.findViewById(R.id.tvUsernameLikesAct);
            username.setText(uname);
        }

        public void setfullNameLikeYou(String fullName) {
            tvfullName = mView.findViewById(R.id.tvFullnameLikesAct);
            tvfullName.setText(fullName);
        }


        /**
         * Only "Man" and "Woman" are handled; any other value leaves the recycled image untouched.
         */
        public void setUserImage(String photoProfile, Context ctx, String sex) {
            CircleImageView image = (CircleImageView) mView.findViewById(R.id.imgProfileUsernameLikesAct);
            // "none" marks a profile without an uploaded photo, which gets the bundled default for
            // that sex. Any other value is passed to Picasso to load.
            if (sex.equals("Woman") && photoProfile.equals("none")) {
                Picasso.get().load(R.mipmap.woman_defaultphoto).into(image);
            } else if (sex.equals("Man") && photoProfile.equals("none")) {
                Picasso.get().load(R.mipmap.man_defaultphoto).into(image);
            } else if (sex.equals("Man") && !photoProfile.equals("none")) {
                Picasso.get().load(photoProfile).into(image);
            } else if (sex.equals("Woman") && !photoProfile.equals("none")) {
                Picasso.get().load(photoProfile).into(image);
            }

        }
    }

}
