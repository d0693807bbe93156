/*
 * Shows the signed-in user's followers as a live list. The list is read from the Firebase Realtime
 * Database followers node under the user's ID and ordered by each entry's date field, with an
 * optional username prefix search. onStart binds a FirebaseRecyclerAdapter to the date-ordered
 * query and reads the follower count from the profile node. Typing in the search box swaps in a
 * username-ordered query through firebaseAdapter, and clearing the box restores the date query.
 * Each row makes three one-shot reads, for the follow date, the username and the profile's name
 * and photo, and fills its view holder as each answers; onStop releases the adapter.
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class FollowersActivity extends AppCompatActivity {
    private ImageView imgvBackFollowers, imgvSerachFollowers;
    private EditText edtSearchbyUsername;
    private RecyclerView rclvSearchFollowers;
    private dbClassFirebase dbfc;
    /**
     * The adapter currently bound to the list. firebaseAdapter cleans it up before replacing it,
     * and onStop cleans it up, so onStart must have set it before onStop runs.
     */
    private FirebaseRecyclerAdapter<Followers, FollowersViewHolder> firebaseRecyclerAdapte;
    /**
     * The query the adapter is bound to: ordered by date for the full list, or by username while
     * search text is present.
     */
    private Query qrFollowers;
    /**
     * Records whether the search bar is shown; the search icon flips it on each tap.
     */
    private boolean isLayoutSearchOpen = false;
    private LinearLayout lySearchPeople, lynoFollowers;
    private LinearLayoutManager mLayoutManager;
    private TextView tvnbFollowersAct, tvGotoShareProfileFollowers;
    private Intent sharePst;


    /**
     * Views and listeners are set up here, but the list is bound only in onStart. onStart uses
     * dbfc, so widgets must have run before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers);
        widgets();
        onClickEvent();
        onClickShareToGetFollowers();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void widgets() {
        imgvBackFollowers = (ImageView) this.findViewById(R.id.imgvBackFollowers);
        edtSearchbyUsername = (EditText) this.findViewById(R.id.edtSearchbyUsername);
        dbfc = new dbClassFirebase();
        lynoFollowers = this.findViewById(R.id.lyNoFollowers);
        tvnbFollowersAct = (TextView) this.findViewById(R.id.tvnbFollowersAct);
        tvGotoShareProfileFollowers = (TextView) this.findViewById(R.id.tvGotoShareProfileFollowers);

        //RecylerView
        rclvSearchFollowers = (RecyclerView) findViewById(R.id.rcvFollowers);
        // Reverse layout combined with stack-from-end shows the last item of the query at the top.
        // With the date ordering, the entry with the highest date value comes first.
        rclvSearchFollowers.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        rclvSearchFollowers.setLayoutManager(mLayoutManager);
        lySearchPeople = (LinearLayout) this.findViewById(R.id.lySearchPeople);
        imgvSerachFollowers = (ImageView) this.findViewById(R.id.imgvSerachFollowers);

        edtSearchbyUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Non-empty text switches to plain top-down order, so matches read alphabetically
                // by username from the top. Empty text restores the reversed date list and rebinds
                // it.
                if (!editable.toString().isEmpty()) {
                    mLayoutManager.setReverseLayout(false);
                    mLayoutManager.setStackFromEnd(false);
                    searchFollowers();
                } else {
                    mLayoutManager.setReverseLayout(true);
                    mLayoutManager.setStackFromEnd(true);
                    qrFollowers = dbfc.getDbrefFollowers().child(dbfc.getUserID()).orderByChild("date");
                    firebaseAdapter(qrFollowers);
                }
            }
        });
    }

    private void searchFollowers() {
        // startAt and endAt match the usernames that begin with the typed text. The match is
        // case-sensitive and uses the username copied into each follower entry, not the one in
        // the users node.
        qrFollowers = dbfc.getDbrefFollowers().child(dbfc.getUserID()).orderByChild("username").startAt(edtSearchbyUsername.getText().toString()).endAt(edtSearchbyUsername.getText().toString() + "\uf8ff");
        firebaseAdapter(qrFollowers);
    }

    /**
     * Replaces the list's adapter with one bound to the given query. The previous adapter stops
     * listening to its query first.
     */
    private void firebaseAdapter(Query query) {
        if (firebaseRecyclerAdapte != null) {
            firebaseRecyclerAdapte.cleanup();
        }
        // Uses the FirebaseUI constructor that takes the model class, the row layout, the holder
        // class and the query. The holder is created from its class, which is why
        // FollowersViewHolder is a public static class with a View constructor.
        firebaseRecyclerAdapte = new FirebaseRecyclerAdapter<Followers, FollowersViewHolder>(Followers.class,
                R.layout.layout_users_followers,
                FollowersViewHolder.class,
                query) {
            @Override
            protected void populateViewHolder(FollowersViewHolder viewHolder, Followers model, int position) {
                // The row's key under the user's followers node is the follower's user ID. It keys
                // all three reads below and the profile opened on click.
                String userIDvisited = getRef(position).getKey();
                // Reads the same follower entry again to get its date; the model passed in is not
                // used for any field.
                dbfc.getDbrefFollowers().child(dbfc.getUserID()).child(userIDvisited).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String date = String.valueOf(dataSnapshot.child("date").getValue());
                        // The stored date is parsed as a long, and GetTimeAgo turns it into
                        // relative text for the row.
                        long time = Long.parseLong(date);
                        GetTimeAgo getTimeAgo = new GetTimeAgo();
                        String lastTime = getTimeAgo.getTimeAgo(time, getApplicationContext());
                        viewHolder.setdateTimeAgo(lastTime);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // Fills the username label from the follower's record in the users node.
                dbfc.getDbRefUSers().child(userIDvisited).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String username = String.valueOf(dataSnapshot.child("username").getValue());
                        viewHolder.setUsername(username);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                dbfc.getDbrefProfile().child(userIDvisited).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // String.valueOf turns a missing field into the text "null", so a profile
                        // without a last name shows as "Ann null".
                        String profile_photo = String.valueOf(dataSnapshot.child("photoProfile").getValue());
                        String sex = String.valueOf(dataSnapshot.child("sex").getValue());
                        String firstname = String.valueOf(dataSnapshot.child("firstName").getValue());
                        String lastname = String.valueOf(dataSnapshot.child("lastName").getValue());
                        String fullname = firstname + " " + lastname;
                        viewHolder.setfullName(fullname);
                        viewHolder.setUserImage(profile_photo, getApplicationContext(), sex);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // Opens the follower's profile, passing their user ID under the from_user_id
                // extra.
                viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent sendVisiteIntent = new Intent(FollowersActivity.this, UserProfileActivity.class);
                        sendVisiteIntent.putExtra("from_user_id", userIDvisited);
                        startActivity(sendVisiteIntent);
                    }
                });
            }
        };
        rclvSearchFollowers.setAdapter(firebaseRecyclerAdapte);
        // The empty-state panel follows the count string held in ProfileActivity.NbFollowers, not
        // the adapter's items. It is set again on every rebind, including during a search.
        if (ProfileActivity.NbFollowers.equals("0")) {
            lynoFollowers.setVisibility(View.VISIBLE);
        } else {
            lynoFollowers.setVisibility(View.GONE);
        }
    }

    /**
     * Each setter looks up its own view when called, so the three asynchronous reads can answer in
     * any order without touching one another's labels.
     */
    public static class FollowersViewHolder extends RecyclerView.ViewHolder {
        View mView;
        private TextView datetimeAgo;
        private TextView tvfullName, username;

        public FollowersViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }

        public void setfullName(String fullname) {
            tvfullName = mView.findViewById(R.id.tvFullnameFollowersAct);
            tvfullName.setText(fullname);
        }

        public void setUsername(String usernames) {
            username = mView.findViewById(R.id.tvUsernameFollowersAct);
            username.setText(usernames);
        }

        /**
         * A photo value of "none" loads the woman or man default picture, and any other value is
         * loaded by Picasso as an image URL. Sex values other than "Woman" and "Man" match no
         * branch, and the image is left as it was.
         */
        public void setUserImage(String userimage, Context ctx, String sex) {
            CircleImageView imgprofile = (CircleImageView) mView.findViewById(R.id.imgProfileUsernameFollowersAct);
            if (sex.equals("Woman") && userimage.equals("none")) {
                Picasso.get()
                        .load(R.mipmap.woman_defaultphoto)
                        .into(imgprofile);
            } else if (sex.equals("Man") && userimage.equals("none")) {
                Picasso.get()
                        .load(R.mipmap.man_defaultphoto)
                        .into(imgprofile);
            } else if (sex.equals("Man") && !userimage.equals("none")) {
                Picasso.get().load(userimage).into(imgprofile);
            } else if (sex.equals("Woman") && !userimage.equals("none")) {
                Picasso.get().load(userimage).into(imgprofile);
            }
        }

        public void setdateTimeAgo(String date) {
            datetimeAgo = mView.findViewById(R.id.tvTimeFollower);
            datetimeAgo.setText(date);
        }
    }

    private void onClickEvent() {
        imgvBackFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Toggles the search bar between visible and gone, using isLayoutSearchOpen to know which
        // state it is in.
        imgvSerachFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

    /**
     * The share runs as two nested one-shot reads: first the user's username, then the app links
     * node. The chooser opens only after both have answered, and the intent is kept in a field so
     * the inner callback can fill it.
     */
    public void onClickShareToGetFollowers() {
        tvGotoShareProfileFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharePst = new Intent(Intent.ACTION_SEND);
                sharePst.setType("text/plain");
                dbfc.getDbRefUSers().child(dbfc.getUserID()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        final String username = String.valueOf(dataSnapshot.child("username").getValue());
                        dbfc.getdbreflinksApp().addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // For username "sam", the body is "sam", the share_profile_text
                                // string and the play_store value, joined by single spaces.
                                String shareBody = username + " " + getString(R.string.share_profile_text) + " " + dataSnapshot.child("play_store").getValue();
                                sharePst.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                                startActivity(Intent.createChooser(sharePst, getString(R.string.share_with_your_friends)));
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        });
    }

    /**
     * Marks the app started and the user online each time the screen comes to the front; onPause
     * reports both back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppState.setAppStateStart(dbfc);
        OnlineUser.setUserOnlineTrue(dbfc);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The list is rebuilt on every start because onStop released the previous adapter. The
        // null check in firebaseAdapter covers the first start, when no adapter exists yet.
        qrFollowers = dbfc.getDbrefFollowers().child(dbfc.getUserID()).orderByChild("date");
        firebaseAdapter(qrFollowers);
        // Reads the follower count stored in the user's profile node to fill the header label.
        dbfc.getDbrefProfile().child(dbfc.getUserID()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String nbFoll = dataSnapshot.child("followers").getValue().toString();
                long nb = Long.parseLong(nbFoll);
                tvnbFollowersAct.setText(String.valueOf(nb));
                // The search icon is shown from 10 followers on. Nothing here hides it again.
                if (nb >= 10) {
                    imgvSerachFollowers.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // keepSynced keeps the users and profile nodes cached locally, so the per-row reads can be
        // answered from the cache.
        dbfc.getDbRefUSers().keepSynced(true);
        dbfc.getDbrefProfile().keepSynced(true);
        dbfc.getDbrefFollowers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports in reverse order from onResume, online state first and then app state.
        OnlineUser.setUserOnlinePause(dbfc);
        AppState.setAppStatePause(dbfc);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart builds the list's adapter again.
        firebaseRecyclerAdapte.cleanup();
    }
}
