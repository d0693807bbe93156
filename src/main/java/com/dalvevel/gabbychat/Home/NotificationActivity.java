/*
 * Shows four notification tabs (follow requests, likes, profile visitors, incoming calls) in a
 * ViewPager linked to a TabLayout, and closes on Back or on the back icon. onStart resets the
 * user's "count" value to 0 and keeps the users, profile and likes nodes synced. onPause and
 * onResume pass the shared dbClassFirebase to the OnlineUser and AppState helpers to update the
 * user's presence.
 */
package com.dalvevel.gabbychat.Home;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Utils.ViewPagerAdapter;
import com.google.android.material.tabs.TabLayout;

public class NotificationActivity extends AppCompatActivity {

    private ImageView imgvBackNotifi;

    private ViewPager mViewPager;

    private TabLayout tabLay;

    /**
     * Created in widgets() during onCreate, which runs before onStart, onResume and onPause use
     * it.
     */
    private dbClassFirebase classFirebase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        widgets();
        setupTabsLayout();
        onClick();
    }

    private void widgets(){
        imgvBackNotifi = findViewById(R.id.imgvBackNotifi);
        classFirebase = new dbClassFirebase();

        mViewPager =  findViewById(R.id.containerNotification);
        tabLay =  findViewById(R.id.lyTabsNotification);
    }

    private void setupTabsLayout() {

        // The TabLayout is linked before the adapter is set; it watches the pager for adapter
        // changes and builds its tabs once the adapter arrives.
        tabLay.setupWithViewPager(mViewPager);
        setupViewPager(mViewPager);

    }

    private void setupViewPager(ViewPager viewPager) {
        // Tabs appear in the order the fragments are added.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new FollowRequestFragment(), getString(R.string.follow_reqs));
        adapter.addFrag(new LikesNotiFragment(), getString(R.string.likes));
        adapter.addFrag(new VisitedProfileFragment(), getString(R.string.visitors_notifi));
        adapter.addFrag(new IncomingCallFragment(), getString(R.string.incoming_call));

        viewPager.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // Closes the activity directly instead of calling the default Back handling.
        finish();
    }

    private void onClick(){

        imgvBackNotifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Mirrors onResume: the online and app-state flags are set on every pause and resume, so
        // they track each time the screen comes to the front or goes away.
        OnlineUser.setUserOnlinePause(classFirebase);
        AppState.setAppStatePause(classFirebase);

    }

    @Override
    protected void onResume() {
        super.onResume();

        OnlineUser.setUserOnlineTrue(classFirebase);
        AppState.setAppStateStart(classFirebase);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sets this screen's counter, "count", to 0; the messages list resets "countmsg" instead.
        classFirebase.dbrefCountRef().child(classFirebase.getUserID()).child("count").setValue(0);

        classFirebase.getDbRefUSers().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);
        classFirebase.getDbrefLikes().keepSynced(true);

    }
}
