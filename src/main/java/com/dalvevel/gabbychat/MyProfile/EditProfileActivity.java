/*
 * Shows the profile texts handed in through the Intent and lets the user change them and pick a
 * border colour for the profile photo. On save it writes the texts to the profile node and closes.
 * The border choice lives in static fields that ProfileActivity reads, not in the database. Saving
 * first reads the stored profile for the old city, sex and age, then updates the texts. When a
 * real city is given, it also rewrites the user's search and match entries with the number and
 * username read from users/<me>. The screen closes without waiting for any of these writes.
 */
package com.dalvevel.gabbychat.MyProfile;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits the profile texts that ProfileActivity passes in and saves them to profile_user/<me>.
 * Once the user lives somewhere ("liveIn" is no longer "City-Country"), the user is also put in
 * the indexes that SearchFragment and MatchFragment list.
 */
public class EditProfileActivity extends AppCompatActivity {

    /**
     * ProfileActivity colours the border of the profile photo with colorer when a colour was
     * picked (changecolor) and the border is switched on (changeBorder).
     */
    public static boolean changecolor, changeBorder;
    /**
     * The border colour, set only on save and only when a colour was picked. Being static, it
     * lasts as long as the process and is not stored anywhere.
     */
    static int colorer;

    private EditText edtFirstName, edtLastName, edtStatus, edtLiveIn, edtOriginIn, edtWork, edtRelationship;
    private CheckBox cbBorderPhoto;
    private Button btnBorderBlue, btnBorderGreen, btnBorderRed, btnSaveProfile;
    private ImageView imgvBackEditProfile;
    private dbClassFirebase classFirebase;
    private String userID;
    /**
     * colorPicked and pickedColor hold the choice until save, so leaving with the back arrow
     * discards a picked colour.
     */
    private boolean colorPicked;
    private int pickedColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        widgets();
        onClickEvent();
    }

    private void widgets() {
        classFirebase = new dbClassFirebase();
        userID = classFirebase.getUserID();
        edtFirstName = findViewById(R.id.edtFirstNameEdit);
        edtLastName = findViewById(R.id.edtLastNameEdit);
        edtStatus = findViewById(R.id.edtStatusEdit);
        edtLiveIn = findViewById(R.id.edtLiveInEdit);
        edtOriginIn = findViewById(R.id.edtOriginInEdit);
        edtWork = findViewById(R.id.edtWorkEdit);
        edtRelationship = findViewById(R.id.edtRelationshipEdit);
        cbBorderPhoto = findViewById(R.id.cbBorderPhoto);
        btnBorderBlue = findViewById(R.id.btnBorderBlue);
        btnBorderGreen = findViewById(R.id.btnBorderGreen);
        btnBorderRed = findViewById(R.id.btnBorderRed);
        btnSaveProfile = findViewById(R.id.btnSaveProfile);
        imgvBackEditProfile = findViewById(R.id.imgvBackEditProfile);

        edtFirstName.setText(getIntent().getStringExtra("firstName"));
        edtLastName.setText(getIntent().getStringExtra("lastName"));
        // The Intent extra key is "statue", and it must match what the caller puts; the saved
        // field is "status".
        edtStatus.setText(getIntent().getStringExtra("statue"));
        edtLiveIn.setText(getIntent().getStringExtra("liveIn"));
        edtOriginIn.setText(getIntent().getStringExtra("originIn"));
        edtWork.setText(getIntent().getStringExtra("work"));
        edtRelationship.setText(getIntent().getStringExtra("relationShip"));
        // The checkbox starts from the static flag, not from the database, so it shows the last
        // choice saved in this process.
        cbBorderPhoto.setChecked(changeBorder);
    }

    private void onClickEvent() {
        imgvBackEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnBorderBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor("#1E88E5");
            }
        });
        btnBorderGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor("#43A047");
            }
        });
        btnBorderRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor("#E53935");
            }
        });
        btnSaveProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
    }

    /**
     * Picking any colour also ticks the border box, because ProfileActivity colours the border
     * only when the border is switched on. For "#43A047", parseColor gives the opaque int
     * 0xFF43A047.
     */
    private void pickColor(String color) {
        colorPicked = true;
        pickedColor = Color.parseColor(color);
        cbBorderPhoto.setChecked(true);
    }

    private void saveProfile() {
        final String liveIn = edtLiveIn.getText().toString();
        final Map<String, Object> profile = new HashMap<>();
        profile.put("firstName", edtFirstName.getText().toString());
        profile.put("lastName", edtLastName.getText().toString());
        profile.put("status", edtStatus.getText().toString());
        profile.put("liveIn", liveIn);
        profile.put("originIn", edtOriginIn.getText().toString());
        profile.put("work", edtWork.getText().toString());
        profile.put("relationship", edtRelationship.getText().toString());

        // The border flag follows the box even when no colour was picked. colorer keeps its last
        // value when no new colour was chosen.
        changeBorder = cbBorderPhoto.isChecked();
        if (colorPicked) {
            changecolor = true;
            colorer = pickedColor;
        }

        // The stored liveIn is read before it is overwritten, so a move leaves the old city's index.
        final DatabaseReference dbMyProfile = classFirebase.getDbrefProfile().child(userID);
        dbMyProfile.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Read before updateChildren starts, so oldLiveIn is the city stored before this
                // save; a missing city comes back as the text "null".
                String oldLiveIn = String.valueOf(dataSnapshot.child("liveIn").getValue());
                String sex = String.valueOf(dataSnapshot.child("sex").getValue());
                String age = String.valueOf(dataSnapshot.child("age").getValue());

                // updateChildren writes only the seven keys in the map, so other profile children
                // such as sex, age and the photo stay as they are.
                dbMyProfile.updateChildren(profile).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // The application context stays valid after finish(), so this toast
                            // can still show when the write completes after the screen has closed.
                            Toast.makeText(getApplicationContext(), R.string.toast_profile_saved, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // An empty field or the placeholder "City-Country" means no city, and then neither
                // index is touched; the check uses the new text, not the stored one.
                if (!liveIn.isEmpty() && !liveIn.equals("City-Country")) {
                    addToSearchAndMatch(oldLiveIn, liveIn, sex, ageBracket(age));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // Runs right after the read is started, so the screen is gone before the profile and index
        // writes happen.
        finish();
    }

    /**
     * search/<liveIn>/<sex>/<bracket>/<me> holds userID and number, match/<sex>/<bracket>/<me>
     * holds number and username; both lists order by number, copied from users/<me>.
     */
    private void addToSearchAndMatch(final String oldLiveIn, final String liveIn, final String sex, final String bracket) {
        classFirebase.getDbRefUSers().child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // number is kept as the raw stored object, so it is written into both indexes with
                // the same type it has under users.
                Object number = dataSnapshot.child("number").getValue();
                String username = String.valueOf(dataSnapshot.child("username").getValue());

                DatabaseReference dbSearch = classFirebase.getDbref().child("search");
                // For example, moving from "Rome-Italy" to "Oslo-Norway" deletes
                // search/Rome-Italy/<sex>/<bracket>/<me> before the Oslo entry is written. Saving
                // the same city again deletes nothing and rewrites the same entry.
                if (!oldLiveIn.isEmpty() && !oldLiveIn.equals(liveIn)) {
                    dbSearch.child(oldLiveIn).child(sex).child(bracket).child(userID).removeValue();
                }
                dbSearch.child(liveIn).child(sex).child(bracket).child(userID).child("userID").setValue(userID);
                dbSearch.child(liveIn).child(sex).child(bracket).child(userID).child("number").setValue(number);

                // match has no city level, so this entry is overwritten in place on each save.
                DatabaseReference dbMatch = classFirebase.getDbref().child("match").child(sex).child(bracket).child(userID);
                dbMatch.child("number").setValue(number);
                dbMatch.child("username").setValue(username);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    // The age brackets of MatchFragment and SearchFragment; the age text starts with the years.
    private static String ageBracket(String age) {
        // Only the text before the first space is parsed, so "30 years" gives 30 and the bracket
        // "26-35". An age of 17 gives "13-18", 18 gives "18-25", and 46 or more gives "+46".
        int years = Integer.parseInt(age.split(" ")[0]);
        if (years < 18) {
            return "13-18";
        } else if (years <= 25) {
            return "18-25";
        } else if (years <= 35) {
            return "26-35";
        } else if (years <= 45) {
            return "36-45";
        }
        return "+46";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same presence calls as the other screens, made on every resume and every pause.
        OnlineUser.setUserOnlineTrue(classFirebase);
        AppState.setAppStateStart(classFirebase);
    }

    @Override
    protected void onPause() {
        super.onPause();
        OnlineUser.setUserOnlinePause(classFirebase);
        AppState.setAppStatePause(classFirebase);
    }
}
