/*
 * Shows the signed-in user's own posts from their feed node and wires each row's like, comment,
 * share, edit and delete actions straight to the database. Every bind attaches lasting listeners
 * on the post, on my profile and on the post's likes and comments, so a row redraws when any of
 * them changes. The action handlers write to the same nodes those listeners watch. The "like" flag
 * in my copy of a post is written together with the likes_post entry. Sharing and deleting reach
 * into each follower's post node using the same post key.
 */
package com.dalvevel.gabbychat.MyProfile;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Home.CommentsPostActivity;
import com.dalvevel.gabbychat.Home.EditPostActivity;
import com.dalvevel.gabbychat.Home.ListLikesActivity;
import com.dalvevel.gabbychat.Home.PostsFragment;
import com.dalvevel.gabbychat.Models.Post;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Utils.DialogUtils;
import com.dalvevel.gabbychat.Utils.GetTimeAgo;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

/**
 * Profile tab with the signed-in user's own posts (post/<me> children whose userID is me), newest
 * first, in the feed's post rows with their like, comment, share, edit and delete actions.
 */
public class MyPostsFragment extends Fragment {

    private View view;
    private RecyclerView rvMyPosts;
    private FirebaseRecyclerAdapter<Post, PostsFragment.PostViewHolder> firebaseRecyclerAdapter;
    private dbClassFirebase classFirebase;
    /**
     * All five references are set in widgets() from classFirebase. dbPost is the root of every
     * user's feed, so dbPost.child(id).child(key) addresses one feed's copy of a post.
     */
    private DatabaseReference dbPost, dbRefProfile, dbRefLikes, dbRefComment, dbShares;
    /**
     * My ID, read each time the view is created; it keys my feed, my profile, my likes and my
     * comments in every handler.
     */
    private String userID;

