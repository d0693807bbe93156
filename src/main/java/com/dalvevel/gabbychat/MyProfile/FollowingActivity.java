/*
 * Shows the users the signed-in user follows as a live list from the Firebase Realtime Database
 * following node under the user's ID, newest date first, with a username prefix search. onStart
 * binds a FirebaseRecyclerAdapter to the date-ordered query and reads the following count from the
 * profile node. Search text replaces the query through firebaseAdapter, and clearing the text
 * restores the date order. Each row makes one-shot reads for its date, username and profile name
 * and photo, and a tap opens that user's profile. onStop releases the adapter, and onResume and
 * onPause report app and online state.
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
import com.dalvevel.gabbychat.Models.Following;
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

public class FollowingActivity extends AppCompatActivity {
    private ImageView imgvBackFollowing,imgvSerachFollowing;
    private RecyclerView rclvSearchFollowing;
    private LinearLayoutManager mLayoutManager;
    private Query dbFollowing;
    private dbClassFirebase dbfc;
    /**
     * The adapter bound to the list. firebaseAdapter and onStop both clean it up, which relies on
     * onStart having created it.
     */
    private FirebaseRecyclerAdapter<Following, FollowingViewHolder> firebaseRecyclerAdapte;
    private EditText edtSearchbyUsername;
    /**
     * lynoFollowing is the empty-state panel; lySearchPeople holds the search box that the search
     * icon shows and hides.
     */
    private LinearLayout lynoFollowing,lySearchPeople;
    private TextView tvnbFollowingAct, tvGotoFollowUSers;


    /**
     * Only sets up views and listeners; the list and the count are loaded in onStart, which
     * depends on dbfc created in widgets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_following);
        widgets();
        onClickEvent();
    }

    private void widgets(){
        imgvBackFollowing = (ImageView)this.findViewById(R.id.imgvBackFollowing);
        imgvSerachFollowing = (ImageView)this.findViewById(R.id.imgvSerachFollowing);
        tvGotoFollowUSers = (TextView) this.findViewById(R.id.tvGotoFollowUSers);
        dbfc = new dbClassFirebase();
        lynoFollowing = this.findViewById(R.id.lyNoFollowing);
        lySearchPeople = (LinearLayout) this.findViewById(R.id.lySearchPeople);
        tvnbFollowingAct = (TextView) this.findViewById(R.id.tvnbFollowingAct);

        //RecylerView
        rclvSearchFollowing = (RecyclerView)findViewById(R.id.rcvfollowing);
        rclvSearchFollowing.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        // Reversed layout stacked from the end puts the last entry of the date-ordered query at
        // the top, so the highest date shows first.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        rclvSearchFollowing.setLayoutManager(mLayoutManager);

        //Search bar
        edtSearchbyUsername = (EditText)this.findViewById(R.id.edtSearchbyUsername);
        edtSearchbyUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // While text is present, rows run top-down in username order. Once the text is
                // cleared, the reversed date list comes back.
                if (!editable.toString().isEmpty()) {
                    mLayoutManager.setReverseLayout(false);
                    mLayoutManager.setStackFromEnd(false);
                    searchFollowing();
                } else {
                    mLayoutManager.setReverseLayout(true);
                    mLayoutManager.setStackFromEnd(true);
                    dbFollowing = dbfc.getDbrefFollowing().child(dbfc.getUserID()).orderByChild("date");
                    firebaseAdapter(dbFollowing);
                }
            }
        });
    }

    private void searchFollowing(){
        // startAt and endAt bound a prefix match: "ab" returns the usernames that begin with
        // "ab", case-sensitive.
        dbFollowing = dbfc.getDbrefFollowing().child(dbfc.getUserID()).orderByChild("username").startAt(edtSearchbyUsername.getText().toString()).endAt(edtSearchbyUsername.getText().toString() + "\uf8ff");
        firebaseAdapter(dbFollowing);
    }
    /**
     * Flipped by the search icon to track whether the search bar is visible.
     */
    private boolean isLayoutSearchOpen =false;

    private void firebaseAdapter(Query q){
        // The adapter it replaces stops listening to its query first.
        if (firebaseRecyclerAdapte != null){
            firebaseRecyclerAdapte.cleanup();
        }
        // The FirebaseUI adapter creates holders from FollowingViewHolder.class, so that class
        // must stay public static with a View constructor.
        firebaseRecyclerAdapte = new FirebaseRecyclerAdapter<Following, FollowingViewHolder>(Following.class,
                R.layout.layout_users_following,
                FollowingViewHolder.class,
                q) {
            @Override
            protected void populateViewHolder(FollowingViewHolder viewHolder, Following model,final int position) {
                // The row key is the followed user's ID. It addresses the date entry, the users
                // and profile records, and the profile opened on click.
                final String userIDvisited = getRef(position).getKey();
                dbfc.getDbrefFollowing().child(dbfc.getUserID()).child(userIDvisited).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String date = String.valueOf(dataSnapshot.child("date").getValue());
                        // The entry is written field by field, so its date may not be there yet;
                        // the row is bound again when it arrives.
                        if (!dataSnapshot.hasChild("date")) return;
                        long time = Long.parseLong(date);
                        GetTimeAgo getTimeAgo = new GetTimeAgo();
                        // GetTimeAgo turns the stored long into relative text such as how long ago
                        // the follow happened.
                        String lastTime = getTimeAgo.getTimeAgo(time,getApplicationContext());
                        viewHolder.setdateTimeAgo(lastTime);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // The label shows the username from the users node, which can differ from the
                // username copy the search matches on.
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
                        String profile_photo = String.valueOf(dataSnapshot.child("photoProfile").getValue());
                        String sex = String.valueOf(dataSnapshot.child("sex").getValue());
                        String firstname = String.valueOf(dataSnapshot.child("firstName").getValue());
                        String lastname = String.valueOf(dataSnapshot.child("lastName").getValue());
                        // A missing first or last name shows as the text "null", because
                        // String.valueOf(null) returns it.
                        String fullname = firstname+" "+lastname;
                        viewHolder.setfullName(fullname);
                        viewHolder.setUserImage(profile_photo,getApplicationContext(),sex);
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // The click passes the followed user's ID to UserProfileActivity as from_user_id.
                viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent sendVisiteIntent = new Intent(FollowingActivity.this, UserProfileActivity.class);
                        sendVisiteIntent.putExtra("from_user_id",userIDvisited);
                        startActivity(sendVisiteIntent);
                    }
                });
            }
        };
        rclvSearchFollowing.setAdapter(firebaseRecyclerAdapte);
        // The empty-state panel uses the count string in ProfileActivity.NbFoolowing, not the
        // query results, and is reset on each rebind.
        if (ProfileActivity.NbFoolowing.equals("0")){
            lynoFollowing.setVisibility(View.VISIBLE);
        }else {
            lynoFollowing.setVisibility(View.GONE);
        }
    }

    /**
     * Views are looked up when each setter runs, so the separate reads can fill the row in
     * whatever order they answer.
     */
    public static class FollowingViewHolder extends RecyclerView.ViewHolder {
        View mView;
        private TextView datetimeAgo;
        private TextView tvfullName,username;

        public FollowingViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }

        public void setfullName(String fullname){
            tvfullName = mView.findViewById(R.id.tvfullnameFollowingAct);
            tvfullName.setText(fullname);
        }
        public void setUsername(String usernames){
            username = mView.findViewById(R.id.tvUsernameFollowingAct);
            username.setText(usernames);
        }
        /**
         * A photo value of "none" picks the default picture for "Woman" or "Man", and any other
         * value is loaded as a URL. A sex value outside those two leaves the image unchanged.
         */
        public void setUserImage(String userimage, Context ctx,String sex){
            CircleImageView imgprofile = (CircleImageView) mView.findViewById(R.id.imgProfileUsernameFollowingAct);
            if (sex.equals("Woman") && userimage.equals("none")){
                Picasso.get()
                        .load(R.mipmap.woman_defaultphoto)
                        .into(imgprofile);
            }else if (sex.equals("Man") && userimage.equals("none")){
                Picasso.get()
                        .load(R.mipmap.man_defaultphoto)
                        .into(imgprofile);
            }else if (sex.equals("Man") && !userimage.equals("none")){
                Picasso.get().load(userimage).into(imgprofile);
            }else if (sex.equals("Woman") && !userimage.equals("none")){
                Picasso.get().load(userimage).into(imgprofile);
            }

        }
        public void setdateTimeAgo(String date){
            datetimeAgo = mView.findViewById(R.id.tvTimeFollowing);
            datetimeAgo.setText(date);
        }
    }

    private void onClickEvent(){
        imgvBackFollowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Each tap toggles the search bar and records the new state in isLayoutSearchOpen.
        imgvSerachFollowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isLayoutSearchOpen){
                    isLayoutSearchOpen=true;
                    lySearchPeople.setVisibility(View.VISIBLE);
                }else {
                    isLayoutSearchOpen=false;
                    lySearchPeople.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the app active and the user online whenever the screen resumes; onPause undoes
        // both.
        AppState.setAppStateStart(dbfc);
        OnlineUser.setUserOnlineTrue(dbfc);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The date-ordered list is bound again on each start because onStop released the previous
        // adapter.
        dbFollowing = dbfc.getDbrefFollowing().child(dbfc.getUserID()).orderByChild("date");
        firebaseAdapter(dbFollowing);
        // Fills the header with the following count stored in the user's profile node.
        dbfc.getDbrefProfile().child(dbfc.getUserID()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String nbFoll = dataSnapshot.child("following").getValue().toString();
                long nb = Long.parseLong(nbFoll);
                tvnbFollowingAct.setText(String.valueOf(nb));
                // The search icon appears from 10 on.
                if (nb >= 10){
                    imgvSerachFollowing.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Keeps the users and profile nodes synced locally so row lookups can be served from the
        // cache.
        dbfc.getDbRefUSers().keepSynced(true);
        dbfc.getDbrefProfile().keepSynced(true);
        dbfc.getDbrefFollowing();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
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
