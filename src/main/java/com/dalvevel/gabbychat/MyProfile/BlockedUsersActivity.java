/*
 * Lists the accounts the signed-in user has blocked, one row each, and keeps an empty-list message
 * in step with the same node. The adapter and the visibility listener both watch
 * dbfc.getdbrefBlockedUsers for my ID, so both react when a block is added or lifted elsewhere.
 * Each row takes its date from the blocked entry and then fetches the name and photo from the
 * users and profile nodes, using the entry's key. onResume and onPause report presence through
 * AppState and OnlineUser while the screen is visible.
 */
package com.dalvevel.gabbychat.MyProfile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Models.Blocked_users;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.UserProfileActivity;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * The users I blocked (users/<me>/blocked_users/<uid>/date_blocked), shown in the followers list's
 * rows. A row opens that user's profile, where the block is lifted.
 */
public class BlockedUsersActivity extends AppCompatActivity {
    private ImageView imgvBackBlockedUsers;
    private TextView tvNoBlockedUsers;
    private RecyclerView rcvBlockedUsers;
    private dbClassFirebase dbfc;
    /**
     * Reuses FollowersActivity's row holder with layout_users_followers, so blocked rows look like
     * follower rows; the row data comes from Blocked_users plus the two lookups in
     * populateViewHolder.
     */
    private FirebaseRecyclerAdapter<Blocked_users, FollowersActivity.FollowersViewHolder> blockedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_users);
        // widgets() must run before firebaseAdapter() because the adapter reads dbfc; in the other
        // order the adapter would call a method on a null dbfc and throw.
        widgets();
        firebaseAdapter();
    }

    private void widgets() {
        dbfc = new dbClassFirebase();
        imgvBackBlockedUsers = findViewById(R.id.imgvBackBlockedUsers);
        tvNoBlockedUsers = findViewById(R.id.tvNoBlockedUsers);
        rcvBlockedUsers = findViewById(R.id.rcvBlockedUsers);
        rcvBlockedUsers.setHasFixedSize(true);
        rcvBlockedUsers.setLayoutManager(new LinearLayoutManager(this));

        imgvBackBlockedUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // This listener stays attached and shows the message whenever the node is absent. In the
        // Realtime Database a node with no children does not exist, so lifting the last block
        // brings the message back.
        dbfc.getdbrefBlockedUsers(dbfc.getUserID()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                tvNoBlockedUsers.setVisibility(dataSnapshot.exists() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void firebaseAdapter() {
        blockedAdapter = new FirebaseRecyclerAdapter<Blocked_users, FollowersActivity.FollowersViewHolder>(Blocked_users.class,
                R.layout.layout_users_followers, FollowersActivity.FollowersViewHolder.class, dbfc.getdbrefBlockedUsers(dbfc.getUserID())) {
            @Override
            protected void populateViewHolder(final FollowersActivity.FollowersViewHolder viewHolder, Blocked_users model, int position) {
                // The child key is the blocked user's ID; it keys both lookups below and the
                // profile Intent.
                final String userIDblocked = getRef(position).getKey();
                viewHolder.setdateTimeAgo(model.getDate_blocked());
                // One-off reads that run again on every bind. A missing username shows as the text
                // "null", because String.valueOf turns a null value into that word.
                dbfc.getDbRefUSers().child(userIDblocked).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        viewHolder.setUsername(String.valueOf(dataSnapshot.child("username").getValue()));
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
                dbfc.getDbrefProfile().child(userIDblocked).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        String profile_photo = String.valueOf(dataSnapshot.child("photoProfile").getValue());
                        String sex = String.valueOf(dataSnapshot.child("sex").getValue());
                        String firstname = String.valueOf(dataSnapshot.child("firstName").getValue());
                        String lastname = String.valueOf(dataSnapshot.child("lastName").getValue());
                        // The two names are joined with a space, so a profile with only a first
                        // name shows as "Sam null".
                        viewHolder.setfullName(firstname + " " + lastname);
                        viewHolder.setUserImage(profile_photo, getApplicationContext(), sex);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
                viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent profileUser = new Intent(BlockedUsersActivity.this, UserProfileActivity.class);
                        // The ID goes under "from_user_id", the key under which
                        // UserProfileActivity receives it.
                        profileUser.putExtra("from_user_id", userIDblocked);
                        startActivity(profileUser);
                    }
                });
            }
        };
        rcvBlockedUsers.setAdapter(blockedAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Presence is raised on every resume and lowered on every pause. Moving between app
        // screens therefore pauses one screen before the next one resumes.
        AppState.setAppStateStart(dbfc);
        OnlineUser.setUserOnlineTrue(dbfc);
    }

    @Override
    protected void onPause() {
        super.onPause();
        OnlineUser.setUserOnlinePause(dbfc);
        AppState.setAppStatePause(dbfc);
    }
}
