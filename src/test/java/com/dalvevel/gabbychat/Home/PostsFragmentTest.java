/*
 * Tests the posts feed on HomeActivity and the screens it opens: the likers list, the comments
 * screen, editing with cropping, and the full-screen picture. Each test signs Ann and Bob in
 * through homeOf; when they follow each other, Ann's posts are copied into Bob's feed under the
 * same key. Posts are checked in the database through key, which scans post/<user> for a post's
 * text, and post, which returns that post's map; rows are found on screen by the same text. Native
 * graphics mode lets picture colours be decoded and compared, and the 2400dp-tall screen gives the
 * lists room to lay out several rows. Listener counts check that closed or rebound screens leave
 * nothing attached.
 */
package com.dalvevel.gabbychat.Home;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.MyProfile.ProfileActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.UserProfileActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feed of posts (PostsFragment) and the screens it opens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2400dp")
public class PostsFragmentTest extends HomeTestBase {

    @Test
    public void publishesTextAndPicturePostsToMyFeedAndMyFollowers() throws Exception {
        // Following comes first, so the posts below are copied into Bob's feed.
        followEachOther();
        HomeActivity home = homeOf(ANN);
        // Empty text shows a snackbar and writes no post node at all.
        publish(home, "");
        assertEquals(home.getString(R.string.sb_sent_emptypost), snackbar(home));
        assertNull(value("post"));

        publish(home, "First post");
        assertEquals(home.getString(R.string.send_post_seccess), ShadowToast.getTextOfLatestToast());
        write(home, "With a picture");
        attach(home, "blue.png", Color.BLUE);
        // Taken before the send, so the upload's name, drawn from the wall clock, must fall at or
        // after it.
        long sent = System.currentTimeMillis();
        click(home, R.id.imgvSendPost);

        View pictured = row(home, R.id.rvPosts, R.id.tvTextPost, "With a picture");
        assertNotNull(row(home, R.id.rvPosts, R.id.tvTextPost, "First post"));
        assertEquals("Ann Lee", text(pictured, R.id.tvNamePost));
        // postImage holds the uploaded file's URL.
        String url = String.valueOf(post(ann, "With a picture").get("postImage"));
        assertTrue(near(stored(url), Color.BLUE));
        assertNamedSince(url, sent);
        // Ann's images node has one entry, the same URL as her thumb_picture.
        assertEquals(url, ((Map<?, ?>) ((Map<?, ?>) value("users/" + ann + "/images")).values().iterator().next()).get("thumb_picture"));
        awaitPicture((ImageView) pictured.findViewById(R.id.imgvPhotoPost), Color.BLUE);
        // Her own post shows the menu; Bob's copy hides it.
        assertEquals(View.VISIBLE, pictured.findViewById(R.id.imgvMenuPost).getVisibility());

        // A later picture post from the same feed keeps its own file (named by the wall clock's second).
        Thread.sleep(1000);
        write(home, "Another picture");
        attach(home, "red.png", Color.RED);
        click(home, R.id.imgvSendPost);
        assertTrue(near(stored(post(ann, "Another picture").get("postImage")), Color.RED));
        assertTrue(near(stored(url), Color.BLUE));

        // Bob follows Ann: his feed holds her posts, with their text, and no menu to change them.
        HomeActivity bobs = homeOf(BOB);
        // A follower's copy keeps the poster's userID and the same picture URL.
        assertEquals(ann, post(bob, "First post").get("userID"));
        assertEquals(url, post(bob, "With a picture").get("postImage"));
        View copy = row(bobs, R.id.rvPosts, R.id.tvTextPost, "First post");
        assertEquals("Ann Lee", text(copy, R.id.tvNamePost));
        assertEquals(View.GONE, copy.findViewById(R.id.imgvMenuPost).getVisibility());
    }

