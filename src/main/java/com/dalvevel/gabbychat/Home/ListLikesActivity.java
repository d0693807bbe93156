/*
 * Shows who liked one post, whose key arrives in the "keyPost" intent extra. The list follows
 * likes_post/<postKey> live; each child key is a liker's uid, and each row gets the liker's name,
 * photo and sex from a one-time read of profile_user. Tapping a row's name or photo opens
 * ProfileActivity when the liker is the signed-in user, and UserProfileActivity with from_user_id
 * otherwise. The resume and pause hooks report state through OnlineUser and AppState, and
 * onDestroy stops the adapter.
 */
package com.dalvevel.gabbychat.Home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Models.LikersPost;
import com.dalvevel.gabbychat.MyProfile.ProfileActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.UserProfileActivity;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class ListLikesActivity extends AppCompatActivity {
    private LinearLayoutManager mLayoutManager;
    private RecyclerView recyclerViewLikes;
    private DatabaseReference dbRefProfile, dbRefuser, dbLikesPost;
    private FirebaseUser user;
    private String userID, postkey;
    private dbClassFirebase classFirebase;
    private FirebaseRecyclerAdapter<LikersPost, LikesViewHolder> firebaseRecyclerAdapter;
    private ImageView imgvBackListLikes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_likes);

        /**CALL WIDGETS*/
        widgets();
        // widgets has to run before these two calls. onClickEvent uses the back image it finds,
        // and firebaseRecycler uses dbLikesPost, the RecyclerView and the layout manager it sets.
        onClickEvent();
        /**CALL AND EXECUTE FIREBASE RECYCLERVIEW*/
        firebaseRecycler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //------------FIREBASE USER ONLINE------------------
        OnlineUser.setUserOnlineTrue(classFirebase);
        //------------FIREBASE IS USER ONLINE TO THE APP----
        AppState.setAppStateStart(classFirebase);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // keepSynced keeps these trees fresh in the local cache that the one-time profile reads
        // draw on.
        classFirebase.getDbrefLikes().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);
        classFirebase.getDbRefUSers().keepSynced(true);
    }

    private void widgets() {
        /**CLASS FIREBASE*/
        classFirebase = new dbClassFirebase();
        /**FIREBASE*/
        user = FirebaseAuth.getInstance().getCurrentUser();
        userID = String.valueOf(user.getUid());
        // postkey names the post and is used as a child key right below.
        postkey = getIntent().getStringExtra("keyPost");
        dbLikesPost = FirebaseDatabase.getInstance().getReference().child("likes_post").child(postkey);
        dbRefProfile = FirebaseDatabase.getInstance().getReference().child("profile_user");
        dbRefuser = FirebaseDatabase.getInstance().getReference().child("users").child(userID);
        /***WIDGET RECYCLERVIEW**/
        recyclerViewLikes = (RecyclerView) findViewById(R.id.rcvLikesPost);
        recyclerViewLikes.setHasFixedSize(true);
        /**RECYCLERVIEW TO THE TOP**/
        mLayoutManager = new LinearLayoutManager(this);
        // Reverse layout puts the adapter's last child first. With a plain reference the adapter
        // orders children by key, which here are the likers' uids.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);

        recyclerViewLikes.setLayoutManager(mLayoutManager);
        //**WIDGETS*/
        imgvBackListLikes = (ImageView) findViewById(R.id.imgvBackListLikes);
    }

    public void firebaseRecycler() {
        /**RECYCLERVIEW*/
        firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<LikersPost,
                LikesViewHolder>(LikersPost.class, R.layout.layout_user_listlikes, LikesViewHolder.class, dbLikesPost) {
            @Override
            protected void populateViewHolder(final LikesViewHolder viewHolderLike, final LikersPost post, int i) {
                // The row key is the liker's uid; the LikersPost model is not read.
                final String likerID = getRef(i).getKey();
                // Read once per bind: the name and photo need no live update while the list is open.
                dbRefProfile.child(likerID).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String linkImageLiker = String.valueOf(dataSnapshot.child("thumbPhotoProfile").getValue());
                        String firstNamelink = String.valueOf(dataSnapshot.child("firstName").getValue());
                        String lastNamelink = String.valueOf(dataSnapshot.child("lastName").getValue());
                        String sex = String.valueOf(dataSnapshot.child("sex").getValue());
                        // Missing fields show as the text "null", e.g. a profile without lastName
                        // gives "<firstName> null".
                        String fullName = String.valueOf(firstNamelink + " " + lastNamelink);
                        viewHolderLike.setlikerImage(linkImageLiker, ListLikesActivity.this, sex);
                        viewHolderLike.setlikerName(fullName);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        /**-no actions-**/
                    }
                });
                /**CLICK EACH ITEMS*/
                if (likerID.equals(userID)) {
                    viewHolderLike.tvlikerName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent profileactivity = new Intent(ListLikesActivity.this, ProfileActivity.class);
                            startActivity(profileactivity);
                        }
                    });
                    viewHolderLike.imgvlikerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent profileactivity = new Intent(ListLikesActivity.this, ProfileActivity.class);
                            startActivity(profileactivity);
                        }
                    });
                } else {
                    // Listeners are set again on every bind, so a recycled row gets handlers for
                    // its current liker, whether that is the user or someone else.
                    onClickOnListLikes(viewHolderLike, likerID);
                }
            }
        };
        recyclerViewLikes.setAdapter(firebaseRecyclerAdapter);
    }

    private void onClickEvent() {
        imgvBackListLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Both the photo and the name open UserProfileActivity with the liker's uid as from_user_id.
     */
    private void onClickOnListLikes(LikesViewHolder holder, final String useridVisited) {
        holder.imgvlikerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent listluserintent = new Intent(ListLikesActivity.this, UserProfileActivity.class);
                listluserintent.putExtra("from_user_id", useridVisited);
                startActivity(listluserintent);

            }
        });
        holder.tvlikerName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent listluserintent = new Intent(ListLikesActivity.this, UserProfileActivity.class);
                listluserintent.putExtra("from_user_id", useridVisited);
                startActivity(listluserintent);

            }
        });
    }

    /**
     * Holds one liker row. The name and photo views are found once here and reused by the setters
     * and the click handlers.
     */
    public static class LikesViewHolder extends RecyclerView.ViewHolder {
        private TextView tvlikerName;
        private ImageView imgvlikerImage;
        View view;

        public LikesViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            tvlikerName = (TextView) view.findViewById(R.id.tvNameLiker);
            imgvlikerImage = (ImageView) view.findViewById(R.id.imgProfileLiker);
        }

        public void setlikerName(String fullName) {
            tvlikerName.setText(fullName);
        }

        public void setlikerImage(final String linkImageLiker, Context context, String sex) {
            // Tries the offline cache first, then the network; a "none" link or another sex value
            // shows the default picture, so a reused row does not keep the last liker's photo.
            if (sex.equals("Man") && !linkImageLiker.equals("none")) {
                Picasso.get().load(linkImageLiker).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.man_defaultphoto).into(imgvlikerImage, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        Picasso.get().load(linkImageLiker).placeholder(R.mipmap.man_defaultphoto).into(imgvlikerImage);
                    }
                });
            } else if (sex.equals("Woman") && !linkImageLiker.equals("none")) {
                Picasso.get().load(linkImageLiker).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.woman_defaultphoto).into(imgvlikerImage, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        Picasso.get().load(linkImageLiker).placeholder(R.mipmap.woman_defaultphoto).into(imgvlikerImage);
                    }
                });
            } else if (sex.equals("Man")) {
                imgvlikerImage.setImageResource(R.mipmap.man_defaultphoto);
            } else {
                imgvlikerImage.setImageResource(R.mipmap.woman_defaultphoto);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen, just as the back image does.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        //------------USERS ONLINE---------------
        OnlineUser.setUserOnlinePause(classFirebase);
        //---------ONLINE USER TO APP------------
        AppState.setAppStatePause(classFirebase);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the adapter's live listener on this post's likes_post node.
        firebaseRecyclerAdapter.cleanup();
    }
}
