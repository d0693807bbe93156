/*
 * Shows one photo post by the user held in UserProfileActivity.user_id_visit, found by matching
 * the post's postImage value against the "myimage_click" intent extra, along with the poster's
 * name and profile photo, like and comment counts, and buttons to like, comment, share and open
 * the like or comment lists. onCreate binds views and database references, then
 * getPostPhotoClicked starts a profile listener and a query on the visited user's posts. Each
 * matching child that reaches onChildAdded wires the click handlers and the live counters for that
 * post key. The counter and like-state listeners are kept in fields, so a later match replaces
 * them and onDestroy can remove them. Likes are stored under likes_post/<key>/<uid>, comments
 * under comment/<key>/<push id>, shares under shares/<key>/<push id>, and each user's copy of a
 * post under post/<uid>/<key> holds a "like" flag.
 */
package com.dalvevel.gabbychat.Users;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Home.CommentsPostActivity;
import com.dalvevel.gabbychat.Home.ListLikesActivity;
import com.dalvevel.gabbychat.MyProfile.GrandPhotoProfileActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Utils.DialogUtils;
import com.dalvevel.gabbychat.Utils.GetTimeAgo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class PhotoPostUsersActivity extends AppCompatActivity {

    private ImageView imgvPhotoPost, imgvBackPhotoPost, imgvTypePost, imgProfileNewComment;
    private TextView tvNmbCommentPost, tvnmbrsLikesPost, tvShareComment, tvLikePost, tvChangeImgProfileUser, tvTextPost,
            tvPosterName, tvTypePost, tvTimepostAgo;
    private ImageView imgvUserPOster, imgvLikePost, imgvCommentPost, imgvPostImage;
    private LinearLayout lyLikePost, lyNewComment, lyCommentPost, lyNmbsLikesPost, lyNmbsCmtsPost, lySharePost;
    /**
     * isLYCommentOpen records whether the new-comment box is shown and is flipped by
     * clickNewComment; isAdded gates the toggle inside LikePost's one-shot read and is reset to
     * false after each toggle.
     */
    private boolean isLYCommentOpen, isAdded;
    private dbClassFirebase dbClassFire;
    private FirebaseUser user;
    /**
     * userID is the signed-in user's uid; myimage_clicked is the postImage value that
     * getPostPhotoClicked uses to find the post among the visited user's posts.
     */
    private String userID, myimage_clicked;
    private DatabaseReference dbPost, dbRefLikes, dbRefComment, dbFollowers, dbShares,
    dbRefUser, dbRefProfile;
    private Context ctx;
    private EditText edtWriteComment;
    /**
     * Built anew by clickSharePost each time a post key is matched, and shown on each share tap.
     */
    private ProgressDialog proDialog;
    private String locationpost;
    // The user whose post this is, given back to UserProfileActivity.user_id_visit when the screen
    // comes back to the front (a profile opened from here sets it to another user).
    private String visitedUserID;
    // The lasting listeners, removed when the screen goes.
    private DatabaseReference dbProfileVisited, dbCountComments, dbCountLikes, dbMyPostLike;
    /**
     * Query on post/<visited user> filtered by postImage; its child listener is the one that wires
     * everything else.
     */
    private Query qPostClicked;
    private ValueEventListener profileListener, countCommentsListener, countLikesListener, showLikeListener;
    private ChildEventListener postClickedListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_post_user);
        // widgets must run first, because every later step reads the views, references, userID and
        // myimage_clicked that it sets.
        widgets();
        getPostPhotoClicked();
        clickToGoMyProfile();
        clickNewComment();
        onClick();
    }

    private void widgets() {
        ctx = this;
        dbClassFire = new dbClassFirebase();
        user = FirebaseAuth.getInstance().getCurrentUser();
        // onCreate needs a signed-in user: if getCurrentUser returns null, calling getUid here
        // throws a NullPointerException before any view is bound.
        userID = String.valueOf(user.getUid());
        myimage_clicked = getIntent().getStringExtra("myimage_click");
        // Read once at creation, before any screen opened from here can change the shared static
        // field; onStart writes this value back.
        visitedUserID = UserProfileActivity.user_id_visit;

        imgvPhotoPost = (ImageView) findViewById(R.id.imgvPhotoPost);
        imgvBackPhotoPost = (ImageView) findViewById(R.id.imgvBackPhotoPost);
        // Each reference points at a top-level node; per-post paths are built from these with
        // child(postKey) once a key is known.
        dbPost = FirebaseDatabase.getInstance().getReference().child("post");
        dbRefUser = FirebaseDatabase.getInstance().getReference().child("users");
        dbRefProfile = FirebaseDatabase.getInstance().getReference().child("profile_user");
        dbRefLikes = FirebaseDatabase.getInstance().getReference().child("likes_post");
        dbRefComment = FirebaseDatabase.getInstance().getReference().child("comment");
        dbFollowers = FirebaseDatabase.getInstance().getReference().child("Followers");
        dbShares = FirebaseDatabase.getInstance().getReference().child("shares");
        tvChangeImgProfileUser = (TextView) findViewById(R.id.tvChangeImgProfileUser);
        tvTextPost = (TextView) findViewById(R.id.tvTextPost);
        tvPosterName = (TextView) findViewById(R.id.tvNamePost);
        tvTypePost = (TextView) findViewById(R.id.tvTypePost);
        tvTimepostAgo = (TextView) findViewById(R.id.tvTimeAgoPost);
        tvLikePost = (TextView) findViewById(R.id.tvLikePost);
        tvNmbCommentPost = (TextView) findViewById(R.id.tvNmbCommentPost);
        tvnmbrsLikesPost = (TextView) findViewById(R.id.tvLikesPost);
        tvShareComment = (TextView) findViewById(R.id.tvShareComment);
        imgvTypePost = (ImageView) findViewById(R.id.imgvTypePost);
        imgProfileNewComment = (ImageView) findViewById(R.id.imgProfileNewComment);
        imgvUserPOster = (ImageView) findViewById(R.id.imgProfilePost);
        imgvLikePost = (ImageView) findViewById(R.id.imgvLikePost);
        imgvCommentPost = (ImageView) findViewById(R.id.imgvCommentPost);
        lyLikePost = (LinearLayout) findViewById(R.id.lyLikePost);
        lyNewComment = (LinearLayout) findViewById(R.id.lyNewComment);
        lyCommentPost = (LinearLayout) findViewById(R.id.lyCommentPost);
        lyNmbsLikesPost = (LinearLayout) findViewById(R.id.lyNmbsLikesPost);
        lyNmbsCmtsPost = (LinearLayout) findViewById(R.id.lyNmbsCmtsPost);
        lySharePost = (LinearLayout) findViewById(R.id.lySharePost);
        edtWriteComment = (EditText) findViewById(R.id.edtWriteComment);
    }


    /**
     * Each matched key creates a new dialog and replaces the share button's listener, so a tap
     * always shares the most recently matched key.
     */
    private void clickSharePost(final String keypost){
        proDialog = DialogUtils.showProgressDialog(PhotoPostUsersActivity.this,
                getString(R.string.waiting_for_share_post));

        lySharePost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fan-out to followers and the share record both start on the same tap; the
                // toast appears at once and does not wait for either write to finish.
                proDialog.show();
                sharePostToMyfollowers(keypost);
                createSharePoste(keypost);
                Toast.makeText(PhotoPostUsersActivity.this, R.string.share_post_sucess, Toast.LENGTH_SHORT).show();
            }
        });

    }

    private void onClick() {
        imgvBackPhotoPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void clickToGoMyProfile() {
        tvPosterName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imgvUserPOster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * For each of my followers but the post's poster, this copies the post under post/<follower
     * id>/<postKey>, with userID set to the signed-in user and like reset to "false".
     */
    private void sharePostToMyfollowers(final String idPost) {
        // Reads Followers/<signed-in user> once; every child key under it is treated as a follower
        // id that gets its own copy of the post.
        dbFollowers.child(userID)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot post : dataSnapshot.getChildren()) {
                            String idfollowmysharepost = String.valueOf(post.getKey());
                            // The copy keeps the original post key, so sharing the same post twice
                            // overwrites the follower's earlier copy instead of adding a second
                            // one.
                            final DatabaseReference dbgetlastpostpush = FirebaseDatabase.getInstance()
                                    .getReference().child("post").child(idfollowmysharepost).child(idPost);
                            // The source is the visited user's post, read once for each follower,
                            // so with N followers this issues N reads of the same node.
                            FirebaseDatabase.getInstance().getReference().child("post")
                                    .child(UserProfileActivity.user_id_visit).child(idPost)
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // Skips the follower who wrote the post. For example,
                                            // if follower "B" is the post's userID, B gets no
                                            // copy. A post with no userID field compares against
                                            // the text "null".
                                            if (idfollowmysharepost.equals(String.valueOf(dataSnapshot.child("userID").getValue()))) return;
                                            // String.valueOf on a missing child returns the text
                                            // "null", and that text is written into the copy as it
                                            // stands.
                                            String mytextpost = String.valueOf(dataSnapshot.child("textPost").getValue());
                                            String myphotoride = String.valueOf(dataSnapshot.child("postImage").getValue());
                                            String type_post_text = String.valueOf(dataSnapshot.child("type_post_text").getValue());
                                            String typelocationPost = String.valueOf(dataSnapshot.child("typelocationPost").getValue());
                                            // The copy's userID becomes the sharer, not the
                                            // original poster, and its time is the server
                                            // timestamp of this write.
                                            dbgetlastpostpush.child("userID").setValue(userID);
                                            dbgetlastpostpush.child("textPost").setValue(mytextpost);
                                            dbgetlastpostpush.child("postImage").setValue(myphotoride);
                                            dbgetlastpostpush.child("time_post_ago").setValue(ServerValue.TIMESTAMP);
                                            dbgetlastpostpush.child("like").setValue("false");
                                            dbgetlastpostpush.child("type_post_text").setValue(type_post_text);
                                            dbgetlastpostpush.child("typelocationPost").setValue(typelocationPost);
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
        // Runs right after the follower read is queued, because the listener calls back later; the
        // dialog closes without waiting for the copies.
        proDialog.dismiss();

    }

    /**
     * Keeps one live count of the children under comment/<postKey>. For example, 3 comments show
     * "3" with the row visible, and 0 comments hide the row.
     */
    private void countCommentsPost(final String postKey) {
        // On the first call both fields are null, so the listener is checked before
        // dbCountComments is used. Later calls detach the listener from the old key before a new
        // key is attached.
        if (countCommentsListener != null) dbCountComments.removeEventListener(countCommentsListener);
        dbCountComments = dbRefComment.child(postKey);
        countCommentsListener = dbCountComments.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                long ctCmts = dataSnapshot.getChildrenCount();
                tvNmbCommentPost.setText(String.valueOf(ctCmts));
                if (ctCmts == 0) {
                    lyNmbsCmtsPost.setVisibility(View.GONE);
                } else {
                    lyNmbsCmtsPost.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Replaces the send button's listener for this post key. Each tap adds one new comment entry.
     */
    private void writeCommentPost(final String listPostKey) {
        tvShareComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // push() makes a new time-ordered key on the client, so every tap creates a
                // separate comment even when the text is the same.
                final DatabaseReference pushNewComment = dbRefComment.child(listPostKey).push();
                dbRefComment.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The text is read when the callback runs, not when the tap happens. The
                        // box is cleared and the toast shown once this write completes, and
                        // onComplete fires on failure as well as success.
                        pushNewComment.child("text_comment").setValue(String.valueOf(edtWriteComment.getText()))
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        edtWriteComment.setText("");
                                        Toast.makeText(PhotoPostUsersActivity.this, R.string.sent_comment_sucess,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                        // text_comment, userID and timeAgoComment are three separate writes, so a
                        // listener on comment/<key> can fire in between and see an entry that has
                        // only some of its fields.
                        pushNewComment.child("userID").setValue(userID).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                            }
                        });
                        pushNewComment.child("timeAgoComment").setValue(ServerValue.TIMESTAMP)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                    }
                                });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }
        });
    }

    /**
     * Clicking the comment row shows or hides the input box. Hiding it leaves any text in it
     * untouched.
     */
    private void clickNewComment() {
        lyCommentPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLYCommentOpen) {
                    lyNewComment.setVisibility(View.VISIBLE);
                    isLYCommentOpen = true;
                    // A new watcher is added on each opening. Every watcher sets the same
                    // visibility from the same text, so stacked watchers always agree.
                    edtWriteComment.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // The send button stays hidden for empty text or text that starts with
                            // a space or newline. For example, " hi" keeps it hidden, while "hi "
                            // shows it.
                            if (s.length() == 0 || s.toString().startsWith(" ") || s.toString().startsWith("\n")) {
                                tvShareComment.setVisibility(View.GONE);
                            } else {
                                tvShareComment.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    lyNewComment.setVisibility(View.GONE);
                    isLYCommentOpen = false;
                }
            }
        });
    }

    /**
     * Listens to the signed-in user's own copy at post/<own id>/<postKey> and redraws the like
     * icon whenever its "like" child changes, including changes written by LikePost.
     */
    private void showLikePost(final String postKey) {
        if (showLikeListener != null) dbMyPostLike.removeEventListener(showLikeListener);
        dbMyPostLike = dbPost.child(dbClassFire.getUserID()).child(postKey);
        showLikeListener = dbMyPostLike.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only the exact string "true" counts as liked; a missing flag becomes "null" and
                // gets the not-liked look.
                String likepost = String.valueOf(dataSnapshot.child("like").getValue());
                if (likepost.equals("true")) {
                    imgvLikePost.setImageResource(R.mipmap.ic_like_post);
                    // Any exception from the colour lookup is swallowed, leaving the text colour
                    // as it was while the icon has already changed.
                    try {
                        tvLikePost.setTextColor(getResources().getColor(R.color.colorBlueTwo));
                    } catch (Exception e) {
                    }
                } else {
                    imgvLikePost.setImageResource(R.mipmap.ic_nolike_post);
                    try {
                        tvLikePost.setTextColor(getResources().getColor(R.color.colorAsbestos));
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ContentValues", "onCancelled", databaseError.toException());
            }
        });

    }

    /**
     * Adds one entry under shares/<postKey> with state "isShared" and the sharer's uid. Each tap
     * adds another entry, so sharing twice gives two entries.
     */
    private void createSharePoste(final String postKey) {
        final DatabaseReference pushNewShare = dbShares.child(postKey).push();
        dbRefComment.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                pushNewShare.child("state").setValue("isShared").addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
                pushNewShare.child("userID").setValue(userID).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Each tap reads all of likes_post once. If this uid is under the post key the like is
     * removed, otherwise it is added. The own-copy "like" flag is mirrored, and the visited post's
     * fields are then copied.
     */
    public void LikePost(final String listPostKey) {
        lyLikePost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The signed-in user's own copy of this post, the same node showLikePost listens
                // to.
                final DatabaseReference postMyLikeshoww = FirebaseDatabase.getInstance().getReference().child("post")
                        .child(dbClassFire.getUserID()).child(listPostKey);
                // This is set before the listener is attached, so the snapshot sees true.
                isAdded = true;
                dbRefLikes.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The likes_post tree is read once per tap, so each tap toggles the like
                        // once.
                        if (isAdded) {
                            // Example: if likes_post/K/U exists, the tap removes it, shows the
                            // unliked icon and writes "false"; otherwise it writes
                            // likes_post/K/U/state = "isLiked" and "true".
                            if (dataSnapshot.child(listPostKey).hasChild(userID)) {
                                // Once the last like is removed, countLikes receives zero children
                                // for likes_post/K and hides the likes row.
                                dbRefLikes.child(listPostKey).child(userID).removeValue();
                                imgvLikePost.setImageResource(R.mipmap.ic_nolike_post);
                                try {
                                    tvLikePost.setTextColor(getResources().getColor(R.color.colorAsbestos));
                                } catch (Exception e) {
                                }
                                postMyLikeshoww.child("like").setValue("false").addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                    }
                                });
                                // Reset in both branches, so the gate is closed until the next tap
                                // sets it again.
                                isAdded = false;

                            } else {
                                dbRefLikes.child(listPostKey).child(userID).child("state").setValue("isLiked");
                                imgvLikePost.setImageResource(R.mipmap.ic_like_post);
                                try {
                                    tvLikePost.setTextColor(getResources().getColor(R.color.colorBlueTwo));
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

                        // This runs once per tap, after the toggle. It copies the visited user's
                        // post fields into the signed-in user's own copy under post/<own id>/<key>,
                        // so that copy holds full post data next to its "like" flag.
                        dbClassFire.getDbrefPost().child(UserProfileActivity.user_id_visit).child(listPostKey).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // time_post_ago is parsed first inside the try. If it is missing,
                                // the text "null" makes parseLong throw, and none of the six
                                // fields are copied.
                                String timepostago = String.valueOf(dataSnapshot.child("time_post_ago").getValue());
                                String textpost = String.valueOf(dataSnapshot.child("textPost").getValue());
                                String postimage = String.valueOf(dataSnapshot.child("postImage").getValue());
                                String userid = String.valueOf(dataSnapshot.child("userID").getValue());
                                String typepost = String.valueOf(dataSnapshot.child("type_post_text").getValue());
                                String typelocationpost = String.valueOf(dataSnapshot.child("typelocationPost").getValue());
                                try {
                                    postMyLikeshoww.child("time_post_ago").setValue(Long.parseLong(timepostago));
                                    postMyLikeshoww.child("textPost").setValue(textpost);
                                    postMyLikeshoww.child("postImage").setValue(postimage);
                                    postMyLikeshoww.child("userID").setValue(userid);
                                    postMyLikeshoww.child("type_post_text").setValue(typepost);
                                    postMyLikeshoww.child("typelocationPost").setValue(typelocationpost);
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }
        });
    }

    /**
     * Same pattern as countCommentsPost, applied to likes_post/<postKey>. Each child is one user's
     * like, so the count equals the number of users who liked the post.
     */
    private void countLikes(final String postKey) {
        if (countLikesListener != null) dbCountLikes.removeEventListener(countLikesListener);
        dbCountLikes = dbRefLikes.child(postKey);
        countLikesListener = dbCountLikes.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                long ctLikes = dataSnapshot.getChildrenCount();
                tvnmbrsLikesPost.setText(String.valueOf(ctLikes));
                if (ctLikes == 0) {
                    lyNmbsLikesPost.setVisibility(View.GONE);
                } else {
                    lyNmbsLikesPost.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * The key of the snapshot read from comment/<postKey> is postKey itself, so the extra passed
     * to CommentsPostActivity is simply the post key. The read runs once per tap, before the
     * screen starts.
     */
    private void clickForSeeCommentsPost(String postKey) {
        final DatabaseReference postCommentpush = dbRefComment.child(postKey);
        lyNmbsCmtsPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postCommentpush.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String keypost1 = String.valueOf(dataSnapshot.getKey());
                        Intent goComment = new Intent(PhotoPostUsersActivity.this, CommentsPostActivity.class);
                        goComment.putExtra("keyPost", keypost1);
                        startActivity(goComment);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }
        });
    }

    /**
     * As with comments, the snapshot key is the post key, passed as "keyPost" to ListLikesActivity
     * after one read per tap.
     */
    private void clickforSeeLikesPost(String postKey) {
        final DatabaseReference postlikepush = dbRefLikes.child(postKey);
        lyNmbsLikesPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postlikepush.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String keyp = String.valueOf(dataSnapshot.getKey());
                        Intent goToLikes = new Intent(PhotoPostUsersActivity.this, ListLikesActivity.class);
                        goToLikes.putExtra("keyPost", keyp);
                        startActivity(goToLikes);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }
        });
    }

    public void getPostPhotoClicked() {
        // Live listener on the visited user's profile: each change redraws the poster's name as
        // "firstName lastName" and the poster's photo.
        dbProfileVisited = dbRefProfile.child(UserProfileActivity.user_id_visit);
        profileListener = dbProfileVisited.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final String image_user = String.valueOf(dataSnapshot.child("thumbPhotoProfile").getValue());
                String familyLastName = String.valueOf(dataSnapshot.child("lastName").getValue());
                String familyName = String.valueOf(dataSnapshot.child("firstName").getValue());
                String sex = String.valueOf(dataSnapshot.child("sex").getValue());
                tvPosterName.setText(familyName + " " + familyLastName);
                // Only the exact value "Man" picks the man placeholder; any other value, including
                // a missing sex, uses the woman placeholder.
                if (sex.equals("Man")) {
                    // NetworkPolicy.OFFLINE loads only from Picasso's caches; on a cache miss
                    // onError runs and loads the same URL again from the network.
                    Picasso.get().load(image_user).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.man_defaultphoto)
                            .into(imgvUserPOster, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError(Exception e) {
                                    Picasso.get().load(image_user).placeholder(R.mipmap.man_defaultphoto)
                                            .into(imgvUserPOster);
                                }
                            });
                } else {
                    Picasso.get().load(image_user).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.woman_defaultphoto)
                            .into(imgvUserPOster, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError(Exception e) {
                                    Picasso.get().load(image_user).placeholder(R.mipmap.woman_defaultphoto)
                                            .into(imgvUserPOster);
                                }
                            });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Matches children of post/<visited user> whose postImage equals the clicked URL. If
        // several posts share that URL, onChildAdded runs for each one, and the last match owns
        // the click handlers and counters.
        qPostClicked = dbPost.child(UserProfileActivity.user_id_visit).orderByChild("postImage").equalTo(myimage_clicked);
        postClickedListener = qPostClicked.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                // All handlers are set through setOnClickListener, which replaces any earlier one,
                // and the counter listeners detach their old key. A repeated match therefore
                // rewires the screen instead of doubling it.
                String keyPost = dataSnapshot.getKey();
                clickForSeeCommentsPost(keyPost);
                clickforSeeLikesPost(keyPost);
                clickSharePost(keyPost);
                countCommentsPost(keyPost);
                countLikes(keyPost);
                writeCommentPost(keyPost);
                LikePost(keyPost);
                showLikePost(keyPost);

                final String imagepost = String.valueOf(dataSnapshot.child("postImage").getValue());
                String userid = String.valueOf(dataSnapshot.child("userID").getValue());
                String textPost = String.valueOf(dataSnapshot.child("textPost").getValue());
                String timepostago = String.valueOf(dataSnapshot.child("time_post_ago").getValue());
                String typepost = String.valueOf(dataSnapshot.child("type_post_text").getValue());
                String typelocationpost = String.valueOf(dataSnapshot.child("typelocationPost").getValue());
                if (userid.equals(userid)) {
                    // "change_image" and "update_cover" show a profile or cover update label and
                    // hide both type views; "typepost_image" hides only the icon; "location" and
                    // "travel" set the icon; any other value leaves the layout's default.
                    if (typelocationpost.equals("change_image")) {
                        tvChangeImgProfileUser.setVisibility(View.VISIBLE);
                        tvChangeImgProfileUser.setText(R.string.update_his_pho_prof);
                        imgvTypePost.setVisibility(View.GONE);
                        tvTypePost.setVisibility(View.GONE);
                    } else if (typelocationpost.equals("update_cover")) {
                        tvChangeImgProfileUser.setVisibility(View.VISIBLE);
                        tvChangeImgProfileUser.setText(R.string.update_his_pho_cover);
                        imgvTypePost.setVisibility(View.GONE);
                        tvTypePost.setVisibility(View.GONE);
                    } else if (typelocationpost.equals("typepost_image")) {
                        imgvTypePost.setVisibility(View.GONE);
                    } else if (typelocationpost.equals("location")) {
                        imgvTypePost.setImageResource(R.drawable.ic_in_location_post);
                    } else if (typelocationpost.equals("travel")) {
                        imgvTypePost.setImageResource(R.drawable.ic_travel_flight);
                    }

                    // "typepost_text" hides the type label, and any other value, including "null"
                    // for a missing field, is shown as text.
                    if (typepost.equals("typepost_text")) {
                        tvTypePost.setVisibility(View.GONE);
                    } else {
                        tvTypePost.setText(typepost);
                    }

                    // Tapping the photo opens it large, passing the post's image URL as
                    // "urlphoto".
                    imgvPhotoPost.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PhotoPostUsersActivity.this, GrandPhotoProfileActivity.class);
                            intent.putExtra("urlphoto", imagepost);
                            startActivity(intent);
                        }
                    });
                    Picasso.get().load(imagepost).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.placeholder_image)
                            .into(imgvPhotoPost, new Callback() {
                                @Override
                                public void onSuccess() {
                                }
                                @Override
                                public void onError(Exception e) {
                                    Picasso.get().load(imagepost).placeholder(R.drawable.placeholder_image).into(imgvPhotoPost);
                                }
                            });
                    tvTextPost.setText(textPost);
                    try {
                        GetTimeAgo getTimeAgo = new GetTimeAgo();
                        // time_post_ago is read as epoch milliseconds. A missing value becomes
                        // "null", parseLong throws, and the time text is left as it was.
                        String LastTime = getTimeAgo.getTimeAgo(Long.parseLong(timepostago), getApplicationContext());
                        tvTimepostAgo.setText(LastTime);
                    } catch (Exception e) {
                    }
                }
            }

            // Edits to a matched post do not redraw the text, photo or type views; the counts and
            // like icon still update through their own listeners.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * This marks the app as started and the user as online each time the screen comes to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppState.setAppStateStart(dbClassFire);
        OnlineUser.setUserOnlineTrue(dbClassFire);
    }

    /**
     * This keeps the post, user and profile trees synced so the cache-first loads have data.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Writes the captured visited-user id back into the shared static field, so the queries
        // here and in LikePost and sharePostToMyfollowers read this post's owner again.
        UserProfileActivity.user_id_visit = visitedUserID;
        dbClassFire.getDbrefPost().keepSynced(true);
        dbClassFire.getDbRefUSers().keepSynced(true);
        dbClassFire.getDbrefProfile().keepSynced(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs the onResume steps in reverse order.
        OnlineUser.setUserOnlinePause(dbClassFire);
        AppState.setAppStatePause(dbClassFire);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The profile and post-query listeners are always set in onCreate. The three counter
        // listeners are set together in one onChildAdded call, so a non-null comment listener
        // means the likes and like-state listeners exist as well.
        dbProfileVisited.removeEventListener(profileListener);
        qPostClicked.removeEventListener(postClickedListener);
        if (countCommentsListener != null) {
            dbCountComments.removeEventListener(countCommentsListener);
            dbCountLikes.removeEventListener(countLikesListener);
            dbMyPostLike.removeEventListener(showLikeListener);
        }
    }
}
