/*
 * Lets the signed-in user change their password. A click first checks that all three fields are
 * filled. It then reauthenticates with the account email and the typed current password, and
 * requires the new and confirm fields to match before asking the sign-in service to update the
 * password. On success the app state is marked killed, the user is signed out and sent to the
 * login screen, so the next sign-in uses the new password. The current user is read once in
 * onCreate into the user field, which onClickChange and getCurrentPassword share. widgets must run
 * before onClickEvent and onStart, because they use the views and the classFirebase it sets.
 */
package com.dalvevel.gabbychat.MyAccountSettings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Login.LoginAndRegisterActivity;
import com.dalvevel.gabbychat.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class ChangePassActivity extends AppCompatActivity {
    private EditText edtConfirmPass, edtNewPass, edtCurrentPass;;
    private Button btnChangePass ;
    private FirebaseAuth mAuth;
    private LinearLayout lyhelp;
    private TextView tvHelp;
    private dbClassFirebase classFirebase;
    private boolean activerLyhelp = true;
    private ImageView imgCancelChangePAssAct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass);
        mAuth = FirebaseAuth.getInstance();
        // May be null when nobody is signed in; onClickChange then ignores every click after its
        // empty-field check.
        user = mAuth.getCurrentUser();

        widgets();

        onClickEvent();

    }

    private void widgets(){
        classFirebase = new dbClassFirebase();
        edtConfirmPass = findViewById(R.id.edtCorfimPass);
        edtNewPass = findViewById(R.id.edtNewPass);
        edtCurrentPass = findViewById(R.id.edtCurrentPass);
        btnChangePass = findViewById(R.id.btnChangePass);
        imgCancelChangePAssAct = findViewById(R.id.imgCancelChangePAssAct);
        lyhelp = findViewById(R.id.lyHelp);
        tvHelp = findViewById(R.id.tvHelpSignIn);
    }

    private void onClickEvent(){
        btnChangePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickChange(v);

            }
        });
        imgCancelChangePAssAct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, reporting the user online and the app
        // started through the shared classFirebase helper.
        OnlineUser.setUserOnlineTrue(classFirebase);
        AppState.setAppStateStart(classFirebase);
    }

    public void onClickChange(View view) {
        // EditText.length() counts the typed characters, so any empty field stops here with a
        // toast and no network call is made.
        if (edtNewPass.length() == 0 || edtConfirmPass.length() == 0 || edtCurrentPass.length() == 0)
            Toast.makeText(this, R.string.all_enteier_solf_be_emty, Toast.LENGTH_SHORT).show();
        else {

            // With no signed-in user the click silently does nothing.
            if (user != null) {
                // The credential pairs the account's email with the typed current password,
                // because the service needs a recent sign-in before it accepts a password change.
                AuthCredential credential = EmailAuthProvider
                        .getCredential(user.getEmail(), edtCurrentPass.getText().toString());

                // The callback runs asynchronously and reads the fields again, so edits made while
                // waiting are the ones checked and used.
                user.reauthenticate(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                        // The current password is checked by the sign-in service alone (the
                        // database keeps none): a failed reauthentication refuses it below.
                        if (!edtNewPass.getText().toString().equals(edtConfirmPass.getText().toString())) {
                            // The match check comes before the task result, so a mismatch is
                            // reported even when the current password was also wrong.
                            Snackbar.make(btnChangePass, R.string.current_pass_not_match, Snackbar.LENGTH_LONG).show();
                        } else if (task.isSuccessful()) {

                            // A second asynchronous call, made only after reauthentication
                            // succeeded and the two new fields match.
                            user.updatePassword(edtNewPass.getText().toString())
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (!task.isSuccessful()) {
                                                // Shown when the service refuses the update, for
                                                // example a new password it rejects as too weak; the
                                                // user stays on this screen.
                                                Snackbar.make(btnChangePass, R.string.snack_change_pass_somthing_error, Snackbar.LENGTH_LONG).show();
                                            } else {
                                                Snackbar.make(btnChangePass, R.string.snack_change_pass_success, Snackbar.LENGTH_LONG).show();
                                                // The killed state is written while the session is
                                                // still signed in, then signOut clears it so the
                                                // login screen asks for the new password.
                                                AppState.setAppStateKilled(classFirebase);
                                                mAuth.signOut();
                                                Intent intent = new Intent(ChangePassActivity.this, LoginAndRegisterActivity.class);
                                                startActivity(intent);
                                                // Finishing removes this screen so Back from the
                                                // login screen does not return to it.
                                                finish();
                                            }
                                        }
                                    });
                        } else {
                            Snackbar snackbar = Snackbar.make(btnChangePass
                                    , R.string.snack_change_pass_athunotcorrect, Snackbar.LENGTH_LONG);
                            // The listener is empty because a Snackbar dismisses itself when its
                            // action is tapped, so OK only closes the message.
                            snackbar.setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });
                            snackbar.show();
                        }
                    }
                });
            }
        }
    }

    private DatabaseReference dbRefAccountUser;
    FirebaseUser user;
    /**
     * Attaches a persistent listener to users/<uid>, so user must be non-null; keepSynced keeps a
     * local copy of that node current, and onDataChange fires once with the current data and again
     * on every later change.
     */
    private void getCurrentPassword(){
        String userID = user.getUid();
        dbRefAccountUser = FirebaseDatabase.getInstance()
                .getReference()
                .child(getString(R.string.dbName_users))
                .child(userID);
        dbRefAccountUser.keepSynced(true);

        dbRefAccountUser.addValueEventListener(new ValueEventListener() {
            // The snapshot is never read; only the three text fields decide what happens.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // new and confirm passwords must be long enough and match (the current one is
                // checked by the sign-in service, the database keeps no password)
                if (edtNewPass.getText().toString().length() < 6 || edtConfirmPass.getText().toString().length() < 6){
                    // For example, "abc" in either field has length 3, which is below 6, so the
                    // help panel shows the password-length hint.
                    lyhelp.setVisibility(View.VISIBLE);
                    tvHelp.setText(R.string.help_passwordShould);
                }
                else if (!edtNewPass.getText().toString().equals(edtConfirmPass.getText().toString())){
                    lyhelp.setVisibility(View.VISIBLE);
                    tvHelp.setText(R.string.help_CurrrentPassword);
                }else mAuth.signOut();
                // Each data change calls this again, adding three more watchers; all of them only
                // hide the help panel.
                onChangeText();

                }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Any edit in any of the three fields hides the help panel; INVISIBLE keeps its space, so the
     * form does not shift.
     */
    private void onChangeText(){
        edtNewPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                lyhelp.setVisibility(View.INVISIBLE);
            }
        });
        edtCurrentPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                lyhelp.setVisibility(View.INVISIBLE);
            }
        });
        edtConfirmPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                lyhelp.setVisibility(View.INVISIBLE);
            }
        });
    }
}
