package com.dalvevel.gabbychat.Home;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Models.Followers;
import com.dalvevel.gabbychat.MyProfile.FollowersActivity;
import com.dalvevel.gabbychat.MyProfile.ProfileActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.UserProfileActivity;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

/**
 * Finds users by username: each change of the text lists the users nodes ordered by username from
 * the typed text on, as the followers and following lists search. A row opens that user's profile.
 */
public class SearchByUsernameActivity extends AppCompatActivity {
    private ImageView imgvBackSearchUsername;
    private EditText edtSearchUsername;
    private RecyclerView rcvSearchUsername;
    private dbClassFirebase dbfc;
    private FirebaseRecyclerAdapter<Followers, FollowersActivity.FollowersViewHolder> usersAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_by_username);
        widgets();
        onClickEvent();
    }

    private void widgets() {
        dbfc = new dbClassFirebase();
        imgvBackSearchUsername = findViewById(R.id.imgvBackSearchUsername);
        edtSearchUsername = findViewById(R.id.edtSearchUsername);
        rcvSearchUsername = findViewById(R.id.rcvSearchUsername);
        rcvSearchUsername.setHasFixedSize(true);
        rcvSearchUsername.setLayoutManager(new LinearLayoutManager(this));

        edtSearchUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (usersAdapter != null) {
                    usersAdapter.cleanup();
                    usersAdapter = null;
                }
                // An empty box lists nobody.
                if (!editable.toString().isEmpty()) {
                    searchUsers(dbfc.getDbRefUSers().orderByChild("username").startAt(editable.toString()).endAt(editable.toString() + "\uf8ff"));
                }
                rcvSearchUsername.setAdapter(usersAdapter);
            }
        });
    }

    private void searchUsers(Query query) {
        usersAdapter = new FirebaseRecyclerAdapter<Followers, FollowersActivity.FollowersViewHolder>(Followers.class,
                R.layout.layout_users_followers, FollowersActivity.FollowersViewHolder.class, query) {
            @Override
            protected void populateViewHolder(final FollowersActivity.FollowersViewHolder viewHolder, Followers model, int position) {
                final String userIDvisited = getRef(position).getKey();
                viewHolder.setUsername(model.getUsername());
                viewHolder.setdateTimeAgo("");
                dbfc.getDbrefProfile().child(userIDvisited).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        String profile_photo = String.valueOf(dataSnapshot.child("photoProfile").getValue());
                        String sex = String.valueOf(dataSnapshot.child("sex").getValue());
                        String firstname = String.valueOf(dataSnapshot.child("firstName").getValue());
                        String lastname = String.valueOf(dataSnapshot.child("lastName").getValue());
                        viewHolder.setfullName(firstname + " " + lastname);
                        viewHolder.setUserImage(profile_photo, getApplicationContext(), sex);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // My own row opens my editable profile.
                        if (userIDvisited.equals(dbfc.getUserID())) {
                            startActivity(new Intent(SearchByUsernameActivity.this, ProfileActivity.class));
                        } else {
                            Intent sendVisiteIntent = new Intent(SearchByUsernameActivity.this, UserProfileActivity.class);
                            sendVisiteIntent.putExtra("from_user_id", userIDvisited);
                            startActivity(sendVisiteIntent);
                        }
                    }
                });
            }
        };
    }

    private void onClickEvent() {
        imgvBackSearchUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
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
        dbfc.getDbRefUSers().keepSynced(true);
        dbfc.getDbrefProfile().keepSynced(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        OnlineUser.setUserOnlinePause(dbfc);
        AppState.setAppStatePause(dbfc);
    }
}
