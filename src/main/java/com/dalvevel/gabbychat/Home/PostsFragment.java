/*
 * Shows the signed-in user's feed from the Realtime Database node post/<uid>, ordered by
 * time_post_ago, and lets the user write a text or picture post and like, comment on, share, edit
 * or delete posts. onCreateView looks up views and database references (widgets), wires the
 * composer (onClickEvent), then builds a FirebaseRecyclerAdapter (firebaseRecycler) whose
 * populateViewHolder attaches per-row click handlers, one-time reads and live count listeners.
 * sendPost writes a new post to the user's own feed and records its push key in GetLastPushPost.
 * sendTofollowersMyPost then copies the post under that same key into each follower's feed; a
 * picture post first uploads a JPEG to Storage. Live like and comment listeners are tracked in
 * boundHolders and removed by stopFeed when the adapter is replaced or the view is destroyed.
 */
package com.dalvevel.gabbychat.Home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Models.Post;
import com.dalvevel.gabbychat.MyProfile.ProfileActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.UserProfileActivity;
import com.dalvevel.gabbychat.Utils.DialogUtils;
import com.dalvevel.gabbychat.Utils.GetTimeAgo;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * widgets dereferences FirebaseAuth's current user, so a user must be signed in when the view is
 * created. Most fields hold views and database references set by widgets and shared by the
 * row-binding helpers below.
 */
public class PostsFragment extends Fragment {

    private ImageView imgvExitPicPost,imgvSendPost,imgvDisplayImageAdd,imgvAddPicturetopost;
    private EditText edtTextPost;
    private TextView tvYourMind, tvshowPlacelocationUser, tvWaitingSendImage;
    private LinearLayout lyWriteNewPost;
    LinearLayout lyWaittingImage,lyShowTypetv;
    private StorageReference mStorageImage;

    private ImageView imgvtypepostShow;
    private LinearLayoutManager mLayoutManager;
    LinearLayout lynoPost;
    private FirebaseUser user;
    private String userID;
    private ProgressBar pbWaitingSendImage;

    private View mViewInflate;
    private Button btnDeletePost,btnEditPost,btnCancelDialogPost;
    private Uri uri;
    private Bitmap compressedImageBitmap;
    private RecyclerView recyclerViewPost;
    private ConstraintLayout constraintLayoutDispImagePost;

    /**
     * Push key of the post most recently written by sendPost. sendTofollowersMyPost reuses it so
     * every follower copy has the same key as the poster's own entry. deletePostFromFollowers and
     * sharePostToMyfollowers rely on that shared key.
     */
    private String GetLastPushPost;


    private dbClassFirebase classFirebase;
    /**
     * dbPost starts at the "post" root, but sendPost reassigns it to the new post's push
     * reference. firebaseRecycler builds its query from dbPost.child(userID), so the query depends
     * on the reference dbPost holds when it runs.
     */
    private DatabaseReference dbPost, dbRefUser, dbRefProfile, dbRefLikes, dbPushImagesUser, dbRefComment,
            dbFollowers, dbShares, dbRefAllPhotoUser;
    private DatabaseReference dbPOstListID;

    private String key;

    /**
     * Set true on each like click and cleared by the first like/unlike toggle that follows. It is
     * one field shared by all rows.
     */
    private boolean isAdded;

    public static int GALLERY_PICK = 4;

    /**
     * True while the composer is hidden; each tap on the "what's on your mind" text flips it along
     * with the composer's visibility.
     */
    private boolean openLayoutWritePost = true;
    private boolean isVisiblelytypepost = true;

    /**
     * Pattern day-month-year-hour-minute-second with dashes. A new formatted string is built at
     * each picture upload to name the thumbnail, so two uploads by one user in the same second get
     * the same name.
     */
    DateFormat dfYears = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");
    String getDateYears = dfYears.format(Calendar.getInstance().getTime());


    /**
     * True only while a picked picture is in the composer preview; the send handler uses it to
     * choose between the upload path and a text-only post.
     */
    private boolean displayImage;
    private int PLACE_PICKER_REQUEST = 2, PLACE_PICKER_REQUEST_TRAVEL = 3;
    private String locationpost;
    /**
     * One flag for every row's comment box rather than one per row. populateViewHolder sets it
     * back to false on each bind.
     */
    private boolean isLYCommentOpen = false;

    private SwipeRefreshLayout swipervPost;
    private ProgressDialog proDialog;

    private String pushLikeFound;

    private boolean isLiked = true;

    private String like;
    {
        like = "false";
    }

    View view;

    /**
     * Replaced on every firebaseRecycler call; stopFeed stops the previous instance first.
     */
    private FirebaseRecyclerAdapter<Post, PostViewHolder> firebaseRecyclerAdapter;
    // The rows of the adapter, whose live counts stop with it.
    private final Set<PostViewHolder> boundHolders = new HashSet<>();

    /**
     * Request code for the storage permission prompt. onRequestPermissionsResult matches it, and
     * SEND_PIC is the request code onActivityResult matches for the gallery chooser.
     */
    private final int MY_PERMISSION_CODE_Exter = 12;
    private int SEND_PIC = 13;

    private int valueFive;


    public PostsFragment() {
        // Required empty public constructor
    }

