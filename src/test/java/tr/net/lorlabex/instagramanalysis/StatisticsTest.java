/*
 * Drives the app's statistics screens under Robolectric against the rule's server, logged in as
 * demo. Every test starts from setUp's order: remote-config defaults, then login, then a fresh
 * MaterialActivity whose first refresh is done, with db bound to that activity. Helpers open a
 * screen by its menu title and read what it shows: the pager's visible page, a list's usernames or
 * like texts, or a chart's Y values. The engagement tests first run UserEngagementService to its
 * end through runEngagement, and only then reopen the screen, so its lists read what the finished
 * run stored.
 */
package tr.net.lorlabex.instagramanalysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.net.lorlabex.instagramanalysis.LoginTest.waitFor;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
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
import java.util.Date;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.adapter.UserListAdapter;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.service.UserEngagementService;

/** Statistics: the actions chart, the media statistics, the user engagement and ghost followers. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Rule
    public InstagramServerRule rule = new InstagramServerRule();

    private MaterialActivity activity;
    private UserListDatabase db;

    @Before
    public void setUp() throws Exception {
        // The defaults are set before any activity exists, so the first screen already reads them.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.config_defaults);
        // Login comes before startRefreshed, so the activity it builds starts with a session.
        rule.login("demo", "demo123");
        startRefreshed();
    }

    /** The main screen as the app starts it, once Home's refresh from Instagram has ended. */
    private void startRefreshed() throws InterruptedException {
        // setup() takes the activity through create, start and resume; a second call replaces both
        // activity and db, which the actions test uses after changing the server.
        activity = Robolectric.buildActivity(MaterialActivity.class).setup().get();
        db = UserListDatabase.getInstance(activity);
        // A non-empty followers total is the sign waited for; any text, even "0", passes.
        waitFor(() -> ((TextView) activity.findViewById(R.id.tvTotalFollowers)).getText().length() > 0);
    }

    /**
     * Clicks the menu item by its title resource, then idles the main looper so the fragment
     * transaction commits before the view in R.id.fragment is looked up.
     */
    private View open(int title) {
        shadowOf(activity).clickMenuItem(title);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.fragment).getView();
    }

    /** The page the pager shows. */
    private static View page(ViewPager pager, int position) {
        // false jumps without the scroll animation, so one idle leaves the pager settled.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Neighbouring pages are laid out beside the current one; only the current page's left
            // edge equals the pager's scroll offset.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    private static List<String> usernames(View page, int listId) {
        // Reads the adapter, not the views, so rows scrolled out of sight are counted too.
        UserListAdapter<?> adapter = (UserListAdapter<?>) ((RecyclerView) page.findViewById(listId)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getUser(i).getUsername());
        }
        return names;
    }

    private static List<String> likesShown(View page) {
        RecyclerView list = page.findViewById(R.id.rvMediaStats);
        List<String> shown = new ArrayList<>();
        // Reads only the laid-out rows, so it gives what is on screen, in on-screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.tvMediaStatsLikes)).getText().toString());
        }
        return shown;
    }

    private static float[] counts(LineChart chart) {
        // Only the first data set is read, its entries in index order.
        LineDataSet set = chart.getData().getDataSetByIndex(0);
        float[] counts = new float[set.getEntryCount()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = set.getEntryForIndex(i).getY();
        }
        return counts;
    }

    private static void pick(View screen, int spinner, int position) {
        AutoCompleteTextView view = screen.findViewById(spinner);
        // The listener is called directly with a null parent and the position as id, skipping the
        // dropdown; this holds only while the app's listener ignores its parent argument.
        view.getOnItemClickListener().onItemClick(null, view, position, position);
    }

    /** Opens the engagement screen and runs the service it starts, to its end. */
    private void runEngagement() throws InterruptedException {
        open(R.string.userEngagementTitle);
        Intent started;
        // getNextStartedService removes each intent it returns, so other services' intents are
        // discarded; if the queue runs out first, started is null and the loop ends in an
        // exception.
        do {
            // the main screen starts the other services
            started = shadowOf(activity).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(UserEngagementService.class.getName()));
        // Robolectric does not run started services itself, so the captured intent is delivered by
        // hand, with flags 0 and start id 1.
        Service service = Robolectric.buildService(UserEngagementService.class, started).create().startCommand(0, 1).get();
        // The run counts as ended only when the service stops itself.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void actionsChartGivesTheCountsPerWindowOfTheChosenAction() throws Exception {
        // ali and mustafa stop following demo, emma starts, and demo drops john; startRefreshed
        // then rebuilds the activity so its refresh sees these changes.
        rule.server.unfollow("ali", "demo");
        rule.server.unfollow("mustafa", "demo");
        rule.server.follow("emma", "demo");
        rule.server.unfollow("demo", "john");
        startRefreshed();
        // ali left two days ago
        db.getWritableDatabase("").execSQL("UPDATE USER_HISTORY SET CREATION_TIME=? WHERE FK_USER_ID='1009'",
                new Object[] {AppUtils.formatDate(new Date(System.currentTimeMillis() - 2 * 86400000L))});

        View screen = open(R.string.actionStatisticsTitle);
        LineChart chart = screen.findViewById(R.id.actionStatisticsBarChart);
        // Six values, one per window of the chart.
        assertArrayEquals(new float[] {1, 1, 1, 2, 2, 2}, counts(chart), 0);

        // Each pick redraws the same chart object, so counts(chart) reads the new series; an
        // all-zero array (new float[6]) means no entry in any window.
        pick(screen, R.id.spinnerStatsHistoryType, 1);
        assertArrayEquals(new float[] {1, 1, 1, 1, 1, 1}, counts(chart), 0);
        pick(screen, R.id.spinnerStatsActionType, 1);
        assertArrayEquals(new float[6], counts(chart), 0);
        pick(screen, R.id.spinnerStatsHistoryType, 0);
        assertArrayEquals(new float[] {1, 1, 1, 1, 1, 1}, counts(chart), 0);
    }

    @Test
    public void mediaStatisticsListThePostsByLikesAndTheToggleReversesThem() throws Exception {
        // Page 1 of the media pager is the one listing posts by likes.
        View likes = page((ViewPager) open(R.string.mediaStatisticsTitle).findViewById(R.id.vpMediaStats), 1);
        // Highest first: 6, then 2, then 1.
        assertEquals(Arrays.asList("6 likes", "2 likes", "1 likes"), likesShown(likes));

        likes.findViewById(R.id.btnMediaStatsReverse).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same button both reverses the order and changes its own label.
        assertEquals(Arrays.asList("1 likes", "2 likes", "6 likes"), likesShown(likes));
        assertEquals(activity.getString(R.string.minimumAtTop), ((TextView) likes.findViewById(R.id.btnMediaStatsReverse)).getText());
    }

    @Test
    public void engagementListsFollowersByLikesAndCommentsAndTheGhostFollowers() throws Exception {
        // Set before the run, since the run reads it when it starts.
        db.setParameter("PURCHASE_user_engagement", "1");
        runEngagement();

        ViewPager pager = open(R.string.userEngagementTitle).findViewById(R.id.vpUserEng);
        View total = page(pager, 0);
        List<String> names = usernames(total, R.id.rvUserEng);
        // ayse liked two posts and commented twice, maria (followed) liked one; mustafa did neither
        assertEquals("ayse", names.get(0));
        assertEquals("maria", names.get(names.size() - 1));
        assertEquals(Arrays.asList("ali", "ayse", "david", "elif", "john", "maria", "mehmet", "sophie"), sorted(names));
        UserListAdapter<?> adapter = (UserListAdapter<?>) ((RecyclerView) total.findViewById(R.id.rvUserEng)).getAdapter();
        // ayse's 2 likes plus 2 comments give 4.
        assertEquals(4, (int) adapter.getUser(0).getTotalLikesAndComments());
        // Page 3 holds the ghost followers and uses rvUserList, not rvUserEng.
        assertEquals(Arrays.asList("mustafa"), usernames(page(pager, 3), R.id.rvUserList));
    }

    @Test
    public void unpaidEngagementIsNotCalculatedAndTheGhostsAreNotReady() throws Exception {
        runEngagement();
        // Without the purchase parameter the run finishes but records no success time.
        assertNull(db.getEngagement("1001").getLastSuccessTime());

        ViewPager pager = open(R.string.userEngagementTitle).findViewById(R.id.vpUserEng);
        // Opening the ghost page before any successful run only shows the ghostNotReady toast.
        page(pager, 3);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.ghostNotReady)));
        assertEquals(0, ((RecyclerView) page(pager, 0).findViewById(R.id.rvUserEng)).getAdapter().getItemCount());
    }

    @Test
    public void interruptedEngagementIsCompletedByTheNextRun() throws Exception {
        db.setParameter("PURCHASE_user_engagement", "1");
        // Only the next server call fails, with 429, which interrupts the first run.
        rule.server.failNext("too_many_requests");
        runEngagement();
        assertNull(db.getEngagement("1001").getLastSuccessTime());

        // The second run starts with no failure queued and completes what the first left.
        runEngagement();
        ViewPager pager = open(R.string.userEngagementTitle).findViewById(R.id.vpUserEng);
        assertEquals("ayse", usernames(page(pager, 0), R.id.rvUserEng).get(0));
        assertEquals(Arrays.asList("mustafa"), usernames(page(pager, 3), R.id.rvUserList));
    }

    private static List<String> sorted(List<String> names) {
        List<String> copy = new ArrayList<>(names);
        // A null comparator sorts by natural order; the copy leaves the caller's ranking untouched
        // for the position checks.
        copy.sort(null);
        return copy;
    }
}
