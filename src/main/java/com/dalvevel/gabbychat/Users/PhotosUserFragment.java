/*
 * Shows the visited user's pictures in a grid once access is settled. A single read of that user's
 * security settings either builds the adapter at once or hands off to a live watch of that user's
 * followers. The watch builds the adapter when the signed-in user appears among the followers and
 * removes it, showing the notice text instead, when they are gone. Each grid cell re-reads its
 * picture's entry for the thumbnail URL, which both fills the image and is passed to the post
 * screen when the cell is tapped.
 */
package com.dalvevel.gabbychat.Users;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Models.myPictures;
import com.dalvevel.gabbychat.MyProfile.PhotosFragment;
import com.dalvevel.gabbychat.R;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

/**
 * The visited user's pictures (users/<v>/images) in a three-column grid, shown when that user's
 * "photos" setting is "public" or the signed-in user follows them. A cell opens the post of that
 * picture.
 */
public class PhotosUserFragment extends Fragment {

    private View view;
    private RecyclerView rvUserImages;
    private TextView tvSecurityPhotos;
    private dbClassFirebase classFirebase;
    private DatabaseReference dbImagesUser;
    private FirebaseRecyclerAdapter<myPictures, PhotosFragment.myImagesViewHolder> firebaseRecyclerAdapter;
    private String user_id_viseted;

    public PhotosUserFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_photos_user, container, false);
        // Taken from a static field of UserProfileActivity, so that activity must set it before
        // this view is built; every database path used below depends on it.
        user_id_viseted = UserProfileActivity.user_id_visit;
        widgets();
        getSecurityProfileUser();
        return view;
    }

    private void widgets() {
        classFirebase = new dbClassFirebase();
        dbImagesUser = classFirebase.getDbRefUSers().child(user_id_viseted).child("images");
        tvSecurityPhotos = view.findViewById(R.id.tvSecurityPhotos);
        rvUserImages = view.findViewById(R.id.rvUserImages);
        rvUserImages.setHasFixedSize(true);
        rvUserImages.setLayoutManager(new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false));
    }

    private void getSecurityProfileUser() {
        classFirebase.getDbrefSecurityProfile(user_id_viseted).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // String.valueOf turns a missing setting into the text "null", so any value other
                // than exactly "public", absence included, goes to the follower check.
                if (String.valueOf(snapshot.child("photos").getValue()).equals("public")) {
                    firebaseRecycler();
                } else {
                    checkisFollowerVisitedProfile();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void checkisFollowerVisitedProfile() {
        // A persistent listener, unlike the single read above: it fires again whenever this user's
        // followers change, so access follows a follow or unfollow while the screen is open.
        classFirebase.getDbrefFollowers().child(user_id_viseted).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.hasChild(classFirebase.getUserID())) {
                    tvSecurityPhotos.setVisibility(View.GONE);
                    // Keeps the adapter from being rebuilt on every later change to the followers
                    // while the signed-in user is still among them.
                    if (firebaseRecyclerAdapter == null) {
                        firebaseRecycler();
                    }
                } else {
                    tvSecurityPhotos.setVisibility(View.VISIBLE);
                    // Detaching and nulling the adapter lets the null check above build a fresh
                    // one if the user is followed again.
                    rvUserImages.setAdapter(null);
                    firebaseRecyclerAdapter = null;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void firebaseRecycler() {
        firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<myPictures, PhotosFragment.myImagesViewHolder>(
                myPictures.class, R.layout.layout_myimages, PhotosFragment.myImagesViewHolder.class, dbImagesUser) {
            @Override
            protected void populateViewHolder(final PhotosFragment.myImagesViewHolder viewHolder, myPictures model, int position) {
                // The model is not read; the row's key is looked up again with a one-off read to
                // get thumb_picture.
                dbImagesUser.child(getRef(position).getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // String.valueOf gives "null" when the entry has no thumb_picture, and
                        // that text is what the cell and the click then use.
                        final String getThumbImage = String.valueOf(dataSnapshot.child("thumb_picture").getValue());
                        viewHolder.setmyImage(getThumbImage, getContext());
                        // PhotoPostUsersActivity finds the post whose postImage is this URL.
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent img = new Intent(getActivity(), PhotoPostUsersActivity.class);
                                img.putExtra("myimage_click", getThumbImage);
                                startActivity(img);
                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
        };
        rvUserImages.setAdapter(firebaseRecyclerAdapter);
    }
}
