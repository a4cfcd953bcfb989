/*
 * Runs the bulk operations service in Robolectric against the fake Instagram server that
 * InstagramServerRule provides. setUp logs in, opens the main screen and waits for Home's first
 * refresh. Each test then seeds queues or settings in UserListDatabase and runs the service,
 * either from the intent the main screen started or from the intent saved in its repeating alarm.
 * It then checks the server's follow, block, like and comment state, the queue sizes left behind
 * and the notifications. Every run waits on the running flag in AppPreferences, so the assertions
 * only see a finished run.
 */
package tr.net.lorlabex.instagramanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.net.lorlabex.instagramanalysis.LoginTest.waitFor;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.model.MediaItem;
import tr.net.lorlabex.instagramanalysis.service.BulkOperationsService;
import tr.net.lorlabex.instagramanalysis.service.UnfollowersNotificationService;

/** Background runs: the bulk operations service as the main screen and its alarm start it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRunsTest {

    /**
     * The rule provides the fake server (rule.server) and the login. All assertions about follows,
     * blocks, likes and comments query that server's state.
     */
    @Rule
    public InstagramServerRule rule = new InstagramServerRule();

    private Application app;
    private MaterialActivity activity;
    private UserListDatabase db;
    /**
     * The id of the logged-in account, as the server returns it. Queues, parameters and block
     * times are all stored under this id.
     */
    private String pk;

    @Before
    public void setUp() throws Exception {
        // Loads the remote config defaults, so values the app reads from remote config come from
        // config_defaults. One of them is the follow interval minimum checked in a later test.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.config_defaults);
        // The login has to come before the activity is built, so that the main screen starts with
        // a stored account.
        pk = rule.login("demo", "demo123").getPk();
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume. That starts Home's refresh
        // and also queues the service start that runStarted later consumes.
        activity = Robolectric.buildActivity(MaterialActivity.class).setup().get();
        db = UserListDatabase.getInstance(activity);
        // Home's refresh from Instagram fills the account's lists first.
        waitFor(() -> !((TextView) activity.findViewById(R.id.tvTotalFollowers)).getText().toString().isEmpty());
    }

    /** Runs the service from the intent it was started with and waits until its run ends. */
    private void run(Intent intent) throws InterruptedException {
        // Fails here if the intent is for some other component, rather than silently running the
        // wrong code.
        assertEquals(BulkOperationsService.class.getName(), intent.getComponent().getClassName());
        // Delivers the intent as one start command, with flags 0 and start id 1.
        Robolectric.buildService(BulkOperationsService.class, intent).create().startCommand(0, 1);
        // The run ends asynchronously, so the helper polls until the preference that marks the
        // service as running turns false.
        waitFor(() -> !AppPreferences.getInstance(app).isBulkOperationsServiceRunning());
    }

    /** The run the main screen started. */
    private void runStarted() throws InterruptedException {
        // getNextStartedService removes the intent it returns from the shadow's queue, so a second
        // call would return a later start, not this one.
        run(shadowOf(app).getNextStartedService());
    }

    /** The next run of the service's repeating alarm. */
    private void runAlarm() throws InterruptedException {
        // Alarms are not fired by the clock. The intent saved in each scheduled PendingIntent is
        // read and run directly, and the first alarm aimed at BulkOperationsService is used.
        // Alarms for other components are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(BulkOperationsService.class.getName())) {
                run(intent);
                return;
            }
        }
        // Reached only when no scheduled alarm targets the service, meaning nothing scheduled its
        // repeating run.
        throw new AssertionError("no alarm");
    }

    private List<User> users(String... usernames) {
        List<User> users = new ArrayList<>();
        for (String username : usernames) {
            User user = new User();
            // Uses the fake server's own id for each username, so the service's requests name
            // accounts the server knows.
            user.setPk(String.valueOf(rule.server.pk(username)));
            user.setUsername(username);
            users.add(user);
        }
        return users;
    }

    /**
     * Only the ids of the users, in the form that replaceHistory takes.
     */
    private List<String> ids(String... usernames) {
        List<String> ids = new ArrayList<>();
        for (User user : users(usernames)) {
            ids.add(user.getPk());
        }
        return ids;
    }

    /**
     * The follow queue is read through getUserList and every other queue through getUsersAll. Both
     * are given Integer.MAX_VALUE limits, so paging never cuts the count.
     */
    private int queued(String list) {
        return list.equals("waiting-to-be-followed")
                ? db.getUserList(pk, list, Integer.MAX_VALUE, Integer.MAX_VALUE, true, "", false, true).size()
                : db.getUsersAll(pk, list, 1, Integer.MAX_VALUE, Integer.MAX_VALUE, "", false, true).size();
    }

    /** The settings screen on its bulk operations page. */
    private View bulkSettings() {
        // Idling the main looper lets the menu click's fragment change finish before its view is
        // looked up.
        shadowOf(activity).clickMenuItem(R.string.settingsTitle);
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen lives in the framework FragmentManager, in the R.id.fragment
        // container.
        View settings = activity.getFragmentManager().findFragmentById(R.id.fragment).getView();
        ((ViewPager) settings.findViewById(R.id.vpSettings)).setCurrentItem(1);
        // Page 1 of the settings pager is the bulk operations page. Idling lets it be created
        // before its views are searched.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void settingsSteerTheFollowRunAndARunInsideItsIntervalDoesNothing() throws Exception {
        // Sets the follow amount to 2 and turns off the block switch through the settings screen,
        // which stores them as the account's parameters.
        View settings = bulkSettings();
        EditText amount = settings.findViewById(R.id.etBulkFollowAmount);
        amount.setText("2");
        // The DONE editor action is what commits the typed amount. Setting the text alone is not
        // shown to store it.
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((Switch) settings.findViewById(R.id.swBulkBlockActive)).performClick();

        // Three users are queued to be followed. The run takes only two, because of the amount set
        // above.
        db.insertBulkOperations(pk, users("ali", "sophie", "david"), "waiting-to-be-followed", 0);
        // replaceHistory with one added id and no removed ids queues a single block.
        db.replaceHistory(pk, ids("mustafa"), new ArrayList<>(), "waiting-to-be-blocked");
        runStarted();

        // The newest two of the queue are followed and leave it; the switched-off block waits.
        assertTrue(rule.server.follows("demo", "david") && rule.server.follows("demo", "sophie"));
        assertFalse(rule.server.follows("demo", "ali"));
        // Three were queued and two were followed, so one is left.
        assertEquals(1, queued("waiting-to-be-followed"));
        assertFalse(rule.server.blocks("demo", "mustafa"));
        // With its switch off, the block stays queued and is not sent.
        assertEquals(1, queued("waiting-to-be-blocked"));
        // A single notification, on the follow channel, whose title carries the count of 2.
        List<Notification> notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notes.size());
        assertEquals("follow", notes.get(0).getChannelId());
        assertEquals("2 users followed", notes.get(0).extras.getString(Notification.EXTRA_TITLE));

        // A second run right after the first falls inside the follow interval, so the last queued
        // user is neither followed nor removed.
        runAlarm();
        assertFalse(rule.server.follows("demo", "ali"));
        assertEquals(1, queued("waiting-to-be-followed"));
    }

    @Test
    public void bulkSettingsKeepAnAmountAbove100AndASlideToZeroStopsAtTheMinimum() {
        // 200 is above the range of the amount slider (100, per the test name). Opening the page
        // must not clamp either the stored value or the field.
        db.setUserParameter(pk, "BULK_LIKE_COMMENT_AMOUNT", "200");
        View settings = bulkSettings();
        assertEquals("200", db.getUserParameter(pk, "BULK_LIKE_COMMENT_AMOUNT"));
        assertEquals("200", ((EditText) settings.findViewById(R.id.etBulkLikeCommentAmount)).getText().toString());

        ((SeekBar) settings.findViewById(R.id.sbBulkFollowAmount)).setProgress(0);
        ((SeekBar) settings.findViewById(R.id.sbBulkFollowInterval)).setProgress(0);
        // Sliding the amount to 0 stores 1, so the lowest amount kept is one user.
        assertEquals("1", db.getUserParameter(pk, "BULK_FOLLOW_AMOUNT"));
        // bulk_follow_interval_min of the remote config
        assertEquals("20", db.getUserParameter(pk, "BULK_FOLLOW_INTERVAL"));
    }

    @Test
    public void queuedUnfollowsBlocksAndUnblocksAreDone() throws Exception {
        // Seeds one user in each of the unfollow, block and unblock queues through replaceHistory.
        db.replaceHistory(pk, ids("john"), new ArrayList<>(), "waiting-to-be-unfollowed");
        db.replaceHistory(pk, ids("mustafa"), new ArrayList<>(), "waiting-to-be-blocked");
        db.replaceHistory(pk, ids("spammer"), new ArrayList<>(), "waiting-to-be-unblocked");
        runStarted();

        assertFalse(rule.server.follows("demo", "john"));
        assertTrue(rule.server.blocks("demo", "mustafa"));
        assertFalse(rule.server.blocks("demo", "spammer"));
        // The list name is the assertion message, so a failure says which queue was left
        // unemptied.
        for (String list : Arrays.asList("waiting-to-be-unfollowed", "waiting-to-be-blocked", "waiting-to-be-unblocked")) {
            assertEquals(list, 0, queued(list));
        }
    }

    @Test
    public void queuedMediaAreLikedAndCommentedOnlyOncePaid() throws Exception {
        // Action types 2 and 3 are the like and the comment, as the final count reads them back
        // from getMedias by those types.
        MediaItem like = new MediaItem();
        like.setMediaId("3007");
        like.setActionType(2);
        MediaItem comment = new MediaItem();
        comment.setMediaId("3008");
        comment.setActionType(3);
        comment.setCommentText("Lovely place");
        db.saveMedia(pk, like);
        db.saveMedia(pk, comment);

        // With no purchase recorded, the run leaves both queued media untouched.
        runStarted();
        assertFalse(rule.server.liked("3007", "demo"));
        assertFalse(rule.server.commented("3008", "demo", "Lovely place"));

        // Records the purchase as a global parameter. The next alarm run then sends the like and
        // the comment.
        db.setParameter("PURCHASE_awareness_2", "1");
        runAlarm();
        assertTrue(rule.server.liked("3007", "demo"));
        assertTrue(rule.server.commented("3008", "demo", "Lovely place"));
        // Both media queues end empty once the actions are done.
        assertEquals(0, db.getMedias(pk, 2, 0, 10).size() + db.getMedias(pk, 3, 0, 10).size());
    }

    @Test
    public void lostFollowersCheckWithAutoUnfollowOnUnfollowsThemOnInstagram() throws Exception {
        // Records the premium purchase before the auto-unfollow switch is clicked. Its
        // confirmation dialog is then accepted on the next line.
        db.setParameter("PURCHASE_premium_all", "1");
        shadowOf(activity).clickMenuItem(R.string.settingsTitle);
        shadowOf(Looper.getMainLooper()).idle();
        activity.getFragmentManager().findFragmentById(R.id.fragment).getView().findViewById(R.id.swAutoUnfollow).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // On the server, one follower stops following the account. That makes a lost follower for
        // the check to find.
        rule.server.unfollow("ayse", "demo");

        // The check runs while the app is in the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // A cached importance makes the app's process look like it is in the background to
        // ActivityManager queries, which the comment above makes a condition of the check.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
        // waitFor polls until the service has called stopSelf, which marks the end of its check.
        UnfollowersNotificationService check = Robolectric.buildService(UnfollowersNotificationService.class).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(check).isStoppedBySelf());

        // The lost follower is unfollowed, while an account that still follows back stays
        // followed.
        assertFalse(rule.server.follows("demo", "ayse"));
        assertTrue(rule.server.follows("demo", "elif"));
    }

    @Test
    public void anActionBlockStopsTheRunAndBacksOff() throws Exception {
        db.insertBulkOperations(pk, users("ali", "sophie"), "waiting-to-be-followed", 0);
        // failNext makes the server answer the next request with this error, which stands for an
        // action block.
        rule.server.failNext("feedback_required");
        runStarted();

        // The block stops the run at its first follow, so neither user is followed and both stay
        // queued.
        assertFalse(rule.server.follows("demo", "ali") || rule.server.follows("demo", "sophie"));
        assertEquals(2, queued("waiting-to-be-followed"));
        // The follow block time is stored per account; it is what later runs back off from.
        assertEquals(1, AppPreferences.getInstance(app).getBulkOperationsFollowLastBlockTime(pk));
    }
}
