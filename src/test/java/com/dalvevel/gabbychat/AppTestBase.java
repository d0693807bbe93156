package com.dalvevel.gabbychat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.Chat.ChatActivity;
import com.dalvevel.gabbychat.Home.HomeActivity;
import com.dalvevel.gabbychat.Login.LoginAndRegisterActivity;
import com.dalvevel.gabbychat.MyProfile.ProfileActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.LiveListeners;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: each test starts as a new process would (a fresh database, nobody
 * signed in), and users are made through the sign-up screen as a new user makes them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void freshProcess() throws Exception {
        // No test sees the data or the signed-in user of another test.
        FirebaseDatabase.resetForTests();
        FirebaseAuth.resetForTests();
        // Libraries' singletons of the last test's process go: Picasso's (its context comes from
        // the provider of the merged manifest, which Robolectric does not create) and the queue of
        // Snackbars (one still "showing" there would hold back this test's).
        clearSingleton(Picasso.class, "singleton");
        clearSingleton(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager");
        Robolectric.setupContentProvider(PicassoProvider.class);
        // AsyncTasks run at once on the main thread; the sign-in button's fixed 10 s wait is cut
        // short by an interrupt, which the code treats as the end of the wait.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                // The flag is set before the task runs, so its wait returns at once.
                Thread.currentThread().interrupt();
                task.run();
                // The flag is then cleared, so later code on this thread does not see an
                // interrupt.
                Thread.interrupted();
            }
        });
    }

    private static void clearSingleton(Class<?> owner, String field) throws Exception {
        Field singleton = owner.getDeclaredField(field);
        singleton.setAccessible(true);
        // The field is static, so the receiver is null.
        singleton.set(null, null);
    }

    /** Runs what is queued on the main looper: database events, task callbacks, clicks' effects. */
    protected static void idle() {
        // Only tasks due now run. Delayed ones, such as Snackbar timeouts, need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** How many listeners the app keeps on the database now (a screen that is gone should keep none). */
    protected static int liveListeners() {
        // Removals queued by a finished screen run first, so they are counted.
        idle();
        return LiveListeners.count();
    }

    /** The value at a database path, as the app would read it (null when absent). */
    protected static Object value(String path) {
        // An array lets the listener hand back the value. If the read is cancelled it stays null,
        // the same as an absent value.
        final Object[] result = new Object[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                result[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return result[0];
    }

    /** Starts the activity as the system would, and brings it to the resumed state. */
    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the given one asked for last, as the system would. */
    protected static Activity follow(Activity from) {
        // The intent is taken off Robolectric's list, so the same start is not followed twice.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        try {
            // This needs an explicit intent, because the class is read from its component.
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick runs the listener at once, and idle() then runs what it posted.
        view.performClick();
        idle();
    }

    /** The text of the last Snackbar shown in the view's tree (null when none). */
    protected static String snackbar(View view) {
        String text = view.getId() == com.google.android.material.R.id.snackbar_text ? ((TextView) view).getText().toString() : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String inner = snackbar(((ViewGroup) view).getChildAt(i));
            // Children are walked in order and a later find replaces an earlier one, so the last
            // Snackbar in tree order wins.
            if (inner != null) text = inner;
        }
        return text;
    }

    /**
     * The text of the activity's last Snackbar, which is then let run out (LENGTH_LONG): the next
     * one shows on its own, as Robolectric's frames now and then lose one that waits for the
     * last one's exit.
     */
    protected static String snackbar(Activity activity) {
        String text = snackbar(activity.getWindow().getDecorView());
        // LENGTH_LONG lasts 2,750 ms, so after 3 s this Snackbar is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return text;
    }

    /**
     * Signs up through the launcher's sign-up page, as a new user does, and leaves the user
     * signed in. Returns the new user's id.
     */
    protected static String signUp(String firstName, String lastName, String username, String email,
                                   String password, boolean man, String birthYear) {
        LoginAndRegisterActivity login = start(LoginAndRegisterActivity.class, new Intent());
        // Page 1 of the launcher's pager is sign-up.
        login.setViewPager(1);
        idle();
        type(login, R.id.edtFirstName, firstName);
        type(login, R.id.edtLastName, lastName);
        type(login, R.id.edtUsernameSignUp, username);
        type(login, R.id.edtEmailSignUp, email);
        type(login, R.id.edtPassSignUp, password);
        Spinner years = login.findViewById(R.id.spYear);
        for (int i = 0; i < years.getCount(); i++) {
            // If no year matches, the spinner keeps its default.
            if (years.getItemAtPosition(i).toString().equals(birthYear)) years.setSelection(i);
        }
        login.findViewById(man ? R.id.rbMen : R.id.rbWoman).performClick();
        // A click toggles the box, so it must start unchecked.
        login.findViewById(R.id.chbConditions).performClick();
        click(login, R.id.btnSignUp);
        // Sign-up must finish within the tasks that click's idle() runs, or this is null.
        String uid = FirebaseAuth.getInstance().getUid();
        assertNotNull("sign-up did not sign the user in", uid);
        return uid;
    }

    /** Types into the sign-in page of a launcher screen and taps its button, as a returning user does. */
    protected static void signIn(Activity login, String email, String password) {
        type(login, R.id.edtEmail, email);
        type(login, R.id.edtPass, password);
        click(login, R.id.btnSignIn);
    }

    /** Signs in as an existing user without the screens (for tests of other jobs). */
    protected static void signInAs(String email, String password) {
        // Signing out first ensures the given user is signed in even if another already was.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
        idle();
    }

    /** The birth year to pick at sign-up for the given age (sign-up counts whole years from now). */
    protected static String bornYearsAgo(int age) {
        // The result is the current year minus age, as text. Only years count, so the month makes
        // no difference.
        return String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - age);
    }

    /** Sets where the signed-in user lives, as a user does: own profile, Edit, type it, Save. */
    protected static void setLiveIn(String place) {
        ProfileActivity profile = start(ProfileActivity.class, new Intent());
        click(profile, R.id.btnEditProfile);
        Activity edit = follow(profile);
        type(edit, R.id.edtLiveInEdit, place);
        click(edit, R.id.btnSaveProfile);
    }

    /** The row at a position of a list, laid out as the screen shows it (null if there is none). */
    protected static View row(RecyclerView list, int position) {
        // Scrolling first makes the list bind a holder for the position.
        list.scrollToPosition(position);
        // Robolectric does no layout of its own. Without an explicit measure and layout at 1080 ×
        // 1920, no holder is found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Signs in, opens the home screen as the sign-in page does, and taps a tab of its bottom bar. */
    protected static HomeActivity home(String email, String password, int tab) {
        signInAs(email, password);
        HomeActivity home = start(HomeActivity.class, new Intent());
        // tab is the view id of a bottom-bar item.
        home.findViewById(tab).performClick();
        idle();
        return home;
    }

    /** The signed-in user opens the chat with a user (as a message button does), sends a text, leaves. */
    protected static void sendText(String toUid, String text) {
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("from_user_id", toUid)).setup();
        idle();
        type(chat.get(), R.id.edtWriteMessage, text);
        click(chat.get(), R.id.imgvSendMessage);
        // Ending the chat this way runs what leaving the screen runs and lets go of its listeners.
        chat.pause().stop().destroy();
        idle();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Asserts that an uploaded file is named by the date and time of its upload (after since), to the second. */
    protected static void assertNamedSince(Object url, long since) throws ParseException {
        // File names look like dd-MM-yyyy-HH-mm-ss.jpg, and the extension is cut before parsing.
        String name = Uri.parse(String.valueOf(url)).getLastPathSegment().replaceAll("\\.jpg$", "");
        long named = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss").parse(name).getTime();
        // Names carry no milliseconds, so since is rounded down to the second: 12,345,678 gives
        // 12,345,000.
        assertTrue(name, named >= since / 1000 * 1000 && named <= System.currentTimeMillis());
    }

    /** Someone new follows the user (the edge an accepted request writes): nothing sent before reaches their feed. */
    protected static void assertNothingReachesANewFollowerOf(String user) {
        // The follower edge is written straight to the database under the key "newcomer", and
        // post/newcomer is that follower's feed.
        ref("Followers/" + user + "/newcomer/follow").setValue("fan");
        idle();
        assertNull(value("post/newcomer"));
    }

    /** A small PNG of one colour in the app's cache folder, as a gallery would hand it over. */
    protected static Uri picture(String name, int color, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
