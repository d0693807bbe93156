/*
 * Hosts the main signed-in screen. It has a toolbar with menu actions, a bottom bar that swaps
 * four fragments into one frame, and a header showing the user's username and profile photo, each
 * read once from Firebase. It keeps two live Firebase listeners on the user's count node. One
 * feeds the messages-tab badge between onStart and onStop; the other feeds the launcher badge and
 * the notification icon from menu creation until onDestroy. Lifecycle callbacks write presence and
 * app state through OnlineUser and AppState, with the static isLogin flag gating the pause writes.
 * onCreate must run widgets() first, because every later step uses the classFirebase helper and
 * the header views it sets up.
 */
package com.dalvevel.gabbychat.Home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Login.LoginAndRegisterActivity;
import com.dalvevel.gabbychat.MyAccountSettings.AccountSettingsActivity;
import com.dalvevel.gabbychat.MyProfile.ProfileActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Utils.ServiceDestroyApp;
import com.github.arturogutierrez.Badges;
import com.github.arturogutierrez.BadgesNotSupportedException;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class HomeActivity extends AppCompatActivity {

    private static final String TAG = "HomeActivity";


    private TextView btnRate,btnNoThanks;


    /**
     * Firebase helper created in widgets(). It supplies the user id and the references used for
     * the header, the badges, presence and log out, so it must exist before onStart runs.
     */
    private dbClassFirebase classFirebase;

    /**
     * Bottom bar, assigned in onCreate before onStart binds the messages badge to one of its item
     * views.
     */
    BottomNavigationViewEx navigation;
    private Toolbar toolbarhome;
    /**
     * Badge drawn over bottom-bar item 3. It is created once and kept across restarts, so a second
     * start does not stack another badge view on the same item.
     */
    Badge messagesBadge;
    String userID;
    FirebaseUser user;
    private FirebaseAuth mAuth;
    private View mViewInflate;
    /**
     * datarefProfile and dbRefAccountUser are only kept synced here. dbRefCountMsg and
     * dbRefCountNotifi hold the exact references the count listeners were added to, so the
     * matching removeEventListener calls detach those listeners.
     */
    private DatabaseReference datarefProfile,dbRefAccountUser, dbRefCountMsg, dbRefCountNotifi;
    /**
     * Listeners returned by addValueEventListener, kept so each can later be removed from the
     * reference it was added to.
     */
    private ValueEventListener countMsgListener, countNotifiListener;

    //Layout Home

    private Menu menu,menuNavBtm;
    private ImageView imgProfileHome;
    private TextView tvUsernameHome;

    /**
     * Cleared on log out so that onPause no longer writes pause state for a user who has signed
     * out, and set again when the home screen opens for a signed-in user. It is static.
     */
    public  static boolean isLogin = true;

    public static boolean isFirstUse = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        mAuth = FirebaseAuth.getInstance();

       widgets();

        setupToolBar();
        onClickEvent();

        navigation = (BottomNavigationViewEx) findViewById(R.id.bnvMain);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Clearing the tint list keeps each icon's own colors. Turning off animation, shifting and
        // labels keeps every item the same width and shows icons only.
        navigation.setItemIconTintList(null);
        navigation.enableAnimation(false);
        navigation.enableItemShiftingMode(false);
        navigation.enableShiftingMode(false);
        navigation.setTextVisibility(false);
        menuNavBtm = navigation.getMenu();

        // Posts is the first tab shown; the bottom bar's listener replaces it on later selections.
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout,new PostsFragment()).commit();



        // Without a signed-in user, the header is left unfilled and these two references are not
        // created, but onStart still makes its Firebase calls through classFirebase.
        if(mAuth.getCurrentUser() != null){
            isLogin = true;
            datarefProfile = FirebaseDatabase.getInstance().getReference()
                    .child(getString(R.string.dbName_profileUser))
                    .child(mAuth.getCurrentUser().getUid());

            dbRefAccountUser = FirebaseDatabase.getInstance().getReference()
                    .child(getString(R.string.dbName_users))
                    .child(mAuth.getCurrentUser().getUid());

            // keepSynced keeps the user's account and profile nodes loaded and current in the
            // local cache.
            dbRefAccountUser.keepSynced(true);
            datarefProfile.keepSynced(true);
            getUsernameAndPhotoHome();

        }


        //Start Servies
        startService(new Intent(getBaseContext(), ServiceDestroyApp.class));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The killed-app write runs whether or not a user is signed in.
        OnlineUser.setUserOnlineKilledAppFalse(classFirebase);
        // The badge view is bound to item 3 (messages) once; countmsgBadge attaches its listener
        // at each start, and onStop removes it.
        if (messagesBadge == null) messagesBadge = addBadgeAt(3,0);
        countmsgBadge();

        // Sync is requested on the parent profile and users references, which
        // getUsernameAndPhotoHome indexes by user id.
        classFirebase.getDbrefProfile().keepSynced(true);
        classFirebase.getDbRefUSers().keepSynced(true);


    }

    private void launchMarket()
    {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);

        try
        {
            startActivity(myAppLinkToMarket);
        }
        catch(ActivityNotFoundException e)
        {

        }
    }

    @Override
    public void onBackPressed() {

        // Back sends the user to the device home screen instead of finishing, so this activity
        // stays alive underneath rather than closing.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
    }


    /**
     * No-argument overload used on log out. It opens the login screen and finishes this activity,
     * so Back cannot return to the signed-out home screen.
     */
    public void startActivity() {
        Intent intent = new Intent(HomeActivity.this, LoginAndRegisterActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Keeps the messages-tab badge equal to the user's "countmsg" value while the activity is
     * started.
     */
    private void countmsgBadge(){

        // Listens on the current user's node under the count reference, which is read for its
        // countmsg child.
        dbRefCountMsg = classFirebase.dbrefCountRef().child(classFirebase.getUserID());
        countMsgListener = dbRefCountMsg
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // A missing child makes String.valueOf return "null", which parseInt
                        // rejects, and the empty catch then leaves the badge unchanged. For
                        // countmsg 4 the badge shows 4; for 0 it is set to 0.
                        String countMsg = String.valueOf(dataSnapshot.child("countmsg").getValue());

                        try{
                            if(Integer.parseInt(countMsg) != 0){
                                messagesBadge.setBadgeNumber(Integer.parseInt(countMsg));
                            }else {
                                messagesBadge.setBadgeNumber(0);
                            }
                        }catch (Exception e){}

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }

    /**
     * Drives the launcher icon badge and the toolbar notification icon from the same count node.
     * It is called from onCreateOptionsMenu because it needs menu.
     */
    private void countLNotifi(){

        dbRefCountNotifi = classFirebase.dbrefCountRef().child(classFirebase.getUserID());
        countNotifiListener = dbRefCountNotifi
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        String count = String.valueOf(dataSnapshot.child("count").getValue());
                        String countMsg = String.valueOf(dataSnapshot.child("countmsg").getValue());

                        try{
                            int CountAllActive;
                            // The sum is used only when both counts are non-zero. For count 2 and
                            // countmsg 3 the launcher badge shows 5. For count 2 and countmsg 0 it
                            // is set to 0, yet the icon below still turns active, because that
                            // choice depends on count alone.
                            if(Integer.parseInt(countMsg) != 0 && Integer.parseInt(count) != 0){
                                 CountAllActive = Integer.parseInt(count) + Integer.parseInt(countMsg);
                            }else {
                                CountAllActive = 0;
                            }

                            // A count of 0 removes the launcher badge and restores the plain
                            // notification icon at toolbar item 1.
                            if(Integer.parseInt(count) == 0){
                                try{
                                    // Launchers without badge support throw
                                    // BadgesNotSupportedException. It is only logged, so the icon
                                    // change on the next line still happens.
                                    Badges.removeBadge(getApplicationContext());
                                }catch(BadgesNotSupportedException badgesNotSupportedException){
                                    Log.d(TAG, badgesNotSupportedException.getMessage());
                                }
                                menu.getItem(1).setIcon(ContextCompat.getDrawable(HomeActivity.this, R.drawable.ic_notification));

                            }else{
                                try {
                                    // Same handling as above: an unsupported launcher is logged
                                    // and the active icon is still set.
                                    Badges.setBadge(getApplicationContext(),CountAllActive);
                                } catch (BadgesNotSupportedException badgesNotSupportedException1) {
                                    Log.d(TAG, badgesNotSupportedException1.getMessage());
                                }
                                menu.getItem(1).setIcon(ContextCompat.getDrawable(HomeActivity.this, R.drawable.ic_notifi_active));
                            }
                        }catch (Exception e){}

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }

    /**
     * Creates a QBadgeView over the bottom-bar item view at position, starting at number and
     * offset by 12 and 2 from its gravity corner.
     */
    private Badge addBadgeAt(int position, int number) {
        // add badge
        return new QBadgeView(this)
                .setBadgeNumber(number)
                .setGravityOffset(12, 2, true)
                .bindTarget(navigation.getBottomNavigationItemView(position));
    }
    /**
     * Each selection commits a new fragment instance into frameLayout, so tab state is not kept
     * between switches. Returning true marks the item as selected; any other id returns false and
     * the selection does not change.
     */
    private  BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    transaction.replace(R.id.frameLayout, new PostsFragment()).commit();
                    return true;
                case R.id.navigation_match:
                    transaction.replace(R.id.frameLayout, new MatchFragment()).commit();
                    return true;
                case R.id.navigation_search:
                    transaction.replace(R.id.frameLayout, new SearchFragment()).commit();
                    return true;
                case R.id.navigation_messages:
                    transaction.replace(R.id.frameLayout, new MessagesFragment()).commit();
                    return true;

            }
            return false;
        }
    };


    /**
     * Fills the header with one read each from the users and profile trees. The views do not
     * update if that data changes later.
     */
    private void getUsernameAndPhotoHome(){

        classFirebase.getDbRefUSers().child(classFirebase.getUserID()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A missing username child shows as the text "null".
                String username = String.valueOf(dataSnapshot.child("username").getValue());

                tvUsernameHome.setText(username);


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        classFirebase.getDbrefProfile().child(classFirebase.getUserID()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                final String photo = String.valueOf(dataSnapshot.child(getString(R.string.child_thumbPhotoProfile)).getValue());
                String sex = String.valueOf(dataSnapshot.child(getString(R.string.child_sex)).getValue());

                // The photo is loaded only when it is not "none" and sex is Man or Woman; in any
                // other case the image view keeps its layout image. The placeholder matches the
                // sex.
                if(!photo.equals("none") && sex.equals("Man")){
                    // Tries the offline cache first. On a cache miss, onError retries with the
                    // network allowed.
                    Picasso.get().load(photo).networkPolicy(NetworkPolicy.OFFLINE)
                            .placeholder(R.mipmap.man_defaultphoto)
                            .into(imgProfileHome, new Callback() {

                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(Exception e) {
                                    Picasso.get().load(photo)
                                            .placeholder(R.mipmap.man_defaultphoto)
                                            .into(imgProfileHome);

                                }
                            });

                }else if(!photo.equals("none") && sex.equals("Woman")){
                    // Unlike the Man branch, this first request has no offline policy; onError
                    // repeats the same load once.
                    Picasso.get().load(photo)
                          .placeholder(R.mipmap.woman_defaultphoto)
                            .into(imgProfileHome, new Callback() {

                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(Exception e) {
                                Picasso.get().load(photo)
                                            .placeholder(R.mipmap.woman_defaultphoto)
                                            .into(imgProfileHome);

                                }
                            });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }




    /**
     * Must run before setupToolBar and onClickEvent, which use the views and classFirebase set
     * here.
     */
    private void widgets(){

        classFirebase = new dbClassFirebase();

        imgProfileHome = (ImageView) findViewById(R.id.imgProfileMyHome);
        tvUsernameHome = (TextView) findViewById(R.id.tvUsernameHome);

    }

    /**
     * The profile photo and the username both open the user's own profile.
     */
    private void onClickEvent(){

        imgProfileHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(HomeActivity.this, ProfileActivity.class);
                startActivity(intent);
            }
        });

        tvUsernameHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(HomeActivity.this, ProfileActivity.class);
                startActivity(intent);
            }
        });
    }


    private void setupToolBar(){

        toolbarhome = (Toolbar) findViewById(R.id.toolbarHome);
        setSupportActionBar(toolbarhome);
        // The toolbar shows only the menu items, not the activity title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarhome.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){

                    case R.id.itemNotifications:
                        Intent intent1 = new Intent(HomeActivity.this,NotificationActivity.class);
                        startActivity(intent1);
                        break;
                    case R.id.itemSearchByusername:
                        Intent itemSearchByusername = new Intent(HomeActivity.this,SearchByUsernameActivity.class);
                        startActivity(itemSearchByusername);
                        break;
                    case R.id.itemSettingAccount:
                        Intent itemSettingAccount = new Intent(HomeActivity.this,AccountSettingsActivity.class);
                        startActivity(itemSettingAccount);
                        break;
                    case R.id.itemAboutApp:
                        Intent itemAboutApp = new Intent(HomeActivity.this,AboutAppActivity.class);
                        startActivity(itemAboutApp);
                        break;
                    case R.id.itemLogOut:
                        // The presence and app-state writes go out before signOut, while the user
                        // is still signed in. isLogin is then cleared, so the onPause that follows
                        // when the login screen opens skips its writes.
                        AppState.setAppStateKilled(classFirebase);
                        OnlineUser.setUserOnlineFalse(classFirebase);
                        OnlineUser.setUserOnlineKilledAppTrue(classFirebase);
                        isLogin = false;
                        FirebaseAuth.getInstance().signOut();
                        startActivity();
                        break;

                }
                return false;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // menu_home fills the toolbar menu; saving it before countLNotifi lets that listener reach
        // item 1.
        getMenuInflater().inflate(R.menu.menu_home,menu);
        this.menu = menu;

        countLNotifi();
        return super.onCreateOptionsMenu(menu);
    }

    private void setupCameraLayout(){
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(isLogin){
            OnlineUser.setUserOnlinePause(classFirebase);
            AppState.setAppStatePause(classFirebase);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the online-true write checks for a signed-in user. The app-state write runs
        // either way.
        if(mAuth.getCurrentUser() != null){
        OnlineUser.setUserOnlineTrue(classFirebase);}

        AppState.setAppStateStart(classFirebase);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with countmsgBadge in onStart, so the badge listener is live only while the
        // activity is visible and is not added twice on restart.
        dbRefCountMsg.removeEventListener(countMsgListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers an activity destroyed before onCreateOptionsMenu attached the
        // notification listener.
        if (countNotifiListener != null) dbRefCountNotifi.removeEventListener(countNotifiListener);
    }
}
