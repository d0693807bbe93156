/*
 * Lists the signed-in user's incoming-call notifications, ordered by their TimeAgoSendCall value,
 * in a RecyclerView fed by a FirebaseRecyclerAdapter. Each row's database key is treated as the
 * caller's user id. On bind, a row makes three one-time reads: the call entry for its time, the
 * caller's profile for photo and full name, and the caller's users entry for the username. The
 * adapter is built in onStart and cleaned up in onStop, so it listens only while the fragment is
 * started. Tapping a row opens the caller's profile, and a long press deletes that entry.
 */
package com.dalvevel.gabbychat.Home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

public class IncomingCallFragment extends Fragment {


    /**
     * Firebase helper that gives the current user id and the incoming-call, profile and users
     * references.
     */
    private dbClassFirebase classFirebase;
    private RecyclerView rcvIncomingCallNotifi;
    private LinearLayoutManager linearLayoutManager;
    View view;


    /**
     * Created afresh in each onStart; onStop relies on it already being set.
     */
    private FirebaseRecyclerAdapter<NotifiLikes, IncomingCallNotifiViewHolder> incomingCallNotifiRecyclerAdapte;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated before widgets(), which looks up the RecyclerView inside this view.
        view = inflater.inflate(R.layout.fragment_incoming_call_notifi, container, false);

