/*
 * Shows another user's profile to the signed-in user and lets them like, follow, accept or decline
 * a follow request, block, report, message, and open the photo and list screens. Relations live in
 * Firebase Realtime Database nodes keyed by both user ids and are written in mirrored pairs:
 * myLikes/fans, the two request entries, return_following, and Following/Followers. Lasting
 * listeners turn those nodes back into counts on the visited profile and into labels on the Follow
 * and Message buttons. The two buttons then act on their own current text, so the labels are the
 * shared state between the listeners and the click handlers. Listeners that get re-registered are
 * kept in fields so the old one is removed first; onStart/onStop and onCreate/onDestroy pair them
 * up.
 */
package com.dalvevel.gabbychat.Users;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.dalvevel.gabbychat.Chat.ChatActivity;
import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.MyProfile.GrandPhotoProfileActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Utils.DialogUtils;
import com.dalvevel.gabbychat.Utils.ViewPagerAdapter;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Two ids drive everything here: userID is the signed-in viewer and user_id_visit is the profile
 * being shown. Most writes touch one path under each id, so both sides of a relation stay in step.
 */
public class UserProfileActivity extends AppCompatActivity{

    //toolbar
    private Toolbar toolBarUserProfile;

    // widgets
    private CircleImageView civUserProfilePhoto;
    private ImageView imgvCover,imgvBackHome,imgvLikeUser;
    private TextView tvfn,tvln,tvNFollowers,tvNfolwing,tvNumberLike,tvStatus,tvusernameUServiseted,tvLikeuser;
    private ScrollView scrollView;
    private Button btnFollow,btnblock,btnNo,btnsendmsgSpam,btnMessage;
    private EditText edtmessageSpam;
    /**
     * Set true by the like button just before getMyLikers runs. That method acts only while it is
     * true and sets it back to false after toggling, so each press does one toggle.
     */
    boolean iliked;
    /**
     * Powers of ten that Xlat uses as thresholds and divisors when it shortens counts. The
     * largest, 10^18, is still below Long.MAX_VALUE (about 9.22 * 10^18), so no threshold
     * overflows.
     */
    static final long MILL = 1000000L;
    static final long THOU = 1000L;
    static final long TRIL = 1000000000000L;
    static final long QUIN = 1000000000000000000L;
    static final long QUAD = 1000000000000000L;
    static final long BILL = 1000000000L;
    // viewpager
    private ViewPager mViewPager;
    //tabs
    private TabLayout tabLay;
    //firebase auth
    private FirebaseUser user;
    //database reference
    private DatabaseReference    dbRefProfileUser, dbUSers, dbFollowers,dbFollowing
            , dbMyProfile, dbMyuser,
            dbrefNEwChat, dbrefreturnFollow,
            dbRequest,dbLikes;

    //database notification
    private DatabaseReference databaseNotification,databaseNotificationApp;
    private String state_follow;
    //database
    private DatabaseReference databaseReference;
    // strings
    private String userID;
    private int  numberIntFollowers,numberIntFolloing;
    /**
     * Static, so any instance of this screen can overwrite it. onStart reads it back from this
     * screen's own intent before any listener uses it.
     */
    public static String user_id_visit;
    // inflated dialog view
    private View mViewInflate;
    // class firebase
    private dbClassFirebase classFirebase;
    private boolean state_following = false;
    private String countvalue,numbersFollowers,numbersFollowing;
    private LinearLayout adContainer,lyifuserBlockyou;
    // lasting listeners, kept so that a new call or the screen's end removes them
    private DatabaseReference dbCountLikes, dbCountFollowing, dbCountFollowers, dbReturnFollow, dbRequestState;
    private ValueEventListener countLikesListener, profileListener, usernameListener, countFollowingListener,
            countFollowersListener, returnFollowListener, requestStateListener;
   /**
    * Formatted once, when the activity object is built. A block written later from this screen
    * therefore stores the day the screen opened, as dd/MM/yyyy.
    */
   DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
   String requiredDate = df.format(new Date()).toString();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        //database
        databaseReference = FirebaseDatabase.getInstance().getReference();

        // initialize strings
        user_id_visit = getIntent().getStringExtra("from_user_id");
        user = FirebaseAuth.getInstance().getCurrentUser();
        // A signed-in user is required here: FirebaseAuth returns null from getCurrentUser when
        // nobody is signed in.
        userID = String.valueOf(user.getUid());

        //database reference
        dbRefProfileUser       = FirebaseDatabase.getInstance().getReference().child(getString(R.string.dbName_profileUser)).child(user_id_visit);
        dbUSers                      = FirebaseDatabase.getInstance().getReference().child(getString(R.string.dbName_users)).child(user_id_visit);
        databaseNotification         = FirebaseDatabase.getInstance().getReference().child("Notifications");
        dbMyProfile            = FirebaseDatabase.getInstance().getReference().child(getString(R.string.dbName_profileUser)).child(userID);
        dbMyuser               = FirebaseDatabase.getInstance().getReference().child(getString(R.string.dbName_users)).child(userID);
        dbFollowing                 = FirebaseDatabase.getInstance().getReference().child("Following");
        dbFollowers                 = FirebaseDatabase.getInstance().getReference().child("Followers");
        //database notification
        databaseNotificationApp = FirebaseDatabase.getInstance().getReference().child("Notifications_app");
        dbrefreturnFollow           = FirebaseDatabase.getInstance().getReference().child("return_following");
        dbLikes=FirebaseDatabase.getInstance().getReference().child("likes");
        dbRequest=FirebaseDatabase.getInstance().getReference().child("request");

