/*
 * Shows the posts of the user whose ID is in the imported user_id_visit, and lets the signed-in
 * user like, comment on and share them. Each start reads the visited user's privacy setting. A
 * "public" posts setting builds the list at once; otherwise a lasting listener on that user's
 * followers builds it when the signed-in user is among them, or shows a notice. A
 * FirebaseRecyclerAdapter fills the list, and its populateViewHolder wires each row to the like,
 * comment, share and count helpers, with each row keeping its own lasting count listeners. onStop
 * releases the adapter, those row listeners and the followers listener through cleanupList and the
 * stored references.
 */
package com.dalvevel.gabbychat.Users;

import static com.dalvevel.gabbychat.Users.UserProfileActivity.user_id_visit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Home.CommentsPostActivity;
import com.dalvevel.gabbychat.Home.ListLikesActivity;
import com.dalvevel.gabbychat.Models.Post;
import com.dalvevel.gabbychat.MyProfile.GrandPhotoProfileActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Utils.DialogUtils;
import com.dalvevel.gabbychat.Utils.GetTimeAgo;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Every query here reads the static user_id_visit, so it must hold the visited user's ID before
 * onStart runs.
 */
public class PostsUserFragment extends Fragment {

    View view;

    /**
     * The references assigned in widgets point at the top-level post, users, profile_user,
     * likes_post, comment, Followers and shares nodes. dbPOstListID is set on every row bind, and
     * dbFollowersVisited on each follower check.
     */
    private DatabaseReference dbPost, dbRefUser, dbRefProfile, dbRefAllPhotoUser, dbPushImagesUser, dbRefLikes,
            dbRefComment, dbShares, dbFollowers, dbPOstListID, dbFollowersVisited;

    /**
     * Lasting listener added by checkisFollowerVisitedProfile; onStop removes it from
     * dbFollowersVisited, the reference it was added to.
     */
    private ValueEventListener followersListener;

    // rows bound by the list, whose count listeners go when the list is rebuilt or the fragment stops
    private final Set<PostViewHolder> boundRows = new HashSet<>();

    private dbClassFirebase classFirebase;

    private StorageReference mStorageImage;

    private int PLACE_PICKER_REQUEST_TRAVEL = 3, valueFive;

    private int PLACE_PICKER_REQUEST = 2;

    public static int GALLERY_PICK = 4;

    /**
     * isLYCommentOpen is one flag for the whole fragment, not one per row: clickNewComment toggles
     * it and every row bind resets it to false. isAdded is set true on each like click and cleared
     * once the like has been toggled.
     */
    private boolean isLiked = true, isAdded, isLYCommentOpen = false, openLayoutWritePost = true, displayImage,
            isVisiblelytypepost = true;

    private ImageView imgvSendPost, imgvDisplayImageAdd, imgvExitPicPost, imgvAddPicturetopost, imgvtypepostShow;

    private Bitmap compressedImageBitmap;

    private String userID, locationpost, key, like = "false";

    LinearLayout lyShowTypetv, lyTravel, lyLocationuser, lySecurityPosts, lyWaittingImage, lytypepost;

    private String pushLikeFound, GetLastPushPost;

    private ConstraintLayout constraintLayoutDispImagePost;

    private ProgressBar pbWaitingSendImage;

    private Uri uri;

    private TextView tvshowPlacelocationUser, tvWaitingSendImage, tvYourMind;

    private EditText edtTextPost;

    private LinearLayout lyWriteNewPost;

    private ProgressDialog proDialog;

    private LinearLayoutManager mLayoutManager;

    private FirebaseUser user;

    /**
     * Replaced on each firebaseRecycler call, after cleanupList has stopped the previous adapter.
     */
    private FirebaseRecyclerAdapter<Post, PostViewHolder> firebaseRecyclerAdapter;

    private RecyclerView recyclerViewPost;

    private SwipeRefreshLayout swipervPost;

