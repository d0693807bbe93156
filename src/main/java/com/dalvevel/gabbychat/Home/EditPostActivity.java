/*
 * Loads one stored post into an image view and a text box, lets the user pick a picture and crop
 * it square, and on save writes the new text and a server timestamp to the owner's copy and to
 * each current follower's copy. Save reads the stored postImage first, and that value picks the
 * path. "none" keeps the post without a photo. An existing photo with no new pick is copied to the
 * followers unchanged. Otherwise the displayed bitmap is uploaded, and its download link goes to
 * the post, the followers and the matching gallery entry. The async callbacks share classFirebase,
 * postid, dbPost and newPicture, and dbPost is set in changingMyPost before any upload reads it.
 */
package com.dalvevel.gabbychat.Home;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.R;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Screen for editing one of the signed-in user's posts, identified by the "idpost" extra. It
 * rewrites the text and timestamp and, when the post already has a photo and a new one was picked,
 * uploads the picked image as displayed.
 */
public class EditPostActivity extends AppCompatActivity {

    private ImageView imgvdisplayEditPost, imgvSaveEditPost, imgvEditPostPhoto, imgvBackEditPost;
    private EditText edtDescriptionEditPost;
    private ProgressBar pbEditPost;
    /**
     * Key of the edited post, taken from the "idpost" extra; the same key addresses the owner's
     * copy and every follower's copy.
     */
    private String postid;
    /**
     * Becomes true only after a crop returns RESULT_OK and is never reset; save reads it to choose
     * between reusing the stored link and uploading.
     */
    private boolean newPicture;

    /**
     * dbPost is assigned in changingMyPost, and the upload callbacks rely on that; dbFollowerpost
     * is reassigned for each follower in the loop.
     */
    private DatabaseReference dbPost, dbPushImagesUser, dbFollowerpost;
    private dbClassFirebase classFirebase;

    /**
     * Request code for the image chooser, matched in onActivityResult.
     */
    private int ADD_PIC = 5;
    DateFormat dfYears = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");
    /**
     * Formatted once when the activity is created, as day-month-year-hour-minute-second, so every
     * upload from this instance uses the same Storage file name.
     */
    String getDateYears = dfYears.format(Calendar.getInstance().getTime());

    /**
     * Request code for the storage permission prompt, matched in onRequestPermissionsResult.
     */
    private int MY_PERMISSION_CODE_Exter = 20;

