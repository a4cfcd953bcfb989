/*
 * Covers the main screen's Home page against the fake Instagram server. setUp loads remote config
 * defaults and logs in. startRefreshed builds the main screen and waits until Home's refresh has
 * filled in the follower total. Tests change the server between refreshes and check the counts of
 * new and lost followers, the like and comment chart, and the lost-follower list. They also check
 * that Home from the menu or from back shows stored data without a refresh, that a delete is
 * refused during a refresh, and how rate limits and refused sessions are handled.
 */
package tr.net.lorlabex.instagramanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.net.lorlabex.instagramanalysis.LoginTest.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tr.net.lorlabex.instagramanalysis.activity.MainAuthenticatorActivity;
import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.adapter.UserListAdapter;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public InstagramServerRule rule = new InstagramServerRule();

    @Before
    public void setUp() throws Exception {
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.config_defaults);
        // Stores a logged-in account, so the main screen starts as it does for a returning user.
        rule.login("demo", "demo123");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The main screen as the app starts it once an account is stored, after Home's refresh. */
    private static MaterialActivity startRefreshed() throws InterruptedException {
        MaterialActivity activity = Robolectric.buildActivity(MaterialActivity.class).setup().get();
        // Home's refresh fills its views asynchronously; an empty follower total means it has not
        // finished.
        waitFor(() -> !text(activity, R.id.tvTotalFollowers).isEmpty());
        return activity;
    }

    @Test
    public void startRefreshesHomeWithTheAccountsCounts() throws Exception {
        MaterialActivity activity = startRefreshed();

        // The fake server's demo account has 7 followers and follows 6, with 3 mutual.
        assertEquals("7", text(activity, R.id.tvTotalFollowers));
        assertEquals("6", text(activity, R.id.tvTotalFollowings));
        assertEquals("3 " + activity.getString(R.string.mutuallFriendships), text(activity, R.id.tvHomeMutual));
        // The first lists are the starting point: nobody counts as new.
        assertEquals("0", text(activity, R.id.tvHomeNewFollowedBysTotal));
    }

    /** Waits until Home, shown again in place of the view before, shows its data. */
    private static void waitForHomeAgain(MaterialActivity activity, View before) throws InterruptedException {
        // Home is shown again as a new view. Checking that the view is not the one from before
        // stops the old Home's text from ending the wait too soon.
        waitFor(() -> activity.findViewById(R.id.tvTotalFollowers) != null && activity.findViewById(R.id.tvTotalFollowers) != before
                && !text(activity, R.id.tvTotalFollowers).isEmpty());
    }

    @Test
    public void nextRefreshShowsTheChangesChartsTheTotalsAndListsTheLostFollowerAndBackKeepsThem() throws Exception {
        // The first refresh is the baseline. The server then gains one follower and loses one, and
        // a new main screen refreshes again.
        startRefreshed();
        rule.server.follow("emma", "demo");
        rule.server.unfollow("ali", "demo");
        MaterialActivity activity = startRefreshed();

        assertEquals("1", text(activity, R.id.tvHomeNewFollowedBysTotal));
        // One new and one lost, as compared with the first refresh.
        assertEquals("1", text(activity, R.id.tvHomeLostFollowedBysTotal));
        // Two refreshes on one day leave that day's one point, of the later refresh.
        LineData chart = ((LineChart) activity.findViewById(R.id.chart)).getData();
        assertEquals(1, chart.getDataSetByIndex(0).getEntryCount());
        assertEquals(text(activity, R.id.tvTotalLikes), "" + (int) chart.getDataSetByIndex(0).getEntryForIndex(0).getY());
        assertEquals(text(activity, R.id.tvTotalComments), "" + (int) chart.getDataSetByIndex(1).getEntryForIndex(0).getY());

        // Keeps Home's view so that the wait after back can tell the new Home from this one.
        View home = activity.findViewById(R.id.tvTotalFollowers);
        // Clicking the lost-followers card opens the user list. Idling lets it be laid out.
        activity.findViewById(R.id.cvHomeLostFollowedBys).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UserListAdapter<?> list = (UserListAdapter<?>) ((RecyclerView) activity.findViewById(R.id.rvUserList)).getAdapter();
        assertEquals(1, list.getItemCount());
        assertEquals("ali", list.getUser(0).getUsername());

        // Back shows the stored changes; a request to the server would fail and open the login.
        rule.server.failNext("login_required");
        activity.onBackPressed();
        waitForHomeAgain(activity, home);
        // Not finishing means that no server request was made, since the queued failure would have
        // opened the login.
        assertFalse(activity.isFinishing());
        assertEquals("1", text(activity, R.id.tvHomeNewFollowedBysTotal));
        assertEquals("1", text(activity, R.id.tvHomeLostFollowedBysTotal));
    }

    @Test
    public void homeFromTheMenuShowsTheStoredCountsWithoutARefresh() throws Exception {
        MaterialActivity activity = startRefreshed();
        // The server loses a follower after the refresh, but Home from the menu still shows the
        // stored 7.
        View shown = activity.findViewById(R.id.tvTotalFollowers);
        rule.server.unfollow("ali", "demo");
        shadowOf(activity).clickMenuItem(R.string.home);

        waitForHomeAgain(activity, shown);
        assertEquals("7", text(activity, R.id.tvTotalFollowers));

        // With "Always update from Instagram" on, Home from the menu refreshes.
        settingsPage(activity).findViewById(R.id.swSettingsAlwaysUpdateFromInsValue).performClick();
        View before = activity.findViewById(R.id.tvTotalFollowers);
        shadowOf(activity).clickMenuItem(R.string.home);
        waitForHomeAgain(activity, before);
        // With the switch on, Home from the menu refreshes and picks up the server's new total of
        // 6.
        assertEquals("6", text(activity, R.id.tvTotalFollowers));
    }

    /** The general page of the settings, opened from the menu. */
    private static View settingsPage(MaterialActivity activity) {
        shadowOf(activity).clickMenuItem(R.string.settingsTitle);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.fragment).getView();
    }

    @Test
    public void deleteHistoryIsRefusedWhileTheRefreshRuns() throws Exception {
        MaterialActivity activity;
        // The refresh waits for the database while the test holds it.
        synchronized (UserListDatabase.getInstance(RuntimeEnvironment.getApplication())) {
            activity = Robolectric.buildActivity(MaterialActivity.class).setup().get();
            // The delete click comes while the refresh is blocked on the held database, so it only
            // shows the waitToFinishUpdate toast and opens no dialog.
            settingsPage(activity).findViewById(R.id.tvSettingsDeleteDatabase).performClick();
            assertEquals(activity.getString(R.string.waitToFinishUpdate), ShadowToast.getTextOfLatestToast());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        // Once the lock is released, the refresh ends and clears its in-progress flag. The same
        // click then opens the confirmation dialog.
        waitFor(() -> !AppPreferences.getInstance(activity).isUpdateInProgress());
        activity.findViewById(R.id.tvSettingsDeleteDatabase).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void rateLimitedRefreshKeepsTheStoredCounts() throws Exception {
        startRefreshed();
        // The second refresh gets a rate-limit error. Home keeps the counts stored by the first
        // refresh and shows the rateLimitOccurred toast.
        rule.server.failNext("too_many_requests");
        MaterialActivity activity = startRefreshed();

        assertEquals("7", text(activity, R.id.tvTotalFollowers));
        assertEquals(activity.getString(R.string.rateLimitOccurred), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedSessionDuringTheRefreshOpensTheLoginForm() throws Exception {
        // The first request of the refresh is refused as needing login. The main screen then
        // finishes and starts MainAuthenticatorActivity.
        rule.server.failNext("login_required");
        MaterialActivity activity = Robolectric.buildActivity(MaterialActivity.class).setup().get();

        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainAuthenticatorActivity.class.getName(), next.getComponent().getClassName());
        // The login screen built from that intent shows its login button and starts nothing
        // further, so it does not bounce straight back to the main screen.
        Activity login = Robolectric.buildActivity(MainAuthenticatorActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }
}