    DateFormat dfYears = new SimpleDateFormat("dd-mm-yyyy-hh-mm-ss");
    String getDateYears = dfYears.format(Calendar.getInstance().getTime());


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_user_posts, container, false);

        widgets();

        return view;
    }

    /**
     * Looks up the views and database roots once per view creation. It needs a signed-in user: if
     * getCurrentUser() returned null, getUid() would throw here.
     */
    private void widgets() {

        user = FirebaseAuth.getInstance().getCurrentUser();
        userID = String.valueOf(user.getUid());
        mStorageImage = FirebaseStorage.getInstance().getReference();// has storage reference for images
        dbPost = FirebaseDatabase.getInstance().getReference().child("post");
        dbRefUser = FirebaseDatabase.getInstance().getReference().child("users");
        dbRefProfile = FirebaseDatabase.getInstance().getReference().child("profile_user");
        dbRefLikes = FirebaseDatabase.getInstance().getReference().child("likes_post");
        dbRefComment = FirebaseDatabase.getInstance().getReference().child("comment");
        dbFollowers = FirebaseDatabase.getInstance().getReference().child("Followers");
        dbShares = FirebaseDatabase.getInstance().getReference().child("shares");

        lyShowTypetv = (LinearLayout) view.findViewById(R.id.lyShowTypetv);
        tvshowPlacelocationUser = (TextView) view.findViewById(R.id.tvtypepostShow);
        tvWaitingSendImage = (TextView) view.findViewById(R.id.tvWaitingUploadImage);
        tvYourMind = (TextView) view.findViewById(R.id.tvClickWtsinYourMind);
        lyLocationuser = (LinearLayout) view.findViewById(R.id.lyLocation);
        lyWriteNewPost = (LinearLayout) view.findViewById(R.id.lyWriteNewPost);
        lyTravel = (LinearLayout) view.findViewById(R.id.lyTravel);
        lytypepost = (LinearLayout) view.findViewById(R.id.lytypepost);
        lyWaittingImage = (LinearLayout) view.findViewById(R.id.lyWaittingImage);
        imgvtypepostShow = (ImageView) view.findViewById(R.id.imgvtypepostShow);
        imgvSendPost = (ImageView) view.findViewById(R.id.imgvSendPost);
        imgvDisplayImageAdd = (ImageView) view.findViewById(R.id.imgvDisplayImageAdd);
        imgvExitPicPost = (ImageView) view.findViewById(R.id.imgvExitPicPost);
        imgvAddPicturetopost = (ImageView) view.findViewById(R.id.imgvAddPhotoToPost);
        edtTextPost = (EditText) view.findViewById(R.id.edtTextPost);
        lySecurityPosts = (LinearLayout) view.findViewById(R.id.lySecurityPosts);
        constraintLayoutDispImagePost = (ConstraintLayout) view.findViewById(R.id.constDisplayImagePost);
        swipervPost = (SwipeRefreshLayout) view.findViewById(R.id.srlrvPosts);
        pbWaitingSendImage = (ProgressBar) view.findViewById(R.id.pbWritePost);

        recyclerViewPost = (RecyclerView) view.findViewById(R.id.rvPosts);
        recyclerViewPost.setHasFixedSize(true);
        // A reversed layout with stack-from-end lays rows out from the adapter's last item, so
        // with the key-ordered query the highest post keys come first.
        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        recyclerViewPost.setLayoutManager(mLayoutManager);
        // Helper that supplies the signed-in user's ID and the followers, security-profile, users,
        // profile and post references used from onStart on.
        classFirebase = new dbClassFirebase();

    }

    /**
     * Adds a lasting listener on the visited user's followers list. On each change it rebuilds the
     * list if the signed-in user's ID is a child there, and otherwise reveals the lySecurityPosts
     * notice. Because the listener stays attached until onStop, any follower change while the
     * screen is visible rebuilds the whole list again.
     */
    private void checkisFollowerVisitedProfile() {

        // Kept in a field so onStop can remove followersListener from the same path.
        dbFollowersVisited = classFirebase.getDbrefFollowers()
                .child(user_id_visit);
        followersListener = dbFollowersVisited
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // Following is shown by the signed-in user's ID being a child key under
                        // the visited user's followers node.
                        if (snapshot.hasChild(classFirebase.getUserID())) {

                            firebaseRecycler();

                        } else {

                            // Only reveals the notice; a list built earlier stays attached.
                            lySecurityPosts.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * Decides how the list is shown from the visited user's privacy node, which is read once per
     * onStart.
     */
    private void getSecurityProfileUser() {


        classFirebase.getDbrefSecurityProfile(user_id_visit)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // A missing posts child gives the string "null" through String.valueOf.
                        // That is not "public", so such a profile goes through the follower check
                        // like any non-public one.
                        String postSecurity = String.valueOf(snapshot.child("posts").getValue());

                        // Exact, case-sensitive match; "Public" would take the follower path.
                        if (postSecurity.equals("public")) {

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


    @Override
    public void onStart() {
        super.onStart();

        // Runs every time the fragment becomes visible, pairing with onStop, which tears down the
        // list and the follower listener.
        getSecurityProfileUser();

        // Marks the signed-in user, not the visited one, as online, using the string "true".
        classFirebase.getDbRefUSers()
                .child(classFirebase.getUserID())
                .child("online")
                .setValue("true");

        // Keeps local copies of the users, profile and post nodes in sync, so later reads of them
        // can be served from the local cache.
        classFirebase.getDbRefUSers().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);
        classFirebase.getDbrefPost().keepSynced(true);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removes the adapter's and the rows' count listeners; onStart rebuilds them through
        // getSecurityProfileUser.
        cleanupList();
        // followersListener is only assigned on the non-public path, hence the null check.
        if (followersListener != null) dbFollowersVisited.removeEventListener(followersListener);
    }

    /**
     * The list's adapter and its rows' count listeners stop listening (before a new list is built,
     * and when the fragment stops; onStart builds the list again).
     */
    private void cleanupList() {

        if (firebaseRecyclerAdapter != null) firebaseRecyclerAdapter.cleanup();
        // Every row in boundRows had countLikes and countCommentsPost run in the same bind that
        // added it, so both references and both listeners are set here.
        for (PostViewHolder row : boundRows) {
            row.likesCountRef.removeEventListener(row.likesCountListener);
            row.commentsCountRef.removeEventListener(row.commentsCountListener);
        }
        // Cleared so the next build tracks only the rows it binds itself.
        boundRows.clear();
    }


    /**
     * Row view for one post card. The constructor looks up the card's views once, and the setters
     * fill them; the fragment's helpers attach click handlers and count listeners to these fields
     * directly. The post image and avatar setters first ask Picasso for a cached copy with
     * NetworkPolicy.OFFLINE, and only in onError load the same source again with the network
     * allowed.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {

        TextView tvTextPost, tvPosterName, tvTimepostAgo, tvLikePost, tvnmbrsLikesPost, tvTypePost, tvNmbCommentPost, tvShareComment;

        private TextView tvChangeImgProfileUser;

        ImageView imgvUserPOster, imgvPostImage, imgvLikePost, imgvCommentPost, imgvMenuPost, imgvTypePost, imgProfileNewComment;

        LinearLayout lyLikePost, lyCommentPost, lyNewComment, lyNmbsLikesPost, lyNmbsCmtsPost, lySharePost;

        EditText edtWriteComment;

        View view;

        // the row's lasting count listeners, removed before the row is bound again
        DatabaseReference likesCountRef, commentsCountRef;

        /**
         * Held per row so countLikes and countCommentsPost can detach the listener for the
         * previous post when a recycled row is bound to another one, and so cleanupList can detach
         * them all.
         */
        ValueEventListener likesCountListener, commentsCountListener;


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


            imgvTypePost = (ImageView) view.findViewById(R.id.imgvTypePost);
            imgvMenuPost = (ImageView) view.findViewById(R.id.imgvMenuPost);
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

        }

        public void setTvNmbrsLikespost(String likes) {
            tvnmbrsLikesPost.setText(likes);
        }

        public void setNmbCommentPost(String commentPost) {
            tvNmbCommentPost.setText(commentPost);
        }

        /**
         * Picks the header style from the post's type value. "change_image" and "update_cover"
         * show a fixed profile or cover text, "typepost_image" hides all three header views, and
         * "travel" and "location" show the type text and icon. Any other value, including "null"
         * from a missing field, changes nothing, so the views keep whatever an earlier bind set.
         */
        public void setimgvTypePost(String typePost, Context context) {

            if (typePost.equals("change_image")) {

                tvChangeImgProfileUser.setVisibility(View.VISIBLE);
                tvChangeImgProfileUser.setText(R.string.update_his_pho_prof);
                imgvTypePost.setVisibility(View.GONE);
                tvTypePost.setVisibility(View.GONE);

            } else if (typePost.equals("update_cover")) {

                tvChangeImgProfileUser.setVisibility(View.VISIBLE);
                tvChangeImgProfileUser.setText(R.string.update_his_pho_cover);
                imgvTypePost.setVisibility(View.GONE);
                tvTypePost.setVisibility(View.GONE);

            } else if (typePost.equals("typepost_image")) {

                tvTypePost.setVisibility(View.GONE);
                imgvTypePost.setVisibility(View.GONE);
                tvChangeImgProfileUser.setVisibility(View.GONE);

            } else if (typePost.equals("travel")) {

                tvTypePost.setVisibility(View.VISIBLE);
                imgvTypePost.setVisibility(View.VISIBLE);
                tvChangeImgProfileUser.setVisibility(View.GONE);

                // Loads the bundled travel icon with the offline policy first.
                Picasso.get()
                        .load(R.drawable.ic_travel_flight)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(imgvTypePost, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {

                                Picasso.get()
                                        .load(typePost)
                                        .into(imgvTypePost);
                            }
                        });

            } else if (typePost.equals("location")) {

                tvTypePost.setVisibility(View.VISIBLE);
                imgvTypePost.setVisibility(View.VISIBLE);
                tvChangeImgProfileUser.setVisibility(View.GONE);
                Picasso.get()
                        .load(R.drawable.ic_in_location_post)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(imgvTypePost, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {

                                Picasso.get()
                                        .load(typePost)
                                        .into(imgvTypePost);
                            }
                        });
            }
        }

        /**
         * Sets the type label unless the value is the "typepost_text" marker; in that case the
         * label keeps its previous text.
         */
        public void setTvTypePost(String typepostText) {

            if (!typepostText.equals("typepost_text")) {
                tvTypePost.setText(typepostText);
            }
        }

        /**
         * The "none" marker hides the image view. Any other value, including "null" for a missing
         * field, makes the view visible and is loaded as a URL.
         */
        public void setImagePost(String urlImage, Context context, String postImage) {

            if (postImage.equals("none")) {

                imgvPostImage.setVisibility(View.GONE);

            } else {

                imgvPostImage.setVisibility(View.VISIBLE);

                // The offline policy serves only Picasso's cache; a cache miss reaches onError,
                // which repeats the load with the network allowed.
                Picasso.get()
                        .load(urlImage)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(imgvPostImage, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {

                                Picasso.get()
                                        .load(urlImage)
                                        .into(imgvPostImage);

                            }
                        });
            }

        }

        public void setTextPost(String textPost) {

            tvTextPost.setText(textPost);

        }

        public void setFullNameUserPoster(String fullnameUser) {

            tvPosterName.setText(fullnameUser);
        }

        public void setTimePostAgo(String agoPost) {

            tvTimepostAgo.setText(agoPost);

        }

        /**
         * The placeholder follows the poster's sex. Only the exact value "Man" picks the man
         * default; any other value, "null" included, picks the woman default.
         */
        public void setUserImagePoster(String userimage, Context context, String sex) {

            if (sex.equals("Man")) {

                Picasso.get()
                        .load(userimage)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .placeholder(R.mipmap.man_defaultphoto)
                        .into(imgvUserPOster, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {

                                Picasso.get()
                                        .load(userimage)
                                        .placeholder(R.mipmap.man_defaultphoto)
                                        .into(imgvUserPOster);

                            }
                        });

            } else {

                Picasso.get()
                        .load(userimage)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .placeholder(R.mipmap.woman_defaultphoto)
                        .into(imgvUserPOster, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {

                                Picasso.get()
                                        .load(userimage)
                                        .placeholder(R.mipmap.woman_defaultphoto)
                                        .into(imgvUserPOster);
                            }
                        });
            }
        }

        /**
         * Same loading rule as setUserImagePoster, but for the small avatar beside the new-comment
         * box, which is filled with the signed-in user's own profile thumbnail.
         */
        public void setMyImageInComment(String imgprofile, Context context, String sex) {

            if (sex.equals("Man")) {

                Picasso.get()
                        .load(imgprofile)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .placeholder(R.mipmap.man_defaultphoto)
                        .into(imgProfileNewComment, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {

                                Picasso.get()
                                        .load(imgprofile)
                                        .placeholder(R.mipmap.man_defaultphoto)
                                        .into(imgProfileNewComment);

                            }
                        });

            } else {

                Picasso.get()
                        .load(imgprofile)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .placeholder(R.mipmap.woman_defaultphoto)
                        .into(imgProfileNewComment, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {

                                Picasso.get()
                                        .load(imgprofile)
                                        .placeholder(R.mipmap.woman_defaultphoto)
                                        .into(imgProfileNewComment);
                            }
                        });
            }
        }
    }

    /**
     * Toggles the row's new-comment box. The open state is the fragment-wide isLYCommentOpen. So
     * opening row A and then tapping row B's comment button only clears the flag, leaving B's box
     * hidden; a second tap on B opens it.
     */
    private void clickNewComment(PostViewHolder view) {


        view.lyCommentPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!isLYCommentOpen) {

                    view.lyNewComment.setVisibility(View.VISIBLE);
                    isLYCommentOpen = true;

                    // A new watcher is added on every opening, so after several open and close
                    // cycles the field carries several identical watchers that all set the same
                    // visibility.
                    view.edtWriteComment.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            // The share button appears only for non-empty text that does not start
                            // with a space or a newline: "hi " shows it, while " hi" and "\nhi"
                            // hide it.
                            if (s.length() != 0 && !s.toString().startsWith(" ") && !s.toString().startsWith("\n")) {

                                view.tvShareComment.setVisibility(View.VISIBLE);

                            } else {

                                view.tvShareComment.setVisibility(View.GONE);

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
     * Sets the row's send button to add a comment under comment/<post key>, using a new push key.
     */
    private void writeCommentPost(PostViewHolder view, String listPostKey) {

        view.tvShareComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The push key is created locally on each click, before any read, so each tap
                // produces a distinct comment node.
                DatabaseReference newDb = dbRefComment.child(listPostKey).push();

                // The writes start once a single read of the whole comment node returns; the
                // snapshot itself is not used.
                dbRefComment.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // Text, author and server timestamp are written as three separate child
                        // writes. Only the text write's completion clears the box and shows the
                        // toast, and it does so whether or not the write succeeded.
                        newDb.child("text_comment").setValue(String.valueOf(view.edtWriteComment.getText()))
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                        view.edtWriteComment.setText("");
                                        Toast.makeText(getContext(), R.string.sent_comment_sucess, Toast.LENGTH_SHORT).show();
                                    }
                                });

                        newDb.child("userID").setValue(userID)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {


                                    }
                                });

                        newDb.child("timeAgoComment").setValue(ServerValue.TIMESTAMP)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {


                                    }
                                });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }

        });
    }

    /**
     * Keeps the row's comment count live. A recycled row first drops the listener it held for its
     * previous post, then listens on comment/<postID>.
     */
    private void countCommentsPost(String postID, PostViewHolder view) {

        if (view.commentsCountListener != null) view.commentsCountRef.removeEventListener(view.commentsCountListener);
        view.commentsCountRef = dbRefComment.child(postID);
        view.commentsCountListener = view.commentsCountRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // The count is the number of direct children, one per pushed comment: three
                // comments show "3" and reveal the count area, while zero hides it.
                long nmbrsComment = snapshot.getChildrenCount();
                view.setNmbCommentPost(String.valueOf(nmbrsComment));

                if (nmbrsComment == 0) {

                    view.lyNmbsCmtsPost.setVisibility(View.GONE);

                } else {

                    view.lyNmbsCmtsPost.setVisibility(View.VISIBLE);
                }


            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Rebuilds the list from scratch: it stops the previous adapter and row listeners, then
     * attaches a new adapter. Called from both privacy checks, from each follower-list change and
     * after a share.
     */
    public void firebaseRecycler() {

        cleanupList();
        // Reads the visited user's post node and keeps only the children whose userID equals the
        // visited user. Copies written by sharePostToMyfollowers carry the sharer's ID, so in a
        // follower's node they are filtered out of that follower's own profile list. Children with
        // equal userID values stay in key order.
        Query query = dbPost.child(user_id_visit).orderByChild("userID").equalTo(user_id_visit);

        firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<Post, PostViewHolder>(

                Post.class,
                R.layout.layout_post,
                PostViewHolder.class,
                query

        ) {
            // Called for each row the adapter binds, including recycled holders. Everything below
            // runs again on each bind, so click handlers are replaced and the helpers issue their
            // reads again.
            @Override
            protected void populateViewHolder(PostViewHolder viewHolder, Post model, int position) {

                // Key of this post under post/<visited user>; the same key is used in likes_post,
                // comment, shares and the signed-in user's own post node.
                String listPostKey = getRef(position).getKey();

                // The set ignores a holder that is already tracked, so a recycled row is held
                // once.
                boundRows.add(viewHolder);

                // The field is overwritten on every bind, but it is read just below in the same
                // call, before another bind can change it.
                dbPOstListID = dbPost.child(user_id_visit).child(listPostKey);

                LikePost(viewHolder, listPostKey);

                countLikes(listPostKey, viewHolder);

                showLikePost(listPostKey, viewHolder);

                clickforSeeLikesPost(viewHolder, listPostKey);

                clickForSeeCommentsPost(viewHolder, listPostKey);

                clickNewComment(viewHolder);

                writeCommentPost(viewHolder, listPostKey);

                countCommentsPost(listPostKey, viewHolder);

                clickSharePost(viewHolder, listPostKey);

                visibilityMenupost(listPostKey, viewHolder);

                if (position == valueFive) {

                    valueFive = (valueFive + position);
                }

                // Reads the post node directly for its type, text, image and poster ID, then reads
                // the poster's profile for the name and avatar.
                dbPOstListID.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // Each missing child becomes the string "null" through String.valueOf,
                        // which the setters then treat as an unknown type, an image URL or plain
                        // text.
                        String posterID = String.valueOf(snapshot.child("userID").getValue());
                        String textPostUser = String.valueOf(snapshot.child("textPost").getValue());
                        String imagePost = String.valueOf(snapshot.child("postImage").getValue());
                        String typepostDefault = String.valueOf(snapshot.child("type_post_text").getValue());
                        String typepostLocation = String.valueOf(snapshot.child("typelocationPost").getValue());


                        viewHolder.setimgvTypePost(typepostLocation, getContext());
                        viewHolder.setTvTypePost(typepostDefault);
                        viewHolder.setTextPost(textPostUser);
                        // Passes the same value twice: once as the URL and once for the "none"
                        // marker check.
                        viewHolder.setImagePost(imagePost, getContext(), imagePost);

                        // The full-screen viewer receives the raw image value in the "urlphoto"
                        // extra.
                        viewHolder.imgvPostImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(getActivity(), GrandPhotoProfileActivity.class);
                                intent.putExtra("urlphoto", imagePost);
                                startActivity(intent);

                            }
                        });

                        dbRefProfile.child(posterID).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {

                                String userImage = String.valueOf(snapshot.child("thumbPhotoProfile").getValue());
                                String firstName = String.valueOf(snapshot.child("firstName").getValue());
                                String lastName = String.valueOf(snapshot.child("lastName").getValue());
                                String sex = String.valueOf(snapshot.child("sex").getValue());
                                // A profile with no name fields gives "null null" here.
                                String fullname = firstName + " " + lastName;

                                viewHolder.setUserImagePoster(userImage, getContext(), sex);
                                viewHolder.setFullNameUserPoster(fullname);

                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

                // Exceptions from the time formatting are swallowed, leaving the time view with
                // whatever text the row already had.
                try {
                    viewHolder.setTimePostAgo(String.valueOf(GetTimeAgo.getTimeAgo(model.getTime_post_ago(), getContext())));

                } catch (Exception e) {

                }


                // Fills the new-comment avatar from the signed-in user's own profile, read once
                // per bind.
                dbRefProfile.child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        String userImage = String.valueOf(snapshot.child("thumbPhotoProfile").getValue());
                        String sex = String.valueOf(snapshot.child("sex").getValue());

                        viewHolder.setMyImageInComment(userImage, getContext(), sex);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

                // Resets the shared comment-box flag, so the next comment tap on any row opens
                // that row's box.
                isLYCommentOpen = false;
            }
        };

        recyclerViewPost.setAdapter(firebaseRecyclerAdapter);
    }


    /**
     * Shows the like state from the signed-in user's own copy of the post at post/<own ID>/<post
     * key>, whose like field LikePost writes as "true" or "false". A missing copy or field reads
     * as "null" and gets the unliked look.
     */
    private void showLikePost(String listPostKey, PostViewHolder view) {

        dbPost
                .child(userID)
                .child(listPostKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        String likeStr = String.valueOf(snapshot.child("like").getValue());

                        if (likeStr.equals("true")) {

                            view.imgvLikePost.setImageResource(R.mipmap.ic_like_post);

                            // getActivity() returns null once the fragment is detached; the
                            // resulting exception is caught, and only the colour change is
                            // skipped.
                            try {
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
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.w("ContentValues", "onCancelled", error.toException());
                    }
                });

    }


    /**
     * Sets the row's like button to toggle the signed-in user's like and mirror the post into that
     * user's own post node. The toggle decides from a fresh read of likes_post: an existing
     * likes_post/<post>/<own ID> child is removed, and otherwise it is created with state
     * "isLiked". The icon, the text colour and the copy's like field then follow the new state.
     */
    private void LikePost(PostViewHolder view, String listPostKey) {

        view.lyLikePost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The signed-in user's own copy of the post, under the same key as in the visited
                // user's node; showLikePost and visibilityMenupost read this same path.
                DatabaseReference postMyLikeshoww = FirebaseDatabase.getInstance().getReference()
                        .child("post")
                        .child(userID)
                        .child(listPostKey);

                // Guard set on each click; the toggle below runs only while it is true and then
                // clears it, so one click toggles once.
                isAdded = true;

                // Reads the whole likes_post node once, then checks only the child for this post.
                dbRefLikes.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        if (isAdded) {

                            if (snapshot.child(listPostKey).hasChild(userID)) {

                                dbRefLikes
                                        .child(listPostKey)
                                        .child(userID)
                                        .removeValue();

                                view.imgvLikePost.setImageResource(R.mipmap.ic_nolike_post);

                                try {
                                    view.tvLikePost.setTextColor(getActivity().getResources().getColor(R.color.colorAsbestos));
                                } catch (Exception e) {

                                }

                                postMyLikeshoww
                                        .child("like")
                                        .setValue("false")
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {

                                            }
                                        });


                                isAdded = false;


                            } else {

                                dbRefLikes
                                        .child(listPostKey)
                                        .child(userID)
                                        .child("state").setValue("isLiked");

                                view.imgvLikePost.setImageResource(R.mipmap.ic_like_post);

                                try {
                                    view.tvLikePost.setTextColor(getActivity().getResources().getColor(R.color.colorBlueTwo));
                                } catch (Exception e) {

                                }

                                postMyLikeshoww
                                        .child("like")
                                        .setValue("true")
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {

                                            }
                                        });

                                isAdded = false;
                            }

                        }


                        // After the toggle, copies the time, text, image, author ID and type
                        // fields from the visited user's node into the own copy, so the copy holds
                        // the original's post fields beside its like field.
                        classFirebase.getDbrefPost().child(user_id_visit).child(listPostKey).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {

                                String timePostAGo = String.valueOf(snapshot.child("time_post_ago").getValue());
                                String description = String.valueOf(snapshot.child("textPost").getValue());
                                String postImage = String.valueOf(snapshot.child("postImage").getValue());
                                String userID = String.valueOf(snapshot.child("userID").getValue());
                                String typePostdfault = String.valueOf(snapshot.child("type_post_text").getValue());
                                String typepostLocation = String.valueOf(snapshot.child("typelocationPost").getValue());

                                // A missing or non-numeric time_post_ago makes
                                // Long.parseLong("null") throw before any of the six writes, so in
                                // that case nothing is copied; the like field written above stays.
                                try {

                                    postMyLikeshoww.child("time_post_ago").setValue(Long.parseLong(timePostAGo));
                                    postMyLikeshoww.child("textPost").setValue(description);
                                    postMyLikeshoww.child("postImage").setValue(postImage);
                                    postMyLikeshoww.child("userID").setValue(userID);
                                    postMyLikeshoww.child("type_post_text").setValue(typePostdfault);
                                    postMyLikeshoww.child("typelocationPost").setValue(typepostLocation);

                                } catch (Exception e) {

                                }

                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
                    }


                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }
        });
    }

    /**
     * Shows the row's menu icon only when the signed-in user's own copy of this post names the
     * signed-in user as its author. With no own copy, userID reads "null" and the icon is hidden.
     */
    private void visibilityMenupost(String listPostKey, PostViewHolder postViewHolder) {

        classFirebase.getDbrefPost().child(classFirebase.getUserID())
                .child(listPostKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        String userID = String.valueOf(snapshot.child("userID").getValue());

                        if (!userID.equals(classFirebase.getUserID())) {

                            postViewHolder.imgvMenuPost.setVisibility(View.GONE);

                        } else {

                            postViewHolder.imgvMenuPost.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

    }

    /**
     * Records a share as a new push child under shares/<post key>, holding state "isShared" and
     * the sharer's ID.
     */
    private void createSharePoste(String listPostKey) {

        DatabaseReference newDb = dbShares.child(listPostKey).push();

        // The writes wait for a single read of the comment node, whose snapshot is not used.
        dbRefComment.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                newDb.child("state").setValue("isShared")
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                            }
                        });

                newDb.child("userID").setValue(userID)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {


                            }
                        });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }


    /**
     * Live like count for the row, using the same scheme as countCommentsPost: drop the listener
     * held for the previous post, then listen on likes_post/<post key>. Each liker is one child,
     * so two likes show "2" and none hides the count area.
     */
    private void countLikes(String listPostKey, PostViewHolder view) {

        if (view.likesCountListener != null) view.likesCountRef.removeEventListener(view.likesCountListener);
        view.likesCountRef = dbRefLikes.child(listPostKey);
        view.likesCountListener = view.likesCountRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                long nmbrsLikes = snapshot.getChildrenCount();
                view.setTvNmbrsLikespost(String.valueOf(nmbrsLikes));

                if (nmbrsLikes == 0) {

                    view.lyNmbsLikesPost.setVisibility(View.GONE);

                } else {

                    view.lyNmbsLikesPost.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }


    /**
     * Opens the comments screen for the post when its comment count is tapped.
     */
    private void clickForSeeCommentsPost(PostViewHolder holder, String listPostKey) {

        DatabaseReference postCommentpush = dbRefComment.child(listPostKey);

        holder.lyNmbsCmtsPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                postCommentpush.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A snapshot's key is the last segment of its path, here the post key
                        // itself, so the extra carries listPostKey.
                        String pushKey = String.valueOf(snapshot.getKey());
                        Intent intent = new Intent(getContext(), CommentsPostActivity.class);
                        intent.putExtra("keyPost", pushKey);
                        startActivity(intent);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

            }
        });

    }

    /**
     * Same flow as clickForSeeCommentsPost but for the likes list; keyPost is again the post key.
     */
    private void clickforSeeLikesPost(PostViewHolder holder, String listPostKey) {

        DatabaseReference postlikepush = dbRefLikes.child(listPostKey);

        holder.lyNmbsLikesPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                postlikepush.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        String pushKey = String.valueOf(snapshot.getKey());
                        Intent intent = new Intent(getContext(), ListLikesActivity.class);
                        intent.putExtra("keyPost", pushKey);
                        startActivity(intent);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }
        });

    }


    /**
     * Sets the row's share tap. The progress dialog is created on the first bind only and shared
     * by every row.
     */
    private void clickSharePost(PostViewHolder holder, String keypost) {

        if (proDialog == null) proDialog = DialogUtils.showProgressDialog(getActivity(), getString(R.string.waiting_for_share_post));

        holder.lySharePost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Copies the post to followers, records the share, then shows a success toast; the
                // toast does not wait for any write to finish.
                proDialog.show();
                sharePostToMyfollowers(keypost);
                createSharePoste(keypost);
                Toast.makeText(getContext(), R.string.share_post_sucess, Toast.LENGTH_SHORT).show();

            }
        });

    }

    /**
     * Copies the visited user's post into the post node of each follower of the signed-in user,
     * under the same post key, so sharing again overwrites the same node. A follower who wrote the
     * post is skipped.
     */
    private void sharePostToMyfollowers(String lastPushPost) {

        dbFollowers.child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // Each child key of Followers/<own ID> is taken as one follower's user ID.
                for (DataSnapshot list : snapshot.getChildren()) {

                    String getFriendsKey = String.valueOf(list.getKey());

                    // Target uses the original post key inside the follower's node.
                    DatabaseReference dbgetlastpostpush = FirebaseDatabase.getInstance().getReference()
                            .child("post")
                            .child(getFriendsKey)
                            .child(lastPushPost);

                    // The original is read again once for each follower, each in a separate read.
                    FirebaseDatabase.getInstance().getReference()
                            .child("post")
                            .child(user_id_visit)
                            .child(lastPushPost)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {

                                    // Skips the follower who is the original's author, so that
                                    // user's own post node is not overwritten.
                                    if (getFriendsKey.equals(String.valueOf(snapshot.child("userID").getValue()))) return;
                                    String textPost = String.valueOf(snapshot.child("textPost").getValue());
                                    String postImage = String.valueOf(snapshot.child("postImage").getValue());
                                    String typepostText = String.valueOf(snapshot.child("type_post_text").getValue());
                                    String typepostLocation = String.valueOf(snapshot.child("typelocationPost").getValue());

                                    // The copy names the sharer as userID, takes a new server
                                    // timestamp and starts unliked; text, image and type come from
                                    // the original.
                                    dbgetlastpostpush.child("userID").setValue(userID);
                                    dbgetlastpostpush.child("textPost").setValue(textPost);
                                    dbgetlastpostpush.child("postImage").setValue(postImage);
                                    dbgetlastpostpush.child("time_post_ago").setValue(ServerValue.TIMESTAMP);
                                    dbgetlastpostpush.child("like").setValue("false");
                                    dbgetlastpostpush.child("type_post_text").setValue(typepostText);
                                    dbgetlastpostpush.child("typelocationPost").setValue(typepostLocation);
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // Runs right after the followers read is registered, before its data arrives, so the
        // dialog closes and the list is rebuilt without waiting for the copies.
        proDialog.dismiss();
        firebaseRecycler();
    }

}
