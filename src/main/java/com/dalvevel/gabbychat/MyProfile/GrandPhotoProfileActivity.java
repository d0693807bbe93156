/*
 * Shows one profile picture full screen with pinch zoom. onCreate takes the image URL from the
 * "urlphoto" extra and wraps the ImageView in a PhotoViewAttacher. onStart then loads the picture
 * with Picasso, first from its cache only and, if that fails, from the network. After each
 * successful load the attacher is refreshed so the zoom bounds match the picture. onResume and
 * onPause report the user as online or paused through the same dbClassFirebase instance that
 * onStart also uses.
 */
package com.dalvevel.gabbychat.MyProfile;

import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoViewAttacher;

public class GrandPhotoProfileActivity extends AppCompatActivity {
    private ImageView imgvDisplayImgProfile;
    private String urlimgv;
    private dbClassFirebase classFirebase;
    private ProgressBar pbGrandProfilePhoto;
    private PhotoViewAttacher photoAttacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grand_photo_profile);
        // If the extra is absent this is null, and Picasso then makes no request and only shows
        // the placeholder.
        urlimgv = getIntent().getStringExtra("urlphoto");
        Widgets();
        // Lifts every StrictMode thread check on the main thread from this point on. Widgets() has
        // already run when this happens.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

    }

    private void Widgets() {
        classFirebase = new dbClassFirebase();
        imgvDisplayImgProfile = findViewById(R.id.imgvGranPhotoProfile);
        pbGrandProfilePhoto = findViewById(R.id.pbGrandProfilePhoto);
        // The attacher must wrap the ImageView before an image is set; update() recalculates its
        // zoom matrix after the view's drawable changes (again once the picture has loaded).
        photoAttacher = new PhotoViewAttacher(imgvDisplayImgProfile);
        photoAttacher.update();

    }

    @Override
    protected void onResume() {
        super.onResume();
        //Online State
        OnlineUser.setUserOnlineTrue(classFirebase);
        AppState.setAppStateStart(classFirebase);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // NetworkPolicy.OFFLINE makes Picasso answer from its cache only, so a picture that has
        // never been cached lands in onError, where the network load happens.
        Picasso.get().load(urlimgv).placeholder(R.drawable.placeholder_image).networkPolicy(NetworkPolicy.OFFLINE).into(imgvDisplayImgProfile, new Callback() {
            @Override
            public void onSuccess() {
                photoAttacher.update();
                // The spinner is hidden only once a picture is actually shown or the cached load
                // has failed.
                pbGrandProfilePhoto.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(GrandPhotoProfileActivity.this, R.string.error_display_image, Toast.LENGTH_SHORT).show();
                // This retry's callback only fits the zoom to the loaded picture, so a failure here
                // only leaves the placeholder shown; the progress bar is hidden on the next line
                // either way.
                Picasso.get().load(urlimgv).placeholder(R.drawable.placeholder_image).into(imgvDisplayImgProfile, new Callback() {
                    @Override
                    public void onSuccess() {
                        photoAttacher.update();
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
                pbGrandProfilePhoto.setVisibility(View.GONE);
            }
        });
        // Keeps the users and profile references cached and synced even while this screen adds no
        // listener of its own. This runs again on every onStart.
        classFirebase.getDbRefUSers().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Offline State
        OnlineUser.setUserOnlinePause(classFirebase);
        AppState.setAppStatePause(classFirebase);
    }
}
