/*
 * Tests the Search tab of HomeActivity and the username search reached from the home toolbar menu.
 * Each test builds its users with signUp, and where a city matters, setLiveIn right after each
 * one; it then signs one of them in on a tab and reads the result grid. The grid's contents are
 * read as database keys through keys, so assertions compare user ids rather than drawn rows.
 * Dialog choices go through pickInLatestDialog, which relies on each click opening the dialog it
 * then acts on. The first test also checks that listeners are released as results are replaced.
 */
package com.dalvevel.gabbychat.Home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.AppTestBase;
import com.dalvevel.gabbychat.MyProfile.ProfileActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.UserProfileActivity;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Search tab (my default search and the filtered one) and the search by username. */
public class SearchTest extends AppTestBase {

    /**
     * Returns the database key behind each adapter position, in display order, so a result list
     * can be compared with user ids. The list's adapter must be a FirebaseRecyclerAdapter, or the
     * cast fails; an adapter with no items gives an empty list.
     */
    static List<String> keys(RecyclerView list) {
        FirebaseRecyclerAdapter<?, ?> adapter = (FirebaseRecyclerAdapter<?, ?>) list.getAdapter();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) keys.add(adapter.getRef(i).getKey());
        return keys;
    }

    /** Whether a text (a Snackbar's, say) is on the screen. */
    static boolean shows(View view, String text) {
        // Depth-first walk: a TextView matches only on exactly equal text, and any other view that
        // is not a ViewGroup ends its branch with false.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Acts on whichever dialog was shown last, so calls must follow the click that opened the
     * intended dialog; idle comes after the click so its effects are in place before the next
     * step.
     */
    static void pickInLatestDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    @Test
    public void defaultSearchThenFilteredSearch_aResultOpensTheProfile() {
        // Omar, a 30-year-old man in Morocco, searches: Sara (woman, 28, Morocco) fits his default
        // search; Lina is in Spain, Rita is 40, and Karim is a man. Karim (man, 40, Morocco) is
        // the only fit for the filtered search, since Omar himself is 30.
        String sara = signUp("Sara", "Alami", "sara", "sara@mail.test", "secret1", false, bornYearsAgo(28));
        setLiveIn("Morocco");
        signUp("Lina", "L", "lina", "lina@mail.test", "secret1", false, bornYearsAgo(29));
        setLiveIn("Spain");
        signUp("Rita", "R", "rita", "rita@mail.test", "secret1", false, bornYearsAgo(40));
        setLiveIn("Morocco");
        String karim = signUp("Karim", "K", "karim", "karim@mail.test", "secret1", true, bornYearsAgo(40));
        setLiveIn("Morocco");
        signUp("Omar", "Idrissi", "omar", "omar@mail.test", "secret1", true, bornYearsAgo(30));
        setLiveIn("Morocco");

        // My city, the other sex, my bracket: Sara only (not Lina elsewhere, not Rita at 40, no man).
        HomeActivity home = home("omar@mail.test", "secret1", R.id.navigation_search);
        RecyclerView grid = home.findViewById(R.id.rcSearchUsers);
        // The complete-profile layout stays hidden for a user who has already set where they live.
        assertEquals(View.GONE, home.findViewById(R.id.lySearchCompleteProfiel).getVisibility());
        assertEquals(Collections.singletonList(sara), keys(grid));
        assertEquals("sara", ((TextView) row(grid, 0).findViewById(R.id.tvUsernameSearch)).getText().toString());
        // The listener count after the default search is the baseline that every later step must
        // come back to.
        int open = liveListeners();

        // Filtered: country Morocco, sex Man, age 36-45 through the picker and the two dialogs.
        ((CountryCodePicker) home.findViewById(R.id.imgvAddlocationSearch)).setCountryForNameCode("MA");
        assertEquals("Morocco", ((TextView) home.findViewById(R.id.tvAddLocationSearch)).getText().toString());
        click(home, R.id.imgvSexSearch);
        pickInLatestDialog(R.id.rbMenSearch);
        pickInLatestDialog(R.id.btnOKSearchSex);
        click(home, R.id.imgvAgeSearch);
        pickInLatestDialog(R.id.btn3645);
        pickInLatestDialog(R.id.btnOKSearchAge);
        assertEquals("Man", ((TextView) home.findViewById(R.id.tvSexSearch)).getText().toString());
        assertEquals("36-45", ((TextView) home.findViewById(R.id.tvAgeSearch)).getText().toString());
        // The filtered search is Morocco, Man and 36-45, so it keeps Karim at 40 and drops Omar at
        // 30.
        click(home, R.id.imgvSearchUsers);
        assertEquals(Collections.singletonList(karim), keys(grid));

        row(grid, 0).performClick();
        // getNextStartedActivity removes the intent it returns, so the row click must have started
        // exactly this one.
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(karim, profile.getStringExtra("from_user_id"));

        // The results replaced, searched again, and the tab left and opened again: no listener
        // is left behind.
        assertEquals(open, liveListeners());
        // A second search replaces the adapter, and row forces the new results to be bound before
        // the listeners are counted.
        click(home, R.id.imgvSearchUsers);
        row(grid, 0);
        assertEquals(open, liveListeners());
        // Leaving for Messages and coming back rebuilds the tab's search; the count must still
        // match the baseline.
        click(home, R.id.navigation_messages);
        click(home, R.id.navigation_search);
        assertEquals(open, liveListeners());
    }

    @Test
    public void aSearchWithACriterionNotChosenIsRefused() {
        signUp("Omar", "Idrissi", "omar", "omar@mail.test", "secret1", true, bornYearsAgo(30));
        setLiveIn("Morocco");
        HomeActivity home = home("omar@mail.test", "secret1", R.id.navigation_search);
        RecyclerView grid = home.findViewById(R.id.rcSearchUsers);
        // Kept so the end of the test can show that refused searches never swap in a new adapter.
        RecyclerView.Adapter<?> defaultResults = grid.getAdapter();

        // No criterion has been chosen, so the gender message comes first.
        click(home, R.id.imgvSearchUsers);
        assertTrue(shows(home.getWindow().getDecorView(), home.getString(R.string.snack_diidnot_gender)));
        click(home, R.id.imgvSexSearch);
        // Confirming the sex dialog without touching a radio button is enough to move the refusal
        // on to the missing age.
        pickInLatestDialog(R.id.btnOKSearchSex);
        click(home, R.id.imgvSearchUsers);
        assertTrue(shows(home.getWindow().getDecorView(), home.getString(R.string.snack_diidnot_age)));
        // assertSame rather than assertEquals: the very same adapter instance must still be
        // attached.
        assertSame(defaultResults, grid.getAdapter());
    }

    @Test
    public void searchByUsername() {
        String sara = signUp("Sara", "Alami", "sara", "sara@mail.test", "secret1", false, bornYearsAgo(28));
        String me = signUp("Omar", "Idrissi", "omar", "omar@mail.test", "secret1", true, bornYearsAgo(30));
        HomeActivity home = home("omar@mail.test", "secret1", R.id.navigation_home);
        ((Toolbar) home.findViewById(R.id.toolbarHome)).getMenu().performIdentifierAction(R.id.itemSearchByusername, 0);
        Activity search = follow(home);
        assertTrue(search instanceof SearchByUsernameActivity);

        RecyclerView list = search.findViewById(R.id.rcvSearchUsername);
        // Only Omar's own key matches "o", so the search also lists the signed-in user.
        type(search, R.id.edtSearchUsername, "o");
        idle();
        assertEquals(Collections.singletonList(me), keys(list));
        type(search, R.id.edtSearchUsername, "sar");
        idle();
        // Only the first result is checked for "sar".
        assertEquals(sara, keys(list).get(0));
        row(list, 0).performClick();
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(sara, profile.getStringExtra("from_user_id"));

        type(search, R.id.edtSearchUsername, "omar");
        idle();
        assertEquals(me, keys(list).get(0));
        // Picking one's own row opens ProfileActivity rather than UserProfileActivity.
        row(list, 0).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }
}
