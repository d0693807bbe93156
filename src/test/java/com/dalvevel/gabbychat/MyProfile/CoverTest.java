package com.dalvevel.gabbychat.MyProfile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.dalvevel.gabbychat.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class CoverTest extends MyProfileTestBase {

    /** Taps "change cover", allows reading pictures and hands the gallery's answer back. */
    private static void pickCover(ProfileActivity profile, int result, Uri picture) {
        ShadowActivity shadow = shadowOf(profile);
        click(profile, R.id.btnUpdateCover);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadow.receiveResult(chooser.intent, result, new Intent().setData(picture));
        idle();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void newCoversShowInFullAndTheirPostsReachMyFeedAndMyFollowers() throws Exception {
        String bob = signUp("Bob", "Ray", "bobray", "bob@x.com", "secret1", true, "1980");
        String cat = signUp("Cat", "Fox", "catfox", "cat@x.com", "secret1", false, "1995");
        String ann = signUp("Ann", "Lee", "annlee", "ann@x.com", "secret1", false, "1990");
        followThroughProfiles("bob@x.com", bob, "ann@x.com", ann);
        followThroughProfiles("cat@x.com", cat, "ann@x.com", ann);
        allowPictures();
        final ProfileActivity profile = openProfile();
        pickCover(profile, Activity.RESULT_CANCELED, null);
        assertEquals("none", value("profile_user/" + ann + "/photoCover"));
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.pbChangeCoverProfile).getVisibility());

        pickCover(profile, Activity.RESULT_OK, picture("cover1.jpg", 0xFF3366CC, 1600, 1200));
        String first = (String) value("profile_user/" + ann + "/photoCover");
        Thread.sleep(1000); // storage names count seconds
        pickCover(profile, Activity.RESULT_OK, picture("cover2.jpg", 0xFF33CC66, 1600, 1200));
        String second = (String) value("profile_user/" + ann + "/photoCover");
        assertNotEquals(first, second);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(Uri.parse(second).getPath(), size);
        assertEquals(1600, size.outWidth);
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.pbChangeCoverProfile).getVisibility());
        assertEquals(profile.getString(R.string.send_post_seccess), ShadowToast.getTextOfLatestToast());
        waitFor(() -> ((ImageView) profile.findViewById(R.id.imgCovertProfile)).getDrawable() != null);

        List<String> thumbs = new ArrayList<>();
        for (Object image : ((Map<String, Object>) value("users/" + ann + "/images")).values())
            thumbs.add((String) ((Map<String, Object>) image).get("thumb_picture"));
        assertEquals(2, thumbs.size());
        assertNotEquals(thumbs.get(0), thumbs.get(1));
        Map<String, Object> mine = (Map<String, Object>) value("post/" + ann);
        List<String> shown = new ArrayList<>();
        for (Object post : mine.values()) {
            assertEquals("update_cover", ((Map<String, Object>) post).get("typelocationPost"));
            shown.add((String) ((Map<String, Object>) post).get("postImage"));
        }
        assertEquals(new HashSet<>(thumbs), new HashSet<>(shown));
        for (String follower : Arrays.asList(bob, cat))
            assertEquals(mine.keySet(), ((Map<String, Object>) value("post/" + follower)).keySet());
    }
}
