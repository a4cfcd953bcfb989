/*
 * Exercises the app's user-list screens under Robolectric against the rule's server, logged in as
 * demo. setUp writes the database directly so every list is known without another refresh: a
 * snapshot with ten followers and six follows, then a current followers table with only seven.
 * Tests open a list either as a NewUserListFragment with arguments or through a menu title, select
 * rows, open the action or bulk dialog, confirm, and then check the database, the server's state
 * or the toasts. Work that ends off the main thread is awaited with waitFor, and the bulk service
 * is built and started by hand. Bulk actions need a PURCHASE_ parameter set in the database first.
 */
package tr.net.lorlabex.instagramanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.net.lorlabex.instagramanalysis.LoginTest.waitFor;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.adapter.UserListAdapter;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.InstagramApi;
import tr.net.lorlabex.instagramanalysis.bulkfollow.NewUserListFragment;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.service.BulkOperationsService;
import tr.net.lorlabex.instagramanalysis.update.BulkUserOperations;

/** User lists: search, single-user actions, white and black list, bulk operations on a range and follow all. */
@RunWith(RobolectricTestRunner.class)
public class UserListsTest {

    /**
     * The id every database call is keyed by; the check that the account never queues itself
     * passes it as a user pk too.
     */
    private static final String UID = "1001";

    @Rule
    public InstagramServerRule rule = new InstagramServerRule();

    private MaterialActivity activity;
    private UserListDatabase db;

