package com.dalvevel.gabbychat.Home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.AppTestBase;
import com.google.firebase.database.ServerValue;

import org.junit.Before;

import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Two users, Ann and Bob, signed up through the launcher; the home screens' tests start from them. */
abstract class HomeTestBase extends AppTestBase {
    /**
     * Every user of these tests shares PASS.
     */
    static final String ANN = "ann@x.org", BOB = "bob@x.org", PASS = "secret1";
    /**
     * User ids returned by signUp, set anew before each test.
     */
    String ann, bob;

    @Before
    public void twoUsers() {
        ann = signUp("Ann", "Lee", "annlee", ANN, PASS, false, "1990");
        bob = signUp("Bob", "Ray", "bobray", BOB, PASS, true, "1991");
    }

    /** What UserProfileActivity's accept step writes, both ways: each follows the other. */
    void followEachOther() {
        // Each row reads: follower id, follower username, followed id, followed username.
        String[][] pairs = {{ann, "annlee", bob, "bobray"}, {bob, "bobray", ann, "annlee"}};
        for (String[] p : pairs) { // follower, username, followed, username
            // The followed user's Followers entry holds the follower's username tagged "fan". The
            // follower's Following entry holds the followed user's username tagged "follower".
            ref("Followers/" + p[2] + "/" + p[0]).setValue(edge("fan", p[1]));
            ref("Following/" + p[0] + "/" + p[2]).setValue(edge("follower", p[3]));
        }
        idle();
    }

    private static Map<String, Object> edge(String follow, String username) {
        Map<String, Object> map = new HashMap<>();
        map.put("follow", follow);
        // ServerValue.TIMESTAMP is replaced by the server's time when it is written.
        map.put("date", ServerValue.TIMESTAMP);
        map.put("username", username);
        return map;
    }

    static HomeActivity homeOf(String email) {
        signInAs(email, PASS);
        return start(HomeActivity.class, new Intent());
    }


    /**
     * Waits for Picasso to show a picture of the colour in the view: it decodes on its own threads
     * and hands the pictures over in batches a moment later, so the clock is moved on as well.
     */
    static void awaitPicture(ImageView view, int color) throws InterruptedException {
        // At most 250 rounds of 20 ms of real time and 100 ms of clock: about 5 s of waiting and
        // 25 s of clock.
        for (int i = 0; i < 250 && !shows(view, color); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The clock moves another 300 ms after the picture appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // Picasso's fade-in
        assertTrue("the picture was not shown", shows(view, color));
    }

    private static boolean shows(ImageView view, int color) {
        return view.getDrawable() instanceof BitmapDrawable && near(((BitmapDrawable) view.getDrawable()).getBitmap(), color);
    }

    /** Whether the middle of the bitmap has the colour (JPEG shifts it a little). */
    static boolean near(Bitmap bitmap, int color) {
        // The middle pixel is used, away from any edge or rounding.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // The channel differences must sum to less than 24. For example, 250,6,252 against magenta
        // 255,0,255 gives 5 + 6 + 3 = 14, which passes.
        return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                + Math.abs(Color.blue(pixel) - Color.blue(color)) < 24;
    }

    /** The picture stored at a download URL of the storage stand-in. */
    static Bitmap stored(Object url) throws IOException {
        // The download URL's path is a local file path.
        try (FileInputStream in = new FileInputStream(Uri.parse(String.valueOf(url)).getPath())) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** The row of the list whose label reads text, or null. */
    static View row(Activity activity, int list, int label, String text) {
        RecyclerView rows = activity.findViewById(list);
        // Only rows laid out as children are searched; rows that are off screen are never found.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(label)).getText().toString().equals(text)) return row;
        }
        return null;
    }
}
