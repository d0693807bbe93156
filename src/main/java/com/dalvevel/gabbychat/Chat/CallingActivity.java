/*
 * A one-to-one voice call screen with the user whose id arrives as the "from_user_id" extra, using
 * Sinch for the audio and Firebase Realtime Database flags for signalling. The caller sets its own
 * "call" flag to "true" and the callee's to "false". Each side's callStateListener turns its flag
 * into calltext ("Hang up", "Accept" or "Call"), which decides what the send button does and
 * whether the ring tone mp1 loops. An incoming Sinch call is held in onIncomingCall until the
 * callee's "incommingcall" flag reads "true", then answered, and SinchCallListener moves the
 * screen through ringing, connected (with a one-second duration timer) and ended. Firebase
 * listeners are added in onStart and removed in onStop, while the answer listener and the Sinch
 * client are shut down in onDestroy.
 */
package com.dalvevel.gabbychat.Chat;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.calling.CallListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class CallingActivity extends AppCompatActivity {
    private dbClassFirebase classFirebase;
    private ImageView btnMySendCall, btnMyHangUp,
            imgvSpeaker, imgvMute, imgvPhotoUserVoiceCall, imgvHandTap, imgvCallViberation;
    private LinearLayout lymyCalling, lyCallViber;
    /**
     * The single Sinch call this screen works with, outgoing or answered; null means none. The
     * send button's "Call" branch starts a new call only while it is null.
     */
    private Call call;
    private TextView tvcallState, tvCallingTime, tvusernameVoiceCall;
    private SinchClient sinchClient;
    private String TAG;
    private String calltext;
    private String endCalling;
    private String user_id_visited;
    /**
     * mp is the ring-back tone the caller hears once Sinch reports the call as ringing; playSound
     * makes it afresh and stopPlaying frees it. mp1 is the incoming-call ring tone: it is made
     * once in onCreate, then stopped and prepared again for reuse.
     */
    private MediaPlayer mp, mp1;
    /**
     * The speaker state is kept here and flipped on each tap, rather than read back from
     * AudioManager as setupMute does for the microphone.
     */
    private boolean isSpeakerOn = false;
    /**
     * Points at calling/<this user>/<other user>, the node that callStateListener,
     * incomingFlagListener and answerListener all watch, so onStop and onDestroy can detach them
     * through this reference.
     */
    private DatabaseReference myCallingRef;
    private ValueEventListener incomingFlagListener, otherSideListener, callStateListener, answerListener;
    /**
     * Taken from elapsedRealtime, which keeps counting through sleep and ignores wall-clock
     * changes, so the shown duration cannot jump.
     */
    private long callEstablishedAt;
    private final Handler callTimer = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper so it can touch tvCallingTime, and posts itself again one second
     * later until callTimer's callbacks are removed.
     */
    private final Runnable callTick = new Runnable() {
        @Override
        public void run() {
            updateCallDuration();
            callTimer.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling);

        // This id names the other side in every database path below and is the Sinch user id that
        // callUser dials.
        user_id_visited = getIntent().getStringExtra("from_user_id");

        // widgets() creates classFirebase, and coonectToSinch reads it straight away, so widgets()
        // must run first. The field is then replaced with a fresh instance.
        widgets();
        onclickEvent();
        coonectToSinch();

        classFirebase = new dbClassFirebase();
        myCallingRef = classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited);

        // mp1 exists before onStart registers callStateListener, whose "false" branch plays it.
        mp1 = MediaPlayer.create(CallingActivity.this, R.raw.phone_ringing);
    }

    //подключаем звонок
    private void coonectToSinch() {
        // The Sinch host, key and secret are read once from the app config node. sinchClient stays
        // null until this answer arrives, which is why the send button ignores taps until then.
        classFirebase.getdbrefConfigApp().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing child gives the text "null" through String.valueOf, and that text then
                // goes to the builder unchanged.
                String hostname = String.valueOf(snapshot.child("Hostname").getValue());
                String key = String.valueOf(snapshot.child("Key").getValue());
                String secret = String.valueOf(snapshot.child("Secret").getValue());

                sinchClient = Sinch.getSinchClientBuilder().context(CallingActivity.this)    //подключение к sinch
                        .userId(classFirebase.getUserID())
                        .applicationKey(key)
                        .applicationSecret(secret)
                        .environmentHost(hostname)
                        .build();

                sinchClient.setSupportManagedPush(true);
                sinchClient.setSupportCalling(true);
                // The client keeps an active connection for incoming calls, and the call-client
                // listener added after start() hands them to onIncomingCall.
                sinchClient.startListeningOnActiveConnection();
                sinchClient.start();
                sinchClient.getCallClient().addCallClientListener(new SinchCallClientListener());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        //Постановка онлайн и последнего посещения
        OnlineUser.setUserOnlinePause(classFirebase);

        //Проверка состояния прил.
        AppState.setAppStatePause(classFirebase);
    }

    private void widgets() {
        classFirebase = new dbClassFirebase();

        imgvMute = findViewById(R.id.imgvMute);
        imgvSpeaker = findViewById(R.id.imgvSpeaker);
        btnMyHangUp = findViewById(R.id.btnMyHangUp);
        btnMySendCall = findViewById(R.id.btnMySendCall);
        imgvPhotoUserVoiceCall = findViewById(R.id.imgvPhotoUserVoiceCall);
        imgvHandTap = findViewById(R.id.imgvHandTap);
        lymyCalling = findViewById(R.id.lymyCalling);
        lyCallViber = findViewById(R.id.lyCallViber);
        imgvCallViberation = findViewById(R.id.imgvCallViberation);
        tvcallState = findViewById(R.id.tvcallState);
        tvCallingTime = findViewById(R.id.tvCallingTime);
        tvusernameVoiceCall = findViewById(R.id.tvusernameVoiceCall);

        // The name shown is copied from the text currently in ChatActivity's static tvFullnameChat
        // view.
        tvusernameVoiceCall.setText(ChatActivity.tvFullnameChat.getText());
    }

    //получаем фото из firebase
    private void getPhotofromFirebase(){
        classFirebase.getDbrefProfile().child(user_id_visited).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String receiver_user_profile_img = String.valueOf(snapshot.child("photoProfile").getValue());

                // NetworkPolicy.OFFLINE makes Picasso answer from its disk cache only, so a photo
                // not cached yet leaves the placeholder in place.
                Picasso.get().load(receiver_user_profile_img).networkPolicy(NetworkPolicy.OFFLINE).
                        placeholder(R.drawable.placeholder_image).into(imgvPhotoUserVoiceCall, new Callback(){

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    //создание ветки в фб, для определения кто сколько раз звонил
    public void incrementCounter() {
        // The counter sits at count-node/<other user>/count. A transaction keeps two close calls
        // from losing an increment, because Firebase reruns doTransaction on a conflict.
        classFirebase.dbrefCountRef().child(user_id_visited).child("count").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    mutableData.setValue(1);
                } else {
                    // Firebase hands back whole numbers as Long, so the cast unboxes it; a stored
                    // 4 becomes 5, and an absent value starts at 1.
                    mutableData.setValue((long) mutableData.getValue() + 1);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {

            }
        });
    }

    private void onclickEvent() {
        // Idle start: only the call button and the blinking tap hint show.
        btnMySendCall.setVisibility(View.VISIBLE);
        btnMyHangUp.setVisibility(View.GONE);
        imgvHandTap.setVisibility(View.VISIBLE);
        blinkAnimation("a");

        btnMySendCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens before the call state and the Sinch client have loaded.
                if (calltext == null || sinchClient == null) return;
                incrementCounter();

                // The first tap on any branch swaps the tap hint for the blinking call indicator.
                lyCallViber.setVisibility(View.VISIBLE);
                imgvHandTap.clearAnimation();
                imgvHandTap.setVisibility(View.GONE);

                blinkAnimation("phonecalling");

                // calltext drives what this button does: "Call" places a call, "Hang up" ends it,
                // "Accept" takes an incoming one. Besides the taps, the Firebase listener and the
                // call callbacks set it.
                if (calltext.equals("Call")) {
                    if (call == null) {
                        //записываем состояние звонка в базу данных
                        classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).child("call").setValue("true");
                        classFirebase.getdbrefCalling().child(user_id_visited).child(classFirebase.getUserID()).child("call").setValue("false");
                        classFirebase.getdbrefCalling().child(user_id_visited).child(classFirebase.getUserID()).child("incommingcall").setValue("false");

                        btnMySendCall.setVisibility(View.GONE);
                        btnMyHangUp.setVisibility(View.VISIBLE);

                        // The returned call gets SinchCallListener, whose callbacks drive the
                        // ringing, connected and ended states.
                        call = sinchClient.getCallClient().callUser(user_id_visited);
                        call.addCallListener(new SinchCallListener());
                        calltext = "Hang up";

                        //создание ветки с уведомлениями о входящем звонке в firebase
                        classFirebase.getdbrefnotification().child(user_id_visited).push().child("From").setValue(classFirebase.getUserID());
                        classFirebase.getdbrefnotificationIncommingCall().child(user_id_visited).child(classFirebase.getUserID()).child("TimeAgoSendCall").setValue(ServerValue.TIMESTAMP);
                        classFirebase.getdbrefnotificationState().child(user_id_visited).child(classFirebase.getUserID()).child("state").setValue("incoming_call");

                    } else {
                        // Reached when a call object is still held while calltext reads "Call". It
                        // hangs up without touching the database flags or closing the screen.
                        btnMySendCall.setVisibility(View.VISIBLE);
                        btnMyHangUp.setVisibility(View.GONE);
                        call.hangup();
                        stopPlaying();
                        mp1.stop();
                    }
                } else if (calltext.equals("Hang up")) {
                    // Ends the call, clears the call flags on both sides and closes the screen.
                    // The flag removals make the other side's callStateListener fall back to
                    // "Call".
                    call.hangup();
                    call = null;
                    calltext = "Call";

                    //удаляем все значения и ветки
                    classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).child("call").removeValue();
                    classFirebase.getdbrefCalling().child(user_id_visited).child(classFirebase.getUserID()).child("call").removeValue();
                    classFirebase.getdbrefCalling().child(user_id_visited).child(classFirebase.getUserID()).child("incommingcall").removeValue();

                    stopPlaying();
                    mp1.stop();

                    finish();
                } else if (calltext.equals("Accept")) {
                    //меняем значение на true
                    classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).child("incommingcall").setValue("true");

                    btnMySendCall.setVisibility(View.GONE);
                    btnMyHangUp.setVisibility(View.VISIBLE);

                    stopPlaying();
                    mp1.stop();
                }
            }
        });

        //вешаем трубку
        btnMyHangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button can be tapped while the callee only sees Accept and no call is held,
                // so a null call is skipped while the flags are still cleared.
                if (call != null) {
                    call.hangup();
                }
                call = null;

                //удаление всего связанного со звонком
                classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).child("call").removeValue();
                classFirebase.getdbrefCalling().child(user_id_visited).child(classFirebase.getUserID()).child("call").removeValue();
                classFirebase.getdbrefCalling().child(user_id_visited).child(classFirebase.getUserID()).child("incommingcall").removeValue();
                // Like onCallEnded and unlike the send button's hang up, this one also removes
                // this user's own incommingcall flag.
                classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).child("incommingcall").removeValue();

                calltext = "Call";
                btnMyHangUp.setVisibility(View.GONE);
                btnMySendCall.setVisibility(View.VISIBLE);
                imgvHandTap.setVisibility(View.VISIBLE);
                imgvMute.setVisibility(View.GONE);
                imgvSpeaker.setVisibility(View.GONE);
                blinkAnimation("a");
                stopPlaying();
                mp1.stop();
                finish();
            }
        });

        //включение громкой связи при разговоре
        imgvSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupSpeaker();
            }
        });

        imgvMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupMute();
            }
        });
    }

    //включение громкой связи
    private void setupSpeaker() {
        // Both modes are set in turn before the speakerphone switch is applied, and the icon
        // follows isSpeakerOn.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        if (!isSpeakerOn) {
            isSpeakerOn = true;
            imgvSpeaker.setImageResource(R.mipmap.speaker_on);
        }
        else {
            isSpeakerOn = false;
            imgvSpeaker.setImageResource(R.mipmap.speaker_off);
        }

        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(isSpeakerOn);
    }

    private String formatTimespan(long timespan)
    {
        // Minutes are not capped at 59: 125000 ms gives 125 s, so 2 minutes and 5 seconds,
        // "02:05"; 3725000 ms gives "62:05".
        long seconds = timespan / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private void updateCallDuration()
    {
        // The difference from callEstablishedAt is taken in milliseconds on the same clock, so the
        // text shows the time since connecting.
        tvCallingTime.setText(formatTimespan(SystemClock.elapsedRealtime() - callEstablishedAt));
    }

    //отключение микрофона
    private void setupMute()
    {
        // The mute state is read from the AudioManager itself, so the icon follows the real
        // microphone state even if something else changed it.
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_CALL);

        if (audioManager.isMicrophoneMute()) {
            audioManager.setMicrophoneMute(false);
            imgvMute.setImageResource(R.mipmap.nomuted);
        }
        else{
            audioManager.setMicrophoneMute(true);
            imgvMute.setImageResource(R.mipmap.muted);
        }
    }

    private void blinkAnimation(String which) {
        // Only "phonecalling" animates the call indicator; any other text, such as the "a" used
        // here, blinks the tap hint instead.
        if (which.equals("phonecalling")) {
            Animation blink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
            imgvCallViberation.startAnimation(blink);
        } else {
            Animation blink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
            imgvHandTap.startAnimation(blink);
        }
    }

    private void playSound(String sound) {
        // Any other sound name does nothing. Each "ringing" makes a new looping player, and
        // stopPlaying releases it.
        if (sound.equals("ringing")) {
            mp = MediaPlayer.create(CallingActivity.this, R.raw.ringing_phone);
            mp.setLooping(true);
            mp.start();
        }
    }

    /**
     * mp is released and cleared, so calling this twice is harmless. mp1 is only stopped, and is
     * prepared again before it rings again.
     */
    private void stopPlaying() {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tick chain is stopped first so it no longer updates views of a destroyed screen.
        callTimer.removeCallbacks(callTick);
        // A closed call screen rings no more.
        mp1.stop();
        // answerListener exists only after an incoming call, which is why it is null-checked here,
        // unlike the listeners removed in onStop.
        if (answerListener != null) myCallingRef.removeEventListener(answerListener);
        // The Sinch client made for this screen stops taking calls with it.
        if (sinchClient != null) {
            sinchClient.stopListeningOnActiveConnection();
            sinchClient.terminate();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // What onStart listens to goes here; onStart listens again.
        myCallingRef.removeEventListener(incomingFlagListener);
        myCallingRef.removeEventListener(callStateListener);
        classFirebase.getdbrefCalling().child(user_id_visited).removeEventListener(otherSideListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Постановка онлайн и последнего посещения
        OnlineUser.setUserOnlineTrue(classFirebase);

        //Проверка состояния прил.
        AppState.setAppStateStart(classFirebase);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Three listeners are registered here: callStateListener, incomingFlagListener and
        // otherSideListener. Each starts again on every onStart, after onStop has removed the
        // previous ones.
        getcallingfromFirebase();
        getPhotofromFirebase();

        incomingFlagListener = classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The flag is read from this user's own node, where the Accept tap writes "true".
                String state = String.valueOf(snapshot.child("incommingcall").getValue());

                // The Accept tap sets this flag, and that registers one more
                // SinchCallClientListener on every such change. These call-client listeners are only
                // added, never removed.
                if (state.equals("true")) {
                    sinchClient.getCallClient().addCallClientListener(new SinchCallClientListener());
                    stopPlaying();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // Watches the other user's whole calling node; that node loses this user's entry once
        // every flag under it is removed.
        otherSideListener = classFirebase.getdbrefCalling().child(user_id_visited).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Without an entry for this user the other side has ended or cleared the call, so
                // the ring-back tone stops.
                if (!snapshot.hasChild(classFirebase.getUserID())) {
                    stopPlaying();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    //проверка о состоянии звонка
    private void getcallingfromFirebase() {
        callStateListener = classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing flag reads as the text "null" and falls to the "Call" branch, as does
                // any value other than "true" or "false".
                String state = String.valueOf(snapshot.child("call").getValue());

                //берем значения из фб и проверяем
                if (state.equals("true")) {
                    calltext = "Hang up";
                    btnMySendCall.setVisibility(View.GONE);
                    btnMyHangUp.setVisibility(View.VISIBLE);

                } else if (state.equals("false")) {
                    // "false" is written by the caller, so this screen is the callee: both buttons
                    // show and mp1 rings until Accept, the hang-up button, the call being answered
                    // or onCallEnded stops it.
                    calltext = "Accept";
                    btnMyHangUp.setVisibility(View.VISIBLE);
                    btnMySendCall.setVisibility(View.VISIBLE);
                    if (!mp1.isPlaying()) {
                        // A stopped player starts again only after a prepare (one never started
                        // is stopped first, so both take the same path).
                        try {
                            mp1.stop();
                            mp1.prepare();
                        } catch (IOException e) {
                        }
                    }
                    // Looping is set before start, so the ring repeats until something calls
                    // mp1.stop().
                    mp1.setLooping(true);
                    mp1.start();
                    mp1.start();
                } else {
                    // Once the flags are removed at either end this screen is back to idle, ready
                    // to place a new call.
                    calltext = "Call";
                    btnMySendCall.setVisibility(View.VISIBLE);
                    btnMyHangUp.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private class SinchCallClientListener implements CallClientListener  //при получении входящего вызова
    {

        @Override
        public void onIncomingCall(CallClient callClient, Call incomingCall) {
            // The incoming call is not answered straight away. It is held until this user's
            // incommingcall flag reads "true", which the Accept branch writes. The listener goes
            // once it has answered, and a newer incoming call replaces one still held.
            if (answerListener != null) myCallingRef.removeEventListener(answerListener);
            // Listens on the same node as myCallingRef, which is what lets onDestroy and the next
            // incoming call remove it through that reference.
            answerListener = classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    String state = String.valueOf(snapshot.child("incommingcall").getValue());

                    if (state.equals("true")) {
                        snapshot.getRef().removeEventListener(this);
                        // The held call becomes the current call only now, so the hang-up button
                        // has a call to end only after Accept.
                        call = incomingCall;
                        call.answer();
                        // Attaching SinchCallListener here lets the answered side show connected,
                        // start the timer and clear the flags when the call ends.
                        call.addCallListener(new SinchCallListener());
                        calltext = "Hang up";
                        stopPlaying();
                        mp1.stop();
                        btnMyHangUp.setVisibility(View.VISIBLE);
                        btnMySendCall.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }
    }

    private class SinchCallListener implements CallListener  //обрабатываем вызов
    {
        @Override
        public void onCallEnded(Call endedCall) {
            imgvCallViberation.setImageResource(R.drawable.end_call);
            // call is cleared first so the send button starts a new call next time. The call flags
            // are removed here, this user's incommingcall too, so the next call waits for Accept.
            call = null;
            callTimer.removeCallbacks(callTick);
            // The end reason's error is only logged; the screen is reset the same way whatever
            // ended the call.
            SinchError error = endedCall.getDetails().getError();
            Log.d(TAG, "onCallEnded: " + error);
            calltext = "Call";
            tvcallState.setText(R.string.call_ended);
            // Volume keys go back to their default stream now that no call audio plays.
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE); //сброс звучания

            //удаление всего связанного со звонком
            classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).child("call").removeValue();
            classFirebase.getdbrefCalling().child(user_id_visited).child(classFirebase.getUserID()).child("call").removeValue();
            classFirebase.getdbrefCalling().child(user_id_visited).child(classFirebase.getUserID()).child("incommingcall").removeValue();
            classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).child("incommingcall").removeValue();

            btnMyHangUp.setVisibility(View.GONE);
            btnMySendCall.setVisibility(View.VISIBLE);
            imgvMute.setVisibility(View.GONE);
            imgvSpeaker.setVisibility(View.GONE);
            stopPlaying();
            mp1.stop();
        }

        @Override
        public void onCallEstablished(Call establishedCall) {
            // Connected: volume keys now adjust the voice-call stream, and the mute and speaker
            // controls appear only in this state.
            imgvCallViberation.setImageResource(R.drawable.wifi_signal);
            blinkAnimation("phonecalling");
            tvcallState.setText(R.string.connected);
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            // The call time counts from here, each second, until the call ends or the screen goes.
            callEstablishedAt = SystemClock.elapsedRealtime();
            // Any earlier tick chain is removed first, so only one runs and the display updates
            // once a second.
            callTimer.removeCallbacks(callTick);
            callTimer.post(callTick);

            btnMyHangUp.setVisibility(View.VISIBLE);
            btnMySendCall.setVisibility(View.GONE);
            imgvMute.setVisibility(View.VISIBLE);
            imgvSpeaker.setVisibility(View.VISIBLE);
            stopPlaying();
            mp1.stop();
        }

        @Override
        public void onCallProgressing(Call progressingCall) {
            // Sinch reports the far side as ringing, so the caller hears the looping ring-back
            // tone until connected, ended, or the other side's entry disappears.
            imgvCallViberation.setImageResource(R.drawable.call);
            blinkAnimation("phonecalling");
            tvcallState.setText(R.string.ringing);
            playSound("ringing");
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {

        }
    }

}