    /**
     * The main screen after the refresh it starts with, then demo's lists as two refreshes leave
     * them: emma, fatma and zeynep stopped following it.
     */
    @Before
    public void setUp() throws Exception {
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.config_defaults);
        rule.login("demo", "demo123");
        activity = Robolectric.buildActivity(MaterialActivity.class).setup().get();
        // Same readiness condition as StatisticsTest: the followers total has some text.
        waitFor(() -> !((TextView) activity.findViewById(R.id.tvTotalFollowers)).getText().toString().isEmpty());
        db = UserListDatabase.getInstance(activity);
        // Tables 0 and 1 of both lists are emptied, so nothing the startup refresh stored mixes
        // with the lists built below.
        for (String list : new String[] {"followed-by", "follows"}) {
            db.recreateFollowListTable(UID, list, 0);
            db.recreateFollowListTable(UID, list, 1);
        }
        // Seven current followers, three who left, six follows; ayse, elif and mehmet are on both
        // sides.
        List<User> followers = users("ayse", "elif", "mehmet", "ali", "sophie", "david", "mustafa");
        List<User> lost = users("emma", "fatma", "zeynep");
        List<User> follows = users("ayse", "elif", "mehmet", "john", "maria", "travelista");
        List<User> before = new ArrayList<>(followers);
        before.addAll(lost);
        // All user tables must exist before the inserts and saves below.
        db.createAllUserTables(UID);
        // The first state holds all ten followers, emma, fatma and zeynep included.
        db.insertUsers(UID, "followed-by", before);
        db.insertUsers(UID, "follows", follows);
        db.saveUsers(UID, before);
        db.saveUsers(UID, follows);
        // Runs after the ten-follower insert and before table 0 is rebuilt, so what it copies
        // still holds the three who left.
        db.copyUserList("IN_FOLLOWED_BYS_USER_LISTS_" + UID, "CUR_FOLLOWED_BYS_USER_LISTS_" + UID);
        db.copyUserList("IN_FOLLOWS_USER_LISTS_" + UID, "CUR_FOLLOWS_USER_LISTS_" + UID);
        // Table 0 is rebuilt with only the seven, so the three names are now absent from the
        // current followers and form the difference the lost followers list shows.
        db.recreateFollowListTable(UID, "followed-by", 0);
        db.insertUsers(UID, "followed-by", followers);
        // Stats are saved only once both lists are final.
        db.saveStats(UID, "test");
    }

    private List<User> users(String... usernames) {
        List<User> users = new ArrayList<>();
        for (String username : usernames) {
            User user = new User();
            // Pks come from the server, so database ids match the server's accounts and server
            // checks like follows() and hasBulkOperation agree.
            user.setPk(pk(username));
            user.setUsername(username);
            user.setFull_name(username.toUpperCase());
            users.add(user);
        }
        return users;
    }

    private String pk(String username) {
        return String.valueOf(rule.server.pk(username));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A relation list opened as Home's cards open it. */
    private View openList(int relationType, String title) {
        NewUserListFragment fragment = new NewUserListFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("KEY_USER_RELATION_TYPE", relationType);
        arguments.putString("KEY_TITLE", title);
        arguments.putBoolean("KEY_BULK_OPERATIONS_VISIBLE", true);
        fragment.setArguments(arguments);
        // showScreen is followed by idle so the fragment's view exists before it is returned.
        activity.showScreen(fragment);
        idle();
        return fragment.getView();
    }

    private View openMenuList(int title) {
        shadowOf(activity).clickMenuItem(title);
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.fragment).getView();
    }

    private static List<String> shown(View list) {
        // Adapter order, including rows not laid out.
        UserListAdapter<?> adapter = (UserListAdapter<?>) ((RecyclerView) list.findViewById(R.id.rvUserList)).getAdapter();
        List<String> usernames = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            usernames.add(adapter.getUser(i).getUsername());
        }
        return usernames;
    }

    private static void select(View list, String username) {
        RecyclerView rows = list.findViewById(R.id.rvUserList);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows
        // on screen can be selected this way.
        rows.findViewHolderForAdapterPosition(shown(list).indexOf(username)).itemView.performClick();
        idle();
    }

    /** Picks a button of the action or bulk menu that the list's button opens. */
    private static void choose(View list, int menuButton, int itemButton) {
        list.findViewById(menuButton).performClick();
        // The latest alert dialog is the menu the list's button just opened.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(itemButton).performClick();
        idle();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The view of the dialog shown under the tag, or null while it is not shown. */
    private View dialog(String tag) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // Null both while no fragment has the tag and before its view is created.
        return dialog == null ? null : dialog.getView();
    }

    private static void enter(View dialog, int field, String value) {
        EditText editText = dialog.findViewById(field);
        editText.setText(value);
        // Firing IME_ACTION_DONE runs the field's editor action as the keyboard's Done key would,
        // after the text is set.
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void relationListShowsItsUsersAndTheSearchNarrowsThem() {
        View list = openList(5, "Fans");
        // The four are the seeded followers minus those demo follows (ayse, elif, mehmet): ali,
        // sophie, david, mustafa; the title gets the count appended.
        assertEquals("Fans (4)", ((TextView) list.findViewById(R.id.tvUserListTitle)).getText().toString());
        assertEquals(Arrays.asList("ali", "david", "mustafa", "sophie"), shown(list).stream().sorted().toList());
        select(list, shown(list).get(0));

        // "a" keeps ali, david and mustafa and drops sophie; the row selected just before must not
        // survive the filtering.
        list.findViewById(R.id.ivSearch).performClick();
        ((EditText) list.findViewById(R.id.etSearch)).setText("a");
        assertEquals(Arrays.asList("ali", "david", "mustafa"), shown(list).stream().sorted().toList());
        assertEquals(0, ((UserListAdapter<?>) ((RecyclerView) list.findViewById(R.id.rvUserList)).getAdapter()).getSelectedCount());
    }

    /** Follows a user of the lost followers list from its action menu: the result row's two texts. */
    private List<String> followFromTheList(String username) throws Exception {
        View list = openList(3, "Lost followers");
        select(list, username);
        choose(list, R.id.btnUserListAction, R.id.btnFollow);
        confirm();
        // Both the dialog and its visible close button are required, since the dialog can appear
        // before the follow has finished.
        waitFor(() -> dialog("USER_ACTION_RESULT_FRAGMENT") != null
                && dialog("USER_ACTION_RESULT_FRAGMENT").findViewById(R.id.btnUserActionCloseDialog).getVisibility() == View.VISIBLE);
        RecyclerView results = dialog("USER_ACTION_RESULT_FRAGMENT").findViewById(R.id.rvUserActionList);
        // RecyclerView creates view holders only during layout, so without this measure and layout
        // findViewHolderForAdapterPosition(0) gives null.
        results.measure(0, 0);
        results.layout(0, 0, 1000, 1000);
        View row = results.findViewHolderForAdapterPosition(0).itemView;
        return Arrays.asList(((TextView) row.findViewById(R.id.tvUserActionUsername)).getText().toString(),
                ((TextView) row.findViewById(R.id.tvUserActionResult)).getText().toString());
    }

    @Test
    public void followOnARowFollowsOnTheServerAndTheResultDialogReportsIt() throws Exception {
        // The result row shows the username with an @ in front.
        assertEquals(Arrays.asList("@emma", activity.getString(R.string.youSuccessfullyFollowed)), followFromTheList("emma"));
        assertTrue(rule.server.follows("demo", "emma"));
    }

    @Test
    public void followThatInstagramBlocksIsReportedAsBlocked() throws Exception {
        // The follow call itself gets feedback_required, so the row reports the block, the server
        // records no follow and the rate-limit warning appears.
        rule.server.failNext("feedback_required");
        assertEquals(activity.getString(R.string.tooManyRequestTemporarilyBlocked), followFromTheList("emma").get(1));
        assertFalse(rule.server.follows("demo", "emma"));
        assertEquals(View.VISIBLE, dialog("USER_ACTION_RESULT_FRAGMENT").findViewById(R.id.tvUserActionRateLimitWarning).getVisibility());
    }

    @Test
    public void whiteListedUserMovesToTheBlackList() throws Exception {
        View list = openList(3, "Lost followers");
        select(list, "fatma");
        choose(list, R.id.btnUserListAction, R.id.btnAddToWhiteList);
        confirm();
        // The add finishes off the main thread; its history entry is the signal waited for.
        waitFor(() -> db.hasHistoryEntry(UID, pk("fatma"), "white-list"));

        View whiteList = openMenuList(R.string.whiteListTitle);
        assertEquals(Arrays.asList("fatma"), shown(whiteList));
        select(whiteList, "fatma");
        choose(whiteList, R.id.btnUserListAction, R.id.btnAddToBlackList);
        confirm();
        waitFor(() -> db.hasHistoryEntry(UID, pk("fatma"), "black"));

        // Moving to the black list also removes the white-list entry, so a user sits on one list
        // at a time.
        assertFalse(db.hasHistoryEntry(UID, pk("fatma"), "white-list"));
        assertEquals(Arrays.asList("fatma"), shown(openMenuList(R.string.blackListTitle)));
        assertEquals(Arrays.asList(), shown(openMenuList(R.string.whiteListTitle)));
    }

    /** A finger's tap on the view: down, up, then the click it posts. */
    private static void tap(View view) {
        // Both events use time 0 and point (1, 1) inside the view; idle then runs the click the
        // view posted on ACTION_UP.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    @Test
    public void bulkSummaryCollapsesAndOpensAgainWithATapEach() {
        View list = openList(16, "Waiting to be followed");
        View summary = list.findViewById(R.id.collapsibleContent);
        // The first tap hides the summary and the second shows it again.
        tap(list.findViewById(R.id.ibBulkOperationsStatisticsExpand));
        assertEquals(View.GONE, summary.getVisibility());
        tap(list.findViewById(R.id.ibBulkOperationsStatisticsExpand));
        assertEquals(View.VISIBLE, summary.getVisibility());
    }

    /** Enters a range into the open range dialog and asks for its operation. */
    private static void enterRange(View range, String from, String until) {
        enter(range, R.id.etFrom, from);
        enter(range, R.id.etUntil, until);
        range.findViewById(R.id.btnBulkAction).performClick();
    }

    /** "Follow all" of the list's bulk menu on the range; returns the range dialog. */
    private View followRange(View list, String from, String until) {
        choose(list, R.id.btnUserListBulkOperation, R.id.btnFollowAll);
        // The range dialog is found under this tag, not through ShadowAlertDialog.
        View range = dialog("BULK_OPERATION_RESULT_FRAGMENT");
        enterRange(range, from, until);
        return range;
    }

    private void assertWaitingToBeFollowed(List<String> usernames) {
        assertEquals(usernames.stream().sorted().toList(),
                shown(openMenuList(R.string.waitingToBeFollowedTitle)).stream().sorted().toList());
    }

    @Test
    public void bulkFollowOfARangeQueuesThoseUsersAndARangeEndingBeforeItStartsIsRefused() {
        // Without this parameter, Follow all is refused instead (see the pack test below).
        db.setParameter("PURCHASE_crowding", "1");
        View list = openList(3, "Lost followers");
        List<String> rows = shown(list);

        // From 3 until 2 is refused with the fromIndexSmallerThanUntil message and queues nothing,
        // so the count stays 0.
        View range = followRange(list, "3", "2");
        assertEquals(activity.getString(R.string.fromIndexSmallerThanUntil), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, db.countUsers(UID, true, null));

        // The same dialog stays open after the refusal and takes a new range; 2 until 3 is
        // one-based and inclusive, so rows at index 1 and 2 are queued and row 0 is not.
        enterRange(range, "2", "3");
        confirm();
        assertFalse(db.hasBulkOperation(UID, pk(rows.get(0)), "waiting-to-be-followed"));
        assertTrue(db.hasBulkOperation(UID, pk(rows.get(1)), "waiting-to-be-followed"));
        assertTrue(db.hasBulkOperation(UID, pk(rows.get(2)), "waiting-to-be-followed"));
        // Compared sorted, since the waiting list's order is not the lost list's.
        assertWaitingToBeFollowed(rows.subList(1, 3));
    }

    @Test
    public void bulkFollowOfARangeOnFansQueuesItsSecondAndThirdRows() {
        db.setParameter("PURCHASE_crowding", "1");
        View list = openList(5, "Fans");
        List<String> rows = shown(list);
        // Of the four fans, 2 until 3 queues the second and third, rows.subList(1, 3).
        followRange(list, "2", "3");
        confirm();

        assertWaitingToBeFollowed(rows.subList(1, 3));
    }

    @Test
    public void rangeHoldsAgainOnceSelectAllIsUnchecked() {
        db.setParameter("PURCHASE_crowding", "1");
        View list = openList(5, "Fans");
        List<String> rows = shown(list);
        choose(list, R.id.btnUserListBulkOperation, R.id.btnFollowAll);
        View range = dialog("BULK_OPERATION_RESULT_FRAGMENT");
        enter(range, R.id.etFrom, "2");
        enter(range, R.id.etUntil, "3");
        CheckBox all = range.findViewById(R.id.cbUnfollowAll);
        // Select-all is checked and unchecked again before submitting; the typed range must still
        // decide which rows are queued.
        all.setChecked(true);
        all.setChecked(false);
        range.findViewById(R.id.btnBulkAction).performClick();
        confirm();

        assertWaitingToBeFollowed(rows.subList(1, 3));
    }

    /** The list of the menu fetched from Instagram, once it shows the number of users. */
    private View openFetchedList(int title, int users) throws InterruptedException {
        View list = openMenuList(title);
        // Waits until the fetched list holds exactly the given number of users.
        waitFor(() -> shown(list).size() == users);
        return list;
    }

    @Test
    public void cancelAllFollowRequestsAndUnblockAllFromTheirScreensTakeEffectOnInstagramInTheRun() throws Exception {
        db.setParameter("PURCHASE_bulk_unfollow", "1");
        // The server holds two pending requests from demo, fatma and zeynep.
        View requests = openFetchedList(R.string.followRequestsTitle, 2);
        assertEquals(Arrays.asList("fatma", "zeynep"), shown(requests).stream().sorted().toList());
        choose(requests, R.id.btnUserListBulkOperation, R.id.btnCancelAllFollowRequest);
        confirm();
        // The toast reports the two requests added.
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.bulkAddedToBeUnfollowed, 2)));

        View blocked = openFetchedList(R.string.youBlockeds, 1);
        assertEquals(Arrays.asList("spammer"), shown(blocked));
        choose(blocked, R.id.btnUserListBulkOperation, R.id.btnUnblockAll);
        confirm();
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.bulkAddedToBeUnblockedList, 1)));

        // The service the app asked to start is taken from the application's queue and started by
        // hand, as Robolectric does not run it.
        Robolectric.buildService(BulkOperationsService.class, shadowOf(activity.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        // The service's running flag in AppPreferences going false marks the end of the run.
        waitFor(() -> !AppPreferences.getInstance(activity).isBulkOperationsServiceRunning());
        // After the run the server holds neither request and no block of spammer.
        assertFalse(rule.server.requested("demo", "zeynep") || rule.server.requested("demo", "fatma"));
        assertFalse(rule.server.blocks("demo", "spammer"));
    }

    /** Blocks the users on Instagram besides the seed's spammer; returns who demo blocked, its first page of five shown. */
    private View blockedList(String... usernames) throws Exception {
        db.setParameter("PURCHASE_bulk_unfollow", "1");
        for (String username : usernames) {
            // Blocks go straight through InstagramApi as the stored account, so only the server
            // changes and the list must then be fetched.
            new InstagramApi().changeFriendship(activity, db.getUser(UID), pk(username), "block");
        }
        // One seeded block plus the new ones, capped at the five a first page holds: five names
        // make six blocked and five shown, one name makes two.
        return openFetchedList(R.string.youBlockeds, Math.min(usernames.length + 1, 5));
    }

    /** Starts unblock all and takes the step while the run, its first page read, waits for the database. */
    private void unblockAllHeldAtItsFirstPage(View blocked, Runnable step) throws Exception {
        choose(blocked, R.id.btnUserListBulkOperation, R.id.btnUnblockAll);
        // While this thread holds db's monitor, the run blocks as soon as it tries to lock db,
        // which holds it right after its first page.
        synchronized (db) {
            confirm();
            // Polls up to 800 × 25 ms, about 20 seconds, for a BLOCKED thread with
            // BulkUserOperations on its stack; if none appears, the step runs anyway.
            for (int i = 0; i < 800 && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getState() == Thread.State.BLOCKED
                    && Arrays.toString(t.getStackTrace()).contains(BulkUserOperations.class.getName())); i++) {
                Thread.sleep(25);
            }
            // The step runs with the monitor still held, so the run only continues after it.
            step.run();
        }
    }

    @Test
    public void unblockAllCancelledOnItsLastPageLeavesNoCancelForLaterRuns() throws Exception {
        // With two blocked users the first page of five is also the last; the negative button
        // cancels the run there.
        unblockAllHeldAtItsFirstPage(blockedList("john"), () -> {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        });
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.bulkAddedToBeUnblockedList, 1)));
        // The cancel leaves no cancel flag set behind for the next bulk run.
        assertFalse(AppPreferences.getInstance(activity).isCancelBulkFollowOperations());
    }

    @Test
    public void unblockAllEndsWhenALaterPageFails() throws Exception {
        // Six blocked users make two pages; failing the next 1000 calls makes the second page's
        // fetch fail.
        unblockAllHeldAtItsFirstPage(blockedList("john", "maria", "ali", "elif", "mehmet"),
                () -> rule.server.failNext("too_many_requests", 1000));
        // The run still ends and reports the five users of its first page.
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.bulkAddedToBeUnblockedList, 5)));
    }

    @Test
    public void bulkFollowWithoutItsPackIsRefusedWithThePacksShown() {
        View list = openList(3, "Lost followers");
        choose(list, R.id.btnUserListBulkOperation, R.id.btnFollowAll);

        // The range dialog never opens without the pack.
        assertNull(activity.getFragmentManager().findFragmentByTag("BULK_OPERATION_RESULT_FRAGMENT"));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message itself is the assertion text, so a failure shows what the dialog said.
        assertTrue(message, message.contains(activity.getString(R.string.crowdingPack)));
    }

    @Test
    public void followAllFollowersOfAUserQueuesThemAndACountAboveTheirTotalIsRefused() throws Exception {
        db.setParameter("PURCHASE_premium_all", "1");
        View list = openList(4, "Not following you back");
        select(list, "travelista");
        choose(list, R.id.btnUserListBulkOperation, R.id.btnFollowAllFollowers);
        View follow = dialog("BULK_FOLLOW_FRAGMENT");
        TextView total = follow.findViewById(R.id.tvBulkFollowSummaryTotal);
        // travelista's follower total, 14, must be loaded before the count is edited.
        waitFor(() -> total.getText().toString().contains("14"));

        EditText count = follow.findViewById(R.id.etUntilThisPoint);
        // append adds 9 after whatever the field holds; the field must then read 7.
        count.append("9");
        assertEquals("7", count.getText().toString());
        ((CheckBox) follow.findViewById(R.id.cbFollowAll)).setChecked(true);
        follow.findViewById(R.id.btnBulkFollowAction).performClick();
        confirm();
        // Eight queued: exactly the eight names checked below.
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.bulkAddedToBeFollowedList, 8)));

        // travelista's followers that demo neither is nor follows.
        for (String username : new String[] {"ali", "sophie", "david", "mustafa", "zeynep", "ahmet", "fatma", "emma"}) {
            assertTrue(username, db.hasBulkOperation(UID, pk(username), "waiting-to-be-followed"));
        }
        // ayse is excluded and so is the account itself, queued under its own pk.
        assertFalse(db.hasBulkOperation(UID, pk("ayse"), "waiting-to-be-followed"));
        assertFalse(db.hasBulkOperation(UID, UID, "waiting-to-be-followed"));
        assertEquals(8, shown(openMenuList(R.string.waitingToBeFollowedTitle)).size());
    }

    @Test
    public void followAllFollowersOfAUserFollowedOnlyByTheAccountEnds() throws Exception {
        db.setParameter("PURCHASE_premium_all", "1");
        // Removing three of maria's followers leaves one, whose total the summary must show as
        // "1".
        for (String follower : new String[] {"ayse", "sophie", "emma"}) {
            rule.server.unfollow(follower, "maria");
        }
        View list = openList(4, "Not following you back");
        select(list, "maria");
        choose(list, R.id.btnUserListBulkOperation, R.id.btnFollowAllFollowers);
        View follow = dialog("BULK_FOLLOW_FRAGMENT");
        TextView total = follow.findViewById(R.id.tvBulkFollowSummaryTotal);
        waitFor(() -> total.getText().toString().equals(activity.getString(R.string.totalFollowingsSummary, "1")));
        ((CheckBox) follow.findViewById(R.id.cbFollowAll)).setChecked(true);
        follow.findViewById(R.id.btnBulkFollowAction).performClick();
        confirm();

        // Nothing is left to queue, so the run ends reporting 0.
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.bulkAddedToBeFollowedList, 0)));
    }
}