    /**
     * widgets must run first, because onClickEvent and firebaseRecycler use the views and
     * references it assigns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_posts, container, false);

        widgets();
        onClickEvent();
        firebaseRecycler();

        // A pull rebuilds the adapter. The spinner is stopped at once because firebaseRecycler
        // only sets up the adapter and query; the rows then fill in asynchronously.
        swipervPost.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                firebaseRecycler();
                swipervPost.setRefreshing(false);
            }
        });
        return view;
    }

    /**
     * Assigns the current user, the database and storage references, and every composer and list
     * view from the inflated layout.
     */
    private void widgets() {

        user = FirebaseAuth.getInstance().getCurrentUser();
        // String.valueOf turns the uid into the key used under post/, users/, profile_user/ and
        // Followers/ throughout.
        userID = String.valueOf(user.getUid());

        mStorageImage = FirebaseStorage.getInstance().getReference();
        dbPost = FirebaseDatabase.getInstance().getReference().child("post");
        dbRefUser = FirebaseDatabase.getInstance().getReference().child("users");
        dbRefProfile = FirebaseDatabase.getInstance().getReference().child("profile_user");
        dbRefLikes = FirebaseDatabase.getInstance().getReference().child("likes_post");
        dbRefComment = FirebaseDatabase.getInstance().getReference().child("comment");
        dbFollowers = FirebaseDatabase.getInstance().getReference().child("Followers");
        dbShares = FirebaseDatabase.getInstance().getReference().child("shares");

        // dbClassFirebase supplies a second set of references (getDbrefPost, getDbRefUSers,
        // getUserID and others). The delete, menu and sync code uses these instead of the fields
        // above.
        classFirebase = new dbClassFirebase();





        lynoPost = (LinearLayout) view.findViewById(R.id.lynoPost);
        lyShowTypetv = (LinearLayout) view.findViewById(R.id.lyShowTypetv);

        tvshowPlacelocationUser = (TextView) view.findViewById(R.id.tvtypepostShow);
        tvWaitingSendImage = (TextView) view.findViewById(R.id.tvWaitingUploadImage);
        tvYourMind = (TextView) view.findViewById(R.id.tvClickWtsinYourMind);

        lyWriteNewPost = (LinearLayout) view.findViewById(R.id.lyWriteNewPost);
        lyWaittingImage = (LinearLayout) view.findViewById(R.id.lyWaittingImage);

        imgvtypepostShow = (ImageView) view.findViewById(R.id.imgvtypepostShow);

        imgvSendPost = (ImageView) view.findViewById(R.id.imgvSendPost);
        imgvDisplayImageAdd = (ImageView) view.findViewById(R.id.imgvDisplayImageAdd);
        imgvExitPicPost = (ImageView) view.findViewById(R.id.imgvExitPicPost);
        imgvAddPicturetopost = (ImageView) view.findViewById(R.id.imgvAddPhotoToPost);

        edtTextPost = (EditText) view.findViewById(R.id.edtTextPost);

        constraintLayoutDispImagePost = (ConstraintLayout) view.findViewById(R.id.constDisplayImagePost);
        swipervPost = (SwipeRefreshLayout) view.findViewById(R.id.srlrvPosts);
        pbWaitingSendImage = (ProgressBar) view.findViewById(R.id.pbWritePost);

        recyclerViewPost = (RecyclerView) view.findViewById(R.id.rvPosts);

        // The query is ascending by time_post_ago. A reversed layout with stackFromEnd puts the
        // last item, the newest post, at the top of the list.
        recyclerViewPost.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        recyclerViewPost.setLayoutManager(mLayoutManager);


    }


