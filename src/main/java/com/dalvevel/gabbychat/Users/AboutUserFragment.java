/*
 * Shows a visited user's profile details (birth date, where they live and come from, work, joining
 * info, age, sex, relationship) in a fragment, gated by that user's about-info privacy setting. On
 * each start it reads the setting once: "public" leads straight to a live listener on the visited
 * profile, and any other value leads to a live listener on the visited user's followers, which
 * loads the profile only when the signed-in user is among them and otherwise shows the security
 * layout. Both lasting listeners are kept in fields so onStop can remove them.
 */
package com.dalvevel.gabbychat.Users;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Home.HomeActivity;
import com.dalvevel.gabbychat.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class AboutUserFragment extends Fragment {
    private static final String TAG = "AboutuserFragment";
    /**
     * Public and static, so any class can reach these views, and the last fragment to run
     * widgets() sets them.
     */
    public static TextView tvOrigin, tvWork, tvLiveIn;
    /**
     * Static copies of the visited user's age and sex, rewritten from every profile snapshot; a
     * missing child yields the text "null".
     */
    public static String Age, sex;
    private TextView tvSex, tvJoinedBitLike,tvAgeProfile;
    private TextView tvbirthDay, tvbirthMonth, tvbirthYears, tvRelationUser;
    private ImageView imgEdit;
    private View view;
    private LinearLayout lySecurityAbout;
    private Intent intentEditProfile;
    /**
     * dbRef and dbFollowersVisited are set only when their listeners are added, so each is
     * non-null whenever its listener field is.
     */
    private DatabaseReference dbRef, dbMyuser, dbFollowersVisited;
    // the lasting listeners, removed when the fragment stops (onStart adds them again)
    private ValueEventListener profileListener, followersListener;
    private dbClassFirebase classFirebase;

    //firebase
    private FirebaseUser user;
    private String userID ;
    /**
     * The visited user's ID, copied once from UserProfileActivity's static field when the view is
     * created.
     */
    String user_id_viseted;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_about_user, container, false);
        // Only retreiveDataFromFirebase uses this copy; the privacy and follower checks read
        // UserProfileActivity.user_id_visit again each time they run.
        user_id_viseted = UserProfileActivity.user_id_visit;

        widgets();
        onClickEvent();
        HomeActivity.isFirstUse=false;
        user = FirebaseAuth.getInstance().getCurrentUser();
        // Needs a signed-in user, since getUid() is called on the result with no null check.
        userID = String.valueOf(user.getUid());
        dbMyuser= FirebaseDatabase.getInstance().getReference().child(getString(R.string.dbName_users))
                .child(userID);


        // Stays hidden unless checkisFollowerVisitedProfile finds the signed-in user is not a
        // follower.
        lySecurityAbout = (LinearLayout) view.findViewById(R.id.lySecurityAbout);

        return view;
    }

    private void widgets() {
        tvbirthDay = (TextView)view. findViewById(R.id.tvDaysBirth);
        tvRelationUser = (TextView)view. findViewById(R.id.tvRelationUser);
        tvbirthMonth = (TextView)view. findViewById(R.id.tvMonthBirth);
        tvbirthYears = (TextView)view. findViewById(R.id.tvYearsBirth);
        tvLiveIn=(TextView)view.findViewById(R.id.tvLiveIn);
        tvOrigin=(TextView)view.findViewById(R.id.tvOriginCity);
        tvWork = (TextView)view.findViewById(R.id.tvWork);
        tvJoinedBitLike=(TextView)view.findViewById(R.id.tvJoinedBitLike);
        tvAgeProfile = (TextView)view.findViewById(R.id.tvAgeProfile);

        tvSex=(TextView)view.findViewById(R.id.tvSex);

        // onStart uses classFirebase, so widgets() must run in onCreateView, which the fragment
        // lifecycle calls before onStart.
        classFirebase=new dbClassFirebase();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every onStart. Each run can end in retreiveDataFromFirebase, whose lasting
        // listener onStop removes.
        getSecurityProfileUser();
        classFirebase.getDbrefProfile().keepSynced(true);
        classFirebase.getDbRefUSers().keepSynced(true);
    }

    private void retreiveDataFromFirebase() {
        // Each followers change can call this again, so the earlier profile listener is dropped
        // first and at most one stays attached.
        if (profileListener != null) dbRef.removeEventListener(profileListener);
        dbRef=classFirebase.getDbrefProfile().child(user_id_viseted);
        //sync database
        dbRef.keepSynced(true);

        // addValueEventListener returns the listener it was given; keeping it lets both this
        // method and onStop remove it.
        profileListener = dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // getValue() is null for a missing child, which String.valueOf shows as "null".
                String birthDayFdb = String.valueOf(snapshot.child("birthDay").getValue());
                String birthMonthFdb =String.valueOf(snapshot.child("birthMonth").getValue());
                String birthYearsFdb =String.valueOf(snapshot.child("birthYears").getValue());
                String liveInFdb =String.valueOf(snapshot.child("liveIn").getValue());
                String originInFdb =String.valueOf(snapshot.child("originIn").getValue());
                String workFdb =String.valueOf(snapshot.child("work").getValue());
                String joinedbBitLikeFdb =String.valueOf(snapshot.child("joinedbBitLike").getValue());
                String relationFdb =String.valueOf(snapshot.child("relationship").getValue());
                Age=String.valueOf(snapshot.child("age").getValue());
                sex = String.valueOf(snapshot.child("sex").getValue());


                tvRelationUser.setText(relationFdb);
                tvbirthDay.setText(birthDayFdb);
                // The month and year views get a " / " prefix, so the three views read as one
                // date, e.g. "5 / 3 / 1990".
                tvbirthMonth.setText(" / "+birthMonthFdb);
                tvbirthYears.setText(" / "+birthYearsFdb);
                tvLiveIn.setText(liveInFdb);
                tvOrigin.setText(originInFdb);
                tvWork.setText(workFdb);
                tvJoinedBitLike.setText(joinedbBitLikeFdb);
                tvAgeProfile.setText(Age);
                tvSex.setText(sex);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }


    private void getSecurityProfileUser(){
       DatabaseReference reference= classFirebase.getDbrefSecurityProfile(UserProfileActivity.user_id_visit);

       reference.addListenerForSingleValueEvent(new ValueEventListener() {
           @Override
           public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing "about_info" becomes "null", which is not "public", so the profile is
                // then shown only to followers.
                String getKindOfSecurity = String.valueOf(snapshot.child("about_info").getValue());

                if(getKindOfSecurity.equals("public")){
                    retreiveDataFromFirebase();
                }else{
                    checkisFollowerVisitedProfile();
                }
           }

           @Override
           public void onCancelled(@NonNull DatabaseError error) {

           }
       });

    }

    private void checkisFollowerVisitedProfile(){
        dbFollowersVisited=classFirebase.getDbrefFollowers().child(UserProfileActivity.user_id_visit);
        // A lasting listener, so gaining or losing a follower re-runs the check; each start
        // replaces the field, and onStop removes the listener it holds.
        followersListener = dbFollowersVisited.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
               // Children of the followers node are keyed by user ID, so the signed-in user is a
               // follower when their ID is one of the keys.
               if(snapshot.hasChild(classFirebase.getUserID())){
                   retreiveDataFromFirebase();
               }else{
                   lySecurityAbout.setVisibility(View.VISIBLE);
               }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Which listener exists depends on the privacy path taken, so each removal is guarded by
        // its own null check.
        if (profileListener != null) dbRef.removeEventListener(profileListener);
        if (followersListener != null) dbFollowersVisited.removeEventListener(followersListener);
    }

    private void onClickEvent() {
      

    }


}
