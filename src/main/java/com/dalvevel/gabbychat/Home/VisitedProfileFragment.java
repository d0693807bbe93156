/*
 * Lists the visitors of the signed-in user's profile in a RecyclerView backed by a
 * FirebaseRecyclerAdapter over the visited-profile entries under the current user, ordered by
 * visited_time. For each bound row, populateViewHolder takes the entry's key as the visitor's id
 * and starts three one-time reads: the visit time (shown as a time-ago string), the visitor's
 * profile (photo and full name) and the users record (username). The adapter is built in
 * onCreateView, rebuilt in each onStart and cleaned up in onStop. A row's button opens that
 * visitor's profile, and a long press deletes the visit entry.
 */
package com.dalvevel.gabbychat.Home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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

public class VisitedProfileFragment extends Fragment {
    /**
     * Inflated root; widgets() and firebaseRecyclerview() look up their views in it, so it must be
     * assigned before either runs.
     */
    View view;
    private RecyclerView rcvVisitors;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Null until the first firebaseRecyclerview() call; each later call cleans up the adapter held
     * here before replacing it.
     */
    private FirebaseRecyclerAdapter<NotifiLikes, VisitorsViewHolder> visitorsRecyclerAdapte;
    private dbClassFirebase classFirebase;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_visited_profile, container, false);

        // widgets() has to come first: it creates classFirebase, which the query needs, and finds
        // rcvVisitors, which receives the adapter.
        widgets();
        firebaseRecyclerview();

        return view;
    }

    private void widgets(){
        classFirebase = new dbClassFirebase();

        rcvVisitors = view.findViewById(R.id.rcvVisitors);
        rcvVisitors.setHasFixedSize(true);
        // A reversed layout puts adapter position 0, the entry with the smallest visited_time, at
        // the far end, so the most recent visit is listed first.
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
        linearLayoutManager.setStackFromEnd(true);
        rcvVisitors.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new adapter is built on every start, replacing the one set in onCreateView, so each
        // start re-reads the query. The replaced one is cleaned up, and onStop cleans up this one.
        firebaseRecyclerview();
        // keepSynced keeps local copies of the users and profile nodes up to date, so the per-row
        // single-value reads on them can be answered from that local data.
        classFirebase.getDbRefUSers().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the adapter listening to its query while the fragment is not visible; onStart
        // always builds a fresh one before this can run again.
        visitorsRecyclerAdapte.cleanup();
    }

    private void firebaseRecyclerview(){

        // Children under the current user's id are keyed by visitor id; orderByChild sorts them
        // ascending by their visited_time value.
        Query query = classFirebase.getDbrefVisitedProfile().child(classFirebase.getUserID()).orderByChild("visited_time");

        if (visitorsRecyclerAdapte != null) {
            visitorsRecyclerAdapte.cleanup();
        }
        // The model class, row layout, holder class and query are passed to FirebaseUI, which
        // creates holders from the class and calls populateViewHolder for each bound position. The
        // NotifiLikes value it hands over is not read; every row is filled from reads keyed by the
        // entry's id.
        visitorsRecyclerAdapte = new FirebaseRecyclerAdapter<NotifiLikes, VisitorsViewHolder>(
                NotifiLikes.class, R.layout.layour_visitors, VisitorsViewHolder.class, query) {
            @Override
            protected void populateViewHolder(final VisitorsViewHolder visitorsViewHolder, NotifiLikes notifiLikes, int i) {

                // The key of the child at position i is the visitor's user id, used by all three
                // reads and the click handlers below.
                final String useridvisited = getRef(i).getKey();

                // Reads the same visit entry again, once, only to get its visited_time.
                classFirebase.getDbrefVisitedProfile().child(classFirebase.getUserID()).child(useridvisited).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            // A missing visited_time turns into the text "null", which makes
                            // parseLong throw; the catch then leaves the time view as it was.
                            String time = String.valueOf(dataSnapshot.child("visited_time").getValue());

                            GetTimeAgo getTimeAgo = new GetTimeAgo();
                            // The stored value round-trips through text, e.g. 1500000000000
                            // becomes "1500000000000" and parses back to the same long.
                            long lastTimeVisit = Long.parseLong(time);
                            String LasVisitTime = getTimeAgo.getTimeAgo(lastTimeVisit, getContext());
                            visitorsViewHolder.setdateTimeAgo(LasVisitTime);
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });



                // This reads the visitor's profile once per bind: the row shows the visitor as they
                // are when it is bound.
                classFirebase.getDbrefProfile().child(useridvisited).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // String.valueOf turns an absent child into the text "null"; that value is
                        // never "none", so setUserImageLikeYou passes it to Picasso.
                        String thumbPhoto = String.valueOf(dataSnapshot.child("thumbPhotoProfile").getValue());
                        String sex = String.valueOf(dataSnapshot.child("sex").getValue());

                        // With both names absent the row reads "null null".
                        String firstName = String.valueOf(dataSnapshot.child("firstName").getValue());
                        String lastName = String.valueOf(dataSnapshot.child("lastName").getValue());

                        visitorsViewHolder.setUserImageLikeYou(thumbPhoto, getContext(), sex);
                        visitorsViewHolder.setfullNameLikeYou(firstName + " " + lastName);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                classFirebase.getDbRefUSers().child(useridvisited).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The username lives in the users node, separate from the profile fields
                        // read above.
                        String userName = String.valueOf(dataSnapshot.child("username").getValue());

                        visitorsViewHolder.setusernameLikeYou(userName);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // Listeners are set on every bind, so a recycled holder always acts on the visitor
                // id it currently shows.
                onClickItem(visitorsViewHolder, useridvisited);
            }
        };
        rcvVisitors.setAdapter(visitorsRecyclerAdapte);
    }

    private void onClickItem(VisitorsViewHolder visitorsViewHolder, final String useridvisited){
        visitorsViewHolder.btnVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // UserProfileActivity receives the visitor's id under the "from_user_id" extra.
                Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                intent.putExtra("from_user_id", useridvisited);
                startActivity(intent);
            }
        });

        visitorsViewHolder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Deleting the entry changes the adapter's query, so FirebaseUI removes the row.
                // Returning false leaves the long press unconsumed.
                classFirebase.getDbrefVisitedProfile().child(classFirebase.getUserID()).child(useridvisited).removeValue();
                return false;
            }
        });
    }

    /**
     * Static with a public (View) constructor, so FirebaseUI can create it from the class passed
     * to the adapter.
     */
    public static class VisitorsViewHolder extends RecyclerView.ViewHolder{
        View mView;
        TextView tvfullName, tvuserName, datetimeAgo;
        ImageView imgvLike;
        Button btnVisit;
        public VisitorsViewHolder(View itemView) {
            super(itemView);
            mView = itemView;

            imgvLike = mView.findViewById(R.id.imgvLikeLikedYou);
            btnVisit = mView.findViewById(R.id.btnVisitProfile);

        }
        /**
         * Views are looked up on each call rather than in the constructor; each setter fills one
         * field of the row as its read completes.
         */
        public void setusernameLikeYou(String userName){
            tvuserName = mView.findViewById(R.id.tvUsernameVisit);
            tvuserName.setText(userName);
        }
        public void setfullNameLikeYou(String fullName){
            tvfullName = mView.findViewById(R.id.tvFullnameVisit);
            tvfullName.setText(fullName);
        }
        public void setUserImageLikeYou(final String thumbPhoto, Context context, String sex){
            final CircleImageView imgProfile = mView.findViewById(R.id.imgProfileVisit);

            // A photo loads only for sex "Man" or "Woman" and a thumbPhoto other than "none". In
            // any other case the default picture of the sex shows, the man's one for another sex.
            // Sex picks the placeholder.
            if (sex.equals("Man") && !thumbPhoto.equals("none")) {
                // OFFLINE makes Picasso try its cache first; an image not cached yet is then
                // loaded from the network.
                Picasso.get().load(thumbPhoto).networkPolicy(NetworkPolicy.OFFLINE)
                        .placeholder(R.mipmap.man_defaultphoto).into(imgProfile, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        // The cache-only load failed, usually because the image was never cached;
                        // loading again without a network policy lets Picasso fetch it from the
                        // network.
                        Picasso.get().load(thumbPhoto).placeholder(R.mipmap.man_defaultphoto).into(imgProfile);
                    }
                });
            } else if (sex.equals("Woman") && !thumbPhoto.equals("none")){
                Picasso.get().load(thumbPhoto).networkPolicy(NetworkPolicy.OFFLINE)
                        .placeholder(R.mipmap.woman_defaultphoto).into(imgProfile, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        Picasso.get().load(thumbPhoto).placeholder(R.mipmap.woman_defaultphoto).into(imgProfile);
                    }
                });
            } else if (sex.equals("Woman")) {
                // Woman whose thumbPhoto is "none".
                imgProfile.setImageResource(R.mipmap.woman_defaultphoto);
            } else {
                // Reached for a "Man" with thumbPhoto "none" and for any sex text other than "Man"
                // or "Woman", including "null" from an absent field.
                imgProfile.setImageResource(R.mipmap.man_defaultphoto);
            }
        }

        /**
         * Receives the string built by GetTimeAgo from the visit's visited_time.
         */
        public void setdateTimeAgo(String dateTimeAgo){
            datetimeAgo = mView.findViewById(R.id.tvTimeVisit);
            datetimeAgo.setText(dateTimeAgo);
        }
    }
}