    @Test
    public void aRemovedOrCancelledPictureIsNotSent() throws Exception {
        HomeActivity home = homeOf(ANN);
        write(home, "No picture after all");
        attach(home, "red.png", Color.RED);
        // The close button drops the attached picture, so the post is stored with postImage
        // "none".
        click(home, R.id.imgvExitPicPost);
        click(home, R.id.imgvSendPost);
        assertEquals("none", post(ann, "No picture after all").get("postImage"));

        // The gallery is left without a pick: nothing is attached.
        write(home, "Gallery closed");
        // With the permission granted, the tap opens the gallery instead of asking for it.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(home, R.id.imgvAddPhotoToPost);
        // A cancelled pick returns no data, and the preview stays hidden.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(View.GONE, home.findViewById(R.id.constDisplayImagePost).getVisibility());
        click(home, R.id.imgvSendPost);
        assertEquals("none", post(ann, "Gallery closed").get("postImage"));
        // No picture was uploaded, so no images node exists.
        assertNull(value("users/" + ann + "/images"));
    }

    @Test
    public void likesAndUnlikesAndListsTheLikers() {
        followEachOther();
        // Bob's thumb "none" makes his liker row show the man default below.
        ref("profile_user/" + bob + "/thumbPhotoProfile").setValue("none");
        HomeActivity home = homeOf(ANN);
        publish(home, "Like me");
        publish(home, "Not me");
        String key = key(ann, "Like me");
        click(row(home, R.id.rvPosts, R.id.tvTextPost, "Like me"), R.id.lyLikePost);
        // The like flag lives on each feed's copy of the post, here Ann's own.
        assertEquals("true", value("post/" + ann + "/" + key + "/like"));

        HomeActivity bobs = homeOf(BOB);
        View liked = row(bobs, R.id.rvPosts, R.id.tvTextPost, "Like me");
        click(liked, R.id.lyLikePost);
        // Two likes, Ann's and Bob's, shown on Bob's row and updated on Ann's.
        assertEquals("2", text(liked, R.id.tvLikesPost));
        assertEquals("2", text(row(home, R.id.rvPosts, R.id.tvTextPost, "Like me"), R.id.tvLikesPost));
        // The likes count area is hidden on a post nobody liked.
        assertEquals(View.GONE, row(bobs, R.id.rvPosts, R.id.tvTextPost, "Not me").findViewById(R.id.lyNmbsLikesPost).getVisibility());

        int before = liveListeners();
        click(liked, R.id.lyNmbsLikesPost);
        // The likers screen is built from the intent Bob's tap queued, so the test can drive its
        // lifecycle and destroy it.
        ActivityController<ListLikesActivity> screen = Robolectric.buildActivity(ListLikesActivity.class,
                shadowOf(bobs).getNextStartedActivity()).setup();
        Activity likers = screen.get();
        idle();
        assertEquals(2, ((RecyclerView) likers.findViewById(R.id.rcvLikesPost)).getChildCount());
        assertEquals(R.mipmap.man_defaultphoto, shown(row(likers, R.id.rcvLikesPost, R.id.tvNameLiker, "Bob Ray"), R.id.imgProfileLiker));
        // Another user's name opens UserProfileActivity with that uid.
        click(row(likers, R.id.rcvLikesPost, R.id.tvNameLiker, "Ann Lee"), R.id.tvNameLiker);
        Intent profile = shadowOf(likers).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann, profile.getStringExtra("from_user_id"));
        // The viewer's own row, Bob's, opens ProfileActivity instead.
        click(row(likers, R.id.rcvLikesPost, R.id.tvNameLiker, "Bob Ray"), R.id.imgProfileLiker);
        assertEquals(ProfileActivity.class.getName(), shadowOf(likers).getNextStartedActivity().getComponent().getClassName());
        screen.pause().stop().destroy();
        assertEquals("the closed list keeps no listener", before, liveListeners());