    /**
     * Wires the composer: the open/close toggle, send, add picture and remove picture.
     */
    private void onClickEvent() {

        tvYourMind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (openLayoutWritePost) {
                    lyWriteNewPost.setVisibility(View.VISIBLE);
                    // Opening the composer hides any picture preview, but displayImage is left as
                    // it was.
                    constraintLayoutDispImagePost.setVisibility(View.GONE);

                    openLayoutWritePost = false;

                } else {
                    lyWriteNewPost.setVisibility(View.GONE);
                    openLayoutWritePost = true;
                }


            }
        });


        imgvSendPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A send is refused only when all three hold: the type label still equals the
                // "typepost_text" marker, the text box is empty, and no picture is attached.
                if (tvshowPlacelocationUser.getText().equals("typepost_text") && edtTextPost.getText().length() == 0 && !displayImage) {
                    Snackbar.make(imgvSendPost, getResources().getString(R.string.sb_sent_emptypost), Snackbar.LENGTH_LONG).show();
                } else {
                    if (displayImage) {

                        lyWaittingImage.setVisibility(View.VISIBLE);
                        pbWaitingSendImage.setVisibility(View.VISIBLE);
                        tvWaitingSendImage.setVisibility(View.VISIBLE);
                        // The bytes come from the preview ImageView's drawing cache, so what is
                        // uploaded is the image as rendered in the view, not the file at uri.
                        imgvDisplayImageAdd.setDrawingCacheEnabled(true);
                        imgvDisplayImageAdd.buildDrawingCache();
                        final Bitmap bitmap = imgvDisplayImageAdd.getDrawingCache();

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        // JPEG at quality 100; the whole image is held in memory as one byte array
                        // before putBytes.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] data = baos.toByteArray();

                        // The file name is the time of this upload, so each post keeps its own
                        // picture.
                        final StorageReference thumbfilePath = mStorageImage.child("thumb_all_images_user").child(userID).child(dfYears.format(Calendar.getInstance().getTime()) + ".jpg");

                        UploadTask upLoadImgvTask = thumbfilePath.putBytes(data);
                        // continueWithTask chains the upload to getDownloadUrl. Rethrowing a
                        // failed upload's exception makes the chained task fail, so onComplete
                        // sees isSuccessful() false and the post is not written.
                        upLoadImgvTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {

                            @Override
                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                if (!task.isSuccessful()) {
                                    throw task.getException();
                                }
                                return thumbfilePath.getDownloadUrl();
                            }
                        }).addOnCompleteListener(new OnCompleteListener<Uri>() {

                            @Override
                            public void onComplete(@NonNull Task<Uri> task) {
                                // Only a successful task with a non-null download URL goes on to
                                // write the post and hide the waiting views.
                                if (task.isSuccessful()) {
                                    Uri downloadUri = task.getResult();
                                    if (downloadUri != null) {
                                        String mUri = downloadUri.toString();

                                        /*..............Add post image to the user's image collection................*/

                                        dbPushImagesUser = dbRefUser.child(userID).child("images").push();
                                        dbPushImagesUser.child("thumb_picture").setValue(String.valueOf(mUri));

                                        // Order matters: sendPost creates the push key (generated
                                        // locally, synchronously) and stores it in
                                        // GetLastPushPost, which sendTofollowersMyPost then reads
                                        // for the follower copies.
                                        sendPost(String.valueOf(mUri));
                                        sendTofollowersMyPost(String.valueOf(mUri));
                                        pbWaitingSendImage.setVisibility(View.INVISIBLE);
                                        tvWaitingSendImage.setVisibility(View.INVISIBLE);
                                        lyWaittingImage.setVisibility(View.INVISIBLE);

                                        Toast.makeText(getContext(), getActivity().getResources().getString(R.string.secc_upload_photo), Toast.LENGTH_SHORT).show();
                                        // Detaching and re-attaching rebuilds the fragment's view,
                                        // which clears the composer and builds a new adapter.
                                        detachfrag();
                                        lyShowTypetv.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });


                    } else {

                        // The "none" marker means "no picture". setImagePost hides the image for
                        // it, and the delete handler skips the Storage lookup for it.
                        sendPost("none");
                        sendTofollowersMyPost("none");
                        detachfrag();
                    }
                    // Runs for both branches right after the send starts. On the picture path the
                    // upload is still in progress at that point.
                    imgvExitPicPost.setVisibility(View.GONE);
                }
            }
        });


        imgvAddPicturetopost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readExterStoragePermission();
            }
        });

        imgvExitPicPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgvDisplayImageAdd.setVisibility(View.GONE);
                imgvExitPicPost.setVisibility(View.GONE);
                displayImage = false;
            }
        });



    }

    /**
     * Opens the system image chooser once READ_EXTERNAL_STORAGE is granted. Otherwise it asks for
     * the permission, and onRequestPermissionsResult opens the same chooser if the permission is
     * granted.
     */
    private void readExterStoragePermission() {

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // permission is not granted
            this.requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSION_CODE_Exter);
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_gallery)), SEND_PIC);
        }
    }

    /**
     * Only the first result is checked, because exactly one permission is requested. A denial or
     * an empty result (a cancelled prompt) does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case MY_PERMISSION_CODE_Exter:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_gallery)), SEND_PIC);

                }
                break;
        }
    }


    /**
     * Writes the new post as separate setValue calls on each child, so a listener can see the post
     * before all its fields are present. picture is a download URL or "none".
     */
    private void sendPost(String picture) {

        // The push key is generated on the device. dbPost is left pointing at this new post after
        // the call.
        dbPost = FirebaseDatabase.getInstance().getReference().child("post").child(userID).push();
        GetLastPushPost = String.valueOf(dbPost.getKey());
        dbPost.child("userID").setValue(userID);
        dbPost.child("textPost").setValue(String.valueOf(edtTextPost.getText()));
        dbPost.child("postImage").setValue(picture);
        // ServerValue.TIMESTAMP is replaced by the server's time in milliseconds since the epoch;
        // the feed query orders by this child.
        dbPost.child("time_post_ago").setValue(ServerValue.TIMESTAMP);
        // Each new post starts with like "false"; LikePost and showLikePost read and flip this
        // flag on the user's own copy only.
        dbPost.child("like").setValue("false");

        // An empty type label is stored as the "typepost_text" marker; setTvTypePost leaves the
        // label text unchanged for that value.
        if (tvshowPlacelocationUser.getText().length() != 0)
            dbPost.child("type_post_text").setValue(String.valueOf(tvshowPlacelocationUser.getText()));
        else
            dbPost.child("type_post_text").setValue("typepost_text");


        // typelocationPost chooses the row icon in setimgvTypePost. "travel" and "location" show
        // an icon, while "typepost_image" hides the type views.
        if (tvshowPlacelocationUser.getText().length() != 0 && locationpost == "travel")
            dbPost.child("typelocationPost").setValue("travel");
        else if (tvshowPlacelocationUser.getText().length() != 0 && locationpost == "location")
            dbPost.child("typelocationPost").setValue("location");
        else
            dbPost.child("typelocationPost").setValue("typepost_image");

        // The empty catch covers the case where getActivity() is null because the fragment is no
        // longer attached when this runs from an upload callback.
        try {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.send_post_seccess), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }

        imgvDisplayImageAdd.setVisibility(View.GONE);
        constraintLayoutDispImagePost.setVisibility(View.GONE);
        lyShowTypetv.setVisibility(View.GONE);
        displayImage = false;


    }

    /**
     * keepSynced keeps these three nodes cached and refreshed locally while the app runs, so the
     * OFFLINE-first reads and feed queries can be answered from the cache.
     */
    @Override
    public void onStart() {
        super.onStart();

        classFirebase.getDbRefUSers().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);
        classFirebase.getDbrefPost().keepSynced(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView builds the feed's adapter and rows again.
        stopFeed();
    }

    /** Stops the feed's adapter and its rows' live counts. */
    private void stopFeed() {
        // A second call finds boundHolders empty and only calls cleanup on the same adapter again.
        if (firebaseRecyclerAdapter != null) firebaseRecyclerAdapter.cleanup();
        for (PostViewHolder holder : boundHolders) removeCountListeners(holder);
        boundHolders.clear();
    }

    /** Removes the row's listeners on the counts of the post it showed. */
    private static void removeCountListeners(PostViewHolder holder) {
        // A holder that was never bound has null listeners and is skipped.
        if (holder.likesListener != null) holder.likesRef.removeEventListener(holder.likesListener);
        if (holder.commentsListener != null) holder.commentsRef.removeEventListener(holder.commentsListener);
    }

    /**
     * Each tap inflates a fresh menu layout and reassigns the shared button fields, so those
     * fields always refer to the most recently opened dialog.
     */
    private void onClickMenuPost(final PostViewHolder myholder, final String idpost) {

        myholder.imgvMenuPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mViewInflate = getLayoutInflater().inflate(R.layout.layout_menu_post, null);

                btnDeletePost = (Button) mViewInflate.findViewById(R.id.btnDeletePost);
                btnEditPost = (Button) mViewInflate.findViewById(R.id.btnEditPost);
                btnCancelDialogPost = (Button) mViewInflate.findViewById(R.id.btnCancelDialogPost);

                AlertDialog.Builder builder = DialogUtils.CustomAlertDialog(mViewInflate, getActivity());

                final AlertDialog alertDialog = builder.create();
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Not cancelable, so only the three buttons close it: Cancel and Delete dismiss
                // it, while Edit starts EditPostActivity and leaves it open.
                alertDialog.setCancelable(false);
                alertDialog.show();

                btnCancelDialogPost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });

                btnDeletePost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the post to get its image URL, then removes the matching
                        // users/<uid>/images entry, unless the URL is the "none" marker.
                        classFirebase.getDbrefPost()
                                .child(classFirebase.getUserID())
                                .child(idpost)
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        String urlPostImage = String.valueOf(dataSnapshot.child("postImage").getValue());
                                        if (!urlPostImage.equals("none"))
                                            deletePhotoFromMyImages(urlPostImage);
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });

                        // Removes the user's own copy, then the copy under the same key in every
                        // follower's feed.
                        deletePost(idpost);
                        deletePostFromFollowers(idpost);

                        alertDialog.dismiss();

                        try {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.post_deleted_secce), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    }
                });

                btnEditPost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent editPostActivity = new Intent(getActivity(), EditPostActivity.class);
                        // EditPostActivity receives only the post key under the "idpost" extra.
                        editPostActivity.putExtra("idpost", idpost);
                        startActivity(editPostActivity);


                    }
                });

            }
        });

    }

    private void deletePost(String postKey) {

        classFirebase.getDbrefPost().child(classFirebase.getUserID()).child(postKey).removeValue();

    }

    /**
     * Removes post/<follower>/<idpost> for each child key of Followers/<uid>. The listener is a
     * persistent value listener, so it runs again whenever this user's Followers node changes.
     */
    private void deletePostFromFollowers(final String idpost) {

        classFirebase.getDbrefFollowers().child(classFirebase.getUserID()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                for (DataSnapshot d : dataSnapshot.getChildren()) {
                    String newUid = String.valueOf(d.getKey());
                    classFirebase.getDbrefPost().child(newUid).child(idpost).removeValue();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


    }

    /**
     * Queries users/<uid>/images for entries whose thumb_picture equals the URL and removes that
     * child. Once its only child is gone, the Realtime Database drops the entry itself.
     */
    private void deletePhotoFromMyImages(final String urlPicture) {

        classFirebase.getDbRefUSers().child(classFirebase.getUserID()).child("images").orderByChild("thumb_picture").equalTo(urlPicture)
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        // Called once for each entry that matches, e.g. twice if the same URL was
                        // stored under two image keys.
                        String imagekey = dataSnapshot.getKey();
                        classFirebase.getDbRefUSers().child(classFirebase.getUserID()).child("images").child(imagekey).child("thumb_picture").removeValue();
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


    /**
     * Copies the post written by the last sendPost into each follower's feed under
     * GetLastPushPost, so it must be called after sendPost. UrlPostImage is a download URL or
     * "none".
     */
    private void sendTofollowersMyPost(final String UrlPostImage) {

        // Read now: the composer is rebuilt, or holds a new draft, by the time the callback runs.
        final String textPost = String.valueOf(edtTextPost.getText());
        dbFollowers.child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String myfollowersID;
                for (DataSnapshot d : dataSnapshot.getChildren()) {
                    myfollowersID = String.valueOf(d.getKey());
                    DatabaseReference postpush;
                    // Same key as the poster's own entry: for key K, follower F gets post/F/K.
                    postpush = FirebaseDatabase.getInstance().getReference().child("post").child(myfollowersID).child(GetLastPushPost);
                    postpush.child("userID").setValue(userID);
                    postpush.child("textPost").setValue(textPost);
                    postpush.child("postImage").setValue(UrlPostImage);
                    postpush.child("time_post_ago").setValue(ServerValue.TIMESTAMP);
                    postpush.child("like").setValue("false");

                    // The type label is read when the callback runs, not when the send started,
                    // unlike textPost above.
                    if (tvshowPlacelocationUser.getText().length() != 0)
                        postpush.child("type_post_text").setValue(String.valueOf(tvshowPlacelocationUser.getText()));
                    else
                        postpush.child("type_post_text").setValue("typepost_text");


                    if (tvshowPlacelocationUser.getText().length() != 0 && locationpost == "travel")
                        postpush.child("typelocationPost").setValue("travel");
                    else if (tvshowPlacelocationUser.getText().length() != 0 && locationpost == "location")
                        postpush.child("typelocationPost").setValue("location");
                    else
                        postpush.child("typelocationPost").setValue("typepost_image");

                    // The adapter is rebuilt once per follower in the loop.
                    firebaseRecycler();
                    firebaseRecyclerAdapter.notifyDataSetChanged();


                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


    }

    /**
     * Toggles the row's comment box using the single shared isLYCommentOpen flag. Each opening
     * adds another TextWatcher to the row's EditText; all of them apply the same rule.
     */
    private void clickNewComment(final PostViewHolder view) {

        view.lyCommentPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {

                if (!isLYCommentOpen) {
                    view.lyNewComment.setVisibility(View.VISIBLE);
                    isLYCommentOpen = true;

                    view.edtWriteComment.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            // The share button is hidden for empty text or text that begins with a
                            // space or newline. For example, " hi" hides it while "hi " shows it.
                            if (s.length() == 0 || s.toString().startsWith(" ") || s.toString().startsWith("\n")) {
                                view.tvShareComment.setVisibility(View.GONE);
                            } else {
                                view.tvShareComment.setVisibility(View.VISIBLE);
                            }

                        }
                    });
                } else {
                    view.lyNewComment.setVisibility(View.GONE);
                    isLYCommentOpen = false;

                }


            }
        });


    }

    /**
     * On tap, pushes comment/<postKey>/<newKey> with text_comment, userID and timeAgoComment. The
     * three writes run inside the callback of a one-time read of the whole "comment" node.
     */
    private void writeCommentPost(final PostViewHolder view, final String listPostKey) {

        view.tvShareComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // The push key is generated locally, before the read, so each tap creates exactly
                // one new comment entry.
                final DatabaseReference newRefComment = dbRefComment.child(listPostKey).push();
                dbRefComment.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        // The text box is cleared when the text write completes, whatever the
                        // task's outcome.
                        newRefComment.child("text_comment").setValue(String.valueOf(view.edtWriteComment.getText())).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                view.edtWriteComment.setText("");
                                try {
                                    Toast.makeText(getContext(), getActivity().getResources().getString(R.string.sent_comment_sucess), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                }
                            }
                        });
                        newRefComment.child("userID").setValue(userID).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                            }
                        });
                        newRefComment.child("timeAgoComment").setValue(ServerValue.TIMESTAMP).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                            }
                        });


                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

            }
        });
    }

    /**
     * Live listener: the count updates whenever comment/<postKey> changes. The reference and
     * listener are stored on the holder so removeCountListeners can detach them at the next bind
     * or in stopFeed.
     */
    private void countCommentsPost(String postKey, final PostViewHolder view) {

        view.commentsRef = dbRefComment.child(postKey);
        view.commentsListener = view.commentsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // Each child of comment/<postKey> is one comment, so three comments show "3". Zero
                // hides the count row, which also removes the tap target that opens the comments
                // screen.
                long itemCount = dataSnapshot.getChildrenCount();
                view.setNmbCommentPost(String.valueOf(itemCount));
                if (itemCount == 0) {
                    view.lyNmbsCmtsPost.setVisibility(View.GONE);
                } else {
                    view.lyNmbsCmtsPost.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }


    /**
     * Builds a new adapter over dbPost.child(userID) ordered by time_post_ago and sets it on the
     * list. It is called from onCreateView, pull-to-refresh and sendTofollowersMyPost.
     */
    public void firebaseRecycler() {

        final Class<Post> postClass = Post.class;
        final Class<PostViewHolder> viewHolderClass = PostViewHolder.class;
        Query query = dbPost.child(userID).orderByChild("time_post_ago");

        // The adapter this one replaces stops, with its rows.
        stopFeed();
        // This FirebaseUI constructor takes the model class, row layout, holder class and query;
        // the adapter listens to the query until cleanup() is called in stopFeed.
        firebaseRecyclerAdapter =
                new FirebaseRecyclerAdapter<Post, PostViewHolder>(postClass, R.layout.layout_post,
                        viewHolderClass, query) {
                    @Override
                    protected void populateViewHolder(final PostViewHolder viewHolder, Post post, int i) {
                        // The row's push key; every helper below is keyed by it.
                        final String listPostKey = getRef(i).getKey();
                        // This field is overwritten on every bind. The read below is made on the
                        // reference as it stands at this moment, so each row keeps its own post.
                        dbPOstListID = dbPost.child(userID).child(listPostKey);

                        // The row's listeners on the counts of the post it showed before go, so
                        // one of each stays per row.
                        removeCountListeners(viewHolder);
                        // The set holds each recycled holder once, however many times it is
                        // rebound.
                        boundHolders.add(viewHolder);
                        // Each helper calls setOnClickListener, which replaces the handler from
                        // the holder's previous bind, so a recycled row acts on its new post key.
                        LikePost(viewHolder, listPostKey);
                        countLikes(listPostKey, viewHolder);
                        showLikePost(listPostKey, viewHolder);
                        clickforSeeLikesPost(viewHolder, listPostKey);

                        clickForSeeCommentsPost(viewHolder, listPostKey);
                        clickNewComment(viewHolder);

                        writeCommentPost(viewHolder, listPostKey);
                        countCommentsPost(listPostKey, viewHolder);

                        clickSharePost(viewHolder, listPostKey);
                        onClickMenuPost(viewHolder, listPostKey);

                        visibilityMenupost(listPostKey, viewHolder);


                        // Read once per bind: the adapter binds the row again when its post
                        // changes.
                        dbPOstListID.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                final String myuserPost = String.valueOf(dataSnapshot.child("userID").getValue());
                                final String myPostText = String.valueOf(dataSnapshot.child("textPost").getValue());
                                final String UriImagePost = String.valueOf(dataSnapshot.child("postImage").getValue());
                                final String myTypePostText = String.valueOf(dataSnapshot.child("type_post_text").getValue());
                                final String myTypeLocation = String.valueOf(dataSnapshot.child("typelocationPost").getValue());


                                // Values are converted with String.valueOf, so a missing child
                                // becomes the text "null". That text matches none of the known
                                // markers: the type views keep their previous visibility, and
                                // setImagePost tries to load "null" as an image.
                                viewHolder.setimgvTypePost(myTypeLocation, getContext());
                                viewHolder.setTvTypePost(myTypePostText);
                                viewHolder.setTextPost(myPostText);
                                viewHolder.setImagePost(UriImagePost, getContext(),UriImagePost);
                                viewHolder.imgvPostImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Intent photoInPost = new Intent(getActivity(), PhotoInPostActivity.class);
                                        photoInPost.putExtra("uriimgv", UriImagePost);
                                        photoInPost.putExtra("userPosterID", myuserPost);

                                        startActivity(photoInPost);

                                    }
                                });

                                // The poster's name and photo open ProfileActivity for the user's
                                // own posts and UserProfileActivity, with the poster's id, for
                                // anyone else's.
                                if (myuserPost.equals(userID)) {


                                    viewHolder.tvPosterName.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent profileuser = new Intent(getContext(), ProfileActivity.class);
                                            startActivity(profileuser);
                                        }
                                    });

                                    viewHolder.imgvUserPOster.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent profileuser = new Intent(getContext(), ProfileActivity.class);
                                            startActivity(profileuser);

                                        }
                                    });
                                } else {
                                    clickToGoProfileUser(viewHolder, myuserPost);
                                }



                                // The poster's name and photo are read from profile_user at each
                                // bind, so profile changes show on old posts without rewriting them.
                                dbRefProfile.child(myuserPost).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        final String imgUser = String.valueOf(dataSnapshot.child("thumbPhotoProfile").getValue());
                                        final String firstName = String.valueOf(dataSnapshot.child("firstName").getValue());
                                        final String lastName = String.valueOf(dataSnapshot.child("lastName").getValue());
                                        final String sexUser = String.valueOf(dataSnapshot.child("sex").getValue());


                                        // A profile missing both name fields shows "null null".
                                        String fullName = String.valueOf(firstName + " " + lastName);
                                        viewHolder.setUserImagePoster(imgUser, getContext(), sexUser);
                                        viewHolder.setFullNameUserPoster(fullName);
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });


                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });

                        try {
                            // GetTimeAgo turns the stored timestamp into a relative time; the
                            // empty catch hides any failure, for example a null context after
                            // detach.
                            viewHolder.setTimePostAgo(String.valueOf(GetTimeAgo.getTimeAgo(post.getTime_post_ago(), getContext())));
                        } catch (Exception e) {

                        }

                        // Reads the current user's profile photo at every bind to show it beside
                        // the row's new-comment box.
                        dbRefProfile.child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                String imgCommentUserMy = String.valueOf(dataSnapshot.child("thumbPhotoProfile").getValue());
                                String sexcomUserMy = String.valueOf(dataSnapshot.child("sex").getValue());

                                viewHolder.setMyImageInComment(imgCommentUserMy, getContext(), sexcomUserMy);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });

                        // Resets the shared comment flag, so the first tap on any row's comment
                        // area after a bind opens its box.
                        isLYCommentOpen = false;

                    }


                };
        // The notify runs before the adapter is set on the list; setAdapter then triggers the
        // first layout.
        firebaseRecyclerAdapter.notifyDataSetChanged();

        recyclerViewPost.setAdapter(firebaseRecyclerAdapter);
    }




    /**
     * public static with a public (View) constructor, because the FirebaseUI adapter creates
     * holders from the class passed to it. The setters only update views; all database work is
     * done by the fragment.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {

        View view;

        TextView tvTextPost,tvNmbCommentPost,tvTimepostAgo,tvTypePost,tvnmbrsLikesPost,tvPosterName,
                tvShareComment,tvChangeImgProfileUser,tvLikePost;

        EditText edtWriteComment;

        ImageView imgvPostImage, imgvUserPOster,imgvLikePost,imgProfileNewComment,
                imgvCommentPost,imgvTypePost,imgvMenuPost;

        LinearLayout lyLikePost,lyCommentPost,lySharePost,lyNmbsLikesPost,lyNmbsCmtsPost,lyNewComment;

        ProgressBar pbLoadPhotoPosts;

        // The live counts of the post the row shows: the fragment removes them at the next bind.
        DatabaseReference likesRef, commentsRef;
        ValueEventListener likesListener, commentsListener;

        public PostViewHolder(View itemView) {
            super(itemView);
            view = itemView;

            tvTextPost = (TextView) view.findViewById(R.id.tvTextPost);
            tvPosterName = (TextView) view.findViewById(R.id.tvNamePost);
            tvTypePost = (TextView) view.findViewById(R.id.tvTypePost);
            tvTimepostAgo = (TextView) view.findViewById(R.id.tvTimeAgoPost);
            tvLikePost = (TextView) view.findViewById(R.id.tvLikePost);
            tvNmbCommentPost = (TextView) view.findViewById(R.id.tvNmbCommentPost);
            tvnmbrsLikesPost = (TextView) view.findViewById(R.id.tvLikesPost);
            tvShareComment = (TextView) view.findViewById(R.id.tvShareComment);
            tvChangeImgProfileUser = (TextView) view.findViewById(R.id.tvChangeImgProfileUser);

            imgvMenuPost = (ImageView) view.findViewById(R.id.imgvMenuPost);
            imgvTypePost = (ImageView) view.findViewById(R.id.imgvTypePost);
            imgProfileNewComment = (ImageView) view.findViewById(R.id.imgProfileNewComment);
            imgvUserPOster = (ImageView) view.findViewById(R.id.imgProfilePost);
            imgvPostImage = (ImageView) view.findViewById(R.id.imgvPhotoPost);
            imgvLikePost = (ImageView) view.findViewById(R.id.imgvLikePost);
            imgvCommentPost = (ImageView) view.findViewById(R.id.imgvCommentPost);

            lyLikePost = (LinearLayout) view.findViewById(R.id.lyLikePost);
            lyNewComment = (LinearLayout) view.findViewById(R.id.lyNewComment);
            lyCommentPost = (LinearLayout) view.findViewById(R.id.lyCommentPost);
            lyNmbsLikesPost = (LinearLayout) view.findViewById(R.id.lyNmbsLikesPost);
            lyNmbsCmtsPost = (LinearLayout) view.findViewById(R.id.lyNmbsCmtsPost);
            lySharePost = (LinearLayout) view.findViewById(R.id.lySharePost);

            edtWriteComment = (EditText) view.findViewById(R.id.edtWriteComment);

            pbLoadPhotoPosts = (ProgressBar) view.findViewById(R.id.pbLoadPhotoPosts);


        }

        public void setTvNmbrsLikespost(String nmbrslikes) {
            tvnmbrsLikesPost.setText(nmbrslikes);
        }

        public void setNmbCommentPost(String nmbrsComment) {
            tvNmbCommentPost.setText(nmbrsComment);
        }

        /**
         * Picks the header from typelocationPost. "change_image" and "update_cover" show a fixed
         * text, "typepost_image" hides all three views, and "travel"/"location" show the label and
         * an icon. Any other value leaves the views as a recycled row had them.
         */
        public void setimgvTypePost(String myImage, Context context) {
            if (myImage.equals("change_image")) {
                tvChangeImgProfileUser.setVisibility(View.VISIBLE);
                tvChangeImgProfileUser.setText(R.string.update_his_pho_prof);
                imgvTypePost.setVisibility(View.GONE);
                tvTypePost.setVisibility(View.GONE);

            } else if (myImage.equals("update_cover")) {
                tvChangeImgProfileUser.setVisibility(View.VISIBLE);
                tvChangeImgProfileUser.setText(R.string.update_his_pho_cover);
                imgvTypePost.setVisibility(View.GONE);
                tvTypePost.setVisibility(View.GONE);
            } else if (myImage.equals("typepost_image")) {

                tvTypePost.setVisibility(View.GONE);
                imgvTypePost.setVisibility(View.GONE);
                tvChangeImgProfileUser.setVisibility(View.GONE);

            } else if (myImage.equals("travel")) {
                tvChangeImgProfileUser.setVisibility(View.GONE);
                tvTypePost.setVisibility(View.VISIBLE);
                imgvTypePost.setVisibility(View.VISIBLE);
                // Local drawable loaded through Picasso with the OFFLINE policy.
                Picasso.get().load(R.drawable.ic_travel_flight).
                        networkPolicy(NetworkPolicy.OFFLINE).into(imgvTypePost, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                        Picasso.get().load(myImage).
                                networkPolicy(NetworkPolicy.OFFLINE).into(imgvTypePost);
                    }
                });
            } else if (myImage.equals("location")) {
                tvChangeImgProfileUser.setVisibility(View.GONE);
                tvTypePost.setVisibility(View.VISIBLE);
                imgvTypePost.setVisibility(View.VISIBLE);
                Picasso.get().load(R.drawable.ic_in_location_post).
                        networkPolicy(NetworkPolicy.OFFLINE).into(imgvTypePost, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                        Picasso.get().load(myImage).
                                networkPolicy(NetworkPolicy.OFFLINE).into(imgvTypePost);
                    }
                });
            }

        }

        /**
         * For the "typepost_text" marker the label text is left as it was; the visibility is
         * decided by setimgvTypePost.
         */
        public void setTvTypePost(String myTypePost) {

            if (!myTypePost.equals("typepost_text")) {
                tvTypePost.setText(myTypePost);
            }
        }


        /**
         * UriImage and postImageValue receive the same value from the only caller; the "none"
         * marker hides the image and its spinner.
         */
        public void setImagePost(final String UriImage, Context context,String postImageValue) {

            pbLoadPhotoPosts.setVisibility(View.VISIBLE);
            if (postImageValue.equals("none")){
                imgvPostImage.setVisibility(View.GONE);
                pbLoadPhotoPosts.setVisibility(View.GONE);
            }else {

                imgvPostImage.setVisibility(View.VISIBLE);
                // The spinner set visible above is hidden only when this load succeeds. On a cache
                // miss, onError retries with the network allowed.
                Picasso.get().load(UriImage).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.placeholder_image).into(imgvPostImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        pbLoadPhotoPosts.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        Picasso.get().load(UriImage).placeholder(R.drawable.placeholder_image).into(imgvPostImage);
                    }
                });
            }

        }

        public void setTextPost(String myText) {

            tvTextPost.setText(myText);

        }

        public void setFullNameUserPoster(String textfullname) {

            tvPosterName.setText(textfullname);

        }


        public void setTimePostAgo(String myTimeagoPost) {

            tvTimepostAgo.setText(myTimeagoPost);


        }

        /**
         * A sex value of exactly "Man" gives the man placeholder. Any other value, including
         * "null" for a missing child, gives the woman placeholder. The photo is tried from
         * Picasso's cache first, then again with network access on error.
         */
        public void setUserImagePoster(final String ThumbImage, Context context, final String sexuser) {

            if (sexuser.equals("Man")) {
                Picasso.get().load(ThumbImage).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.man_defaultphoto).into(imgvUserPOster, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                        Picasso.get().load(ThumbImage).placeholder(R.mipmap.man_defaultphoto).into(imgvUserPOster);
                    }
                });
            } else {

                Picasso.get().load(ThumbImage).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.woman_defaultphoto).into(imgvUserPOster, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                        Picasso.get().load(ThumbImage).placeholder(R.mipmap.woman_defaultphoto).into(imgvUserPOster);
                    }
                });

            }


        }

        /**
         * Same cache-then-network loading and placeholder rule as setUserImagePoster, but into the
         * avatar beside the new-comment box.
         */
        public void setMyImageInComment(final String ThumbImage, Context context, String sexuser) {

            if (sexuser.equals("Man")) {
                Picasso.get().load(ThumbImage).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.man_defaultphoto).into(imgProfileNewComment, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                        Picasso.get().load(ThumbImage).placeholder(R.mipmap.man_defaultphoto).into(imgProfileNewComment);

                    }
                });
            } else {

                Picasso.get().load(ThumbImage).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.woman_defaultphoto).into(imgProfileNewComment, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                        Picasso.get().load(ThumbImage).placeholder(R.mipmap.woman_defaultphoto).into(imgProfileNewComment);
                    }
                });

            }


        }

    }

    /**
     * detach followed by attach destroys and recreates the fragment's view. onDestroyView
     * therefore runs stopFeed, and onCreateView runs widgets, onClickEvent and firebaseRecycler
     * again, which resets the composer.
     */
    private void detachfrag() {

        getFragmentManager().beginTransaction().detach(this).attach(this).commit();

    }

    /**
     * Colours the like button from the post's "like" flag in the user's own feed: exactly "true"
     * gives the liked icon and blue text, and anything else gives the unliked icon and grey text.
     */
    private void showLikePost(String listpostkey, final PostViewHolder view) {

        final List<String> mylistID = new ArrayList<>();
        // Read once per bind: the adapter binds the row again when its "like" changes.
        dbPost.child(userID).child(listpostkey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                String postLike = String.valueOf(dataSnapshot.child("like").getValue());

                if (postLike.equals("true")) {
                    view.imgvLikePost.setImageResource(R.mipmap.ic_like_post);
                    try {
                        // getActivity() is null once the fragment is detached; the empty catch
                        // keeps a late callback from throwing.
                        view.tvLikePost.setTextColor(getActivity().getResources().getColor(R.color.colorBlueTwo));
                    } catch (Exception e) {
                    }
                } else {
                    view.imgvLikePost.setImageResource(R.mipmap.ic_nolike_post);
                    try {
                        view.tvLikePost.setTextColor(getActivity().getResources().getColor(R.color.colorAsbestos));
                    } catch (Exception e) {
                    }

                }


            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.w("ContentValues", "onCancelled", databaseError.toException());
            }
        });


    }

    /**
     * On tap, toggles the like. If likes_post/<post>/<uid> exists, it is removed and the post's
     * "like" flag is set to "false"; otherwise it is created and the flag is set to "true". Only
     * the user's own copy of the post gets the flag.
     */
    private void LikePost(final PostViewHolder view, final String listPostKey) {

        view.lyLikePost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewx) {

                final DatabaseReference postMyLikeshoww = FirebaseDatabase.getInstance().getReference().child("post").child(userID).child(listPostKey);
                isAdded = true;
                // "likes_post" is read once per click; the isAdded flag limits the like/unlike
                // toggle to the first callback after each click.
                dbRefLikes.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        if (isAdded) {

                            // The snapshot holds all of likes_post, so this checks the one path
                            // likes_post/<listPostKey>/<userID>.
                            if (dataSnapshot.child(listPostKey).hasChild(userID)) {

                                dbRefLikes.child(listPostKey).child(userID).removeValue();
                                view.imgvLikePost.setImageResource(R.mipmap.ic_nolike_post);
                                try {
                                    view.tvLikePost.setTextColor(getActivity().getResources().getColor(R.color.colorAsbestos));
                                } catch (Exception e) {
                                }
                                postMyLikeshoww.child("like").setValue("false").addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                    }
                                });

                                isAdded = false;


                            } else {

                                // The "state" child makes the user's node exist, so countLikes,
                                // which counts children of likes_post/<post>, counts one per
                                // liking user.
                                dbRefLikes.child(listPostKey).child(userID).child("state").setValue("isLiked");
                                view.imgvLikePost.setImageResource(R.mipmap.ic_like_post);
                                try {
                                    view.tvLikePost.setTextColor(getActivity().getResources().getColor(R.color.colorBlueTwo));
                                } catch (Exception e) {
                                }
                                postMyLikeshoww.child("like").setValue("true").addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                    }
                                });
                                isAdded = false;

                            }
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });


            }

        });


    }

    /**
     * Pushes shares/<postKey>/<newKey> with state "isShared" and the sharer's id. The writes run
     * in the callback of a one-time read of the whole "comment" node.
     */
    private void createSharePoste(final String postKey) {

        final DatabaseReference createNewShare = dbShares.child(postKey).push();
        dbRefComment.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                createNewShare.child("state").setValue("isShared").addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                    }
                });
                createNewShare.child("userID").setValue(userID).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                    }
                });

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


    }

    /**
     * Live listener on likes_post/<postKey>, stored on the holder for removal. Each child is one
     * liking user: two children show "2" with the count row visible, and zero hides the row and
     * its tap target.
     */
    private void countLikes(String postKey, final PostViewHolder view) {

        final DatabaseReference countLikes = dbRefLikes.child(postKey);


        view.likesRef = countLikes;
        view.likesListener = countLikes.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                long itemCount = dataSnapshot.getChildrenCount();
                view.setTvNmbrsLikespost(String.valueOf(itemCount));

                if (itemCount == 0) {
                    view.lyNmbsLikesPost.setVisibility(View.GONE);
                } else {
                    view.lyNmbsLikesPost.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


    }

    private void clickForSeeCommentsPost(final PostViewHolder holder, final String postKey) {

        final DatabaseReference postCommentpush = dbRefComment.child(postKey);

        holder.lyNmbsCmtsPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                postCommentpush.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The snapshot's key is postKey itself, so the comments screen receives
                        // the post key under "keyPost".
                        String commentKey = String.valueOf(dataSnapshot.getKey());
                        Intent commentsActivity = new Intent(getContext(), CommentsPostActivity.class);
                        commentsActivity.putExtra("keyPost", commentKey);
                        startActivity(commentsActivity);

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
        });


    }

    private void clickforSeeLikesPost(final PostViewHolder holder, final String postKey) {

        final DatabaseReference postlikepush = dbRefLikes.child(postKey);

        holder.lyNmbsLikesPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                postlikepush.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // As with comments, the key passed to ListLikesActivity under "keyPost" is
                        // the post key.
                        String nmbrslikesKey = String.valueOf(dataSnapshot.getKey());
                        Intent listlikesActivity = new Intent(getContext(), ListLikesActivity.class);
                        listlikesActivity.putExtra("keyPost", nmbrslikesKey);
                        startActivity(listlikesActivity);

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
        });


    }

    /**
     * Used for posts by other users; both the name and the photo open that user's profile with
     * their id.
     */
    private void clickToGoProfileUser(final PostViewHolder holder, final String useridVisited) {

        holder.tvPosterName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent userprofile = new Intent(getContext(), UserProfileActivity.class);
                userprofile.putExtra("from_user_id", useridVisited);
                startActivity(userprofile);
            }
        });

        holder.imgvUserPOster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent userprofile = new Intent(getContext(), UserProfileActivity.class);
                userprofile.putExtra("from_user_id", useridVisited);
                startActivity(userprofile);
            }
        });


    }

    /**
     * The progress dialog is created at every bind but shown only on a tap. The tap copies the
     * post to followers, records a share entry and shows a toast right away, without waiting for
     * the writes.
     */
    private void clickSharePost(PostViewHolder holder, final String keypost) {

        proDialog = DialogUtils.showProgressDialog(getActivity(),getString(R.string.waiting_for_share_post));

        holder.lySharePost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                proDialog.show();
                sharePostToMyfollowers(keypost);

                createSharePoste(keypost);
                try {
                    Toast.makeText(getContext(), getActivity().getResources().getString(R.string.share_post_sucess), Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                }

            }
        });


    }

    /**
     * For each follower, reads the user's own copy of idPost and writes it into that follower's
     * feed. userID is set to the sharer, with a new timestamp and like "false". Type and text
     * fields are copied as stored.
     */
    private void sharePostToMyfollowers(final String idPost) {

        dbFollowers.child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                for (DataSnapshot d : dataSnapshot.getChildren()) {
                    final String follower = String.valueOf(d.getKey());
                    // A shared post is written into each follower's feed under the original post
                    // key, except the poster's own. A follower who already holds that key has the
                    // copy overwritten.
                    final DatabaseReference dbgetlastpostpush = FirebaseDatabase.getInstance().getReference().child("post").child(follower).child(idPost);

                    // One read per follower of the same post/<uid>/<idPost> path; each callback
                    // writes only to its own follower.
                    FirebaseDatabase.getInstance().getReference().child("post").child(userID).child(idPost).
                            addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                    // The poster's own post stands under this key in her feed.
                                    if (follower.equals(String.valueOf(dataSnapshot.child("userID").getValue()))) return;
                                    final String myPostText = String.valueOf(dataSnapshot.child("textPost").getValue());
                                    final String UriImagePost = String.valueOf(dataSnapshot.child("postImage").getValue());
                                    final String myTypePostText = String.valueOf(dataSnapshot.child("type_post_text").getValue());
                                    final String myTypeLocation = String.valueOf(dataSnapshot.child("typelocationPost").getValue());

                                    dbgetlastpostpush.child("userID").setValue(userID);
                                    dbgetlastpostpush.child("textPost").setValue(myPostText);
                                    dbgetlastpostpush.child("postImage").setValue(UriImagePost);
                                    dbgetlastpostpush.child("time_post_ago").setValue(ServerValue.TIMESTAMP);
                                    dbgetlastpostpush.child("like").setValue("false");
                                    dbgetlastpostpush.child("type_post_text").setValue(myTypePostText);
                                    dbgetlastpostpush.child("typelocationPost").setValue(myTypeLocation);


                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });


                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // Runs as soon as the follower read is registered, before its callback writes any copies.
        proDialog.dismiss();


    }


    /**
     * Handles only the gallery chooser's result; other request codes and a cancelled pick fall
     * through with no change.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //..............Get gallery image from gallery
        if (requestCode == SEND_PIC && resultCode == Activity.RESULT_OK) {
            // The preview area is shown and displayImage is set only for a picture picked in the
            // gallery; a cancelled pick leaves the composer as it was.
            lyWriteNewPost.setVisibility(View.VISIBLE);
            // The preview views are made visible before the image loads; the placeholder shows
            // until Picasso finishes.
            imgvDisplayImageAdd.setVisibility(View.VISIBLE);
            constraintLayoutDispImagePost.setVisibility(View.VISIBLE);
            imgvExitPicPost.setVisibility(View.VISIBLE);

            // Setting this makes the next send take the upload path.
            displayImage = true;

            //.................Get image from gallery
            uri = data.getData();


            //..................Display image in imgv
            Picasso.get().load(uri).placeholder(R.drawable.placeholder_image).networkPolicy(NetworkPolicy.OFFLINE).into(imgvDisplayImageAdd, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    // The first load uses the OFFLINE policy; on error the same uri is loaded
                    // again without it.
                    Picasso.get().load(uri).placeholder(R.drawable.placeholder_image).into(imgvDisplayImageAdd);
                }
            });


        }


    }

    /**
     * Shows the row's menu only when the post's userID equals the current user. Posts copied in
     * from followed users, and a missing post (whose userID reads "null"), get no menu, so edit
     * and delete are reachable only for the user's own posts.
     */
    private void visibilityMenupost(String postKey, final PostViewHolder postViewHolder) {

        classFirebase.getDbrefPost().child(classFirebase.getUserID()).child(postKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String userinthispost = String.valueOf(dataSnapshot.child("userID").getValue());
                if (!userinthispost.equals(classFirebase.getUserID())) {
                    postViewHolder.imgvMenuPost.setVisibility(View.GONE);
                } else {
                    postViewHolder.imgvMenuPost.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }



}