    private StorageReference mStorageImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_post);

        // widgets must run first, because it creates classFirebase and reads postid, which the
        // click handlers and getInfoPostEdit use.
        widgets();
        onClickEvent();
        getInfoPostEdit();

        // keepSynced keeps these locations mirrored in the local cache, so the single reads made
        // on save can be answered locally.
        classFirebase.getDbrefFollowers().keepSynced(true);
        classFirebase.getDbrefPost().keepSynced(true);
        classFirebase.getDbRefUSers().keepSynced(true);

    }

    private void getInfoPostEdit() {

        // One read of the owner's copy fills the form; a cancelled read leaves the view and the
        // text box as laid out.
        classFirebase.getDbrefPost().child(classFirebase.getUserID()).child(postid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                final String image = String.valueOf(dataSnapshot.child("postImage").getValue());
                String mTextPost = String.valueOf(dataSnapshot.child("textPost").getValue());

                // "none" marks a post without a photo, so the view is hidden; save keeps such a
                // post without a photo even if a picture is picked later.
                if(image.equals("none")) {
                    imgvdisplayEditPost.setVisibility(View.GONE);
                } else {
                    // OFFLINE means Picasso tries its cache first; an image not yet cached is
                    // fetched from the network in onError.
                    Picasso.get().load(image).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.placeholder_image).into(imgvdisplayEditPost, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            Picasso.get().load(image).placeholder(R.drawable.placeholder_image).into(imgvdisplayEditPost);
                        }
                    });
                }
                // setText replaces the content, so anything typed before this callback arrives is
                // overwritten.
                edtDescriptionEditPost.setText(mTextPost);


            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void widgets() {

        classFirebase = new dbClassFirebase();
        mStorageImage = FirebaseStorage.getInstance().getReference();

        postid = getIntent().getStringExtra("idpost");

        imgvdisplayEditPost = findViewById(R.id.imgvdisplayEditPost);
        imgvSaveEditPost = findViewById(R.id.imgvSaveEditPost);
        imgvEditPostPhoto = findViewById(R.id.imgvEditPostPhoto);
        pbEditPost = findViewById(R.id.pbEditPost);
        edtDescriptionEditPost = findViewById(R.id.edtDescriptionEditPost);
        imgvBackEditPost = findViewById(R.id.imgvBackEditPost);

    }

    private void onClickEvent() {

        imgvBackEditPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imgvSaveEditPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The bar is hidden again at the end of changingMyPost, which finishes the
                // activity in the same call.
                pbEditPost.setVisibility(View.VISIBLE);
                changingMyPost();

            }
        });

        imgvEditPostPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readExterStoragePermission();
            }
        });

    }


    private void changingMyPost() {

        // Kept in a field so that the upload callbacks write to this same node.
        dbPost = classFirebase.getDbrefPost().child(classFirebase.getUserID()).child(postid);

        // This read answers asynchronously on the main thread, so its branch runs only after the
        // writes below are issued and finish() is called.
        classFirebase.getDbrefPost().child(classFirebase.getUserID()).child(postid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String oldImagePost = String.valueOf(dataSnapshot.child("postImage").getValue());
                // For example, a stored "none" with newPicture true still takes this branch, so
                // the picked picture is not uploaded.
                if(oldImagePost.equals("none")) {
                    dbPost.child("postImage").setValue("none");
                    changingAllFollowers("none");
                } else if (!newPicture) {
                    // No new picture was picked: the stored one stays, the followers get the text.
                    changingAllFollowers(oldImagePost);
                } else {
                    stockerPhotoInStorageFirebase();
                    // The toast appears when the upload starts, not when it completes, and a
                    // failed upload shows nothing.
                    Toast.makeText(getApplicationContext(), R.string.secc_upload_photo, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // This writes the owner's copy; the followers' copies are updated through
        // changingAllFollowers on each path above.
        dbPost.child("textPost").setValue(String.valueOf(edtDescriptionEditPost.getText()));
        // ServerValue.TIMESTAMP is replaced by the server's clock, in milliseconds, when the write
        // is applied.
        dbPost.child("time_post_ago").setValue(ServerValue.TIMESTAMP);

        Toast.makeText(getApplicationContext(), R.string.post_changing_success, Toast.LENGTH_SHORT).show();
        pbEditPost.setVisibility(View.INVISIBLE);
        // Finishing does not cancel the pending read, upload or follower writes; their callbacks
        // still run afterwards.
        finish();

    }

    /**
     * Copies the edited text, a fresh timestamp and the photo link into each follower's copy of
     * the post under the same postid, for the followers of the moment.
     */
    private void changingAllFollowers(final String photopost) {

        // Reads the signed-in user's follower list once; each child key is a follower's user id.
        classFirebase.getDbrefFollowers().child(classFirebase.getUserID()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    String idfollowers = String.valueOf(snapshot.getKey());
                    // Each follower's copy lives at the follower's id and then the postid, and
                    // setValue creates these fields if the node was absent.
                    dbFollowerpost = classFirebase.getDbrefPost().child(idfollowers).child(postid);

                    // The text is read from the EditText when this callback runs, not when save
                    // was tapped.
                    dbFollowerpost.child("textPost").setValue(String.valueOf(edtDescriptionEditPost.getText()));
                    dbFollowerpost.child("time_post_ago").setValue(ServerValue.TIMESTAMP);
                    dbFollowerpost.child("postImage").setValue(photopost);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void changingImageinMyGallery(final String DownloadPhoto,final String OldImage) {

        // Matches the user's gallery entries whose thumb_picture equals the old link. onChildAdded
        // fires once for each match present when attached, and again for any matching entry added
        // while the listener stays attached.
        classFirebase.getDbRefUSers().child(classFirebase.getUserID()).child("images").orderByChild("thumb_picture").equalTo(OldImage).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                String imageid = dataSnapshot.getKey();

                // Overwrites only the thumb_picture field of the matched entry and leaves its
                // other fields as they are.
                classFirebase.getDbRefUSers().child(classFirebase.getUserID()).child("images").child(imageid).child("thumb_picture").setValue(DownloadPhoto);

            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void stockerPhotoInStorageFirebase() {

        // The drawing cache holds the view's rendering, so the upload has the view's size and
        // scaling rather than the cropped file's.
        imgvdisplayEditPost.setDrawingCacheEnabled(true);
        imgvdisplayEditPost.buildDrawingCache();
        Bitmap bitmap = imgvdisplayEditPost.getDrawingCache();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps the most JPEG detail, and the whole encoded image is held in memory as
        // one byte array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();


        // Target path: thumb_all_images_user, then the user id, then getDateYears plus ".jpg".
        final StorageReference thumbfilePath = mStorageImage.child("thumb_all_images_user").child(classFirebase.getUserID()).child(getDateYears + ".jpg");

        UploadTask uploadTask = thumbfilePath.putBytes(data);
        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful()) {
                    // Rethrowing fails the chained task, so onComplete sees isSuccessful false and
                    // writes nothing.
                    throw task.getException();
                }

                // The download link is requested only after the upload has succeeded, which is why
                // it is chained onto the upload.
                return thumbfilePath.getDownloadUrl();

            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    Uri downloadUri = task.getResult();
                    if (downloadUri != null) {
                        final String photoStringLink = downloadUri.toString();

                        // The old postImage read here is the value looked up in the user's
                        // gallery.
                        dbPost.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                String oldImagePost = String.valueOf(dataSnapshot.child("postImage").getValue());

                                changingImageinMyGallery(photoStringLink,oldImagePost);

                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });

                        // The post, the followers and the gallery are updated independently, and
                        // none of these writes waits for another.
                        dbPost.child("postImage").setValue(photoStringLink);


                        changingAllFollowers(photoStringLink);

                    }
                }
            }
        });


    }

    private void readExterStoragePermission() {

        // requestPermissions prompts the user, and the answer arrives in
        // onRequestPermissionsResult, which opens the same chooser when the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //Make permission to read external storage
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSION_CODE_Exter);
        } else {
            //Intent to choose photo
            Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.select_gallery)), ADD_PIC);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSION_CODE_Exter) {
            // A denied or dismissed prompt, which can leave grantResults empty, opens nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                //Intent to choose photo
                Intent galleryIntent = new Intent();
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.select_gallery)), ADD_PIC);

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume and pause with the shared classFirebase, so these calls bracket
        // each period the screen is in the foreground.
        OnlineUser.setUserOnlineTrue(classFirebase);
        AppState.setAppStateStart(classFirebase);
    }

    @Override
    protected void onPause() {
        super.onPause();

        OnlineUser.setUserOnlinePause(classFirebase);
        AppState.setAppStatePause(classFirebase);
    }

    //GET PHOTOS
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The chooser's Uri goes to the cropper with a 1:1 aspect ratio, and its result returns
        // under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        if (requestCode == ADD_PIC && resultCode == Activity.RESULT_OK) {
            // Start cropping activity for image
            CropImage.activity(data.getData())
                    .setAspectRatio(1, 1)
                    .start(this);
        }

        // For crop the photos
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();

                // The flag is set before the image loads, so save uploads whatever the view shows
                // even if this display load fails.
                newPicture = true;
                // The cropped result is a local Uri, so OFFLINE never keeps it from loading.
                Picasso.get().load(resultUri).placeholder(R.drawable.placeholder_image)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(imgvdisplayEditPost, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }
        }
    }
}
