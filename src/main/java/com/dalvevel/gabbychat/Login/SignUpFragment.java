/*
 * Runs the sign-up screen: it reads name, username, email, password, birth date and sex from the
 * widgets, checks them, and then creates the account. A click on the sign-up button refreshes the
 * string fields through declareEditTextAndSpinner, checks the input locally, then calls
 * checkifUsernameExist. That method does one read of all users and calls signUp only if the
 * username is free. signUp creates the Firebase Auth account, writes the user, profile, privacy
 * and counter records, opens HomeActivity and posts a welcome notification. The back key, the back
 * icon and the conditions text only switch pages of the host LoginAndRegisterActivity's pager.
 */
package com.dalvevel.gabbychat.Login;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Home.HomeActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Utils.DialogUtils;
import com.dalvevel.gabbychat.Utils.Notification;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SignUpFragment extends Fragment {
    private static final String TAG = "SignUpFragment";


    private Button btnSignUp;

    private Spinner spDays, spMonth, spYears;

    private ImageView icBackSignUp;
    private EditText edtfirstName, edtLastName, edtUsername, edtemail, edtpass;
    private RadioButton rbtnMan, rbtnWoman;
    private CheckBox cbCondition;
    private TextView tvConditionsSignUp;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener authStateListener;

    private String firstName, lastName, username, email, pass, birthDay, birthMonth, birthYears, age;

    private View view;
    private DatabaseReference dbRef, dbRefUser;

    ProgressDialog proDialog;
    /**
     * Both formatters run once, when the fragment is constructed, not at sign-up time: date is a
     * dotted year.month.day string and getDateYears is the four-digit year used for age.
     */
    DateFormat df = new SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH);
    DateFormat dfYears = new SimpleDateFormat("yyyy", Locale.ENGLISH);
    String date = df.format(Calendar.getInstance().getTime());
    String getDateYears = dfYears.format(Calendar.getInstance().getTime());


    private FirebaseDatabase fbDb;
    private dbClassFirebase classFirebase;

    private NotificationCompat.Builder notificationCompatHelloApp;
    private NotificationManager notificationManagerHelloApp;

    private Notification notification;

    // "false" once the entered username was found among existing users
    private String isNotMatch = "true";


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // view must be set before the three calls below, because each one looks up widgets through
        // it.
        view = inflater.inflate(R.layout.fragment_sign_up, container, false);


        mAuth = FirebaseAuth.getInstance();

        // Order matters: fillSpinners and onClickEvent use the widget fields that setupWidgets
        // assigns.
        setupWidgets();
        fillSpinners();
        onClickEvent();

        return view;
    }


    public void setupWidgets() {
        Log.d(TAG, "setupWidgets: ");
        classFirebase = new dbClassFirebase();
        notification = new Notification(getActivity());

        // Replaces the instance created on the line above, so notificationHelloApp uses this one.
        notification = new Notification(notificationCompatHelloApp);


        btnSignUp = view.findViewById(R.id.btnSignUp);
        tvConditionsSignUp = view.findViewById(R.id.tvConditionsSignUp);
        spDays = view.findViewById(R.id.spDay);
        spMonth = view.findViewById(R.id.spMonth);
        spYears = view.findViewById(R.id.spYear);

        icBackSignUp = view.findViewById(R.id.icBackSignUp);

        edtfirstName = view.findViewById(R.id.edtFirstName);
        edtLastName = view.findViewById(R.id.edtLastName);
        edtUsername = view.findViewById(R.id.edtUsernameSignUp);
        edtemail = view.findViewById(R.id.edtEmailSignUp);
        edtpass = view.findViewById(R.id.edtPassSignUp);

        cbCondition = view.findViewById(R.id.chbConditions);

        rbtnMan = view.findViewById(R.id.rbMen);
        rbtnWoman = view.findViewById(R.id.rbWoman);
    }

    private void notificationHelloApp() {
        // Needs an attached activity; the caller checks isAdded first. The fixed id 1 means a
        // later notify with id 1 replaces this notification.
        notificationManagerHelloApp = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManagerHelloApp.notify(1, notification.notificationHello(getString(R.string.notfi_welcome)
                , getString(R.string.thank_you_using_bitlike), getActivity().getApplicationContext()).build());
    }


    public void onClickEvent() {
        Log.d(TAG, "onClickEvent: ");
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Copies the current widget values into the fields before the checks below read
                // them; this also recomputes age from the selected year.
                declareEditTextAndSpinner();
                // Reset on every click, so a "false" left by an earlier taken username does not
                // block a new attempt.
                isNotMatch = "true";
                // Only the five text inputs are checked for emptiness; the birth date comes from
                // spinner selections.
                if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(pass) && !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(username)) {
                    // Passwords of fewer than six characters stop here, so "abc12" is rejected and
                    // "abc123" passes.
                    if (edtpass.getText().length() < 6) {

                        // getActivity() is null once the fragment is detached; the exception is
                        // swallowed and no message appears.
                        try{
                            Snackbar.make(btnSignUp, getActivity().getResources().getString(R.string.help_passwordShould), Snackbar.LENGTH_LONG).show();
                        }catch (Exception e){

                        }
                        return;
                    } else {
                        // The terms box must be ticked before the network lookup of usernames
                        // starts.
                        if (cbCondition.isChecked()) {
                            checkifUsernameExist();
                        } else {
                            try {
                                Snackbar.make(btnSignUp, getActivity().getResources().getString(R.string.help_conditions), Snackbar.LENGTH_LONG).show();
                            }catch (Exception e){

                            }
                        }
                    }

                } else {

                    try{
                        Snackbar.make(btnSignUp, getActivity().getResources().getString(R.string.help_isEmpty), Snackbar.LENGTH_LONG).show();
                    }catch (Exception e){

                    }
                }

            }
        });
        // The cast assumes the host is LoginAndRegisterActivity; page 2 of its pager shows the
        // conditions.
        tvConditionsSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginAndRegisterActivity) getActivity()).setViewPager(2);
            }
        });

        icBackSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginAndRegisterActivity) getActivity()).setViewPager(0);
            }
        });


    }

    /**
     * Reads the widgets as they are now, so each caller sees the latest edits. Age is the current
     * year minus the selected birth year, with day and month ignored; a birth year ten below
     * getDateYears gives "10".
     */
    private void declareEditTextAndSpinner() {
        email = edtemail.getText().toString();
        pass = edtpass.getText().toString();
        firstName = edtfirstName.getText().toString();
        lastName = edtLastName.getText().toString();
        username = edtUsername.getText().toString();

        birthDay = spDays.getSelectedItem().toString();
        birthMonth = spMonth.getSelectedItem().toString();
        birthYears = spYears.getSelectedItem().toString();
        // getDateYears was fixed when the fragment was built, so age stays based on that year even
        // if the fragment lives past it.
        age = String.valueOf(Integer.parseInt(getDateYears) - Integer.parseInt(birthYears));
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: ");
        // The key listener is installed again on every resume, because getView() only exists after
        // onCreateView.
        super.onResume();
        onBackPressed();

    }

    private void onBackPressed() {
        if (getView() == null) {
            return;
        }
        // Key events go to the focused view, so the root must take focus for the back-key listener
        // below to receive them.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of the back key is consumed, and it returns to page 0. Every
                // other key returns false and keeps its default handling.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    ((LoginAndRegisterActivity) getActivity()).setViewPager(0);
                    return true;

                }
                return false;
            }
        });
    }


    private void fillSpinners() {
        Log.d(TAG, "fillSpinners: ");
        // Each spinner gets its items from a string-array resource; declareEditTextAndSpinner
        // later turns the selected item into text.
        ArrayAdapter adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.birthday_days, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spDays.setAdapter(adapter);

        ArrayAdapter adapter1 = ArrayAdapter.createFromResource(getActivity(),
                R.array.birthday_month, android.R.layout.simple_spinner_item);

        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMonth.setAdapter(adapter1);


        ArrayAdapter adapter2 = ArrayAdapter.createFromResource(getActivity(),
                R.array.birthday_years, android.R.layout.simple_spinner_item);

        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spYears.setAdapter(adapter2);
    }


    private void signUp() {
        // Reads the widgets again, because the user may have edited them while the username lookup
        // was running.
        declareEditTextAndSpinner();
        // If the dialog cannot be built, for example when detached, proDialog keeps its old value
        // (possibly null), and the null checks below allow for that.
        try {
            proDialog = DialogUtils.showProgressDialog(getActivity(), getActivity().getResources().getString(R.string.pb_wait_forsignup));

            proDialog.show();
        }catch (Exception e){

        }
        // Asynchronous; on success the new account becomes FirebaseAuth's current user, which is
        // where userId comes from.
        mAuth.createUserWithEmailAndPassword(email, pass)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "createUserWithEmail:success");
                            String userId = String.valueOf(FirebaseAuth.getInstance().getCurrentUser().getUid());

                            // One account gets two nodes keyed by the same uid: account data under
                            // "users" and profile data under "profile_user".
                            dbRef = FirebaseDatabase.getInstance().getReference().child("profile_user").child(userId);
                            dbRefUser = FirebaseDatabase.getInstance().getReference().child("users").child(userId);

                            // Account-level fields. Phone, online and rating flags start as
                            // strings, not booleans or numbers.
                            Map map = new HashMap();
                            map.put("device_token", FirebaseInstanceId.getInstance().getToken());
                            map.put("email", email);
                            map.put("username", username);
                            map.put("numberPhone", "0");
                            map.put("userID", userId);
                            map.put("online", "true");
                            map.put("rateApp", "false");

                            Map map2 = new HashMap();
                            map2.put("firstName", firstName);
                            map2.put("lastName", lastName);
                            map2.put("age", age);
                            // Any state other than the Man button checked, including neither
                            // button checked, is stored as "Woman".
                            if (rbtnMan.isChecked()) {
                                map2.put("sex", "Man");
                            } else {
                                map2.put("sex", "Woman");
                            }
                            // Profile counters start as the string "0", and images use the
                            // placeholder "none".
                            map2.put("followers", "0");
                            map2.put("following", "0");
                            map2.put("likes", "0");
                            map2.put("status", "Your status");
                            map2.put("photoCover", "none");
                            map2.put("thumbPhotoProfile", "thumbProfile");
                            map2.put("photoProfile", "none");
                            map2.put("birthDay", birthDay);
                            map2.put("birthMonth", birthMonth);
                            map2.put("birthYears", birthYears);
                            map2.put("liveIn", "City-Country");
                            map2.put("originIn", "City-Country");
                            map2.put("work", "None");
                            map2.put("joinedbBitLike", date);
                            map2.put("relationship", "None");
                            map2.put("numbrerelationship", "0");


                            // Neither write is awaited, and failures of the users write are not
                            // observed.
                            dbRefUser.setValue(map);
                            dbRef.setValue(map2).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // Runs only after the profile write succeeds. It stores the
                                    // negated millisecond time, so later sign-ups get smaller
                                    // numbers.
                                    dbRefUser.child("number").setValue(System.currentTimeMillis() * (-1));
                                }
                            });
                            // Dismissed before the remaining writes finish; those continue in the
                            // background. It is null when the fragment was detached before it was made.
                            if (proDialog != null) proDialog.dismiss();

                            // Eight privacy keys are each written as "public" under the
                            // security-profile node that classFirebase returns for its user id.
                            classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("photos").setValue("public");
                            classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("about_info").setValue("public");
                            classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("posts").setValue("public");
                            classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("likes").setValue("public");
                            classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("followers").setValue("public");
                            classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("following").setValue("public");
                            classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("video_call").setValue("public");
                            classFirebase.getDbrefSecurityProfile(classFirebase.getUserID()).child("voice_call").setValue("public");

                            // These two counters start at numeric 0, unlike the string counters in
                            // map2.
                            classFirebase.dbrefCountRef().child(classFirebase.getUserID()).child("count").setValue(0);
                            classFirebase.dbrefCountRef().child(classFirebase.getUserID()).child("countmsg").setValue(0);

                            // Navigation happens right after the writes are issued, not after they
                            // are confirmed.
                            try {
                                Toast.makeText(getActivity(), getString(R.string.auth_success), Toast.LENGTH_SHORT).show();
                                Intent homeIntent = new Intent(getActivity(), HomeActivity.class);
                                startActivity(homeIntent);
                                // Errors here (for example, a detached fragment) are swallowed, so
                                // the notification below is still reached.
                                getActivity().finish();

                            }catch (Exception e){

                            }
                            // Posted with id 1 after the activity has been asked to finish, while
                            // the fragment is still attached (a detached one has no activity).
                            if (isAdded()) notificationHelloApp();


                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "createUserWithEmail:failure", task.getException());
                            // The failure reason is only logged; the user sees a generic message.
                            try{
                                Toast.makeText(getActivity(), R.string.auth_failed, Toast.LENGTH_SHORT).show();
                            }catch (Exception e){

                            }

                            // Dismissed on failure too, so the user can change the input and try
                            // again.
                            if (proDialog != null) proDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Reads the whole users node once and compares each stored username with the edit text. The
     * comparison is exact and case-sensitive, so "Ana" and "ana" count as different.
     */
    private void checkifUsernameExist() {

        classFirebase.getDbRefUSers().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (final DataSnapshot ds : dataSnapshot.getChildren()) {

                    // String.valueOf turns a missing username into the text "null", so a user
                    // entry without one matches only the typed text "null".
                    String cheker = String.valueOf(ds.child("username").getValue(String.class));

                    if (cheker.equals(edtUsername.getText().toString())) {


                        // Whether the Snackbar succeeds or throws, isNotMatch ends as "false" and
                        // the loop stops. The break inside try skips the second assignment; the
                        // catch path falls through to it.
                        try{
                            Snackbar.make(btnSignUp, getActivity().getResources().getString(R.string.username_already_exist), Snackbar.LENGTH_LONG).show();
                            isNotMatch = "false";
                            break;
                        }catch (Exception e){

                        }
                        isNotMatch = "false";

                        break;
                    }
                }
                // Sign-up goes ahead only when no stored username matched.
                if (isNotMatch.equals("true")) {
                    signUp();
                }
            }

            // A cancelled read neither signs up nor shows a message, so the click seems to do
            // nothing.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

}
