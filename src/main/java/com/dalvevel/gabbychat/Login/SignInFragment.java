/*
 * Runs the email/password sign-in page inside LoginAndRegisterActivity. A tap on the sign-in
 * button starts its loading animation, waits ten seconds on a background thread, then existingUser
 * reads both fields: an empty field shows help text without calling Firebase, otherwise
 * FirebaseAuth signs in. Success opens HomeActivity in a new cleared task, stores the device token
 * under the user's record and posts a welcome notification; failure reverts the button and shows
 * help until either field is edited. activerLyhelp links the click handler to those results, and
 * while the root view holds focus the Back key sends the user to the home screen.
 */
package com.dalvevel.gabbychat.Login;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;
import br.com.simplepass.loading_button_lib.interfaces.OnAnimationEndListener;

import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Home.HomeActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Utils.Notification;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

public class SignInFragment extends Fragment {

    private TextView tvHelp;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private static final String TAG = "SignInFragment";
    private View view;
    private Button btnGoToSignUp;
    EditText edtEmail, edtPass;
    private CircularProgressButton cpBtnSignin;
    private LinearLayout lyhelp;
    private dbClassFirebase classFirebase;
    /**
     * Starts true; set false once help text has been shown, so the next sign-in tap hides that
     * help before retrying.
     */
    private boolean activerLyhelp = true;

    private NotificationManager notificationManagerHelloApp;
    private NotificationCompat.Builder notificationCompatHelloApp;
    private Notification notification;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view  = inflater.inflate(R.layout.fragment_sign_in, container, false);

        mAuth = FirebaseAuth.getInstance();
        setupWidgets();
        onClickEvent();

        // Created after the listeners are set, which works because classFirebase is only used
        // inside the sign-in callback, long after onCreateView returns.
        classFirebase = new dbClassFirebase();

        return view;
    }

    //para activar evento del Btn back
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the key listener and the keyboard focus are set again each time
        // the page comes back.
        onBackPressed();
        focusEditText();
    }

    //evento para el botón back
    private void onBackPressed(){
        // getView() is null when no view exists, e.g. before creation or after it is destroyed;
        // nothing is registered then.
        if (getView() == null ){
            return;
        }
        // An OnKeyListener only receives keys while its view has focus, so the root view takes
        // focus before the listener is set.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Checking ACTION_UP makes one Back press act once instead of for both its down
                // and up events; any other key is passed on by returning false.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
                    exitApp();
                    return true;
                }else {
                    return false;
                }
            }
        });
    }
    //salir de la app
    private void exitApp(){
        // A MAIN/HOME intent shows the device home screen; this activity is moved to the
        // background, not finished.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    //al cargar actividad poner focus en el editText
    private void focusEditText(){
        // Posting defers the work until the view is attached, so requestFocus and showSoftInput
        // take effect.
        edtEmail.post(new Runnable() {
            @Override
            public void run() {
                edtEmail.requestFocus();
                InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.showSoftInput(edtEmail, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }
    //setear los widgets
    public void setupWidgets(){
        btnGoToSignUp = view.findViewById(R.id.btnGoToSignUp);
        cpBtnSignin = view.findViewById(R.id.btnSignIn);
        edtEmail = view.findViewById(R.id.edtEmail);
        edtPass = view.findViewById(R.id.edtPass);
        lyhelp = view.findViewById(R.id.lyHelp);
        tvHelp = view.findViewById(R.id.tvHelpSignIn);

        //iniciar widgets notificación-------------------------------------------------------------
        notification = new Notification(getActivity());
        notification = new Notification(notificationCompatHelloApp);

    }
    private void notificationHelloApp(){
        notificationManagerHelloApp =(NotificationManager) getActivity().getSystemService(getActivity().NOTIFICATION_SERVICE);
        // Id 1 is fixed, so each new welcome notification replaces the previous one instead of
        // stacking.
        notificationManagerHelloApp.notify(1, notification.notificationHello(getString(R.string.welcome_back_bitlike), getString(R.string.thank_you_using_bitlike), getActivity().getApplicationContext()).build());
    }
    //click event
    public void onClickEvent(){
        btnGoToSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host to be LoginAndRegisterActivity; setViewPager(1)
                // switches its pager to index 1.
                LoginAndRegisterActivity activity = (LoginAndRegisterActivity) getActivity();
                activity.setViewPager(1);
            }
        });
        //cpBtnSignin------------------------------------------------------------------------------
        cpBtnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides help left from an earlier failure while the new attempt runs.
                if (!activerLyhelp){
                    lyhelp.setVisibility(View.INVISIBLE);
                }
                //esperar 10 segundos con la animación del button antes de iniciar sesión
                AsyncTask<String, String, String> stringStringAsyncTask = new AsyncTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String... strings) {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return "done";
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        if (s.equals("done")){
                            //iniciar sesión
                            existingUser();
                        }
                    }
                };
                // Started before execute so the animation plays during the whole wait.
                cpBtnSignin.startAnimation();
                stringStringAsyncTask.execute();
            }
        });
    }
    //iniciar sesión-------------------------------------------------------------------------------
    private void existingUser(){

        String email = edtEmail.getText().toString();
        String password = edtPass.getText().toString();

        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)){

            mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        // si inicia sesión bien
                        Log.d(TAG, "signInWithEmail:success");

                        // getActivity() returns null once the fragment is detached, and the call
                        // would throw; the catch drops the toast in that case.
                        try {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.auth_success), Toast.LENGTH_SHORT).show();
                        } catch (Exception e){

                        }
                        // Ends the loading animation with the given fill color and the ic_nike
                        // bitmap.
                        cpBtnSignin.doneLoadingAnimation(Color.parseColor("#39e600"), BitmapFactory.decodeResource(getResources(), R.drawable.ic_nike));
                        final Intent intent = new Intent(getActivity(), HomeActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the existing task, so Back from
                        // HomeActivity does not return to this sign-in page.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        //token user-----------------------------------------------------------------------------------------------------------------
                        String deviceToken = FirebaseInstanceId.getInstance().getToken();
                        classFirebase.getDbRefUSers().child(classFirebase.getUserID()).child("device_token").setValue(deviceToken);
                        notificationHelloApp();
                    } else {
                        // If sign in fails, display a message to the user.
                        Log.w(TAG, "signInWithEmail:failure", task.getException());
                        try {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.auth_failed), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {

                        }
                        // On failure the button returns to its idle state so the user can try
                        // again.
                        revertAnimationButton();
                        lyhelp.setVisibility(View.VISIBLE);
                        tvHelp.setText(R.string.help_auth);
                        activerLyhelp = false;
                        // Watchers hide the help as soon as either field changes.
                        onChangeText();
                    }
                }
            });
        }
        else if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)){
            revertAnimationButton();
            lyhelp.setVisibility(View.VISIBLE);
            tvHelp.setText(R.string.help_isEmpty);
            activerLyhelp = false;
            onChangeText();
        }
    }
    //Revertir animación del button
    private void revertAnimationButton(){
        // The end listener is empty; nothing runs after the button finishes reverting.
        cpBtnSignin.revertAnimation(new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {

            }
        });
    }
    //si borro o modifico el text de email o pass, el lyHelp se oculte
    private void onChangeText(){
        edtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any change to the email field, including clearing it, hides the help panel.
                lyhelp.setVisibility(View.INVISIBLE);
            }
        });

        edtPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same behaviour for the password field.
                lyhelp.setVisibility(View.INVISIBLE);
            }
        });
    }
}
