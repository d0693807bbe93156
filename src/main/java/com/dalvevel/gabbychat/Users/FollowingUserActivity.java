/*
 * Lists the people who follow the user whose profile is being visited, whose id is read from
 * UserProfileActivity.user_id_visit. onStart builds a query on that user's following node ordered
 * by date and passes it to firebaseAdapter. Each row is keyed by a user id, and firebaseAdapter
 * fills it with one-shot reads from the users and profile nodes. Typing in the search field swaps
 * in a username prefix query, and clearing the field brings back the date query. Every swap goes
 * through firebaseAdapter, which cleans up the previous adapter so only the newest one listens.
 * onResume and onPause set and reset the online and app-state flags through the shared dbfc
 * helper.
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

public class FollowingUserActivity extends AppCompatActivity {
    //Widgets
    private ImageView imgvBackFollowing, imgvSerachFollowing;
    private TextView tvnbFollowingAct;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView rcvFollowing;
    /**
     * Current list query; it is replaced in onStart, by each non-empty search, and when the search
     * text is cleared.
     */
    private Query dbFollowing;
    /**
     * The single live adapter: firebaseAdapter cleans up the old one before assigning a new one,
     * and onStop cleans up whichever is current.
     */
    private FirebaseRecyclerAdapter<Followers, FollowingUserViewHolder> firebaseRecyclerAdapte;
    private LinearLayout lynoLikes, lySearchPeople;
    private EditText edtSearchbyUsername;
    //Class
    private dbClassFirebase dbfc;
    //Firebase
    private DatabaseReference databaseNotificationApp, profileUserdatabseRef, dbLikes;
    private FirebaseUser user;
    private String userID;
    /**
     * Mirrors whether lySearchPeople is visible; only the search icon's click flips it.
     */
    private boolean isLayoutSearchOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_following_user);

        // Must run before onClickEvent and before the watcher is added, because those use the
        // views, mLayoutManager and dbfc that widgets sets up.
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

                // Any typed text gives matches in plain top-down username order. An empty field
                // restores the reversed date layout used at start.
                if (!s.toString().isEmpty()) {
                    mLayoutManager.setReverseLayout(false);
                    mLayoutManager.setStackFromEnd(false);
                    searchFollowing();
                } else {
                    mLayoutManager.setReverseLayout(true);
                    mLayoutManager.setStackFromEnd(true);
                    // Same date-ordered query that onStart builds, so clearing the search restores
                    // the initial list.
                    dbFollowing = dbfc.getDbrefFollowing().child(UserProfileActivity.user_id_visit).orderByChild("date");
                    firebaseAdapter(dbFollowing);
                }

            }
        });

    }

    /**
     * Reads the field text at call time; the watcher calls this only when that text is non-empty.
     */
    private void searchFollowing() {
        // startAt and endAt bound the username to a prefix: "al" returns "alan" but not "bob".
        dbFollowing = dbfc.getDbrefFollowing().child(UserProfileActivity.user_id_visit).orderByChild("username").startAt(edtSearchbyUsername.getText().toString()).endAt(edtSearchbyUsername.getText().toString() + "\uf8ff");
        firebaseAdapter(dbFollowing);
    }

    /**
     * Needs a signed-in user, since getUid is called directly on the result of getCurrentUser.
     */
    private void widgets() {
        dbLikes = FirebaseDatabase.getInstance().getReference().child("likes");
        //Firebase
        databaseNotificationApp = FirebaseDatabase.getInstance().getReference().child("Notifications_app");
        user = FirebaseAuth.getInstance().getCurrentUser();
        userID = String.valueOf(user.getUid());
        profileUserdatabseRef = FirebaseDatabase.getInstance().getReference().child(getString(R.string.dbName_profileUser));
        //Widgets
        imgvBackFollowing = findViewById(R.id.imgvBackFollowing);
        //Class
        dbfc = new dbClassFirebase();
        lynoLikes = findViewById(R.id.lyNoLikes);
        tvnbFollowingAct = findViewById(R.id.tvnbFollowingAct);
        imgvSerachFollowing = findViewById(R.id.imgvSerachFollowing);
        lySearchPeople = findViewById(R.id.lySearchPeople);
        rcvFollowing = findViewById(R.id.rcvfollowing);
        rcvFollowing.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        // With reverseLayout and stackFromEnd both true, the query's last entry sits at the top.
        // For the date ordering, that puts the entry with the greatest date value first.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        rcvFollowing.setLayoutManager(mLayoutManager);
    }

    private void firebaseAdapter(Query dbFollowing) {
        // the adapter it replaces stops listening
        if (firebaseRecyclerAdapte != null) firebaseRecyclerAdapte.cleanup();
        // The Followers model handed to populateViewHolder is not read. Each row is filled from
        // two separate single-value reads keyed by the child's key.
        firebaseRecyclerAdapte = new FirebaseRecyclerAdapter<Followers, FollowingUserViewHolder>(Followers.class, R.layout.layout_users_following_user, FollowingUserViewHolder.class, dbFollowing) {
            @Override
            protected void populateViewHolder(final FollowingUserViewHolder viewHolder, Followers model, int position) {
                // The key of the child at this position is the followed user's id. It is the
                // lookup key in both the users node and the profile node.
                String keyid = getRef(position).getKey();
                // One-shot read: the username is written once when the data arrives and is not
                // updated later. On cancellation, the row keeps whatever text it already had.
                dbfc.getDbRefUSers().child(keyid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // String.valueOf turns a missing child into the text "null" rather than
                        // throwing.
                        String username = String.valueOf(dataSnapshot.child("username").getValue());
                        viewHolder.setUsername(username);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
                dbfc.getDbrefProfile().child(keyid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        String photoProfile = String.valueOf(dataSnapshot.child("photoProfile").getValue());
                        String sex = String.valueOf(dataSnapshot.child("sex").getValue());
                        String firstName = String.valueOf(dataSnapshot.child("firstName").getValue());
                        String lastName = String.valueOf(dataSnapshot.child("lastName").getValue());
                        // firstName "Ana" and lastName "Ruiz" give "Ana Ruiz"; a missing part
                        // shows as "null".
                        viewHolder.setfullNameLikeYou(firstName + " " + lastName);
                        // The image choice depends on both sex and photoProfile; see setUserImage.
                        viewHolder.setUserImage(photoProfile, getApplicationContext(), sex);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
        };
        // Setting the new adapter replaces the rows of the previous query in the list.
        rcvFollowing.setAdapter(firebaseRecyclerAdapte);
    }

    private void onClickEvent() {
        imgvBackFollowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Toggles the search panel. Hiding it does not clear the text, so a filtered query stays
        // in place until the text changes.
        imgvSerachFollowing.setOnClickListener(new View.OnClickListener() {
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
        // The app-state and online flags are set on every resume and switched back in onPause.
        AppState.setAppStateStart(dbfc);
        OnlineUser.setUserOnlineTrue(dbfc);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilt on every start, because onStop cleans up the adapter and its listeners.
        dbFollowing = dbfc.getDbrefFollowing().child(UserProfileActivity.user_id_visit).orderByChild("date");
        firebaseAdapter(dbFollowing);
        dbfc.getDbrefProfile().child(UserProfileActivity.user_id_visit).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The following count is stored as a value whose string form must parse as a long.
                // If the child is absent, toString on its null value throws.
                long nbFollowing = Long.parseLong(dataSnapshot.child("following").getValue().toString());
                tvnbFollowingAct.setText(String.valueOf(nbFollowing));
                // The search icon is shown from 10 on, and it is never hidden again here.
                if (nbFollowing >= 10) {
                    imgvSerachFollowing.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // Keeps these three nodes cached and synced, so the single-value reads in the rows can be
        // answered from local data.
        dbfc.getDbrefFollowing().keepSynced(true);
        dbfc.getDbRefUSers().keepSynced(true);
        dbfc.getDbrefProfile().keepSynced(true);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Calls the pause counterparts in the reverse order of onResume.
        OnlineUser.setUserOnlinePause(dbfc);
        AppState.setAppStatePause(dbfc);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the adapter listening while the activity is not visible; onStart creates a fresh
        // one.
        firebaseRecyclerAdapte.cleanup();
    }


    /**
     * Looks up each child view on every set call and keeps it in a field; the fields are not
     * reused between calls.
     */
    public static class FollowingUserViewHolder extends RecyclerView.ViewHolder {

        View mView;
        private TextView username, tvfullName, datetimeAgo;

        public FollowingUserViewHolder(View itemView) {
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
         * Only "Man" and "Woman" load anything; for any other sex value the recycled view keeps
         * the image it already shows.
         */
        public void setUserImage(String photoProfile, Context ctx, String sex) {
            CircleImageView image = (CircleImageView) mView.findViewById(R.id.imgProfileUsernameLikesAct);
            // A photoProfile of "none" means no uploaded photo, so a bundled default picture for
            // that sex is shown; otherwise the stored value is loaded as an image path.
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
