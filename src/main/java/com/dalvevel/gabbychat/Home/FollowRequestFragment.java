/*
 * Lists the follow requests sent to the signed-in user, ordered by TimeAgoSendFollow, in a
 * RecyclerView fed by a FirebaseUI adapter on that query. Each row's key is the sender's id. The
 * row makes three single reads, for the request's time, the sender's profile photo and names, and
 * the sender's username, and fills the view holder as each answer arrives. Tapping a row opens the
 * sender's profile, and a long press deletes the request, which the query then drops from the
 * list.
 */
package com.dalvevel.gabbychat.Home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Models.NotifiLikes;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.UserProfileActivity;
import com.dalvevel.gabbychat.Utils.GetTimeAgo;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class FollowRequestFragment extends Fragment {


    View view;
    private RecyclerView rcvFollowReq;
    private LinearLayoutManager linearLayoutManager;
    private dbClassFirebase classFirebase;
    /**
     * Rebuilt in each onStart and cleaned up in onStop, so onStop relies on onStart having run
     * first.
     */
    private FirebaseRecyclerAdapter<NotifiLikes, FollowRequestViewHolder> FollowReqRecyclerAdapte;


    public FollowRequestFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_follow_request, container, false);

        widgets();

        return view;
    }

    private void widgets() {
        classFirebase = new dbClassFirebase();
        rcvFollowReq = view.findViewById(R.id.rcvFollowREq);
        rcvFollowReq.setHasFixedSize(true);
        // reverseLayout true puts the last item of the ascending query, the one with the largest
        // TimeAgoSendFollow, at the top.
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
        linearLayoutManager.setStackFromEnd(true);
        rcvFollowReq.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The adapter and its listeners are built anew on every onStart; onStop cleans up the
        // previous one.
        firebaseRecyclerview();
        // Keeps the users and profile nodes mirrored locally so the per-row reads can be answered
        // from the cache.
        classFirebase.getDbRefUSers().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);

    }

    @Override
    public void onStop() {
        super.onStop();
        FollowReqRecyclerAdapte.cleanup();
    }

    private void firebaseRecyclerview() {



        // Sorted ascending by TimeAgoSendFollow; requests that lack that child sort first.
        Query query = classFirebase.getdbrefFollowRequest().child(classFirebase.getUserID()).orderByChild("TimeAgoSendFollow");

        FollowReqRecyclerAdapte = new FirebaseRecyclerAdapter<NotifiLikes, FollowRequestViewHolder>(NotifiLikes.class,
                R.layout.layour_follow_requast, FollowRequestViewHolder.class, query) {
            @Override
            protected void populateViewHolder(final FollowRequestViewHolder viewHolder, NotifiLikes model, int position) {

                // The request's key is the sender's user id, and all three reads below use it.
                final String from_user_id = getRef(position).getKey();

                // Re-reads the bound request node to get its send time.
                classFirebase.getdbrefFollowRequest().child(classFirebase.getUserID()).child(from_user_id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {


                        // A missing TimeAgoSendFollow becomes "null" through String.valueOf, so
                        // Long.parseLong throws, and the catch leaves the time label untouched.
                        try {
                            String timeSend = String.valueOf(dataSnapshot.child("TimeAgoSendFollow").getValue());

                            GetTimeAgo getTimeAgo = new GetTimeAgo();
                            String timeAgo = getTimeAgo.getTimeAgo(Long.parseLong(timeSend), getContext());
                            viewHolder.setdateTimeAgo(timeAgo);
                        } catch (Exception e) {

                        }


                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });


                // Read once per bind: the row shows the sender as they are when it is bound.
                classFirebase.getDbrefProfile().child(from_user_id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        String thumnail = String.valueOf(dataSnapshot.child("thumbPhotoProfile").getValue());
                        String sex = String.valueOf(dataSnapshot.child("sex").getValue());
                        String firstname = String.valueOf(dataSnapshot.child("firstName").getValue());
                        String lastname = String.valueOf(dataSnapshot.child("lastName").getValue());


                        // Missing profile fields arrive as the string "null". The name then reads
                        // "null null", and because sex is neither "Man" nor "Woman", the man's
                        // default photo shows.
                        viewHolder.setUserImageLikeYou(thumnail, getContext(), sex);
                        viewHolder.setfullNameLikeYou(firstname + " " + lastname);

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

                classFirebase.getDbRefUSers().child(from_user_id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        String username = String.valueOf(dataSnapshot.child("username").getValue());
                        viewHolder.setusernameLikeYou(username);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

                // The listeners are set again on every bind and replace those of the row's
                // previous occupant.
                onClickitem(viewHolder,from_user_id);



            }

        };

        rcvFollowReq.setAdapter(FollowReqRecyclerAdapte);

    }


    private void onClickitem(FollowRequestViewHolder viewHolder, final String user_id_visit) {


        viewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // UserProfileActivity receives the sender's id under "from_user_id".
                Intent profileintent = new Intent(getActivity(), UserProfileActivity.class);
                profileintent.putExtra("from_user_id",user_id_visit);
                startActivity(profileintent);

            }
        });

        viewHolder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Removing the request node makes the adapter's query drop the row, and returning
                // true consumes the long press.
                classFirebase.getdbrefFollowRequest().child(classFirebase.getUserID()).child(user_id_visit).removeValue();
                return true;
            }
        });

    }


    /**
     * Wraps one row view, and each setter looks up its child view with findViewById on every call.
     */
    public static class FollowRequestViewHolder extends RecyclerView.ViewHolder {

        View mView;
        TextView tvuserName, tvfullName, datetimeAgo;

        public FollowRequestViewHolder(@NonNull View itemView) {
            super(itemView);

            mView = itemView;

        }

        /**
         * Called from the users read, so the username can appear before or after the name and
         * photo.
         */
        public void setusernameLikeYou(String userName) {

            tvuserName = mView.findViewById(R.id.tvUsernameFollowReq);
            tvuserName.setText(userName);
        }

        public void setfullNameLikeYou(String fullName) {

            tvfullName = mView.findViewById(R.id.tvFullnameFollowReq);
            tvfullName.setText(fullName);
        }

        public void setUserImageLikeYou(final String thumnail, final Context context, String sex) {
            final CircleImageView userImageLikeYou = mView.findViewById(R.id.imgProfileFollowReq);

            // An image is loaded only when sex is exactly "Man" or "Woman" and a thumbnail exists,
            // from the cache first, else from the network. Otherwise the default picture of the
            // sex shows (the man's one for another sex), so a recycled row keeps no earlier photo.
            if (sex.equals("Man") && !thumnail.equals("none")) {

                Picasso.get().load(thumnail).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.man_defaultphoto)
                        .into(userImageLikeYou, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(thumnail).placeholder(R.mipmap.man_defaultphoto).into(userImageLikeYou);
                            }
                        });

            } else if (sex.equals("Woman") && !thumnail.equals("none")) {

                Picasso.get().load(thumnail).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.woman_defaultphoto)
                        .into(userImageLikeYou, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(thumnail).placeholder(R.mipmap.woman_defaultphoto).into(userImageLikeYou);
                            }
                        });
            } else if (sex.equals("Woman")) {
                userImageLikeYou.setImageResource(R.mipmap.woman_defaultphoto);
            } else {
                userImageLikeYou.setImageResource(R.mipmap.man_defaultphoto);
            }

        }

        public void setdateTimeAgo(String timeAgo) {
            datetimeAgo = mView.findViewById(R.id.tvTimeFollowReq);
            datetimeAgo.setText(timeAgo);

        }

    }

}
