package com.dalvevel.gabbychat.MyProfile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.dalvevel.gabbychat.Home.EditPostActivity;
import com.dalvevel.gabbychat.R;
import com.google.android.material.tabs.TabLayout;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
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

    /** Picks the picture in the gallery, then crops it (or cancels the cropper). */
    private static void pickAndCrop(ProfileActivity profile, Uri picture, boolean crop) {
        ShadowActivity shadow = shadowOf(profile);
        click(profile, R.id.btnAddPhoto);
        idle();
        shadow.receiveResult(startedForResult(shadow, Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(picture));
        idle();
        Intent toCrop = startedForResult(shadow, null);
        if (crop) {
            CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, toCrop).setup().get();
            shadow.receiveResult(toCrop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        } else {
            shadow.receiveResult(toCrop, Activity.RESULT_CANCELED, null);
        }
        idle();
    }

    /** Of the screens started for a result since last asked, the chooser or (no action) the cropper. */
    private static Intent startedForResult(ShadowActivity shadow, String action) {
        Intent found = null;
        for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
            if (action != null ? action.equals(next.intent.getAction())
                    : next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(CropImageActivity.class.getName()))
                found = next.intent;
        }
        assertNotNull(found);
        return found;
    }

    private static void addPicture(ProfileActivity profile, Uri picture) {
        pickAndCrop(profile, picture, true);
        AddPicActivity add = (AddPicActivity) follow(profile);
        click(add, R.id.btnConfirmAddPic);
        assertTrue(add.isFinishing());
    }

    private static View cell(ProfileActivity profile, int index) {
        return rows(profile.findViewById(R.id.rvMyImages)).get(index).findViewById(R.id.imgvMyImage);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void croppedPicturesBecomeMyPictureFillTheGridAndAnnounceThemselves() throws Exception {
        String bob = signUp("Bob", "Ray", "bobray", "bob@x.com", "secret1", true, "1980");
        String ann = signUp("Ann", "Lee", "annlee", "ann@x.com", "secret1", false, "1990");
        followThroughProfiles("bob@x.com", bob, "ann@x.com", ann);
        allowPictures();
        ProfileActivity profile = openPhotos();
        pickAndCrop(profile, picture("a.jpg", 0xFFCC3333), false);
        // The last screen started is still the cropper: no AddPicActivity.
        assertEquals(CropImageActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        addPicture(profile, picture("a.jpg", 0xFFCC3333));
        addPicture(profile, picture("b.jpg", 0xFF3333CC));
        assertEquals(profile.getString(R.string.secc_upload_photo), ShadowToast.getTextOfLatestToast());
        Map<String, Object> me = (Map<String, Object>) value("profile_user/" + ann);
        String thumb = (String) me.get("thumbPhotoProfile");
        assertTrue(((String) me.get("photoProfile")).startsWith("file:"));
        Map<String, Object> posts = (Map<String, Object>) value("post/" + ann);
        assertEquals(2, posts.size());
        assertEquals(posts.keySet(), ((Map<String, Object>) value("post/" + bob)).keySet());
        String last = null;
        for (Object post : posts.values()) {
            assertEquals("change_image", ((Map<String, Object>) post).get("typelocationPost"));
            last = (String) ((Map<String, Object>) post).get("postImage");
        }
        assertEquals(thumb, last);
        assertEquals(2, rows(profile.findViewById(R.id.rvMyImages)).size());

        View newest = null;
        for (int i = 0; i < 2; i++) {
            cell(profile, i).performClick();
            PhotoPostActivity post = (PhotoPostActivity) follow(profile);
            if (thumb.equals(post.getIntent().getStringExtra("myimage_click"))) newest = cell(profile, i);
            assertEquals("Ann Lee", text(post, R.id.tvNamePost));
            assertEquals(post.getString(R.string.update_his_pho_prof), text(post, R.id.tvChangeImgProfileUser));
        }
        assertNotNull(newest);
    }

    private static void menu(PhotoPostActivity post, int button) {
        click(post, R.id.imgvMenuPost);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        idle();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void photoPostIsLikedCommentedSharedEditedAndDeleted() throws Exception {
        String bob = signUp("Bob", "Ray", "bobray", "bob@x.com", "secret1", true, "1980");
        String cat = signUp("Cat", "Fox", "catfox", "cat@x.com", "secret1", false, "1995");
        String ann = signUp("Ann", "Lee", "annlee", "ann@x.com", "secret1", false, "1990");
        followThroughProfiles("bob@x.com", bob, "ann@x.com", ann);
        allowPictures();
        addPicture(openPhotos(), picture("a.jpg", 0xFFCC3333));
        followThroughProfiles("cat@x.com", cat, "ann@x.com", ann);
        ProfileActivity profile = openPhotos();
        cell(profile, 0).performClick();
        PhotoPostActivity post = (PhotoPostActivity) follow(profile);
        String key = ((Map<String, Object>) value("post/" + ann)).keySet().iterator().next();

        click(post, R.id.lyLikePost);
        assertEquals("isLiked", value("likes_post/" + key + "/" + ann + "/state"));
        assertEquals("true", value("post/" + ann + "/" + key + "/like"));
        assertEquals("1", text(post, R.id.tvLikesPost));
        click(post, R.id.lyLikePost);
        assertNull(value("likes_post/" + key));
        assertEquals("false", value("post/" + ann + "/" + key + "/like"));
        assertEquals(View.GONE, post.findViewById(R.id.lyNmbsLikesPost).getVisibility());

        click(post, R.id.lyCommentPost);
        type(post, R.id.edtWriteComment, " hi");
        assertEquals(View.GONE, post.findViewById(R.id.tvShareComment).getVisibility());
        type(post, R.id.edtWriteComment, "Nice");
        click(post, R.id.tvShareComment);
        Map<String, Object> comment = (Map<String, Object>) ((Map<String, Object>) value("comment/" + key)).values().iterator().next();
        assertEquals("Nice " + ann, comment.get("text_comment") + " " + comment.get("userID"));
        assertEquals("1", text(post, R.id.tvNmbCommentPost));
        assertEquals("", text(post, R.id.edtWriteComment));

        assertNull(value("post/" + cat + "/" + key));
        click(post, R.id.lySharePost);
        assertEquals(post.getString(R.string.share_post_sucess), ShadowToast.getTextOfLatestToast());
        assertEquals(value("post/" + ann + "/" + key + "/postImage"), value("post/" + cat + "/" + key + "/postImage"));
        assertTrue(value("shares/" + key).toString().contains(ann));

        menu(post, R.id.btnEditPost);
        Intent edit = shadowOf(post).getNextStartedActivity();
        assertEquals(EditPostActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(key, edit.getStringExtra("idpost"));

        menu(post, R.id.btnDeletePost);
        assertEquals(post.getString(R.string.post_deleted_secce), ShadowToast.getTextOfLatestToast());
        for (String feed : new String[]{ann, bob, cat}) assertNull(value("post/" + feed + "/" + key));
        assertNull(value("users/" + ann + "/images"));
        assertEquals(0, rows(profile.findViewById(R.id.rvMyImages)).size());
    }
}
