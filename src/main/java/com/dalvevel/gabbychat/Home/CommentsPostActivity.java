/*
 * Shows the comments of one post and lets the signed-in user add one. The post key comes from the
 * keyPost intent extra, and widgets builds references to comment/<postkey>, profile_user and
 * users. A FirebaseRecyclerAdapter lists the comment children. For each row, one single read
 * fetches the comment's author and text, and a second fetches that author's name, sex and
 * thumbnail. Sending pushes a new child holding the text, the author's uid and the server time.
 * Tapping a name or photo opens either the user's own profile or another user's. onResume and
 * onPause write presence, and onDestroy releases the adapter.
 */
package com.dalvevel.gabbychat.Home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Models.CommentPost;
import com.dalvevel.gabbychat.MyProfile.ProfileActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.UserProfileActivity;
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
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class CommentsPostActivity extends AppCompatActivity {
    private RecyclerView recyclerViewComments;
    /**
     * dbCommentsPost points at comment/<postkey>, the children the list shows. dbRefComment is the
     * whole comment node, used to push new comments.
     */
    private DatabaseReference dbCommentsPost, dbRefComment, dbRefuser, dbRefProfile;
    private LinearLayoutManager mLayoutManager;
    private String postkey, userID;
    private FirebaseUser user;
    private TextView imgvSendCommentList;
    private EditText edtWriteComment;
    private FirebaseRecyclerAdapter<CommentPost, commentsViewHolder> firebaseRecyclerAdapter;
    private ImageView imgvBackComments;
    private dbClassFirebase classFirebase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments_post);
        // widgets must run first, because onClickEvent, firebaseRecycler and the keepSynced calls
        // all use the views and references it assigns.
        widgets();
        onClickEvent();
        firebaseRecycler();
        // keepSynced keeps the local cache of these nodes updated while the app runs, so the list
        // can fill from cache.
        dbCommentsPost.keepSynced(true);
        dbRefComment.keepSynced(true);
    }

    private void widgets() {
        user = FirebaseAuth.getInstance().getCurrentUser();
        // userID is compared with each comment's author to choose which profile screen a tap
        // opens.
        userID = String.valueOf(user.getUid());
        classFirebase = new dbClassFirebase();
        // The caller must put the post's key under "keyPost". It becomes a child key of comment,
        // so every comment of the post lives under comment/<postkey>.
        postkey = getIntent().getStringExtra("keyPost");
        dbCommentsPost = FirebaseDatabase.getInstance().getReference().child("comment").child(postkey);
        dbRefComment = FirebaseDatabase.getInstance().getReference().child("comment");
        dbRefProfile = FirebaseDatabase.getInstance().getReference().child("profile_user");
        dbRefuser = FirebaseDatabase.getInstance().getReference().child("users");
        recyclerViewComments = findViewById(R.id.rcvComments);
        recyclerViewComments.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(CommentsPostActivity.this);
        // A reversed layout places adapter row 0 at the bottom. Push keys sort oldest first, so
        // the newest comment ends up at the top.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        recyclerViewComments.setLayoutManager(mLayoutManager);
        imgvSendCommentList = findViewById(R.id.imgvSendCommentList);
        edtWriteComment = findViewById(R.id.edtWriteComment);
        imgvBackComments = findViewById(R.id.imgvBackComments);
    }

    private void writeCommentPost() {
        // push() creates a unique, time-ordered key on the client. The three fields written below
        // all land under this same new child.
        final DatabaseReference pushNewComment = dbRefComment.child(postkey).push();
        // The writes run inside the callback of a single read of the whole comment node, so
        // nothing is written until that read returns or is cancelled.
        dbRefComment.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The text is stored exactly as shown in the box. The completion callback runs
                // whether the write succeeds or fails, and it clears the box and shows the toast.
                pushNewComment.child("text_comment").setValue(String.valueOf(edtWriteComment.getText())).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        edtWriteComment.setText("");
                        Toast.makeText(CommentsPostActivity.this, R.string.sent_comment_sucess, Toast.LENGTH_SHORT).show();
                    }
                });
                pushNewComment.child("userID").setValue(userID).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                    }
                });
                // The server replaces TIMESTAMP with its epoch milliseconds. This is the value
                // later read back through model.getTimeAgoComment for the "time ago" label.
                pushNewComment.child("timeAgoComment").setValue(ServerValue.TIMESTAMP).addOnCompleteListener(new OnCompleteListener<Void>() {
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

    private void onClickEvent() {
        imgvBackComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentsPostActivity.this.finish();
            }
        });
        edtWriteComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is hidden for empty text or text starting with a space or
                // newline. For example, " hi" hides it, while "hi " shows it.
                if (s.length() == 0 || s.toString().startsWith(" ") || s.toString().startsWith("\n")) {
                    imgvSendCommentList.setVisibility(View.GONE);
                } else {
                    imgvSendCommentList.setVisibility(View.VISIBLE);
                }
            }
        });
        imgvSendCommentList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeCommentPost();
            }
        });
    }

    /**
     * Holds the four views of one comment row. It is static and public because
     * FirebaseRecyclerAdapter creates it by reflection from the class passed in.
     */
    public static class commentsViewHolder extends RecyclerView.ViewHolder {
        View view;
        private TextView tvCommentName, tvTextComment, tvTimeCommentAgo;
        private ImageView imgvCommenterImage;

        public commentsViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            tvCommentName = view.findViewById(R.id.tvNameCommentPost);
            imgvCommenterImage = view.findViewById(R.id.imgProfileCommentPost);
            tvTextComment = view.findViewById(R.id.tvTextComment);
            tvTimeCommentAgo = view.findViewById(R.id.tvTimeAgoComment);
        }

        public void setTvTimeCommentAgo(String text) {
            tvTimeCommentAgo.setText(text);
        }

        public void setCommentName(String text) {
            tvCommentName.setText(text);
        }

        /**
         * Tries Picasso's disk cache first (OFFLINE), then the network. The placeholder is chosen
         * by sex; thumbnail "none" shows that default, and any other sex value the woman default,
         * so a reused row does not keep the last commenter's photo.
         */
        public void setCommentsUserImage(final String thumbPhotoProfile, Context context, String sex) {
            // sex comes from String.valueOf, so a missing field arrives as the string "null" and
            // falls to the final else branch.
            if (sex.equals("Man")) {
                if (!thumbPhotoProfile.equals("none")) {
                    // The first load only uses Picasso's disk cache. onError repeats the load with
                    // the default policy, which may go to the network.
                    Picasso.get().load(thumbPhotoProfile).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.man_defaultphoto).into(imgvCommenterImage, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            Picasso.get().load(thumbPhotoProfile).placeholder(R.mipmap.man_defaultphoto).into(imgvCommenterImage);
                        }
                    });
                } else {
                    imgvCommenterImage.setImageResource(R.mipmap.man_defaultphoto);
                }
            } else if (sex.equals("Woman")) {
                if (!thumbPhotoProfile.equals("none")) {
                    Picasso.get().load(thumbPhotoProfile).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.woman_defaultphoto).into(imgvCommenterImage, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            Picasso.get().load(thumbPhotoProfile).placeholder(R.mipmap.woman_defaultphoto).into(imgvCommenterImage);
                        }
                    });
                } else {
                    imgvCommenterImage.setImageResource(R.mipmap.woman_defaultphoto);
                }
            } else {
                imgvCommenterImage.setImageResource(R.mipmap.woman_defaultphoto);
            }
        }

        public void setTextComment(String text) {
            tvTextComment.setText(text);
        }
    }

    public void firebaseRecycler() {
        firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<CommentPost, commentsViewHolder>
                (CommentPost.class, R.layout.layout_custom_comment_post, commentsViewHolder.class,
                        dbCommentsPost) {
                    @Override
                    protected void populateViewHolder(final commentsViewHolder viewHolder, CommentPost model, int position) {
                        // The key is the push key of this row's comment, used to read that
                        // comment's children directly.
                        final String key = getRef(position).getKey();
                        // Read once per bind: the adapter binds the row again when its comment
                        // changes.
                        dbCommentsPost.child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                // String.valueOf turns a missing child into the string "null". The
                                // profile read below would then look up profile_user/null.
                                final String userid_visited = String.valueOf(snapshot.child("userID").getValue());
                                final String textComment = String.valueOf(snapshot.child("text_comment").getValue());
                                // The click listeners are set again at every bind, so a recycled
                                // row never keeps the previous comment's target.
                                if (userid_visited.equals(userID)) {
                                    viewHolder.tvCommentName.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent myProfile = new Intent(CommentsPostActivity.this, ProfileActivity.class);
                                            startActivity(myProfile);
                                        }
                                    });
                                    viewHolder.imgvCommenterImage.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent myProfile = new Intent(CommentsPostActivity.this, ProfileActivity.class);
                                            startActivity(myProfile);
                                        }
                                    });
                                } else {
                                    onClickOnComment(viewHolder, userid_visited);
                                }
                                try {
                                    // Any exception from the time conversion is swallowed, leaving
                                    // the row with whatever time text it showed before.
                                    String timeAgo = String.valueOf(GetTimeAgo.getTimeAgo(model.getTimeAgoComment(), CommentsPostActivity.this));
                                    viewHolder.setTvTimeCommentAgo(timeAgo);
                                } catch (Exception e) {

                                }
                                viewHolder.setTextComment(textComment);
                                // Name and photo are read from profile_user/<uid> at each bind, so
                                // profile edits show on old comments the next time they are bound.
                                dbRefProfile.child(userid_visited).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        final String thumbPhotoProfile = String.valueOf(snapshot.child("thumbPhotoProfile").getValue());
                                        final String firstName = String.valueOf(snapshot.child("firstName").getValue());
                                        final String lastName = String.valueOf(snapshot.child("lastName").getValue());
                                        final String sex = String.valueOf(snapshot.child("sex").getValue());
                                        // The name is built as first name, a space, then last
                                        // name, e.g. "Ann" and "Lee" give "Ann Lee". A missing
                                        // part shows as "null".
                                        final String FullName = String.valueOf(firstName + " " + lastName);
                                        viewHolder.setCommentsUserImage(thumbPhotoProfile, CommentsPostActivity.this, sex);
                                        viewHolder.setCommentName(FullName);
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
                };
        // FirebaseRecyclerAdapter listens on dbCommentsPost from construction, and its listener
        // stays until cleanup in onDestroy.
        recyclerViewComments.setAdapter(firebaseRecyclerAdapter);
    }

    /**
     * Used only for comments by other users. Both the photo and the name open UserProfileActivity
     * with the author's uid under "from_user_id".
     */
    private void onClickOnComment(final commentsViewHolder commentsViewHolder, final String userid_visited) {
        commentsViewHolder.imgvCommenterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent otherProfile = new Intent(CommentsPostActivity.this, UserProfileActivity.class);
                otherProfile.putExtra("from_user_id", userid_visited);
                startActivity(otherProfile);
            }
        });
        commentsViewHolder.tvCommentName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent otherProfile = new Intent(CommentsPostActivity.this, UserProfileActivity.class);
                otherProfile.putExtra("from_user_id", userid_visited);
                startActivity(otherProfile);
            }
        });
    }

    /**
     * Keeps the post, users and profile nodes synced while the screen is shown.
     */
    @Override
    protected void onStart() {
        super.onStart();
        classFirebase.getDbrefPost().keepSynced(true);
        classFirebase.getDbRefUSers().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);
    }

    @Override
    public void onBackPressed() {
        CommentsPostActivity.this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every return to the front, so presence is written as "true" and "start" again
        // after each pause.
        OnlineUser.setUserOnlineTrue(classFirebase);
        AppState.setAppStateStart(classFirebase);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause writes a server timestamp in place of "true" and sets app_state to "pause".
        OnlineUser.setUserOnlinePause(classFirebase);
        AppState.setAppStatePause(classFirebase);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cleanup removes the adapter's database listener. The adapter exists from onCreate on, so
        // it is non-null here.
        firebaseRecyclerAdapter.cleanup();
    }
}
