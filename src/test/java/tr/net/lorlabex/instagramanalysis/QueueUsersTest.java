/*
 * Each test logs demo in, builds MaterialActivity, waits for the home refresh to finish, and then
 * writes a fixed follows list of six accounts for demo. It opens one screen from the menu, picks a
 * search result, presses the button, and reads which of OTHERS now have a waiting-to-be-followed
 * row. run() waits both for a toast and for the prepare flag to clear, so the database is final
 * when queued() reads it. Expected lists are in OTHERS order, not queue order.
 */
package tr.net.lorlabex.instagramanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.activity.MainAuthenticatorActivity;
import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.view.MaterialBetterSpinner;

/**
 * The screens that queue users to be followed, each opened from MaterialActivity's menu with the
 * demo account against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueUsersTest {

    /**
     * demo's pk, the id the login stores as the current user.
     */
    private static final String ME = "1001";
    /** The seed's accounts but demo: its own posts are in every feed, and it is not asked about. */
    private static final String[] OTHERS = {"ahmet", "ali", "ayse", "david", "elif", "emma", "fatma", "john",
            "maria", "mehmet", "mustafa", "sophie", "spammer", "travelista", "zeynep"};

    @Rule
    public InstagramServerRule rule = new InstagramServerRule();
    private MaterialActivity activity;
    private UserListDatabase db;

    @Before
    public void setUp() throws Exception {
        rule.login("demo", "demo123");
        // Set before the activity is built, so any read during its setup sees these defaults.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.config_defaults);
        activity = Robolectric.buildActivity(MaterialActivity.class).setup().get();
        // Home's refresh writes the lists too: it has to end before the test works on them.
        LoginTest.waitFor(() -> ((TextView) activity.findViewById(R.id.tvTotalFollowers)).getText().length() > 0);
        db = UserListDatabase.getInstance(activity);
        // The follows of demo, as the home screen's refresh stores them.
        db.createAllUserTables(ME);
        List<User> follows = new ArrayList<>();
        for (String name : new String[] {"ayse", "elif", "mehmet", "john", "maria", "travelista"}) {
            // The pks come from the server, so they match the ids the screens get back from it.
            follows.add(DatabaseTest.user(String.valueOf(rule.server.pk(name)), name));
        }
        db.insertUsers(ME, "follows", follows);
    }

    private View open(int title) {
        // Clicks the menu item by its title resource; idling lets the fragment transaction commit,
        // so findFragmentById returns the new screen.
        shadowOf(activity).clickMenuItem(title);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = activity.getFragmentManager().findFragmentById(R.id.fragment);
        return screen.getView();
    }

    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Types the keyword and picks the first search result. */
    private static void pick(View screen, int listId, String keyword) throws InterruptedException {
        // Every picker screen takes its keyword in etLocationKeyword, for hashtags and users as
        // well as locations.
        type(screen, R.id.etLocationKeyword, keyword);
        ListView results = screen.findViewById(listId);
        // Results arrive asynchronously from the server; the first row is clicked only once the
        // adapter holds one.
        LoginTest.waitFor(() -> results.getAdapter().getCount() > 0);
        results.performItemClick(null, 0, 0);
    }

    /** Clicks the button and waits until the run has ended; returns its last toast. */
    private String run(View screen, int buttonId) throws InterruptedException {
        // Resetting makes sure a toast from an earlier run cannot end this wait.
        ShadowToast.reset();
        screen.findViewById(buttonId).performClick();
        // Requiring both conditions keeps the wait from ending on a toast shown while the
        // preparation is still marked running.
        LoginTest.waitFor(() -> ShadowToast.shownToastCount() > 0
                && !AppPreferences.getInstance(activity).isBulkFollowPrepareRunning(ME));
        return ShadowToast.getTextOfLatestToast();
    }

    private List<String> queued() {
        List<String> names = new ArrayList<>();
        for (String name : OTHERS) {
            // One query per account in OTHERS, so the result comes out alphabetical whatever order
            // the run queued in.
            if (db.hasBulkOperation(ME, String.valueOf(rule.server.pk(name)), "waiting-to-be-followed")) {
                names.add(name);
            }
        }
        return names;
    }

    @Test
    public void locationPostersAreQueuedOnceAndFollowedOnesSkipped() throws Exception {
        View screen = open(R.string.followUsersInLocation);
        pick(screen, R.id.lvResults, "Eiffel");
        run(screen, R.id.btnLocationFollow);
        assertEquals(Arrays.asList("david", "emma"), queued());

        // Row count before a second run on the same location; it must add 0 people and leave the
        // count as it was, so no one is queued twice.
        int rows = db.countColumn("BULK_OPERATIONS_LIST", "FK_USER_ID");
        assertEquals(activity.getString(R.string.successfullyAddedPeopleParametric, 0), run(screen, R.id.btnLocationFollow));
        assertEquals(rows, db.countColumn("BULK_OPERATIONS_LIST", "FK_USER_ID"));
    }

    @Test
    public void genderScreenQueuesOnlyFirstNamesOfTheChosenGender() throws Exception {
        // The gender data is filled in the background; ALI as M must be present before the screen
        // can classify anyone.
        LoginTest.waitFor(() -> db.hasGender("ALI", "M"));
        View screen = open(R.string.followByGender);
        MaterialBetterSpinner gender = screen.findViewById(R.id.spinnerGenderType);
        gender.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 of the spinner's list is expected to be the male entry, as the next assertion
        // confirms.
        gender.setListSelection(1);
        gender.performCompletion();
        assertEquals(activity.getString(R.string.male), gender.getText().toString());
        pick(screen, R.id.lvResults, "Galata");
        run(screen, R.id.btnLocationFollow);

        // Galata's posters: ali and the followed mehmet are men, the private zeynep a woman.
        assertEquals(Arrays.asList("ali"), queued());
    }

    @Test
    public void hashtagLikersAreQueuedPublicOnes() throws Exception {
        View screen = open(R.string.followHashTagLikers);
        pick(screen, R.id.lvResults, "food");
        run(screen, R.id.btnLocationFollow);

        // zeynep liked too, but is private while the switch asks for public profiles.
        assertEquals(Arrays.asList("david", "emma", "mustafa", "sophie"), queued());
    }

    @Test
    public void hashtagCommentersAreQueued() throws Exception {
        View screen = open(R.string.followHashTagCommenters);
        pick(screen, R.id.lvResults, "travel");
        run(screen, R.id.btnLocationFollow);

        assertEquals(Arrays.asList("ali", "emma", "sophie"), queued());
    }

    @Test
    public void userFollowersAreQueuedUpToTheAmount() throws Exception {
        View screen = open(R.string.followUserFollowers);
        pick(screen, R.id.lvResults, "travelista");
        EditText amount = screen.findViewById(R.id.etLocationFollowAmount);
        // The screen fills in the amount after the pick, 7 for travelista; waiting keeps that late
        // fill from overwriting the 6 typed next.
        LoginTest.waitFor(() -> amount.getText().toString().equals("7"));
        amount.setText("6");
        run(screen, R.id.btnLocationFollow);

        // Newest followers first: emma, fatma, john, ahmet, maria, zeynep; john and maria are followed.
        assertEquals(Arrays.asList("ahmet", "emma", "fatma", "zeynep"), queued());
    }

    @Test
    public void refusedSessionEndsTheRunAndOpensTheLogin() throws Exception {
        View screen = open(R.string.followUserFollowings);
        pick(screen, R.id.lvResults, "ayse");
        EditText amount = screen.findViewById(R.id.etLocationFollowAmount);
        LoginTest.waitFor(() -> amount.getText().toString().equals("2"));
        rule.server.failNext("login_required");
        // The first request of the run is answered with login_required.
        run(screen, R.id.btnLocationFollow);

        assertEquals(MainAuthenticatorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(new ArrayList<String>(), queued());
    }

    @Test
    public void commentersThenLikersOfAUsersPostsAreQueued() throws Exception {
        // Both screens share one database, and queued() reads every waiting row, so the second
        // expectation includes whatever the first pass queued.
        for (int title : new int[] {R.string.followPostsCommenters, R.string.followPostsLikers}) {
            View screen = open(title);
            pick(screen, R.id.lvUserSearchResults, "travelista");
            EditText last = screen.findViewById(R.id.etPostsMax);
            // The screen fills the post limit with travelista's count, 2, before the run can use
            // it.
            LoginTest.waitFor(() -> last.getText().toString().equals("2"));
            run(screen, R.id.btnLocationFollow);
            // travelista's two posts: commented by maria, mehmet and emma; liked by ten.
            assertEquals(title == R.string.followPostsCommenters ? Arrays.asList("emma")
                    : Arrays.asList("ahmet", "ali", "david", "emma", "sophie"), queued());
        }
    }

    @Test
    public void keywordSearchQueuesUsersWithMutualFollowersOnce() throws Exception {
        View screen = open(R.string.searchFollowTitle);
        type(screen, R.id.etSearchKeyword, "a");
        ((Switch) screen.findViewById(R.id.swSearchFollowMutualAccounts)).setChecked(true);
        run(screen, R.id.btnSearchFollow);
        List<String> expected = Arrays.asList("ahmet", "ali", "david", "emma", "fatma", "sophie");
        // mustafa and spammer have no mutual followers; ayse, elif, maria, travelista are followed.
        assertEquals(expected, queued());

        // A second run with the same keyword must add nothing: the row count stays at the six
        // expected, with no duplicates.
        run(screen, R.id.btnSearchFollow);
        assertEquals(expected.size(), db.countColumn("BULK_OPERATIONS_LIST", "FK_USER_ID"));
    }

    @Test
    public void emptyKeywordOrFollowerCountIsRefused() throws Exception {
        View screen = open(R.string.followUsersInLocation);
        // An empty keyword is refused with a toast, before any search is made.
        screen.findViewById(R.id.btnLocationFollow).performClick();
        assertEquals(activity.getString(R.string.locationSearchEnterOneCharacter, activity.getString(R.string.location)),
                ShadowToast.getTextOfLatestToast());

        screen = open(R.string.searchFollowTitle);
        screen.findViewById(R.id.btnSearchFollow).performClick();
        assertEquals(activity.getString(R.string.enterAWordForSearchKeyword), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.etSearchKeyword, "a");
        ((Switch) screen.findViewById(R.id.swSearchFollowersCountActive)).setChecked(true);
        // With the follower-count filter on, an empty count is refused the same way as zero.
        type(screen, R.id.etSearchFollowersCount, "");
        screen.findViewById(R.id.btnSearchFollow).performClick();
        assertEquals(activity.getString(R.string.enterGreaterThanZeroFollowers), ShadowToast.getTextOfLatestToast());
        // None of the refused attempts may have queued anyone.
        assertTrue(queued().isEmpty());
    }
}
