/*
 * Edits the signed-in user's phone number and opens the password screen. onCreate fills the
 * country picker and number field from the numberPhone intent extra. onStart binds
 * dbRefAccountUser to the current user's users/<uid> node, and the save button writes the combined
 * "+code number" string to its numberPhone child. onResume and onPause report online and app state
 * through classFirebase, which widgets creates before either runs.
 */
package com.dalvevel.gabbychat.MyAccountSettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.hbb20.CountryCodePicker;

public class EditAccountSettingsActivity extends AppCompatActivity {
    private ImageView imgvBackEditAccount, imgvSaveEditAccount;
    private EditText edtNumberPhone;
    private FirebaseUser user;
    DatabaseReference dbRefAccountUser;
    private DatabaseReference dbRefUSers;
    private String userID;
    private CountryCodePicker ccp;
    private String isNotMatch = "true";
    private dbClassFirebase classFirebase;
    private ProgressBar pbEditAccount;
    TextView tvChangePassEditAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_account_settings);

        widgets();
        onClickEvent();
        // Needs a numberPhone extra in the launching intent; without one, indexOf on null throws
        // and the activity crashes.
        setWidgetsFromAccount();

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
        // Assumes a signed-in user; getUid on a null user throws a NullPointerException.
        user = FirebaseAuth.getInstance().getCurrentUser();
        userID = user.getUid();
        // Built in onStart, which always runs before any click can reach the save listener that
        // writes through this reference.
        dbRefAccountUser = FirebaseDatabase.getInstance()
                .getReference()
                .child(getString(R.string.dbName_users))
                .child(userID);
        // Keeps local copies of the helper's users and profile references in sync while this
        // screen is open.
        classFirebase.getDbRefUSers().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        OnlineUser.setUserOnlinePause(classFirebase);
        AppState.setAppStatePause(classFirebase);
    }

    private void widgets(){
        classFirebase = new dbClassFirebase();
        imgvBackEditAccount = findViewById(R.id.imgvBackEditAccount);
        imgvSaveEditAccount = findViewById(R.id.imgvSaveEditAccount);
        ccp = findViewById(R.id.ccp);
        edtNumberPhone = findViewById(R.id.edtNumberEditAcount);
        tvChangePassEditAccount = findViewById(R.id.tvChangePassEditAccount);
        pbEditAccount = findViewById(R.id.pbEditAccountSetting);
    }

    private void onClickEvent(){
        imgvBackEditAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imgvSaveEditAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = edtNumberPhone.getText().toString();
                // For example, code 33 and "612345678" give "+33 612345678", the form
                // setWidgetsFromAccount parses back.
                String numberPhone = ccp.getSelectedCountryCodeWithPlus() + " " + phone;
                dbRefAccountUser.child("numberPhone").setValue(numberPhone).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Only a successful write hides the progress bar and closes the screen; a
                        // failed write leaves the screen open with no message.
                        if (task.isSuccessful()){
                            pbEditAccount.setVisibility(View.INVISIBLE);
                            finish();
                        }
                    }
                });

            }
        });
        tvChangePassEditAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditAccountSettingsActivity.this, ChangePassActivity.class);
                startActivity(intent);
                // Finishing here means Back from the password screen does not return to this one.
                finish();

            }
        });
    }

    private void setWidgetsFromAccount(){
        String numberPhone = getIntent().getStringExtra("numberPhone");
        String username = getIntent().getStringExtra("username");
        // The space separates code from number; with none, indexOf gives -1 and the whole string
        // becomes the number.
        int space = numberPhone.indexOf(' ');
        // substring(1, space) drops the leading '+', so "+33 612345678" yields "33" and selects
        // country code 33.
        if (space > 0) ccp.setCountryForPhoneCode(Integer.parseInt(numberPhone.substring(1, space)));
        edtNumberPhone.setText(numberPhone.substring(space + 1));
    }
}
