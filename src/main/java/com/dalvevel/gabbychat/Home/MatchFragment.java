/*
 * Shows a horizontal list of members of the other sex in the viewer's age band, read from the
 * Firebase "match" node, and lets the viewer like, message or open each one. onCreateView binds
 * the views, then checkUserSex reads the viewer's profile once to pick the band and the
 * "match/<sex>/<band>" reference. firebaseRecyclerview then builds a FirebaseRecyclerAdapter over
 * that reference. Each bound row fetches its user's profile and username, sets its heart from the
 * viewer's myLikes and wires its taps. A heart tap runs getMyLikers, which toggles paired entries
 * under likes/<viewer>/myLikes and likes/<target>/fans and rewrites the target's likes count; a
 * like also adds a notification and bumps a count transaction.
 */
package com.dalvevel.gabbychat.Home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.Chat.ChatActivity;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Models.Match;
import com.dalvevel.gabbychat.MyProfile.ProfileActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.UserProfileActivity;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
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

import java.util.ArrayList;
import java.util.Random;

public class MatchFragment extends Fragment {
    /**
     * References to the users, likes, profile_user and Notifications_app nodes. dbrefmatch stays
     * null until checkUserSex has read the viewer's profile, and both firebaseRecyclerview and
     * setRandomPosition depend on it.
     */
    private DatabaseReference dbUserRef, dbLikes, dbrefmatch, profileUserdatabseRef, databaseNotificationApp;
    private RecyclerView rcvMatchUsers;
    /**
     * Created only once the profile shows a completed location, so it can still be null in
     * onDestroyView.
     */
    private FirebaseRecyclerAdapter<Match, matchViewHolder> matchRecyclerAdapte;
    private FirebaseAuth mAuth;
    private String current_user_id, ageSearchparty;
    /**
     * Shared between a heart tap and the getMyLikers read it starts: set true on the tap and
     * cleared after the toggle.
     */
    private boolean iliked;
    private dbClassFirebase classFirebase;
    private LinearLayout lySearchCompletProfile;
    private TextView tvGotoEditProfileSearch;
    View view;
    /**
     * counter holds the last value from randomposition; valueFive is set to 1 when the adapter is
     * built.
     */
    private int counter = 0, valueFive;
    private Button btnAddPhoto;
    private ArrayList<String> al;
    private ArrayAdapter<String> arrayAdapter;
    private Random r;

