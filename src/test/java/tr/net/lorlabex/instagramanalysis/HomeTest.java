package tr.net.lorlabex.instagramanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowToast;

import tr.net.lorlabex.instagramanalysis.activity.MainAuthenticatorActivity;
import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.adapter.UserListAdapter;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public InstagramServerRule rule = new InstagramServerRule();

    @Before
    public void setUp() throws Exception {
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.config_defaults);
        rule.login("demo", "demo123");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The main screen as the app starts it once an account is stored, after Home's refresh. */
    private static MaterialActivity startRefreshed() throws InterruptedException {
        MaterialActivity activity = Robolectric.buildActivity(MaterialActivity.class).setup().get();
        waitFor(() -> !text(activity, R.id.tvTotalFollowers).isEmpty());
        return activity;
    }

    @Test
    public void startRefreshesHomeWithTheAccountsCounts() throws Exception {
        MaterialActivity activity = startRefreshed();

        assertEquals("7", text(activity, R.id.tvTotalFollowers));
        assertEquals("6", text(activity, R.id.tvTotalFollowings));
        assertEquals("3 " + activity.getString(R.string.mutuallFriendships), text(activity, R.id.tvHomeMutual));
        // The first lists are the starting point: nobody counts as new.
        assertEquals("0", text(activity, R.id.tvHomeNewFollowedBysTotal));
    }

    @Test
    public void nextRefreshShowsTheChangesChartsTheTotalsAndListsTheLostFollower() throws Exception {
        startRefreshed();
        rule.server.follow("emma", "demo");
        rule.server.unfollow("ali", "demo");
        MaterialActivity activity = startRefreshed();

        assertEquals("1", text(activity, R.id.tvHomeNewFollowedBysTotal));
        assertEquals("1", text(activity, R.id.tvHomeLostFollowedBysTotal));
        LineData chart = ((LineChart) activity.findViewById(R.id.chart)).getData();
        assertEquals(2, chart.getDataSetByIndex(0).getEntryCount());
        assertEquals(text(activity, R.id.tvTotalLikes), "" + (int) chart.getDataSetByIndex(0).getEntryForIndex(1).getY());
        assertEquals(text(activity, R.id.tvTotalComments), "" + (int) chart.getDataSetByIndex(1).getEntryForIndex(1).getY());

        activity.findViewById(R.id.cvHomeLostFollowedBys).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UserListAdapter<?> list = (UserListAdapter<?>) ((RecyclerView) activity.findViewById(R.id.rvUserList)).getAdapter();
        assertEquals(1, list.getItemCount());
        assertEquals("ali", list.getUser(0).getUsername());
    }

    @Test
    public void homeFromTheMenuShowsTheStoredCountsWithoutARefresh() throws Exception {
        MaterialActivity activity = startRefreshed();
        View shown = activity.findViewById(R.id.tvTotalFollowers);
        rule.server.unfollow("ali", "demo");
        shadowOf(activity).clickMenuItem(R.string.home);

        waitFor(() -> activity.findViewById(R.id.tvTotalFollowers) != shown && !text(activity, R.id.tvTotalFollowers).isEmpty());
        assertEquals("7", text(activity, R.id.tvTotalFollowers));
    }

    @Test
    public void rateLimitedRefreshKeepsTheStoredCounts() throws Exception {
        startRefreshed();
        rule.server.failNext("too_many_requests");
        MaterialActivity activity = startRefreshed();

        assertEquals("7", text(activity, R.id.tvTotalFollowers));
        assertEquals(activity.getString(R.string.rateLimitOccurred), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedSessionDuringTheRefreshOpensTheLoginForm() throws Exception {
        rule.server.failNext("login_required");
        MaterialActivity activity = Robolectric.buildActivity(MaterialActivity.class).setup().get();

        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainAuthenticatorActivity.class.getName(), next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(MainAuthenticatorActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }
}
