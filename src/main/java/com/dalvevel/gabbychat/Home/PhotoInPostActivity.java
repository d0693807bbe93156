package com.dalvevel.gabbychat.Home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.MyProfile.ProfileActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.UserProfileActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * A post's picture ("uriimgv") full screen and zoomable, under the name of its poster
 * ("userPosterID"); the name opens the poster's profile.
 */
public class PhotoInPostActivity extends AppCompatActivity {
    private ImageView imgvPhotoInPost;
    private TextView tvPosterPhotoInPost;
    private ProgressBar pbPhotoInPost;
    private String uriimgv, userPosterID;
    private dbClassFirebase classFirebase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_in_post);
        uriimgv = getIntent().getStringExtra("uriimgv");
        userPosterID = getIntent().getStringExtra("userPosterID");
        widgets();
        getPosterName();
    }

    private void widgets() {
        classFirebase = new dbClassFirebase();
        imgvPhotoInPost = findViewById(R.id.imgvPhotoInPost);
        tvPosterPhotoInPost = findViewById(R.id.tvPosterPhotoInPost);
        pbPhotoInPost = findViewById(R.id.pbPhotoInPost);
        PhotoViewAttacher photoAttacher = new PhotoViewAttacher(imgvPhotoInPost);
        photoAttacher.update();
    }

    private void getPosterName() {
        classFirebase.getDbrefProfile().child(userPosterID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String firstName = String.valueOf(dataSnapshot.child("firstName").getValue());
                String lastName = String.valueOf(dataSnapshot.child("lastName").getValue());
                tvPosterPhotoInPost.setText(firstName + " " + lastName);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        tvPosterPhotoInPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userPosterID.equals(classFirebase.getUserID())) {
                    startActivity(new Intent(PhotoInPostActivity.this, ProfileActivity.class));
                } else {
                    Intent profileuser = new Intent(PhotoInPostActivity.this, UserProfileActivity.class);
                    profileuser.putExtra("from_user_id", userPosterID);
                    startActivity(profileuser);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        OnlineUser.setUserOnlineTrue(classFirebase);
        AppState.setAppStateStart(classFirebase);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Picasso.get().load(uriimgv).placeholder(R.drawable.placeholder_image).into(imgvPhotoInPost, new Callback() {
            @Override
            public void onSuccess() {
                pbPhotoInPost.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {
                pbPhotoInPost.setVisibility(View.GONE);
                Toast.makeText(PhotoInPostActivity.this, R.string.error_display_image, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        OnlineUser.setUserOnlinePause(classFirebase);
        AppState.setAppStatePause(classFirebase);
    }
}
