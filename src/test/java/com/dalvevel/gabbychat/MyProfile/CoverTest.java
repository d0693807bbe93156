/*
 * Checks changing my profile's cover, from the gallery pick to the posts it creates. pickCover
 * taps the cover button, expects a chooser, and feeds the given result code and URI back to the
 * profile. The test tries a cancel, a file that does not decode, a file URI and a gallery content
 * URI. It then checks the stored cover, the progress bar, the toast and the image view, and that
 * each accepted cover made one update_cover post that reached both followers.
 */
package com.dalvevel.gabbychat.MyProfile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.dalvevel.gabbychat.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes bitmaps really decode and compress, so a non-picture fails and the
 * stored cover's size can be read back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverTest extends MyProfileTestBase {

    /** Taps "change cover" and hands the gallery's answer back. */
    private static void pickCover(ProfileActivity profile, int result, Uri picture) {
        ShadowActivity shadow = shadowOf(profile);
        click(profile, R.id.btnUpdateCover);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The picked URI comes back as the result intent's data, as a gallery answer would.
        shadow.receiveResult(chooser.intent, result, new Intent().setData(picture));
        idle();
    }

    @Test
    public void newCoversShowInFullAndTheirPostsReachMyFeedAndMyFollowers() throws Exception {
        signUpAll();
        follows("Bob", bob, "Ann", ann);
        follows("Cat", cat, "Ann", ann);
        allowPictures();
        final ProfileActivity profile = openProfile();
        // A cancel carries no data; the "none" check below shows that it, and the undecodable
        // file, left the cover unchanged.
        pickCover(profile, Activity.RESULT_CANCELED, null);
        // A file that is no picture cannot be compressed: nothing changes
        File notAPicture = new File(profile.getCacheDir(), "notes.jpg");
        Files.write(notAPicture.toPath(), "not a picture".getBytes());
        pickCover(profile, Activity.RESULT_OK, Uri.fromFile(notAPicture));
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.pbChangeCoverProfile).getVisibility());
        assertEquals("none", value("profile_user/" + ann + "/photoCover"));

        // Taken before the first accepted pick, so the stored cover's name can be checked to be
        // made after it.
        long picked = System.currentTimeMillis();
        pickCover(profile, Activity.RESULT_OK, picture("cover1.jpg", 0xFF3366CC, 1600, 1200));
        Thread.sleep(1000); // storage names count seconds
        // A gallery hands over a content: URI
        Uri gallery = Uri.parse("content://media/external/images/media/2");
        // Registering a stream for the content URI lets the profile read the second picture
        // through its content resolver, as from a real gallery.
        shadowOf(profile.getContentResolver()).registerInputStream(gallery,
                new FileInputStream(picture("cover2.jpg", 0xFF33CC66, 1600, 1200).getPath()));
        pickCover(profile, Activity.RESULT_OK, gallery);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        String cover = (String) value("profile_user/" + ann + "/photoCover");
        // Only the bounds are decoded; a width of 1600 shows that the stored cover kept the
        // picture's full width.
        BitmapFactory.decodeFile(Uri.parse(cover).getPath(), size);
        assertEquals(1600, size.outWidth);
        assertNamedSince(cover, picked);
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.pbChangeCoverProfile).getVisibility());
        assertEquals(profile.getString(R.string.send_post_seccess), ShadowToast.getTextOfLatestToast());
        // The cover loads in the background, so the test polls until the image view holds a
        // drawable.
        waitFor(() -> ((ImageView) profile.findViewById(R.id.imgCovertProfile)).getDrawable() != null);

        // thumbs gathers each stored image's thumb_picture and shown gathers each post's
        // postImage; two of each, and equal sets, mean every accepted cover made exactly one post
        // showing its thumbnail.
        Set<Object> thumbs = new HashSet<>(), shown = new HashSet<>();
        for (Object image : map(value("users/" + ann + "/images")).values())
            thumbs.add(map(image).get("thumb_picture"));
        Map<String, Object> mine = map(value("post/" + ann));
        for (Object post : mine.values()) {
            assertEquals("update_cover", map(post).get("typelocationPost"));
            shown.add(map(post).get("postImage"));
        }
        assertEquals(2, thumbs.size());
        assertEquals(thumbs, shown);
        // Each follower's feed must hold exactly my post keys.
        for (String follower : new String[]{bob, cat})
            assertEquals(mine.keySet(), map(value("post/" + follower)).keySet());
        assertNothingReachesANewFollowerOf(ann);
    }
}