        // call methods
        widgets();
        onClickEvent();
        checkifuserBlockedyou();
        checkBlockUSer();
        setupTabsLayout();
        countLikeUser();
        getInfoUSerFromFirebase();
        onClickNbrLkFwFr();
        getAdsRectangle();
    }
    public void getAdsRectangle(){
    }
    /*
    * shortens a count with a suffix (k, m, b, t, q, u), keeping one decimal below 10
    * */
    private static String makeDecimal(long num,long quo,String str){
        num/=quo/10;
        long whole = num/10;
        long fract = num%10;
        if(fract != 0 && whole < 10)
            return String.format("%d.%d%s",whole,fract,str);
        return String.format("%d%s",whole,str);
    }
    /**
     * Picks the largest unit not above the number. Values under 1000 are printed as they are, so 0
     * stays "0"; the click handlers in onClickNbrLkFwFr depend on that. Example: 2500000 falls
     * below BILL, so makeDecimal(2500000, MILL, "m") gives 25, whole 2, fract 5, "2.5m". The top
     * value, Long.MAX_VALUE, gives "9.2u".
     */
    private static String Xlat(long num){
        if(num < THOU) return Long.toString( num);
        else if(num < MILL) return makeDecimal(num,THOU,"k");
        else if(num < BILL) return makeDecimal(num,MILL,"m");
        else if (num < TRIL) return makeDecimal(num,BILL,"b");
        else if (num < QUAD) return makeDecimal(num,TRIL,"t");
        else if (num < QUIN) return makeDecimal(num,QUAD,"q");
        else return makeDecimal(num,QUIN,"u");
    }

    private void setupTabsLayout() {

        // Binds the tabs to the pager before the adapter is set. TabLayout then picks up the tab
        // titles from the adapter once it is attached.
        tabLay.setupWithViewPager(mViewPager);
        setupViewPager(mViewPager);
    }

    private void setupViewPager(ViewPager mViewPager) {
        // Tab order follows insertion order: posts, about, photos. The fragments read the visited
        // user from the static user_id_visit, which onStart keeps pointing at this screen's user.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new PostsUserFragment(), getString(R.string.posts));
        adapter.addFrag(new AboutUserFragment(),getString(R.string.about));
        adapter.addFrag(new PhotosUserFragment(),getString(R.string.photos));
        mViewPager.setAdapter(adapter);
    }

    private void widgets() {

        // The helper's references are used by many handlers, so it is created together with the
        // views, before any of them can run.
        classFirebase          = new dbClassFirebase();
        toolBarUserProfile     = findViewById(R.id.toolbarUserProfile);
        adContainer            = findViewById(R.id.recProfileuser);
        civUserProfilePhoto    = findViewById(R.id.civUserProfilePhoto);
        imgvCover              = findViewById(R.id.imgCovertUserProfile);
        imgvBackHome           = findViewById(R.id.imgvBackuser);
        tvfn                   = findViewById(R.id.tvFirstNameUser);
        tvln                   = findViewById(R.id.tvLastNameUser);
        tvNFollowers           = findViewById(R.id.tvNbrFollowersUser);
        tvNfolwing             = findViewById(R.id.tvNbrFollowingUser);
        tvNumberLike           = findViewById(R.id.tvNbrLinkesUser);
        tvStatus               = findViewById(R.id.tvStatueUser);
        tvusernameUServiseted  = findViewById(R.id.tvUsernameTbUserProfile);
        tvLikeuser             = findViewById(R.id.tvLikesUsers);
        lyifuserBlockyou       = findViewById(R.id.lyidUserBlockedyou);
        imgvLikeUser           = findViewById(R.id.imgvLikeUser);
        scrollView             = findViewById(R.id.scrVUserProfile);
        btnFollow              = findViewById(R.id.btnFollow);
        btnMessage             = findViewById(R.id.btnMessage);
        mViewPager             = findViewById(R.id.container);
        tabLay                 = findViewById(R.id.lyTabs);
    }
    /**
     * A single read from onStart that sets the heart icon and text colour. It uses whether the
     * viewer's myLikes node already holds the visited id.
     */
    private void getLikesuserinLoadactivity() {
        dbLikes.child(userID).child("myLikes").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(user_id_visit)) {
                    imgvLikeUser.setImageResource(R.drawable.ic_like);
                    // getColor can throw if the resource is missing. The catch leaves the text
                    // colour unchanged in that case and keeps the listener running.
                    try {
                        tvLikeuser.setTextColor(getResources().getColor(R.color.colorRed));
                    }catch (Exception e){

                    }

                }else {
                    imgvLikeUser.setImageResource(R.drawable.ic_not_like);
                    try {
                        tvLikeuser.setTextColor(getResources().getColor(R.color.colorAsbestos));
                    }catch (Exception e){

                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
    /*
    * count likes
    * */
    private void countLikeUser()
    {
        // Removes the earlier listener first, because the like click calls this again. Without
        // that, each press would stack one more listener writing the same count.
        if (countLikesListener != null) dbCountLikes.removeEventListener(countLikesListener);
        dbCountLikes = dbLikes.child(user_id_visit).child("fans");
        countLikesListener = dbCountLikes.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                long childCoount= dataSnapshot.getChildrenCount();
                // Copies the fans count into the visited profile as a string. profileListener then
                // parses it back into the likes counter on screen, so the number shown follows the
                // fans node.
                dbRefProfileUser.child("likes").setValue(String.valueOf(childCoount));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void countFollowingFollowersUser(){
        DatabaseReference dbref = dbFollowing.child(user_id_visit);
        DatabaseReference dbref2 = dbFollowers.child(user_id_visit);
        // Removal runs before the two fields are reassigned, because it needs the references the
        // old listeners were attached to. The new references are the same paths again, since the
        // visited id is unchanged.
        removeCountFollowListeners();
        dbCountFollowing = dbref;
        dbCountFollowers = dbref2;
        countFollowingListener = dbref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Both branches end up writing the child count as text; an empty node writes "0".
                // profileListener expects a numeric string in these profile fields and parses it
                // with Long.parseLong.
                if (dataSnapshot.getChildrenCount() > 0){
                    long getCount = dataSnapshot.getChildrenCount();
                    dbRefProfileUser.child("following").setValue(String.valueOf(getCount));
                }else {
                    dbRefProfileUser.child("following").setValue(String.valueOf("0"));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        countFollowersListener = dbref2.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() > 0){
                    long getCount = dataSnapshot.getChildrenCount();
                    dbRefProfileUser.child("followers").setValue(String.valueOf(getCount));
                }
                else {
                    dbRefProfileUser.child("followers").setValue(String.valueOf("0"));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Both listeners are always registered together in countFollowingFollowersUser, so checking
     * one of them covers both.
     */
    private void removeCountFollowListeners(){
        if (countFollowingListener != null){
            dbCountFollowing.removeEventListener(countFollowingListener);
            dbCountFollowers.removeEventListener(countFollowersListener);
        }
    }

    /*
     *
     *   onClick event on user profile
     *
     * */
    private void onClickEvent() {

        civUserProfilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the photo URL at click time rather than using the one shown. The viewer
                // screen gets whatever the profile holds now. A missing value arrives as the text
                // "null" through String.valueOf.
                classFirebase.getDbrefProfile().child(user_id_visit).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        String image = String.valueOf(dataSnapshot.child("photoProfile").getValue());
                        Intent profileUser = new Intent(UserProfileActivity.this, GrandPhotoProfileActivity.class);
                        profileUser.putExtra("urlphoto", image);
                        startActivity(profileUser);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

            }
        });
        imgvLikeUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag has to be set before getMyLikers, which skips its work while it is
                // false. The two calls after it re-register the count and profile listeners,
                // removing the old ones first. That makes the counter pick up the new fans total.
                iliked = true;
                getMyLikers();
                countLikeUser();
                getInfoUSerFromFirebase();
            }
        });
        imgvBackHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Despite its name, setupDecline also opens the chat. Which one happens depends on
               // the Message button's current label.
               setupDecline();
            }
        });
        btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order matters. setupFollow acts on the follow, unfollow, following and
                // unblock labels, and setupAccept acts only on the accept label. setupAccept ends
                // by setting the label to follow, so if it ran first, setupFollow would then send
                // a fresh follow request on the same press.
                setupFollow();
                setupAccept();
            }
        });
    }

    /**
     * Toggles the like using one snapshot of the viewer's myLikes. If the visited id is present,
     * both mirrored entries are removed. If it is absent, both are created with a state, a server
     * timestamp and the other side's username. A like notification is then stamped and the visited
     * user's counter is incremented. Unliking leaves the counter untouched.
     */
    private void getMyLikers(){

        dbLikes.child(userID).child("myLikes").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (iliked){

                    if (dataSnapshot.hasChild(user_id_visit)){
                        // The viewer's myLikes entry and the visited user's fans entry are always
                        // removed or added together. countLikeUser counts the fans side, so that
                        // side decides the number shown.
                        dbLikes.child(userID).child("myLikes").child(user_id_visit).removeValue();
                        dbLikes.child(user_id_visit).child("fans").child(userID).removeValue();
                        imgvLikeUser.setImageResource(R.drawable.ic_not_like);
                        try {
                            tvLikeuser.setTextColor(getResources().getColor(R.color.colorAsbestos));
                        }catch (Exception e){

                        }
                        iliked = false;

                    }else {
                        dbLikes.child(userID).child("myLikes").child(user_id_visit).child("state_like").setValue("ILiked");
                        dbLikes.child(userID).child("myLikes").child(user_id_visit).child("date").setValue(ServerValue.TIMESTAMP);
                        dbLikes.child(user_id_visit).child("fans").child(userID).child("state_like").setValue("isLiked");
                        dbLikes.child(user_id_visit).child("fans").child(userID).child("date").setValue(ServerValue.TIMESTAMP);
                        // Each username is fetched with its own single read and written once it
                        // arrives. Until then, each new entry holds only its state and date.
                        classFirebase.getDbRefUSers().child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                String username = String.valueOf(dataSnapshot.child("username").getValue());
                                dbLikes.child(user_id_visit).child("fans").child(userID).child("username").setValue(username);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                        classFirebase.getDbRefUSers().child(user_id_visit).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                String username = String.valueOf(dataSnapshot.child("username").getValue());
                                dbLikes.child(userID).child("myLikes").child(user_id_visit).child("username").setValue(username);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                        imgvLikeUser.setImageResource(R.drawable.ic_like);
                        try {
                            tvLikeuser.setTextColor(getResources().getColor(R.color.colorRed));
                        }catch (Exception e){

                        }
                        // The path is keyed by the liked user and then the liker. A repeated like
                        // overwrites the same timestamp instead of adding a new notification
                        // entry.
                        databaseNotificationApp.child("likes").child(user_id_visit).child(userID).child("TimeAgoLiked").setValue(ServerValue.TIMESTAMP);
                        incrementCounter();
                        iliked = false;
                    }

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

    }
    // method get user data from firebase database

    private void getInfoUSerFromFirebase(){

        // Both listeners are replaced together, because the like click calls this again while the
        // first pair is still attached. Checking profileListener is enough, since usernameListener
        // is always set right after it.
        if (profileListener != null){
            dbRefProfileUser.removeEventListener(profileListener);
            dbUSers.removeEventListener(usernameListener);
        }
        profileListener = dbRefProfileUser.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // A missing child becomes the text "null" through String.valueOf. For the name and
                // status fields that text is shown as it is.
                String firstName    = String.valueOf(dataSnapshot.child("firstName").getValue());
                String lastname     = String.valueOf(dataSnapshot.child("lastName").getValue());
                String NbrFollowers = String.valueOf(dataSnapshot.child("followers").getValue());
                String NbrFollowing = String.valueOf(dataSnapshot.child("following").getValue());
                String status       = String.valueOf(dataSnapshot.child("status").getValue());
                String NbrLikes     = String.valueOf(dataSnapshot.child("likes").getValue());
                String photoCover   = String.valueOf(dataSnapshot.child("photoCover").getValue());
                String photoProfile = String.valueOf(dataSnapshot.child("photoProfile").getValue());
                String sex = String.valueOf(dataSnapshot.child("sex").getValue());

                tvfn.setText(firstName);
                tvln.setText(lastname);
                // The counts are stored as strings and parsed here. The count listeners in this
                // class write digits into followers, following and likes for the visited profile.
                tvNFollowers.setText(Xlat(Long.parseLong(NbrFollowers)));
                tvNfolwing.setText(Xlat(Long.parseLong(NbrFollowing)));
                tvNumberLike.setText(Xlat(Long.parseLong(NbrLikes)));
                tvStatus.setText(status);
                getImageProfile(sex,photoProfile);
                getCoverPhotoProfile(photoCover);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        usernameListener = dbUSers.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                String username = String.valueOf(dataSnapshot.child("username").getValue());

                tvusernameUServiseted.setText(username);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Chooses a placeholder by sex and always tries the local cache first: NetworkPolicy.OFFLINE
     * makes Picasso skip the network. On a cache miss, onError retries from the network with the
     * same URL. When the photo is "none", the error path loads the built-in default image instead.
     * If sex is neither "Man" nor "Woman", no branch runs and the view keeps its current image.
     */
    public void getImageProfile(final String sex, final String image){

        if (!image.equals("none") && sex.equals("Man")){
            Picasso.get().load(image)
                    .networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.man_defaultphoto).into(civUserProfilePhoto, new Callback() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onError(Exception e) {
                    Picasso.get().load(image).placeholder(R.mipmap.man_defaultphoto).into(civUserProfilePhoto);
                }
            });
        }
        else if (!image.equals("none") && sex.equals("Woman")){
            Picasso.get().load(image)
                    .networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.woman_defaultphoto).into(civUserProfilePhoto, new Callback() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onError(Exception e) {
                    Picasso.get().load(image).placeholder(R.mipmap.woman_defaultphoto).into(civUserProfilePhoto);
                }
            });
        }
        else if (image.equals("none") && sex.equals("Woman")){
            Picasso.get().load(image)
                    .networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.woman_defaultphoto).into(civUserProfilePhoto, new Callback() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onError(Exception e) {
                    Picasso.get().load(R.mipmap.woman_defaultphoto).placeholder(R.mipmap.woman_defaultphoto).into(civUserProfilePhoto);
                }
            });
        }
        else if (image.equals("none") && sex.equals("Man")){
            Picasso.get().load(image)
                    .networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.man_defaultphoto).into(civUserProfilePhoto, new Callback() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onError(Exception e) {
                    Picasso.get().load(R.mipmap.man_defaultphoto).placeholder(R.mipmap.man_defaultphoto).into(civUserProfilePhoto);
                }
            });
        }
    }

    /**
     * When the cover is "none", nothing is loaded and the layout's own image stays. Otherwise it
     * uses the same cache-then-network retry as the profile photo.
     */
    private void getCoverPhotoProfile(final  String coverPhoto){

        if (!coverPhoto.equals("none")){
            Picasso.get().load(coverPhoto)
                    .networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.hoceima).into(imgvCover, new Callback() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onError(Exception e) {
                    Picasso.get().load(coverPhoto).placeholder(R.drawable.hoceima).into(imgvCover);
                }
            });
        }
    }
    /**
     * method toolbar popup menu
     */
    private void setupToolBar(){

        // Only checkBlockUSer calls this, and only while the visited user is not in the viewer's
        // block list. The block-list listener can fire many times, so the item listener may be
        // installed more than once; each call replaces the last. Returning false leaves the click
        // unconsumed.
        setSupportActionBar(toolBarUserProfile);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolBarUserProfile.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                switch (id){

                    case R.id.itemBlockUser:
                         blockuser();
                        break;

                     case R.id.itemSpam:
                        spamUsers();
                        break;
                }
                return false;
            }
        });
    }
    // method send spam to the modrators
    private void spamUsers(){

        // The dialog's views are looked up on the freshly inflated layout and stored in fields.
        // They are replaced every time the menu item is chosen.
        mViewInflate = getLayoutInflater().inflate(R.layout.custom_dialog_spam_user,null);
        btnsendmsgSpam = mViewInflate.findViewById(R.id.btnSendMsgSpam);
        edtmessageSpam = mViewInflate.findViewById(R.id.edtSendMessageSpam);

        AlertDialog.Builder builder = DialogUtils.CustomAlertDialog(mViewInflate,UserProfileActivity.this);
        final AlertDialog alertDialog = builder.create();

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(true);
        alertDialog.show();

        btnsendmsgSpam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty message leaves the dialog open and writes nothing.
                if (edtmessageSpam.getText().length() == 0){
                    return;
                }
                else {
                    String myMessage = edtmessageSpam.getText().toString();
                    // The message is written at a fixed child under the visited user, so a later
                    // report from any viewer replaces the earlier text there. The dialog closes
                    // only after the write succeeds.
                    classFirebase.getdbrefSpam()
                            .child(user_id_visit).child("message").setValue(myMessage)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Toast.makeText(UserProfileActivity.this, R.string.send_spam_secess, Toast.LENGTH_SHORT).show();
                                    alertDialog.dismiss();
                                }
                            });
                }
            }
        });

    }


    /**
     * block the user from the list of allowed users
     * */
    private void blockuser(){

        // The dialog cannot be cancelled, so it closes only through one of its two buttons or
        // after a successful block.
        mViewInflate = getLayoutInflater().inflate(R.layout.custom_dialog_block_user,null);
        btnNo   = mViewInflate.findViewById(R.id.btnNo);
        btnblock = mViewInflate.findViewById(R.id.btnYesBlock);

        AlertDialog.Builder builder = DialogUtils.CustomAlertDialog(mViewInflate,UserProfileActivity.this);
        final AlertDialog alertDialog = builder.create();

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        alertDialog.show();

        btnblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The block entry is keyed by the viewer and then the blocked user. checkBlockUSer
                // listens on the viewer's list, so once this write lands the Follow button
                // switches to the unblock label and Message is disabled.
                classFirebase.getdbrefBlockedUsers(userID).child(user_id_visit).child("date_blocked").setValue(requiredDate).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Runs only after the block is stored. It then drops any follow relation
                        // between the two users in either direction.
                        checkBlockandDeleteFollowing();
                        Toast.makeText(UserProfileActivity.this, R.string.block_seccess, Toast.LENGTH_SHORT).show();
                        alertDialog.dismiss();
                    }
                });
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * The menu items chosen from this menu are handled by the toolbar listener that setupToolBar
     * installs.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes the shared Firebase helper to the app-state and online-status helpers. onPause
        // calls their pause counterparts in reverse order.
        AppState.setAppStateStart(classFirebase);
        OnlineUser.setUserOnlineTrue(classFirebase);
    }

    @Override
    protected void onStart() {
        // Back at the front (e.g. after another user's profile opened from here set the static
        // field to that user), this screen's user is the visited one again, before the tabs start.
        user_id_visit = getIntent().getStringExtra("from_user_id");
        super.onStart();
        // The listeners registered here are the ones onStop removes, so each return to the screen
        // attaches a fresh set. visitedprofile also runs on every start, so every return stamps a
        // visit and adds one to the counter.
        testSendRequastByUser();
        getLikesuserinLoadactivity();
        countFollowingFollowersUser();
        visitedprofile();
        // keepSynced makes the client keep these two references fresh locally even while no
        // listener is attached. That suits the offline-first image loads and single reads used
        // above.
        classFirebase.getDbRefUSers().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);

        // Posted so the scroll runs after layout. The three scroll calls together put the page
        // back at the top even if it was restored further down.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.scrollTo(0, 0);
                scrollView.pageScroll(View.FOCUS_UP);
                scrollView.smoothScrollTo(0, 0);
            }
        });
    }

    private void visitedprofile() {

        // The visit record is keyed by the visited user and then the viewer. Repeat visits
        // overwrite the time rather than adding entries.
        classFirebase.getDbrefVisitedProfile().child(user_id_visit)
                .child(userID).child("visited_time")
                .setValue(ServerValue.TIMESTAMP);
        incrementCounter();
    }

    /*
    *   method follow user and send request to follow the user
    * */
    private void setupFollow(){

        // The Follow button's text is the state being read here; each branch sets the text for the
        // next press. Example: A presses follow on B's profile. That writes request/B/A = "true"
        // and request/A/B = "send", and the return flag "true" on both sides. From then on A's
        // listener shows unfollow and B's listener shows accept.
        if (btnFollow.getText().toString().equals(getString(R.string.unblock_user))){

            classFirebase.getdbrefBlockedUsers(userID).child(user_id_visit).removeValue();
            btnMessage.setEnabled(true);
            btnFollow.setText(getString(R.string.follow));

        }
        else if (btnFollow.getText().toString().equals(getString(R.string.follow))){

            dbRequest.child(user_id_visit).child(userID).child("state_follow").setValue("true");
            dbRequest.child(userID).child(user_id_visit).child("state_follow").setValue("send");
            // push() creates a new child with a generated key for every request. Repeated follow
            // presses therefore add separate notification entries.
            databaseNotification.child(user_id_visit).push().child("From").setValue(userID);
            databaseNotificationApp.child("follow_request").child(user_id_visit).child(userID).child("TimeAgoSendFollow").setValue(ServerValue.TIMESTAMP);
            classFirebase.getdbrefnotificationState()
                    .child(user_id_visit)
                    .child(classFirebase.getUserID())
                    .child("state")
                    .setValue("follow_request");

            incrementCounter();
            // Setting the return flag to "true" on both sides is what makes testSendRequastByUser
            // watch the request nodes for either user.
            setupFollowing("true");
            btnFollow.setBackgroundColor(getResources().getColor(R.color.colorRed));
            btnFollow.setText(getString(R.string.unfollow));
        }
        else if (btnFollow.getText().toString().equals(getString(R.string.unfollow))){

            // Removes only the state_follow children; the parent request entries are left. The
            // request listener then sees no state and shows follow.
            dbRequest.child(user_id_visit).child(userID).child("state_follow").removeValue();
            dbRequest.child(userID).child(user_id_visit).child("state_follow").removeValue();
            Toast.makeText(this, R.string.delete_request, Toast.LENGTH_SHORT).show();
            btnFollow.setBackgroundColor(getResources().getColor(R.color.colorBlueTwo));
            btnFollow.setText(getString(R.string.follow));
            btnMessage.setText(getString(R.string.message));
            countFollowingFollowersUser();
        }

        else if (btnFollow.getText().toString().equals(getString(R.string.following1))){

            // Removes the viewer's following link, from both the visited user's followers and the
            // viewer's following. The button text is not changed in this branch.
            dbFollowers.child(user_id_visit).child(userID).removeValue();
            dbFollowing.child(userID).child(user_id_visit).removeValue();
            Toast.makeText(this, R.string.following_deleed, Toast.LENGTH_SHORT).show();
            countFollowingFollowersUser();
        }
    }

    private void checkifuserBlockedyou(){

        // A lasting listener on the visited user's own block list. The banner shows while the
        // viewer's id is in that list and hides again once it is removed.
        classFirebase.getdbrefBlockedUsers(user_id_visit).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if (dataSnapshot.hasChild(userID)){
                    lyifuserBlockyou.setVisibility(View.VISIBLE);
                }else {
                    lyifuserBlockyou.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * Runs a database transaction, so concurrent increments from other clients are retried rather
     * than lost. An absent count starts at 1. Otherwise the stored number, which the database
     * client returns as a Long, goes up by one; for example 4 becomes 5. Callers are the visit,
     * follow-request and like paths.
     */
    public void incrementCounter() {
        classFirebase.dbrefCountRef()
                .child(user_id_visit)
                .child("count")
                .runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if(mutableData.getValue() == null) {
                    mutableData.setValue(1);
                } else {
                    mutableData.setValue((Long) mutableData.getValue() + 1);
                }

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

            }
        });
    }

    private void checkBlockUSer(){

        classFirebase.getdbrefBlockedUsers(userID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
               // When the visited user is in the block list, the button turns into unblock and
               // messaging is disabled. When they are not, the menu handler is installed instead.
               // The label is not reset here, because the unblock branch of setupFollow resets it
               // itself.
               if (dataSnapshot.hasChild(user_id_visit)){
                   btnFollow.setText(getResources().getString(R.string.unblock_user));
                   btnMessage.setEnabled(false);
               }
               else {setupToolBar();}
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Accepting creates the relation with the requester as follower: Following/<visited>/<viewer>
     * and Followers/<viewer>/<visited>. Both get a marker, a timestamp and, once a single read
     * returns, the other side's username. Both request entries are then cleared and the return
     * flag is set to "false".
     */
    private void setupAccept(){

        if (btnFollow.getText().toString().equals(getString(R.string.accept_btn))){

            dbFollowing.child(user_id_visit).child(userID).child("follow").setValue("follower");
            dbFollowers.child(userID).child(user_id_visit).child("follow").setValue("fan");
            dbFollowing.child(user_id_visit).child(userID).child("date").setValue(ServerValue.TIMESTAMP);
            dbFollowers.child(userID).child(user_id_visit).child("date").setValue(ServerValue.TIMESTAMP);
            classFirebase.getDbRefUSers().child(user_id_visit).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    String username = String.valueOf(dataSnapshot.child("username").getValue());
                    dbFollowers.child(userID).child(user_id_visit).child("username").setValue(username);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

            classFirebase.getDbRefUSers().child(classFirebase.getUserID()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    String username = String.valueOf(dataSnapshot.child("username").getValue());
                    dbFollowing.child(user_id_visit).child(userID).child("username").setValue(username);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
            // Removing the whole request entries, not just state_follow, leaves no state behind.
            // The request listener then falls back to the follow label.
            dbRequest.child(user_id_visit).child(userID).removeValue();
            dbRequest.child(userID).child(user_id_visit).removeValue();
            btnFollow.setBackgroundColor(getResources().getColor(R.color.colorBlueTwo));
            btnFollow.setText(getString(R.string.follow));
            btnMessage.setText(getString(R.string.message));
            setupFollowing("false");
            countFollowingFollowersUser();

            // Starts this screen again with the same intent, including the from_user_id extra. The
            // new instance rebuilds its labels from the updated nodes.
            startActivity(getIntent());
        }
    }
    /**
     * Writes the same flag under both orderings of the ids, so each user's return_following entry
     * for the other agrees.
     */
    private void setupFollowing(String returnState){

        dbrefreturnFollow.child(userID).child(user_id_visit).child("return").setValue(returnState);
        dbrefreturnFollow.child(user_id_visit).child(userID).child("return").setValue(returnState);
    }
    private void setupDecline(){
        // The decline label is set only by the request listener, for an incoming request.
        // Declining clears both request entries just as accepting does, but creates no relation.
        if (btnMessage.getText().toString().equals(getString(R.string.btn_decline_reqs))){

            dbRequest.child(user_id_visit).child(userID).removeValue();
            dbRequest.child(userID).child(user_id_visit).removeValue();
            btnFollow.setBackgroundColor(getResources().getColor(R.color.colorBlueTwo));
            btnFollow.setText(getString(R.string.follow));
            btnMessage.setText(getString(R.string.message));
            countFollowingFollowersUser();

        }
        else if (btnMessage.getText().toString().equals(getString(R.string.message))){

            Intent chatWindow = new Intent(this, ChatActivity.class);
            chatWindow.putExtra("from_user_id",user_id_visit);
            startActivity(chatWindow);
        }
        }

    private void testSendRequastByUser(){

        // A single read: if the viewer already follows the visited user, the button shows the
        // following label. The lasting listeners below can still relabel it.
        dbFollowing.child(userID).child(user_id_visit).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String follow = String.valueOf(dataSnapshot.child("follow").getValue());
                if (follow.equals("follower")){
                    btnFollow.setText(getString(R.string.following1));
                    btnFollow.setBackgroundColor(getResources().getColor(R.color.colorRed));
                    btnMessage.setText(getString(R.string.message));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        dbReturnFollow = dbrefreturnFollow.child(userID).child(user_id_visit);
        returnFollowListener = dbReturnFollow.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
               // The request node is watched only while the return flag reads "true", which
               // setupFollow writes and setupAccept changes to "false". Any earlier request
               // listener is removed before a new one is attached, so flag changes do not stack
               // listeners.
               String return_state = String.valueOf(dataSnapshot.child("return").getValue());
                if (return_state.equals("true")){
                    if (requestStateListener != null) dbRequestState.removeEventListener(requestStateListener);
                    dbRequestState = dbRequest.child(userID).child(user_id_visit);
                    requestStateListener = dbRequestState.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            String follow_state = String.valueOf(dataSnapshot.child("state_follow").getValue());
                            // "true" under the viewer's own request node means the other user sent
                            // the request, so the choice is accept or decline. "send" means the
                            // viewer sent it and is still waiting, so the label is unfollow.
                            // Anything else, including a missing value read as "null", shows
                            // follow.
                            if (follow_state.equals("true")){
                                btnFollow.setBackgroundColor(getResources().getColor(R.color.colorBlueTwo));
                                btnFollow.setText(getString(R.string.accept_btn));
                                btnMessage.setText(getString(R.string.btn_decline_reqs));
                            }
                            else if (follow_state.equals("send")){
                                btnFollow.setBackgroundColor(getResources().getColor(R.color.colorRed));
                                btnFollow.setText(getString(R.string.unfollow));
                                btnMessage.setText(getString(R.string.message));
                            }
                            else {
                                btnFollow.setBackgroundColor(getResources().getColor(R.color.colorBlueTwo));
                                btnFollow.setText(getString(R.string.follow));
                                btnMessage.setText(getString(R.string.message));
                            }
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
    }

    /**
     * Lists the visited user's followers and opens the list screen only if the viewer is among
     * them. Otherwise a short snackbar is shown on the given view. The two methods after this one
     * follow the same pattern for the following and followers lists.
     */
    private void checkisFollowerVisitedProfileLikes(final TextView tvNumberLike){

        classFirebase.getDbrefFollowers().child(user_id_visit).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(classFirebase.getUserID())){

                    Intent likesuser = new Intent(UserProfileActivity.this, LikesUserActivity.class);
                    likesuser.putExtra("from_user_id",user_id_visit);
                    startActivity(likesuser);
                }
                else {
                    Snackbar s1 = Snackbar.make(tvNumberLike,R.string.snak_seelikes_user,Snackbar.LENGTH_SHORT);
                    s1.show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });    }

    private void checkisFollowerVisitedProfileNBFollowing(final TextView tvNfolwing){

        classFirebase.getDbrefFollowers().child(user_id_visit).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(classFirebase.getUserID())){

                    Intent follwingfan = new Intent(UserProfileActivity.this, FollowingUserActivity.class);
                    follwingfan.putExtra("from_user_id",user_id_visit);
                    startActivity(follwingfan);
                }
                else {
                    Snackbar s1 = Snackbar.make(tvNfolwing,R.string.snak_seelikes_user,Snackbar.LENGTH_SHORT);
                    s1.show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });    }

    private void checkisFollowerVisitedProfileNBFollowers(final TextView tvNfollower){

        classFirebase.getDbrefFollowers().child(user_id_visit).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(classFirebase.getUserID())){

                    Intent follwersfan = new Intent(UserProfileActivity.this, FollowersUserActivity.class);
                    follwersfan.putExtra("from_user_id",user_id_visit);
                    startActivity(follwersfan);
                }
                else {
                    Snackbar snackbar = Snackbar.make(tvNfollower,R.string.snak_seelikes_user,Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * Reads the visited user's privacy setting for likes. Only the exact value "public" opens the
     * list directly; any other value, including a missing one, falls back to the follower check.
     */
    private void getSecurityProfileUserLikes(){

        classFirebase.getDbrefSecurityProfile(user_id_visit).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                String seelikes = String.valueOf(dataSnapshot.child("likes").getValue());
                if (seelikes.equals("public")){

                    Intent likesuser = new Intent(UserProfileActivity.this, LikesUserActivity.class);
                    likesuser.putExtra("from_user_id",user_id_visit);
                    startActivity(likesuser);
                }
                else {
                    checkisFollowerVisitedProfileLikes(tvNumberLike);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void getSecurityProfileUserFollowers(){

        classFirebase.getDbrefSecurityProfile(user_id_visit).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                String seelikes = String.valueOf(dataSnapshot.child("followers").getValue());
                if (seelikes.equals("public")){

                    Intent follwersfan = new Intent(UserProfileActivity.this, FollowersUserActivity.class);
                    follwersfan.putExtra("from_user_id",user_id_visit);
                    startActivity(follwersfan);
                }
                else {
                    // This check goes to the followers list. The snackbar for the non-follower
                    // case is anchored on the likes counter view that is passed here.
                    checkisFollowerVisitedProfileNBFollowers(tvNumberLike);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
    /**
     * Same privacy gate as the likes and followers versions, keyed by "following".
     */
    private void getSecurityProfileUserFollowing(){

        classFirebase.getDbrefSecurityProfile(user_id_visit).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                String seelikes = String.valueOf(dataSnapshot.child("following").getValue());
                if (seelikes.equals("public")){

                    Intent follwingfan = new Intent(UserProfileActivity.this, FollowingUserActivity.class);
                    follwingfan.putExtra("from_user_id",user_id_visit);
                    startActivity(follwingfan);
                }
                else {
                    checkisFollowerVisitedProfileNBFollowing(tvNumberLike);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void onClickNbrLkFwFr(){

        tvNumberLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A counter showing "0" ignores clicks, so an empty list is never opened. The
                // check compares against Xlat's output, which prints zero as "0".
                if (!tvNumberLike.getText().toString().equals("0")){
                    getSecurityProfileUserLikes();
                }
            }
        });
        tvNfolwing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tvNfolwing.getText().toString().equals("0")){
                    getSecurityProfileUserFollowing();
                }
            }
        });
        tvNFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tvNFollowers.getText().toString().equals("0")){
                    getSecurityProfileUserFollowers();
                }
            }
        });

    }

    /**
     * Both directions are checked with separate single reads, so every follow link between the two
     * users is removed. The count listeners registered right after are lasting, so they also pick
     * up removals that land once those reads return.
     */
    private void checkBlockandDeleteFollowing(){

        classFirebase.getDbrefFollowing().child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(user_id_visit)){
                    classFirebase.getDbrefFollowing().child(userID).child(user_id_visit).removeValue();
                    classFirebase.getDbrefFollowers().child(user_id_visit).child(userID).removeValue();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        classFirebase.getDbrefFollowers().child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(user_id_visit)){
                    classFirebase.getDbrefFollowing().child(user_id_visit).child(userID).removeValue();
                    classFirebase.getDbrefFollowers().child(userID).child(user_id_visit).removeValue();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        countFollowingFollowersUser();
    }

    @Override
    protected void onPause() {
        super.onPause();
        OnlineUser.setUserOnlinePause(classFirebase);
        AppState.setAppStatePause(classFirebase);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // These are the listeners onStart attaches. Dropping them here keeps each start from
        // adding a duplicate set. The like, profile and username listeners from onCreate stay
        // attached until onDestroy.
        removeCountFollowListeners();
        dbReturnFollow.removeEventListener(returnFollowListener);
        if (requestStateListener != null) dbRequestState.removeEventListener(requestStateListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These three listeners were registered in onCreate and, after a like, re-registered into
        // the same fields. Removing what the fields hold now detaches the current ones.
        dbCountLikes.removeEventListener(countLikesListener);
        dbRefProfileUser.removeEventListener(profileListener);
        dbUSers.removeEventListener(usernameListener);
    }

}
