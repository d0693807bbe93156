package com.dalvevel.gabbychat.MyProfile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dalvevel.gabbychat.AppTestBase;
import com.dalvevel.gabbychat.Home.HomeActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.UserProfileActivity;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of my profile's jobs share: users, the way in, followers, a picture to pick. */
abstract class MyProfileTestBase extends AppTestBase {

    /**
     * Set by signUpAll, or by a test that signs up only the users it needs.
     */
    String bob, cat, ann;

    /** Bob Ray, Cat Fox and Ann Lee sign up (bob, cat and ann are their ids); Ann stays signed in. */
    void signUpAll() {
        bob = signUp("Bob", "Ray", true, "1988");
        cat = signUp("Cat", "Fox", false, "1995");
        ann = signUp("Ann", "Lee", false, "1990");
    }

    /** Signs up "Bob Ray" as bobray, bob@x.com, and leaves him signed in. */
    static String signUp(String first, String last, boolean man, String birthYear) {
        // Every user gets the same password, so signInAs needs only the first name.
        return signUp(first, last, (first + last).toLowerCase(), first.toLowerCase() + "@x.com", "secret1", man, birthYear);
    }

    static void signInAs(String first) {
        // The email and password must match what signUp built from the first name.
        signInAs(first.toLowerCase() + "@x.com", "secret1");
    }

    /** Opens my profile as the header of the home screen does. */
    static ProfileActivity openProfile() {
        return openProfile(start(HomeActivity.class, new Intent()));
    }

    static ProfileActivity openProfile(HomeActivity home) {
        click(home, R.id.imgProfileMyHome);
        return (ProfileActivity) follow(home);
    }

    /** Taps an item of the screen's toolbar menu. */
    static void menu(Activity activity, int toolbar, int item) {
        ((Toolbar) activity.findViewById(toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    static UserProfileActivity visit(String userId) {
        return start(UserProfileActivity.class, new Intent().putExtra("from_user_id", userId));
    }

    /** The follower asks on the followed user's profile, who accepts on the follower's; ends signed in as the followed. */
    static void follows(String follower, String followerId, String followed, String followedId) {
        signInAs(follower);
        // A follow needs the followed user's accept, given with the same button on the follower's
        // profile.
        click(visit(followedId), R.id.btnFollow);
        signInAs(followed);
        click(visit(followerId), R.id.btnFollow);
    }

    static void postFromHome(HomeActivity home, String text) {
        type(home, R.id.edtTextPost, text);
        click(home, R.id.imgvSendPost);
    }

    /** The user lets the app read pictures (as at the first prompt). */
    static void allowPictures() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }


    /** The texts shown under the view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view adds no text, and neither does anything beneath it, so GONE rows and
        // empty-state layouts count for nothing.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // Empty TextViews are skipped, so the index of a text depends only on the texts actually
        // shown.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The rows that the list shows, from the top down. */
    static List<View> rows(View list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) rows.add(((ViewGroup) list).getChildAt(i));
        // A RecyclerView's child order need not match the screen, so sort by each row's top.
        rows.sort((a, b) -> a.getTop() - b.getTop());
        return rows;
    }

    /** Lets background work (Picasso's loads) finish, running what it posts to the main looper. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 250 tries of 20 ms, about five seconds, before the assertion fails.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Idling between sleeps runs the callbacks that background loads posted to the main
            // looper.
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        // Null passes through as null; any value that is not a Map throws ClassCastException here.
        return (Map<String, Object>) value;
    }

}
