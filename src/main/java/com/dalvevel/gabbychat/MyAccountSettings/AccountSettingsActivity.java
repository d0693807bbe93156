/*
 * Shows the signed-in user's account details and leads on to a screen for editing them. onCreate
 * finds the views, wires the click handlers, sets up the toolbar and then starts a live read of
 * the user's record under the users node, keyed by the auth UID, which refills the username,
 * email, ID and phone fields each time the record changes. The ID stays behind a barcode image
 * until the user re-enters their password and the sign-in service accepts it. The lifecycle
 * methods report online and app state through OnlineUser and AppState, using the dbClassFirebase
 * that widget creates.
 */
package com.dalvevel.gabbychat.MyAccountSettings;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Utils.DialogUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class AccountSettingsActivity extends AppCompatActivity {

    private Toolbar toolBarAccountSettings;
    private Button btnEditAccountSettings;
    private ImageView imgvBackAccount;
    private TextView tvUsername, tvEmail, tvNumberPhone;
    private EditText tvIDbitLike, edtCheckPassword;
    private Intent intentEditAccount;
    private DatabaseReference dbRef;
    private ImageView imgvCodeBareID, imgvCyrclegetInfoID;
    private TextView tvTextId;
    /**
     * Tracks whether the ID explanation text is showing, so each tap on the info icon flips it
     * between visible and gone.
     */
    private boolean isOpenInfoId = false;
    private Button btnCheckpassword;
    /**
     * Rebuilt on every tap of the barcode image, so this view and the two dialog fields below
     * always point at the newest dialog.
     */
    private View mViewInflate;
    private dbClassFirebase classFirebase;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        // widget must run first, because the click handlers, the toolbar setup and the database
        // callback all use the views and the dbClassFirebase it assigns.
        widget();
        onClickEvent();
        setupToolBar();
        retreiveDataFromFirebase();
    }

    private void widget(){
        classFirebase = new dbClassFirebase();
        toolBarAccountSettings = findViewById(R.id.toolbarAccountSettings);
        btnEditAccountSettings = findViewById(R.id.btnEditAccountSettings);
        imgvBackAccount = findViewById(R.id.imgvBackAccount);
        tvEmail = findViewById(R.id.tvEmailAccountSetting);
        tvIDbitLike = findViewById(R.id.tvIdBitLike);
        tvNumberPhone = findViewById(R.id.tvNumberPhoneAccountSetting);
        tvUsername = findViewById(R.id.tvUsernameAccountSetting);
        imgvCodeBareID = findViewById(R.id.imgvCodeBareID);
        imgvCyrclegetInfoID = findViewById(R.id.imgvCyrclegetInfoID);
        tvTextId = findViewById(R.id.tvTextId);
    }

    /**
     * Copies the phone number and username as currently shown, so if the database read has not yet
     * delivered, both extras are empty strings. intentEditAccount must already exist; the edit
     * button creates it just before calling this.
     */
    private void setWidgetsToEditAccount(){
        String numberPhone = tvNumberPhone.getText().toString();
        String username = tvUsername.getText().toString();
        intentEditAccount.putExtra("numberPhone", numberPhone);
        intentEditAccount.putExtra("username", username);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate, so classFirebase is already assigned here and in onStart and
        // onPause.
        OnlineUser.setUserOnlineTrue(classFirebase);
        AppState.setAppStateStart(classFirebase);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Asks the database client to keep its local copies of the users and profile locations
        // synced.
        classFirebase.getDbRefUSers().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);
    }

    private void onClickEvent() {

        imgvCyrclegetInfoID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isOpenInfoId) {
                    tvTextId.setVisibility(View.VISIBLE);
                    isOpenInfoId = true;
                } else {
                    tvTextId.setVisibility(View.GONE);
                    isOpenInfoId = false;
                }
            }
        });

        imgvCodeBareID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh dialog layout is inflated on each tap, and the password field and check
                // button are looked up in that copy.
                mViewInflate = getLayoutInflater().inflate(R.layout.custom_dialog_get_userid, null);
                edtCheckPassword = mViewInflate.findViewById(R.id.edtCheckPassword);
                btnCheckpassword = mViewInflate.findViewById(R.id.btnCheckpassword);
                AlertDialog.Builder alert = DialogUtils.CustomAlertDialog(mViewInflate, AccountSettingsActivity.this);
                final AlertDialog alertDialog = alert.create();
                // A transparent window background means only the custom layout's own drawing
                // shows.
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                alertDialog.setCancelable(true);
                alertDialog.show();
                btnCheckpassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The typed password is checked by the sign-in service (the database keeps
                        // none); an empty one is refused here, as a credential takes no empty password.
                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        String typed = edtCheckPassword.getText().toString();
                        if (typed.isEmpty()) {
                            Toast.makeText(AccountSettingsActivity.this, R.string.pass_iinco_getuseid, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Reauthenticates with the account's own email and the typed password; the
                        // ID is revealed only when this succeeds.
                        user.reauthenticate(EmailAuthProvider.getCredential(user.getEmail(), typed)).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    // On success the dialog closes and the barcode image is
                                    // swapped for the field holding the user ID; on failure the
                                    // dialog stays open and shows the same message used for an
                                    // empty password.
                                    alertDialog.dismiss();
                                    imgvCodeBareID.setVisibility(View.GONE);
                                    tvIDbitLike.setVisibility(View.VISIBLE);
                                } else {
                                    Toast.makeText(AccountSettingsActivity.this, R.string.pass_iinco_getuseid, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        });

        btnEditAccountSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is created before setWidgetsToEditAccount, which puts its extras into
                // it.
                intentEditAccount = new Intent(AccountSettingsActivity.this, EditAccountSettingsActivity.class);

                setWidgetsToEditAccount();
                startActivity(intentEditAccount);
            }
        });

        imgvBackAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupToolBar() {
        setSupportActionBar(toolBarAccountSettings);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolBarAccountSettings.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Returning false leaves menu item clicks unconsumed, so normal menu handling goes
                // on.
                return false;
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Fills the toolbar installed in setupToolBar with the account settings items.
        getMenuInflater().inflate(R.menu.menu_account_settings, menu);


        return super.onCreateOptionsMenu(menu);
    }

    private void retreiveDataFromFirebase() {
        String userID = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The path is the users node, named by a string resource, followed by the signed-in UID,
        // so getCurrentUser must not be null when this screen opens.
        dbRef = FirebaseDatabase.getInstance().getReference().child(getString(R.string.dbName_users)).child(userID);
        dbRef.keepSynced(true);

        // addValueEventListener delivers the current value and then fires again on every change,
        // so the four fields keep following the record.
        dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // Each of these four children is read without a null check, so the record is
                // expected to contain all of them.
                String username = dataSnapshot.child("username").getValue().toString();
                String email = dataSnapshot.child("email").getValue().toString();
                // This userID is the record's own userID child; it shadows the auth UID above and
                // is what fills tvIDbitLike.
                String userID = dataSnapshot.child("userID").getValue().toString();
                String numberPhone = dataSnapshot.child("numberPhone").getValue().toString();


                tvUsername.setText(username);
                tvEmail.setText(email);
                tvIDbitLike.setText(userID);
                tvNumberPhone.setText(numberPhone);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }

        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume, marking the user and the app state as paused while the screen is not
        // in front.
        OnlineUser.setUserOnlinePause(classFirebase);
        AppState.setAppStatePause(classFirebase);

    }
}
