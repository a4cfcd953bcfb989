/*
 * Calls UserListDatabase directly, with no screens except for the gender import. setUp resets
 * singletons so that each test gets its own database instance. storeAccount saves a logged-in
 * account first, because most calls are scoped to its UID. The tests follow two list refreshes
 * into the new, lost, mutual, fan and not-following-back lists, and check that counts are not cut
 * by paging. They also check that history deletes stay within one account, that bulk queues and
 * parameters read back, and that the gender list imports asynchronously.
 */
package tr.net.lorlabex.instagramanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * The account id that almost every call below is scoped to.
     */
    private static final String UID = "100";
    private UserListDatabase db;

    @Before
    public void setUp() throws Exception {
        // Clears the singletons, so that the getInstance call after it does not return an instance
        // holding an earlier test's rows.
        InstagramServerRule.resetSingletons();
        db = UserListDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Full names are the username in upper case, so tests can tell them apart without setting
     * them.
     */
    static User user(String pk, String username) {
        User user = new User();
        user.setPk(pk);
        user.setUsername(username);
        user.setFull_name(username.toUpperCase());
        return user;
    }

    /**
     * Saves the account and then its session. Its md, cs and si values come back as the mid,
     * csrftoken and sessionid cookies of the access string.
     */
    private void storeAccount() {
        User account = user(UID, "demo");
        account.setMd("m");
        account.setCs("c");
        account.setSi("s");
        db.saveUser(account);
        db.saveUserSession(account);
    }

    private static List<String> pks(List<User> users) {
        List<String> pks = new ArrayList<>();
        for (User user : users) {
            pks.add(user.getPk());
        }
        return pks;
    }

    @Test
    public void loggedInAccountIsReadBackAsTheStartReadsIt() {
        storeAccount();
        // A user saved without a session must not be listed as logged in.
        db.saveUser(user("200", "nosession"));

        List<User> loggedIn = db.getLoggedInUsers();
        assertEquals(Arrays.asList(UID), pks(loggedIn));
        User stored = db.getUser(UID);
        assertEquals("demo", stored.getUsername());
        assertEquals("mid=m; csrftoken=c; sessionid=s", stored.getAccessString());
    }

    @Test
    public void twoRefreshesGiveTheRelationLists() {
        storeAccount();
        // First refresh: followers are 1, 2 and 3, and following is 2, 3 and 4. Copying the IN
        // tables into the CUR tables makes this the baseline.
        User a = user("1", "a"), b = user("2", "b"), c = user("3", "c"), d = user("4", "d"), e = user("5", "e");
        db.createAllUserTables(UID);
        db.insertUsers(UID, "followed-by", Arrays.asList(a, b, c));
        db.insertUsers(UID, "follows", Arrays.asList(b, c, d));
        db.saveUsers(UID, Arrays.asList(a, b, c, d));
        db.copyUserList("IN_FOLLOWED_BYS_USER_LISTS_" + UID, "CUR_FOLLOWED_BYS_USER_LISTS_" + UID);
        db.copyUserList("IN_FOLLOWS_USER_LISTS_" + UID, "CUR_FOLLOWS_USER_LISTS_" + UID);

        // Second refresh: the follower table is rebuilt with 2, 3 and 5, so 5 is new and 1 is lost
        // compared with the baseline.
        db.recreateFollowListTable(UID, "followed-by", 0);
        db.insertUsers(UID, "followed-by", Arrays.asList(b, c, e));
        db.saveUsers(UID, Arrays.asList(e));
        db.saveStats(UID, "test");

        // With 1 as the third argument, getUsersAll returns the followers added since the baseline
        // (5). With 0 it returns those lost (1).
        assertEquals(Arrays.asList("5"), pks(db.getUsersAll(UID, "followed-by", 1, Integer.MAX_VALUE, 50, null, true, true)));
        assertEquals(1, db.countFilteredList(UID, "followed-by", 1, null));
        assertEquals(Arrays.asList("1"), pks(db.getUsersAll(UID, "followed-by", 0, Integer.MAX_VALUE, 50, null, true, true)));
        // Mutual are the users in both current lists: 2 and 3.
        List<String> mutual = pks(db.getCandidateUsers(UID, 0, 50, true, null));
        assertEquals(2, mutual.size());
        assertTrue(mutual.containsAll(Arrays.asList("2", "3")));
        // FANS follow the account but are not followed by it: followers {2,3,5} minus following
        // {2,3,4} gives 5. NOT_FOLLOWED_BY is the reverse, which gives 4.
        assertEquals(Arrays.asList("5"), pks(db.getUsers(UID, "FANS", 0, 50, true, null)));
        assertEquals(Arrays.asList("4"), pks(db.getUsers(UID, "NOT_FOLLOWED_BY", 0, 50, true, null)));
    }

    @Test
    public void countsOfALaterPageCountTheWholeList() {
        storeAccount();
        db.createAllUserTables(UID);
        db.insertUsers(UID, "followed-by", Arrays.asList(user("1", "a")));
        db.saveUsers(UID, Arrays.asList(user("1", "a")));
        db.copyUserList("IN_FOLLOWED_BYS_USER_LISTS_" + UID, "CUR_FOLLOWED_BYS_USER_LISTS_" + UID);
        // Adds one activity row for user 1, so that the activity count below has one row to count.
        db.upsertUserActivity(UID, "1", null, 0, 0, 0, false, true);

        // Both counts are asked for with a page offset of 50, past the only row, and still return
        // 1. Counts cover the whole list, not the page.
        assertEquals(1, db.countUsers(UID, "FANS", 50, 50, true, null));
        assertEquals(1, db.countActivityRows(UID, 50, 50, false, false, 0, null));
    }

    @Test
    public void rangeOfAHistoryListIsCountedAndDeletedForItsAccountOnly() {
        storeAccount();
        db.createAllUserTables(UID);
        db.saveUsers(UID, Arrays.asList(user("1", "a")));
        // The same user is on the white list of UID and of account 200. The delete below must
        // remove only the UID entry.
        db.insertHistoryEntries(UID, "white-list", Arrays.asList("1"));
        db.insertHistoryEntries("200", "white-list", Arrays.asList("1"));

        assertEquals(1, db.countFilteredUsers(UID, "white-list", 11, Integer.MAX_VALUE, 50, false, true, true, 0, 3, null));
        db.deleteUserHistory(UID, "white-list", 11, Integer.MAX_VALUE, 50, false, true, true, 0, 3, null);
        assertFalse(db.hasHistoryEntry(UID, "1", "white-list"));
        assertTrue(db.hasHistoryEntry("200", "1", "white-list"));
    }

    @Test
    public void bulkOperationQueueInsertsCountsAndDeletes() {
        storeAccount();
        User e = user("5", "e");
        // Queues user 5 to be followed, then checks that the queue membership is per list and that
        // countUsers sees it.
        db.insertBulkOperations(UID, Arrays.asList(e), "waiting-to-be-followed", 0);

        assertTrue(db.hasBulkOperation(UID, "5", "waiting-to-be-followed"));
        assertFalse(db.hasBulkOperation(UID, "5", "waiting-to-be-unfollowed"));
        assertEquals(1, db.countUsers(UID, true, null));

        // Removing the user from the follow queue clears both the membership and the count.
        db.removeUsers(UID, "waiting-to-be-followed", Arrays.asList(e));
        assertFalse(db.hasBulkOperation(UID, "5", "waiting-to-be-followed"));
        assertEquals(0, db.countUsers(UID, true, null));
    }

    @Test
    public void settingIsReadBackThroughTheParameters() {
        storeAccount();
        db.setUserParameter(UID, "BULK_FOLLOW_AMOUNT", "40");
        // A second write to the same parameter replaces the first rather than adding a row.
        db.setUserParameter(UID, "BULK_FOLLOW_AMOUNT", "45");

        assertEquals("45", db.getUserParameter(UID, "BULK_FOLLOW_AMOUNT"));
        // A parameter never set for an account reads back as null.
        assertEquals(null, db.getUserParameter("other", "BULK_FOLLOW_AMOUNT"));
    }

    @Test
    public void genderListIsImportedAndReported() throws InterruptedException {
        MaterialActivity activity = Robolectric.buildActivity(MaterialActivity.class).create().get();
        // The import runs asynchronously, so the loop polls every 50 ms for up to 400 tries (20 s)
        // until a known name is stored.
        db.importGenderList(activity, 7);
        for (int i = 0; i < 400 && !db.hasGender("AYSE", "F"); i++) {
            Thread.sleep(50);
        }
        assertTrue(db.hasGender("AYSE", "F"));
        assertTrue(db.hasGender("JOHN", "M"));
        // A name is stored with one gender only: JOHN is M and not F.
        assertFalse(db.hasGender("JOHN", "F"));
    }
}
