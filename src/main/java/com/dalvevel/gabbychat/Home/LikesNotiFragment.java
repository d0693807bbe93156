/*
 * Shows the users who liked the signed-in user, read live from that user's node under
 * Notifications_app/likes, where each child key is a liker's uid holding a TimeAgoLiked timestamp.
 * Each row is filled by one-time reads: the timestamp for the "ago" text, the liker's profile for
 * name and photo, the users tree for the username, and the signed-in user's myLikes for the heart
 * icon. Tapping the heart runs getMyLikers, which likes the liker back or removes that like in
 * mirrored myLikes and fans entries, then recounts fans into the profile. A new like also writes a
 * notification and bumps a counter. The iliked field carries the tap into that read's callback.
 */
package com.dalvevel.gabbychat.Home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Models.NotifiLikes;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class LikesNotiFragment extends Fragment {
    View view;
    private String userID;
    private RecyclerView rcvLikeYou;
    private FirebaseRecyclerAdapter<NotifiLikes, LikesyouViewHolder> likesRecyclerAdapte;
    /**
     * dbLikes holds likes/<uid>/myLikes and likes/<uid>/fans. databaseNotificationApp holds like
     * notifications keyed first by the recipient's uid, then by the liker's uid. The other two
     * point at the profile and user trees named by string resources.
     */
    private DatabaseReference dbLikes, dbUserRef, profileUserdatabseRef, databaseNotificationApp;
    private LinearLayoutManager linearLayoutManager;
    /**
     * One flag serves the whole fragment. A heart tap sets it true, the myLikes read in
     * getMyLikers acts only while it is true, and it goes back to false once the like or unlike is
     * written.
     */
    private boolean iliked;
    private dbClassFirebase classFirebase;
    private FirebaseUser user;


    /**
     * The layout is inflated first because widgets looks up the RecyclerView in it. widgets must
     * run before firebaseRecyclerview, which uses the references, userID and layout manager that
     * widgets sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_likesnoti, container, false);

        /**CALL WIDGETS*/
        widgets();

        /**CALL AND EXECUTE FIREBASE RECYCLERVIEW*/
        firebaseRecyclerview();
        return view;
    }

    /**METHODS*/
    private void widgets() {
        /**CLASS FIREBASE*/
        classFirebase = new dbClassFirebase();

        dbLikes = FirebaseDatabase.getInstance().getReference().child("likes");
        databaseNotificationApp = FirebaseDatabase.getInstance().getReference().child("Notifications_app").child("likes");
        profileUserdatabseRef = FirebaseDatabase.getInstance().getReference().child(getString(R.string.dbName_profileUser));
        dbUserRef = FirebaseDatabase.getInstance().getReference().child(getString(R.string.dbName_users));
        /**FIREBASE*/
        user = FirebaseAuth.getInstance().getCurrentUser();
        // userID is the signed-in uid and is the key for this user's notifications and myLikes
        // below.
        userID = String.valueOf(user.getUid());
        rcvLikeYou = (RecyclerView) view.findViewById(R.id.rcvLikedYou);
        /**RECYCLERVIEW*/
        rcvLikeYou.setHasFixedSize(true);
        //----schow from bottom to top-------------------
        linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, true);
        // With reverse layout, adapter position 0 (the smallest TimeAgoLiked under the ascending
        // query) sits at the far end, so the newest like shows first.
        linearLayoutManager.setStackFromEnd(true);
        rcvLikeYou.setLayoutManager(linearLayoutManager);
    }

    /**
     * The adapter is built again here after onCreateView already built one, so the list is
     * attached twice on first show; the second adapter replaces the first, which is cleaned up.
     */
    @Override
    public void onStart() {
        super.onStart();

        /***************RECYCLERVIEW*********************/

        firebaseRecyclerview();
        //------------keep data synced-----------------
        classFirebase.getDbRefUSers().keepSynced(true);
        // keepSynced keeps the users, profile and likes trees fresh in the local cache that the
        // per-row one-time reads draw on.
        classFirebase.getDbrefProfile().keepSynced(true);
        classFirebase.getDbrefLikes().keepSynced(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the adapter's live listener on the notifications query; onStart builds a new
        // adapter when the fragment shows again.
        likesRecyclerAdapte.cleanup();
    }

    /**
     * Bumps the liked user's counter at dbrefCountRef()/<id>/count inside a transaction, so likes
     * sent at the same time from other devices are each counted. The database reruns doTransaction
     * if the value changed meanwhile. The completion result is ignored.
     */
    public void incrementCounter(String likeUser_id) {
        classFirebase.dbrefCountRef().child(likeUser_id).child("count").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // An absent counter starts at 1. An existing one is read as a Long, since the
                // database returns whole numbers that way, and grows by one, e.g. 4 becomes 5.
                if (mutableData.getValue() == null) {
                    mutableData.setValue(1);
                } else {
                    long inclike = 1;
                    inclike = (long) mutableData.getValue() + 1l;
                    mutableData.setValue(inclike);
                }

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

            }
        });
    }

    private void firebaseRecyclerview() {
        /*******RECYCLERVIEW*************/
        if (likesRecyclerAdapte != null) {
            likesRecyclerAdapte.cleanup();
        }
        // Rows come from this user's notification node ordered by TimeAgoLiked ascending. A new
        // like, or a removal by long press, updates the list live.
        likesRecyclerAdapte = new FirebaseRecyclerAdapter<NotifiLikes, LikesyouViewHolder>(NotifiLikes.class, R.layout.layour_users_likedyou,
                LikesyouViewHolder.class, databaseNotificationApp.child(userID).orderByChild("TimeAgoLiked")) {
            @Override
            protected void populateViewHolder(final LikesyouViewHolder likesyouViewHolder, NotifiLikes notifiLikes, int i) {
                // The row's key is the liker's uid, which every lookup and click handler below
                // uses; the NotifiLikes model itself is not read.
                final String iduserlike = getRef(i).getKey();

                getLikesuserinLoadactivity(iduserlike, likesyouViewHolder);
                /**CALL  OF CLICK ITEMS*/

                onClickitem(likesyouViewHolder, iduserlike);


                // Reads the timestamp by its path instead of taking it from the bound model.
                databaseNotificationApp.child(userID).child(iduserlike).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            String TimeAgoLiked = String.valueOf(dataSnapshot.child("TimeAgoLiked").getValue());

                            GetTimeAgo getTimeAgo = new GetTimeAgo();
                            // A missing timestamp becomes the string "null", so parseLong throws
                            // and the catch leaves the time text as it was.
                            long time = Long.parseLong(TimeAgoLiked);
                            String ago = getTimeAgo.getTimeAgo(time, getContext());
                            likesyouViewHolder.setdateTimeAgo(ago);
                        } catch (Exception e) {
                            //----if data or date is null*****************

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // Read once per bind: the row shows the liker as they are when it is bound.
                profileUserdatabseRef.child(iduserlike).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // A missing child turns into the text "null" here. For sex that value is
                        // neither "Man" nor "Woman", so the default man picture shows.
                        String FbLastName = String.valueOf(dataSnapshot.child("lastName").getValue());
                        String FbImageSmallPhoto = String.valueOf(dataSnapshot.child("thumbPhotoProfile").getValue());
                        String sex = String.valueOf(dataSnapshot.child("sex").getValue());
                        String FbFirstName = String.valueOf(dataSnapshot.child("firstName").getValue());
                        likesyouViewHolder.setUserImageLikeYou(FbImageSmallPhoto, getContext(), sex);
                        likesyouViewHolder.setfullNameLikeYou(FbFirstName + " " + FbLastName);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // The username lives in the users tree, apart from the profile fields read above.
                dbUserRef.child(iduserlike).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String username = String.valueOf(dataSnapshot.child("username").getValue());
                        likesyouViewHolder.setusernameLikeYou(username);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        };

        rcvLikeYou.setAdapter(likesRecyclerAdapte);
    }

    /**CALLED RECYCLERVIEW FROM THE ADAPTER FIREBASE RECYCLERVIEW*/
    public static class LikesyouViewHolder extends RecyclerView.ViewHolder {
        View mView;
        ImageView imgvLike;
        TextView tvuserName;
        TextView tvfullName;
        TextView datetimeAgo;

        public LikesyouViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            imgvLike = (ImageView) mView.findViewById(R.id.imgvLikeLikedYou);
        }

        public void setusernameLikeYou(String username) {
            tvuserName = (TextView) mView.findViewById(R.id.tvUsernameLikedyou);
            tvuserName.setText(username);
        }

        public void setfullNameLikeYou(String fullName) {
            tvfullName = (TextView) mView.findViewById(R.id.tvFullnameLikedyou);
            tvfullName.setText(fullName);

        }

        /**
         * Tries the offline cache first and falls back to the network. When the link is "none"
         * the default picture of the sex shows, the man's one when sex is neither "Man" nor "Woman".
         */
        public void setUserImageLikeYou(final String imageUri, Context context, String sex) {
            final CircleImageView circleImageView = (CircleImageView) mView.findViewById(R.id.imgProfileLikeYou);
            if (sex.equals("Man") && !imageUri.equals("none")) {
                Picasso.get().load(imageUri).networkPolicy(NetworkPolicy.OFFLINE).
                        placeholder(R.mipmap.man_defaultphoto).into(circleImageView, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        Picasso.get().load(imageUri).placeholder(R.mipmap.man_defaultphoto).into(circleImageView);
                    }
                });
            } else if (sex.equals("Woman") && !imageUri.equals("none")) {
                Picasso.get().load(imageUri).networkPolicy(NetworkPolicy.OFFLINE).
                        placeholder(R.mipmap.woman_defaultphoto).into(circleImageView, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        Picasso.get().load(imageUri).placeholder(R.mipmap.woman_defaultphoto).into(circleImageView);
                    }
                });
            } else if (sex.equals("Woman")) {
                circleImageView.setImageResource(R.mipmap.woman_defaultphoto);
            } else {
                circleImageView.setImageResource(R.mipmap.man_defaultphoto);
            }

        }

        public void setdateTimeAgo(String ago) {
            datetimeAgo = (TextView) mView.findViewById(R.id.tvTimeLikeYou);
            datetimeAgo.setText(ago);
        }
    }

    /**SHOW THE LIKE BUTTON FOR EACHUSERS LIKE*/
    private void getLikesuserinLoadactivity(final String iduserlike, final LikesyouViewHolder likesyouViewHolder) {
        // Picks the filled heart when this user's own myLikes already holds the liker's uid, read
        // once per bind; a tap on the heart sets it in getMyLikers.
        dbLikes.child(userID).child("myLikes").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // hasChild looks only for the liker's uid as a key under myLikes, so any entry
                // there counts as liked whatever fields it holds.
                if (dataSnapshot.hasChild(iduserlike)) {
                    likesyouViewHolder.imgvLike.setImageResource(R.mipmap.heart_match_like_true);
                } else {
                    likesyouViewHolder.imgvLike.setImageResource(R.mipmap.heart_match_like);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                /**-no actions-**/
            }
        });
    }

    /**ON CLICK ON ALL ITEMS*/
    private void onClickitem(final LikesyouViewHolder likesyouViewHolder, final String user_id_visit) {
        likesyouViewHolder.imgvLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag must be set before the read, because getMyLikers acts only while it is
                // true.
                iliked = true;

                getMyLikers(likesyouViewHolder, user_id_visit);
            }
        });
        likesyouViewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere else in the row opens the liker's profile, passing their uid as
                // from_user_id.
                Intent profileintent = new Intent(getActivity(), UserProfileActivity.class);
                profileintent.putExtra("from_user_id", user_id_visit);
                startActivity(profileintent);
            }
        });
        // Long press deletes the notification for this liker, and only that.
        likesyouViewHolder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                databaseNotificationApp.child(userID).child(user_id_visit).removeValue();
                // Returning true consumes the long press so the row's click does not also open the
                // profile. The adapter drops the row once its listener sees the removal.
                return true;
            }
        });

    }

    /**ENABLED LIKEBUTTON RESULTS*/
    private void getMyLikers(final LikesyouViewHolder likesyouViewHolder, final String user_id_visit) {
        // Toggles the like, from myLikes as read once at the tap; iliked is reset after the change.
        dbLikes.child(userID).child("myLikes").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (iliked) {
                    // Already liked: both mirror entries go (my myLikes entry for them and their
                    // fans entry for me), then the fan count is redone and the heart shows empty.
                    if (dataSnapshot.hasChild(user_id_visit)) {
                        dbLikes.child(userID).child("myLikes").child(user_id_visit).removeValue();
                        dbLikes.child(user_id_visit).child("fans").child(userID).removeValue();
                        countLikeUser(user_id_visit);
                        likesyouViewHolder.imgvLike.setImageResource(R.mipmap.heart_match_like);
                        iliked = false;
                    } else {
                        // A new like writes four separate values: a state and a server timestamp
                        // in my myLikes entry for them, and the same pair in their fans entry for
                        // me. The two reads below add the usernames.
                        dbLikes.child(userID).child("myLikes").child(user_id_visit).child("state_like").setValue("ILiked");
                        dbLikes.child(userID).child("myLikes").child(user_id_visit).child("date").setValue(ServerValue.TIMESTAMP);
                        dbLikes.child(user_id_visit).child("fans").child(userID).child("state_like").setValue("isLiked");
                        dbLikes.child(user_id_visit).child("fans").child(userID).child("date").setValue(ServerValue.TIMESTAMP);
                        countLikeUser(user_id_visit);
                        likesyouViewHolder.imgvLike.setImageResource(R.mipmap.heart_match_like_true);
                        // Copies my username into their fans entry for me.
                        classFirebase.getDbRefUSers().child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                String usernameFans = String.valueOf(dataSnapshot.child("username").getValue());
                                dbLikes.child(user_id_visit).child("fans").child(userID).child("username").setValue(usernameFans);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                /**-no actions-**/
                            }
                        });

                        // Copies their username into my myLikes entry for them.
                        classFirebase.getDbRefUSers().child(user_id_visit).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                String usernameLiked = String.valueOf(dataSnapshot.child("username").getValue());
                                dbLikes.child(userID).child("myLikes").child(user_id_visit).child("username").setValue(usernameLiked);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                /**-no action-**/
                            }
                        });
                        //--------------------ADD NOTIFICATIONS TO OTHERR USER THAT THEY LIKED-----------------------------------
                        try {
                            // The notification goes to the other user's node under my uid, so
                            // liking the same user again overwrites its time instead of adding a
                            // second row.
                            databaseNotificationApp.child(user_id_visit).child(userID).child("TimeAgoLiked").setValue(ServerValue.TIMESTAMP);

                        } catch (Exception e) {
                            /**ERROR are not allowed the app crach with try catch*/
                        }
                        Toast.makeText(getActivity(), R.string.sent_like_secce, Toast.LENGTH_SHORT).show();
                        // The counter rises only on a new like; the unlike branch does not lower
                        // it.
                        incrementCounter(user_id_visit);
                        iliked = false;
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**COUNT LIKE FROM USER*/
    private void countLikeUser(final String user_id_visit) {
        // Stores the fan count as a string in the profile, e.g. 3 fans becomes "3", read once
        // after a like or an unlike.
        dbLikes.child(user_id_visit).child("fans").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each fan is one child key, so the count is the number of distinct fan uids.
                long countLikes = dataSnapshot.getChildrenCount();
                profileUserdatabseRef.child(user_id_visit).child("likes").setValue(String.valueOf(countLikes));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


}
