/*
 * Shows one of the signed-in user's photo posts and lets them like, comment on, share, edit or
 * delete it. The post is the child of post/{userID} whose postImage equals the "myimage_click"
 * intent extra. onCreate calls widgets first, because it fills every field the other methods read.
 * getPostPhotoClicked then loads the profile header and runs the post query, and each post key the
 * query delivers wires the per-post click handlers and live counters. The database references,
 * userID, proDialog and the two boolean flags are shared across these callbacks. The lifecycle
 * methods report presence and keep the main nodes synced.
 */
package com.dalvevel.gabbychat.MyProfile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.dalvevel.gabbychat.Home.EditPostActivity;
import com.dalvevel.gabbychat.Home.ListLikesActivity;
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
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PhotoPostActivity extends AppCompatActivity {
    private Context ctx;
    private FirebaseUser user;
    private dbClassFirebase classfirebase;
    /**
     * userID comes from the signed-in user; myimage_clicked is the image value used to find the
     * post, and is null when the extra is absent.
     */
    private String userID,myimage_clicked,locationpost;
    private ImageView imgvUserPOster,imgvPhotoPost,imgvBackPhotoPost,imgvMenuPost,imgvTypePost,imgProfileNewComment,imgvLikePost,imgvCommentPost,imgvPostImage;
    private TextView tvPosterName,tvTextPost,tvTypePost,tvTimepostAgo,tvLikePost,tvChangeImgProfileUser,tvNmbCommentPost,tvnmbrsLikesPost,tvShareComment;
    private View mViewInflate;
    private Button btnDeletePost,btnEditPost,btnCancelDialogPost;
    /**
     * Each reference points at a fixed child of the database root, set once in widgets and reused
     * by every listener below.
     */
    private DatabaseReference dbPost,dbRefUser,dbRefProfile,dbRefLikes,dbRefComment,dbFollowers,dbShares;
    private LinearLayout lyLikePost,lyNewComment,lyCommentPost,lyNmbsLikesPost,lyNmbsCmtsPost,lySharePost;
    private EditText edtWriteComment;
    /**
     * isAdded gates the one-shot like toggle in LikePost; isLYCommentOpen starts false, so the
     * first tap in clickNewComment opens the comment panel.
     */
    private boolean isAdded,isLYCommentOpen;
    /**
     * Created in clickSharePost for each post key delivered, and shown or dismissed by the share
     * click and sharePostToMyfollowers.
     */
    private ProgressDialog proDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_post);

        widgets();
        getPostPhotoClicked();
        clickToGoMyProfile();
        clickNewComment();
        onClick();
    }
    /**
     * A signed-in user is a precondition: with none, getCurrentUser returns null and the getUid
     * call throws before any view is bound.
     */
    private void widgets(){
        ctx = this;
        classfirebase = new dbClassFirebase();
        user = FirebaseAuth.getInstance().getCurrentUser();
        userID = String.valueOf(user.getUid());
        myimage_clicked = getIntent().getStringExtra("myimage_click");
        imgvPhotoPost = findViewById(R.id.imgvPhotoPost);
        imgvBackPhotoPost = findViewById(R.id.imgvBackPhotoPost);
        imgvMenuPost = findViewById(R.id.imgvMenuPost);
        dbPost =  FirebaseDatabase.getInstance().getReference().child("post");
        dbRefUser = FirebaseDatabase.getInstance().getReference().child("users");
        dbRefProfile = FirebaseDatabase.getInstance().getReference().child("profile_user");
        dbRefLikes = FirebaseDatabase.getInstance().getReference().child("likes_post");
        dbRefComment = FirebaseDatabase.getInstance().getReference().child("comment");
        dbFollowers = FirebaseDatabase.getInstance().getReference().child("Followers");
        dbShares = FirebaseDatabase.getInstance().getReference().child("shares");
        tvTextPost = findViewById(R.id.tvTextPost);
        tvPosterName = findViewById(R.id.tvNamePost);
        tvTypePost = findViewById(R.id.tvTypePost);
        tvTimepostAgo = findViewById(R.id.tvTimeAgoPost);
        tvLikePost = findViewById(R.id.tvLikePost);
        tvNmbCommentPost = findViewById(R.id.tvNmbCommentPost);
        tvnmbrsLikesPost = findViewById(R.id.tvLikesPost);
        tvShareComment = findViewById(R.id.tvShareComment);

        tvChangeImgProfileUser = findViewById(R.id.tvChangeImgProfileUser);
        imgvTypePost = findViewById(R.id.imgvTypePost);
        imgProfileNewComment = findViewById(R.id.imgProfileNewComment);
        imgvUserPOster = findViewById(R.id.imgProfilePost);
        imgvLikePost = findViewById(R.id.imgvLikePost);
        imgvCommentPost = findViewById(R.id.imgvCommentPost);
        lyLikePost = findViewById(R.id.lyLikePost);
        lyNewComment = findViewById(R.id.lyNewComment);
        lyCommentPost = findViewById(R.id.lyCommentPost);
        lyNmbsLikesPost = findViewById(R.id.lyNmbsLikesPost);
        lyNmbsCmtsPost = findViewById(R.id.lyNmbsCmtsPost);
        lySharePost = findViewById(R.id.lySharePost);
        edtWriteComment = findViewById(R.id.edtWriteComment);
    }
    /**
     * The progress dialog is built at wiring time but shown only on tap. A tap starts the follower
     * copy and the share record, then shows the success toast at once, without waiting for either
     * database write.
     */
    private void clickSharePost(final String keypost){
        proDialog = DialogUtils.showProgressDialog(this,getString(R.string.waiting_for_share_post));
        lySharePost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proDialog.show();
                sharePostToMyfollowers(keypost);
                createSharePoste(keypost);
                Toast.makeText(PhotoPostActivity.this, R.string.share_post_sucess, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Closes the screen directly instead of using the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Tapping the poster's name or photo simply closes this screen; no new activity is started.
     */
    private void clickToGoMyProfile(){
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
     * The back arrow in the layout closes the screen the same way the system back key does.
     */
    private  void onClick() {
        imgvBackPhotoPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * Reads the follower list once. For each follower it reads this user's post once and writes
     * its fields into post/{follower}/{idPost}, keeping the same post key. deletePostFromFollowers
     * relies on that key to find the copies later. With two followers A and B, the post is read
     * twice and written to post/A/{idPost} and post/B/{idPost}.
     */
    private void sharePostToMyfollowers(final String idPost) {
        // Each child key under Followers/{userID} is used as the uid of the follower's post node.
        dbFollowers.child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot ds1 : dataSnapshot.getChildren()) {
                    final String followerID = String.valueOf(ds1.getKey());
                    // The target keeps the original post key, so every follower copy and the
                    // source share one id.
                    final DatabaseReference dbgetlastpostpush = FirebaseDatabase.getInstance().getReference().child("post").child(followerID).child(idPost);
                    // The source post is read again inside the loop, once per follower, and each
                    // read writes only that follower's copy.
                    FirebaseDatabase.getInstance().getReference().child("post").child(userID).child(idPost).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                                    // String.valueOf turns a missing field into the text "null",
                                    // and that text is copied as is.
                                    String text_post = String.valueOf(dataSnapshot.child("textPost").getValue());
                                    String image_post = String.valueOf(dataSnapshot.child("postImage").getValue());
                                    String typePost = String.valueOf(dataSnapshot.child("type_post_text").getValue());
                                    String locationPost = String.valueOf(dataSnapshot.child("typelocationPost").getValue());

                                    dbgetlastpostpush.child("userID").setValue(userID);
                                    dbgetlastpostpush.child("textPost").setValue(text_post);
                                    dbgetlastpostpush.child("postImage").setValue(image_post);
                                    // The server fills in its own time at write, so the copy is
                                    // stamped with the share time, not the original post time.
                                    dbgetlastpostpush.child("time_post_ago").setValue(ServerValue.TIMESTAMP);
                                    // The copy always starts as not liked, whatever the source
                                    // post's like field holds.
                                    dbgetlastpostpush.child("like").setValue("false");
                                    dbgetlastpostpush.child("type_post_text").setValue(typePost);
                                    dbgetlastpostpush.child("typelocationPost").setValue(locationPost);
                        }
                        @Override
                        public void onCancelled(DatabaseError error) {
                        }
                    });
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // This runs as soon as the listener is registered; the reads and writes above finish
        // later, in their callbacks.
        proDialog.dismiss();
    }
    /**
     * This listener stays active and fires again on every change to comment/{postKey}. Each direct
     * child is one comment pushed by writeCommentPost. Three children show "3" and make the row
     * visible; zero hides the row.
     */
    private  void countCommentsPost(String postKey) {
        dbRefComment.child(postKey).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                long nmbs = dataSnapshot.getChildrenCount();
                tvNmbCommentPost.setText(String.valueOf(nmbs));
                if (nmbs == 0){
                    lyNmbsCmtsPost.setVisibility(View.GONE);
                }else{
                    lyNmbsCmtsPost.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }
    /**
     * Each tap on the send label creates a fresh push key under comment/{listPostKey}, so repeated
     * sends never overwrite each other.
     */
    private void writeCommentPost(final String listPostKey) {
        tvShareComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DatabaseReference pushNewComment = dbRefComment.child(listPostKey).push();
                dbRefComment.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The text, userID and timestamp are separate writes to the same push
                        // node. Only the text write's completion clears the input box and shows
                        // the sent toast.
                        pushNewComment.child("text_comment").setValue(String.valueOf(edtWriteComment.getText())).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                edtWriteComment.setText("");
                                Toast.makeText(PhotoPostActivity.this, R.string.sent_comment_sucess, Toast.LENGTH_SHORT).show();
                            }
                        });

                        pushNewComment.child("userID").setValue(userID).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                            }
                        });

                        // The server timestamp gives the comment the server's time of writing.
                        pushNewComment.child("timeAgoComment").setValue(ServerValue.TIMESTAMP).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                            }
                        });
                    }
                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
            }
        });
    }
    /**
     * Each tap flips the panel between shown and hidden and keeps isLYCommentOpen in step with
     * what is visible.
     */
    private void clickNewComment() {
        lyCommentPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLYCommentOpen == false){
                lyNewComment.setVisibility(View.VISIBLE);
                    isLYCommentOpen = true;
                    // The watcher is attached when the panel opens. It controls whether the send
                    // label can be tapped at all.
                    edtWriteComment.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                        @Override
                        public void afterTextChanged(Editable s) {
                            // The send label shows only for non-empty text that does not begin
                            // with a space or newline. "hi " shows it; "", " hi" and "\nhi" hide
                            // it.
                            if (s.length() != 0 && !s.toString().startsWith(" ") && !s.toString().startsWith("\n")){
                                tvShareComment.setVisibility(View.VISIBLE);
                            }else{
                                tvShareComment.setVisibility(View.GONE);
                            }
                        }
                    });
                }else{
                    lyNewComment.setVisibility(View.GONE);
                    isLYCommentOpen = false;
                }
            }
        });
    }
    /**
     * This listener stays active on the post node and styles the like button from its "like"
     * field, stored as the text "true" or "false". A missing field becomes "null", which is not
     * "true", so the post shows as not liked.
     */
    private void showLikePost(final String postKey){
        List<String> listlikesprofile = new ArrayList<String>();
        dbPost.child(userID).child(postKey).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String like = String.valueOf(dataSnapshot.child("like").getValue());

                if (like.equals("true")){

                    imgvLikePost.setImageResource(R.mipmap.ic_like_post);
                    // Any exception from the colour lookup is swallowed, and the label keeps its
                    // previous colour.
                    try{
                        tvLikePost.setTextColor(getResources().getColor(R.color.colorBlueTwo));
                    }catch (Exception ax){
                    }
                }else{
                    imgvLikePost.setImageResource(R.mipmap.ic_nolike_post);
                    try{
                        tvLikePost.setTextColor(getResources().getColor(R.color.colorAsbestos));
                    }catch (Exception ax){
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
                //Failed to read value
                Log.w("ContentValues", "onCancelled", error.toException());
            }
        });

    }
    /**
     * Each menu tap inflates a new layout and builds a new dialog, so the button fields always
     * refer to the dialog currently shown. Because the dialog is not cancelable, only Cancel or
     * Delete close it. Edit opens the editor and leaves the dialog up.
     */
    private void onClickMenuPost(final String idpost){
        imgvMenuPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewInflate = getLayoutInflater().inflate(R.layout.layout_menu_post,  null);
                btnDeletePost = mViewInflate.findViewById(R.id.btnDeletePost);
                btnEditPost = mViewInflate.findViewById(R.id.btnEditPost);
                btnCancelDialogPost = mViewInflate.findViewById(R.id.btnCancelDialogPost);
                AlertDialog.Builder builder = DialogUtils.CustomAlertDialog(mViewInflate,PhotoPostActivity.this);
                final AlertDialog alertDialog=  builder.create();
                // A transparent window background lets only the inflated layout's own background
                // show.
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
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
                        // Reads the post once to learn its image before the gallery cleanup. Any
                        // value other than "none", including "null" for a missing field, is passed
                        // to deletePhotoFromMyImages.
                        classfirebase.getDbrefPost().child(classfirebase.getUserID()).child(idpost).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                String photoDelete = String.valueOf(dataSnapshot.child("postImage").getValue());
                                if (!photoDelete.equals("none")){
                                    deletePhotoFromMyImages(photoDelete);
                                }
                            }
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
                        // These removals start right away and do not wait for the image read above
                        // to return.
                        deletePost(idpost);
                        deletePostFromFollowers(idpost);
                        alertDialog.dismiss();
                        Toast.makeText(PhotoPostActivity.this, R.string.post_deleted_secce, Toast.LENGTH_SHORT).show();
                    }
                });
                btnEditPost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent editPost = new Intent(PhotoPostActivity.this,EditPostActivity.class);
                        editPost.putExtra("idpost",idpost);
                        startActivity(editPost);
                    }
                });

            }
        });
    }
    /**
     * Removes the post node under the user id reported by classfirebase, with all its fields.
     */
    private void deletePost(String postKey){
        classfirebase.getDbrefPost().child(classfirebase.getUserID()).child(postKey).removeValue();
    }
    /**
     * For each follower key, removes post/{follower}/{idpost}, the same-key copy that
     * sharePostToMyfollowers writes.
     */
    private void deletePostFromFollowers(final String idpost) {
        classfirebase.getDbrefFollowers().child(classfirebase.getUserID()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot ds1 : dataSnapshot.getChildren()) {
                    final String followerID = String.valueOf(ds1.getKey());
                    classfirebase.getDbrefPost().child(followerID).child(idpost).removeValue();
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

    }
    /**
     * Matches gallery entries under the user's "images" node whose thumb_picture equals the post
     * image. onChildAdded fires once per match. Each match loses only its thumb_picture field; the
     * entry and its other children stay.
     */
    private void deletePhotoFromMyImages(String thum_photoPost){
        classfirebase.getDbRefUSers().child(classfirebase.getUserID()).child("images").orderByChild("thumb_picture").equalTo(thum_photoPost)
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        String idphoto = dataSnapshot.getKey();
                        classfirebase.getDbRefUSers().child(classfirebase.getUserID()).child("images").child(idphoto).child("thumb_picture").removeValue();
                    }
                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    }
                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                    }
                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                    }
                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });

    }
    /**
     * Each call pushes a new record under shares/{postKey} holding "state" = "isShared" and the
     * sharer's userID. Two taps on share leave two children there.
     */
    private void createSharePoste(String postKey) {
        // The push key is made when this method runs, before the tap, so all writes in the
        // callback land in that one record.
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
            public void onCancelled(DatabaseError error) {
            }
        });
    }
    /**
     * Toggles this user's like on likes_post/{key}/{userID}. It also mirrors "true" or "false"
     * into the post's like field, which showLikePost listens to, and sets the icon and colour
     * right away.
     */
    public void LikePost(final String listPostKey){
        lyLikePost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DatabaseReference postMyLikeshoww = FirebaseDatabase.getInstance().getReference().child("post").child(userID).child(listPostKey);
                 isAdded = true;
                // The likes are read once per click, and the isAdded flag lets that callback act
                // once: it finds no like, writes the like and sets the flag to false.
                dbRefLikes.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (isAdded) {
                            // Having a child here means the user already likes the post, so the
                            // tap removes it. countLikes then drops the shown count, for example
                            // from 5 to 4.
                            if (dataSnapshot.child(listPostKey).hasChild(userID)) {
                                dbRefLikes.child(listPostKey).child(userID).removeValue();
                                imgvLikePost.setImageResource(R.mipmap.ic_nolike_post);
                                try{
                                    tvLikePost.setTextColor(getResources().getColor(R.color.colorAsbestos));
                                }catch (Exception ax){}
                                postMyLikeshoww.child("like").setValue("false").addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {}
                                });
                                isAdded = false;
                            } else {
                                // Writing the "state" child creates the userID node. hasChild
                                // checks for that node on the next tap, and countLikes counts it.
                                dbRefLikes.child(listPostKey).child(userID).child("state").setValue("isLiked");
                                imgvLikePost.setImageResource(R.mipmap.ic_like_post);
                                try{
                                    tvLikePost.setTextColor(getResources().getColor(R.color.colorBlueTwo));
                                }catch (Exception ax){}
                                postMyLikeshoww.child("like").setValue("true").addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {}
                                });
                                isAdded = false;
                            }
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError error) {}
                });
            }
        });

    }
    /**
     * Shows how many user nodes sit under likes_post/{postKey}, updating live as likes are added
     * or removed. A count of zero hides the row.
     */
    private  void countLikes(final String postKey) {
        dbRefLikes.child(postKey).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                long nmbs = dataSnapshot.getChildrenCount();
                tvnmbrsLikesPost.setText(String.valueOf(nmbs));
                if (nmbs == 0){
                    lyNmbsLikesPost.setVisibility(View.GONE);
                }else{
                    lyNmbsLikesPost.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }
    /**
     * A snapshot taken at comment/{keyPost} has keyPost as its key, so the extra passes the post
     * key to the comments screen. The one-time read only delays the start until it returns.
     */
    private void clickForSeeCommentsPost(String keyPost){
        final DatabaseReference postCommentpush = dbRefComment.child(keyPost);
        lyNmbsCmtsPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postCommentpush.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String datachange = String.valueOf(dataSnapshot.getKey());
                        Intent commentpost = new Intent(PhotoPostActivity.this,CommentsPostActivity.class);
                        commentpost.putExtra("keyPost",datachange);
                        startActivity(commentpost);
                    }
                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
            }
        });
    }
    /**
     * Same as the comments link, but it reads likes_post/{keyPost} and opens the likes list,
     * passing the post key under the same "keyPost" extra name.
     */
    private void clickforSeeLikesPost(String keyPost){
        final DatabaseReference postlikepush = dbRefLikes.child(keyPost);
        lyNmbsLikesPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postlikepush.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String datachange = String.valueOf(dataSnapshot.getKey());
                        Intent commentpost = new Intent(PhotoPostActivity.this,ListLikesActivity.class);
                        commentpost.putExtra("keyPost",datachange);
                        startActivity(commentpost);
                    }
                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
            }
        });
    }
    /**
     * Registers two listeners that stay active. The first keeps the header name and photo in step
     * with profile_user. The second finds the post by image and drives everything tied to the post
     * key.
     */
    public void getPostPhotoClicked(){
        dbRefProfile.child(classfirebase.getUserID()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String fName = String.valueOf(dataSnapshot.child("firstName").getValue());
                String lName = String.valueOf(dataSnapshot.child("lastName").getValue());
                final String photo = String.valueOf(dataSnapshot.child("thumbPhotoProfile").getValue());
                String SexProfile = String.valueOf(dataSnapshot.child("sex").getValue());
                // Missing name fields become "null" through String.valueOf and show as that text.
                tvPosterName.setText(fName + " " + lName);

                // Only the exact value "Man" picks the male placeholder; any other value,
                // including a missing one, gets the female placeholder.
                if (SexProfile.equals("Man")){
                    // NetworkPolicy.OFFLINE reads only from Picasso's cache. If that fails,
                    // onError retries the same URL through the network.
                    Picasso.get().load(photo)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .placeholder(R.mipmap.man_defaultphoto)
                            .into(imgvUserPOster, new Callback() {
                                @Override
                                public void onSuccess() {
                                }
                                @Override
                                public void onError(Exception e) {
                                    Picasso.get().load(photo)
                                            .placeholder(R.mipmap.man_defaultphoto).into(imgvUserPOster);
                                }
                            });
                }else{
                    Picasso.get().load(photo)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .placeholder(R.mipmap.woman_defaultphoto)
                            .into(imgvUserPOster, new Callback() {
                                @Override
                                public void onSuccess() {
                                }
                                @Override
                                public void onError(Exception e) {
                                    Picasso.get().load(photo).placeholder(R.mipmap.woman_defaultphoto).into(imgvUserPOster);
                                }
                            });
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

        // The query matches on postImage against the intent extra. onChildAdded runs once for each
        // existing match and again for each match added later.
        dbPost.child(userID).orderByChild("postImage").equalTo(myimage_clicked).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                final String keypost = dataSnapshot.getKey();

                // setOnClickListener replaces any earlier listener. If several posts match, the
                // click handlers end up bound to the last key delivered, while a counter and like
                // listener is added for every key.
                clickForSeeCommentsPost(keypost);
                clickforSeeLikesPost(keypost);
                clickSharePost(keypost);
                countCommentsPost(keypost);
                countLikes(keypost);
                writeCommentPost(keypost);
                LikePost(keypost);
                showLikePost(keypost);
                onClickMenuPost(keypost);

                final String photoPost = String.valueOf(dataSnapshot.child("postImage").getValue());
                String userIDDD = String.valueOf(dataSnapshot.child("userID").getValue());
                String textpost = String.valueOf(dataSnapshot.child("textPost").getValue());
                String timePostAgo = String.valueOf(dataSnapshot.child("time_post_ago").getValue());
                String typePost = String.valueOf(dataSnapshot.child("type_post_text").getValue());
                String locationPost = String.valueOf(dataSnapshot.child("typelocationPost").getValue());

                // The photo URL is captured here so the full-size viewer gets this post's image.
                imgvPhotoPost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent grandphotoProfile = new Intent(PhotoPostActivity.this,GrandPhotoProfileActivity.class);
                        grandphotoProfile.putExtra("urlphoto",photoPost);
                        startActivity(grandphotoProfile);
                    }
                });
                // Handlers are wired for every match, but the post's text, photo and labels are
                // filled in only when its userID field equals the id classfirebase reports.
                if(userIDDD.equals(classfirebase.getUserID())){
                    // "change_image" and "update_cover" show the profile-update caption and hide
                    // the type icon and label. "typepost_image" hides only the icon. "location"
                    // and "travel" set their icons. Any other value leaves the icon as the layout
                    // defines it.
                    if (locationPost.equals("change_image")){
                        tvChangeImgProfileUser.setVisibility(View.VISIBLE);
                        tvChangeImgProfileUser.setText(R.string.update_his_pho_prof);
                        imgvTypePost.setVisibility(View.GONE);
                        tvTypePost.setVisibility(View.GONE);
                    }else if (locationPost.equals("update_cover")){
                        tvChangeImgProfileUser.setVisibility(View.VISIBLE);
                        tvChangeImgProfileUser.setText(R.string.update_his_pho_cover);
                        imgvTypePost.setVisibility(View.GONE);
                        tvTypePost.setVisibility(View.GONE);
                    }else if (locationPost.equals("typepost_image")){
                        imgvTypePost.setVisibility(View.GONE);
                    }else if (locationPost.equals("location")){
                        imgvTypePost.setImageResource(R.drawable.ic_in_location_post);
                    }else if (locationPost.equals("travel")){
                        imgvTypePost.setImageResource(R.drawable.ic_travel_flight);
                    }
                    // "typepost_text" hides the type label; any other value is shown as the label
                    // text itself.
                    if (typePost.equals("typepost_text")){
                        tvTypePost.setVisibility(View.GONE);
                    }else{
                        tvTypePost.setText(typePost);
                    }
                    Picasso.get().load(photoPost)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .placeholder(R.drawable.placeholder_image)
                            .into(imgvPhotoPost, new Callback() {
                                @Override
                                public void onSuccess() {
                                }
                                @Override
                                public void onError(Exception e) {
                                    Picasso.get().load(photoPost).placeholder(R.drawable.placeholder_image).into(imgvPhotoPost);
                                }
                            });
                    tvTextPost.setText(textpost);
                    // time_post_ago holds the server timestamp in milliseconds. A missing field
                    // reads as "null", and parsing it throws NumberFormatException, which is
                    // caught and leaves the time label unchanged.
                    try {
                        GetTimeAgo getTimeAgo = new GetTimeAgo();
                        long lastTime = Long.parseLong(timePostAgo);
                        String timeago = getTimeAgo.getTimeAgo(lastTime,getApplicationContext());
                        tvTimepostAgo.setText(timeago);
                    }catch (Exception an){

                    }
                }
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }
            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the user away when the screen leaves the foreground. onResume marks the user online
        // again.
        OnlineUser.setUserOnlinePause(classfirebase);
        AppState.setAppStatePause(classfirebase);
    }

    /**
     * onResume also runs on first display, after onStart, so the user is marked online and the app
     * active as soon as the screen appears, and again after each pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        OnlineUser.setUserOnlineTrue(classfirebase);
        AppState.setAppStateStart(classfirebase);
    }

    @Override
    protected void onStart() {
        super.onStart();
        classfirebase.getDbrefPost().keepSynced(true);
        classfirebase.getDbRefUSers().keepSynced(true);
        classfirebase.getDbrefProfile().keepSynced(true);
    }
}
