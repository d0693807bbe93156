package com.dalvevel.gabbychat.MyProfile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvevel.gabbychat.AppTestBase;
import com.dalvevel.gabbychat.Home.HomeActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.UserProfileActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of my profile's jobs share: the way in, followers, and a picture to pick. */
abstract class MyProfileTestBase extends AppTestBase {

    /** Opens my profile as the header of the home screen does. */
    static ProfileActivity openProfile() {
        return openProfile(start(HomeActivity.class, new Intent()));
    }

    static ProfileActivity openProfile(HomeActivity home) {
        click(home, R.id.imgProfileMyHome);
        return (ProfileActivity) follow(home);
    }

    static UserProfileActivity visit(String userId) {
        return start(UserProfileActivity.class, new Intent().putExtra("from_user_id", userId));
    }

    /** The follower asks to follow through the followed user's profile, who accepts on the asker's. */
    static void followThroughProfiles(String followerEmail, String followerId, String followedEmail, String followedId) {
        signInAs(followerEmail, "secret1");
        click(visit(followedId), R.id.btnFollow);
        signInAs(followedEmail, "secret1");
        click(visit(followerId), R.id.btnFollow);
    }

    /** The user lets the app read pictures (answered once, at the first prompt). */
    static void allowPictures() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A small real picture in the app's cache folder, as the gallery hands it back. */
    static Uri picture(String name, int color) throws Exception {
        return picture(name, color, 400, 300);
    }

    static Uri picture(String name, int color, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** The texts shown under the view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The rows that the list shows, from the top down. */
    static List<View> rows(View list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) rows.add(((ViewGroup) list).getChildAt(i));
        Collections.sort(rows, new Comparator<View>() {
            @Override
            public int compare(View a, View b) {
                return a.getTop() - b.getTop();
            }
        });
        return rows;
    }

    /** Lets background work (Picasso's loads) finish, running what it posts to the main looper. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