    public MyPostsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // widgets() must run before firebaseRecycler(), which reads dbPost, userID and rvMyPosts.
        view = inflater.inflate(R.layout.fragment_my_posts, container, false);
        widgets();
        firebaseRecycler();
        return view;
    }

    private void widgets() {
        classFirebase = new dbClassFirebase();
        userID = classFirebase.getUserID();
        dbPost = classFirebase.getDbrefPost();
        dbRefProfile = classFirebase.getDbrefProfile();
        dbRefLikes = classFirebase.getDbref().child("likes_post");
        dbRefComment = classFirebase.getDbref().child("comment");
        dbShares = classFirebase.getDbref().child("shares");

        rvMyPosts = view.findViewById(R.id.rvMyPosts);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        // Keys sort by creation time; the reversed layout shows the newest post first.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        rvMyPosts.setLayoutManager(mLayoutManager);
    }

    private void firebaseRecycler() {
        // My feed also holds copies of others' posts; only those I wrote are mine.
        Query query = dbPost.child(userID).orderByChild("userID").equalTo(userID);

        // FirebaseRecyclerAdapter keeps the list in step with the query, adding, changing and
        // removing rows as matching children change.
        firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<Post, PostsFragment.PostViewHolder>(Post.class,
                R.layout.layout_post, PostsFragment.PostViewHolder.class, query) {
            @Override
            protected void populateViewHolder(final PostsFragment.PostViewHolder viewHolder, Post model, int position) {
                // The row's key is the post ID, shared by the feed copies and by the likes_post,
                // comment and shares nodes.
                final String listPostKey = getRef(position).getKey();
                final View row = viewHolder.itemView;

                // A lasting listener on this one post, separate from the adapter's own data, so an
                // edit or a change to the like flag redraws the row.
                dbPost.child(userID).child(listPostKey).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        final String imagePost = String.valueOf(snapshot.child("postImage").getValue());
                        viewHolder.setimgvTypePost(String.valueOf(snapshot.child("typelocationPost").getValue()), getContext());
                        viewHolder.setTvTypePost(String.valueOf(snapshot.child("type_post_text").getValue()));
                        viewHolder.setTextPost(String.valueOf(snapshot.child("textPost").getValue()));
                        viewHolder.setImagePost(imagePost, getContext(), imagePost);
                        // Gives showLikePost the flag that likePost writes, so the icon follows my
                        // own taps.
                        showLikePost(row, String.valueOf(snapshot.child("like").getValue()));

                        row.findViewById(R.id.imgvPhotoPost).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), GrandPhotoProfileActivity.class);
                                // The post's image URL is passed under "urlphoto" to open it full
                                // screen.
                                intent.putExtra("urlphoto", imagePost);
                                startActivity(intent);
                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

                // I am the poster, and the comment box shows my picture too.
                dbRefProfile.child(userID).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        String userImage = String.valueOf(snapshot.child("thumbPhotoProfile").getValue());
                        String sex = String.valueOf(snapshot.child("sex").getValue());
                        viewHolder.setFullNameUserPoster(snapshot.child("firstName").getValue() + " " + snapshot.child("lastName").getValue());
                        viewHolder.setUserImagePoster(userImage, getContext(), sex);
                        viewHolder.setMyImageInComment(userImage, getContext(), sex);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

                // Any exception thrown while formatting the time leaves the row's time text as it
                // was.
                try {
                    viewHolder.setTimePostAgo(String.valueOf(GetTimeAgo.getTimeAgo(model.getTime_post_ago(), getContext())));
                } catch (Exception e) {

                }

                // These handlers are set again on every bind and replace those of a recycled row,
                // so each click acts on the post now shown in that row.
                countLikesAndComments(row, viewHolder, listPostKey);
                likePost(row, listPostKey);
                clickNewComment(row, listPostKey);
                clickSharePost(row, listPostKey);
                onClickMenuPost(row, listPostKey);
                openList(row.findViewById(R.id.lyNmbsLikesPost), ListLikesActivity.class, listPostKey);
                openList(row.findViewById(R.id.lyNmbsCmtsPost), CommentsPostActivity.class, listPostKey);
            }
        };
        rvMyPosts.setAdapter(firebaseRecyclerAdapter);
    }

    // "like" in my copy of the post mirrors whether I like it.
    private void showLikePost(View row, String like) {
        ImageView imgvLikePost = row.findViewById(R.id.imgvLikePost);
        TextView tvLikePost = row.findViewById(R.id.tvLikePost);
        // Only the exact text "true" counts as liked; "false" or a missing value ("null") shows
        // the empty icon.
        imgvLikePost.setImageResource(like.equals("true") ? R.mipmap.ic_like_post : R.mipmap.ic_nolike_post);
        try {
            // getResources throws once the fragment is detached, which a late database callback
            // can hit; the try keeps the colour change from crashing then.
            tvLikePost.setTextColor(getResources().getColor(like.equals("true") ? R.color.colorBlueTwo : R.color.colorAsbestos));
        } catch (Exception e) {

        }
    }

    // A like is likes_post/<post>/<me>/state "isLiked"; a second tap takes it back.
    private void likePost(View row, final String listPostKey) {
        row.findViewById(R.id.lyLikePost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the whole like list once per tap and decides by whether my ID is one of
                // its children.
                dbRefLikes.child(listPostKey).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // For example, with likes from two others and none from me, a tap writes
                        // my state and sets like to "true". The count listener then shows 3 and
                        // the row listener turns the icon blue.
                        if (snapshot.hasChild(userID)) {
                            dbRefLikes.child(listPostKey).child(userID).removeValue();
                            // The two writes are separate, so the two nodes can briefly disagree
                            // until the second one lands.
                            dbPost.child(userID).child(listPostKey).child("like").setValue("false");
                        } else {
                            dbRefLikes.child(listPostKey).child(userID).child("state").setValue("isLiked");
                            dbPost.child(userID).child(listPostKey).child("like").setValue("true");
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }
        });
    }

    // The count rows hide at zero, so their lists open only when there is something to show.
    private void countLikesAndComments(final View row, final PostsFragment.PostViewHolder viewHolder, String listPostKey) {
        dbRefLikes.child(listPostKey).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // There is one child per liker, so the number shown is the count of users who
                // liked the post.
                viewHolder.setTvNmbrsLikespost(String.valueOf(snapshot.getChildrenCount()));
                row.findViewById(R.id.lyNmbsLikesPost).setVisibility(snapshot.getChildrenCount() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        dbRefComment.child(listPostKey).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Each pushed comment is one child, so this counts comments, not commenters.
                viewHolder.setNmbCommentPost(String.valueOf(snapshot.getChildrenCount()));
                row.findViewById(R.id.lyNmbsCmtsPost).setVisibility(snapshot.getChildrenCount() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * The click opens the given activity with the post key under "keyPost", the extra that both
     * ListLikesActivity and CommentsPostActivity are given here.
     */
    private void openList(View counter, final Class<?> activity, final String listPostKey) {
        counter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), activity);
                intent.putExtra("keyPost", listPostKey);
                startActivity(intent);
            }
        });
    }

    // The comment row opens and closes the comment box; a comment goes to comment/<post>/<push>.
    private void clickNewComment(View row, final String listPostKey) {
        final View lyNewComment = row.findViewById(R.id.lyNewComment);
        final EditText edtWriteComment = row.findViewById(R.id.edtWriteComment);
        row.findViewById(R.id.tvShareComment).setVisibility(View.VISIBLE);
        row.findViewById(R.id.lyCommentPost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the box between shown and hidden; text already typed stays while
                // it is hidden.
                lyNewComment.setVisibility(lyNewComment.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        row.findViewById(R.id.tvShareComment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, " hi" and "\nhi" are refused, while "hi " is sent with its trailing
                // space.
                String text = edtWriteComment.getText().toString();
                // As in the feed, a comment may not be empty or start with a space or a new line.
                if (text.length() == 0 || text.startsWith(" ") || text.startsWith("\n")) {
                    return;
                }
                // push() makes a new key that sorts after older ones, so comments keep the order
                // they were written in.
                DatabaseReference newDb = dbRefComment.child(listPostKey).push();
                newDb.child("text_comment").setValue(text);
                newDb.child("userID").setValue(userID);
                // The server fills in its own time, so a comment's time does not depend on the
                // phone's clock.
                newDb.child("timeAgoComment").setValue(ServerValue.TIMESTAMP);
                // The box is cleared and the toast shown without waiting for the writes to finish.
                edtWriteComment.setText("");
                Toast.makeText(getContext(), R.string.sent_comment_sucess, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Sharing copies the post into each follower's feed under the same key, with a new time.
    private void clickSharePost(View row, final String listPostKey) {
        row.findViewById(R.id.lySharePost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap logs a share under shares/<post> with a new push key, so sharing twice
                // leaves two records.
                DatabaseReference newShare = dbShares.child(listPostKey).push();
                newShare.child("state").setValue("isShared");
                newShare.child("userID").setValue(userID);
                // Reads my copy once, then my followers once, and writes a copy into each
                // follower's feed from that one snapshot of the post.
                dbPost.child(userID).child(listPostKey).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull final DataSnapshot post) {
                        classFirebase.getDbrefFollowers().child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot followers) {
                                for (DataSnapshot follower : followers.getChildren()) {
                                    // The same key is used, so a follower who already holds this
                                    // post has it overwritten, with its time set anew and its like
                                    // flag reset to "false".
                                    DatabaseReference copy = dbPost.child(follower.getKey()).child(listPostKey);
                                    copy.child("userID").setValue(userID);
                                    // A field missing from my copy is written to the follower's
                                    // copy as the text "null".
                                    copy.child("textPost").setValue(String.valueOf(post.child("textPost").getValue()));
                                    copy.child("postImage").setValue(String.valueOf(post.child("postImage").getValue()));
                                    copy.child("time_post_ago").setValue(ServerValue.TIMESTAMP);
                                    copy.child("like").setValue("false");
                                    copy.child("type_post_text").setValue(String.valueOf(post.child("type_post_text").getValue()));
                                    copy.child("typelocationPost").setValue(String.valueOf(post.child("typelocationPost").getValue()));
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
                // The toast shows as soon as the reads start, even with no followers, when only
                // the share record is written.
                Toast.makeText(getContext(), R.string.share_post_sucess, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onClickMenuPost(View row, final String idpost) {
        // Every listed post is mine, so the edit and delete menu is shown on each row.
        row.findViewById(R.id.imgvMenuPost).setVisibility(View.VISIBLE);
        row.findViewById(R.id.imgvMenuPost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View mViewInflate = getLayoutInflater().inflate(R.layout.layout_menu_post, null);
                final AlertDialog alertDialog = DialogUtils.CustomAlertDialog(mViewInflate, getActivity()).create();
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The dialog can't be cancelled with back or an outside touch, so it closes only
                // through its three buttons.
                alertDialog.setCancelable(false);
                alertDialog.show();

                mViewInflate.findViewById(R.id.btnCancelDialogPost).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                mViewInflate.findViewById(R.id.btnEditPost).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is dismissed before the edit screen opens, so it is not left
                        // showing behind it.
                        alertDialog.dismiss();
                        Intent editPost = new Intent(getActivity(), EditPostActivity.class);
                        editPost.putExtra("idpost", idpost);
                        startActivity(editPost);
                    }
                });
                mViewInflate.findViewById(R.id.btnDeletePost).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        deletePost(idpost);
                    }
                });
            }
        });
    }

    // Removes the post, its copies in my followers' feeds and its picture from my photos.
    private void deletePost(final String idpost) {
        // The post is read before it is removed so its image URL is still known; "none" marks a
        // post without a picture.
        dbPost.child(userID).child(idpost).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String postImage = String.valueOf(snapshot.child("postImage").getValue());
                if (!postImage.equals("none")) {
                    deletePhotoFromMyImages(postImage);
                }
                dbPost.child(userID).child(idpost).removeValue();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        // Runs alongside the first read, not after it, and removes the copy from each follower's
        // feed by the same key; a follower without a copy is left as is.
        classFirebase.getDbrefFollowers().child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot follower : snapshot.getChildren()) {
                    dbPost.child(follower.getKey()).child(idpost).removeValue();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        // Shown at once, before any removal completes.
        Toast.makeText(getContext(), R.string.post_deleted_secce, Toast.LENGTH_SHORT).show();
    }

    private void deletePhotoFromMyImages(String urlPicture) {
        // Finds my images whose thumb_picture equals the post's image URL and removes every match,
        // so duplicates go too; with no match, nothing is removed.
        classFirebase.getDbRefUSers().child(userID).child("images").orderByChild("thumb_picture").equalTo(urlPicture)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for (DataSnapshot image : snapshot.getChildren()) {
                            classFirebase.getDbRefUSers().child(userID).child("images").child(image.getKey()).removeValue();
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
        // keepSynced keeps the local cache of both roots up to date, so posts and profile names
        // can load from it while offline.
        classFirebase.getDbrefPost().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);
    }
}