    public MatchFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_match, container, false);

        mAuth = FirebaseAuth.getInstance();
        // getUid returns null when no one is signed in, so this line needs a signed-in user or
        // toString throws.
        current_user_id = mAuth.getUid().toString();
        classFirebase = new dbClassFirebase();

        profileUserdatabseRef = FirebaseDatabase.getInstance().getReference().child("profile_user");
        databaseNotificationApp = FirebaseDatabase.getInstance().getReference().child("Notifications_app");


        // widgets must run first, because checkUserSex sets a listener on tvGotoEditProfileSearch
        // and its callback toggles lySearchCompletProfile, and both are found there.
        widgets();
        checkUserSex();

        return view;
    }


    private void checkUserSex() {
        // The link to ProfileActivity is wired whether or not the panel ends up visible.
        tvGotoEditProfileSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent autoProfile = new Intent(getActivity(), ProfileActivity.class);
                startActivity(autoProfile);
            }
        });


        // This is a one-shot read, so later edits to the viewer's profile do not rebuild the list
        // while this view lives.
        profileUserdatabseRef.child(current_user_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                String liveIn = String.valueOf(dataSnapshot.child("liveIn").getValue());
                String age = String.valueOf(dataSnapshot.child("age").getValue());
                String sex = String.valueOf(dataSnapshot.child("sex").getValue());


                // The literal "City-Country" in liveIn shows the complete-profile panel and stops
                // here, so no adapter is built and the list stays empty.
                if (liveIn.equals("City-Country")) {
                    lySearchCompletProfile.setVisibility(View.VISIBLE);
                } else {
                    lySearchCompletProfile.setVisibility(View.GONE);
                    // Age is taken as the first space-separated token, so "27 years" gives "27". A
                    // token that is not an integer, including "null" for a missing age, makes
                    // parseInt throw.
                    String separated = age.split(" ")[0];

                    // Bands: 27 falls in 26-35, and 46 or more gives "+46". The branches together
                    // cover every int, so ageSearchparty is always set before it is used below.
                    if (Integer.parseInt(separated) < 18) {
                        ageSearchparty = "13-18";
                    } else if (Integer.parseInt(separated) >= 18 && Integer.parseInt(separated) <= 25) {
                        ageSearchparty = "18-25";
                    } else if (Integer.parseInt(separated) >= 26 && Integer.parseInt(separated) <= 35) {
                        ageSearchparty = "26-35";
                    } else if (Integer.parseInt(separated) >= 36 && Integer.parseInt(separated) <= 45) {
                        ageSearchparty = "36-45";
                    } else if (Integer.parseInt(separated) >= 46) {
                        ageSearchparty = "+46";
                    }
                    // The list shows the other sex. "Man" reads match/Woman/<band>, and any other
                    // value, including "null" for a missing sex, reads match/Man/<band>.
                    if (sex.equals("Man")) {

                        dbrefmatch = FirebaseDatabase.getInstance().getReference().child("match").child("Woman").child(ageSearchparty);

                    } else {

                        dbrefmatch = FirebaseDatabase.getInstance().getReference().child("match").child("Man").child(ageSearchparty);
                    }
                    firebaseRecyclerview();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

        // keepSynced keeps the client cache of these nodes current even without active listeners,
        // so the one-shot reads elsewhere can be served from fresh local data.
        classFirebase.getDbrefLikes().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);
        classFirebase.getDbRefUSers().keepSynced(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (matchRecyclerAdapte != null) {
            // cleanup detaches the adapter's listener from the query, so rows stop updating once
            // the view is gone.
            matchRecyclerAdapte.cleanup();
        }
    }

    private void widgets() {

        dbUserRef = FirebaseDatabase.getInstance().getReference().child("users");
        dbLikes = FirebaseDatabase.getInstance().getReference().child("likes");


        rcvMatchUsers = (RecyclerView) view.findViewById(R.id.rcvUsersMatch);
        // Declares that item changes never resize the RecyclerView itself, which lets it skip a
        // full relayout on adapter updates.
        rcvMatchUsers.setHasFixedSize(true);
        // Horizontal with reverseLayout set to true, so position 0 sits at the end edge and later
        // rows extend toward the start.
        rcvMatchUsers.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, true));


        lySearchCompletProfile = (LinearLayout) view.findViewById(R.id.lySearchCompleteProfiel);
        tvGotoEditProfileSearch = (TextView) view.findViewById(R.id.tvGotoProfileSearch);

    }

    private void firebaseRecyclerview() {

        // The adapter is built inside this read's callback, so it exists only after the viewer's
        // profile has been fetched again.
        profileUserdatabseRef.child(current_user_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {


                valueFive = 1;

                // Rows are the children of the chosen band, sorted by their "number" child in
                // ascending order. Children without that child sort first, since Firebase orders
                // nulls before values.
                Query query = dbrefmatch.orderByChild("number");

                matchRecyclerAdapte = new FirebaseRecyclerAdapter<Match, matchViewHolder>(Match.class, R.layout.custom_match_users, matchViewHolder.class, query) {

                    @Override
                    protected void populateViewHolder(final matchViewHolder viewHolder, Match model, int position) {


                        // The child key of the match entry is the row's user id, and every lookup
                        // and click below uses it.
                        final String key = getRef(position).getKey();

                        // Clears any ad views left from an earlier bind of this recycled holder
                        // before the slot is shown or hidden.
                        viewHolder.adContainer.removeAllViews();

                        // The ad slot is shown at position 1, position 5 and at every multiple of
                        // ten from 10 to 410 but 230. Past 410 no row shows it.
                        if (position == 5 || position == 1 || position == 10 || position == 20 || position == 30
                                || position == 40 || position == 50 || position == 60 || position == 70 || position == 80 || position == 90
                                || position == 100 || position == 110 || position == 120 || position == 330 || position == 130 || position == 140
                                || position == 150 || position == 160 || position == 170 || position == 240 || position == 220 || position == 210
                                || position == 200 || position == 190 || position == 180 || position == 250 || position == 260 || position == 270
                                || position == 280 || position == 290 || position == 300 || position == 320
                                || position == 340 || position == 350 || position == 310 || position == 360 || position == 370
                                || position == 380 || position == 390 || position == 400 || position == 410) {
                            viewHolder.adContainer.setVisibility(View.VISIBLE);
                            viewHolder.getAdsRectangle(getActivity());

                        } else {
                            viewHolder.adContainer.setVisibility(View.GONE);
                        }


                        // The row's user is read once on each bind, so a recycled holder shows
                        // only the user it is bound to.
                        profileUserdatabseRef.child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                String photoProfile = String.valueOf(dataSnapshot.child("photoProfile").getValue());
                                String age = String.valueOf(dataSnapshot.child("age").getValue());
                                String liveIn = String.valueOf(dataSnapshot.child("liveIn").getValue());
                                String sex = String.valueOf(dataSnapshot.child("sex").getValue());


                                viewHolder.setageMatch(age);
                                viewHolder.setliveInMatch(liveIn);
                                viewHolder.setUserImageMatch(photoProfile, getContext(), sex);

                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });

                        // Usernames live under users, separate from profile_user, so a second read
                        // fills in the name.
                        dbUserRef.child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {


                                String username = String.valueOf(dataSnapshot.child("username").getValue());

                                viewHolder.setusernameMatch(username);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });


                        // The viewer's own entry can appear in the band. For that entry the
                        // message and heart icons are hidden and the whole row opens
                        // ProfileActivity instead.
                        if (key.equals(current_user_id)) {
                            viewHolder.imgvMessageMatch.setVisibility(View.GONE);
                            viewHolder.imgvHeartMatch.setVisibility(View.GONE);

                            viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent autoProfile = new Intent(getActivity(), ProfileActivity.class);
                                    startActivity(autoProfile);

                                }
                            });

                        } else {

                            viewHolder.imgvMessageMatch.setVisibility(View.VISIBLE);
                            viewHolder.imgvHeartMatch.setVisibility(View.VISIBLE);

                            // Other users get message, heart and photo listeners bound to this
                            // key.
                            onClickEvent(viewHolder, key);
                        }
                        // Sets the initial heart icon from the viewer's myLikes list; a heart tap
                        // sets it again itself.
                        getLikesuserinLoadactivity(key, viewHolder);

                    }
                };
                rcvMatchUsers.setAdapter(matchRecyclerAdapte);


            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


    }

    private int randomposition() {
        r = new Random();
        // Returns a value from counter to counter plus 9999998. With counter at 0 and a draw of 42
        // it gives 42, and the next call then starts from 42.
        return r.nextInt(9999999) + 0 + counter;

    }

    private void setRandomPosition() {

        counter = randomposition();
        // Writes the value as a string under the viewer's entry in the current band, so dbrefmatch
        // must already be set.
        dbrefmatch.child(current_user_id).child("randomPosition").setValue(String.valueOf(counter));
    }

    public void incrementCounter(String userId) {

        // Uses a transaction so that concurrent likes from several clients each add one: Firebase
        // reruns doTransaction with the latest value when another write wins.
        classFirebase.dbrefCountRef().child(userId).child("count").runTransaction(new Transaction.Handler() {


            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {


                // An empty count starts at 1; otherwise a stored 4 becomes 5. Integers come back
                // from the database as Long, which is the type the cast expects.
                if (mutableData.getValue() == null) {
                    mutableData.setValue(1);
                } else {
                    mutableData.setValue(((Long) mutableData.getValue() + 1));
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {


            }
        });
    }

    private void onClickEvent(final matchViewHolder matchv, final String idvisited) {


        matchv.imgvMessageMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intProfileUser = new Intent(getActivity(), ChatActivity.class);
                // ChatActivity and UserProfileActivity both receive the other user's id under
                // "from_user_id".
                intProfileUser.putExtra("from_user_id", idvisited);
                startActivity(intProfileUser);

            }
        });


        matchv.imgvHeartMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is armed before getMyLikers reads myLikes once. That read acts only
                // while the flag is true and clears it after one toggle, which also writes the
                // target's profile "likes" count.
                iliked = true;
                getMyLikers(matchv, idvisited);


            }
        });


        matchv.imgvUserMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent intProfileUser = new Intent(getActivity(), UserProfileActivity.class);
                intProfileUser.putExtra("from_user_id", idvisited);
                startActivity(intProfileUser);

            }
        });

    }

    private void getLikesuserinLoadactivity(final String idusermatch, final matchViewHolder viewHolder) {

        // Reads the viewer's myLikes once per bind. A hit means a child keyed by this row's user
        // id exists.
        dbLikes.child(current_user_id).child("myLikes").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(idusermatch)) {
                    viewHolder.imgvHeartMatch.setImageResource(R.mipmap.heart_match_like_true);
                } else {
                    viewHolder.imgvHeartMatch.setImageResource(R.mipmap.heart_match_like);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void countLikeUser(final String user_id_visit) {

        // Counts the children under fans, so each distinct liker counts once: 3 fans store "3",
        // and no fans store "0".
        dbLikes.child(user_id_visit).child("fans").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // Store the number of fans as the user's likes count

                long count = dataSnapshot.getChildrenCount();

                // The count is stored as a string, not a number, in the profile's likes field.
                profileUserdatabseRef.child(user_id_visit).child("likes").setValue(String.valueOf(count));

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


    }

    private void getMyLikers(final matchViewHolder holder, final String idusermatch) {

        // A single read decides the direction: an existing myLikes entry means unlike, and none
        // means like.
        dbLikes.child(current_user_id).child("myLikes").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if (iliked) {
                    if (dataSnapshot.hasChild(idusermatch)) {

                        // An unlike removes both mirrored entries, then recounts the target's
                        // fans.
                        dbLikes.child(current_user_id).child("myLikes").child(idusermatch).removeValue();
                        dbLikes.child(idusermatch).child("fans").child(current_user_id).removeValue();
                        countLikeUser(idusermatch);

                        holder.imgvHeartMatch.setImageResource(R.mipmap.heart_match_like);
                        iliked = false;

                    } else {


                        // A like writes a state and a server timestamp on both sides.
                        // ServerValue.TIMESTAMP is replaced by the server's time in milliseconds
                        // when it is written.
                        dbLikes.child(current_user_id).child("myLikes").child(idusermatch).child("state_like").setValue("ILiked");

                        dbLikes.child(current_user_id).child("myLikes").child(idusermatch).child("date").setValue(ServerValue.TIMESTAMP);

                        // This node wil going to have all the fans who likes this users
                        dbLikes.child(idusermatch).child("fans").child(current_user_id).child("state_like").setValue("isLiked");
                        dbLikes.child(idusermatch).child("fans").child(current_user_id).child("date").setValue(ServerValue.TIMESTAMP);
                        countLikeUser(idusermatch);
                        holder.imgvHeartMatch.setImageResource(R.mipmap.heart_match_like_true);


                        // Copies the viewer's username into the fan entry, so the target's fans
                        // list can show names without another lookup.
                        classFirebase.getDbRefUSers().child(current_user_id).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                String usernameLikers = String.valueOf(dataSnapshot.child("username").getValue());
                                dbLikes.child(idusermatch).child("fans").child(current_user_id).child("username").setValue(usernameLikers);


                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });


                        // Likewise copies the target's username into the viewer's myLikes entry.
                        classFirebase.getDbRefUSers().child(idusermatch).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                String usernameAdmirer = String.valueOf(dataSnapshot.child("username").getValue());
                                dbLikes.child(current_user_id).child("myLikes").child(idusermatch).child("username").setValue(usernameAdmirer);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });


                        // The notification entry is keyed by target, then liker. A repeat like by
                        // the same viewer therefore overwrites its time rather than adding an
                        // entry, while the count still grows by one.
                        try {

                            // Any exception here is swallowed, which also skips incrementCounter.
                            databaseNotificationApp.child("likes").child(idusermatch).child(current_user_id).child("TimeAgoLiked")
                                    .setValue(ServerValue.TIMESTAMP);

                            incrementCounter(idusermatch);


                        } catch (Exception e) {

                        }

                        iliked = false;

                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


    }

    /**
     * Declared public and static because the adapter receives its class and builds each holder
     * through this View constructor.
     */
    public static class matchViewHolder extends RecyclerView.ViewHolder {

        View mView;
        ImageView imgvHeartMatch;
        ImageView imgvMessageMatch;
        ImageView imgvUserMatch;

        LinearLayout adContainer;

        public matchViewHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;

            // These views are looked up once per holder, while the text views are found again on
            // each setter call.
            imgvHeartMatch = (ImageView) mView.findViewById(R.id.imgvHeartMatch);
            imgvMessageMatch = (ImageView) mView.findViewById(R.id.imgvMessageMatch);
            imgvUserMatch = (ImageView) mView.findViewById(R.id.imgvUserMatch);
            adContainer = (LinearLayout) mView.findViewById(R.id.regAdsMatchs);

        }

        public void getAdsRectangle(Context context) {

        }

        /**
         * Each setter looks up its TextView in the row on every call. A missing database value
         * arrives here as the text "null", produced by String.valueOf.
         */
        public void setusernameMatch(String username) {

            TextView tvUserNameMatch = (TextView) mView.findViewById(R.id.tvUserNameMatch);
            tvUserNameMatch.setText(username);


        }

        public void setageMatch(String age) {

            TextView tvAgeMatchuser = (TextView) mView.findViewById(R.id.tvAgeMatchuser);
            tvAgeMatchuser.setText(age);


        }

        public void setliveInMatch(String liveIn) {

            TextView tvLiveInMatch = (TextView) mView.findViewById(R.id.tvLiveInUserMatch);
            tvLiveInMatch.setText(liveIn);

        }

        public void setUserImageMatch(String photoProfile, Context context, String sex) {


            // Picks the picture from sex and the "none" marker. A URL is loaded for either sex,
            // and a default drawable is loaded when photoProfile is "none". A sex other than "Man"
            // or "Woman" loads nothing, leaving whatever the recycled ImageView last showed.
            if (sex.equals("Man") && !photoProfile.equals("none")) {


                Picasso.get().load(photoProfile).into(imgvUserMatch);


            } else if (sex.equals("Woman") && !photoProfile.equals("none")) {

                Picasso.get().load(photoProfile).into(imgvUserMatch);

            } else if (sex.equals("Man") && photoProfile.equals("none")) {

                Picasso.get().load(R.drawable.man_defaultphoto_match).into(imgvUserMatch);

            } else if (sex.equals("Woman") && photoProfile.equals("none")) {

                Picasso.get().load(R.drawable.woman_defaultphoto_match).into(imgvUserMatch);


            }
        }


    }
}
