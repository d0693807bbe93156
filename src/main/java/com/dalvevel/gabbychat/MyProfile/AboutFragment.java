package com.dalvevel.gabbychat.MyProfile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Profile tab with the signed-in user's details from profile_user/<me>. ProfileActivity reads the
 * four static views to hand their texts to EditProfileActivity.
 */
public class AboutFragment extends Fragment {

    public static TextView tvLiveIn, tvOrigin, tvWork, tvRelation;
    private TextView tvBirthAbout, tvAgeProfile, tvSex, tvJoinedBitLike;
    private View view;
    private dbClassFirebase classFirebase;

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_about, container, false);
        widgets();
        retreiveDataFromFirebase();
        return view;
    }

    private void widgets() {
        classFirebase = new dbClassFirebase();
        tvBirthAbout = view.findViewById(R.id.tvBirthAbout);
        tvAgeProfile = view.findViewById(R.id.tvAgeProfile);
        tvSex = view.findViewById(R.id.tvSex);
        tvLiveIn = view.findViewById(R.id.tvLiveIn);
        tvOrigin = view.findViewById(R.id.tvOriginCity);
        tvWork = view.findViewById(R.id.tvWork);
        tvRelation = view.findViewById(R.id.tvRelation);
        tvJoinedBitLike = view.findViewById(R.id.tvJoinedBitLike);
    }

    private void retreiveDataFromFirebase() {
        classFirebase.getDbrefProfile().child(classFirebase.getUserID()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                tvBirthAbout.setText(snapshot.child("birthDay").getValue() + " / " + snapshot.child("birthMonth").getValue()
                        + " / " + snapshot.child("birthYears").getValue());
                tvAgeProfile.setText(String.valueOf(snapshot.child("age").getValue()));
                tvSex.setText(String.valueOf(snapshot.child("sex").getValue()));
                tvLiveIn.setText(String.valueOf(snapshot.child("liveIn").getValue()));
                tvOrigin.setText(String.valueOf(snapshot.child("originIn").getValue()));
                tvWork.setText(String.valueOf(snapshot.child("work").getValue()));
                tvRelation.setText(String.valueOf(snapshot.child("relationship").getValue()));
                tvJoinedBitLike.setText(String.valueOf(snapshot.child("joinedbBitLike").getValue()));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        classFirebase.getDbrefProfile().keepSynced(true);
    }
}
