/*
 * Lets the user choose, for eight parts of their profile, whether each is open to everyone or only
 * to followers. Each choice is stored as "public" or "fans" under the node that
 * getDbrefSecurityProfile returns for the current user. onCreate finds the views and attaches one
 * listener per switch, and each listener writes its own child and swaps the matching icon. onStart
 * then reads the whole node once, sets every switch and icon from it, and keeps that node synced
 * locally. onResume and onPause report the app and online state through AppState and OnlineUser.
 */
package com.dalvevel.gabbychat.MyProfile;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class SecurityProfileActivity extends AppCompatActivity {

    private ImageView imgvBackToProfile;
    private dbClassFirebase classFirebase;
    /**
     * The eight switches pair by name with the eight icons below. A checked switch means "public"
     * and shows ic_public_security; an unchecked one means "fans" and shows the followers mipmap.
     */
    private Switch aSwitchAbout, aSwitchPhoto, aSwitchposts, aSwitchLikes, aSwitchFollowers,
            aSwitchFollowing, switchVoiceCall, switchVideoCall;
    private ImageView imgvPublicAbout, imgvIconPublicPhotos, imgvIconPublicPosts, imgvIconPublicLikes,
            imgvIconPublicfollowers, imgvIconPublicFollowing, imgvPublicVideoCall, imgvPublicVoiceCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_profile);
        widgets();
        onClick();
    }

    @Override
    public void onBackPressed() {
        // Back ends this activity the same way the back arrow does, so both leave the screen by
        // finish alone.
        finish();
    }

    private void onClick(){
        imgvBackToProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Each listener writes on every change of state, whether the change comes from a tap or
        // from setChecked in getSwitchValFromFirebase. A write replaces that child's value, so
        // writing the same value again leaves the node as it was.
        aSwitchAbout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true){
                    // The "about_info" child holds who may see the about section.
                    classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("about_info").setValue("public");
                    imgvPublicAbout.setImageResource(R.drawable.ic_public_security);
                }
                else{
                    classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("about_info").setValue("fans");
                    imgvPublicAbout.setImageResource(R.mipmap.followers);
                }
            }
        });

        aSwitchPhoto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked == true){
                    // The "photos" child follows the same mapping: checked gives "public",
                    // unchecked gives "fans".
                    classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("photos").setValue("public");
                    imgvIconPublicPhotos.setImageResource(R.drawable.ic_public_security);
                }
                else{
                    classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("photos").setValue("fans");
                    imgvIconPublicPhotos.setImageResource(R.mipmap.followers);
                }
            }
        });

        // The remaining six listeners repeat this mapping, each for its own child: posts,
        // following, followers, likes, video_call and voice_call.
        aSwitchposts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked == true){
                    classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("posts").setValue("public");
                    imgvIconPublicPosts.setImageResource(R.drawable.ic_public_security);
                }
                else{
                    classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("posts").setValue("fans");
                    imgvIconPublicPosts.setImageResource(R.mipmap.followers);
                }
            }
        });

        aSwitchFollowing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked == true){
                    classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("following").setValue("public");
                    imgvIconPublicFollowing.setImageResource(R.drawable.ic_public_security);
                }
                else{
                    classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("following").setValue("fans");
                    imgvIconPublicFollowing.setImageResource(R.mipmap.followers);
                }
            }
        });

        aSwitchFollowers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked == true){
                    classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("followers").setValue("public");
                    imgvIconPublicfollowers.setImageResource(R.drawable.ic_public_security);
                }
                else{
                    classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("followers").setValue("fans");
                    imgvIconPublicfollowers.setImageResource(R.mipmap.followers);
                }
            }
        });

        aSwitchLikes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked == true){
                    classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("likes").setValue("public");
                    imgvIconPublicLikes.setImageResource(R.drawable.ic_public_security);
                }
                else{
                    classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("likes").setValue("fans");
                    imgvIconPublicLikes.setImageResource(R.mipmap.followers);
                }
            }
        });

        switchVideoCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked == true){
                    classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("video_call").setValue("public");
                    imgvPublicVideoCall.setImageResource(R.drawable.ic_public_security);
                }
                else{
                    classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("video_call").setValue("fans");
                    imgvPublicVideoCall.setImageResource(R.mipmap.followers);
                }
            }
        });

        switchVoiceCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked == true){
                    classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("voice_call").setValue("public");
                    imgvPublicVoiceCall.setImageResource(R.drawable.ic_public_security);
                }
                else{
                    classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("voice_call").setValue("fans");
                    imgvPublicVoiceCall.setImageResource(R.mipmap.followers);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen comes to the front, it reports the started app state and marks the
        // user online through the shared classFirebase helper.
        AppState.setAppStateStart(classFirebase);
        OnlineUser.setUserOnlineTrue(classFirebase);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, after onCreate has attached the switch listeners, so the
        // stored values are read again whenever the screen becomes visible.
        getSwitchValFromFirebase();
        // keepSynced holds a local copy of this node and keeps it up to date, so the next single
        // read can be answered with current data.
        classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).keepSynced(true);
    }

    private void getSwitchValFromFirebase(){

        // This is a single read, not a lasting listener. Values changed elsewhere after it
        // completes do not reach the switches until the next onStart.
        classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each child is read as text. String.valueOf turns a missing child into "null",
                // which is not "fans", so a setting that was never saved shows as public.
                String photos_val = String.valueOf(dataSnapshot.child("photos").getValue());
                String about_info_val = String.valueOf(dataSnapshot.child("about_info").getValue());
                String posts_val = String.valueOf(dataSnapshot.child("posts").getValue());
                String followers_val = String.valueOf(dataSnapshot.child("followers").getValue());
                String following_val = String.valueOf(dataSnapshot.child("following").getValue());
                String likes_val = String.valueOf(dataSnapshot.child("likes").getValue());
                String voice_call_val = String.valueOf(dataSnapshot.child("voice_call").getValue());
                String video_call_val = String.valueOf(dataSnapshot.child("video_call").getValue());

                // Only the exact text "fans" unchecks a switch; any other value checks it. The
                // listeners are already attached, so setChecked fires a listener whenever it
                // changes a switch's state, and that listener writes the mapped value back. For
                // example, a missing "followers" child on a switch that starts unchecked ends up
                // stored as "public".
                if(followers_val.equals("fans")){
                    aSwitchFollowers.setChecked(false);
                    // The icon is set here as well as in the listener because setChecked does not
                    // fire the listener when the state is unchanged. Without this line, the icon
                    // could disagree with the switch.
                    imgvIconPublicfollowers.setImageResource(R.mipmap.followers);
                }
                else{
                    aSwitchFollowers.setChecked(true);
                    imgvIconPublicfollowers.setImageResource(R.drawable.ic_public_security);
                }

                if(following_val.equals("fans")){
                    aSwitchFollowing.setChecked(false);
                    imgvIconPublicFollowing.setImageResource(R.mipmap.followers);
                }
                else{
                    aSwitchFollowing.setChecked(true);
                    imgvIconPublicFollowing.setImageResource(R.drawable.ic_public_security);
                }

                if(likes_val.equals("fans")){
                    aSwitchLikes.setChecked(false);
                    imgvIconPublicLikes.setImageResource(R.mipmap.followers);
                }
                else{
                    aSwitchLikes.setChecked(true);
                    imgvIconPublicLikes.setImageResource(R.drawable.ic_public_security);
                }

                if(photos_val.equals("fans")){
                    aSwitchPhoto.setChecked(false);
                    imgvIconPublicPhotos.setImageResource(R.mipmap.followers);
                }
                else{
                    aSwitchPhoto.setChecked(true);
                    imgvIconPublicPhotos.setImageResource(R.drawable.ic_public_security);
                }

                if(about_info_val.equals("fans")){
                    aSwitchAbout.setChecked(false);
                    imgvPublicAbout.setImageResource(R.mipmap.followers);
                }
                else{
                    aSwitchAbout.setChecked(true);
                    imgvPublicAbout.setImageResource(R.drawable.ic_public_security);
                }

                if(posts_val.equals("fans")){
                    aSwitchposts.setChecked(false);
                    imgvIconPublicPosts.setImageResource(R.mipmap.followers);
                }
                else{
                    aSwitchposts.setChecked(true);
                    imgvIconPublicPosts.setImageResource(R.drawable.ic_public_security);
                }

                // The voice and video call settings follow the same rule as the profile sections:
                // "fans" means followers only, and anything else means public.
                if(voice_call_val.equals("fans")){
                    switchVoiceCall.setChecked(false);
                    imgvPublicVoiceCall.setImageResource(R.mipmap.followers);
                }
                else{
                    switchVoiceCall.setChecked(true);
                    imgvPublicVoiceCall.setImageResource(R.drawable.ic_public_security);
                }

                if(video_call_val.equals("fans")){
                    switchVideoCall.setChecked(false);
                    imgvPublicVideoCall.setImageResource(R.mipmap.followers);
                }
                else{
                    switchVideoCall.setChecked(true);
                    imgvPublicVideoCall.setImageResource(R.drawable.ic_public_security);
                }
            }

            // A cancelled read changes nothing, so the switches keep the state the layout gave
            // them.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


    }

    private void widgets(){
        // The helper must exist before onClick attaches listeners and before onStart reads, since
        // both go through it. onCreate therefore calls widgets first.
        classFirebase = new dbClassFirebase();
        aSwitchAbout = findViewById(R.id.switchAbout);
        aSwitchPhoto = findViewById(R.id.switchPhoto);
        aSwitchposts = findViewById(R.id.switchPost);
        aSwitchLikes = findViewById(R.id.switchLikes);
        aSwitchFollowers = findViewById(R.id.switchFollowers);
        aSwitchFollowing = findViewById(R.id.switchFollowing);
        switchVoiceCall = findViewById(R.id.switchVoiceCall);
        switchVideoCall = findViewById(R.id.switchVideoCall);

        // This is the back arrow, which onClick wires to finish.
        imgvBackToProfile = findViewById(R.id.imgvBackSecurityProf);

        // Each icon below shows the current audience of the switch with the matching name.
        imgvPublicAbout = findViewById(R.id.imgvPublicAbout);
        imgvIconPublicPhotos = findViewById(R.id.imgvPublicPhotos);
        imgvIconPublicPosts =findViewById(R.id.imgvPublicPost);
        imgvIconPublicLikes = findViewById(R.id.imgvPublicLikes);
        imgvIconPublicfollowers = findViewById(R.id.imgvPublicFollowers);
        imgvIconPublicFollowing =  findViewById(R.id.imgvPublicFollowing);
        imgvPublicVideoCall = findViewById(R.id.imgvPublicVideoCall);
        imgvPublicVoiceCall = findViewById(R.id.imgvPublicVoiceCall);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reverses what onResume sets: the online flag and the app state are switched to paused
        // while the screen is hidden.
        OnlineUser.setUserOnlinePause(classFirebase);
        AppState.setAppStatePause(classFirebase);
    }
}
