/*
 * Shows the signed-in user's own profile: onCreate binds the views, builds the toolbar and the
 * three tabs, wires the click handlers, and then attaches a live listener to the user's profile
 * node. That listener fills in the name, status, counters and both photos each time the node
 * changes. Changing the cover runs as a chain: storage permission, gallery pick, copy and
 * compress, full upload, write of its URL into the profile, then a thumbnail upload whose URL is
 * stored and posted to the user's feed and to every follower's feed. onResume and onPause report
 * presence through the dbClassFirebase instance created in widgets().
 */
package com.dalvevel.gabbychat.MyProfile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Utils.Fonts;
import com.dalvevel.gabbychat.Utils.ViewPagerAdapter;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ProfileActivity extends AppCompatActivity {

    private static final String TAG = "ProfileActivity";
    public static final int GALLERY_PICK = 1;

    private Context mContext;
    private TabLayout tabLay;
    private ViewPager mViewPager;
    private de.hdodenhof.circleimageview.CircleImageView civProfilePhoto;
    private ImageView imgvProfileCover;
    private ImageView imgvBackHome;
    private LinearLayout lyLikes;
    private Button btnUpdateCover,btnEditProfile;
    /**
     * These views are static and are reassigned in widgets() on every onCreate, so other screens
     * reading them reach the views of the most recently created profile screen.
     */
    public static TextView tvNbrFollowing,tvNbrFollowers,tvFollowing,tvFollowers,tvFirstName,tvLastName,tvStatus,tvNbrLikes;
    private Toolbar toolBarProfile;
    private FirebaseAuth mAuth;
    private dbClassFirebase classFirebase;
    FirebaseUser user;
    String userID;
    private Fonts fonts;
    private Intent intentEditProfile;
    private DatabaseReference dbRefProfileUser,dbRefAccountUser,dbPushImagesUser;
    private String firstName,lastName,status,photoProfile,photoCover,thumbPhotoProfile,followers,following,likes;
    private FirebaseAuth.AuthStateListener authStateListener;
    private Uri uri;
    private StorageReference mStorageImage;
    private ProgressBar pbChangeCoverProfile;
    /**
     * The pattern is day, month, year, hour, minute and second joined by dashes, which keeps the
     * resulting storage file names free of slashes and spaces.
     */
    DateFormat dfYears = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");
    /**
     * This is first set when the activity object is built, and onActivityResult sets it again
     * before each cover upload; the thumbnail name is built from the same value.
     */
    String getDateYears = dfYears.format(Calendar.getInstance().getTime());
    private ScrollView scrollView;

    /**
     * GetLastPushPost holds the push key of the newest cover post; sendPost sets it and
     * sendTofollowersMyPost reads it. ageSearchparty holds the age bucket chosen in
     * updateCoverErrorDeletedUser.
     */
    private String GetLastPushPost,ageSearchparty;
    private DatabaseReference dbPost;

    /**
     * onRequestPermissionsResult matches this request code and onActivityResult matches COVER_PIC,
     * so the two must stay different.
     */
    private int MY_PERMISSION_CODE_Exter = 15;
    private int COVER_PIC = 20;

    /**
     * NbFollowers, NbFoolowing and NbLikes receive the raw count strings from every profile
     * snapshot, unformatted, for other screens to read.
     */
    public static String username,NbFollowers,NbFoolowing,NbLikes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before widgets() runs, because findViewById only finds views
        // that already exist.
        setContentView(R.layout.activity_profile);

        mContext = ProfileActivity.this;

        // widgets() comes first because setupToolBar, setupTabsLayout and onClickEvent all use the
        // fields it fills.
        widgets();
        setupToolBar();
        setupTabsLayout();
        onClickEvent();

        // The border colour comes from EditProfileActivity's static fields and is applied only
        // when both of its flags are true.
        if (EditProfileActivity.changecolor && EditProfileActivity.changeBorder) {
            civProfilePhoto.setBorderColor(EditProfileActivity.colorer);
        }

        // The listener is attached last, so its first callback already finds every TextView and
        // image view bound.
        retreiveDataFromFirebase();

    }

    /**
     * Tabs appear in the order the fragments are added: posts, about, then photos.
     */
    private void setupViewPager(ViewPager mViewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new MyPostsFragment(),getString(R.string.posts));
        adapter.addFrag(new AboutFragment(),getString(R.string.about));
        adapter.addFrag(new PhotosFragment(), getString(R.string.photos));

        mViewPager.setAdapter(adapter);
    }

    private void retreiveDataFromFirebase(){

        // The screen needs a signed-in user; its uid keys both the profile and the account
        // database paths.
        user = FirebaseAuth.getInstance().getCurrentUser();
        userID = String.valueOf(user.getUid());

        dbRefProfileUser = FirebaseDatabase.getInstance().getReference().child(getString(R.string.dbName_profileUser)).child(userID);
        // keepSynced keeps a local copy of the node up to date, so later reads and listeners can
        // be served from it while offline.
        dbRefProfileUser.keepSynced(true);
        dbRefAccountUser = FirebaseDatabase.getInstance().getReference().child(getString(R.string.dbName_users)).child(userID);
        dbRefAccountUser.keepSynced(true);

        // A value listener fires once with the current data and again on every change, so edits
        // saved from EditProfileActivity and a new cover URL reappear here without a reload.
        dbRefProfileUser.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // Each child is read with getValue().toString(), so every child listed here must
                // exist in the profile node.
                firstName = dataSnapshot.child("firstName").getValue().toString();
                lastName = dataSnapshot.child("lastName").getValue().toString();
                followers = dataSnapshot.child("followers").getValue().toString();
                following = dataSnapshot.child("following").getValue().toString();
                likes = dataSnapshot.child("likes").getValue().toString();
                status = dataSnapshot.child("status").getValue().toString();
                photoCover = dataSnapshot.child("photoCover").getValue().toString();
                thumbPhotoProfile = dataSnapshot.child("thumbPhotoProfile").getValue().toString();
                photoProfile = dataSnapshot.child("photoProfile").getValue().toString();
                String sex = dataSnapshot.child("sex").getValue().toString();

                tvFirstName.setText(firstName);
                tvLastName.setText(lastName);
                // Counts are stored as whole-number strings and shortened by Xlat; for example
                // "2500" is parsed to 2500 and shown as "2.5k".
                tvNbrFollowing.setText(Xlat(Long.parseLong(following)));
                tvNbrFollowers.setText(Xlat(Long.parseLong(followers)));
                tvNbrLikes.setText(Xlat(Long.parseLong(likes)));
                tvStatus.setText(status);
                // Both photos are reloaded on every profile change; this is how a newly saved
                // cover URL reaches the screen.
                getCoverPhotoProfile(photoCover);
                getImageProfile(sex,photoProfile);

                NbFollowers = followers;
                NbFoolowing = following;
                NbLikes = likes;
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Picks the default placeholder by sex ("Man" or "Woman") and first asks Picasso for the
     * picture from its cache only, retrying with network access on error. When image is "none",
     * the error callback shows the default mipmap instead. Any other sex value matches no branch,
     * and the view keeps whatever it already shows.
     */
    public void getImageProfile(final String sex, final String image){

        if (!image.equals("none") && sex.equals("Man")){
            Picasso.get().load(image).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.man_defaultphoto)
                    .into(civProfilePhoto, new Callback() {
                        @Override
                        public void onSuccess() {

                        }
                        @Override
                        public void onError(Exception e) {

                            // This retry drops NetworkPolicy.OFFLINE, so Picasso may now download
                            // the picture.
                            Picasso.get().load(image).placeholder(R.mipmap.man_defaultphoto).into(civProfilePhoto);

                        }
                    });
        }else if (!image.equals("none") && sex.equals("Woman")){
            Picasso.get().load(image).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.woman_defaultphoto)
                    .into(civProfilePhoto, new Callback() {
                        @Override
                        public void onSuccess() {

                        }
                        @Override
                        public void onError(Exception e) {
                            Picasso.get().load(image).placeholder(R.mipmap.woman_defaultphoto).into(civProfilePhoto);
                        }
                    });
        }
        // This is a separate if, but it cannot overlap the chain above, because those branches
        // need image to differ from "none" and these need it to equal "none".
        if (image.equals("none") && sex.equals("Woman")) {

            Picasso.get().load(image).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.woman_defaultphoto)
                    .into(civProfilePhoto, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            // The fallback loads the resource id itself rather than the "none"
                            // string.
                            Picasso.get().load(R.mipmap.woman_defaultphoto).placeholder(R.mipmap.woman_defaultphoto).into(civProfilePhoto);
                        }
                    });
        }else if (image.equals("none") && sex.equals("Man")){
            Picasso.get().load(image).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.mipmap.man_defaultphoto)
                    .into(civProfilePhoto, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            Picasso.get().load(R.mipmap.man_defaultphoto).placeholder(R.mipmap.man_defaultphoto).into(civProfilePhoto);
                        }
                    });
        }
    }

    /**
     * A cover of "none" leaves imgvProfileCover showing whatever the layout gave it; otherwise
     * loading follows the same cache-first, then network pattern as the profile photo.
     */
    private void getCoverPhotoProfile(final String coverPhoto){
        if (!coverPhoto.equals("none")) {

            Picasso.get().load(coverPhoto).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.hoceima)
                    .into(imgvProfileCover, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            // The retry without the offline policy lets Picasso download the cover
                            // when it is not cached.
                            Picasso.get().load(coverPhoto).placeholder(R.drawable.hoceima).into(imgvProfileCover);
                        }
                    });
        }
    }

    /**
     * Copies the values currently displayed into intentEditProfile, so the caller must create that
     * intent first, as the edit button handler does. The About fields are read from
     * AboutFragment's static TextViews, so that fragment must have created its views.
     * EditProfileActivity has to read the same extra keys, including the spelling "statue".
     */
    private void getWidgetsToEditProfile(){

        firstName = tvFirstName.getText().toString();
        lastName = tvLastName.getText().toString();
        status = tvStatus.getText().toString();

        String liveIn = AboutFragment.tvLiveIn.getText().toString();
        String originIn = AboutFragment.tvOrigin.getText().toString();
        String work = AboutFragment.tvWork.getText().toString();
        String relationShip = AboutFragment.tvRelation.getText().toString();

        intentEditProfile.putExtra("firstName",firstName);
        intentEditProfile.putExtra("lastName",lastName);
        intentEditProfile.putExtra("statue",status);
        intentEditProfile.putExtra("liveIn",liveIn);
        intentEditProfile.putExtra("originIn",originIn);
        intentEditProfile.putExtra("work",work);
        intentEditProfile.putExtra("relationShip",relationShip);

    }

    /**
     * Besides binding views, this creates the dbClassFirebase instance that the lifecycle methods
     * and click handlers share, and the storage root that cover uploads are placed under.
     */
    private void widgets(){
        classFirebase = new dbClassFirebase();
        mStorageImage = FirebaseStorage.getInstance().getReference();

        fonts = new Fonts(getAssets());

        lyLikes = (LinearLayout) findViewById(R.id.lyLikes);
        mViewPager = (ViewPager) findViewById(R.id.container);
        tabLay = (TabLayout) findViewById(R.id.lyTabs);
        toolBarProfile = (Toolbar) findViewById(R.id.toolbarProfile);
        btnEditProfile = (Button) findViewById(R.id.btnEditProfile);
        btnEditProfile.setTypeface(fonts.getTypefaceRegular());
        btnUpdateCover = (Button)findViewById(R.id.btnUpdateCover);
        btnUpdateCover.setTypeface(fonts.getTypefaceRegular());
        imgvProfileCover = (ImageView)findViewById(R.id.imgCovertProfile);
        civProfilePhoto = (CircleImageView)findViewById(R.id.civProfilePhoto);
        imgvBackHome = (ImageView)findViewById(R.id.imgvBackHome);
        tvFollowing = findViewById(R.id.tvFollowing);
        tvFollowers = findViewById(R.id.tvFollowers);
        tvNbrFollowing = findViewById(R.id.tvNbrFollowing);
        tvNbrFollowers = findViewById(R.id.tvNbrFollowers);
        tvFirstName = findViewById(R.id.tvFirstName);
        tvLastName = findViewById(R.id.tvLastName);
        tvStatus = findViewById(R.id.tvStatue);
        tvNbrLikes = findViewById(R.id.tvNbrLikes);
        scrollView = findViewById(R.id.scrVMyProfile);
        pbChangeCoverProfile = findViewById(R.id.pbChangeCoverProfile);

    }

    /**
     * onResume and onPause form a pair: this marks the user online and the app started, and
     * onPause records the pause through the same classFirebase.
     */
    @Override
    protected void onResume() {
        super.onResume();
        OnlineUser.setUserOnlineTrue(classFirebase);
        AppState.setAppStateStart(classFirebase);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posting the scroll runs it after the pending layout pass, so it works on measured
        // content; all three calls move the view to its top.
        scrollView.post(new Runnable() {
            @Override
            public void run() {

                scrollView.scrollTo(0,0);
                scrollView.pageScroll(View.FOCUS_UP);
                scrollView.smoothScrollTo(0,0);

            }
        });

        // These keepSynced calls act on references taken from classFirebase, separate from the two
        // per-user references set up in retreiveDataFromFirebase.
        classFirebase.getDbrefProfile().keepSynced(true);
        classFirebase.getDbRefUSers().keepSynced(true);

    }

    /**
     * Back simply closes this screen, the same as the back-home image.
     */
    @Override
    public void onBackPressed() {

        finish();

    }

    private void onClickEvent(){

        civProfilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The photo URL is read once from the database rather than from the photoProfile
                // field. String.valueOf turns a missing child into the text "null", which is then
                // passed as "urlphoto".
                classFirebase.getDbrefProfile().child(classFirebase.getUserID()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        String bimputPhotoProfile = String.valueOf(dataSnapshot.child("photoProfile").getValue());
                        Intent intent = new Intent(ProfileActivity.this,GrandPhotoProfileActivity.class);
                        intent.putExtra("urlphoto",bimputPhotoProfile);
                        startActivity(intent);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

            }
        });

        imgvBackHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        btnEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new intent is made on each click so that extras from an earlier click do not
                // carry over.
                intentEditProfile = new Intent(ProfileActivity.this,EditProfileActivity.class);
                getWidgetsToEditProfile();
                startActivity(intentEditProfile);

            }
        });

        btnUpdateCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The gallery opens only after the storage permission is granted, either here or
                // later in onRequestPermissionsResult.
                readExterStoragePermission();

            }
        });

        // The likes count and the lyLikes container both open LikesActivity; the following and
        // followers labels below are paired with their counts in the same way.
        tvNbrLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intentLayoutLikes = new Intent(ProfileActivity.this,LikesActivity.class);
                startActivity(intentLayoutLikes);

            }
        });

        lyLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intentLayoutLikes = new Intent(ProfileActivity.this,LikesActivity.class);
                startActivity(intentLayoutLikes);

            }
        });

        tvFollowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intentFollowing = new Intent(ProfileActivity.this,FollowingActivity.class);
                startActivity(intentFollowing);

            }
        });

        tvNbrFollowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intentFollowing = new Intent(ProfileActivity.this,FollowingActivity.class);
                startActivity(intentFollowing);

            }
        });

        tvNbrFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intentFollowers = new Intent(ProfileActivity.this,FollowersActivity.class);
                startActivity(intentFollowers);

            }
        });

        tvFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intentFollowers = new Intent(ProfileActivity.this,FollowersActivity.class);
                startActivity(intentFollowers);

            }
        });

    }

    /**
     * push() creates a new unique key under the user's own post node, and that key is kept in
     * GetLastPushPost. Each child is set in its own setValue call, so each is a separate write.
     */
    private void sendPost(final String coverUrl){

        dbPost = classFirebase.getDbrefPost().child(classFirebase.getUserID()).push();
        GetLastPushPost = String.valueOf(dbPost.getKey());

        dbPost.child("userID").setValue(userID);
        dbPost.child("textPost").setValue("");
        dbPost.child("postImage").setValue(coverUrl);
        // ServerValue.TIMESTAMP is replaced by the server's time when the write is applied, so
        // post times do not depend on the device clock.
        dbPost.child("time_post_ago").setValue(ServerValue.TIMESTAMP);
        dbPost.child("like").setValue("false");
        // "update_cover" marks this post as coming from a cover change; "like" is stored as the
        // string "false", not as a boolean.
        dbPost.child("typelocationPost").setValue("update_cover");

        Toast.makeText(this,R.string.send_post_seccess, Toast.LENGTH_SHORT).show();

    }

    /**
     * Reads the followers node once and copies the post into each follower's feed under the same
     * key that sendPost created, so one post has one key in every feed. With no followers the loop
     * writes nothing.
     */
    private void sendTofollowersMyPost(final String uriDownload){

        classFirebase.getDbrefFollowers().child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()){

                    final String userIDd = String.valueOf(postSnapshot.getKey());

                    // The follower copy is written under a path built here from the literal
                    // "post", not through classFirebase.getDbrefPost().
                    DatabaseReference dnRef = FirebaseDatabase.getInstance().getReference().child("post").child(userIDd).child(GetLastPushPost);

                    dnRef.child("userID").setValue(userID);
                    dnRef.child("textPost").setValue("");
                    dnRef.child("postImage").setValue(uriDownload);
                    dnRef.child("time_post_ago").setValue(ServerValue.TIMESTAMP);
                    dnRef.child("like").setValue("false");
                    dnRef.child("typelocationPost").setValue("update_cover");

                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    private void readExterStoragePermission(){

        // When the permission is missing, the request is made and this method returns; the chooser
        // then opens only from onRequestPermissionsResult if the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},MY_PERMISSION_CODE_Exter);

        }else {

            Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(galleryIntent,getString(R.string.select_gallery)),COVER_PIC);

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults can be empty when the request is interrupted, so its length is checked
        // before reading the first entry; a denial opens nothing.
        if (requestCode == MY_PERMISSION_CODE_Exter && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(galleryIntent,getString(R.string.select_gallery)),COVER_PIC);

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or any other request code leaves the profile unchanged.
        if (requestCode == COVER_PIC && resultCode==RESULT_OK) {

            // The progress bar stays visible until the thumbnail URL is saved in
            // sendImageThumbToFirebaseAndGetIt, or until reading the picture fails just below.
            pbChangeCoverProfile.setVisibility(View.VISIBLE);

            uri = data.getData();

            // A gallery hands over a content: URI, whose path is no file, so the picture is first
            // copied into a file of the app's cache; that file is compressed and uploaded.
            File coverFile = new File(getCacheDir(), "cover_" + System.currentTimeMillis() + ".jpg");

            Bitmap thump_bitmap = null;
            try {
                // Try-with-resources closes both streams before Compressor opens the file, so the
                // copy is complete when it is read.
                try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(coverFile)) {
                    // The loop copies 8 KB at a time and ends when read returns -1 at end of
                    // stream.
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                // Compressor scales the picture to fit within 160 by 160 pixels at quality 75 and
                // returns a Bitmap, which becomes the thumbnail.
                thump_bitmap = new Compressor(this).setMaxWidth(160).setMaxHeight(160).setQuality(75).compressToBitmap(coverFile);
            } catch (Exception e) {
                e.printStackTrace();
                // A picture that cannot be read or compressed changes nothing.
                pbChangeCoverProfile.setVisibility(View.INVISIBLE);
                return;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The bitmap is encoded again as JPEG at quality 100 into memory, because putBytes in
            // sendImageThumbToFirebaseAndGetIt takes a byte array.
            thump_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            final byte[] thumb_byte = baos.toByteArray();

            // The file name comes from getDateYears, taken when the picture comes back, so each
            // cover change gets its own name.
            getDateYears = dfYears.format(Calendar.getInstance().getTime());
            // The full picture goes to thumb_all_images_user/<uid>/<date>.jpg, and the thumbnail
            // later goes to the same folder with a "thumb_" prefix.
            final StorageReference coverPath =  mStorageImage.child("thumb_all_images_user").child(userID).child(getDateYears+".jpg");
            // The picked picture is uploaded first. Its download URL becomes photoCover, and
            // only after that database write succeeds is the compressed thumbnail uploaded, under
            // its own name beside it.
            coverPath.putFile(Uri.fromFile(new File(coverFile.getAbsolutePath()))).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    // Rethrowing the upload's exception makes the chained task fail, so onComplete
                    // below sees it as unsuccessful instead of asking for a URL.
                    if (!task.isSuccessful()){

                        throw task.getException();

                    }
                    return coverPath.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {

                    // A failure at any step ends the chain here silently: no database write, no
                    // thumbnail and no posts.
                    if (task.isSuccessful()){

                        Uri coverResult = task.getResult();

                        if (coverResult != null){

                            String sageResult = coverResult.toString();
                            // updateChildren changes only the key named by
                            // R.string.child_photoCover and leaves the other profile fields alone;
                            // the live listener then fires and reloads the cover.
                            Map updateHashMap = new HashMap();
                            updateHashMap.put(getString(R.string.child_photoCover),sageResult);

                            dbRefProfileUser.updateChildren(updateHashMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()){

                                        Toast.makeText(getApplicationContext(),R.string.toast_image_change_succ_profile,Toast.LENGTH_SHORT).show();

                                        // The search-index write and the thumbnail upload are
                                        // started together, and neither waits for the other.
                                        updateCoverErrorDeletedUser();
                                        // The thumbnail name reads getDateYears again, so it
                                        // matches the full picture's name only while no other
                                        // cover pick has reset that field.
                                        sendImageThumbToFirebaseAndGetIt(mStorageImage.child("thumb_all_images_user").child(userID).child("thumb_"+getDateYears+".jpg"),thumb_byte);

                                    }
                                }
                            });

                        }
                    }

                }
            });

        }
    }

    /**
     * Uses the same upload-then-get-URL chain as the cover. On success the thumbnail URL is pushed
     * under the account node's images child, and then the cover post is created.
     */
    private void sendImageThumbToFirebaseAndGetIt(StorageReference thumb_filepath,byte[] thumb_byte){

        thumb_filepath.putBytes(thumb_byte).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {

                if (!task.isSuccessful()){

                    throw task.getException();

                }

                return thumb_filepath.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {

                if (task.isSuccessful()){

                    Uri resultUri = task.getResult();

                    if (resultUri != null){

                        String thumb_downloadUri = resultUri.toString();

                        // push() gives every stored image its own key, so earlier entries are kept
                        // rather than overwritten.
                        dbPushImagesUser = dbRefAccountUser.child("images").push();

                        dbPushImagesUser.child("thumb_picture").setValue(String.valueOf(thumb_downloadUri));

                        pbChangeCoverProfile.setVisibility(View.INVISIBLE);
                        // photoCover here is whatever the profile listener last stored, normally
                        // the URL written a moment earlier.
                        getCoverPhotoProfile(photoCover);
                        // sendPost must run before sendTofollowersMyPost, because it sets
                        // GetLastPushPost, the key every follower copy is written under.
                        // The posts show the thumbnail, the picture the Photos grid finds them by.
                        sendPost(thumb_downloadUri);
                        sendTofollowersMyPost(thumb_downloadUri);

                    }

                }

            }
        });

    }

    private void setupTabsLayout() {

        // setupWithViewPager runs before the adapter exists; TabLayout follows adapter changes on
        // the pager and builds the tabs once setupViewPager sets the adapter.
        tabLay.setupWithViewPager(mViewPager);
        setupViewPager(mViewPager);

    }

    private void setupToolBar(){

        setSupportActionBar(toolBarProfile);
        // The title is hidden so the toolbar shows only the layout's own views and the menu from
        // onCreateOptionsMenu.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Only the security and blocked-users items are handled; any other item id falls through
        // and nothing happens.
        toolBarProfile.setOnMenuItemClickListener(new androidx.appcompat.widget.Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                switch (menuItem.getItemId()){

                    case R.id.itemSecurityProfile:

                        Intent securityProfileIntent = new Intent(ProfileActivity.this,SecurityProfileActivity.class);
                        startActivity(securityProfileIntent);

                        break;

                    case R.id.itemBlockedUsers:

                        Intent blockedUsersIntent = new Intent(ProfileActivity.this,BlockedUsersActivity.class);
                        startActivity(blockedUsersIntent);

                        break;

                }

                return false;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // menu_profile supplies the items whose ids the toolbar listener in setupToolBar switches
        // on.
        getMenuInflater().inflate(R.menu.menu_profile,menu);

        return super.onCreateOptionsMenu(menu);
    }

    // Re-adds the user to the search index under city, sex and age range
    private void updateCoverErrorDeletedUser(){

        // A single read is enough here, since the profile values are only needed once to build the
        // index path.
        dbRefProfileUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                String liveIn = String.valueOf(dataSnapshot.child("liveIn").getValue());
                String sexSearchparty = String.valueOf(dataSnapshot.child("sex").getValue());
                String ageAccount = String.valueOf(dataSnapshot.child("age").getValue());

                // "City-Country" counts as no city set, so nothing is written to the index.
                if (liveIn.equals("City-Country")){

                }else {

                    // Only the first space-separated token is parsed; for example, a value
                    // starting "27 " gives 27, which falls in the "26-35" bucket.
                    String[] splitAge = ageAccount.split(" ");
                    String age = splitAge[0];

                    // An age under 18 matches no bucket, so ageSearchparty keeps whatever value it
                    // had before.
                    if (Integer.parseInt(age) >= 18 && Integer.parseInt(age) <= 25) {
                        ageSearchparty = "18-25";
                    } else if (Integer.parseInt(age) >= 26 && Integer.parseInt(age) <= 35) {
                        ageSearchparty = "26-35";
                    } else if (Integer.parseInt(age) >= 36 && Integer.parseInt(age) <= 45) {
                        ageSearchparty = "36-45";
                    } else if (Integer.parseInt(age) >= 46) {
                        ageSearchparty = "+46";
                    }

                    // The entry sits at search/<city>/<sex>/<age bucket>/<uid> and holds the uid
                    // again as its userID child.
                    FirebaseDatabase.getInstance().getReference().child("search").child(liveIn).child(sexSearchparty).child(ageSearchparty).child(userID).child("userID").setValue(userID);

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The app state is paused before the online flag, the reverse of the order used in
        // onResume.
        AppState.setAppStatePause(classFirebase);
        OnlineUser.setUserOnlinePause(classFirebase);

    }
    /**
     * Each constant is a thousand times the last; QUIN is 10^18, which still fits in a long, whose
     * largest value is about 9.2 × 10^18.
     */
    static final long THOU = 1000L,
            MILL = THOU * 1000,
            BILL = MILL * 1000,
            TRIL = BILL * 1000,
            QUAD = TRIL * 1000,
            QUIN = QUAD * 1000;

    /**
     * Returns the count in units of t with at most one decimal, truncated rather than rounded.
     */
    private static String makeDecimal(long n, long t, String suffix) {
        // Dividing by t / 10 keeps one extra digit; for example, 1,990 with t = 1000 becomes 19.
        n /= (t / 10);
        // A decimal is shown only when that digit is nonzero and the whole part is a single digit:
        // 19 gives "1.9k", 20 gives "2k", and 12,345 gives 123, which prints as "12k".
        if (n % 10 != 0 && n / 10 < 10) {
            return String.format("%d.%d%s", n / 10, n % 10, suffix);
        }
        return String.format("%d%s", n / 10, suffix);
    }

    // Short form of a count, e.g. 1500 -> "1.5k"
    private static String Xlat(long n) {
        // Values below 1000, including negative ones, are printed as they are; every larger value
        // gets the suffix for its range, and values of 10^18 and above use "u".
        return n < THOU ? Long.toString(n)
                : n < MILL ? makeDecimal(n, THOU, "k")
                : n < BILL ? makeDecimal(n, MILL, "m")
                : n < TRIL ? makeDecimal(n, BILL, "b")
                : n < QUAD ? makeDecimal(n, TRIL, "t")
                : n < QUIN ? makeDecimal(n, QUAD, "q")
                : makeDecimal(n, QUIN, "u");
    }

}