        widgets();
        return view;
    }

    private void widgets(){

        classFirebase = new dbClassFirebase();

        rcvIncomingCallNotifi = (RecyclerView) view.findViewById(R.id.rcvIncomingCallNotifi);

        // Fixed size tells RecyclerView that adapter changes do not resize the list itself, so it
        // can skip a full relayout on each change.
        rcvIncomingCallNotifi.setHasFixedSize(true);
        // Reverse layout draws later query items before earlier ones, so the entry with the
        // largest TimeAgoSendCall comes first.
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,true);
        linearLayoutManager.setStackFromEnd(true);
        rcvIncomingCallNotifi.setLayoutManager(linearLayoutManager);

    }

    @Override
    public void onStart() {
        super.onStart();

        // The adapter and its query are rebuilt every time the fragment starts; onStop cleans up
        // the previous one.
        firebaseRecyclerview();

    }

    @Override
    public void onStop() {
        super.onStop();
        // cleanup stops this adapter listening to its query before the next onStart replaces it.
        incomingCallNotifiRecyclerAdapte.cleanup();
    }

    private void firebaseRecyclerview(){


        // Ordered by TimeAgoSendCall under the current user's node; the adapter follows this query
        // until cleanup.
        Query query = classFirebase.getdbrefnotificationIncommingCall()
                .child(classFirebase.getUserID()).orderByChild("TimeAgoSendCall");

        incomingCallNotifiRecyclerAdapte = new FirebaseRecyclerAdapter<NotifiLikes, IncomingCallNotifiViewHolder>(
                NotifiLikes.class,
                R.layout.layour_incoming_call_notifi,
                IncomingCallNotifiViewHolder.class,
                query) {

            @Override
            protected void populateViewHolder(final IncomingCallNotifiViewHolder viewHolder, NotifiLikes model, int position) {


                // The child key names the caller. It indexes the profile and users trees below,
                // and it is also the key a long press deletes.
                final String key = getRef(position).getKey();
                classFirebase.getdbrefnotificationIncommingCall().child(classFirebase.getUserID()).child(key)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                try{
                                String timeAgoSend = String.valueOf(dataSnapshot.child("TimeAgoSendCall").getValue());
                                GetTimeAgo getTimeAgo = new GetTimeAgo();
                                // TimeAgoSendCall must parse as a long. A missing or non-numeric
                                // value throws, and the row's time text is left as it was.
                                String lastSeenTime = getTimeAgo.getTimeAgo(Long.parseLong(timeAgoSend),getContext());
                                viewHolder.setdateTimeAgoIncomingCallNotifi(lastSeenTime);}catch (Exception e){

                                }

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });


                // Read once per bind: the row shows the caller as they are when it is bound.
                classFirebase.getDbrefProfile().child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        String thumbPhotoProfile = String.valueOf(dataSnapshot.child("thumbPhotoProfile").getValue());
                        String sex = String.valueOf(dataSnapshot.child("sex").getValue());

                        String firstName = String.valueOf(dataSnapshot.child("firstName").getValue());
                        String lastName = String.valueOf(dataSnapshot.child("lastName").getValue());

                        // Sex and photo together decide which image is shown.
                        viewHolder.setUserImageIncomingCallNotifi(thumbPhotoProfile,getContext(),sex);

                        //YOUR FULL NAME
                        viewHolder.setfullNameIncomingCallNotifi(firstName + " " + lastName);



                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                classFirebase.getDbRefUSers().child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {


                        String username = String.valueOf(dataSnapshot.child("username").getValue());

                        //YOUR USERNAME
                       viewHolder.setusernameIncomingCallNotifi(username);





                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // The listeners are set again on every bind, so a recycled row always acts on its
                // current key.
                onClickitem(viewHolder,key);


            }

        };

        rcvIncomingCallNotifi.setAdapter(incomingCallNotifiRecyclerAdapte);


    }

    /**
     * Each setter looks up its view in the row on every call instead of caching it in the
     * constructor.
     */
    public static class IncomingCallNotifiViewHolder extends RecyclerView.ViewHolder {

        View mView;
        //widgets view holder
        TextView tvUsernameIncomingCallNotifi,tvFullnameIncomingCallNotifi,datetimeAgo;


        public IncomingCallNotifiViewHolder(View itemView) {
            super(itemView);
            mView = itemView;

        }


        //Show username
        public void setusernameIncomingCallNotifi(String username) {
            tvUsernameIncomingCallNotifi = (TextView) mView.findViewById(R.id.tvUsernameIncomingCallNotifi);

            tvUsernameIncomingCallNotifi.setText(username);
        }

        //Show Fullname
        public void setfullNameIncomingCallNotifi(String fullName) {
            tvFullnameIncomingCallNotifi = (TextView) mView.findViewById(R.id.tvFullnameIncomingCallNotifi);

            tvFullnameIncomingCallNotifi.setText(fullName);
        }

        //Show profile image
        public void setUserImageIncomingCallNotifi(final String thumbPhotoProfile, Context context , String sex) {

            final CircleImageView image = (CircleImageView) mView.findViewById(R.id.imgProfileIncomingCallNotifi);

            // With a photo and sex Man or Woman, the cached copy is tried first and the network
            // only on error. Without a photo, Woman gets the woman default and every other case
            // the man default. For example, sex "null" with a photo URL shows the man default and
            // loads nothing.
            if(sex.equals("Man") && !thumbPhotoProfile.equals("none")){
                Picasso.get().load(thumbPhotoProfile).networkPolicy(NetworkPolicy.OFFLINE)
                        .placeholder(R.mipmap.man_defaultphoto).
                        into(image, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(thumbPhotoProfile).placeholder(R.mipmap.man_defaultphoto).into(image);
                            }
                        });
            }else if(sex.equals("Woman") && !thumbPhotoProfile.equals("none")){
                Picasso.get().load(thumbPhotoProfile).networkPolicy(NetworkPolicy.OFFLINE)
                        .placeholder(R.mipmap.woman_defaultphoto).
                        into(image, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(thumbPhotoProfile).placeholder(R.mipmap.woman_defaultphoto).into(image);
                            }
                        });
            }else if(sex.equals("Woman")){
                image.setImageResource(R.mipmap.woman_defaultphoto);
            }else{
                image.setImageResource(R.mipmap.man_defaultphoto);
            }

        }

        /**
         * Receives text already formatted by GetTimeAgo.
         */
        public void setdateTimeAgoIncomingCallNotifi(String dateTimeAgo){
            datetimeAgo = (TextView) mView.findViewById(R.id.tvTimeIncominCallNotifi);

            datetimeAgo.setText(dateTimeAgo);
        }


    }

    /**
     * Both listeners capture this row's caller id, so each acts on the row it was bound with.
     */
    private void onClickitem(final IncomingCallNotifiViewHolder holder, final String user_id_visit){

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                // The caller's id is passed as from_user_id for UserProfileActivity to read.
                intent.putExtra("from_user_id", user_id_visit);
                startActivity(intent);


            }
        });

        // A long press deletes the call notification shown in the row, and only that.
        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                classFirebase.getdbrefnotificationIncommingCall().child(classFirebase.getUserID()).child(user_id_visit).removeValue();

                // Returning true consumes the long press, so the click listener does not also open
                // the profile.
                return true;
            }
        });


    }
}
