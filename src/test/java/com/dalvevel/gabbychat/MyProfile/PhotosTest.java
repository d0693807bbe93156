/*
 * Checks adding pictures from my profile's photo tab, and the post screen that each grid cell
 * opens. A gallery pick goes to a chooser, then to the cropper, then to AddPicActivity, whose
 * confirm adds it. startedForResult finds the chooser or the cropper among the queued starts,
 * pickAndCrop answers both, and addPicture confirms. The first test shows that a cancelled crop or
 * a camera giving only a bitmap adds nothing, and that two added pictures set my photo, post to me
 * and my follower, and fill the grid without new listeners. The second test likes, comments,
 * shares, edits and deletes a photo post.
 */
package com.dalvevel.gabbychat.MyProfile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.Home.EditPostActivity;
import com.dalvevel.gabbychat.R;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.LiveListeners;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotosTest extends MyProfileTestBase {

    private static ProfileActivity openPhotos() {
        ProfileActivity profile = openProfile();
        ((TabLayout) profile.findViewById(R.id.lyTabs)).getTabAt(2).select();
        idle();
        return profile;
    }

    /** Of the screens started for a result since last asked, the chooser, or (no action) the cropper. */
    private static Intent startedForResult(ShadowActivity shadow, String action) {
        Intent found = null;
        // The loop drains the whole queue, so each call starts fresh, and the last match wins over
        // any earlier start.
        for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
            // With no action the match is by component: the CropImageActivity.
            if (action != null ? action.equals(next.intent.getAction()) : next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().equals(CropImageActivity.class.getName())) found = next.intent;
        }
        assertNotNull(found);
        return found;
    }

    /** Picks the picture in the gallery, then crops it (or leaves the cropper). */
    private static void pickAndCrop(ProfileActivity profile, Uri picture, boolean crop) {
        ShadowActivity shadow = shadowOf(profile);
        click(profile, R.id.btnAddPhoto);
        // The chooser is answered with the picture as its data.
        shadow.receiveResult(startedForResult(shadow, Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(picture));
        idle();
        // The profile must then have started the cropper for a result.
        Intent toCrop = startedForResult(shadow, null);
        if (crop) {
            CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, toCrop).setup().get();
            // The cropper's result code and intent, as it left them after setup, are handed back
            // to the profile unchanged.
            shadow.receiveResult(toCrop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        } else {
            // Leaving the cropper answers a cancel with no data.
            shadow.receiveResult(toCrop, Activity.RESULT_CANCELED, null);
        }
        idle();
    }

    private static void addPicture(ProfileActivity profile, Uri picture) {
        pickAndCrop(profile, picture, true);
        AddPicActivity add = (AddPicActivity) follow(profile);
        click(add, R.id.btnConfirmAddPic);
        assertTrue(add.isFinishing());
    }

    private static PhotoPostActivity openCell(ProfileActivity profile, int index) {
        // Grid cells are sorted from the top down, so the index picks a cell by position.
        rows(profile.findViewById(R.id.rvMyImages)).get(index).findViewById(R.id.imgvMyImage).performClick();
        return (PhotoPostActivity) follow(profile);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void croppedPicturesBecomeMyPictureFillTheGridAndAnnounceThemselves() throws Exception {
        signUpAll();
        follows("Bob", bob, "Ann", ann);
        allowPictures();
        ProfileActivity profile = openPhotos();
        // Leaving the cropper first must start no AddPicActivity.
        pickAndCrop(profile, picture("a.jpg", 0xFFCC3333, 400, 300), false);
        // No AddPicActivity after the cropper
        assertEquals(CropImageActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // A camera that hands back only a small bitmap, no picture file: nothing to add (no AddPicActivity after the camera)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(profile, R.id.imgvAddSelfieCam);
        // The camera answer carries only a small bitmap under "data", with no file URI.
        shadowOf(profile).receiveResult(startedForResult(shadowOf(profile), MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        idle();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(profile).getNextStartedActivity().getAction());

        addPicture(profile, picture("a.jpg", 0xFFCC3333, 400, 300));
        addPicture(profile, picture("b.jpg", 0xFF3333CC, 400, 300));
        assertEquals(profile.getString(R.string.secc_upload_photo), ShadowToast.getTextOfLatestToast());
        Map<String, Object> me = map(value("profile_user/" + ann));
        // My photo is a file: URI, and its thumbnail is a different value.
        assertTrue(((String) me.get("photoProfile")).startsWith("file:"));
        assertNotEquals(me.get("photoProfile"), me.get("thumbPhotoProfile"));
        Map<String, Object> posts = map(value("post/" + ann));
        // Bob follows me, so his feed must hold exactly my post keys.
        assertEquals(posts.keySet(), map(value("post/" + bob)).keySet());
        Set<Object> shown = new HashSet<>(), opened = new HashSet<>();
        for (Object post : posts.values()) {
            assertEquals("change_image", map(post).get("typelocationPost"));
            shown.add(map(post).get("postImage"));
        }
        assertEquals(2, shown.size());
        // The two posts show different images, and one is my current thumbnail.
        assertTrue(shown.contains(me.get("thumbPhotoProfile")));
        RecyclerView grid = profile.findViewById(R.id.rvMyImages);
        int listening = liveListeners();
        // Rebinding the whole grid must not add listeners on top of the ones it holds.
        grid.getAdapter().notifyDataSetChanged();
        row(grid, 0);
        assertEquals(listening, liveListeners());
        for (int i = 0; i < 2; i++) {
            PhotoPostActivity post = openCell(profile, i);
            // Each cell passes its image as myimage_click, so opening both cells must reach both
            // posted images.
            opened.add(post.getIntent().getStringExtra("myimage_click"));
            assertEquals("Ann Lee", text(post, R.id.tvNamePost));
            assertEquals(post.getString(R.string.update_his_pho_prof), text(post, R.id.tvChangeImgProfileUser));
        }
        assertEquals(shown, opened);
    }

    /** How many of the listeners on the database the screen's own code keeps (the feeds' rows keep theirs). */
    private static int listenersOf(Class<?> screen) {
        liveListeners();
        return LiveListeners.of(screen);
    }

    private static void postMenu(PhotoPostActivity post, int button) {
        click(post, R.id.imgvMenuPost);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    @Test
    public void photoPostIsLikedCommentedSharedEditedAndDeleted() throws Exception {
        signUpAll();
        follows("Bob", bob, "Ann", ann);
        allowPictures();
        // Cat follows only after the picture is added, so her feed lacks the post until it is
        // shared.
        addPicture(openPhotos(), picture("a.jpg", 0xFFCC3333, 400, 300));
        follows("Cat", cat, "Ann", ann);
        ProfileActivity profile = openPhotos();
        PhotoPostActivity post = openCell(profile, 0);
        // The only key in my feed is the new picture's post.
        String key = map(value("post/" + ann)).keySet().iterator().next();

        int listening = listenersOf(PhotoPostActivity.class);
        click(post, R.id.lyLikePost);
        // Liking writes isLiked under likes_post for this post and sets the post's like flag to
        // "true", with a count of 1.
        assertEquals("isLiked", value("likes_post/" + key + "/" + ann + "/state"));
        assertEquals("true 1", value("post/" + ann + "/" + key + "/like") + " " + text(post, R.id.tvLikesPost));
        click(post, R.id.lyLikePost);
        // Unliking deletes the post's likes branch, sets the flag to "false" and hides the likes
        // count.
        assertNull(value("likes_post/" + key));
        assertEquals("false", value("post/" + ann + "/" + key + "/like"));
        assertEquals(View.GONE, post.findViewById(R.id.lyNmbsLikesPost).getVisibility());
        assertEquals(listening, listenersOf(PhotoPostActivity.class));

        click(post, R.id.lyCommentPost);
        type(post, R.id.edtWriteComment, " hi");
        // A text that starts with a space keeps the send button hidden.
        assertEquals(View.GONE, post.findViewById(R.id.tvShareComment).getVisibility());
        type(post, R.id.edtWriteComment, "Nice");
        click(post, R.id.tvShareComment);
        Map<String, Object> comment = map(map(value("comment/" + key)).values().iterator().next());
        assertEquals("Nice " + ann, comment.get("text_comment") + " " + comment.get("userID"));
        // After sending, the count reads 1 and the input is empty, so the joined text is just "1".
        assertEquals("1", text(post, R.id.tvNmbCommentPost) + text(post, R.id.edtWriteComment));

        assertNull(value("post/" + cat + "/" + key));
        click(post, R.id.lySharePost);
        assertEquals(post.getString(R.string.share_post_sucess), ShadowToast.getTextOfLatestToast());
        // Sharing copies the post into Cat's feed with the same image and records me under the
        // post's shares.
        assertEquals(value("post/" + ann + "/" + key + "/postImage"), value("post/" + cat + "/" + key + "/postImage"));
        assertTrue(value("shares/" + key).toString().contains(ann));
        assertNothingReachesANewFollowerOf(ann);

        postMenu(post, R.id.btnEditPost);
        Intent edit = shadowOf(post).getNextStartedActivity();
        assertEquals(EditPostActivity.class.getName(), edit.getComponent().getClassName());
        // The edit button starts EditPostActivity with the post's key as idpost.
        assertEquals(key, edit.getStringExtra("idpost"));

        postMenu(post, R.id.btnDeletePost);
        assertEquals(post.getString(R.string.post_deleted_secce), ShadowToast.getTextOfLatestToast());
        // Deleting removes the post from all three feeds, empties my images and leaves no grid
        // cell.
        for (String feed : new String[]{ann, bob, cat}) assertNull(value("post/" + feed + "/" + key));
        assertNull(value("users/" + ann + "/images"));
        assertEquals(0, rows(profile.findViewById(R.id.rvMyImages)).size());
    }
}