        // A second tap unlikes: the count drops to "1", Bob's likes_post entry goes, and his
        // copy's like becomes "false".
        click(liked, R.id.lyLikePost);
        assertEquals("1", text(liked, R.id.tvLikesPost));
        assertNull(value("likes_post/" + key + "/" + bob));
        assertEquals("false", value("post/" + bob + "/" + key + "/like"));
    }

    @Test
    public void commentsInlineAndOnTheCommentsScreen() {
        // Ann's thumb "none" leads to the woman default on her comment row.
        ref("profile_user/" + ann + "/thumbPhotoProfile").setValue("none");
        HomeActivity home = homeOf(ANN);
        publish(home, "Talk to me");
        View post = row(home, R.id.rvPosts, R.id.tvTextPost, "Talk to me");
        click(post, R.id.lyCommentPost);
        assertEquals(View.VISIBLE, post.findViewById(R.id.lyNewComment).getVisibility());
        // Text of a single space hides the share button, as empty text does.
        type(post, R.id.edtWriteComment, " ");
        assertEquals(View.GONE, post.findViewById(R.id.tvShareComment).getVisibility());
        type(post, R.id.edtWriteComment, "Nice");
        click(post, R.id.tvShareComment);
        // Sharing clears the field, and the post's comment count becomes "1".
        assertEquals("", text(post, R.id.edtWriteComment));
        assertEquals("1", text(post, R.id.tvNmbCommentPost));

        int before = liveListeners();
        click(post, R.id.lyNmbsCmtsPost);
        ActivityController<CommentsPostActivity> screen = Robolectric.buildActivity(CommentsPostActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        Activity comments = screen.get();
        idle();
        View nice = row(comments, R.id.rcvComments, R.id.tvTextComment, "Nice");
        assertEquals(R.mipmap.woman_defaultphoto, shown(nice, R.id.imgProfileCommentPost));
        // Empty text hides the send button on the comments screen too.
        type(comments, R.id.edtWriteComment, "");
        assertEquals(View.GONE, comments.findViewById(R.id.imgvSendCommentList).getVisibility());
        type(comments, R.id.edtWriteComment, "Thanks");
        click(comments, R.id.imgvSendCommentList);
        assertEquals("Ann Lee", text(row(comments, R.id.rcvComments, R.id.tvTextComment, "Thanks"), R.id.tvNameCommentPost));
        // The feed row's count follows the second comment while the comments screen is open.
        assertEquals("2", text(post, R.id.tvNmbCommentPost));
        screen.pause().stop().destroy();
        assertEquals("the closed screen keeps no listener", before, liveListeners());
    }

    @Test
    public void theFeedsRowsKeepOneListenerEachAndNoneWhenTheFeedGoes() {
        followEachOther();
        signInAs(ANN, PASS);
        int before = liveListeners();
        // Built through a controller so the feed can be destroyed and its listeners counted.
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = screen.get();
        idle();
        publish(home, "One");
        publish(home, "Two");
        RecyclerView rows = home.findViewById(R.id.rvPosts);
        rows.setItemAnimator(null); // a changed row is bound again in its own holder
        // Laying out position 1 ensures both rows are bound before the count.
        row(rows, 1);
        int shown = liveListeners();
        // Rebinding every row must not change the count, so each bind replaces its row's listener
        // instead of adding one.
        rows.getAdapter().notifyDataSetChanged();
        row(rows, 1);
        assertEquals("rows bound again", shown, liveListeners());

        View one = row(home, R.id.rvPosts, R.id.tvTextPost, "One");
        click(one, R.id.lyLikePost);
        click(one, R.id.lyLikePost);
        assertEquals("false", post(ann, "One").get("like"));
        // A like followed by an unlike leaves like "false" and no extra listener.
        assertEquals("a like and an unlike", shown, liveListeners());
        screen.pause().stop().destroy();
        assertEquals("the closed feed keeps no listener", before, liveListeners());
    }

    @Test
    public void sharesAPostToMyFollowers() {
        HomeActivity home = homeOf(ANN);
        publish(home, "Share me");
        // Following happens after publishing, so Bob's feed starts empty.
        followEachOther();
        // Posts go to the followers of the moment: Bob, new, gets none of the earlier ones.
        assertNull(value("post/" + bob));

        click(row(home, R.id.rvPosts, R.id.tvTextPost, "Share me"), R.id.lySharePost);
        assertEquals(home.getString(R.string.share_post_sucess), ShadowToast.getTextOfLatestToast());
        // Sharing writes an entry under shares/<post key> whose userID is the poster, Ann.
        Map<?, ?> share = (Map<?, ?>) ((Map<?, ?>) value("shares/" + key(ann, "Share me"))).values().iterator().next();
        assertEquals(ann, share.get("userID"));
        HomeActivity bobs = homeOf(BOB);
        View copy = row(bobs, R.id.rvPosts, R.id.tvTextPost, "Share me");
        assertEquals("Ann Lee", text(copy, R.id.tvNamePost));
        assertNothingReachesANewFollowerOf(ann);

        // Bob shares it on: Ann, his follower and its poster, keeps her own post.
        click(copy, R.id.lySharePost);
        // Bob's share comes back to Ann, who follows him, yet her own post keeps her as its
        // userID.
        assertEquals(ann, value("post/" + ann + "/" + key(ann, "Share me") + "/userID"));
    }

    @Test
    public void deletesMyPostAndMyFollowersCopies() throws Exception {
        followEachOther();
        HomeActivity home = homeOf(ANN);
        publish(home, "Keep me");
        write(home, "Delete me");
        attach(home, "green.png", Color.GREEN);
        click(home, R.id.imgvSendPost);
        String key = key(ann, "Delete me");
        // Deleting removes Ann's post, Bob's copy, Ann's images entry and the row, while the other
        // post stays in Bob's feed.
        menu(home, "Delete me", R.id.btnDeletePost);
        assertEquals(home.getString(R.string.post_deleted_secce), ShadowToast.getTextOfLatestToast());
        assertNull(value("post/" + ann + "/" + key));
        assertNull(value("post/" + bob + "/" + key));
        assertNull(value("users/" + ann + "/images"));
        assertNull(row(home, R.id.rvPosts, R.id.tvTextPost, "Delete me"));
        assertNotNull(value("post/" + bob + "/" + key(ann, "Keep me")));
    }

    @Test
    public void editsTheTextAndThePictureOfMyPosts() throws Exception {
        followEachOther();
        HomeActivity home = homeOf(ANN);
        publish(home, "Old words");
        write(home, "Old picture");
        attach(home, "gray.png", Color.GRAY);
        click(home, R.id.imgvSendPost);

        Activity edit = menu(home, "Old words", R.id.btnEditPost);
        // The edit screen opens with the current text.
        assertEquals("Old words", text(edit, R.id.edtDescriptionEditPost));
        type(edit, R.id.edtDescriptionEditPost, "New words");
        click(edit, R.id.imgvSaveEditPost);
        // The key is looked up by the new text, so this checks the edit kept the post under a key
        // with textPost changed.
        assertEquals("New words", value("post/" + ann + "/" + key(ann, "New words") + "/textPost"));
        // A text-only post stays without a picture after editing.
        assertEquals("none", post(ann, "New words").get("postImage"));
        assertEquals("New words", post(bob, "New words").get("textPost"));

        // Uploads are named by the wall clock's second; the picture is changed a while after it was posted.
        Thread.sleep(1000);
        String key = key(ann, "Old picture");
        String old = String.valueOf(post(ann, "Old picture").get("postImage"));
        // New words alone keep the picture.
        edit = menu(home, "Old picture", R.id.btnEditPost);
        type(edit, R.id.edtDescriptionEditPost, "Same picture");
        click(edit, R.id.imgvSaveEditPost);
        // New words alone keep the stored URL in both feeds.
        assertEquals(old, value("post/" + ann + "/" + key + "/postImage"));
        assertEquals(old, value("post/" + bob + "/" + key + "/postImage"));
        assertEquals("Same picture", value("post/" + bob + "/" + key + "/textPost"));

        // Taken before the new picture is picked, so its upload name must fall at or after it.
        long opened = System.currentTimeMillis();
        edit = menu(home, "Same picture", R.id.btnEditPost);
        assertEquals("Same picture", text(edit, R.id.edtDescriptionEditPost));
        // A 60 by 30 picture is picked; the edit screen then starts the cropper.
        pick(edit, R.id.imgvEditPostPhoto, picture("yellow.png", Color.YELLOW, 60, 30));
        Intent crop = shadowOf(edit).getNextStartedActivity();
        // The cropper is set up from that intent, and its result code and intent are passed back
        // to the edit screen.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(edit).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        awaitPicture((ImageView) edit.findViewById(R.id.imgvdisplayEditPost), Color.YELLOW);
        type(edit, R.id.edtDescriptionEditPost, "New picture");
        click(edit, R.id.imgvSaveEditPost);

        String url = String.valueOf(value("post/" + ann + "/" + key + "/postImage"));
        // A new picture gets a new URL, which is saved in both feeds and Ann's images.
        assertNotEquals(old, url);
        assertTrue(near(stored(url), Color.YELLOW));
        assertNamedSince(url, opened);
        assertEquals(url, value("post/" + bob + "/" + key + "/postImage"));
        assertEquals("New picture", value("post/" + bob + "/" + key + "/textPost"));
        assertTrue(String.valueOf(value("users/" + ann + "/images")).contains(url));
        assertNothingReachesANewFollowerOf(ann);
    }

    @Test
    public void opensAPostsPictureFullScreen() throws Exception {
        followEachOther();
        HomeActivity home = homeOf(ANN);
        write(home, "Look");
        attach(home, "cyan.png", Color.CYAN);
        click(home, R.id.imgvSendPost);
        publish(home, "Words only");

        HomeActivity bobs = homeOf(BOB);
        View post = row(bobs, R.id.rvPosts, R.id.tvTextPost, "Look");
        awaitPicture((ImageView) post.findViewById(R.id.imgvPhotoPost), Color.CYAN);
        // A text-only post hides its picture view.
        assertEquals(View.GONE, row(bobs, R.id.rvPosts, R.id.tvTextPost, "Words only").findViewById(R.id.imgvPhotoPost).getVisibility());
        click(post, R.id.imgvPhotoPost);
        Activity photo = follow(bobs);
        awaitPicture((ImageView) photo.findViewById(R.id.imgvPhotoInPost), Color.CYAN);
        assertEquals("Ann Lee", text(photo, R.id.tvPosterPhotoInPost));
        click(photo, R.id.tvPosterPhotoInPost);
        // Tapping the poster's name opens the profile of Ann, the post's author.
        assertEquals(ann, shadowOf(photo).getNextStartedActivity().getStringExtra("from_user_id"));
    }

    /** Opens the composer (its title toggles it) and types the text. */
    private static void write(HomeActivity home, String text) {
        // Taps the toggling title only while the composer is hidden, at most twice, so an open
        // composer is not toggled shut.
        for (int i = 0; i < 2 && home.findViewById(R.id.lyWriteNewPost).getVisibility() != View.VISIBLE; i++)
            click(home, R.id.tvClickWtsinYourMind);
        type(home, R.id.edtTextPost, text);
    }

    private static void publish(HomeActivity home, String text) {
        write(home, text);
        click(home, R.id.imgvSendPost);
    }

    /** Picks a picture of the colour for the post and waits for its preview. */
    private static void attach(HomeActivity home, String name, int color) throws Exception {
        // A 30 by 30 picture; the preview must show its colour before the post is sent.
        pick(home, R.id.imgvAddPhotoToPost, picture(name, color, 30, 30));
        awaitPicture((ImageView) home.findViewById(R.id.imgvDisplayImageAdd), color);
    }

    /** Allows reading pictures, taps the button and picks the picture in the gallery it opens. */
    private static void pick(Activity activity, int button, Uri picture) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(activity, button);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        // The button must open a chooser; the pick is then returned as RESULT_OK with the
        // picture's Uri as data.
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        idle();
    }

    /** Taps the menu of my post and a button of its dialog; gives the screen that opened, if any. */
    private static Activity menu(HomeActivity home, String post, int button) {
        click(row(home, R.id.rvPosts, R.id.tvTextPost, post), R.id.imgvMenuPost);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        idle();
        // Peeking leaves the intent queued for follow; a button that opens nothing, such as
        // delete, gives null.
        Intent next = shadowOf(home).peekNextStartedActivity();
        return next == null ? null : follow(home);
    }

    /** The resource that an image view of the row shows (0 when it shows nothing). */
    private static int shown(View row, int id) {
        Drawable drawable = ((ImageView) row.findViewById(id)).getDrawable();
        // Reads the resource id the drawable was created from; 0 when the view shows nothing.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private static void click(View view, int id) {
        view.findViewById(id).performClick();
        // Idles after the tap so the posted work and database callbacks it causes run before the
        // next check.
        idle();
    }

    private static void type(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
        idle();
    }

    /** The key of the post with this text in the user's feed. */
    private static String key(String user, String text) {
        // Scans every post in the user's feed and compares textPost; a feed that is absent makes
        // value give null, and the map cast then fails.
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value("post/" + user)).entrySet())
            if (text.equals(((Map<?, ?>) e.getValue()).get("textPost"))) return (String) e.getKey();
        // No post in the feed has this text.
        throw new AssertionError("no post " + text + " in the feed of " + user);
    }

    private static Map<?, ?> post(String user, String text) {
        // The full map of the post with this text, found by its key.
        return (Map<?, ?>) value("post/" + user + "/" + key(user, text));
    }
}
