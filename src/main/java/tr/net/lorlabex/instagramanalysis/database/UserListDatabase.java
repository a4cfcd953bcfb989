/*
 * Keeps account data in one SQLCipher-encrypted SQLite file and answers list, history, queue,
 * statistics and media queries over it. getInstance builds one shared helper. Its constructor
 * opens a read handle and a write handle with the key from AppConfig, and opening runs onCreate
 * for a new file or onUpgrade for an old one, where the version-22 step calls each older step it
 * needs, oldest first. Most query methods assemble SQL text from shared fragment builders such as
 * appendHistoryJoin, appendFollowListQuery, appendMutualQuery, appendUserListQuery and
 * appendListFilter. They then bind arguments from buildLikeArgs, buildHistoryArgs or
 * buildArgsByType, whose order must match the placeholders those fragments wrote. Counts, page
 * cursors and last-ID lookups reuse the same fragments, so editing one fragment changes every list
 * built on it.
 */
package tr.net.lorlabex.instagramanalysis.database;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.entitygson.InstagramUserV3;
import tr.net.lorlabex.instagramanalysis.entitygson.InstagramUserWrapper;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.api.AppConfig;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.api.SubscriptionHelper;
import tr.net.lorlabex.instagramanalysis.model.ActivityCounts;
import tr.net.lorlabex.instagramanalysis.model.BoxSize;
import tr.net.lorlabex.instagramanalysis.model.FollowChange;
import tr.net.lorlabex.instagramanalysis.model.KeyValue;
import tr.net.lorlabex.instagramanalysis.model.MediaItem;
import tr.net.lorlabex.instagramanalysis.model.NumberRange;
import tr.net.lorlabex.instagramanalysis.model.ProfileStats;
import tr.net.lorlabex.instagramanalysis.model.ScheduledTask;
import tr.net.lorlabex.instagramanalysis.model.TextPair;

/**
 * SQLCipher open helper that owns the schema and the chained upgrades. Most tables are per
 * account, with the user id appended to the table and index names. Each id must therefore hold
 * only characters allowed in an unquoted SQL identifier.
 * <p>
 * SQLCipher-backed helper. Per-user tables are named by appending "_" and an id to a base name.
 * ALL_USER_LISTS_<id> holds username, full name, picture URL and creation time. The list tables
 * join to it through FK_USER_ID. Most methods are synchronized, so calls on one helper run one at
 * a time.
 * <p>
 * SQLCipher helper over per-account tables named PREFIX_username plus the USER_HISTORY and
 * USER_LISTS_COUNT tables. Synchronized methods lock on this helper. Reads return 0 or empty
 * results when readDatabase is null, while writes use writeDatabase without that check.
 * <p>
 * Builds and runs the SQL for user lists, history entries and relation checks.
 * <p>
 * SQLCipher-backed helper for per-user settings in the APPLICATION table and media lists kept in
 * tables named with a list or user suffix. Most public methods are synchronized on this object, so
 * only one runs at a time per instance.
 * <p>
 * SQLCipher open helper for this app's data. It holds one read and one write handle. Most public
 * methods are synchronized on the instance so their statements do not interleave. isUserInList,
 * getFollowedUsersSince, getUnsentUserIds, getNotFollowingUserIds, hasTable and tableExists are
 * not synchronized.
 * <p>
 * Data access for the per-account user lists, bulk operation queues, sent messages and media
 * actions, over an SQLCipher database. Several tables are per account, named base name + "_" +
 * userId. The public mutating methods are synchronized on this instance, so calls that nest, like
 * saveUsers calling saveUser, re-enter the same monitor without blocking.
 */
@SuppressWarnings("unused")
public class UserListDatabase extends SQLiteOpenHelper {

    /**
     * Process-wide helper, set on the first getInstance call that gets through
     * SQLiteDatabase.loadLibs and the constructor. If either throws SQLiteException it stays null,
     * and later calls try again.
     */
    private static UserListDatabase instance;
    /**
     * Overwritten by every getInstance call, not only the first. onCreate reads it through
     * AppPreferences to find the current account, and ensureCredentials passes it to
     * AppUtils.loadCredentials.
     */
    private static Context context;

    /**
     * The public methods below run their statements on writeDatabase, so it has to be open before
     * any of them is called. Writes use writeDatabase without a null check, while reads skip the
     * query and return an empty or default result when readDatabase is null.
     */
    private SQLiteDatabase readDatabase;
    /**
     * onCreate and onUpgrade run inside the first open call in openDatabases and get their own db
     * argument, before either field is assigned. Upgrade code therefore cannot use these fields,
     * which is why readLoggedInUsers, tableExists and queryParameter accept a handle.
     */
    private SQLiteDatabase writeDatabase;

    /**
     * Stores the new context and checks the key before the null test, so a call that finds an
     * existing instance still refreshes credentials. Being static synchronized, two threads cannot
     * both construct an instance. When construction fails the stack trace is printed and null is
     * returned, so callers must handle a null helper.
     */
    public static synchronized UserListDatabase getInstance(Context ctx) {

        context = ctx;

        // Runs before the instance is built because openDatabases passes AppConfig.facebookAppId
        // as the database key. Opening with a key that was never loaded would use whatever value
        // the field holds at that moment.
        ensureCredentials();

        if (instance == null) {
            try {

                // SQLCipher needs its native libraries loaded before any database object is
                // created; this is reached only while no instance exists.
                SQLiteDatabase.loadLibs(context);

                instance = new UserListDatabase(context);

            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    private UserListDatabase(Context context) {
        // Version 22 is what onUpgrade receives as newVersion. Raising it needs a new onUpgrade
        // branch and a new step that first calls upgradeAllUserLists when oldVersion is lower.
        super(context, "instagram_analysis.db", null, 22);

        // Opening both handles here means the first getInstance call also pays for creating or
        // upgrading the whole schema.
        openDatabases();

    }

    /**
     * Reassigns both handles using the key held in AppConfig at the time of the call. It is
     * public, so code outside the constructor can call it again.
     */
    public void openDatabases(){

        readDatabase = getReadableDatabase(AppConfig.facebookAppId);
        writeDatabase = getWritableDatabase(AppConfig.facebookAppId);

    }

    // Reloads the database key when it is missing or still has its default value
    private static void ensureCredentials() {
        if (AppConfig.facebookAppId == null || AppConfig.facebookAppId.isEmpty()
                || AppConfig.facebookAppId.equals(AppConfig.instagramAppId)) {
            AppUtils.loadCredentials(context);
        }
    }

    /**
     * Runs only for a brand-new file and builds the full version-22 schema directly, without any
     * upgradeTo step. Per-account tables are made only for the account AppPreferences reports as
     * current; other accounts get theirs through createAllUserTables. A table or column added in
     * an upgrade step must also be created here, or new and upgraded installs will differ.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // APPLICATION holds the per-account settings, paging cursors, rate-limit flags, counts and
        // session fields, keyed by USER_ID. USER_ID has no unique constraint; the setters below
        // update first and insert only when no row changed. Every column that upgradeTo3 to
        // upgradeTo11 add with ALTER TABLE is already listed here.
        db.execSQL("CREATE TABLE IF NOT EXISTS APPLICATION"
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "USER_ID TEXT, "
                + "FIRST_LOGIN_MADE INTEGER, "
                + "USER_ENGAGEMENT_IN_PROGRESS INTEGER, "
                + "USER_ENGAGEMENT_LAST_UPDATE_TIME DATE, "
                + "CALCULATE INTEGER, "
                + "REMOVE_ADS INTEGER, "
                + "UPDATE_FROM_INSTAGRAM_ON_START INTEGER DEFAULT 1, "
                + "LAST_UNFOLLOW_RUN_TIME DATE, "
                + "CREATION_TIME DATE, "
                + "LAST_SUCCESSFULL_UE_TIME DATE, "
                + "USER_INFORMATION TEXT, "

                + "ACCESS_CODE TEXT, "

                + "MEDIAS_UPDATE_RATE_LIMIT INTEGER, "
                + "FOLLOWS_UPDATE_RATE_LIMIT INTEGER, "
                + "FOLLOWED_BYS_UPDATE_RATE_LIMIT INTEGER, "
                + "UPDATED_FOLLOWED_BYS_COUNT INTEGER DEFAULT 0, "
                + "UPDATED_FOLLOWS_COUNT INTEGER DEFAULT 0, "
                + "UPDATED_MEDIA_COUNT INTEGER DEFAULT 0, "

                + "FOLLOWED_BYS_NEXT_URL TEXT, "
                + "FOLLOWS_NEXT_URL TEXT, "
                + "MEDIAS_NEXT_URL TEXT, "

                + "FOLLOWED_BYS_NEXT_CURSOR TEXT, "
                + "FOLLOWS_NEXT_CURSOR TEXT, "
                + "MEDIAS_NEXT_CURSOR TEXT, "

                + "FOLLOWED_BYS_NEXT_MAX_ID TEXT, "
                + "FOLLOWS_NEXT_MAX_ID TEXT, "

                + "NEW_API_FOLLOWED_BYS_PROCESSED_COUNT INTEGER DEFAULT 0, "
                + "NEW_API_FOLLOWS_PROCESSED_COUNT INTEGER DEFAULT 0, "

                + "COOKIE TEXT, "
                + "FOLLOWS INTEGER, "
                + "FOLLOWED_BYS INTEGER, "
                + "POSTS INTEGER, "
                + "USERNAME TEXT, "
                + "FULL_NAME TEXT, "
                + "PROFILE_URL TEXT, "
                + "MID TEXT, "
                + "CSCRF TEXT, "
                + "SESSIONID TEXT, "
                + "AUTO_UNFOLLOW_ACTIVE INTEGER DEFAULT 0, "
                + "AUTO_UNFOLLOW_ACTIVATE_DATE DATE, "
                + "SHOW_AUTO_UNFOLLOWEDS_NOTIF INTEGER DEFAULT 1, "
                + "SHOW_AUTO_FOLLOWEDS_NOTIF INTEGER DEFAULT 1, "
                + "SHOW_LOST_FOLLOWED_BYS_NOTIF INTEGER DEFAULT 1, "
                + "SHOW_USER_ENGAGEMENTS_NOTIF INTEGER DEFAULT 1, "
                + "PROCESSED_MEDIA_COUNT INTEGER"
                + ")");

        // TOTALS keeps the last saved counts per account and each count's change since the
        // previous save. saveTotals reads it through loadTotals to choose between insert and
        // update.
        db.execSQL("CREATE TABLE IF NOT EXISTS TOTALS"
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "USER_ID TEXT, "
                + "LIKES INTEGER, "
                + "LIKES_DIF INTEGER, "
                + "COMMENTS INTEGER, "
                + "COMMENTS_DIF INTEGER, "
                + "FOLLOWS INTEGER, "
                + "FOLLOWS_DIF INTEGER, "
                + "FOLLOWED_BYS INTEGER, "
                + "FOLLOWED_BYS_DIF INTEGER, "
                + "POSTS INTEGER, "
                + "POSTS_DIF INTEGER, "
                + "CREATION_TIME DATE"
                + ")");

        // One row per account and LIST_TYPE ('follows' or 'followed-by' from saveFollowsStats and
        // saveFollowedByStats) with the gained and lost counts of the last comparison;
        // saveTotalsDif updates it or inserts it.
        db.execSQL("CREATE TABLE IF NOT EXISTS TOTALS_DIF"
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "USER_ID TEXT, "
                + "GAINED_DIF INTEGER, "
                + "LOST_DIF INTEGER, "
                + "LIST_TYPE TEXT, "
                + "CREATION_TIME DATE"
                + ")");

        // One text VALUE per account and GRAPH_TYPE; saveGraphData overwrites it rather than
        // adding history rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS GRAPH_DATA"
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "USER_ID TEXT, "
                + "GRAPH_TYPE TEXT, "
                + "VALUE TEXT, "
                + "CREATION_TIME DATE"
                + ")");

        createParametersTable(db);

        // The current account id comes from AppPreferences through the static context, so
        // getInstance must have stored a Context before the helper opened the file.
        createActiveUserListTables(db);

        createUserListsCountTable(db);

        createMediaLists(db);

        createCurrentUserTables(db);

        // An empty suffix makes the name plain USER_HISTORY. rebuildUserHistory passes _NEW to
        // build a replacement with the same columns.
        createUserHistoryTable(db, "");

        createHourValuesTable(db);

        createBulkOperationsTable(db);

        createSendMessageTable(db);

        createToBeProcessedMediasTables(db);

        createToBeProcessedMediasLogTable(db);

        createGenderTable(db);

        createUserActivityTable(db);
    }

    /**
     * Produces the same unique index name that createUserListTable gives ALL_USER_LISTS_<id>,
     * namely ALL_USER_DETAILS_UQ_<id>_1, so IF NOT EXISTS turns a second creation into a no-op.
     * Creation fails while the table still holds duplicate FK_USER_ID values, which is why
     * upgradeAllUserLists deletes them first.
     */
    private void createAllUserListsIndex(SQLiteDatabase db, String userId) {
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ALL_USER_DETAILS_UQ_" + userId + "_1 ON ALL_USER_LISTS_" + userId
                + " (FK_USER_ID)");
    }

    /**
     * Per-account operation queues: TYPE names the queue (this class writes
     * 'waiting-to-be-followed'), FK_USER_ID the target and FOLLOW_TYPE the category that
     * appendListFilter gates. Username, full name and picture are copied into each row, so the
     * queue can be listed without joining ALL_USER_LISTS.
     */
    private void createBulkOperationsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS BULK_OPERATIONS_LIST"
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "USER_ID TEXT, "
                + "FK_USER_ID TEXT, "
                + "TYPE TEXT, "
                + "USERNAME TEXT, "
                + "FULL_NAME TEXT, "
                + "PROFILE_URL TEXT, "
                + "FOLLOW_TYPE NUMBER DEFAULT 0, "
                + "CREATION_TIME DATE"
                + ")");

        // These two indexes cover lookups by account and queue, and by account, target and queue,
        // the shapes hasBulkOperation, removeUsers and the NOT IN subqueries of
        // appendExcludeClause use.
        db.execSQL("CREATE INDEX IF NOT EXISTS BULK_U_TYPE_1 ON BULK_OPERATIONS_LIST (USER_ID,TYPE)");

        db.execSQL("CREATE INDEX IF NOT EXISTS BULK_U_FU_TYPE_1 ON BULK_OPERATIONS_LIST (USER_ID,FK_USER_ID,TYPE)");
    }

    private void createParametersTable(SQLiteDatabase db) {
        // Name-value store shared by all accounts. Per-account entries append _<userId> to the
        // name, as setUserParameter, getUserParameter and getAutoCommentParameters rely on.
        db.execSQL("CREATE TABLE IF NOT EXISTS PARAMETERS"
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "PARAMETER_NAME TEST, "
                + "PARAMETER_VALUE TEXT"
                + ")");
        // Every read, update and delete of PARAMETERS filters on PARAMETER_NAME.
        db.execSQL("CREATE INDEX IF NOT EXISTS IN_PARAMETERS_1 ON PARAMETERS (PARAMETER_NAME)");
    }

    /**
     * userId here is only a suffix for the table name, not an account id: onCreate passes an empty
     * string and rebuildUserHistory passes _NEW.
     */
    private void createUserHistoryTable(SQLiteDatabase db, String userId) {
        db.execSQL("CREATE TABLE IF NOT EXISTS USER_HISTORY" + (userId == null ? "" : userId)
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "USER_ID TEXT, "
                + "FK_USER_ID TEXT, "
                + "STATUS INTEGER, "
                + "TYPE TEXT, "
                + "SOURCE TEXT, "
                + "CREATION_TIME DATE"
                + ")");

        createUserHistoryIndex(db);
    }

    // Each upgrade step first runs the steps for the versions in between, then applies its own changes
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only newVersion picks the branch, and SQLiteOpenHelper passes the constructor's 22, so
        // upgradeAllUserLists runs and walks back down the chain as far as oldVersion needs.
        // Example from 19: it calls upgradeTbpMediaIndexes, which calls addLikedCommentedColumns,
        // whose oldVersion < 19 test is false. The version-20, 21 and 22 changes then run in that
        // order.
        if (newVersion == 2) {

            // The version-2 branch is the only one that calls no step method; it creates just
            // HOUR_VALUES.
            if (newVersion > oldVersion) {

                createHourValuesTable(db);
            }

        } else if (newVersion == 3) {

            upgradeTo3(db, oldVersion, newVersion);

        }  else if (newVersion == 4) {

            upgradeTo4(db, oldVersion, newVersion);

        } else if (newVersion == 5) {

            upgradeTo5(db, oldVersion, newVersion);

        } else if (newVersion == 6) {

            upgradeTo6(db, oldVersion, newVersion);

        } else if (newVersion == 7) {

            upgradeTo7(db, oldVersion, newVersion);

        } else if (newVersion == 8) {

            upgradeTo8(db, oldVersion, newVersion);

        } else if (newVersion == 9) {

            upgradeTo9(db, oldVersion, newVersion);

        } else if (newVersion == 10) {

            upgradeTo10(db, oldVersion, newVersion);

        } else if (newVersion == 11) {

            upgradeTo11(db, oldVersion, newVersion);

        } else if (newVersion == 12) {

            upgradeTo12(db, oldVersion, newVersion);

        } else if (newVersion == 13) {

            upgradeTo13(db, oldVersion, newVersion);

        } else if (newVersion == 14) {

            addShortcodeColumns(db, oldVersion, newVersion);

        } else if (newVersion == 15) {

            addUserHistorySourceColumn(db, oldVersion, newVersion);

        } else if (newVersion == 16) {

            upgradeUserHistoryIndex(db, oldVersion, newVersion);

        } else if (newVersion == 17) {

            addStatisticsColumns(db, oldVersion, newVersion);

        } else if (newVersion == 18) {

            upgradeGenderTable(db, oldVersion, newVersion);

        } else if (newVersion == 19) {

            upgradeUserActivity(db, oldVersion, newVersion);

        } else if (newVersion == 20) {

            addLikedCommentedColumns(db, oldVersion, newVersion);

        } else if (newVersion == 21) {

            upgradeTbpMediaIndexes(db, oldVersion, newVersion);

        } else if (newVersion == 22) {

            upgradeAllUserLists(db, oldVersion, newVersion);

        }

    }

    /**
     * Version-22 step. For each account with a stored session it keeps one row per FK_USER_ID in
     * ALL_USER_LISTS_<id>, drops the unique index name left by the version-2 migration, and
     * creates ALL_USER_DETAILS_UQ_<id>_1. It expects ALL_USER_LISTS_<id> to exist for each such
     * account; unlike the media steps, it does not check with tableExists first.
     */
    private void upgradeAllUserLists(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {

            if (oldVersion < 21) {
                upgradeTbpMediaIndexes(db, oldVersion, newVersion);
            }

            // Reads APPLICATION through the upgrade's db handle, because readDatabase is not
            // assigned while onUpgrade runs. Only rows with a non-null SESSIONID count as accounts
            // here.
            List<User> currentUsers = readLoggedInUsers(db);

            for (User user : currentUsers) {
                // Keep only the newest row for each FK_USER_ID so the unique index can be created
                String sql = "DELETE FROM ".concat("ALL_USER_LISTS").concat("_").concat(user.getPk())
                        .concat(" WHERE ").concat("ID").concat(" NOT IN")
                        .concat("(SELECT MAX(").concat("ID").concat(") FROM ")
                        .concat("ALL_USER_LISTS").concat("_").concat(user.getPk())
                        .concat(" GROUP BY ").concat("FK_USER_ID").concat(")");

                // Example: rows with IDs 3 and 9 for the same FK_USER_ID leave only ID 9, the
                // newest.
                db.execSQL(sql);

                // INX_ALL_USER_<id>_1 is the unique index migrateUserHistoryEntries made through
                // createUserListTable. After the drop, ALL_USER_DETAILS_UQ_<id>_1 is the unique
                // key on FK_USER_ID.
                db.execSQL("DROP INDEX IF EXISTS INX_ALL_USER_" + user.getPk() + "_1");

                createAllUserListsIndex(db, user.getPk());
            }

        }
    }

    /**
     * Version-21 step: replaces the four-column TBP_MEDIA_2 with indexes split by LIKED and by
     * COMMENTED, and rebuilds TBP_MEDIA_LOG_1 on (USER_ID, MEDIA_ID, ACTION_TYPE). The _3 to _6
     * definitions match createToBeProcessedMediasTables, so upgraded and new files end with those
     * same four.
     */
    private void upgradeTbpMediaIndexes(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {

            if (oldVersion < 20) {
                addLikedCommentedColumns(db, oldVersion, newVersion);
            }

            // Dropping first matters because CREATE INDEX IF NOT EXISTS would keep any existing
            // index under that name unchanged, whatever its columns.
            db.execSQL("DROP INDEX IF EXISTS TBP_MEDIA_LOG_1");
            db.execSQL("DROP INDEX IF EXISTS TBP_MEDIA_2");

            db.execSQL("CREATE INDEX IF NOT EXISTS TBP_MEDIA_LOG_1 ON TO_BE_PROCESSED_MEDIAS_LOG (USER_ID,MEDIA_ID,ACTION_TYPE)");

            db.execSQL("CREATE INDEX IF NOT EXISTS TBP_MEDIA_3 ON TO_BE_PROCESSED_MEDIAS (USER_ID,ACTION_TYPE,LIKED)");
            db.execSQL("CREATE INDEX IF NOT EXISTS TBP_MEDIA_5 ON TO_BE_PROCESSED_MEDIAS (USER_ID,ACTION_TYPE,LIKED,MEDIA_ID)");
            db.execSQL("CREATE INDEX IF NOT EXISTS TBP_MEDIA_4 ON TO_BE_PROCESSED_MEDIAS (USER_ID,ACTION_TYPE,COMMENTED)");
            db.execSQL("CREATE INDEX IF NOT EXISTS TBP_MEDIA_6 ON TO_BE_PROCESSED_MEDIAS (USER_ID,ACTION_TYPE,COMMENTED,MEDIA_ID)");
        }
    }

    /**
     * Version-20 step: adds the LIKED and COMMENTED flags, default 0, to TO_BE_PROCESSED_MEDIAS,
     * plus a combined index.
     */
    private void addLikedCommentedColumns(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {

            if (oldVersion < 19) {
                upgradeUserActivity(db, oldVersion, newVersion);
            }

            db.execSQL("ALTER TABLE TO_BE_PROCESSED_MEDIAS ADD COLUMN LIKED NUMBER DEFAULT 0");

            db.execSQL("ALTER TABLE TO_BE_PROCESSED_MEDIAS ADD COLUMN COMMENTED NUMBER DEFAULT 0");

            // TBP_MEDIA_2 lasts only until the version-21 step drops it.
            db.execSQL("CREATE INDEX IF NOT EXISTS TBP_MEDIA_2 ON TO_BE_PROCESSED_MEDIAS"
                    + " (USER_ID"
                    + ",ACTION_TYPE"
                    + ",LIKED"
                    + ",COMMENTED"
                    + ")"
            );
        }
    }

    /**
     * Version-19 step: creates USER_ACTIVITY and its index, and adds FOLLOW_TYPE with default 0 to
     * BULK_OPERATIONS_LIST. Rows queued before then read as type 0, which appendListFilter always
     * shows.
     */
    private void upgradeUserActivity(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            if (oldVersion < 18) {
                upgradeGenderTable(db, oldVersion, newVersion);
            }

            createUserActivityTable(db);

            db.execSQL("ALTER TABLE BULK_OPERATIONS_LIST ADD COLUMN FOLLOW_TYPE NUMBER DEFAULT 0");
        }
    }

    /**
     * Version-18 step: creates only the empty GENDER table; its rows come later from
     * importGenderList.
     */
    private void upgradeGenderTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            if (oldVersion < 17) {
                addStatisticsColumns(db, oldVersion, newVersion);
            }

            createGenderTable(db);
        }
    }

    /**
     * One row per account and followed user. upsertUserActivity sets both success flags from
     * atLeastOnePostRetrieved. markActivitySuccessful sets SUCCESSFUL_UPDATE to 1 and
     * TEMP_SUCCESSFUL_UPDATE to 0 for all of an account's rows. getPendingActivityIds returns rows
     * whose TEMP flag is 0. LAST_POST_DATE and POSTS feed activityDateCondition.
     */
    private void createUserActivityTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS USER_ACTIVITY"
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "USER_ID TEXT, "
                + "FK_USER_ID TEXT, "
                + "SUCCESSFUL_UPDATE NUMBER DEFAULT 0, "
                + "TEMP_SUCCESSFUL_UPDATE NUMBER DEFAULT 0, "
                + "POSTS NUMBER, "
                + "IS_PRIVATE NUMBER, "
                + "FOLLOWERS NUMBER, "
                + "FOLLOWINGS NUMBER, "
                + "LAST_POST_DATE DATE"
                + ")");

        // Serves isActivityUpToDate and the SUCCESSFUL_UPDATE = 1 filter in buildActivityQuery.
        db.execSQL("CREATE INDEX IF NOT EXISTS USER_ACTIVITY_1 ON USER_ACTIVITY (USER_ID, SUCCESSFUL_UPDATE)");
    }

    /**
     * importGenderCsv stores NAME upper-cased, and hasGender compares with '=', which is
     * case-sensitive for text in SQLite, so callers must pass upper-cased names to get a match.
     */
    private void createGenderTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS GENDER (NAME TEXT, GENDER TEXT)");

        db.execSQL("CREATE INDEX IF NOT EXISTS GENDER_1 ON GENDER (NAME)");
    }

    /**
     * Returns at once; the import runs on a new thread and reports through the activity's handler.
     * Each call appends the whole file again, since GENDER has no unique key and nothing is
     * cleared first.
     */
    public void importGenderList(final MaterialActivity activity, final int requestId) {
        importGenderCsv(writeDatabase, activity, requestId);
    }

    // Loads the bundled name;gender list in the background and reports the outcome (1 = success) to the activity's handler
    private void importGenderCsv(final SQLiteDatabase writeDatabase, final MaterialActivity activity, final int requestId) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Stays 0 on any exception, such as a missing asset or a failed insert. The
                // handler therefore sees 1 only after the transaction was marked successful.
                int result = 0;

                try {

                    // The worker thread holds this transaction from begin to end. endTransaction
                    // in finally commits only if setTransactionSuccessful was reached, so a
                    // failure part way leaves GENDER as it was.
                    writeDatabase.beginTransaction();

                    InputStream is = activity.getAssets().open("gender_new.csv");
                    // The asset is decoded as UTF-8, so names with non-ASCII letters survive
                    // before upper-casing.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                    StringBuilder sql = new StringBuilder();

                    sql.append("INSERT INTO ").append("GENDER").append(" (")
                            .append("NAME")
                            .append(",").append("GENDER")
                            .append(") VALUES (?,?)");

                    SQLiteStatement statement = writeDatabase.compileStatement(sql.toString());

                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Lines are split on ';'. A line with fewer than two fields, such as a
                        // blank one, is skipped, and fields after the second are ignored. Example:
                        // 'abc;xyz' stores NAME 'ABC' and GENDER 'xyz'.
                        String[] values = line.split(";");

                        if (values.length >= 2) {
                            statement.bindString(1, values[0].toUpperCase(Locale.US));
                            statement.bindString(2, values[1]);

                            statement.execute();
                            // One compiled statement serves every line; clearing the bindings
                            // keeps no value from the previous line.
                            statement.clearBindings();
                        }
                    }

                    statement.close();

                    writeDatabase.setTransactionSuccessful();

                    result = 1;

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Ends the transaction whether or not the import completed; without the
                    // success mark every row inserted so far is rolled back.
                    writeDatabase.endTransaction();
                }

                // The handler is fetched after the transaction has ended, so the message is sent
                // only once the rows are committed or discarded.
                Handler handler = activity.getMessageHandler();
                // sendMessage hands the result to the handler's looper, so handleMessage runs on
                // the handler's thread, not on this worker thread. arg1 is the result and arg2 the
                // caller's requestId.
                handler.sendMessage(handler.obtainMessage(13, result, requestId));
            }
        }).start();
    }

    /**
     * Version-17 step: adds TAKEN_AT_TIMESTAMP to both media tables and the eight period columns
     * (likes and comments for 1 week and for 1, 3 and 6 months) to both statistics tables of each
     * account with a session. Each table is checked with tableExists, so accounts whose tables
     * were never created are skipped instead of failing the upgrade.
     */
    private void addStatisticsColumns(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (newVersion > oldVersion) {

            if (oldVersion < 16) {
                upgradeUserHistoryIndex(db, oldVersion, newVersion);
            }

            List<User> users = readLoggedInUsers(db);

            for (User user : users) {
                // tableExists compares the upper-cased stored name with this string as given, so
                // the name built here has to be upper case to match.
                if (tableExists(db, "CUR_MEDIA_LISTS_" + user.getPk())) {
                    db.execSQL("ALTER TABLE CUR_MEDIA_LISTS_" + user.getPk()
                            + " ADD COLUMN TAKEN_AT_TIMESTAMP DATE");
                }
                if (tableExists(db, "TEMP_MEDIA_LISTS_" + user.getPk())) {
                    db.execSQL("ALTER TABLE TEMP_MEDIA_LISTS_" + user.getPk()
                            + " ADD COLUMN TAKEN_AT_TIMESTAMP DATE");
                }
                if (tableExists(db, "CUR_USER_STATISTICS_" + user.getPk())) {

                    db.execSQL("ALTER TABLE CUR_USER_STATISTICS_" + user.getPk()
                            + " ADD COLUMN LIKES_COUNT_1_WEEK INTEGER DEFAULT 0");

                    db.execSQL("ALTER TABLE CUR_USER_STATISTICS_" + user.getPk()
                            + " ADD COLUMN LIKES_COUNT_1_MONTH INTEGER DEFAULT 0");

                    db.execSQL("ALTER TABLE CUR_USER_STATISTICS_" + user.getPk()
                            + " ADD COLUMN LIKES_COUNT_3_MONTHS INTEGER DEFAULT 0");

                    db.execSQL("ALTER TABLE CUR_USER_STATISTICS_" + user.getPk()
                            + " ADD COLUMN LIKES_COUNT_6_MONTHS INTEGER DEFAULT 0");

                    db.execSQL("ALTER TABLE CUR_USER_STATISTICS_" + user.getPk()
                            + " ADD COLUMN COMMENTS_COUNT_1_WEEK INTEGER DEFAULT 0");

                    db.execSQL("ALTER TABLE CUR_USER_STATISTICS_" + user.getPk()
                            + " ADD COLUMN COMMENTS_COUNT_1_MONTH INTEGER DEFAULT 0");

                    db.execSQL("ALTER TABLE CUR_USER_STATISTICS_" + user.getPk()
                            + " ADD COLUMN COMMENTS_COUNT_3_MONTHS INTEGER DEFAULT 0");

                    db.execSQL("ALTER TABLE CUR_USER_STATISTICS_" + user.getPk()
                            + " ADD COLUMN COMMENTS_COUNT_6_MONTHS INTEGER DEFAULT 0");
                }

                if (tableExists(db, "TMP_USER_STATISTICS_" + user.getPk())) {

                    db.execSQL("ALTER TABLE TMP_USER_STATISTICS_" + user.getPk()
                            + " ADD COLUMN LIKES_COUNT_1_WEEK INTEGER DEFAULT 0");

                    db.execSQL("ALTER TABLE TMP_USER_STATISTICS_" + user.getPk()
                            + " ADD COLUMN LIKES_COUNT_1_MONTH INTEGER DEFAULT 0");

                    db.execSQL("ALTER TABLE TMP_USER_STATISTICS_" + user.getPk()
                            + " ADD COLUMN LIKES_COUNT_3_MONTHS INTEGER DEFAULT 0");

                    db.execSQL("ALTER TABLE TMP_USER_STATISTICS_" + user.getPk()
                            + " ADD COLUMN LIKES_COUNT_6_MONTHS INTEGER DEFAULT 0");

                    db.execSQL("ALTER TABLE TMP_USER_STATISTICS_" + user.getPk()
                            + " ADD COLUMN COMMENTS_COUNT_1_WEEK INTEGER DEFAULT 0");

                    db.execSQL("ALTER TABLE TMP_USER_STATISTICS_" + user.getPk()
                            + " ADD COLUMN COMMENTS_COUNT_1_MONTH INTEGER DEFAULT 0");

                    db.execSQL("ALTER TABLE TMP_USER_STATISTICS_" + user.getPk()
                            + " ADD COLUMN COMMENTS_COUNT_3_MONTHS INTEGER DEFAULT 0");

                    db.execSQL("ALTER TABLE TMP_USER_STATISTICS_" + user.getPk()
                            + " ADD COLUMN COMMENTS_COUNT_6_MONTHS INTEGER DEFAULT 0");
                }
            }

        }
    }

    /**
     * Version-16 step: adds USER_HISTORY_4 on (USER_ID, FK_USER_ID, STATUS, TYPE), the columns
     * hasHistoryEntry and appendHistoryJoin filter on.
     */
    private void upgradeUserHistoryIndex(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {

            if (oldVersion < 15) {
                addUserHistorySourceColumn(db, oldVersion, newVersion);
            }

            createUserHistoryIndex(db);
        }
    }

    private void createUserHistoryIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX IF NOT EXISTS USER_HISTORY_4 ON USER_HISTORY"
                + " ("
                + "USER_ID"
                + ",FK_USER_ID"
                + ",STATUS"
                + ",TYPE"
                + ")");
    }

    /**
     * Version-15 step: adds SOURCE to USER_HISTORY. Older rows keep SOURCE null, while
     * insertSnapshot writes String.valueOf(source), which stores the text 'null' for a null
     * source.
     */
    private void addUserHistorySourceColumn(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            if (oldVersion < 14) {
                addShortcodeColumns(db, oldVersion, newVersion);
            }

            db.execSQL("ALTER TABLE USER_HISTORY ADD COLUMN SOURCE TEXT");
        }
    }

    /**
     * Version-14 step: creates TO_BE_PROCESSED_MEDIAS and its log table with all their indexes,
     * then adds SHORTCODE to each account's media tables that exist.
     */
    private void addShortcodeColumns(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {

            if (oldVersion < 13) {
                upgradeTo13(db, oldVersion, newVersion);
            }

            createToBeProcessedMediasTables(db);

            createToBeProcessedMediasLogTable(db);

            List<User> users = readLoggedInUsers(db);

            for (User user : users) {
                if (tableExists(db, "CUR_MEDIA_LISTS_" + user.getPk())) {
                    db.execSQL("ALTER TABLE CUR_MEDIA_LISTS_" + user.getPk()
                            + " ADD COLUMN SHORTCODE TEXT");
                }
                if (tableExists(db, "TEMP_MEDIA_LISTS_" + user.getPk())) {
                    db.execSQL("ALTER TABLE TEMP_MEDIA_LISTS_" + user.getPk()
                            + " ADD COLUMN SHORTCODE TEXT");
                }
            }
        }
    }

    /**
     * List of instragram media candidates either to be liked or commented info
     */
    private void createToBeProcessedMediasTables(SQLiteDatabase db) {
        // Rows are looked up by (USER_ID, MEDIA_ID): saveMedia updates that pair and inserts only
        // when nothing matched. ACTION_TYPE says what is wanted for the media, while LIKED and
        // COMMENTED record what is already done.
        final String TABLE_NAME = "TO_BE_PROCESSED_MEDIAS";

        String sql = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (")
                .append("ID").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("USER_ID").append(" TEXT, ")
                .append("MEDIA_ID").append(" TEXT, ")
                .append("SHORTCODE").append(" TEXT, ")
                .append("ACTION_TYPE").append(" INTEGER, ")
                .append("LIKED").append(" INTEGER DEFAULT 0, ")
                .append("COMMENTED").append(" INTEGER DEFAULT 0, ")
                .append("STANDARD_RESOLUTION").append(" TEXT, ")
                .append("LOW_RESOLUTION").append(" TEXT, ")
                .append("COMMENT_TEXT").append(" TEXT, ")
                .append("CREATION_TIME").append(" DATE)").toString();
        db.execSQL(sql);

        String index = "TBP_MEDIA";
        // No TBP_MEDIA_2 is made here. The version-21 step drops that name, and _3 to _6 match
        // what that step creates.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + index + "_1 ON " + TABLE_NAME + " (USER_ID,ACTION_TYPE)");
        db.execSQL("CREATE INDEX IF NOT EXISTS " + index + "_3 ON " + TABLE_NAME + " (USER_ID,ACTION_TYPE,LIKED)");
        db.execSQL("CREATE INDEX IF NOT EXISTS " + index + "_5 ON " + TABLE_NAME + " (USER_ID,ACTION_TYPE,LIKED,MEDIA_ID)");
        db.execSQL("CREATE INDEX IF NOT EXISTS " + index + "_4 ON " + TABLE_NAME + " (USER_ID,ACTION_TYPE,COMMENTED)");
        db.execSQL("CREATE INDEX IF NOT EXISTS " + index + "_6 ON " + TABLE_NAME + " (USER_ID,ACTION_TYPE,COMMENTED,MEDIA_ID)");
    }

    /**
     * Log table of processed medias per user and action type
     */
    private void createToBeProcessedMediasLogTable(SQLiteDatabase db) {
        // Record of actions per media: logMediaAction copies rows in and hasMediaAction counts
        // them. No method in this class deletes from it, including deleteUserData.
        final String TABLE_NAME = "TO_BE_PROCESSED_MEDIAS_LOG";

        // Create table if not exists
        String sql = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (")
                .append("ID").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("USER_ID").append(" TEXT, ")
                .append("MEDIA_ID").append(" TEXT, ")
                .append("ACTION_TYPE").append(" INTEGER, ")
                .append("CREATION_TIME").append(" DATE)").toString();
        db.execSQL(sql);

        String index = "TBP_MEDIA_LOG";
        // Covers the three filters of hasMediaAction.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + index + "_1 ON " + TABLE_NAME + " (USER_ID,MEDIA_ID,ACTION_TYPE)");
    }

    /**
     * <ul>
     * <li>Adds the low resolution column to the media lists of every logged-in user</li>
     * </ul>
     *
     * @param db         {@link SQLiteDatabase}
     * @param oldVersion Version migrating from
     * @param newVersion Version migrating to
     */
    private void upgradeTo13(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If database is being upgraded
        if (newVersion > oldVersion) {
            // If migrating from a version lesser than 12
            if (oldVersion < 12)
                upgradeTo12(db, oldVersion, newVersion);

            // LOW_RESOLUTION is the one column of the current media lists that no other step
            // adds. Like the version-14 step, only existing tables of logged-in users are altered.
            for (User user : readLoggedInUsers(db)) {
                if (tableExists(db, "CUR_MEDIA_LISTS_" + user.getPk())) {
                    db.execSQL("ALTER TABLE CUR_MEDIA_LISTS_" + user.getPk() + " ADD COLUMN LOW_RESOLUTION TEXT");
                }
                if (tableExists(db, "TEMP_MEDIA_LISTS_" + user.getPk())) {
                    db.execSQL("ALTER TABLE TEMP_MEDIA_LISTS_" + user.getPk() + " ADD COLUMN LOW_RESOLUTION TEXT");
                }
            }
        }
    }

    /**
     * <ul>
     * <li>Copies bulk follow/unfollow parameters to each user
     * <li>Add messaging table
     * </ul>
     *
     * @param db         {@link SQLiteDatabase}
     * @param oldVersion Version migrating from
     * @param newVersion Version migrating to
     */
    private void upgradeTo12(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If database is being upgraded
        if (newVersion > oldVersion) {
            // If migrating from a version lesser than 12
            if (oldVersion < 12)
                upgradeTo11(db, oldVersion, newVersion);

            // Get user list
            for (User user : readLoggedInUsers(db)) {
                // Save bulk parameters for each user
                saveUserParameter(db, user.getPk(), "BULK_UNFOLLOW_AMOUNT", queryParameter(db, "BULK_UNFOLLOW_AMOUNT"));
                // Like the line above, reads the global value with no account suffix and stores it
                // under BULK_UNFOLLOW_INTERVAL_<userId>. A null global value is stored as a NULL
                // PARAMETER_VALUE, and the global rows are left in place.
                saveUserParameter(db, user.getPk(), "BULK_UNFOLLOW_INTERVAL", queryParameter(db, "BULK_UNFOLLOW_INTERVAL"));
                saveUserParameter(db, user.getPk(), "BULK_FOLLOW_AMOUNT", queryParameter(db, "BULK_FOLLOW_AMOUNT"));
                saveUserParameter(db, user.getPk(), "BULK_FOLLOW_INTERVAL", queryParameter(db, "BULK_FOLLOW_INTERVAL"));
            }

            // Create sent message table which will be used to keep sent message information
            createSendMessageTable(db);

            // Create index for parameter table
            db.execSQL("CREATE INDEX IF NOT EXISTS IN_PARAMETERS_1 ON PARAMETERS (PARAMETER_NAME)");
        }
    }

    /**
     * @param db Connected writable {@link SQLiteDatabase}
     */
    private void createSendMessageTable(SQLiteDatabase db) {
        // One row per account and messaged user. upsertSendMessage updates rather than adds when
        // the pair exists, and hasSendMessage and getUnsentUserIds read it.
        String execSql = "CREATE TABLE IF NOT EXISTS " + "TBL_SEND_MESSAGE" + " (" +
                "ID" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "USER_ID" + " TEXT, " +
                "FK_USER_ID" + " TEXT, " +
                "CREATION_TIME" + " DATE)";
        db.execSQL(execSql);

        db.execSQL("CREATE INDEX IF NOT EXISTS IN_SEND_MESSAGE_2 ON BULK_OPERATIONS_LIST (USER_ID,FK_USER_ID)");
    }

    /**
     * <ul>
     * <li>Add column to keep information of auto followed users notification should be displayed or not
     * </ul>
     *
     * @param db         {@link SQLiteDatabase}
     * @param oldVersion Version migrating from
     * @param newVersion Version migrating to
     */
    private void upgradeTo11(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If database is being upgraded
        if (newVersion > oldVersion) {
            // If migrating from a version lesser than 11
            if (oldVersion < 11)
                upgradeTo10(db, oldVersion, newVersion);

            // Add column for auto followed notification
            String execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "SHOW_AUTO_FOLLOWEDS_NOTIF" + " INTEGER DEFAULT 1";
            // DEFAULT 1 makes every existing account row read as enabled, which getUserFlag turns
            // into true.
            db.execSQL(execSql);
        }
    }

    /**
     * <ul>
     * <li>Add bulk operations list table
     * </ul>
     *
     * @param db         {@link SQLiteDatabase}
     * @param oldVersion Version migrating from
     * @param newVersion Version migrating to
     */
    private void upgradeTo10(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If database is being upgraded
        if (newVersion > oldVersion) {
            // IF upgrading from a version less than 10
            if (oldVersion < 10)
                upgradeTo9(db, oldVersion, newVersion);

            // Create bulk operations list table
            createBulkOperationsTable(db);
        }
    }

    /**
     * <ul>
     * <li>Add parameters table
     * </ul>
     *
     * @param db         {@link SQLiteDatabase}
     * @param oldVersion Version migrating from
     * @param newVersion Version migrating to
     */
    private void upgradeTo9(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If database is being upgraded
        if (newVersion > oldVersion) {
            // If upgrading from a version less than 9
            if (oldVersion < 9)
                upgradeTo8(db, oldVersion, newVersion);

            // createParametersTable also makes IN_PARAMETERS_1, which upgradeTo12 requests again
            // with IF NOT EXISTS.
            createParametersTable(db);
        }
    }

    /**
     * <ul>
     * <li>Adds required cursor and session columns
     * </ul>
     *
     * @param db         {@link SQLiteDatabase}
     * @param oldVersion Version migrating from
     * @param newVersion Version migrating to
     */
    private void upgradeTo8(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If database is being upgraded
        if (newVersion > oldVersion) {
            // If upgrading from a version less than 8
            if (oldVersion < 8)
                upgradeTo7(db, oldVersion, newVersion);

            // The MAX_ID columns and processed counts back getNextMaxId and getProcessedCount.
            // SESSIONID is the column readLoggedInUsers tests, since a non-null SESSIONID marks a
            // logged-in account.
            String execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "FOLLOWED_BYS_NEXT_MAX_ID" + " TEXT";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "FOLLOWS_NEXT_MAX_ID" + " TEXT";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "NEW_API_FOLLOWED_BYS_PROCESSED_COUNT" + " INTEGER DEFAULT 0";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "NEW_API_FOLLOWS_PROCESSED_COUNT" + " INTEGER DEFAULT 0";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "MID" + " TEXT";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "CSCRF" + " TEXT";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "SESSIONID" + " TEXT";
            db.execSQL(execSql);
        }
    }

    /**
     * <ul>
     * <li>Adds cookie column</li>
     * <li>Adds follows, followed-by and post counts, user profile information and next page cursors
     * for followed_by, follows and medias</li>
     * </ul>
     *
     * @param db         {@link SQLiteDatabase}
     * @param oldVersion Version migrating from
     * @param newVersion Version migrating to
     */
    private void upgradeTo7(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If database is being upgraded
        if (newVersion > oldVersion) {
            // If upgrading from a version less than 7
            if (oldVersion < 7)
                upgradeTo6(db, oldVersion, newVersion);

            // COOKIE, the counts and the profile fields are columns readUser(Cursor) reads through
            // getUserColumns, so each name here must match that list.
            String execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "COOKIE" + " TEXT";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "FOLLOWS" + " INTEGER";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "FOLLOWED_BYS" + " INTEGER";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "POSTS" + " INTEGER";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "USERNAME" + " TEXT";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "FULL_NAME" + " TEXT";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "PROFILE_URL" + " TEXT";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "FOLLOWED_BYS_NEXT_CURSOR" + " TEXT";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "FOLLOWS_NEXT_CURSOR" + " TEXT";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "MEDIAS_NEXT_CURSOR" + " TEXT";
            db.execSQL(execSql);
        }
    }

    /**
     * <ul>
     * <li>Adds notification visibility columns</li>
     * </ul>
     *
     * @param db         {@link SQLiteDatabase}
     * @param oldVersion Version migrating from
     * @param newVersion Version migrating to
     */
    private void upgradeTo6(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If database is being upgraded
        if (newVersion > oldVersion) {
            // If upgrading from a version less than 6
            if (oldVersion < 6)
                upgradeTo5(db, oldVersion, newVersion);

            // All three default to 1, so existing accounts keep these notifications on after the
            // upgrade.
            String execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "SHOW_USER_ENGAGEMENTS_NOTIF" + " INTEGER DEFAULT 1";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "SHOW_LOST_FOLLOWED_BYS_NOTIF" + " INTEGER DEFAULT 1";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "SHOW_AUTO_UNFOLLOWEDS_NOTIF" + " INTEGER DEFAULT 1";
            db.execSQL(execSql);
        }
    }

    /**
     * <ul>
     * <li>Adds columns for auto unfollow functionality</li>
     * </ul>
     *
     * @param db         {@link SQLiteDatabase}
     * @param oldVersion Version migrating from
     * @param newVersion Version migrating to
     */
    private void upgradeTo5(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If database is being upgraded
        if (newVersion > oldVersion) {
            // If upgrading from a version less than 5
            if (oldVersion < 5)
                upgradeTo4(db, oldVersion, newVersion);

            // Add columns from auto unfollow functionality
            String execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "AUTO_UNFOLLOW_ACTIVE" + " INTEGER DEFAULT 0";
            // AUTO_UNFOLLOW_ACTIVE defaults to 0, so the feature is off for existing accounts
            // until setAutoUnfollowActive writes it.
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "AUTO_UNFOLLOW_ACTIVATE_DATE" + " DATE";
            db.execSQL(execSql);
        }
    }

    /**
     * <ul>
     * <li>Adds rate limit, updated count and next url columns</li>
     * </ul>
     *
     * @param db         {@link SQLiteDatabase}
     * @param oldVersion Version migrating from
     * @param newVersion Version migrating to
     */
    private void upgradeTo4(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If database is being upgraded
        if (newVersion > oldVersion) {
            // If upgrading from a version less than 4
            if (oldVersion < 4)
                upgradeTo3(db, oldVersion, newVersion);

            // Add rate limit, updated count and next url columns
            String execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "MEDIAS_UPDATE_RATE_LIMIT" + " INTEGER";
            // setUserFlag writes the rate-limit columns as 0 or 1, and hasAnyRateLimit counts rows
            // where any of the three equals 1.
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "FOLLOWS_UPDATE_RATE_LIMIT" + " INTEGER";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "FOLLOWED_BYS_UPDATE_RATE_LIMIT" + " INTEGER";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "UPDATED_FOLLOWED_BYS_COUNT" + " INTEGER DEFAULT 0";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "UPDATED_FOLLOWS_COUNT" + " INTEGER DEFAULT 0";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "UPDATED_MEDIA_COUNT" + " INTEGER DEFAULT 0";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "FOLLOWED_BYS_NEXT_URL" + " TEXT";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "FOLLOWS_NEXT_URL" + " TEXT";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "MEDIAS_NEXT_URL" + " TEXT";
            db.execSQL(execSql);
        }
    }

    /**
     * <ul>
     * <li>Adds corresponding columns</li>
     * </ul>
     *
     * @param db         {@link SQLiteDatabase}
     * @param oldVersion Version migrating from
     * @param newVersion Version migrating to
     */
    private void upgradeTo3(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If database is being upgraded
        if (newVersion > oldVersion) {
            // If upgrading from a version less than 3
            if (oldVersion < 3)
                upgradeTo2(db, oldVersion, newVersion);

            // Adds columns
            String execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "USER_INFORMATION" + " TEXT";
            // UPDATE_FROM_INSTAGRAM_ON_START defaults to 1 and readUser(Cursor) maps it to
            // setAlwaysUpdateFromInstagram, so existing accounts read as true.
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "ACCESS_CODE" + " TEXT";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "REMOVE_ADS" + " INTEGER";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "UPDATE_FROM_INSTAGRAM_ON_START" + " INTEGER DEFAULT 1";
            db.execSQL(execSql);

            execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "LAST_UNFOLLOW_RUN_TIME" + " DATE";
            db.execSQL(execSql);
        }
    }

    /**
     * Here is a list of operations.
     * <ul>
     * <li>{@link #createHourValuesTable(SQLiteDatabase)} (only when migrating from version 1)</li>
     * <li>{@link #rebuildFollowLists(SQLiteDatabase)}</li>
     * <li>{@link #createMediaLists(SQLiteDatabase)}</li>
     * <li>{@link #createAllStatisticsTables(SQLiteDatabase)}</li>
     * <li>{@link #addProcessedMediaColumns(SQLiteDatabase)}</li>
     * <li>{@link #rebuildUserHistory(SQLiteDatabase)}</li>
     * <li>{@link #createUserListsCountTable(SQLiteDatabase)}</li>
     * <li>{@link #dropLegacyTables(SQLiteDatabase)}</li>
     * </ul>
     *
     * @param db         {@link SQLiteDatabase}
     * @param oldVersion Version migrating from
     * @param newVersion Version migrating to
     */
    private void upgradeTo2(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If database is being upgraded
        if (newVersion > oldVersion) {
            // If user is migrating from version 1
            if (oldVersion == 1) {
                // Create hour values table
                createHourValuesTable(db);
            }

            // Rebuild follow lists
            rebuildFollowLists(db);

            // Create media list
            createMediaLists(db);

            // Create statistics tables for every user
            createAllStatisticsTables(db);

            // Add columns
            addProcessedMediaColumns(db);

            // Rebuild user history
            rebuildUserHistory(db);

            // Create user lists count table
            createUserListsCountTable(db);

            // Drop legacy tables
            dropLegacyTables(db);
        }
    }

    /**
     * Drops legacy tables LISTS, MEDIA_DETAILS and USER_ENGAGEMENT.
     *
     * @param db {@link SQLiteDatabase}
     */
    private void dropLegacyTables(SQLiteDatabase db) {
        // Runs last in upgradeTo2 because rebuildFollowLists, createAllStatisticsTables and
        // rebuildUserHistory all read LISTS through getUserIds, and rebuildFollowLists also
        // through readListValue. Dropping it earlier would leave them nothing to migrate.
        String execStr = "LISTS";
        db.execSQL("DROP TABLE IF EXISTS " + execStr);

        execStr = "MEDIA_DETAILS";
        db.execSQL("DROP TABLE IF EXISTS " + execStr);

        execStr = "USER_ENGAGEMENT";
        db.execSQL("DROP TABLE IF EXISTS " + execStr);
    }

    /**
     * Creates statistics tables for every user.
     *
     * @param db {@link SQLiteDatabase}
     */
    private void createAllStatisticsTables(SQLiteDatabase db) {
        // Get user id list
        for (String userId : getUserIds(db)) {
            // Create statistic tables
            createStatisticsTables(db, userId);
        }
    }

    /**
     * Process user history table renewal operation.
     *
     * @param db {@link SQLiteDatabase}
     */
    private void rebuildUserHistory(SQLiteDatabase db) {
        // migrateUserHistoryEntries reads USERNAME, FULL_NAME and PROFILE_URL from the old
        // USER_HISTORY, so that table must still have them. The order is therefore: move profile
        // data into ALL_USER_LISTS_<id>, copy the five history columns into USER_HISTORY_NEW, drop
        // the old table, rename the new one.
        final String NEW_TABLE_POSTFIX = "_NEW";

        // Create new user history table with the postfix
        createUserHistoryTable(db, NEW_TABLE_POSTFIX);

        // Enumerate user ids
        for (String userId : getUserIds(db)) {
            // Process and migrate user history entries
            migrateUserHistoryEntries(db, userId);
        }

        final String TABLE_NAME = "USER_HISTORY" + NEW_TABLE_POSTFIX;

        // Copy original table user histories into new table
        StringBuilder builder = new StringBuilder()
                .append("INSERT INTO ").append(TABLE_NAME).append(" (")

                .append("USER_ID").append(",")
                .append("FK_USER_ID").append(",")
                .append("STATUS").append(",")
                .append("TYPE").append(",")
                .append("CREATION_TIME")

                .append(") SELECT ")

                .append("USER_ID").append(",")
                .append("FK_USER_ID").append(",")
                .append("STATUS").append(",")
                .append("TYPE").append(",")
                .append("CREATION_TIME")

                .append(" FROM ").append("USER_HISTORY")
                .append(" ORDER BY ID");
        // ORDER BY ID copies rows in their old order, so new AUTOINCREMENT IDs rise in the same
        // sequence and ID-based paging keeps its order.
        db.execSQL(builder.toString(), new String[0]);

        // Drop user history table
        db.execSQL("DROP TABLE IF EXISTS " + "USER_HISTORY");

        // Rename new user history to init original table name
        db.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO " + "USER_HISTORY");
    }

    /**
     * Takes user history information of the user and inserts or updates those users in the
     * all user list table of that user.
     *
     * @param db     {@link SQLiteDatabase}
     * @param userId user id whose user history will be processed
     */
    @SuppressLint("DefaultLocale")
    private void migrateUserHistoryEntries(SQLiteDatabase db, String userId) {
        // Create select statement
        StringBuilder builder = new StringBuilder()
                .append("SELECT ")

                .append("FK_USER_ID").append(",")
                .append("USERNAME").append(",")
                .append("FULL_NAME").append(",")
                .append("PROFILE_URL").append(",")
                .append("CREATION_TIME")

                .append(" FROM ").append("USER_HISTORY")
                .append(" WHERE ").append("USER_ID").append("=?");

        // List to hold traversal list
        List<User> userList = new ArrayList<>();
        // Reads every entry of the account, so a user with several entries appears several times
        // in userList. The update-or-insert below collapses them to one row per FK_USER_ID,
        // holding the fields of whichever entry was read last.
        Cursor cursor = db.rawQuery(builder.toString(), new String[]{userId});
        while (cursor != null && cursor.moveToNext()) {
            // Create user instance
            User user = new User();

            user.setPk(cursor.getString(cursor.getColumnIndex("FK_USER_ID")));
            user.setUsername(cursor.getString(cursor.getColumnIndex("USERNAME")));
            user.setFull_name(cursor.getString(cursor.getColumnIndex("FULL_NAME")));
            user.setProfile_pic_url(cursor.getString(cursor.getColumnIndex("PROFILE_URL")));
            user.setCreationDate(AppUtils.parseDate(cursor.getString(cursor.getColumnIndex("CREATION_TIME"))));

            userList.add(user);
        }

        if (cursor != null)
            cursor.close();

        // For userId "42" this gives ALL_USER_LISTS_42 and INX_ALL_USER_42.
        String tableName = String.format("ALL_USER_LISTS_%s", userId);
        String userIndexName = String.format("INX_ALL_USER_%s", userId);
        // The index base INX_ALL_USER_<id> gives the unique index INX_ALL_USER_<id>_1, the name
        // the version-22 step later drops.
        createUserListTable(db, tableName, userIndexName);

        // Interate over list migrate
        for (User user : userList) {
            ContentValues contentValues = new ContentValues();

            contentValues.put("FK_USER_ID", user.getPk());
            contentValues.put("USERNAME", user.getUsername());
            contentValues.put("FULL_NAME", user.getFull_name());
            contentValues.put("PROFILE_URL", user.getProfile_pic_url());
            // CREATION_TIME becomes the migration time; the entry time read above into the user
            // object is not used.
            contentValues.put("CREATION_TIME", AppUtils.currentTimestamp());

            builder = new StringBuilder().append("FK_USER_ID").append("=?");

            // update returns the number of rows changed; 0 means no row for this FK_USER_ID yet,
            // so the values are inserted.
            if (db.update(tableName, contentValues, builder.toString(), new String[]{user.getPk()}) <= 0)
                db.insert(tableName, null, contentValues);
        }
    }

    /**
     * Adds columns holding information about statistics of processed medias and statistics of media processing
     * operation.
     *
     * @param db {@link SQLiteDatabase}
     */
    private void addProcessedMediaColumns(SQLiteDatabase db) {
        // Both columns are read by getEngagement and written by updateMediaProgress.
        String execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "PROCESSED_MEDIA_COUNT" + " INTEGER";
        db.execSQL(execSql);

        execSql = "ALTER TABLE APPLICATION ADD COLUMN " + "LAST_SUCCESSFULL_UE_TIME" + " DATE";
        db.execSQL(execSql);
    }

    /**
     * Renews follow lists for every user.
     * <ul>
     * <li>Creates the follow list tables and the all user/temporary user list tables of the user.</li>
     * <li>Loads stage 1 {@code follows} and {@code followed-by} lists.</li>
     * <li>Merges both lists by username and inserts them as all user list.</li>
     * </ul>
     *
     * @param db {@link SQLiteDatabase}
     */
    private void rebuildFollowLists(SQLiteDatabase db) {
        // Ids come from the legacy LISTS table, so only accounts that had lists stored get new
        // tables in this migration.
        for (String userId : getUserIds(db)) {
            // Create tables
            createUserListTables(db, userId);

            // Get received follows and followed-by lists
            List<User> followsList = loadUserList(userId, "follows", 1, db);
            List<User> followedByList = loadUserList(userId, "followed-by", 1, db);

            // Insert all users
            insertAllUsers(userId, mergeUserLists(followsList, followedByList), db);
        }
    }

    /**
     * Merges two user lists into a map keyed by username; users of the second list replace
     * users of the first list having the same username.
     */
    private HashMap<String, User> mergeUserLists(List<User> firstList, List<User> secondList) {
        // Keyed by username rather than id. Example: username 'a' in both lists keeps the
        // followed-by entry, and two different ids sharing a username keep only the later one put.
        HashMap<String, User> allUserMap = new HashMap<>();
        putUsersByUsername(firstList, allUserMap);
        putUsersByUsername(secondList, allUserMap);
        return allUserMap;
    }

    private void putUsersByUsername(List<User> userList, HashMap<String, User> userMap) {
        for (User user : userList) {
            // HashMap.put replaces an existing entry, which is how the second list wins; a null
            // username is kept under the single null key.
            userMap.put(user.getUsername(), user);
        }
    }

    /**
     * Reads the stored user list of the given type and stage, and writes it into the follow list table
     * when one was stored.
     */
    private List<User> loadUserList(String userId, String type, int stage, SQLiteDatabase db) {
        // insertListUsers runs only when a stored value was found; the parsed list is returned
        // either way.
        String json = readListValue(userId, type, stage, db);
        List<User> userList = AppUtils.parseUserList(json);
        if (json != null) {
            insertListUsers(userId, userList, type, stage, db);
        }
        return userList;
    }

    private void createActiveUserListTables(SQLiteDatabase db) {
        createUserListTables(db, AppPreferences.getInstance(context).getCurrentUserId());
    }

    /**
     * Seven tables per account: IN_ and CUR_ follow lists for both directions, plus ALL_USER_LISTS
     * and the two TMP_ lists, the set hasAllUserLists checks.
     */
    private void createUserListTables(SQLiteDatabase db, String userId) {
        createFollowListTables(db, userId);
        createAllAndTempUserListTables(db, userId);
    }

    /**
     * Public form for use after onCreate; it runs on writeDatabase, so the handles must be open.
     */
    public void createUserListTables(String userId) {
        createUserListTables(writeDatabase, userId);
    }

    /**
     * Creates everything one account needs apart from the shared tables: list tables, both media
     * tables and both statistics tables. Calling it again changes nothing, as every statement uses
     * IF NOT EXISTS.
     */
    public void createAllUserTables(String userId) {
        createUserListTables(userId);
        createMediaTables(userId);
        ensureStatisticsTables(userId);
    }

    private void createAllAndTempUserListTables(SQLiteDatabase db, String userId) {
        // Each of these gets a unique index on FK_USER_ID, so inserting an id that is already
        // present fails that insert.
        createUserListTable(db, "ALL_USER_LISTS_" + userId, "ALL_USER_DETAILS_UQ_" + userId);
        createUserListTable(db, "TMP_FOLLOWED_BYS_USER_LISTS_" + userId, "INX_TMP_FLW_" + userId);
        createUserListTable(db, "TMP_FOLLOWS_USER_LISTS_" + userId, "INX_TMP_FL_" + userId);
    }

    /**
     * indexName is the base of four indexes: indexName_1 unique on FK_USER_ID, indexName on (ID,
     * FK_USER_ID), indexName_2 on USERNAME and indexName_3 on (USERNAME, FULL_NAME). Example: base
     * INX_TMP_FL_42 gives INX_TMP_FL_42_1, INX_TMP_FL_42, INX_TMP_FL_42_2 and INX_TMP_FL_42_3.
     */
    private void createUserListTable(SQLiteDatabase db, String tableName, String indexName) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, FK_USER_ID TEXT, USERNAME TEXT, FULL_NAME TEXT, PROFILE_URL TEXT, CREATION_TIME DATE)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + indexName + "_1 ON " + tableName + " (FK_USER_ID)");
        db.execSQL("CREATE INDEX IF NOT EXISTS " + indexName + " ON " + tableName + " (ID,FK_USER_ID)");
        db.execSQL("CREATE INDEX IF NOT EXISTS " + indexName + "_2 ON " + tableName + " (USERNAME)");
        db.execSQL("CREATE INDEX IF NOT EXISTS " + indexName + "_3 ON " + tableName + " (USERNAME,FULL_NAME)");
    }

    private void createFollowListTables(SQLiteDatabase db, String userId) {
        createFollowListTable(db, userId, "followed-by", 1);
        createFollowListTable(db, userId, "follows", 1);
        createFollowListTable(db, userId, "followed-by", 0);
        createFollowListTable(db, userId, "follows", 0);
    }

    /**
     * Follow-list tables hold only FK_USER_ID; names and pictures are joined in from
     * ALL_USER_LISTS_<id>. There is no unique index, so copying the same ids twice stores them
     * twice.
     */
    private synchronized void createFollowListTable(SQLiteDatabase db, String userId, String type, int stage) {
        String tableName = getFollowListTableName(userId, type, stage);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, FK_USER_ID TEXT)");
        String indexName = getFollowListIndexName(userId, type, stage);
        db.execSQL("CREATE INDEX IF NOT EXISTS " + indexName + "_1 ON " + tableName + " (ID,FK_USER_ID)");
        db.execSQL("CREATE INDEX IF NOT EXISTS " + indexName + "_2 ON " + tableName + " (FK_USER_ID)");
    }

    /**
     * Dropping a table also drops its indexes, and createFollowListTable builds both again, so the
     * result is an empty table with the usual indexes.
     */
    public synchronized void recreateFollowListTable(String userId, String type, int stage) {
        String tableName = getFollowListTableName(userId, type, stage);
        writeDatabase.execSQL("DROP TABLE IF EXISTS " + tableName);
        createFollowListTable(writeDatabase, userId, type, stage);
    }

    /**
     * Any type other than 'followed-by' picks the follows table. Example: ('follows', '42')
     * recreates TMP_FOLLOWS_USER_LISTS_42 with index base INX_TMP_FL_42, the same names
     * createAllAndTempUserListTables uses.
     */
    public synchronized void recreateTempUserListTable(String type, String userId) {
        boolean followedBy = type.equals("followed-by");
        String indexPrefix = followedBy ? "INX_TMP_FLW" : "INX_TMP_FL";
        String tableName = (followedBy ? "TMP_FOLLOWED_BYS_USER_LISTS" : "TMP_FOLLOWS_USER_LISTS") + "_" + userId;
        String indexName = indexPrefix + "_" + userId;
        writeDatabase.execSQL("DROP TABLE IF EXISTS " + tableName);
        createUserListTable(writeDatabase, tableName, indexName);
    }

    /**
     * Example: ('followed-by', stage 1, '42') gives INX_FLW_1_42 and ('follows', 0, '42') gives
     * INX_FL_0_42; createFollowListTable appends _1 and _2.
     */
    private String getFollowListIndexName(String userId, String type, int stage) {
        return new StringBuilder().append("INX_").append(type.equals("followed-by") ? "FLW_" : "FL_").append(stage)
                .append("_").append(userId).toString();
    }

    // Stage 1 tables are prefixed with IN_, other stages with CUR_
    private String getFollowListTableName(String userId, String type, int stage) {
        // Any type other than 'followed-by' maps to a follows table. Example: ('followed-by', 0,
        // '42') gives CUR_FOLLOWED_BYS_USER_LISTS_42.
        if (type.equals("followed-by")) {
            if (stage == 1) {
                return "IN_FOLLOWED_BYS_USER_LISTS_" + userId;
            }
            return "CUR_FOLLOWED_BYS_USER_LISTS_" + userId;
        }
        if (stage == 1) {
            return "IN_FOLLOWS_USER_LISTS_" + userId;
        }
        return "CUR_FOLLOWS_USER_LISTS_" + userId;
    }

    /**
     * Called from onCreate and upgradeTo2, so only the account AppPreferences reports as current
     * gets media tables from here.
     */
    private void createMediaLists(SQLiteDatabase db) {
        String userId = AppPreferences.getInstance(context).getCurrentUserId();
        createMediaListTable(db, userId);
        createTempMediaTable(db, userId);
    }

    /**
     * Staging table for a media download: insertTempMediaList fills it and applyTempMediaList
     * copies it into CUR_MEDIA_LISTS_<id>. Dropping first leaves it empty before a new fill.
     */
    public void recreateTempMediaTable(String userId) {
        writeDatabase.execSQL("DROP TABLE IF EXISTS TEMP_MEDIA_LISTS_" + userId);
        createTempMediaTable(writeDatabase, userId);
    }

    private void recreateCurrentMediaTable(String userId) {
        writeDatabase.execSQL("DROP TABLE IF EXISTS CUR_MEDIA_LISTS_" + userId);
        createMediaListTable(writeDatabase, userId);
    }

    private void createTempMediaTable(SQLiteDatabase db, String userId) {
        db.execSQL("CREATE TABLE IF NOT EXISTS TEMP_MEDIA_LISTS_" + userId
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, MEDIA_ID TEXT, LIKES_COUNT INTEGER, COMMENTS_COUNT INTEGER, TYPE INTEGER, STANDARD_RESOLUTION TEXT, SHORTCODE TEXT, TAKEN_AT_TIMESTAMP DATE, LOW_RESOLUTION TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS INX_TMP_MEDIA_LIST_MD ON TEMP_MEDIA_LISTS_" + userId + " (MEDIA_ID)");
    }

    public void createMediaTables(String userId) {
        createMediaListTable(writeDatabase, userId);
        createTempMediaTable(writeDatabase, userId);
    }

    /**
     * Its columns match TEMP_MEDIA_LISTS_<id> one for one, which the INSERT ... SELECT in
     * applyTempMediaList depends on.
     */
    public void createMediaListTable(SQLiteDatabase db, String userId) {
        String tableName = "CUR_MEDIA_LISTS_" + userId;
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", MEDIA_ID TEXT" +
                ", LIKES_COUNT INTEGER" +
                ", COMMENTS_COUNT INTEGER" +
                ", TYPE INTEGER" +
                ", STANDARD_RESOLUTION TEXT" +
                ", SHORTCODE TEXT" +
                ", TAKEN_AT_TIMESTAMP DATE" +
                ", LOW_RESOLUTION TEXT)");
        // Index names are shared across the whole SQLite file, so this one carries the account
        // suffix to stay distinct per table.
        db.execSQL("CREATE INDEX IF NOT EXISTS INX_CUR_MEDIA_LIST_MD" + "_" + userId + " ON " + tableName + " (MEDIA_ID)");
    }

    public void ensureStatisticsTables(String currentUserId) {
        createStatisticsTables(writeDatabase, currentUserId);
    }

    private void createCurrentUserTables(SQLiteDatabase db) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        createStatisticsTables(db, preferences.getCurrentUserId());
    }

    private void createStatisticsTables(SQLiteDatabase db, String currentUserId) {
        createStatisticsTable(db, "CUR_USER_STATISTICS", currentUserId);
        createStatisticsTable(db, "TMP_USER_STATISTICS", currentUserId);
    }

    /**
     * tableName is the base name, CUR_USER_STATISTICS or TMP_USER_STATISTICS; any other base still
     * works but gets the INX_TEMP_STATS index names.
     */
    public synchronized void recreateStatisticsTable(String userId, String tableName) {
        writeDatabase.execSQL("DROP TABLE IF EXISTS " + tableName + "_" + userId);
        createStatisticsTable(writeDatabase, tableName, userId);
    }

    /**
     * appendUserListQuery joins this table's USERNAME column to ALL_USER_LISTS.FK_USER_ID, so the
     * stored values must be the users' ids for those lists to match. The unique index below allows
     * one row per value.
     */
    private void createStatisticsTable(SQLiteDatabase db, String tableName, String userId) {
        String tableAndUserId = tableName + "_" + userId;
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableAndUserId + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, USERNAME TEXT, " +
                "LIKES_COUNT INTEGER DEFAULT 0, " +
                "LIKES_COUNT_1_WEEK INTEGER DEFAULT 0, " +
                "LIKES_COUNT_1_MONTH INTEGER DEFAULT 0, " +
                "LIKES_COUNT_3_MONTHS INTEGER DEFAULT 0, " +
                "LIKES_COUNT_6_MONTHS INTEGER DEFAULT 0, " +
                "COMMENTS_COUNT_1_WEEK INTEGER DEFAULT 0, " +
                "COMMENTS_COUNT_1_MONTH INTEGER DEFAULT 0, " +
                "COMMENTS_COUNT_3_MONTHS INTEGER DEFAULT 0, " +
                "COMMENTS_COUNT_6_MONTHS INTEGER DEFAULT 0, " +
                "COMMENTS_COUNT INTEGER DEFAULT 0" +
                ")");
        String combinedName;

        // The two bases need different index names because both tables carry the same account
        // suffix. For account 42: INX_CUR_STATS_42_1 and INX_TEMP_STATS_42_1.
        if (tableName.equals("CUR_USER_STATISTICS")) {
            combinedName = "INX_CUR_STATS";
        } else {
            combinedName = "INX_TEMP_STATS";
        }

        // The unique index makes a second row with the same USERNAME fail, so a batch in
        // insertTmpStatistics must not repeat a key already present in TMP.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + combinedName + "_" + userId + "_1" +
                " ON " + tableAndUserId + " (" + "USERNAME" + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS " + combinedName + "_" + userId + "_2" +
                " ON " + tableAndUserId + " (" + "ID" + "," + "USERNAME" + ")");
    }

    /**
     * One row per account with the three box counts, kept by the update-then-insert in
     * saveListCounts and read by getListCounts.
     */
    private void createUserListsCountTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "USER_LISTS_COUNT" + " (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", " + "USER_ID" + " TEXT" +
                ", " + "MUTUAL" + " INTEGER" +
                ", " + "FAN" + " INTEGER" +
                ", " + "NOT_FLW" + " INTEGER" +
                ")");
    }

    private void createHourValuesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "HOUR_VALUES" + " (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", " + "USER_ID" + " TEXT" +
                ", " + "COUNT" + " INTEGER" +
                ", " + "HOUR" + " INTEGER" +
                ")");
    }

    /**
     * Clears one account's collected data but keeps its list tables and APPLICATION row. The
     * account's list, media and statistics tables must exist, since DELETE on a missing table
     * throws. TBL_SEND_MESSAGE and TOTALS are deleted without a USER_ID condition, so their rows
     * go for every account.
     */
    public void deleteUserData(String currentUserId) {
        writeDatabase.execSQL("DELETE FROM " + "TBL_SEND_MESSAGE");
        writeDatabase.execSQL("DELETE FROM " + "TOTALS");
        writeDatabase.execSQL("DELETE FROM " + "USER_LISTS_COUNT" + " WHERE " + "USER_ID" + "='" + currentUserId + "'");
        writeDatabase.execSQL("DELETE FROM " + "IN_FOLLOWS_USER_LISTS" + "_" + currentUserId);
        writeDatabase.execSQL("DELETE FROM " + "IN_FOLLOWED_BYS_USER_LISTS" + "_" + currentUserId);
        writeDatabase.execSQL("DELETE FROM " + "CUR_FOLLOWS_USER_LISTS" + "_" + currentUserId);
        writeDatabase.execSQL("DELETE FROM " + "CUR_FOLLOWED_BYS_USER_LISTS" + "_" + currentUserId);
        writeDatabase.execSQL("DELETE FROM " + "TMP_FOLLOWS_USER_LISTS" + "_" + currentUserId);
        writeDatabase.execSQL("DELETE FROM " + "TMP_FOLLOWED_BYS_USER_LISTS" + "_" + currentUserId);
        // Also zeroes the paging state and FIRST_LOGIN_MADE, or inserts an APPLICATION row if the
        // account had none.
        resetRateLimits(currentUserId);
        // Entries whose TYPE is in the NOT IN list stay; all other history of the account, such as
        // follows and followed-by snapshots, is removed.
        writeDatabase.execSQL("DELETE FROM " + "USER_HISTORY" + " WHERE " + "USER_ID" + "='" + currentUserId
                + "' AND " + "TYPE" + " NOT IN('waiting-to-be-unfollowed','white-list','to-be-liked','waiting-to-be-followed','unanswereds','black','rejecteds')");
        writeDatabase.execSQL("DELETE FROM " + "GRAPH_DATA" + " WHERE " + "USER_ID" + "='" + currentUserId + "'");
        writeDatabase.execSQL("DELETE FROM " + "TOTALS_DIF" + " WHERE " + "USER_ID" + "='" + currentUserId + "'");
        writeDatabase.execSQL("DELETE FROM " + "CUR_MEDIA_LISTS" + "_" + currentUserId);
        writeDatabase.execSQL("DELETE FROM " + "TEMP_MEDIA_LISTS" + "_" + currentUserId);
        writeDatabase.execSQL("DELETE FROM " + "CUR_USER_STATISTICS" + "_" + currentUserId);
        writeDatabase.execSQL("DELETE FROM " + "TMP_USER_STATISTICS" + "_" + currentUserId);
        writeDatabase.execSQL("DELETE FROM " + "HOUR_VALUES" + " WHERE " + "USER_ID" + "='" + currentUserId + "'");
    }

    /**
     * Update only: if the account has no TOTALS row nothing is written. The caller supplies the
     * difference; it is not computed here.
     */
    public synchronized void updateFollowedBys(String userId, int followedBys, int difference) {
        ContentValues values = new ContentValues();
        values.put("FOLLOWED_BYS", followedBys);
        values.put("FOLLOWED_BYS_DIF", difference);
        String whereCond = "USER_ID" + "=?";
        writeDatabase.update("TOTALS", values, whereCond, new String[]{userId});
    }

    /**
     * LIKES holds the like count, COMMENTS the comment count, FOLLOWS the following count and
     * POSTS the media count. loadTotals reads them back through the same pairing, so both methods
     * must change together. Each difference is written to its *_DIF column and also back into
     * counts. For example, stored LIKES 100 and a new like count of 120 give LIKES_DIF 20 and
     * likeCountDif 20.
     */
    public synchronized ActivityCounts saveTotals(String userId, ActivityCounts counts) {
        // Every difference is new minus stored, so the stored row is read first under the monitor
        // this method already holds. On the first save the stored counts are null and each
        // difference is 0.
        ActivityCounts oldTotals = loadTotals(userId);

        ContentValues values = new ContentValues();
        values.put("USER_ID", userId);
        values.put("LIKES", counts.getLikeCount());
        int dif = difference(counts.getLikeCount(), oldTotals.getLikeCount());
        values.put("LIKES_DIF", dif);
        counts.setLikeCountDif(dif);
        values.put("COMMENTS", counts.getCommentCount());
        dif = difference(counts.getCommentCount(), oldTotals.getCommentCount());
        values.put("COMMENTS_DIF", dif);
        counts.setCommentCountDif(dif);
        values.put("FOLLOWS", counts.getFollowingCount());
        dif = difference(counts.getFollowingCount(), oldTotals.getFollowingCount());
        values.put("FOLLOWS_DIF", dif);
        counts.setFollowingCountDif(dif);
        values.put("FOLLOWED_BYS", counts.getFollowerCount());
        dif = difference(counts.getFollowerCount(), oldTotals.getFollowerCount());
        values.put("FOLLOWED_BYS_DIF", dif);
        counts.setFollowerCountDif(dif);
        values.put("POSTS", counts.getMediaCount());
        dif = difference(counts.getMediaCount(), oldTotals.getMediaCount());
        values.put("POSTS_DIF", dif);
        counts.setMediaCountDif(dif);

        // Refreshed on every save, so CREATION_TIME records the latest totals, not the first ones.
        values.put("CREATION_TIME", AppUtils.currentTimestamp());

        // No stored row yet when the old totals came back empty
        if (oldTotals.getCommentCount() == null) {
            insertNewTotals(values);
        } else {
            updateTotals(userId, values, counts);
        }
        return counts;
    }

    /**
     * With no stored value the result is 0 whatever the new count is. Example: 120 against 100
     * gives 20, and 90 against 100 gives -10. A null newCount with a non-null oldCount throws
     * NullPointerException on unboxing.
     */
    private int difference(Integer newCount, Integer oldCount) {
        if (oldCount == null) {
            return 0;
        } else {
            return newCount - oldCount;
        }
    }

    /**
     * One row per account and list type: update first, insert when nothing changed. insertOrThrow
     * throws SQLException on a failed insert instead of returning -1.
     */
    public synchronized void saveTotalsDif(String userId, FollowChange followChange) {
        ContentValues values = new ContentValues();
        values.put("USER_ID", userId);
        values.put("LOST_DIF", followChange.getLostDif());
        values.put("LIST_TYPE", followChange.getListType());
        values.put("GAINED_DIF", followChange.getGainedDif());
        values.put("CREATION_TIME", AppUtils.currentTimestamp());

        String type = followChange.getListType();
        int updated = writeDatabase.update("TOTALS_DIF", values, "USER_ID" + "='" + userId + "' AND " + "LIST_TYPE" + "='" + type + "'", null);
        if (updated <= 0) {
            writeDatabase.insertOrThrow("TOTALS_DIF", null, values);
        }
    }

    /**
     * With no row, gained and lost keep FollowChange's defaults and only the list type is set;
     * with readDatabase null even the list type stays unset.
     */
    public synchronized FollowChange loadTotalsDif(String currentUserId, String listType) {
        FollowChange followChange = new FollowChange();
        String[] columns = {"LOST_DIF", "GAINED_DIF"};
        String selection = "USER_ID" + "='" + currentUserId + "' AND " + "LIST_TYPE" + "='" + listType + "'";
        if (readDatabase != null) {
            Cursor cursor = readDatabase.query("TOTALS_DIF", columns, selection, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                followChange.setGainedDif(cursor.getInt(cursor.getColumnIndex("GAINED_DIF")));
                followChange.setLostDif(cursor.getInt(cursor.getColumnIndex("LOST_DIF")));
            }
            followChange.setListType(listType);
            if (cursor != null) {
                cursor.close();
            }
        }
        return followChange;
    }

    /**
     * Replaces the current statistics with the temporary ones: CUR is dropped and rebuilt empty,
     * then filled from TMP in ID order. TMP keeps its rows. recreateStatisticsTable is
     * synchronized on this same object, so the call re-enters the held monitor.
     */
    public synchronized void promoteTmpStatistics(String currentUserId) {
        recreateStatisticsTable(currentUserId, "CUR_USER_STATISTICS");
        String query = "INSERT INTO " + "CUR_USER_STATISTICS" + "_" + currentUserId + " (" +
                "USERNAME" + "," +
                "LIKES_COUNT" + "," +
                "LIKES_COUNT_1_WEEK" + "," +
                "LIKES_COUNT_1_MONTH" + "," +
                "LIKES_COUNT_3_MONTHS" + "," +
                "LIKES_COUNT_6_MONTHS" + "," +
                "COMMENTS_COUNT" + "," +
                "COMMENTS_COUNT_1_WEEK" + "," +
                "COMMENTS_COUNT_1_MONTH" + "," +
                "COMMENTS_COUNT_3_MONTHS" + "," +
                "COMMENTS_COUNT_6_MONTHS" +
                ") SELECT " +
                "USERNAME" + "," +
                "LIKES_COUNT" + "," +
                "LIKES_COUNT_1_WEEK" + "," +
                "LIKES_COUNT_1_MONTH" + "," +
                "LIKES_COUNT_3_MONTHS" + "," +
                "LIKES_COUNT_6_MONTHS" + "," +
                "COMMENTS_COUNT" + "," +
                "COMMENTS_COUNT_1_WEEK" + "," +
                "COMMENTS_COUNT_1_MONTH" + "," +
                "COMMENTS_COUNT_3_MONTHS" + "," +
                "COMMENTS_COUNT_6_MONTHS" + " FROM " + "TMP_USER_STATISTICS" + "_" + currentUserId + " ORDER BY " + "ID";

        if (writeDatabase != null) {
            writeDatabase.execSQL(query, new String[]{});
        }
    }

    /**
     * Adds one row per map entry, with the map key as USERNAME, in a single transaction. A null
     * ProfileStats value throws NullPointerException, and the transaction then rolls back with
     * nothing inserted.
     */
    public synchronized void insertTmpStatistics(String currentUserId, HashMap<String, ProfileStats> stats) {
        String query = "INSERT INTO " + "TMP_USER_STATISTICS" + "_" + currentUserId + "(" +
                "USERNAME" + "," +
                "LIKES_COUNT" + "," +
                "LIKES_COUNT_1_WEEK" + "," +
                "LIKES_COUNT_1_MONTH" + "," +
                "LIKES_COUNT_3_MONTHS" + "," +
                "LIKES_COUNT_6_MONTHS" + "," +
                "COMMENTS_COUNT" + "," +
                "COMMENTS_COUNT_1_WEEK" + "," +
                "COMMENTS_COUNT_1_MONTH" + "," +
                "COMMENTS_COUNT_3_MONTHS" + "," +
                "COMMENTS_COUNT_6_MONTHS" + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        if (writeDatabase != null) {
            try {
                writeDatabase.beginTransaction();
                SQLiteStatement preparedStatement = writeDatabase.compileStatement(query);
                Iterator<String> stringIterator = stats.keySet().iterator();
                while (stringIterator.hasNext()) {
                    String next = stringIterator.next();
                    ProfileStats profileStats = stats.get(next);
                    preparedStatement.bindString(1, next);
                    preparedStatement.bindLong(2, profileStats.getLikesCount());
                    preparedStatement.bindLong(3, profileStats.getFollowersCount());
                    preparedStatement.bindLong(4, profileStats.getFollowingCount());
                    preparedStatement.bindLong(5, profileStats.getPostsCount());
                    preparedStatement.bindLong(6, profileStats.getVideoCount());
                    preparedStatement.bindLong(7, profileStats.getCommentsCount());
                    preparedStatement.bindLong(8, profileStats.getStoryCount());
                    preparedStatement.bindLong(9, profileStats.getHighlightCount());
                    preparedStatement.bindLong(10, profileStats.getReelCount());
                    preparedStatement.bindLong(11, profileStats.getIgtvCount());
                    preparedStatement.execute();
                    preparedStatement.clearBindings();
                }
                preparedStatement.close();
                writeDatabase.setTransactionSuccessful();
            } finally {
                writeDatabase.endTransaction();
            }
        }
    }

    /**
     * Pages the statistics-based user list. Columns come from appendSelectColumns and the FROM
     * part from appendUserListQuery, where lastUserId is an ID cursor for interactionType 3 and an
     * OFFSET for the other types.
     */
    public List<User> loadUsers(String currentUserId, int lastUserId, int limit, boolean onlyMutuals, boolean isCurrent, int filterType, int interactionType, String search) {
        boolean hasSearch = isNotEmpty(search);
        List<User> users = new ArrayList<>();
        StringBuilder query = new StringBuilder();

        appendSelectColumns("FK_USER_ID", currentUserId, lastUserId, limit, hasSearch, onlyMutuals, isCurrent, false, filterType, interactionType, query);

        if (readDatabase != null) {
            String[] selectionArgs = buildLikeArgs(hasSearch, search);

            Cursor cursor = readDatabase.rawQuery(query.toString(), selectionArgs);

            while (cursor != null && cursor.moveToNext()) {
                // With appendRelation true, each row triggers up to nine more single-row queries
                // (block and follow state in both directions, four history flags and one queue
                // check), so a page of N users costs up to about 9N extra queries.
                users.add(readUserByColumns(currentUserId, cursor, true, "A.FK_USER_ID", "B.USERNAME"));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return users;
    }

    /**
     * Selects A.ID, A.<userIdColumn> and B's profile columns; the aliases must match those
     * appendUserListQuery writes. ascending is passed on unchanged, while the bulk path passes
     * !descending.
     */
    private void appendSelectColumns(String userIdColumn, String userId, int lastUserId, int limit, boolean hasSearch, boolean onlyMutuals, boolean isCurrent, boolean ascending, int filterType, int interactionType, StringBuilder query) {
        query.append("SELECT A.").append("ID");
        query.append(",A.").append(userIdColumn);
        query.append(",B.").append("CREATION_TIME");
        query.append(",B.").append("USERNAME");
        query.append(",B.").append("FULL_NAME");
        query.append(",B.").append("PROFILE_URL");

        appendUserListQuery(userId, lastUserId, limit, hasSearch, onlyMutuals, isCurrent, ascending, filterType, interactionType, query);
    }

    /**
     * Same list as loadUsers plus the statistics columns; totalLikes and totalComments come from
     * the period pair filterType selects. Example: filterType 2 reads LIKES_COUNT_1_MONTH and
     * COMMENTS_COUNT_1_MONTH.
     */
    public synchronized List<User> loadUsersWithTotals(String currentUserId, int lastUserId, int limit, int interactionType, boolean ascending, boolean isCurrent, boolean onlyMutuals, int filterType) {
        List<User> users = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT A.").append("ID");
        query.append(",A.").append("LIKES_COUNT");
        query.append(",A.").append("LIKES_COUNT_1_WEEK");
        query.append(",A.").append("LIKES_COUNT_1_MONTH");
        query.append(",A.").append("LIKES_COUNT_3_MONTHS");
        query.append(",A.").append("LIKES_COUNT_6_MONTHS");
        query.append(",A.").append("COMMENTS_COUNT");
        query.append(",A.").append("COMMENTS_COUNT_1_WEEK");
        query.append(",A.").append("COMMENTS_COUNT_1_MONTH");
        query.append(",A.").append("COMMENTS_COUNT_3_MONTHS");
        query.append(",A.").append("COMMENTS_COUNT_6_MONTHS");

        query.append(",B.").append("CREATION_TIME");
        query.append(",B.").append("FK_USER_ID");
        query.append(",B.").append("USERNAME");
        query.append(",B.").append("FULL_NAME");
        query.append(",B.").append("PROFILE_URL");

        // filterType decides which of the period columns from A feeds totalLikes and totalComments.
        // All ten are selected, so any choice is present in the cursor.
        String totalLikesColumnName = getLikesCountColumn(filterType);
        String totalCommentsColumnName = getCommentsCountColumn(filterType);

        // hasFilter is false here, so the SQL has no placeholders and the empty argument array
        // fits.
        appendUserListQuery(currentUserId, lastUserId, limit, false, onlyMutuals, isCurrent, ascending, filterType, interactionType, query);
        if (readDatabase != null) {

            Cursor cursor = readDatabase.rawQuery(query.toString(), new String[]{});
            while (cursor != null && cursor.moveToNext()) {
                User user = readUser(currentUserId, cursor, true);
                int totalLikes = cursor.getInt(cursor.getColumnIndex(totalLikesColumnName));
                int totalComments = cursor.getInt(cursor.getColumnIndex(totalCommentsColumnName));
                user.setTotalLikes(totalLikes);
                user.setTotalComments(totalComments);
                users.add(user);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return users;
    }

    /**
     * Returns only username, likes and comments per row, keyed by USERNAME; other ProfileStats
     * fields keep their defaults. It is not synchronized, unlike the writers of the same table.
     */
    public HashMap<String, ProfileStats> loadTmpStatistics(String currentUserId) {
        HashMap<String, ProfileStats> response = new HashMap<>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT ").append("USERNAME").append(",").append("LIKES_COUNT").append(",").append("COMMENTS_COUNT").append(" FROM ").append("TMP_USER_STATISTICS").append("_").append(currentUserId);
        if (readDatabase != null) {

            Cursor cursor = readDatabase.rawQuery(query.toString(), new String[]{});
            while (cursor != null && cursor.moveToNext()) {
                ProfileStats stats = new ProfileStats();
                String username = cursor.getString(cursor.getColumnIndex("USERNAME"));
                stats.setUsername(username);
                int likesCount = cursor.getInt(cursor.getColumnIndex("LIKES_COUNT"));
                stats.setLikesCount(likesCount);
                int commentsCount = cursor.getInt(cursor.getColumnIndex("COMMENTS_COUNT"));
                stats.setCommentsCount(commentsCount);
                response.put(username, stats);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return response;
    }

    /**
     * loadGraphValue's result decides: null means insert, anything else means update of the
     * existing row.
     */
    public synchronized void saveGraphData(String currentUserId, String value, String type) {
        String graphValue = loadGraphValue(currentUserId, type);
        ContentValues values = new ContentValues();
        values.put("USER_ID", currentUserId);
        values.put("VALUE", value);
        values.put("GRAPH_TYPE", type);
        if (graphValue == null) {
            insertGraphData(values);
        } else {
            updateGraphData(values, currentUserId, type);
        }
    }

    private void updateGraphData(ContentValues values, String currentUserId, String type) {
        writeDatabase.update("GRAPH_DATA", values, "USER_ID" + "='" + currentUserId + "' AND " + "GRAPH_TYPE" + "='" + type + "'", null);
    }

    private void insertGraphData(ContentValues values) {
        // insertOrThrow throws SQLException on failure instead of returning -1.
        writeDatabase.insertOrThrow("GRAPH_DATA", null, values);
    }

    /**
     * Returns the first matching row's VALUE, or null when nothing matches or readDatabase is
     * null.
     */
    public synchronized String loadGraphValue(String currentUserId, String type) {
        String value = null;
        String[] columns =
                {"VALUE"
                };
        String selection = "USER_ID" + "='" + currentUserId + "' AND " + "GRAPH_TYPE" + "='" + type + "'";
        if (readDatabase != null) {
            Cursor cursor = readDatabase.query("GRAPH_DATA", columns, selection, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex("VALUE"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    private synchronized void insertNewTotals(ContentValues values) {
        long insertId = writeDatabase.insertOrThrow("TOTALS", null, values);
        if (insertId == -1) {
            Log.v("insertNewTotals", "insertNewTotals kaydedilirken hata olu\u015ftu.");
        } else {
            Log.v("insertNewTotals", "insertNewTotals kaydedildi.");
        }
    }

    private synchronized void updateTotals(String userId, ContentValues values, ActivityCounts activityCounts) {
        writeDatabase.update("TOTALS", values, "USER_ID" + "='" + userId + "'", null);
    }

    /**
     * Every field stays null when no row matches or readDatabase is null. saveTotals relies on the
     * null comment count to choose insert over update.
     */
    public synchronized ActivityCounts loadTotals(String currentUserId) {
        ActivityCounts activityCounts = new ActivityCounts();
        String[] columns =
                {"COMMENTS"
                        , "LIKES"
                        , "FOLLOWS"
                        , "FOLLOWED_BYS"
                        , "POSTS"
                        , "COMMENTS_DIF"
                        , "LIKES_DIF"
                        , "FOLLOWS_DIF"
                        , "FOLLOWED_BYS_DIF"
                        , "POSTS_DIF"
                };
        String selection = "USER_ID" + "='" + currentUserId + "'";
        if (readDatabase != null) {
            Cursor cursor = readDatabase.query("TOTALS", columns, selection, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                activityCounts.setCommentCount(cursor.getInt(cursor.getColumnIndex("COMMENTS")));
                activityCounts.setLikeCount(cursor.getInt(cursor.getColumnIndex("LIKES")));
                activityCounts.setFollowingCount(cursor.getInt(cursor.getColumnIndex("FOLLOWS")));
                activityCounts.setFollowerCount(cursor.getInt(cursor.getColumnIndex("FOLLOWED_BYS")));
                activityCounts.setMediaCount(cursor.getInt(cursor.getColumnIndex("POSTS")));
                activityCounts.setCommentCountDif(cursor.getInt(cursor.getColumnIndex("COMMENTS_DIF")));
                activityCounts.setLikeCountDif(cursor.getInt(cursor.getColumnIndex("LIKES_DIF")));
                activityCounts.setFollowingCountDif(cursor.getInt(cursor.getColumnIndex("FOLLOWS_DIF")));
                activityCounts.setFollowerCountDif(cursor.getInt(cursor.getColumnIndex("FOLLOWED_BYS_DIF")));
                activityCounts.setMediaCountDif(cursor.getInt(cursor.getColumnIndex("POSTS_DIF")));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return activityCounts;
    }

    /**
     * Base names of per-account list tables; append '_' and the account id to get a real table
     * name.
     */
    public static final String TABLE_ALL_USER_LISTS = "ALL_USER_LISTS";
    public static final String TABLE_CUR_FOLLOWS_USER_LISTS = "CUR_FOLLOWS_USER_LISTS";
    public static final String TABLE_CUR_FOLLOWED_BYS_USER_LISTS = "CUR_FOLLOWED_BYS_USER_LISTS";
    public static final String TABLE_TMP_FOLLOWS_USER_LISTS = "TMP_FOLLOWS_USER_LISTS";
    public static final String TABLE_TMP_FOLLOWED_BYS_USER_LISTS = "TMP_FOLLOWED_BYS_USER_LISTS";
    /**
     * The legacy table that upgradeTo2 reads through readListValue and getUserIds and that
     * dropLegacyTables removes.
     */
    private static final String TABLE_LISTS = "LISTS";
    private static final String TABLE_USER_ACTIVITY = "USER_ACTIVITY";
    private static final String COL_VALUE = "VALUE";
    private static final String COL_LIST_TYPE = "LIST_TYPE";
    private static final String COL_INITIAL = "INITIAL";
    /**
     * Chunk size for readListValue: 70,000 characters per SUBSTR read.
     */
    private static final int MAX_SUBSTR_LIMIT = 1000 * 70;

    /**
     * The caller supplies the handle, so this can also be used where the fields are not yet
     * assigned.
     */
    public synchronized String getListValue(final String userId, final String listType, final int initial, final SQLiteDatabase readDatabase) {
        return readListValue(userId, listType, initial, readDatabase);
    }

    /**
     * First asks SQL for LENGTH(VALUE), then reads VALUE in 70,000-character pieces. repeat is len
     * / 70000 rounded down and the loop runs repeat + 1 times. Example: len 150,000 gives repeat
     * 2, so three reads at offsets 1, 70001 and 140001, the last returning 10,000 characters.
     * Returns null when no row matches, and whatever was gathered if a piece read finds no row.
     */
    private String readListValue(final String userId, final String listType, final int initial, final SQLiteDatabase readDatabase) {
        final StringBuilder sourceTable = new StringBuilder().append(TABLE_LISTS).append(" WHERE ").append(USER_ID).append("=? AND ").append(COL_LIST_TYPE).append("=? AND ").append(COL_INITIAL).append("=?");
        final String dataLengthQuery = "SELECT LENGTH(" + COL_VALUE + ") AS len FROM " + sourceTable;
        final Cursor cursor = readDatabase.rawQuery(dataLengthQuery, new String[]{userId, listType, initial + ""});
        String result;
        if (cursor != null && cursor.moveToFirst()) {
            // the value is read in chunks of MAX_SUBSTR_LIMIT characters
            final int repeat = cursor.getInt(cursor.getColumnIndex("len")) / MAX_SUBSTR_LIMIT;
            final StringBuilder sb = new StringBuilder();
            int offset = 1;
            int i = 0;
            while (true) {
                // SUBSTR in SQLite counts from 1, which is why offset starts at 1.
                final String dataQuery = "SELECT SUBSTR(" + COL_VALUE + "," + offset + "," + MAX_SUBSTR_LIMIT + ") AS partial FROM " + sourceTable;
                final Cursor partCursor = readDatabase.rawQuery(dataQuery, new String[]{userId, listType, "" + initial});
                if (partCursor != null && partCursor.moveToFirst()) {
                    final String partial = partCursor.getString(partCursor.getColumnIndex("partial"));
                    sb.append(partial);
                    offset += MAX_SUBSTR_LIMIT;
                    i++;
                    if (partCursor != null) {
                        partCursor.close();
                    }
                    if (i <= repeat) {
                        continue;
                    }
                }
                result = sb.toString();
                break;
            }
        } else {
            result = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Distinct USER_ID values of the legacy LISTS table, empty when it has no rows. Only the
     * version-2 migration calls this.
     */
    private List<String> getUserIds(final SQLiteDatabase readDatabase) {
        final List<String> userIds = new ArrayList<String>();
        final String userIdQuery = "SELECT DISTINCT(" + USER_ID + ") AS userIds FROM " + TABLE_LISTS;
        final Cursor cursor = readDatabase.rawQuery(userIdQuery, null);
        if (cursor != null && cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
            while (cursor.moveToNext()) {
                final String userId = cursor.getString(cursor.getColumnIndex("userIds"));
                userIds.add(userId);
            }
        }
        if (cursor != null) cursor.close();
        return userIds;
    }

    /**
     * Writes just the ids into the IN_ or CUR_ follow table getFollowListTableName picks, in one
     * transaction; an exception rolls back the whole list and propagates.
     */
    private synchronized void insertListUsers(final String userId, final List<User> users, final String listType, final int initial, final SQLiteDatabase writeDatabase) {
        final String destinationTable = getFollowListTableName(userId, listType, initial);
        final StringBuilder insertStatement = new StringBuilder();
        insertStatement.append("INSERT INTO ").append(destinationTable).append(" (")
                .append(FK_USER_ID).append(") VALUES (?) ");
        try {
            writeDatabase.beginTransaction();
            final SQLiteStatement statement = writeDatabase.compileStatement(insertStatement.toString());
            for (final User instagramUser : users) {
                statement.bindString(1, instagramUser.getPk());
                statement.execute();
                statement.clearBindings();
            }
            statement.close();
            writeDatabase.setTransactionSuccessful();
        } finally {
            writeDatabase.endTransaction();
        }
    }

    /**
     * Inserts the merged map into ALL_USER_LISTS_<id>, each row stamped with the current time. Any
     * exception rolls back the whole batch and reaches the caller; a duplicate pk under two
     * usernames would hit the unique FK_USER_ID index.
     */
    private synchronized void insertAllUsers(final String userId, final HashMap<String, User> users, final SQLiteDatabase writeDatabase) {
        final StringBuilder insertStatement = new StringBuilder();
        insertStatement.append("INSERT INTO ").append(TABLE_ALL_USER_LISTS + "_" + userId).append(" (")
                .append(FK_USER_ID).append(",")
                .append(USERNAME).append(",")
                .append(FULL_NAME).append(",")
                .append(PROFILE_URL).append(",")
                .append(CREATION_TIME).append(") VALUES (?,?,?,?,?) ");
        try {
            writeDatabase.beginTransaction();
            final SQLiteStatement statement = writeDatabase.compileStatement(insertStatement.toString());
            for (final String key : users.keySet()) {
                final User instagramUser = users.get(key);
                statement.bindString(1, instagramUser.getPk());
                statement.bindString(2, instagramUser.getUsername());
                statement.bindString(3, instagramUser.getFull_name());
                statement.bindString(4, instagramUser.getProfile_pic_url());
                statement.bindString(5, AppUtils.currentTimestamp());
                statement.execute();
                statement.clearBindings();
            }
            statement.close();
            writeDatabase.setTransactionSuccessful();
        } finally {
            writeDatabase.endTransaction();
        }
    }

    /**
     * Appends the source's FK_USER_ID values to the destination, reading the source from highest
     * ID to lowest, so the new rows reverse the source order. Example: source rows 1, 2, 3 holding
     * a, b, c arrive as c, b, a. Nothing is cleared first.
     */
    public synchronized void copyUserList(final String destinationTable, final String sourceTable) {
        final String copyStatement = "INSERT INTO " + destinationTable + " (" + FK_USER_ID + ") SELECT " + FK_USER_ID + " FROM " + sourceTable + " ORDER BY ID DESC";
        this.writeDatabase.execSQL(copyStatement, new String[]{});
    }

    /**
     * One INSERT OR REPLACE upserts every row of sourceTable. For a user already present, OLD.ID
     * is reused, non-null new fields win and the original CREATION_TIME stays. For a new user
     * OLD.ID is null, so a fresh ID is assigned and the time is now. Example: existing row ID 7
     * with a new picture URL keeps ID 7 and its old time.
     */
    public synchronized void mergeAllUsers(final String userId, final String sourceTable) {
        final String destinationTable = TABLE_ALL_USER_LISTS + "_" + userId;
        // Read once, so every new row of one merge gets the same timestamp.
        final String now = AppUtils.currentTimestamp();
        final String insertSQL = "INSERT OR REPLACE INTO " + destinationTable + " (" + ID + "," + FK_USER_ID + "," + USERNAME + "," + FULL_NAME + "," + PROFILE_URL + "," + CREATION_TIME + ") " +
                "SELECT OLD." + ID + ", COALESCE(NEW." + FK_USER_ID + ", OLD." + FK_USER_ID + "), COALESCE(NEW." + USERNAME + ", OLD." + USERNAME + "), COALESCE(NEW." + FULL_NAME + ", OLD." + FULL_NAME + "), COALESCE(NEW." + PROFILE_URL + ", OLD." + PROFILE_URL + "), COALESCE(OLD." + CREATION_TIME + ", '" + now + "') " +
                "FROM " + sourceTable + " NEW LEFT JOIN " + TABLE_ALL_USER_LISTS + "_" + userId + " AS OLD ON NEW." + FK_USER_ID + "=OLD." + FK_USER_ID;
        this.writeDatabase.execSQL(insertSQL, new Object[]{});
    }

    /**
     * Inserts a page of nodes into the TMP list listType picks ('followed-by', otherwise follows).
     * A null full name is stored as an empty string. Any exception, including a repeated
     * FK_USER_ID hitting the unique index, is printed and rolls back the whole page without
     * reaching the caller.
     */
    public synchronized void insertWrapperUsers(final InstagramUserWrapper[] users, final String listType, final String userId) {
        final StringBuilder sb = new StringBuilder();
        final String tableName = (listType.equals("followed-by") ? TABLE_TMP_FOLLOWED_BYS_USER_LISTS : TABLE_TMP_FOLLOWS_USER_LISTS) + "_" + userId;
        sb.append("INSERT INTO ").append(tableName).append(" (").append(FK_USER_ID).append(",").append(USERNAME).append(",").append(FULL_NAME).append(",").append(PROFILE_URL).append(",").append(CREATION_TIME).append(") VALUES (?, ?, ?, ?, ?)");
        try {
            this.writeDatabase.beginTransaction();
            final SQLiteStatement statement = this.writeDatabase.compileStatement(sb.toString());
            for (final InstagramUserWrapper instagramUserWrapper : users) {
                statement.bindString(1, instagramUserWrapper.getNode().getId());
                statement.bindString(2, instagramUserWrapper.getNode().getUsername());
                final String name = instagramUserWrapper.getNode().getFull_name();
                statement.bindString(3, (name != null) ? name : "");
                statement.bindString(4, instagramUserWrapper.getNode().getProfile_pic_url());
                statement.bindString(5, AppUtils.currentTimestamp());
                statement.execute();
                statement.clearBindings();
            }
            statement.close();
            this.writeDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            writeDatabase.endTransaction();
        }
    }

    /**
     * Same as insertWrapperUsers but for InstagramUserV3 objects, with getPk as the id; the same
     * catch swallows failures after rolling the page back.
     */
    public synchronized void insertV3Users(final InstagramUserV3[] users, final String listType, final String userId) {
        final StringBuilder sb = new StringBuilder();
        final String tableName = (listType.equals("followed-by") ? TABLE_TMP_FOLLOWED_BYS_USER_LISTS : TABLE_TMP_FOLLOWS_USER_LISTS) + "_" + userId;
        sb.append("INSERT INTO ").append(tableName).append(" (").append(FK_USER_ID).append(",").append(USERNAME).append(",").append(FULL_NAME).append(",").append(PROFILE_URL).append(",").append(CREATION_TIME).append(") VALUES (?, ?, ?, ?, ?)");
        try {
            this.writeDatabase.beginTransaction();
            final SQLiteStatement statement = this.writeDatabase.compileStatement(sb.toString());
            for (final InstagramUserV3 instagramUser : users) {
                statement.bindString(1, instagramUser.getPk());
                statement.bindString(2, instagramUser.getUsername());
                final String name = instagramUser.getFull_name();
                statement.bindString(3, (name != null) ? name : "");
                statement.bindString(4, instagramUser.getProfile_pic_url());
                statement.bindString(5, AppUtils.currentTimestamp());
                statement.execute();
                statement.clearBindings();
            }
            statement.close();
            this.writeDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            writeDatabase.endTransaction();
        }
    }

    public synchronized int countTmpUsers(final String listType, final String userId) {
        return this.countRows((listType.equals("followed-by") ? TABLE_TMP_FOLLOWED_BYS_USER_LISTS : TABLE_TMP_FOLLOWS_USER_LISTS) + "_" + userId);
    }

    public synchronized int countRows(final String table) {
        return this.countColumn(table, ID);
    }

    /**
     * COUNT(column) skips NULLs, so counting ID counts every row. Returns 0 when readDatabase is
     * null.
     */
    public synchronized int countColumn(final String table, final String column) {
        final StringBuilder sb = new StringBuilder().append("SELECT COUNT(A.").append(column).append(") AS CNT FROM ").append(table).append(" A");
        int res = 0;
        if (this.readDatabase != null) {
            final Cursor cursor = this.readDatabase.rawQuery(sb.toString(), new String[]{});
            if (cursor != null && cursor.moveToFirst()) {
                res = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Counts joined pairs on FK_USER_ID between the two current lists. Example: an id stored twice
     * in follows and once in followed-by counts 2.
     */
    public synchronized int countMutualFollows(final String userId) {
        final StringBuilder sb = new StringBuilder().append("SELECT COUNT(A.").append(FK_USER_ID).append(") AS CNT FROM ").append(TABLE_CUR_FOLLOWS_USER_LISTS + "_" + userId).append(" A, ").append(TABLE_CUR_FOLLOWED_BYS_USER_LISTS + "_" + userId).append(" B WHERE A.").append(FK_USER_ID).append("=B.").append(FK_USER_ID);
        int res = 0;
        if (this.readDatabase != null) {
            final Cursor cursor = this.readDatabase.rawQuery(sb.toString(), new String[]{});
            if (cursor != null && cursor.moveToFirst()) {
                res = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Counts rows of the mutual-follow query from appendMutualQuery. The LIMIT it appends applies
     * to the single COUNT row, not to the users counted.
     */
    public synchronized int countActivityUsers(final String userId, final int startId, final int limit, final boolean ascending, final String query) {
        final boolean useFilter = isNotEmpty(query);
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(A.").append(ID).append(") AS CNT ");
        // includeCursor true adds '=' to the comparison; ascending true gives A.ID >= startId.
        this.appendMutualQuery(userId, startId, limit, useFilter, true, ascending, sb);
        int res = 0;
        if (this.readDatabase != null) {
            final String[] params = this.buildLikeArgs(useFilter, query);
            final Cursor cursor = this.readDatabase.rawQuery(sb.toString(), params);
            if (cursor != null && cursor.moveToFirst()) {
                res = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * buildFollowQuery with count true uses A.ID >= startId, and its LIMIT does not cap the one
     * COUNT row.
     */
    public synchronized int countFollowUsers(final String userId, final String type, final int startId, final int limit, final String query) {
        final boolean useFilter = isNotEmpty(query);
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(A.").append(ID).append(") AS CNT ");
        this.buildFollowQuery(userId, type, startId, limit, useFilter, true, sb);
        int res = 0;
        if (this.readDatabase != null) {
            final String[] params = this.buildLikeArgs(useFilter, query);
            final Cursor cursor = this.readDatabase.rawQuery(sb.toString(), params);
            if (cursor != null && cursor.moveToFirst()) {
                res = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Pages one current list joined to ALL_USER_LISTS_<id>, strictly after startId in rising ID
     * order. searchAll only decides whether relation flags are loaded for each user.
     */
    public synchronized List<User> getFollowUsers(final String userId, final String type, final int startId, final int limit, final String query, final boolean searchAll) {
        final boolean useFilter = isNotEmpty(query);
        final List<User> users = new ArrayList<User>();
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT A.").append(ID).append(",A.")
                .append(FK_USER_ID).append(",B.")
                .append(CREATION_TIME).append(",B.")
                .append(USERNAME).append(",B.")
                .append(FULL_NAME).append(",B.")
                .append(PROFILE_URL);
        this.buildFollowQuery(userId, type, startId, limit, useFilter, false, sb);
        if (this.readDatabase != null) {
            final String[] params = this.buildLikeArgs(useFilter, query);
            final Cursor cursor = this.readDatabase.rawQuery(sb.toString(), params);
            while (cursor != null && cursor.moveToNext()) {
                users.add(this.readUser(userId, cursor, searchAll));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return users;
    }

    /**
     * count switches the ID test between '>=' and '>'. Example: startId 40, limit 20, count false
     * gives 'A.ID > 40 ... ORDER BY A.ID LIMIT 20'. The search pair, when present, applies to B,
     * the all-users table.
     */
    private void buildFollowQuery(final String userId, final String type, final int startId, final int limit, final boolean useFilter, final boolean count, final StringBuilder sb) {
        final String tableName = (type.equals("followed-by") ? TABLE_CUR_FOLLOWED_BYS_USER_LISTS : TABLE_CUR_FOLLOWS_USER_LISTS) + "_" + userId;
        sb.append(" FROM ").append(tableName).append(" A, ").append(TABLE_ALL_USER_LISTS + "_" + userId).append(" B WHERE A.").append(FK_USER_ID).append("=B.").append(FK_USER_ID).append(" AND A.").append("ID").append(" >").append(count ? "=" : "").append(" ").append(startId);
        if (useFilter) {
            this.appendSearchCondition(sb, "B");
        }
        sb.append(" ORDER BY A.").append(ID).append(" LIMIT ").append(limit);
    }

    /**
     * offset is the raw row OFFSET and limit the LIMIT. Example: offset 40 with limit 20
     * returns rows 41 to 60. mutualOnly keeps only users in both current lists. userId is the
     * table-name suffix.
     */
    public synchronized List<User> getActivityUsers(final String userId, final int offset, final int limit, final boolean descending, final boolean mutualOnly, final int categoryIndex, final String query) {
        final boolean useFilter = isNotEmpty(query);
        final List<User> users = new ArrayList<User>();
        final StringBuilder sb = new StringBuilder();
        this.buildActivityColumns(userId, offset, limit, useFilter, descending, mutualOnly, categoryIndex, sb);
        if (this.readDatabase != null) {
            final String[] params = this.buildLikeArgs(useFilter, query);
            final Cursor cursor = this.readDatabase.rawQuery(sb.toString(), params);
            while (cursor != null && cursor.moveToNext()) {
                users.add(this.readUserWithPostDate(userId, cursor, true));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return users;
    }

    /**
     * Adds A.LAST_POST_DATE from USER_ACTIVITY, which readUserWithPostDate reads.
     */
    private void buildActivityColumns(final String userId, final int offset, final int limit, final boolean useFilter, final boolean descending, final boolean mutualOnly, final int categoryIndex, final StringBuilder sb) {
        sb.append("SELECT A.").append(ID).append(", A.")
                .append(FK_USER_ID).append(", A.")
                .append(LAST_POST_DATE).append(",B.")
                .append(CREATION_TIME).append(",B.")
                .append(USERNAME).append(",B.")
                .append(FULL_NAME).append(",B.")
                .append(PROFILE_URL);
        this.buildActivityQuery(userId, offset, limit, useFilter, descending, mutualOnly, categoryIndex, sb);
    }

    public synchronized int countActivityRows(final String userId, final int offset, final int limit, final boolean descending, final boolean mutualOnly, final int categoryIndex, final String query) {
        final boolean useFilter = isNotEmpty(query);
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(A.").append(ID).append(") AS CNT ");
        // Offset 0: the count is one aggregate row, which any later page would skip.
        this.buildActivityQuery(userId, 0, limit, useFilter, descending, mutualOnly, categoryIndex, sb);
        int res = 0;
        if (this.readDatabase != null) {
            final Cursor cursor = this.readDatabase.rawQuery(sb.toString(), this.buildLikeArgs(useFilter, query));
            if (cursor != null && cursor.moveToFirst()) {
                res = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Only rows with SUCCESSFUL_UPDATE 1 qualify. The parenthesis opened after 'AND
     * (A.LAST_POST_DATE' is closed inside activityDateCondition, so the two must change together.
     * categoryIndex 0 orders by A.ID and any other index by LAST_POST_DATE, in the direction
     * descending picks.
     */
    private void buildActivityQuery(final String userId, final int offset, final int limit, final boolean useFilter, final boolean descending, final boolean mutualOnly, final int categoryIndex, final StringBuilder sb) {
        sb.append(" FROM ").append(TABLE_USER_ACTIVITY).append(" A, ").append(TABLE_ALL_USER_LISTS + "_" + userId).append(" B WHERE A.").append(FK_USER_ID).append("=B.").append(FK_USER_ID).append(" AND A.").append(SUCCESSFUL_UPDATE).append("=").append(1).append(" AND (A.").append(LAST_POST_DATE).append(this.activityDateCondition(categoryIndex));
        // Requires membership in both current lists through two IN subqueries.
        if (mutualOnly) {
            sb.append(" AND A.").append(FK_USER_ID).append(" IN (SELECT ").append(FK_USER_ID).append(" FROM ").append(TABLE_CUR_FOLLOWS_USER_LISTS).append("_").append(userId).append(")");
            sb.append(" AND A.").append(FK_USER_ID).append(" IN (SELECT ").append(FK_USER_ID).append(" FROM ").append(TABLE_CUR_FOLLOWED_BYS_USER_LISTS).append("_").append(userId).append(")");
        }
        final String orderArg = descending ? " DESC" : " ASC";
        if (useFilter) {
            this.appendSearchCondition(sb, "B");
        }
        final String orderColumn = categoryIndex == 0 ? ID : LAST_POST_DATE;
        sb.append(" ORDER BY A.").append(orderColumn).append(orderArg).append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
    }

    /**
     * Category 0: no post date and zero posts. Categories 1, 2 and 3: last post before one week,
     * one month or three months ago, or zero posts with no date. Any other value uses six months.
     * Cutoffs are computed at call time and compared as formatted text, so the stored dates must
     * sort like the formatted ones. Example, category 2: " <'<date one month ago>' OR (A.POSTS=0
     * AND LAST_POST_DATE IS NULL))".
     */
    private String activityDateCondition(final int categoryIndex) {
        final StringBuilder sb = new StringBuilder(" ");
        if (categoryIndex == 0) {
            sb.append("IS NULL AND A.").append("POSTS").append("=0)");
        } else if (categoryIndex == 1) {
            sb.append("<'").append(AppUtils.formatDate(AppUtils.weeksAgo(1))).append("' OR (A.").append(POSTS).append("=0 AND ").append(LAST_POST_DATE).append(" IS NULL))");
        } else if (categoryIndex == 2) {
            sb.append("<'").append(AppUtils.formatDate(AppUtils.monthsAgo(1))).append("' OR (A.").append(POSTS).append("=0 AND ").append(LAST_POST_DATE).append(" IS NULL))");
        } else if (categoryIndex == 3) {
            sb.append("<'").append(AppUtils.formatDate(AppUtils.monthsAgo(3))).append("' OR (A.").append(POSTS).append("=0 AND ").append(LAST_POST_DATE).append(" IS NULL))");
        } else {
            sb.append("<'").append(AppUtils.formatDate(AppUtils.monthsAgo(6))).append("' OR (A.").append(POSTS).append("=0 AND ").append(LAST_POST_DATE).append(" IS NULL))");
        }
        return sb.toString();
    }

    /**
     * includeCursor is always false here, so the row at cursorId itself is not returned.
     */
    public synchronized List<User> getCandidateUsers(final String userId, final int cursorId, final int limit, final boolean ascending, final String query) {
        final boolean search = isNotEmpty(query);
        final List<User> users = new ArrayList<User>();
        final StringBuilder sb = new StringBuilder();
        this.buildCandidateColumns(userId, cursorId, limit, search, false, ascending, sb);
        if (this.readDatabase != null) {
            final String[] params = this.buildLikeArgs(search, query);
            final Cursor cursor = this.readDatabase.rawQuery(sb.toString(), params);
            while (cursor != null && cursor.moveToNext()) {
                users.add(this.readUser(userId, cursor, true));
            }
            if (cursor != null){
                cursor.close();
            }
        }
        return users;
    }

    /**
     * A supplies ID and FK_USER_ID from the follows list, and C, the all-users table, the profile
     * columns. appendBulkSourceByType calls this with includeCursor true, so a range starts at its
     * cursor row.
     */
    private void buildCandidateColumns(final String userId, final int cursorId, final int limit, final boolean useFilter, final boolean includeCursor, final boolean ascending, final StringBuilder sb) {
        sb.append("SELECT A.").append(ID).append(",A.")
                .append(FK_USER_ID).append(",C.")
                .append(CREATION_TIME).append(",C.")
                .append(USERNAME).append(",C.")
                .append(FULL_NAME).append(",C.")
                .append(PROFILE_URL);
        this.appendMutualQuery(userId, cursorId, limit, useFilter, includeCursor, ascending, sb);
    }

    /**
     * null or "" means no search; any other string, even spaces, turns the LIKE pair on.
     */
    private boolean isNotEmpty(final String s) {
        return s != null && !s.isEmpty();
    }

    // Users that are both in the follows and the followed-by lists, paged by A.ID
    private void appendMutualQuery(String userId, int cursorId, int limit, boolean withFilter, boolean includeCursor, boolean ascending, StringBuilder builder) {
        builder.append(" FROM ");
        // tableName quotes each name, unlike most builders here, which concatenate bare names.
        builder.append(tableName("CUR_FOLLOWS_USER_LISTS", userId));
        builder.append(" A, ");
        builder.append(tableName("CUR_FOLLOWED_BYS_USER_LISTS", userId));
        builder.append(" B, ");
        builder.append(tableName("ALL_USER_LISTS", userId));
        builder.append(" C WHERE A.");
        builder.append("FK_USER_ID");
        builder.append("=B.");
        builder.append("FK_USER_ID");
        builder.append(" AND B.");
        builder.append("FK_USER_ID");
        builder.append("=C.");
        builder.append("FK_USER_ID");
        // ascending sets both the order and the comparison: true gives 'A.ID > cursor ORDER BY
        // A.ID ASC', false gives 'A.ID < cursor ORDER BY A.ID DESC'. Example: cursor 0, ascending,
        // limit 20 returns the first 20 mutual rows; passing the last ID read returns the next
        // page.
        final String ORDER = ascending ? "ASC" : "DESC";
        final String DIR = ascending ? ">" : "<";
        builder.append(" AND A.ID ");
        builder.append(DIR);
        if (includeCursor)
            builder.append("=");
        builder.append(" ");
        builder.append(cursorId);
        if (withFilter)
            appendSearchCondition(builder, "C");
        builder.append(" ORDER BY A.ID ");
        builder.append(ORDER);
        builder.append(" LIMIT ");
        builder.append(limit);
    }

    /**
     * Reads the plain column names, so the SELECT must expose ID, FK_USER_ID, USERNAME, FULL_NAME,
     * PROFILE_URL and CREATION_TIME under those names.
     */
    private User readUser(String userId, Cursor cursor, boolean appendRelation) {
        return readUserByColumns(userId, cursor, appendRelation, "FK_USER_ID", "USERNAME");
    }

    /**
     * A null LAST_POST_DATE leaves the user's last post date unset.
     */
    private User readUserWithPostDate(String userId, Cursor cursor, boolean appendRelation) {
        User user = readUser(userId, cursor, appendRelation);
        final String dateStr = cursor.getString(cursor.getColumnIndex("LAST_POST_DATE"));
        if (dateStr != null) {
            user.setLastPostDate(AppUtils.parseDate(dateStr));
        }
        return user;
    }

    /**
     * getColumnIndex returns -1 for a column the cursor lacks. SOURCE and FOLLOW_TYPE are read
     * only at index 1 or higher, so they are skipped when absent and would be ignored at index 0.
     */
    private User readUserByColumns(String userId, Cursor cursor, boolean appendRelation, String userIdKey, String usernameKey) {
        User user = new User();
        final String fkUserId = cursor.getString(cursor.getColumnIndex(userIdKey));
        user.setPk(fkUserId);
        user.setUsername(cursor.getString(cursor.getColumnIndex(usernameKey)));
        user.setFull_name(cursor.getString(cursor.getColumnIndex("FULL_NAME")));
        user.setProfile_pic_url(cursor.getString(cursor.getColumnIndex("PROFILE_URL")));
        if (cursor.getColumnIndex("SOURCE") >= 1) {
            user.setSource(cursor.getString(cursor.getColumnIndex("SOURCE")));
        }
        if (cursor.getColumnIndex("FOLLOW_TYPE") >= 1) {
            user.setFollowType(cursor.getInt(cursor.getColumnIndex("FOLLOW_TYPE")));
        }
        user.setPrimaryKey(cursor.getInt(cursor.getColumnIndex("ID")));

        final String creationDateStr = cursor.getString(cursor.getColumnIndex("CREATION_TIME"));
        if (creationDateStr != null) {
            user.setCreationDate(AppUtils.parseDate(creationDateStr));
        }

        // All of these lookups run on readDatabase: block and follow state in both directions,
        // then four history flags and one waiting-to-be-followed check.
        if (appendRelation) {
            updateIncomingRelation(userId, user);
            updateOutgoingRelation(userId, user);
            user.setInWhiteList(hasHistoryEntry(userId, fkUserId, "white-list"));
            user.setInBlackList(hasHistoryEntry(userId, fkUserId, "black"));
            user.setAutoUnfollowed(hasHistoryEntry(userId, fkUserId, "auto-unfollowed"));
            user.setToBeUnfollowed(hasHistoryEntry(userId, fkUserId, "waiting-to-be-unfollowed"));
            user.setToBeFollowed(hasBulkOperation(userId, fkUserId, "waiting-to-be-followed"));
        }

        return user;
    }

    /**
     * Counts users of one current list who are missing from the other, as appendFollowListQuery
     * builds it; listType 'FANS' swaps the two lists.
     */
    public synchronized int countUsers(String userId, String listType, int cursorId, int limit, boolean descending, String filter) {
        final boolean withFilter = isNotEmpty(filter);
        int count = 0;
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT COUNT(A.");
        builder.append("ID");
        builder.append(") AS CNT ");
        // Offset 0: the count is one aggregate row, which any later page would skip.
        appendFollowListQuery(userId, 0, limit, withFilter, listType, true, descending, builder);

        if (readDatabase != null) {
            String[] args = buildLikeArgs(withFilter, filter);
            final Cursor cursor = readDatabase.rawQuery(builder.toString(), args);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * cursorId reaches appendFollowListQuery as an OFFSET, not an ID. Example: cursorId 40, limit
     * 20 returns rows 41 to 60 of the result in the order descending picks.
     */
    public synchronized List<User> getUsers(String userId, String listType, int cursorId, int limit, boolean descending, String filter) {
        final boolean withFilter = isNotEmpty(filter);
        List<User> users = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        appendUserSelect(userId, listType, cursorId, limit, withFilter, false, descending, builder);
        if (readDatabase != null) {
            String[] args = buildLikeArgs(withFilter, filter);
            final Cursor cursor = readDatabase.rawQuery(builder.toString(), args);
            while (cursor != null && cursor.moveToNext()) {
                users.add(readUser(userId, cursor, true));
            }
            if (cursor != null)
                cursor.close();
        }
        return users;
    }

    /**
     * Columns come from A, the list shown, and C, ALL_USER_LISTS_<id>; B from the LEFT JOIN is not
     * selected because every kept row has no B match.
     */
    private void appendUserSelect(String userId, String listType, int cursorId, int limit, boolean withFilter, boolean chooseFromSnapshot, boolean descending, StringBuilder builder) {
        builder.append("SELECT A.");
        builder.append("ID");
        builder.append(",A.");
        builder.append("FK_USER_ID");
        builder.append(",C.");
        builder.append("CREATION_TIME");
        builder.append(",C.");
        builder.append("USERNAME");
        builder.append(",C.");
        builder.append("FULL_NAME");
        builder.append(",C.");
        builder.append("PROFILE_URL");
        appendFollowListQuery(userId, cursorId, limit, withFilter, listType, chooseFromSnapshot, descending, builder);
    }

    // Users of one current list that are missing from the other one; "FANS" swaps the two lists
    private void appendFollowListQuery(String userId, int cursorId, int limit, boolean withFilter, String listType, boolean chooseFromSnapshot, boolean descending, StringBuilder builder) {
        String followsTable = "CUR_FOLLOWS_USER_LISTS";
        String followedBysTable = "CUR_FOLLOWED_BYS_USER_LISTS";
        // Any listType other than 'FANS', such as 'NOT_FOLLOWED_BY', keeps follows as A and gives
        // users followed who do not follow back. 'FANS' gives followers who are not followed.
        if (listType.equals("FANS")) {
            followsTable = "CUR_FOLLOWED_BYS_USER_LISTS";
            followedBysTable = "CUR_FOLLOWS_USER_LISTS";
        }

        String follows = tableName(followsTable, userId);
        String followBys = tableName(followedBysTable, userId);
        builder.append(" FROM ");
        builder.append(follows);
        builder.append(" A LEFT JOIN ");
        builder.append(followBys);
        builder.append(" B ON A.");
        builder.append("FK_USER_ID");
        builder.append("=B.");
        builder.append("FK_USER_ID");
        builder.append(" JOIN ");
        builder.append(tableName("ALL_USER_LISTS", userId));
        builder.append(" C ON A.");
        builder.append("FK_USER_ID");
        builder.append("=C.");
        builder.append("FK_USER_ID");
        // LEFT JOIN with IS NULL keeps A rows without a B match; the inner JOIN to C drops ids
        // missing from ALL_USER_LISTS_<id>.
        builder.append(" WHERE B.FK_USER_ID IS NULL ");
        final String ORDER = descending ? "DESC" : "ASC";
        if (withFilter)
            appendSearchCondition(builder, "C");
        builder.append(" ORDER BY A.ID ");
        builder.append(ORDER);
        builder.append(" LIMIT ");
        builder.append(limit);
        // Paging by OFFSET means rows added or removed between loads can shift across pages.
        builder.append(" OFFSET ");
        builder.append(cursorId);
    }

    /**
     * Same anti-join as appendFollowListQuery without the join to ALL_USER_LISTS_<id>, so ids
     * missing from that table still count here.
     */
    public synchronized int countUnmatched(String userId, String listType) {
        String followsTable = "CUR_FOLLOWS_USER_LISTS";
        String followedBysTable = "CUR_FOLLOWED_BYS_USER_LISTS";
        if (listType.equals("FANS")) {
            followsTable = "CUR_FOLLOWED_BYS_USER_LISTS";
            followedBysTable = "CUR_FOLLOWS_USER_LISTS";
        }

        final String follows = tableName(followsTable, userId);
        final String followBys = tableName(followedBysTable, userId);
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT COUNT(A.");
        builder.append("FK_USER_ID");
        builder.append(") AS CNT");
        builder.append(" FROM ");
        builder.append(follows);
        builder.append(" A LEFT JOIN ");
        builder.append(followBys);
        builder.append(" B ON A.");
        builder.append("FK_USER_ID");
        builder.append("=B.");
        builder.append("FK_USER_ID");
        builder.append(" WHERE B.FK_USER_ID IS NULL");

        int count = 0;
        if (readDatabase != null) {
            final Cursor cursor = readDatabase.rawQuery(builder.toString(), new String[]{});
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Returns the counts saved by saveListCounts; nothing is computed here. Not synchronized.
     */
    public BoxSize getListCounts(String userId) {
        BoxSize boxSize = new BoxSize();
        String[] columns = new String[]{"USER_ID", "MUTUAL", "FAN", "NOT_FLW"};
        if (readDatabase != null) {
            final Cursor cursor = readDatabase.query("USER_LISTS_COUNT", columns, "USER_ID=?",
                    new String[]{String.valueOf(userId)}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // With no row, the fields stay as new BoxSize() left them.
                boxSize.setMutualCount(cursor.getInt(cursor.getColumnIndex("MUTUAL")));
                boxSize.setFanCount(cursor.getInt(cursor.getColumnIndex("FAN")));
                boxSize.setNotFollowingBackCount(cursor.getInt(cursor.getColumnIndex("NOT_FLW")));
            }
            if (cursor != null)
                cursor.close();
        }
        return boxSize;
    }

    /**
     * Update first, insert when no row changed, so each account keeps one row. recordUnfollows and
     * recordFollows call it with counts computed just before.
     */
    public synchronized void saveListCounts(String userId, int mutual, int fan, int notFllw) {
        ContentValues values = new ContentValues();
        values.put("USER_ID", userId);
        values.put("MUTUAL", mutual);
        values.put("FAN", fan);
        values.put("NOT_FLW", notFllw);

        final int updated = writeDatabase.update("USER_LISTS_COUNT", values, "USER_ID=?", new String[]{String.valueOf(userId)});
        if (updated <= 0) {
            writeDatabase.insert("USER_LISTS_COUNT", null, values);
        }
    }

    /**
     * Deletes before inserting, so an id in both lists ends up present with a fresh timestamp. The
     * two steps share no transaction.
     */
    public synchronized void replaceHistory(String userId, List<String> added, List<String> removed, String listType) {
        deleteHistory(userId, removed, listType);
        insertHistory(userId, added, listType);
    }

    /**
     * Removes every entry for the account, id and type, whatever its STATUS.
     */
    private void deleteHistory(String userId, List<String> ids, String listType) {
        for (String id : ids) {
            writeDatabase.delete("USER_HISTORY", "USER_ID=? AND FK_USER_ID=? AND TYPE=?",
                    new String[]{String.valueOf(userId), String.valueOf(id), String.valueOf(listType)});
        }
    }

    /**
     * Each id gets STATUS 1 and the current time. insertOrThrow throws on a failed insert, and ids
     * inserted before it stay.
     */
    private void insertHistory(String userId, List<String> ids, String listType) {
        for (String id : ids) {
            ContentValues values = new ContentValues();
            values.put("USER_ID", userId);
            values.put("FK_USER_ID", id);
            values.put("STATUS", 1);
            values.put("TYPE", listType);
            values.put("CREATION_TIME", AppUtils.currentTimestamp());
            writeDatabase.insertOrThrow("USER_HISTORY", null, values);
        }
    }

    public synchronized void saveStats(String userId, String source) {
        saveFollowsStats(userId, source);
        saveFollowedByStats(userId, source);
    }

    /**
     * Status 1 snapshots ids in CUR but not IN, and status 0 ids in IN but not CUR; both go to
     * USER_HISTORY with source, and their counts go to TOTALS_DIF. Example: IN {a, b} and CUR {b,
     * c} record c with status 1 and a with status 0, one each.
     */
    public synchronized void saveFollowsStats(String userId, String source) {
        final int addedCount = saveListSnapshot(userId, "follows", 1, source);
        final int removedCount = saveListSnapshot(userId, "follows", 0, source);
        FollowChange followChange = new FollowChange(removedCount, addedCount, "follows");
        saveTotalsDif(userId, followChange);
    }

    /**
     * Same as saveFollowsStats for the followed-by lists.
     */
    public synchronized void saveFollowedByStats(String userId, String source) {
        int addedCount = saveListSnapshot(userId, "followed-by", 1, source);
        int removedCount = saveListSnapshot(userId, "followed-by", 0, source);
        FollowChange followChange = new FollowChange(removedCount, addedCount, "followed-by");
        saveTotalsDif(userId, followChange);
    }

    // Records the users found by getListIds in the history and returns how many there were
    private synchronized int saveListSnapshot(String userId, String type, int status, String source) {
        List<String> ids = getListIds(userId, type, status, true);
        insertSnapshot(userId, ids, type, status, source);
        return ids.size();
    }

    /**
     * One transaction for the whole id list, with the timestamp read per row. In the snapshot
     * methods status 1 marks a gained id and 0 a lost one.
     */
    public synchronized void insertSnapshot(String userId, List<String> ids, String listType, int status, String source) {
        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO ");
        builder.append("USER_HISTORY");
        builder.append(" (");
        builder.append("USER_ID");
        builder.append(",");
        builder.append("FK_USER_ID");
        builder.append(",");
        builder.append("STATUS");
        builder.append(",");
        builder.append("TYPE");
        builder.append(",");
        builder.append("CREATION_TIME");
        builder.append(",");
        builder.append("SOURCE");
        builder.append(") VALUES (?, ?, ?, ?, ?, ?)");
        SQLiteStatement statement;
        try {
            writeDatabase.beginTransaction();
            statement = writeDatabase.compileStatement(builder.toString());
            for (String id : ids) {
                statement.bindString(1, userId);
                statement.bindString(2, id);
                statement.bindLong(3, status);
                statement.bindString(4, listType);
                statement.bindString(5, AppUtils.currentTimestamp());
                statement.bindString(6, String.valueOf(source));
                statement.execute();
                statement.clearBindings();
            }
            statement.close();
            writeDatabase.setTransactionSuccessful();
        } finally {
            writeDatabase.endTransaction();
        }
    }

    /**
     * Not synchronized. Runs the anti-join from buildIdsQuery and returns ids in whatever order
     * SQLite yields, or an empty list when readDatabase is null.
     */
    public List<String> getListIds(String userId, String listType, int currentStatus, boolean order) {
        List<String> ids = new ArrayList<>();
        StringBuilder builder = buildIdsQuery(userId, listType, currentStatus, "", "", order);
        if (readDatabase != null) {
            final Cursor cursor = readDatabase.rawQuery(builder.toString(), new String[]{});
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getString(cursor.getColumnIndex("FK_USER_ID")));
            }
            if (cursor != null)
                cursor.close();
        }
        return ids;
    }

    public synchronized int countList(String userId, String listType, int currentStatus) {
        return countQuery(userId, listType, currentStatus, null, false);
    }

    public synchronized int countFilteredList(String userId, String listType, int currentStatus, String filter) {
        return countQuery(userId, listType, currentStatus, filter, false);
    }

    /**
     * Uses Integer.MAX_VALUE as both cursor and limit with includeCursor and descending true,
     * which gives 'A.ID <= 2147483647', so every matching entry is counted.
     */
    private synchronized int countQuery(String userId, String listType, int status, String filter, boolean distinct) {
        int count = 0;
        final boolean withFilter = isNotEmpty(filter);

        StringBuilder builder = new StringBuilder();
        final String sqlDistinct = distinct ? "DISTINCT " : "";
        builder.append("SELECT COUNT(");
        builder.append(sqlDistinct);
        builder.append("A.");
        builder.append("FK_USER_ID");
        builder.append(") AS CNT");
        appendHistoryJoin(userId, listType, status, Integer.MAX_VALUE, Integer.MAX_VALUE, withFilter, true, true, builder);
        if (readDatabase != null) {
            final String[] selectionArgs = buildHistoryArgs(userId, listType, withFilter, filter);
            final Cursor cursor = readDatabase.rawQuery(builder.toString(), selectionArgs);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    // Status 1: users in the current list but not in the previous one; otherwise the reverse
    private StringBuilder buildIdsQuery(String userId, String listType, int currentStatus, String distinct, String as, boolean order) {
        String firstList;
        String secondList;

        // Example: status 1 with 'follows' selects from CUR_FOLLOWS ... LEFT JOIN IN_FOLLOWS ...,
        // the ids followed now but not in the previous list.
        if (currentStatus == 1) {
            if (listType.equals("followed-by")) {
                firstList = "CUR_FOLLOWED_BYS_USER_LISTS";
                secondList = "IN_FOLLOWED_BYS_USER_LISTS";
            } else {
                firstList = "CUR_FOLLOWS_USER_LISTS";
                secondList = "IN_FOLLOWS_USER_LISTS";
            }
        } else {
            if (listType.equals("followed-by")) {
                firstList = "IN_FOLLOWED_BYS_USER_LISTS";
                secondList = "CUR_FOLLOWED_BYS_USER_LISTS";
            } else {
                firstList = "IN_FOLLOWS_USER_LISTS";
                secondList = "CUR_FOLLOWS_USER_LISTS";
            }
        }

        final String ID_COLUMN = "FK_USER_ID";
        String includeList = tableName(firstList, userId);
        String excludeList = tableName(secondList, userId);
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append(distinct);
        builder.append("A.");
        builder.append(ID_COLUMN);
        builder.append(as);
        builder.append(" FROM ");
        builder.append(includeList);
        builder.append(" A LEFT JOIN ");
        builder.append(excludeList);
        builder.append(" B ON A.");
        builder.append(ID_COLUMN);
        builder.append("=B.");
        builder.append(ID_COLUMN);
        builder.append(" WHERE B.FK_USER_ID IS NULL");
        return builder;
    }

    /**
     * Always newest first and deduplicated.
     */
    public List<User> getHistoryUsers(String userId, String listType, int status, int cursorId, int limit, String filter, boolean loadRelations) {
        return queryUsers(userId, listType, status, cursorId, limit, filter, loadRelations, true, true);
    }

    public List<User> getUsersDeduped(String userId, String listType, int status, int cursorId, int limit, String filter, boolean loadRelations, boolean descending) {
        return queryUsers(userId, listType, status, cursorId, limit, filter, loadRelations, true, descending);
    }

    /**
     * Same query without deduplication, so an id with several entries appears once per entry.
     */
    public List<User> getUsersAll(String userId, String listType, int status, int cursorId, int limit, String filter, boolean loadRelations, boolean descending) {
        return queryUsers(userId, listType, status, cursorId, limit, filter, loadRelations, false, descending);
    }

    /**
     * The welcome-message check runs only for followed-by entries with status 1, one more query
     * per row. Deduplication relies on User.equals through list.contains.
     */
    private List<User> queryUsers(String userId, String listType, int status, int cursorId, int limit, String filter, boolean loadRelations, boolean dedupe, boolean descending) {
        List<User> list = new ArrayList<>();
        final boolean withFilter = isNotEmpty(filter);

        StringBuilder builder = new StringBuilder();
        appendHistorySelect(userId, listType, status, cursorId, limit, withFilter, false, descending, builder);
        if (readDatabase != null) {
            final String[] selectionArgs = buildHistoryArgs(userId, listType, withFilter, filter);
            final Cursor cursor = readDatabase.rawQuery(builder.toString(), selectionArgs);
            while (cursor != null && cursor.moveToNext()) {
                User user = readUser(userId, cursor, loadRelations);
                if (listType.equals("followed-by") && status == 1) {
                    user.setWelcomeMessageSent(hasSendMessage(userId, user.getPk()));
                }
                // The duplicate check comes after the relation queries, so a skipped duplicate
                // still costs its lookups.
                if (dedupe && list.contains(user)) continue;

                list.add(user);
            }
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * CREATION_TIME comes from A, the history entry, so readUser gives the time the entry was
     * recorded, not the time the user was first stored.
     */
    private void appendHistorySelect(String userId, String listType, int status, int cursorId, int limit, boolean withFilter, boolean includeCursor, boolean descending, StringBuilder builder) {
        builder.append("SELECT A.");
        builder.append("ID");
        builder.append(",A.");
        builder.append("CREATION_TIME");
        builder.append(",A.");
        builder.append("SOURCE");
        builder.append(",A.");
        builder.append("FK_USER_ID");
        builder.append(",A.");
        builder.append("CREATION_TIME");
        builder.append(",B.");
        builder.append("USERNAME");
        builder.append(",B.");
        builder.append("FULL_NAME");
        builder.append(",B.");
        builder.append("PROFILE_URL");
        appendHistoryJoin(userId, listType, status, cursorId, limit, withFilter, includeCursor, descending, builder);
    }

    // History entries of one type and status, paged by A.ID; blacklisted users are left out unless listed themselves
    private void appendHistoryJoin(String userId, String listType, int status, int cursorId, int limit, boolean withFilter, boolean includeCursor, boolean descending, StringBuilder builder) {
        builder.append(" FROM ");
        builder.append("USER_HISTORY");
        builder.append(" A, ");
        builder.append(tableName("ALL_USER_LISTS", userId));
        builder.append(" B WHERE A.");
        builder.append("FK_USER_ID");
        builder.append("=B.");
        builder.append("FK_USER_ID");
        builder.append(" AND A.");
        builder.append("USER_ID");
        builder.append("=?");
        builder.append(" AND A.");
        builder.append("TYPE");
        builder.append("=?");
        builder.append(" AND A.");
        builder.append("STATUS");
        builder.append("=");
        builder.append(status);
        // descending sets both order and comparison, and includeCursor adds '='. Example:
        // descending, cursor 500, includeCursor false, limit 20 returns up to 20 entries with ID
        // below 500, newest first.
        final String ORDER = descending ? "DESC" : "ASC";
        final String DIR = descending ? "<" : ">";
        builder.append(" AND A.ID ");
        builder.append(DIR);
        if (includeCursor)
            builder.append("=");
        builder.append(" ");
        builder.append(cursorId);

        if (withFilter)
            appendSearchCondition(builder, "B");

        // This subquery adds a third USER_ID placeholder after the LIKE pair; buildHistoryArgs
        // adds its value in the same position.
        if (excludesBlackList(listType)) {
            builder.append(" AND A.");
            builder.append("FK_USER_ID");
            builder.append(" NOT IN(SELECT ");
            builder.append("FK_USER_ID");
            builder.append(" FROM ");
            builder.append("USER_HISTORY");
            builder.append(" WHERE ");
            builder.append("USER_ID");
            builder.append("=?");
            builder.append(" AND ");
            builder.append("TYPE");
            builder.append("='");
            builder.append("black");
            builder.append("' AND ");
            builder.append("STATUS");
            builder.append("=");
            builder.append(1);
            builder.append(")");
        }

        builder.append(" ORDER BY A.ID ");
        builder.append(ORDER);
        builder.append(" LIMIT ");
        builder.append(limit);
    }

    /**
     * The black list itself and the two lists named on the next line show blacklisted users; every
     * other list hides them.
     */
    private static boolean excludesBlackList(String listType) {
        return !(listType.equals("black") || listType.equals("waiting-to-be-unfollowed") ||
                listType.equals("unanswereds"));
    }

    // Arguments in the order of the placeholders written by appendHistoryJoin
    private String[] buildHistoryArgs(String userId, String listType, boolean withFilter, String filter) {
        // Order: account id, list type, the two LIKE terms when filtering, then the account id
        // again for the black-list subquery. Example: filter 'ann' on 'follows' gives [id,
        // 'follows', '%ann%', '%ann%', id].
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(userId));
        args.add(listType);
        final String[] likeArgs = buildLikeArgs(withFilter, filter);
        if (likeArgs != null) {
            for (String arg : likeArgs) {
                args.add(arg);
            }
        }
        if (excludesBlackList(listType)) {
            args.add(String.valueOf(userId));
        }
        return args.toArray(new String[0]);
    }

    private static String tableName(String prefix, String userId) {
        // Double quotes make the whole name one SQL identifier, and doubled inner quotes keep it
        // one. Prefix ALL_USER_LISTS with userId a"b gives "ALL_USER_LISTS_a""b". A placeholder
        // cannot be used here, since SQL binds only values, not table names.
        return "\"" + (prefix + "_" + userId).replace("\"", "\"\"") + "\"";
    }

    /**
     * Reads the first page, starting at Integer.MAX_VALUE when descending and 0 otherwise with the
     * cursor included, and returns the ID of its last row. Example: descending, limit 20 gives the
     * ID of the 20th newest entry. Returns Integer.MAX_VALUE when there are no rows. Not
     * synchronized.
     */
    public int getLastId(String userId, String listType, int status, int limit, boolean descending, String filter) {
        int count = Integer.MAX_VALUE;
        final boolean withFilter = isNotEmpty(filter);
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT A.");
        builder.append("ID");
        builder.append(",A.");
        builder.append("FK_USER_ID");
        appendHistoryJoin(userId, listType, status, descending ? Integer.MAX_VALUE : 0, limit, withFilter, true, descending, builder);
        if (readDatabase != null) {
            final String[] selectionArgs = buildHistoryArgs(userId, listType, withFilter, filter);
            final Cursor cursor = readDatabase.rawQuery(builder.toString(), selectionArgs);
            if (cursor != null && cursor.moveToLast()) {
                count = cursor.getInt(cursor.getColumnIndex("ID"));
            }
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Same idea for a current follow list: first page from ID 0 with '>=', returning the last
     * row's ID, or 0 when empty.
     */
    public synchronized int getLastIdBefore(String userId, String listType, int limit, String filter) {
        int count = 0;
        final boolean withFilter = isNotEmpty(filter);

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT A.");
        builder.append("ID");
        builder.append(",A.");
        builder.append("FK_USER_ID");
        buildFollowQuery(userId, listType, 0, limit, withFilter, true, builder);
        if (readDatabase != null) {
            final String[] selectionArgs = buildLikeArgs(withFilter, filter);
            final Cursor cursor = readDatabase.rawQuery(builder.toString(), selectionArgs);
            if (cursor != null && cursor.moveToLast()) {
                count = cursor.getInt(cursor.getColumnIndex("ID"));
            }
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Mutual-list version: starts at 0 when ascending and Integer.MAX_VALUE otherwise, includes
     * the cursor row, and returns the last ID of the first page or 0.
     */
    public synchronized int getLastIdInList(String userId, int limit, boolean ascending, String filter) {
        int count = 0;
        final boolean withFilter = isNotEmpty(filter);

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT A.");
        builder.append("ID");
        builder.append(",A.");
        builder.append("FK_USER_ID");
        appendMutualQuery(userId, ascending ? 0 : Integer.MAX_VALUE, limit, withFilter, true, ascending, builder);
        if (readDatabase != null) {
            final String[] selectionArgs = buildLikeArgs(withFilter, filter);
            final Cursor cursor = readDatabase.rawQuery(builder.toString(), selectionArgs);
            if (cursor != null && cursor.moveToLast()) {
                count = cursor.getInt(cursor.getColumnIndex("ID"));
            }
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    public synchronized int findLastUserId(String userId, int limit, boolean onlyMutuals,
                                           boolean isCurrent, boolean ascending,
                                           int filterType, int interactionType, String filter) {

        int returnValue = 0;
        boolean hasFilter = isNotEmpty(filter);

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT A.");
        sb.append("ID");
        sb.append(",A.");
        sb.append("FK_USER_ID");

        // Only the first page is read, starting at offset 0, with limit as the row limit. The ID of
        // its last row is returned; for example, limit 20 gives the ID of the 20th row, or of the
        // last row if fewer exist. The result is 0 when there are no rows or no read database.
        appendUserListQuery(userId, 0, limit, hasFilter, onlyMutuals, isCurrent, ascending, filterType, interactionType,sb);

        if (readDatabase != null) {
            Cursor cursor = readDatabase.rawQuery(sb.toString(), buildLikeArgs(hasFilter, filter));
            if (cursor != null && cursor.moveToLast()) {
                returnValue = cursor.getInt(cursor.getColumnIndex("ID"));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return returnValue;
    }

    /**
     * Counts the statistics-based list with offset 0 and limit Integer.MAX_VALUE; ascending only
     * affects ORDER BY, not the count.
     */
    public synchronized int countUsers(String userId, String filter, boolean onlyMutuals, boolean isCurrent,
                                       boolean ascending, int filterType, int interactionType) {
        int total = 0;
        boolean hasFilter = isNotEmpty(filter);
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(A.");
        sb.append("ID");
        sb.append(") AS CNT ");

        appendUserListQuery(userId, 0, Integer.MAX_VALUE, hasFilter, onlyMutuals, isCurrent, ascending, filterType, interactionType,sb);

        if (readDatabase != null) {
            Cursor cursor = readDatabase.rawQuery(sb.toString(), buildLikeArgs(hasFilter, filter));
            if (cursor != null && cursor.moveToFirst()) {
                total = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return total;
    }

    /**
     * Two shapes. interactionType 3 lists current followers with no nonzero interaction in
     * CUR_USER_STATISTICS, paged by A.ID > lastUserId. Other types list statistics rows with
     * nonzero likes plus comments (0), likes (1) or comments (2) in the filterType columns,
     * ordered by that value then A.ID and paged by OFFSET. isCurrent picks CUR or TMP only in the
     * second shape, and any other interactionType adds no interaction test and orders by the sum.
     */
    private void appendUserListQuery(String userId, int lastUserId, int limit, boolean hasFilter, boolean onlyMutuals,
                                     boolean isCurrent, boolean ascending, int filterType, int interactionType, StringBuilder sb) {

        String tableName = isCurrent ? "CUR_USER_STATISTICS" : "TMP_USER_STATISTICS";
        String columnName1 = getLikesCountColumn(filterType);
        String columnName2 = getCommentsCountColumn(filterType);

        // Table names carry the account ID as a suffix, so userId is concatenated into the SQL; table
        // names cannot be bound as ? parameters.
        if (interactionType == 3) {
            // Followers that have no interaction recorded in the current statistics
            sb.append(" FROM ");
            sb.append("CUR_FOLLOWED_BYS_USER_LISTS" + "_" + userId + " A JOIN ");
            sb.append("ALL_USER_LISTS" + "_" + userId + " B ON A." + "FK_USER_ID" + "=B." + "FK_USER_ID" + " LEFT JOIN ");
            sb.append("CUR_USER_STATISTICS" + "_");
            sb.append(userId);
            sb.append(" C ON B.");
            sb.append("FK_USER_ID");
            sb.append("=C.");
            sb.append("USERNAME");
            // The interaction test sits in the ON clause, so a follower whose statistics row has
            // zero likes and comments finds no C row and is kept as one without interaction.
            sb.append(" AND (C." + columnName1 + "+C." + columnName2 + ")<>0");
            sb.append(" WHERE C.");
            sb.append("USERNAME");
            sb.append(" IS NULL");

            // With onlyMutuals, only followers who also appear in the follows list remain.
            if (onlyMutuals) {
                sb.append(" AND A.");
                sb.append("FK_USER_ID");
                sb.append(" IN (SELECT ");
                sb.append("FK_USER_ID");
                sb.append(" FROM ");
                sb.append("CUR_FOLLOWS_USER_LISTS" + "_");
                sb.append(userId);
                sb.append(")");
            }
            // Here lastUserId is an ID cursor, while the other shape uses it as an OFFSET.
            sb.append(" AND A.ID >");
            sb.append(" ");
            sb.append(lastUserId);

            if (hasFilter) {
                appendSearchCondition(sb, "B");
            }

            sb.append(" ORDER BY A.ID LIMIT ");
            sb.append(limit);
        } else {
            StringBuilder variableSql = new StringBuilder();
            // Example: interactionType 1 with filterType 1 adds ' AND LIKES_COUNT_1_WEEK<>0'.
            if (interactionType == 1) {
                variableSql.append(" AND ");
                variableSql.append(columnName1);
                variableSql.append("<>0");
            } else if (interactionType == 2) {
                variableSql.append(" AND ");
                variableSql.append(columnName2);
                variableSql.append("<>0");
            } else if (interactionType == 0) {
                variableSql.append(" AND (");
                variableSql.append(columnName2);
                variableSql.append(" + ");
                variableSql.append(columnName1);
                variableSql.append(") <> 0");
            }

            sb.append(" FROM ");
            sb.append(tableName + "_" + userId);
            sb.append(" A, ");
            sb.append("ALL_USER_LISTS" + "_" + userId);
            sb.append(" B WHERE A.");
            sb.append("USERNAME");
            sb.append("=B.");
            sb.append("FK_USER_ID");
            sb.append(variableSql);

            // With onlyMutuals, a user must appear in both the follows and the followed-by lists.
            if (onlyMutuals) {
                sb.append(" AND A.");
                sb.append("USERNAME");
                sb.append(" IN (SELECT ");
                sb.append("FK_USER_ID");
                sb.append(" FROM ");
                sb.append("CUR_FOLLOWS_USER_LISTS" + "_");
                sb.append(userId);
                sb.append(")");

                sb.append(" AND A.");
                sb.append("USERNAME");
                sb.append(" IN (SELECT ");
                sb.append("FK_USER_ID");
                sb.append(" FROM ");
                sb.append("CUR_FOLLOWED_BYS_USER_LISTS" + "_");
                sb.append(userId);
                sb.append(")");
            }

            if (hasFilter) {
                appendSearchCondition(sb, "B");
            }

            sb.append(" ORDER BY ");
            String direction = ascending ? "ASC" : "DESC";

            String orderClause = null;
            if (interactionType == 1) {
                orderClause = columnName1;
            } else if (interactionType == 2) {
                orderClause = columnName2;
            } else {
                orderClause = "(" + columnName1 + "+" + columnName2 + ")";
            }

            sb.append(orderClause);
            sb.append(" ");
            sb.append(direction);
            sb.append(" ,");
            // A.ID ASC orders rows with equal values, so such rows keep one order across OFFSET
            // pages.
            sb.append("A.ID ASC");
            sb.append(" LIMIT ");
            sb.append(limit);
            sb.append(" OFFSET ");
            sb.append(lastUserId);
        }
    }

    /**
     * Adds a name entry for each user in the page type selects, minus those appendFilteredSelect
     * excludes. buildArgsByType must see the same type and filter, so its arguments match the
     * placeholders appendQueryByType wrote.
     */
    public synchronized void insertUserHistory(String userId, String name, int type, int offset, int limit,
                                               boolean onlyMutuals, boolean descending, boolean isCurrent,
                                               int filterType, int interactionType, String filter) {

        boolean hasFilter = isNotEmpty(filter);
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append("USER_HISTORY");
        sb.append(" (");
        sb.append("USER_ID");
        sb.append(",");
        sb.append("FK_USER_ID");
        sb.append(",");
        sb.append("STATUS");
        sb.append(",");
        sb.append("TYPE");
        sb.append(",");
        sb.append("CREATION_TIME");
        sb.append(" ) ");
        // USER_ID gets userId, FK_USER_ID gets the selected user, STATUS gets 1, TYPE gets the list
        // name and CREATION_TIME gets the current time. Only the filter is bound as an argument;
        // the other values are written in as quoted literals. DISTINCT keeps one history row per
        // user.
        sb.append("SELECT DISTINCT '");
        sb.append(userId);
        sb.append("', SLCT.");
        sb.append("FK_USER_ID");
        sb.append(",");
        sb.append(1);
        sb.append(",'");
        sb.append(name);
        sb.append("', '");
        sb.append(AppUtils.currentTimestamp());
        sb.append("' ");

        appendFilteredSelect(userId, name, type, offset, limit, hasFilter, onlyMutuals, descending, isCurrent, filterType, interactionType, sb);

        String[] whereArgs = buildArgsByType(userId, type, hasFilter, filter);
        writeDatabase.execSQL(sb.toString(), whereArgs);
    }

    /**
     * Counts what insertUserHistory would insert for the same arguments, built from the same
     * appendFilteredSelect.
     */
    public synchronized int countDistinctUsers(String userId, String name, int type, int offset,
                                               int limit, boolean onlyMutuals, boolean descending,
                                               boolean isCurrent, int filterType, int interactionType, String filter) {
        boolean hasFilter = isNotEmpty(filter);
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(DISTINCT SLCT.");
        sb.append("FK_USER_ID");
        sb.append(") AS CNT ");

        appendFilteredSelect(userId, name, type, offset, limit, hasFilter, onlyMutuals, descending,
                isCurrent, filterType, interactionType, sb);

        int count = 0;
        if (readDatabase != null) {
            Cursor cursor = readDatabase.rawQuery(sb.toString(), buildArgsByType(userId, type, hasFilter, filter));
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * For names other than white-list, waiting-to-be-blocked, waiting-to-be-unblocked and black,
     * only users in the current follows list qualify, through the join with D. Every name excludes
     * white-listed users ('black' excludes blacklisted ones instead), and every name except
     * white-list also excludes users already in it. Example: 'waiting-to-be-unfollowed' keeps
     * followed users that are neither white-listed nor already queued.
     */
    private void appendFilteredSelect(String userId, String name, int type, int offset, int limit,
                                      boolean hasFilter, boolean onlyMutuals, boolean descending,
                                      boolean isCurrent, int filterType, int interactionType, StringBuilder sb) {
        sb.append(" FROM (");
        appendQueryByType(sb, userId, type, offset, limit, hasFilter, onlyMutuals, descending, isCurrent, filterType, interactionType);
        sb.append(" ) AS SLCT ");
        if (!(name.equals("white-list") || name.equals("waiting-to-be-blocked") || name.equals("waiting-to-be-unblocked") || name.equals("black"))) {
            sb.append(",");
            sb.append("CUR_FOLLOWS_USER_LISTS" + "_" + userId);
            sb.append(" D ");
        }
        sb.append(" WHERE ");
        if (!(name.equals("white-list") || name.equals("waiting-to-be-blocked") || name.equals("waiting-to-be-unblocked") || name.equals("black"))) {
            sb.append("SLCT.");
            sb.append("FK_USER_ID");
            sb.append("=");
            sb.append("D.");
            sb.append("FK_USER_ID");
            sb.append(" AND ");
        }
        sb.append(" SLCT.");
        sb.append("FK_USER_ID");
        appendNotInHistory(sb, userId, name.equals("black") ? "black" : "white-list");
        if (!name.equals("white-list")) {
            sb.append(" AND SLCT.");
            sb.append("FK_USER_ID");
            appendNotInHistory(sb, userId, name);
        }
    }

    /**
     * Writes a NOT IN subquery over active (STATUS 1) entries of type; the caller writes the
     * column it applies to just before.
     */
    private void appendNotInHistory(StringBuilder sb, String userId, String type) {
        sb.append(" NOT IN (SELECT ");
        sb.append("FK_USER_ID");
        sb.append(" FROM ");
        sb.append("USER_HISTORY");
        sb.append(" WHERE ");
        sb.append("USER_ID");
        sb.append("='");
        sb.append(userId);
        sb.append("' AND ");
        sb.append("TYPE");
        sb.append("='");
        sb.append(type);
        sb.append("' AND ");
        sb.append("STATUS");
        sb.append("=");
        sb.append(1);
        sb.append(") ");
    }

    /**
     * Dispatch by list type: 6 mutuals, 5 fans, 4 not following back, 8 statistics list, 14 and 15
     * the whole follows or followers list, 18 activity list, 16 the waiting-to-be-followed queue,
     * anything else a history list. Each branch selects DISTINCT A.FK_USER_ID, so the result works
     * as a subquery.
     */
    private void appendQueryByType(StringBuilder sb, String userId, int type, int offset, int limit,
                                   boolean hasFilter, boolean onlyMutuals, boolean descending, boolean isCurrent, int filterType, int interactionType) {
        if (type == 6) {
            appendMutualSelect(sb, userId, offset, limit, hasFilter, descending);
        } else if (type == 5 || type == 4) {
            appendFansSelect(sb, userId, type, offset, limit, hasFilter, descending);
        } else if (type == 8) {
            // The statistics builder takes an ascending flag, so descending is inverted;
            // appendBulkSourceByType does the same for type 8.
            appendSelectDistinct(sb, userId, offset, limit, hasFilter, onlyMutuals, isCurrent, !descending, filterType, interactionType);
        } else if (type == 14) {
            appendNamedSelect(sb, userId, "follows", offset, limit, hasFilter);
        } else if (type == 18) {
            appendActivitySelect(sb, userId, offset, limit, descending, onlyMutuals, filterType, hasFilter);
        } else if (type == 15) {
            appendNamedSelect(sb, userId, "followed-by", offset, limit, hasFilter);
        } else if (type == 16) {
            appendDistinctUsers(sb, userId, offset, limit, hasFilter, descending);
        } else {
            appendRelationSelect(sb, userId, type, offset, limit, hasFilter, descending);
        }
    }

    /**
     * Types 2 and 3 read STATUS 0 entries, the lost follows and followers; every other history
     * type reads STATUS 1. offset is an ID cursor here, and includeCursor true makes the range
     * start at that ID.
     */
    private void appendRelationSelect(StringBuilder builder, String userId, int type, int offset, int limit, boolean hasFilter, boolean descending) {
        String listType = historyListName(type);
        boolean existFilter = type != 2 && type != 3;

        builder.append("SELECT DISTINCT A.");
        builder.append("FK_USER_ID");

        appendHistoryJoin(userId, listType, existFilter ? 1 : 0, offset, limit, hasFilter, true, descending, builder);
    }

    /**
     * The history list that a list type reads, or null for the types that appendQueryByType and
     * appendBulkSourceByType build from other tables.
     */
    public static String historyListName(int type) {
        if (type == 4 || type == 5 || type == 6 || type == 8 || type == 14 || type == 15 || type == 16 || type == 18) {
            return null;
        }
        String tableName = "";
        if (type == 0) {
            tableName = "follows";
        } else if (type == 1) {
            tableName = "followed-by";
        } else if (type == 2) {
            tableName = "follows";
        } else if (type == 3) {
            tableName = "followed-by";
        } else if (type == 7) {
            tableName = "block";
        } else if (type == 10) {
            tableName = "you-blocked";
        } else if (type == 11) {
            tableName = "white-list";
        } else if (type == 12) {
            tableName = "auto-unfollowed";
        } else if (type == 17) {
            tableName = "to-be-liked";
        } else if (type == 19) {
            tableName = "waiting-to-be-blocked";
        } else if (type == 20) {
            tableName = "waiting-to-be-unblocked";
        } else if (type == 21) {
            tableName = "unanswereds";
        } else if (type == 22) {
            tableName = "rejecteds";
        } else if (type == 23) {
            tableName = "black";
        } else {
            // Any number not listed, such as 9 or 13, falls through to 'waiting-to-be-unfollowed'.
            tableName = "waiting-to-be-unfollowed";
        }
        return tableName;
    }

    // Arguments in the order of the placeholders of appendQueryByType and appendBulkSourceByType:
    // a history list binds those of appendHistoryJoin, every other type only the search terms
    private String[] buildArgsByType(String userId, int type, boolean hasFilter, String filter) {
        String listName = historyListName(type);
        return listName == null ? buildLikeArgs(hasFilter, filter) : buildHistoryArgs(userId, listName, hasFilter, filter);
    }

    private void appendSelectDistinct(StringBuilder builder, String userId, int offset, int limit, boolean hasFilter, boolean onlyMutuals, boolean isCurrent, boolean ascending, int filterType, int interactionType) {
        builder.append("SELECT DISTINCT A.");
        builder.append("FK_USER_ID");

        appendUserListQuery(userId, offset, limit, hasFilter, onlyMutuals, isCurrent, ascending, filterType, interactionType,builder);
    }

    /**
     * Type 5 gives FANS and type 4 NOT_FOLLOWED_BY; offset is used as a row OFFSET by
     * appendFollowListQuery.
     */
    private void appendFansSelect(StringBuilder builder, String userId, int type, int offset, int limit, boolean hasFilter, boolean descending) {
        String listType = type == 5 ? "FANS" : "NOT_FOLLOWED_BY";

        builder.append("SELECT DISTINCT A.");
        builder.append("FK_USER_ID");

        appendFollowListQuery(userId, offset, limit, hasFilter, listType, true, descending, builder);
    }

    /**
     * includeCursor true, so the row whose ID equals offset is part of the range.
     */
    private synchronized void appendMutualSelect(StringBuilder builder, String userId, int offset, int limit, boolean hasFilter, boolean descending) {

        builder.append("SELECT DISTINCT A.");
        builder.append("FK_USER_ID");

        appendMutualQuery(userId, offset, limit, hasFilter, true, descending, builder);
    }

    /**
     * filterType is passed as buildActivityQuery's categoryIndex.
     */
    private synchronized void appendActivitySelect(StringBuilder sb, String userId, int offset, int limit, boolean descending, boolean onlyMutuals, int filterType, boolean hasFilter) {
        sb.append("SELECT DISTINCT A.");
        sb.append("FK_USER_ID");
        buildActivityQuery(userId, offset, limit, hasFilter, descending, onlyMutuals, filterType, sb);
    }

    /**
     * count true makes the comparison A.ID >= offset.
     */
    private synchronized void appendNamedSelect(StringBuilder builder, String userId, String name, int offset, int limit, boolean hasFilter) {
        builder.append("SELECT DISTINCT A.");
        builder.append("FK_USER_ID");

        buildFollowQuery(userId, name, offset, limit, hasFilter, true, builder);
    }

    /**
     * Deletes the account's active name entries whose users fall in the page type selects. The
     * USER_ID placeholder of appendHistoryFilter comes before those of the subquery, hence
     * buildHistoryFilterArgs.
     */
    public synchronized void deleteUserHistory(String userId, String listName, int type, int offset, int limit,
                                               boolean onlyMutuals, boolean descending, boolean isCurrent,
                                               int filterType, int interactionType, String filter) {
        boolean hasFilter = isNotEmpty(filter);
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE ");

        appendHistoryFilter(userId, listName, type, offset, limit, hasFilter, onlyMutuals, descending, isCurrent, filterType, interactionType, sb);

        writeDatabase.execSQL(sb.toString(), buildHistoryFilterArgs(userId, type, hasFilter, filter));
    }

    // The USER_ID placeholder of appendHistoryFilter comes first, then those of its selection
    private String[] buildHistoryFilterArgs(String userId, int type, boolean hasFilter, String filter) {
        List<String> args = new ArrayList<>(Arrays.asList(buildArgsByType(userId, type, hasFilter, filter)));
        // Example: type 6 with filter 'x' gives [userId, '%x%', '%x%'].
        args.add(0, userId);
        return args.toArray(new String[0]);
    }

    private void appendHistoryFilter(String userId, String name, int type, int offset, int limit,
                                     boolean hasFilter, boolean onlyMutuals, boolean descending,
                                     boolean isCurrent, int filterType, int interactionType,
                                     StringBuilder builder) {
        builder.append(" FROM ");
        builder.append("USER_HISTORY");
        builder.append(" WHERE ");
        builder.append("USER_ID=? AND ");
        builder.append("STATUS");
        builder.append("=");
        builder.append(1);
        builder.append(" AND ");
        builder.append("TYPE");
        builder.append("='");
        // Rows must be the account's, be active, have the list name as TYPE, and belong to the
        // selection built for type.
        builder.append(name);
        builder.append("' AND ");
        builder.append("FK_USER_ID");
        builder.append(" IN (");
        appendQueryByType(builder, userId, type, offset, limit, hasFilter, onlyMutuals, descending, isCurrent, filterType, interactionType);
        builder.append(")");
    }

    /**
     * Keeps the users of the type's page that are already queued in BULK_OPERATIONS_LIST under
     * name.
     */
    private void appendBulkFilter(String userId, String name, int type, int offset, int limit,
                                  boolean hasFilter, boolean onlyMutuals, boolean descending,
                                  boolean isCurrent, int filterType, int interactionType,
                                  StringBuilder builder) {
        builder.append(" FROM (");
        appendQueryByType(builder, userId, type, offset, limit, hasFilter, onlyMutuals, descending, isCurrent, filterType, interactionType);
        builder.append(") BLK WHERE BLK.");
        builder.append("FK_USER_ID");
        builder.append(" IN (SELECT ");
        builder.append("FK_USER_ID");
        builder.append(" FROM ");
        builder.append("BULK_OPERATIONS_LIST");
        builder.append(" WHERE ");
        builder.append("USER_ID");
        builder.append("='");
        builder.append(userId);
        builder.append("' AND ");
        builder.append("TYPE");
        builder.append("='");
        builder.append(name);
        builder.append("')");
    }

    /**
     * Counts what deleteUserHistory would remove for the same arguments.
     */
    public synchronized int countFilteredUsers(String userId, String name, int type, int offset,
                                               int limit, boolean onlyMutuals, boolean descending,
                                               boolean isCurrent, int filterType, int interactionType, String filter) {
        boolean hasFilter = isNotEmpty(filter);
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(DISTINCT ");
        sb.append("FK_USER_ID");
        sb.append(") AS CNT ");

        appendHistoryFilter(userId, name, type, offset, limit, hasFilter, onlyMutuals, descending, isCurrent, filterType, interactionType, sb);

        int total = 0;
        if (readDatabase != null) {
            Cursor cursor = readDatabase.rawQuery(sb.toString(), buildHistoryFilterArgs(userId, type, hasFilter, filter));
            if (cursor != null && cursor.moveToFirst()) {
                total = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return total;
    }

    // One LIKE argument for the username and one for the full name
    private String[] buildLikeArgs(boolean hasFilter, String filter) {
        String[] args = new String[0];
        if (hasFilter) {
            // Both terms wrap the filter in %, so 'an' matches 'ann' and 'Daniel'. SQLite LIKE
            // ignores case only for ASCII letters, and a % or _ typed in the filter acts as a
            // wildcard.
            args = new String[]{"%" + filter + "%", "%" + filter + "%"};
        }
        return args;
    }

    /**
     * Adds two placeholders, so every caller must bind the buildLikeArgs pair at this position in
     * its argument array.
     */
    private void appendSearchCondition(StringBuilder builder, String tableAlias) {
        builder.append(" AND (");
        builder.append(tableAlias);
        builder.append(".");
        builder.append("USERNAME");
        builder.append(" LIKE ? OR ");
        builder.append(tableAlias);
        builder.append(".");
        builder.append("FULL_NAME");
        builder.append(" LIKE ?)");
    }

    /**
     * An active 'block' entry wins; otherwise membership in the current followers list decides.
     * When blocked, the list query is skipped.
     */
    private void updateIncomingRelation(String userId, User user) {
        User.RelationStatus status = hasHistoryEntry(userId, user.getPk(), "block") ? User.RelationStatus.BLOCKED
                : (hasRelation(userId, user.getPk(), "followed-by") ? User.RelationStatus.FOlLOWED_BY : User.RelationStatus.NOT_FOlLOWED_BY);
        user.setIncomingRelation(status);
    }

    /**
     * An active 'you-blocked' entry wins; otherwise membership in the current follows list
     * decides.
     */
    private void updateOutgoingRelation(String userId, User user) {
        User.RelationStatus status = hasHistoryEntry(userId, user.getPk(), "you-blocked") ? User.RelationStatus.YOU_BLOCKED
                : (hasRelation(userId, user.getPk(), "follows") ? User.RelationStatus.FOLLOWS : User.RelationStatus.NOT_FOLLOWS);
        user.setOutgoingRelation(status);
    }

    /**
     * Counts matching rows in the current list for the direction; any listName other than
     * 'followed-by' checks follows. Returns false when readDatabase is null. Not synchronized.
     */
    public boolean hasRelation(String userId, String foreignId, String listName) {
        String tableName = listName.equals("followed-by") ? "CUR_FOLLOWED_BYS_USER_LISTS" : "CUR_FOLLOWS_USER_LISTS";
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(ID) AS CNT FROM ").append(tableName + "_" + userId).append(" WHERE ").append("FK_USER_ID").append("=?");
        if (readDatabase != null) {
            Cursor c = readDatabase.rawQuery(sql.toString(), new String[]{foreignId});
            boolean hasRecord = false;
            if (c != null && c.moveToFirst()) {
                hasRecord = c.getInt(c.getColumnIndex("CNT")) == 0 ? false : true;
            }
            if (c != null) {
                c.close();
            }
            return hasRecord;
        }
        return false;
    }

    /**
     * Only STATUS 1 entries count. The arguments follow the placeholder order: foreign id,
     * account, list name, '1'.
     */
    public boolean hasHistoryEntry(String userId, String foreignId, String listName) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(ID) AS CNT FROM ");
        sql.append("USER_HISTORY");
        sql.append(" WHERE ");
        sql.append("FK_USER_ID");
        sql.append("=? AND ");
        sql.append("USER_ID");
        sql.append("=? AND ");
        sql.append("TYPE");
        sql.append("=? AND ");
        sql.append("STATUS");
        sql.append("=?");
        if (readDatabase != null) {
            Cursor c = readDatabase.rawQuery(sql.toString(), new String[]{foreignId, userId, listName, "1"});
            boolean hasRecord = false;
            if (c != null && c.moveToFirst()) {
                hasRecord = c.getInt(c.getColumnIndex("CNT")) == 0 ? false : true;
            }
            if (c != null) {
                c.close();
            }
            return hasRecord;
        }
        return false;
    }

    public synchronized NumberRange getMediaStatistics(String userId)
    {
        NumberRange numberRange = new NumberRange();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT SUM(");
        sb.append("LIKES_COUNT");
        sb.append(") AS SUM_LIKES, SUM(");
        sb.append("COMMENTS_COUNT");
        sb.append(") AS SUM_COMMENTS FROM ");
        sb.append("CUR_MEDIA_LISTS" + "_");
        sb.append(userId);

        if (readDatabase != null) {
            Cursor cursor = readDatabase.rawQuery(sb.toString(), null);
            if (cursor != null && cursor.moveToFirst()) {
                int sumLikes = cursor.getInt(cursor.getColumnIndex("SUM_LIKES"));
                int sumComments = cursor.getInt(cursor.getColumnIndex("SUM_COMMENTS"));
                // In SQL, SUM yields NULL when the media table has no rows.
                numberRange.setTotalLikes(sumLikes);
                numberRange.setTotalComments(sumComments);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return numberRange;
    }

	/**
	 * Bulk-inserts media rows into TEMP_MEDIA_LISTS_<userId>, which must already exist. An empty
	 * list commits a transaction with no rows.
	 */
	public synchronized void insertTempMediaList(List<MediaItem> items, String userId) {
		String tempTableName = "TEMP_MEDIA_LISTS" + "_" + userId;

		StringBuilder queryText = new StringBuilder().append("INSERT INTO ").append(tempTableName).append(" (").append("MEDIA_ID").append(",")
				.append("LIKES_COUNT").append(",").append("COMMENTS_COUNT").append(",").append("TYPE").append(",").append("STANDARD_RESOLUTION").append(",")
				.append("SHORTCODE").append(",").append("TAKEN_AT_TIMESTAMP").append(",").append("LOW_RESOLUTION").append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
		try {
			writeDatabase.beginTransaction();
			SQLiteStatement stmt = writeDatabase.compileStatement(queryText.toString());
			for (MediaItem item : items) {
				stmt.bindString(1, item.getMediaId());
				stmt.bindLong(2, item.getLikesCount());
				stmt.bindLong(3, item.getCommentsCount());
				stmt.bindLong(4, item.getType());
				stmt.bindString(5, item.getStandardResolution());
				stmt.bindString(6, item.getShortcode());
				// Stored as AppUtils.formatDate text and read back with AppUtils.parseDate in
				// readMedia.
				stmt.bindString(7, AppUtils.formatDate(item.getTakenAt()));
				stmt.bindString(8, item.getLowResolution());
				stmt.execute();
				stmt.clearBindings();
			}
			stmt.close();
			writeDatabase.setTransactionSuccessful();
		} finally {
			writeDatabase.endTransaction();
		}
	}

	/**
	 * Copies every row of TEMP_MEDIA_LISTS_<userId> into CUR_MEDIA_LISTS_<userId> in one
	 * INSERT ... SELECT statement. recreateCurrentMediaTable runs first, before the copy.
	 */
	public void applyTempMediaList(String userId) {
		recreateCurrentMediaTable(userId);
		String targetListName = "CUR_MEDIA_LISTS" + "_" + userId;
		String tempTableName = "TEMP_MEDIA_LISTS" + "_" + userId;
		StringBuilder insertText = new StringBuilder().append("INSERT INTO ").append(targetListName).append(" (").append("MEDIA_ID").append(",")
				.append("LIKES_COUNT").append(",").append("COMMENTS_COUNT").append(",").append("TYPE").append(",").append("STANDARD_RESOLUTION").append(",")
				.append("SHORTCODE").append(",").append("TAKEN_AT_TIMESTAMP").append(",").append("LOW_RESOLUTION").append(")");
		StringBuilder queryText = new StringBuilder().append(" SELECT ").append("MEDIA_ID").append(",").append("LIKES_COUNT").append(",")
				.append("COMMENTS_COUNT").append(",").append("TYPE").append(",").append("STANDARD_RESOLUTION").append(",").append("SHORTCODE").append(",")
				.append("TAKEN_AT_TIMESTAMP").append(",").append("LOW_RESOLUTION").append(" FROM ").append(tempTableName).append(" ORDER BY ").append("ID");
		// ORDER BY ID keeps the staging order, so CUR IDs rise in the same sequence and
		// loadMediaPage's ID DESC shows the last inserted media first.
		writeDatabase.execSQL(insertText + queryText.toString(), new String[] {});

	}

	/**
	 * Newest ID first, pageSize rows after skipping offset rows. Example: offset 30, pageSize 15
	 * returns rows 31 to 45.
	 */
	public synchronized List<MediaItem> loadMediaPage(String userId, int offset, int pageSize) {
		List<MediaItem> retval = new ArrayList<MediaItem>();
		String tableName = "CUR_MEDIA_LISTS" + "_" + userId;

		StringBuilder queryText = new StringBuilder().append("SELECT ").append("ID").append(", ").append("MEDIA_ID").append(",")
				.append("LIKES_COUNT").append(",").append("COMMENTS_COUNT").append(",").append("TYPE").append(",").append("STANDARD_RESOLUTION").append(",")
				.append("SHORTCODE").append(",").append("TAKEN_AT_TIMESTAMP").append(",").append("LOW_RESOLUTION").append(" FROM ").append(tableName)
				.append(" ORDER BY ").append("ID").append(" DESC").append(" LIMIT ").append(pageSize).append(" OFFSET ").append(offset);
		if (readDatabase != null) {
			Cursor queryResult = readDatabase.rawQuery(queryText.toString(), new String[] {});
			while (queryResult != null && queryResult.moveToNext()) {
				retval.add(readMedia(queryResult));
			}
			if (queryResult != null) {
				queryResult.close();
			}
		}
		return retval;
	}

	/**
	 * Expects all nine CUR_MEDIA_LISTS columns under their plain names.
	 */
	private MediaItem readMedia(Cursor queryResult) {
		MediaItem retval = new MediaItem();
		retval.setId(queryResult.getInt(queryResult.getColumnIndex("ID")));
		retval.setMediaId(queryResult.getString(queryResult.getColumnIndex("MEDIA_ID")));
		retval.setLikesCount(queryResult.getInt(queryResult.getColumnIndex("LIKES_COUNT")));
		retval.setCommentsCount(queryResult.getInt(queryResult.getColumnIndex("COMMENTS_COUNT")));
		retval.setType(queryResult.getInt(queryResult.getColumnIndex("TYPE")));
		retval.setStandardResolution(queryResult.getString(queryResult.getColumnIndex("STANDARD_RESOLUTION")));
		retval.setShortcode(queryResult.getString(queryResult.getColumnIndex("SHORTCODE")));
		retval.setTakenAt(AppUtils.parseDate(queryResult.getString(queryResult.getColumnIndex("TAKEN_AT_TIMESTAMP"))));
		retval.setLowResolution(queryResult.getString(queryResult.getColumnIndex("LOW_RESOLUTION")));
		return retval;
	}

	/**
	 * Same paging as loadMediaPage, but sorted by likes, comments or their sum, ascending or
	 * descending.
	 */
	public synchronized List<MediaItem> loadSortedMediaPage(String userId, int offset, int pageSize, boolean ascending, int sortBy) {
		List<MediaItem> retval = new ArrayList<MediaItem>();
		String tableName = "CUR_MEDIA_LISTS" + "_" + userId;

		StringBuilder queryText = new StringBuilder();
		queryText.append("SELECT ").append("ID").append(", ").append("MEDIA_ID").append(",").append("LIKES_COUNT").append(",").append("COMMENTS_COUNT")
				.append(",").append("TYPE").append(",").append("STANDARD_RESOLUTION").append(",").append("SHORTCODE").append(",").append("TAKEN_AT_TIMESTAMP")
				.append(",").append("LOW_RESOLUTION").append(" FROM ").append(tableName).append(" ORDER BY ");

		// sortBy: 99 = no sort, 1 = likes, 2 = comments, otherwise likes + comments
		if (sortBy == 99) {
			// no sort
		} else {
			String direction = ascending ? "ASC" : "DESC";
			// The trailing comma is required because ID ASC is always appended as the next sort
			// key. For sortBy 3 and ascending false this gives "ORDER BY (LIKES_COUNT+COMMENTS_COUNT)
			// DESC ,ID ASC".
			queryText.append(sortBy == 1 ? "LIKES_COUNT" : sortBy == 2 ? "COMMENTS_COUNT"
					: "(LIKES_COUNT+COMMENTS_COUNT)").append(" ").append(direction).append(" ,");
		}

		// With sortBy 99 only ID ASC remains. Example: offset 0, pageSize 10 gives 'ORDER BY ID
		// ASC LIMIT 10 OFFSET 0', plain insert order.
		queryText.append("ID").append(" ASC").append(" LIMIT ").append(pageSize).append(" OFFSET ").append(offset);

		if (readDatabase != null) {
			Cursor queryResult = readDatabase.rawQuery(queryText.toString(), new String[] {});
			while (queryResult != null && queryResult.moveToNext()) {
				retval.add(readMedia(queryResult));
			}
			if (queryResult != null) {
				queryResult.close();
			}
		}
		return retval;
	}

	/**
	 * Reads the engagement state from the account's APPLICATION row; with no row the ScheduledTask
	 * keeps its defaults. In progress means the stored value is exactly 1.
	 */
	public synchronized ScheduledTask getEngagement(String userId) {
		ScheduledTask retval = new ScheduledTask();

		String[] columns = new String[] { "USER_ENGAGEMENT_IN_PROGRESS", "USER_ENGAGEMENT_LAST_UPDATE_TIME", "PROCESSED_MEDIA_COUNT",
				"LAST_SUCCESSFULL_UE_TIME" };
		StringBuilder selection = new StringBuilder().append("USER_ID").append("='").append(userId + "'");
		if (readDatabase != null) {
			Cursor queryResult = readDatabase.query("APPLICATION", columns, selection.toString(), null, null, null, null);
			if (queryResult != null && queryResult.moveToFirst()) {
				retval.setInProgress(queryResult.getInt(queryResult.getColumnIndex("USER_ENGAGEMENT_IN_PROGRESS")) == 1);
				String timeText = queryResult.getString(queryResult.getColumnIndex("USER_ENGAGEMENT_LAST_UPDATE_TIME"));
				retval.setLastUpdateTime(timeText != null ? AppUtils.parseDate(timeText) : null);
				retval.setProcessedMediaCount(queryResult.getInt(queryResult.getColumnIndex("PROCESSED_MEDIA_COUNT")));
				timeText = queryResult.getString(queryResult.getColumnIndex("LAST_SUCCESSFULL_UE_TIME"));
				retval.setLastSuccessTime(timeText != null ? AppUtils.parseDate(timeText) : null);

			}
			if (queryResult != null) {
				queryResult.close();
			}
		}
		return retval;
	}

	/**
	 * Clears the three rate-limit flags and the three updated counts, sets the three next URLs to
	 * empty strings and FIRST_LOGIN_MADE to 0. With no APPLICATION row, the same values are
	 * inserted together with USER_ID and CREATION_TIME.
	 */
	private synchronized void resetRateLimits(String userId) {
		String selection = "USER_ID" + "='" + userId + "'";
		ContentValues insertValues = new ContentValues();
		insertValues.put("FOLLOWS_UPDATE_RATE_LIMIT", 0);
		insertValues.put("FOLLOWED_BYS_UPDATE_RATE_LIMIT", 0);
		insertValues.put("MEDIAS_UPDATE_RATE_LIMIT", 0);
		insertValues.put("UPDATED_FOLLOWED_BYS_COUNT", 0);
		insertValues.put("UPDATED_FOLLOWS_COUNT", 0);
		insertValues.put("UPDATED_MEDIA_COUNT", 0);
		insertValues.put("FOLLOWS_NEXT_URL", "");
		insertValues.put("FOLLOWED_BYS_NEXT_URL", "");
		insertValues.put("MEDIAS_NEXT_URL", "");
		insertValues.put("FIRST_LOGIN_MADE", 0);

		int updated = writeDatabase.update("APPLICATION", insertValues, selection, null);
		if (updated <= 0) {
			insertValues.put("USER_ID", userId);
			insertValues.put("CREATION_TIME", AppUtils.currentTimestamp());
			writeDatabase.insert("APPLICATION", null, insertValues);
		}

	}

	/**
	 * Writes 1 or 0 into whatever APPLICATION column columnName names, creating the account row if
	 * absent; columnName is used as given, so it must be a column of that table.
	 */
	private synchronized void setUserFlag(String userId, String columnName, boolean value) {
		StringBuilder whereClause = new StringBuilder().append("USER_ID").append("='").append(userId + "'");
		ContentValues initialValues = new ContentValues();
		initialValues.put(columnName, value ? 1 : 0);
		int updated = writeDatabase.update("APPLICATION", initialValues, whereClause.toString(), null);
		if (updated <= 0) {
			initialValues.put("USER_ID", userId);
			initialValues.put("CREATION_TIME", AppUtils.currentTimestamp());
			writeDatabase.insert("APPLICATION", null, initialValues);
		}
	}

	/**
	 * True only when the stored value is exactly 1; a missing row or no read handle gives false.
	 */
	public synchronized boolean getUserFlag(String userId, String columnName) {
		boolean retval = false;
		String[] columns = new String[] { "USER_ID", columnName };
		StringBuilder selection = new StringBuilder().append("USER_ID").append("='").append(userId + "'");
		if (readDatabase != null) {
			Cursor queryResult = readDatabase.query("APPLICATION", columns, selection.toString(), null, null, null, null);
			if (queryResult != null && queryResult.moveToFirst()) {
				retval = queryResult.getInt(queryResult.getColumnIndex(columnName)) == 1;
			}
			if (queryResult != null) {
				queryResult.close();
			}
		}
		return retval;
	}

	/**
	 * The activation date is set to now on every call, whether the feature is switched on or off.
	 */
	public synchronized void setAutoUnfollowActive(String userId, boolean autoUnfollowActive) {
		String selection = "USER_ID" + "='" + userId + "'";
		ContentValues insertValues = new ContentValues();
		insertValues.put("AUTO_UNFOLLOW_ACTIVE", autoUnfollowActive);
		insertValues.put("AUTO_UNFOLLOW_ACTIVATE_DATE", AppUtils.currentTimestamp());
		int updated = writeDatabase.update("APPLICATION", insertValues, selection, null);
		if (updated <= 0) {
			insertValues.put("USER_ID", userId);
			insertValues.put("CREATION_TIME", AppUtils.currentTimestamp());
			writeDatabase.insert("APPLICATION", null, insertValues);
		}
	}

	public synchronized boolean isShowAutoUnfollowedsNotif(String userId) {
		return getUserFlag(userId, "SHOW_AUTO_UNFOLLOWEDS_NOTIF");
	}

	public synchronized boolean isShowAutoFollowedsNotif(String userId) {
		return getUserFlag(userId, "SHOW_AUTO_FOLLOWEDS_NOTIF");
	}

	public synchronized boolean isShowLostFollowedByNotif(String userId) {
		return getUserFlag(userId, "SHOW_LOST_FOLLOWED_BYS_NOTIF");
	}

	public synchronized boolean isShowUserEngagementsNotif(String userId) {
		return getUserFlag(userId, "SHOW_USER_ENGAGEMENTS_NOTIF");
	}

	public synchronized boolean isAutoUnfollowActive(String userId) {
		return getUserFlag(userId, "AUTO_UNFOLLOW_ACTIVE");
	}

	public synchronized void setShowAutoUnfollowedsNotif(String userId, boolean show) {
		setUserFlag(userId, "SHOW_AUTO_UNFOLLOWEDS_NOTIF", show);
	}

	public synchronized void setShowAutoFollowedsNotif(String userId, boolean show) {
		setUserFlag(userId, "SHOW_AUTO_FOLLOWEDS_NOTIF", show);

	}

	public synchronized void setShowLostFollowedByNotif(String userId, boolean show) {
		setUserFlag(userId, "SHOW_LOST_FOLLOWED_BYS_NOTIF", show);
	}

	public synchronized void setShowUserEngagementsNotif(String userId, boolean show) {
		setUserFlag(userId, "SHOW_USER_ENGAGEMENTS_NOTIF", show);
	}

	public synchronized boolean isCalculate(String userId) {
		return getUserFlag(userId, "CALCULATE");
	}

	public synchronized void setCalculate(String userId, boolean calculate) {
		setUserFlag(userId, "CALCULATE", calculate);
	}

	/**
	 * A null WHERE updates every APPLICATION row.
	 */
	public synchronized void setCalculateForAll(boolean calculate) {
		ContentValues updates = new ContentValues();
		updates.put("CALCULATE", calculate ? 1 : 0);
		writeDatabase.update("APPLICATION", updates, null, null);
	}

	/**
	 * Also applies to every APPLICATION row.
	 */
	public synchronized void setRemoveAdsForAll(boolean removeAds) {
		ContentValues updates = new ContentValues();
		updates.put("REMOVE_ADS", removeAds ? 1 : 0);
		writeDatabase.update("APPLICATION", updates, null, null);
	}

	/**
	 * True when at least one APPLICATION row has CALCULATE 1.
	 */
	public synchronized boolean hasCalculatingUsers() {
		StringBuilder queryText = new StringBuilder().append("SELECT ").append("COUNT(").append("USER_ID").append(")").append(" AS CNT").append(" FROM ")
				.append("APPLICATION").append(" WHERE ").append("CALCULATE").append("=1");
		int userCount = 0;
		if (readDatabase != null) {

			Cursor queryResult = readDatabase.rawQuery(queryText.toString(), new String[] {});
			if (queryResult != null && queryResult.moveToFirst()) {
				userCount = queryResult.getInt(queryResult.getColumnIndex("CNT"));
			}
			if (queryResult != null) {
				queryResult.close();
			}
		}
		boolean retval = userCount > 0;
		return retval;
	}

	/**
	 * Writes the processed media count; when complete is true, LAST_SUCCESSFULL_UE_TIME is set to
	 * now, otherwise it keeps its value. Inserts a row with CREATION_TIME when the account has
	 * none.
	 */
	public synchronized void updateMediaProgress(String userId, int mediaCount, boolean complete) {
		String selection = "USER_ID" + "='" + userId + "'";
		ContentValues insertValues = new ContentValues();
		insertValues.put("USER_ID", userId);
		insertValues.put("PROCESSED_MEDIA_COUNT", mediaCount);
		if (complete) {
			insertValues.put("LAST_SUCCESSFULL_UE_TIME", AppUtils.currentTimestamp());
		}
		int updated = writeDatabase.update("APPLICATION", insertValues, selection, null);
		if (updated <= 0) {
			insertValues.put("CREATION_TIME", AppUtils.currentTimestamp());
			writeDatabase.insert("APPLICATION", null, insertValues);
		}
	}

	/**
	 * One column of the account's APPLICATION row, or null with no row; field is concatenated into
	 * the column list, so it must be a real column name.
	 */
	public synchronized String getStringField(String userId, String field) {
		String retval = null;
		String selection = "USER_ID" + "='" + userId + "'";
		String[] columns = { "USER_ID", field };

		if (readDatabase != null) {
			Cursor queryResult = readDatabase.query("APPLICATION", columns, selection, null, null, null, null);
			if (queryResult != null && queryResult.moveToFirst()) {
				retval = queryResult.getString(queryResult.getColumnIndex(field));
			}
			if (queryResult != null) {
				queryResult.close();
			}
		}
		return retval;
	}

	/**
	 * Accounts are APPLICATION rows with a non-null SESSIONID, keyed by USER_ID; a second row with
	 * the same USER_ID would replace the first in the map.
	 */
	public synchronized HashMap<String, User> getLoggedInUserMap() {
		HashMap<String, User> retval = new HashMap<String, User>();
		String[] columns = getUserColumns();
		StringBuilder selection = new StringBuilder().append("SESSIONID").append(" IS NOT NULL");
		if (readDatabase != null) {
			Cursor queryResult = readDatabase.query("APPLICATION", columns, selection.toString(), null, null, null, null);
			while (queryResult != null && queryResult.moveToNext()) {
				User user = readUser(queryResult);
				retval.put(user.getPk(), user);
			}
			if (queryResult != null) {
				queryResult.close();
			}
		}
		return retval;
	}

	/**
	 * Needs every column from getUserColumns in the cursor. Boolean fields are true for any
	 * nonzero value, unlike getUserFlag, which requires exactly 1.
	 */
	private User readUser(Cursor queryResult) {
		User user = new User();
		user.setAccessString(queryResult.getString(queryResult.getColumnIndex("COOKIE")));
		user.setMd(queryResult.getString(queryResult.getColumnIndex("MID")));
		user.setCs(queryResult.getString(queryResult.getColumnIndex("CSCRF")));
		user.setSi(queryResult.getString(queryResult.getColumnIndex("SESSIONID")));
		user.setUsername(queryResult.getString(queryResult.getColumnIndex("USERNAME")));
		user.setFull_name(queryResult.getString(queryResult.getColumnIndex("FULL_NAME")));
		user.setProfile_pic_url(queryResult.getString(queryResult.getColumnIndex("PROFILE_URL")));
		user.setFollowing_count(queryResult.getInt(queryResult.getColumnIndex("FOLLOWS")));
		user.setFollower_count(queryResult.getInt(queryResult.getColumnIndex("FOLLOWED_BYS")));
		user.setMedia_count(queryResult.getInt(queryResult.getColumnIndex("POSTS")));
		user.setPk(queryResult.getString(queryResult.getColumnIndex("USER_ID")));
		user.setAccessCode(queryResult.getString(queryResult.getColumnIndex("ACCESS_CODE")));
		user.setCalculate(queryResult.getInt(queryResult.getColumnIndex("CALCULATE")) != 0);
		user.setSettings(queryResult.getInt(queryResult.getColumnIndex("REMOVE_ADS")) != 0);
		user.setCreationDate(AppUtils.parseDate((queryResult.getString(queryResult.getColumnIndex("CREATION_TIME")))));
		user.setFirstLoginMade(queryResult.getInt(queryResult.getColumnIndex("FIRST_LOGIN_MADE")) != 0);
		String lastUnfollowRunTime = queryResult.getString(queryResult.getColumnIndex("LAST_UNFOLLOW_RUN_TIME"));
		if (lastUnfollowRunTime != null) {
			user.setLastUnfollowRunTime(AppUtils.parseDate(lastUnfollowRunTime));
		}
		user.setAlwaysUpdateFromInstagram(queryResult.getInt(queryResult.getColumnIndex("UPDATE_FROM_INSTAGRAM_ON_START")) != 0);
		user.setAutoUnfollowActive(queryResult.getInt(queryResult.getColumnIndex("AUTO_UNFOLLOW_ACTIVE")) != 0);
		String autoUnfollowActivateDate = queryResult.getString(queryResult.getColumnIndex("AUTO_UNFOLLOW_ACTIVATE_DATE"));
		if (autoUnfollowActivateDate != null) {
			user.setAutoUnfollowActivateDate(AppUtils.parseDate(autoUnfollowActivateDate));
		}
		return user;
	}

	/**
	 * Returns null, not an empty User, when the account has no APPLICATION row.
	 */
	public synchronized User getUser(String userId) {
		User retval = null;
		String[] columns = getUserColumns();
		StringBuilder selection = new StringBuilder().append("USER_ID").append("='").append(userId + "'");
		if (readDatabase != null) {
			Cursor queryResult = readDatabase.query("APPLICATION", columns, selection.toString(), null, null, null, null);
			if (queryResult != null && queryResult.moveToFirst()) {
				retval = readUser(queryResult);
			}
			if (queryResult != null) {
				queryResult.close();
			}
		}
		return retval;
	}

	public synchronized List<User> getLoggedInUsers() {
		return readLoggedInUsers(readDatabase);
	}

	/**
	 * Takes the handle so upgrade steps can pass their own db; a null handle gives an empty list.
	 */
	public synchronized List<User> readLoggedInUsers(SQLiteDatabase targetDb) {
		List<User> retval = new ArrayList<User>();
		String[] columns = getUserColumns();
		StringBuilder selection = new StringBuilder().append("SESSIONID").append(" IS NOT NULL");
		if (targetDb != null) {
			Cursor queryResult = targetDb.query("APPLICATION", columns, selection.toString(), null, null, null, null);
			while (queryResult != null && queryResult.moveToNext()) {
				User user = readUser(queryResult);
				retval.add(user);
			}
			if (queryResult != null) {
				queryResult.close();
			}
		}
		return retval;
	}

	/**
	 * Every logged-in account except userId.
	 */
	public synchronized List<User> getOtherUsers(String userId) {
		List<User> retval = new ArrayList<User>();
		String[] columns = getUserColumns();
		StringBuilder selection = new StringBuilder().append("SESSIONID").append(" IS NOT NULL AND ");
		selection.append("USER_ID").append("<>'").append(userId).append("'");
		if (readDatabase != null) {
			Cursor queryResult = readDatabase.query("APPLICATION", columns, selection.toString(), null, null, null, null);
			while (queryResult != null && queryResult.moveToNext()) {
				User user = readUser(queryResult);
				retval.add(user);
			}
			if (queryResult != null) {
				queryResult.close();
			}
		}
		return retval;
	}

	/**
	 * Exactly the columns readUser(Cursor) reads; a new read there needs its column added here.
	 */
	private String[] getUserColumns() {
		String[] columns = new String[] { "USER_ID", "ACCESS_CODE", "CALCULATE", "REMOVE_ADS", "CREATION_TIME", "FIRST_LOGIN_MADE", "LAST_UNFOLLOW_RUN_TIME",
				"UPDATE_FROM_INSTAGRAM_ON_START", "AUTO_UNFOLLOW_ACTIVE", "AUTO_UNFOLLOW_ACTIVATE_DATE", "FOLLOWS", "FOLLOWED_BYS", "POSTS", "USERNAME", "FULL_NAME",
				"PROFILE_URL", "COOKIE", "MID", "CSCRF", "SESSIONID" };
		return columns;
	}

	/**
	 * hasApplication checks through readDatabase, then this updates or inserts. The timestamp is
	 * refreshed whether the flag turns on or off.
	 */
	public synchronized void setUserEngagementInProgress(String userId, boolean inProgress) {
		boolean exist = hasApplication(userId);
		StringBuilder whereClause = new StringBuilder().append("USER_ID").append("='").append(userId + "'");
		ContentValues values = new ContentValues();
		values.put("USER_ENGAGEMENT_IN_PROGRESS", inProgress ? 1 : 0);
		values.put("USER_ENGAGEMENT_LAST_UPDATE_TIME", AppUtils.currentTimestamp());
		if (exist) {
			updateApplication(values, whereClause.toString());
		} else {
			values.put("USER_ID", userId);
			values.put("CREATION_TIME", AppUtils.currentTimestamp());
			insertApplicationRow(values);
		}
	}

	private void updateApplication(ContentValues values, String whereClause) {
		writeDatabase.update("APPLICATION", values, whereClause, null);
	}

	private void insertApplicationRow(ContentValues values) {
		writeDatabase.insertOrThrow("APPLICATION", null, values);
	}

	/**
	 * Updates the flag, or inserts a new row with USER_ID and CREATION_TIME when hasApplication
	 * finds none.
	 */
	public synchronized void setFirstLoginMade(String userId, boolean firstLoginMade) {
		boolean exist = hasApplication(userId);
		ContentValues values = new ContentValues();
		values.put("FIRST_LOGIN_MADE", firstLoginMade ? 1 : 0);
		if (exist) {
			updateUserRow(userId, values);
		} else {
			values.put("USER_ID", userId);
			values.put("CREATION_TIME", AppUtils.currentTimestamp());
			insertApplicationOrThrow(values);
		}
	}

	private void insertApplicationOrThrow(ContentValues values) {
		writeDatabase.insertOrThrow("APPLICATION", null, values);
	}

	private void updateUserRow(String userId, ContentValues values) {
		String whereClause = "USER_ID" + "='" + userId + "'";
		writeDatabase.update("APPLICATION", values, whereClause, null);
	}

	/**
	 * Returns existence of an application.
	 */
	public synchronized boolean hasApplication(String userId) {
		String userIdName = "USER_ID";
		String[] columns = { userIdName };
		String selection = new StringBuilder().append(userIdName).append("=?").toString();
		boolean returnValue = false;
		if (readDatabase != null) {
			Cursor cursor = readDatabase.query("APPLICATION", columns, selection, new String[] { userId }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				returnValue = true;
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return returnValue;
	}

	/**
	 * Delete application
	 */
	public synchronized void deleteApplication(String userId) {
		String userIdName = "USER_ID";
		String selection = new StringBuilder().append(userIdName).append("=?").toString();
		writeDatabase.delete("APPLICATION", selection, new String[] { userId });
	}

	/**
	 * Checks mediasUpdateRateLimited
	 */
	public synchronized boolean isMediasUpdateRateLimited(String userId) {
		return getUserFlag(userId, "MEDIAS_UPDATE_RATE_LIMIT");
	}

	/**
	 * Update mediasUpdateRateLimited for an application
	 */
	public synchronized void setMediasUpdateRateLimit(String userId, boolean val) {
		setUserFlag(userId, "MEDIAS_UPDATE_RATE_LIMIT", val);
	}

	/**
	 * Checks followsUpdateRateLimited
	 */
	public synchronized boolean isFollowsUpdateRateLimited(String userId) {
		return getUserFlag(userId, "FOLLOWS_UPDATE_RATE_LIMIT");
	}

	/**
	 * Update followsUpdateRateLimited for an application
	 */
	public synchronized void setFollowsUpdateRateLimit(String userId, boolean val) {
		setUserFlag(userId, "FOLLOWS_UPDATE_RATE_LIMIT", val);
	}

	/**
	 * Checks followedBysUpdateRateLimited
	 */
	public synchronized boolean isFollowedBysUpdateRateLimited(String userId) {
		return getUserFlag(userId, "FOLLOWED_BYS_UPDATE_RATE_LIMIT");
	}

	/**
	 * Update followedBysUpdateRateLimited for an application
	 */
	public synchronized void setFollowedBysUpdateRateLimit(String userId, boolean val) {
		setUserFlag(userId, "FOLLOWED_BYS_UPDATE_RATE_LIMIT", val);
	}

	/**
	 * Return next cursor for given user id according to list type
	 */
	public synchronized String getNextCursor(String userId, String type) {

		// 'followed-by' and 'media' map to their own cursor columns, any other type to
		// FOLLOWS_NEXT_CURSOR.
		return getStringField(userId, nextCursorColumn(type));
	}

	/**
	 * Return next maxId value for given user id according to list type
	 */
	public synchronized String getNextMaxId(String userId, String type) {
		return getStringField(userId, nextMaxIdColumn(type));
	}

	/**
	 * Only two MAX_ID columns exist; any type other than 'followed-by' maps to
	 * FOLLOWS_NEXT_MAX_ID.
	 */
	private String nextMaxIdColumn(String type) {
		String returnValue = null;
		if (type.equals("followed-by")) {
			returnValue = "FOLLOWED_BYS_NEXT_MAX_ID";
		} else {
			returnValue = "FOLLOWS_NEXT_MAX_ID";
		}
		return returnValue;
	}

	private String nextCursorColumn(String type) {
		if (type.equals("followed-by")) {
			return "FOLLOWED_BYS_NEXT_CURSOR";
		} else if (type.equals("media")) {
			return "MEDIAS_NEXT_CURSOR";
		}
		return "FOLLOWS_NEXT_CURSOR";
	}

	private String updatedCountColumn(String type) {
		if (type.equals("followed-by")) {
			return "UPDATED_FOLLOWED_BYS_COUNT";
		} else if (type.equals("media")) {
			return "UPDATED_FOLLOWS_COUNT";
		}
		return "UPDATED_MEDIA_COUNT";
	}

	/**
	 * Any type other than 'followed-by' uses the follows counter.
	 */
	private String processedCountColumn(String type) {
		if (type.equals("followed-by")) {
			return "NEW_API_FOLLOWED_BYS_PROCESSED_COUNT";
		}
		return "NEW_API_FOLLOWS_PROCESSED_COUNT";
	}

	/**
	 * Returns count of processed rows for given user id, according to list type
	 */
	public synchronized int getProcessedCount(String userId, String type) {
		return getApplicationInt(userId, processedCountColumn(type));
	}

	public synchronized int getUpdatedCount(String userId, String type) {
		return getApplicationInt(userId, updatedCountColumn(type));
	}

	/**
	 * 0 when there is no row or no read handle.
	 */
	private int getApplicationInt(String userId, String selectColumn) {
		int returnValue = 0;
		String userIdName = "USER_ID";
		String[] columns = { selectColumn };
		String selection = new StringBuilder().append(userIdName).append("=?").toString();
		if (readDatabase != null) {
			Cursor cursor = readDatabase.query("APPLICATION", columns, selection, new String[] { userId }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				returnValue = cursor.getInt(cursor.getColumnIndex(selectColumn));
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return returnValue;
	}

	/**
	 * Sets maxId for given user, according to list type
	 */
	public synchronized void setNextMaxId(String userId, String type, String val) {
		String userNextMaxId = nextMaxIdColumn(type);
		ContentValues cv = new ContentValues();
		cv.put(userNextMaxId, val);
		// Update only: with no APPLICATION row for the account nothing is stored, unlike the
		// setUserFlag setters, which insert a row.
		writeDatabase.update("APPLICATION", cv, "USER_ID" + "=?", new String[] { userId });
	}

	/**
	 * Sets nextCursor for given user, according to list type
	 */
	public synchronized void setNextCursor(String userId, String type, String val) {
		String nextCursor = nextCursorColumn(type);
		ContentValues cv = new ContentValues();
		cv.put(nextCursor, val);
		// Also update only, with the column chosen by nextCursorColumn.
		writeDatabase.update("APPLICATION", cv, "USER_ID" + "=?", new String[] { userId });
	}

	/**
	 * Updates processedCount for given user, according to list type
	 */
	public synchronized void setProcessedCount(String userId, String type, int count) {
		String processedCountColumn = processedCountColumn(type);
		ContentValues cv = new ContentValues();
		cv.put(processedCountColumn, count);
		writeDatabase.update("APPLICATION", cv, "USER_ID" + "=?", new String[] { userId });
	}

	/**
	 * Updates updatedCount for given user, according to list type
	 */
	public synchronized void setUpdatedCount(String userId, String type, int count) {
		String updatedCountColumn = updatedCountColumn(type);
		ContentValues cv = new ContentValues();
		cv.put(updatedCountColumn, count);
		writeDatabase.update("APPLICATION", cv, "USER_ID" + "=?", new String[] { userId });
	}

	/**
	 * Checks whether any kind of user (follows, followedBys or medias) has a
	 * rate limit in application
	 */
	public synchronized boolean hasAnyRateLimit() {
		int returnValue = 0;
		String qry = new StringBuilder().append("SELECT COUNT(").append("USER_ID").append(") AS CNT FROM ")
				.append("APPLICATION").append(" WHERE ").append("FOLLOWS_UPDATE_RATE_LIMIT").append("=1 OR ")
				.append("FOLLOWED_BYS_UPDATE_RATE_LIMIT").append("=1 OR ").append("MEDIAS_UPDATE_RATE_LIMIT")
				.append("=1").toString();
		if (readDatabase != null) {
			Cursor cursor = readDatabase.rawQuery(qry, new String[] {});
			if (cursor != null && cursor.moveToFirst()) {
				returnValue = cursor.getInt(cursor.getColumnIndex("CNT"));
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		if (returnValue > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Resets both follow types of given user, copies the IN_ user lists into
	 * the TMP_ user lists and marks the first login as made.
	 */
	public synchronized void resetUserLists(String userId) {
		// copyUserList takes the destination first, so these two calls fill the freshly emptied
		// IN_ tables from the TMP_ tables, each in reverse order of the source IDs.
		recreateFollowListTable(userId, "followed-by", 1);
		recreateFollowListTable(userId, "follows", 1);
		copyUserList("IN_FOLLOWS_USER_LISTS_" + userId, "TMP_FOLLOWS_USER_LISTS_" + userId);
		copyUserList("IN_FOLLOWED_BYS_USER_LISTS_" + userId, "TMP_FOLLOWED_BYS_USER_LISTS_" + userId);
		setFirstLoginMade(userId, true);
	}

	/**
	 * Checks whether given listId is in the current follows or followedBys
	 * list of the given user, according to list type
	 */
	public boolean isUserInList(String userId, String listId, String type) {
		String tableName = "CUR_FOLLOWS_USER_LISTS";
		if (type.equals("followed-by")) {
			tableName = "CUR_FOLLOWED_BYS_USER_LISTS";
		}
		tableName = tableName + "_" + userId;
		boolean returnValue = false;
		String usersList = "FK_USER_ID";
		String sql = new StringBuilder().append("SELECT ").append(usersList).append(" FROM ").append(tableName).append(" WHERE ").append(usersList)
				.append("=?").toString();
		if (readDatabase != null) {
			Cursor cursor = readDatabase.rawQuery(sql, new String[] { listId });
			if (cursor != null && cursor.moveToFirst()) {
				returnValue = true;
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return returnValue;
	}

	/**
	 * Returns id-username pairs of followed-by history entries with status 0,
	 * created at/after the given date, that are in the user's current follows
	 * and are not white-listed.
	 */
	public List<KeyValue> getFollowedUsersSince(String userId, Date firstLogin) {
		List<KeyValue> list = new ArrayList<KeyValue>();
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT A.").append("FK_USER_ID").append(",C.").append("USERNAME").append(" FROM ")
				.append("USER_HISTORY").append(" A LEFT JOIN ").append("CUR_FOLLOWS_USER_LISTS_" + userId).append(" B ON A.")
				.append("FK_USER_ID").append("=B.").append("FK_USER_ID").append(" JOIN ")
				.append("ALL_USER_LISTS_" + userId).append(" C ON A.").append("FK_USER_ID").append("=C.")
				.append("FK_USER_ID").append(" WHERE B.").append("FK_USER_ID").append(" IS NOT NULL AND A.")
				.append("USER_ID").append("=? AND A.").append("TYPE").append("=? AND A.")
				.append("STATUS").append("=? AND A.").append("CREATION_TIME").append(">= ? AND A.")
				.append("FK_USER_ID").append(" NOT IN(SELECT ").append("FK_USER_ID").append(" FROM ")
				.append("USER_HISTORY").append(" WHERE ").append("USER_ID").append("=? AND ")
				.append("TYPE").append("=? AND ").append("STATUS").append("=?)");

		if (readDatabase != null) {
			// Bound in placeholder order: account, 'followed-by', status 0, date, then account,
			// 'white-list', 1 for the subquery. The date is compared as text from
			// AppUtils.formatDate.
			Cursor cursor = readDatabase.rawQuery(sb.toString(), new String[] { userId, "followed-by", Integer.toString(0),
					AppUtils.formatDate(firstLogin), userId, "white-list", Integer.toString(1) });
			while (cursor != null && cursor.moveToNext()) {
				String fkUserId = cursor.getString(cursor.getColumnIndex("FK_USER_ID"));
				String username = cursor.getString(cursor.getColumnIndex("USERNAME"));
				list.add(new KeyValue(fkUserId, username));
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * This query will return followed-by history users with status 1 that are
	 * not stored into TBL_SEND_MESSAGE table.
	 */
	public List<String> getUnsentUserIds(String userId) {
		List<String> returnValue = new ArrayList<String>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT DISTINCT A.").append("FK_USER_ID").append(" FROM ").append("USER_HISTORY").append(" A ")
				.append(" WHERE A.").append("USER_ID").append("=? AND A.").append("TYPE").append("=? AND A.")
				.append("STATUS").append("=? AND A.").append("FK_USER_ID").append(" NOT IN(SELECT ")
				.append("FK_USER_ID").append(" FROM ").append("TBL_SEND_MESSAGE").append(" WHERE ")
				.append("USER_ID").append("=?)");

		if (readDatabase != null) {
			Cursor cursor = readDatabase
					.rawQuery(sql.toString(), new String[] { userId, "followed-by", Integer.toString(1), userId });
			while (cursor != null && cursor.moveToNext()) {
				String profileLocator = cursor.getString(cursor.getColumnIndex("FK_USER_ID"));
				returnValue.add(profileLocator);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return returnValue;
	}

	/**
	 * This query will return followed-by history users with status 1, created
	 * at/after the given date, that are not in app user's current follows.
	 */
	public List<String> getNotFollowingUserIds(String userId, Date date) {
		List<String> returnValue = new ArrayList<String>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT A.").append("FK_USER_ID").append(" FROM ").append("USER_HISTORY").append(" A LEFT JOIN ")
				.append("CUR_FOLLOWS_USER_LISTS_" + userId).append(" B ON A.").append("FK_USER_ID").append("=B.")
				.append("FK_USER_ID").append(" WHERE B.").append("FK_USER_ID").append(" IS NULL AND A.")
				.append("USER_ID").append("=? AND A.").append("TYPE").append("=? AND A.")
				.append("STATUS").append("=? AND A.").append("CREATION_TIME").append(">= ?");

		if (readDatabase != null) {
			Cursor cursor = readDatabase.rawQuery(sql.toString(),
					new String[] { userId, "followed-by", Integer.toString(1), AppUtils.formatDate(date) });
			while (cursor != null && cursor.moveToNext()) {
				String profileLocator = cursor.getString(cursor.getColumnIndex("FK_USER_ID"));
				returnValue.add(profileLocator);
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		return returnValue;
	}

	/**
	 * Deletes the given user ids from the list table of given prefix and user.
	 */
	public synchronized void deleteListEntries(String userId, List<String> ids, String listPrefix) {
		// Example: prefix CUR_FOLLOWS_USER_LISTS with id 42 deletes from
		// CUR_FOLLOWS_USER_LISTS_42. Every row with a listed FK_USER_ID is deleted, duplicates
		// included, in one transaction.
		String tableName = new StringBuilder().append(listPrefix).append("_").append(userId).toString();
		String sql = new StringBuilder().append("DELETE FROM ").append(tableName).append(" WHERE ").append("FK_USER_ID")
				.append("=?").toString();
		try {
			writeDatabase.beginTransaction();
			SQLiteStatement compileStatement = writeDatabase.compileStatement(sql);
			for (String id : ids) {
				compileStatement.bindString(1, id);
				compileStatement.execute();
				compileStatement.clearBindings();
			}
			compileStatement.close();
			writeDatabase.setTransactionSuccessful();
		} finally {
			writeDatabase.endTransaction();
		}
	}

	/**
	 * Checks whether all user list tables exist for given user
	 */
	public synchronized boolean hasAllUserLists(String userId) {
		boolean in_follows_user_lists = hasTable("IN_FOLLOWS_USER_LISTS" + "_" + userId);
		boolean in_followed_bys_user_lists = hasTable("IN_FOLLOWED_BYS_USER_LISTS" + "_" + userId);

		boolean cur_follows_user_lists = hasTable("CUR_FOLLOWS_USER_LISTS" + "_" + userId);
		boolean cur_followed_bys_user_lists = hasTable("CUR_FOLLOWED_BYS_USER_LISTS" + "_" + userId);

		boolean tmp_follows_user_lists = hasTable("TMP_FOLLOWS_USER_LISTS" + "_" + userId);
		boolean tmp_followed_bys_user_lists = hasTable("TMP_FOLLOWED_BYS_USER_LISTS" + "_" + userId);

		boolean all_user_lists = hasTable("ALL_USER_LISTS" + "_" + userId);

		// True only when all seven per-account list tables exist.
		return in_follows_user_lists && in_followed_bys_user_lists && cur_follows_user_lists && cur_followed_bys_user_lists && tmp_follows_user_lists
				&& tmp_followed_bys_user_lists && all_user_lists;
	}

	/**
	 * Checks whether the given table exists in db.
	 */
	public boolean hasTable(String tableName) {
		return tableExists(readDatabase, tableName);
	}

	/**
	 * Checks whether the given table exists in given database.
	 */
	public boolean tableExists(SQLiteDatabase db, String tableName) {
		// Compares UPPER(name) with tableName unchanged, so a name passed with any lower-case
		// letter never matches, even when the table exists.
		Cursor cur = db.rawQuery("SELECT name FROM sqlite_master where UPPER(name)=?", new String[] { tableName });
		boolean returnValue = cur != null && cur.getCount() > 0;
		if (cur != null) {
			cur.close();
		}
		return returnValue;
	}

	/**
	 * Saves basic user information into db.
	 */
	public synchronized void saveUser(User user) {
		// Upserts profile fields and counts into the account's APPLICATION row; CREATION_TIME is
		// set only when the row is first inserted.
		String userId = user.getPk();
		String userIdName = "USER_ID";

		String USERNAME = "USERNAME";
		String FULL_NAME = "FULL_NAME";
		String FOLLOWS = "FOLLOWS";
		String FOLLOWED_BYS = "FOLLOWED_BYS";
		String POSTS = "POSTS";
		String PROFILE_URL = "PROFILE_URL";

		ContentValues cv = new ContentValues();
		cv.put(USERNAME, user.getUsername());
		cv.put(FULL_NAME, user.getFull_name());
		cv.put(FOLLOWS, user.getFollowing_count());
		cv.put(FOLLOWED_BYS, user.getFollower_count());
		cv.put(POSTS, user.getMedia_count());
		cv.put(PROFILE_URL, user.getProfile_pic_url());

		int result = writeDatabase.update("APPLICATION", cv, userIdName + "=?", new String[] { userId });
		if (result <= 0) {
			cv.put(userIdName, userId);
			// First time user information saved into the database
			cv.put("CREATION_TIME", AppUtils.currentTimestamp());
			writeDatabase.insert("APPLICATION", null, cv);
		}
	}

	/**
	 * Saves session information of the user into db.
	 */
	public synchronized void saveUserSession(User user) {
		// A non-null SESSIONID written here is what makes readLoggedInUsers and getLoggedInUserMap
		// treat the account as logged in.
		String userId = user.getPk();
		String userIdName = "USER_ID";

		String MID = "MID";
		String CSCRF = "CSCRF";
		String SESSIONID = "SESSIONID";

		ContentValues cv = new ContentValues();
		cv.put(MID, user.getMd());
		cv.put(CSCRF, user.getCs());
		cv.put(SESSIONID, user.getSi());

		int result = writeDatabase.update("APPLICATION", cv, userIdName + "=?", new String[] { userId });
		if (result <= 0) {
			cv.put(userIdName, userId);
			// First time user information saved into the database
			cv.put("CREATION_TIME", AppUtils.currentTimestamp());
			writeDatabase.insert("APPLICATION", null, cv);
		}
	}

	/**
	 * Returns the value of the parameter of the given user.
	 */
	public synchronized String getUserParameter(String userId, String name) {
		// Example: BULK_FOLLOW_AMOUNT for account 42 reads the parameter BULK_FOLLOW_AMOUNT_42.
		return getParameter(name + "_" + userId);
	}

	/**
	 * Returns the value of the parameter whose name is given as argument.
	 */
	public synchronized String getParameter(String name) {
		return queryParameter(readDatabase, name);
	}

	/**
	 * Returns the first row's value. PARAMETER_NAME has no unique index, so the update-then-insert
	 * of saveParameter is what keeps one row per name.
	 */
	public synchronized String queryParameter(SQLiteDatabase db, String name) {
		String returnValue = null;
		String[] parameterValueArr = { "PARAMETER_VALUE" };
		String selection = new StringBuilder().append("PARAMETER_NAME").append("=?").toString();
		if (db != null) {
			Cursor cursor = db.query("PARAMETERS", parameterValueArr, selection, new String[] { name }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				returnValue = cursor.getString(cursor.getColumnIndex("PARAMETER_VALUE"));
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return returnValue;
	}

	/**
	 * Saves or updates name-value pair into PARAMETERS table.
	 */
	public synchronized void saveParameter(SQLiteDatabase db, String name, String value) {
		String PARAMETER_NAME = "PARAMETER_NAME";
		String PARAMETER_VALUE = "PARAMETER_VALUE";
		ContentValues cv = new ContentValues();
		cv.put(PARAMETER_VALUE, value);
		// update changes every row with this name; insert runs only when none existed.
		int result = db.update("PARAMETERS", cv, PARAMETER_NAME + "=?", new String[] { name });
		if (result <= 0) {
			cv.put(PARAMETER_NAME, name);
			db.insert("PARAMETERS", null, cv);
		}
	}

	/**
	 * Deletes a parameter whose name is given as argument.
	 */
	public synchronized void deleteParameter(String name) {
		String PARAMETER_NAME = "PARAMETER_NAME";
		writeDatabase.delete("PARAMETERS", PARAMETER_NAME + "=?", new String[] { name });
	}

	/**
	 * Saves or Updates value of the name-value pair into PARAMETERS table.
	 */
	public synchronized void setParameter(String name, String value) {
		saveParameter(writeDatabase, name, value);
	}

	/**
	 * Saves or Updates value of name-value pair for given user into PARAMETERS
	 * table.
	 */
	public synchronized void setUserParameter(String userId, String name, String value) {
		String param = name + "_" + userId;
		setParameter(param, value);
	}

	public synchronized void saveUserParameter(SQLiteDatabase db, String userId, String name, String value) {
		String param = name + "_" + userId;
		saveParameter(db, param, value);
	}

	/**
	 * Counts number of users in USER_HISTORY table for given parameters,
	 * created at/after now shifted by the given time modifier.
	 */
	public synchronized int countUserHistory(String userId, String type, Integer status, String timeModifier) {
		int returnValue = 0;
		// strftime('%s', ...) turns both sides into Unix seconds. timeModifier is a SQLite date
		// modifier such as '-1 day', so the count covers entries from that far back until now.
		String qry = new StringBuilder().append("SELECT COUNT(").append("USER_ID").append(") AS CNT FROM ")
				.append("USER_HISTORY").append(" WHERE ").append("USER_ID").append("=? AND ")
				.append("TYPE").append("=? AND ").append("STATUS").append("=? AND strftime('%s', ")
				.append("CREATION_TIME").append(")").append(">=strftime('%s', 'now', ?)").toString();
		if (readDatabase != null) {
			Cursor cursor = readDatabase.rawQuery(qry, new String[] { userId, type, status.toString(), timeModifier });
			if (cursor != null && cursor.moveToFirst()) {
				returnValue = cursor.getInt(cursor.getColumnIndex("CNT"));
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return returnValue;
	}

	/**
	 * Inserts bulk operations into DB, for given userId.
	 */
	public synchronized void insertBulkOperations(String userId, List userList, String type, Integer followType) {
		// userList is a raw List of InstagramUserV3 or User objects; anything else fails the User
		// cast and rolls back the batch. V3 items use the followType argument and fall back from
		// id to pk, while User items carry their own follow type. Missing names and URLs become
		// empty strings, and a null follow type throws when unboxed.
		StringBuilder listInsert = new StringBuilder();
		listInsert.append("INSERT INTO ").append("BULK_OPERATIONS_LIST").append(" (").append("USER_ID").append(",")
				.append("FK_USER_ID").append(",").append("TYPE").append(",")
				.append("USERNAME").append(",").append("FULL_NAME").append(",")
				.append("PROFILE_URL").append(",").append("FOLLOW_TYPE").append(",")
				.append("CREATION_TIME").append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
		try {
			writeDatabase.beginTransaction();
			SQLiteStatement compileStatement = writeDatabase.compileStatement(listInsert.toString());
			for (Object userItem : userList) {
				String fkUserId = null;
				String username = null;
				String fullName = null;
				String profilePictureUrl = null;
				Integer userFollowType = followType;
				if (userItem instanceof InstagramUserV3) {
					InstagramUserV3 user = (InstagramUserV3) userItem;
					fkUserId = user.getId() != null ? user.getId() : user.getPk();
					username = user.getUsername() != null ? user.getUsername() : "";
					fullName = user.getFull_name() != null ? user.getFull_name() : "";
					profilePictureUrl = user.getProfile_pic_url() != null ? user.getProfile_pic_url() : "";
				} else {
					User user = (User) userItem;
					fkUserId = user.getPk();
					username = user.getUsername() != null ? user.getUsername() : "";
					fullName = user.getFull_name() != null ? user.getFull_name() : "";
					profilePictureUrl = user.getProfile_pic_url() != null ? user.getProfile_pic_url() : "";
					userFollowType = user.getFollowType();
				}
				
				compileStatement.bindString(1, userId);
				compileStatement.bindString(2, fkUserId);
				compileStatement.bindString(3, type);
				compileStatement.bindString(4, username);
				compileStatement.bindString(5, fullName);
				compileStatement.bindString(6, profilePictureUrl);
				compileStatement.bindLong(7, userFollowType);

				compileStatement.bindString(8, AppUtils.currentTimestamp());

				compileStatement.execute();
				compileStatement.clearBindings();
			}
			compileStatement.close();
			writeDatabase.setTransactionSuccessful();
		} finally {
			writeDatabase.endTransaction();
		}
	}

	/**
	 * Checks whether a bulk operation with the given fkUserId exists in
	 * BULK_OPERATIONS_LIST table, for given userId and type.
	 */
	public synchronized boolean hasBulkOperation(String userId, String fkUserId, String type) {
		String[] columns = { "FK_USER_ID" };
		String selection = new StringBuilder().append("USER_ID").append("=? AND ")
				.append("FK_USER_ID").append("=? AND ").append("TYPE").append("=?")
				.toString();
		boolean returnValue = false;
		String[] selectionArgs = { userId, fkUserId, type };
		if (readDatabase != null) {
			Cursor cursor = readDatabase.query("BULK_OPERATIONS_LIST", columns, selection, selectionArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				returnValue = true;
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return returnValue;
	}

	/**
	 * Returns a list of User for given user.
	 */
	public synchronized List<User> getUserList(String userId, String tableName, int lastId, int limit, boolean inclusive, String filter,
			boolean loadRelations, boolean descending) {
		// Pages the account's waiting-to-be-followed queue through appendListFilter. inclusive
		// makes the row at lastId part of the page, and descending reverses both order and
		// comparison.
		boolean hasFilter = isNotEmpty(filter);
		List<User> returnValue = new ArrayList<User>();
		StringBuilder sql = new StringBuilder();
		appendSelectColumns(userId, lastId, limit, inclusive, hasFilter, descending, sql);

		if (readDatabase != null) {
			String[] selArgs = buildLikeArgs(hasFilter, filter);
			Cursor cursor = readDatabase.rawQuery(sql.toString(), selArgs);
			while (cursor != null && cursor.moveToNext()) {
				User user = readUser(userId, cursor, loadRelations);
				returnValue.add(user);
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		return returnValue;
	}

	/**
	 * Queue version: selects the queue's own profile columns and FOLLOW_TYPE, so readUserByColumns
	 * picks the follow type up.
	 */
	private void appendSelectColumns(String userId, int lastId, int limit, boolean inclusive, boolean hasFilter,
			boolean descending, StringBuilder sql) {
		sql.append("SELECT ").append("ID").append(",").append("CREATION_TIME").append(",")
				.append("FK_USER_ID").append(",").append("USERNAME").append(",")
				.append("FULL_NAME").append(",").append("PROFILE_URL").append(",")
				.append("FOLLOW_TYPE");
		appendListFilter(userId, lastId, limit, inclusive, hasFilter, descending, sql);
	}

    public static final String BULK_OPERATIONS_LIST = "BULK_OPERATIONS_LIST";
    private static final String USER_ID = "USER_ID";
    private static final String FOLLOW_TYPE = "FOLLOW_TYPE";
    public static final String TABLE_SEND_MESSAGE = "TBL_SEND_MESSAGE";
    private static final String TABLE_TO_BE_PROCESSED_MEDIAS = "TO_BE_PROCESSED_MEDIAS";
    private static final String TABLE_TO_BE_PROCESSED_MEDIAS_LOG = "TO_BE_PROCESSED_MEDIAS_LOG";
    private static final String SHORTCODE = "SHORTCODE";
    private static final String ACTION_TYPE = "ACTION_TYPE";
    private static final String STANDARD_RESOLUTION = "STANDARD_RESOLUTION";
    private static final String LOW_RESOLUTION = "LOW_RESOLUTION";
    private static final String COMMENT_TEXT = "COMMENT_TEXT";
    private static final String LIKED = "LIKED";
    private static final String COMMENTED = "COMMENTED";
    /**
     * These hold the same list-type strings that other methods here write as literals.
     */
    public static final String BTN_FOLLOW_PRS = "follows";
    private static final String BTN_FOLLOWED_BY_PRS = "followed-by";
    private static final String TYPE_WAITING_TO_BE_FOLLOWED = "waiting-to-be-followed";

    /**
     * Rows of the account's waiting-to-be-followed queue. FOLLOW_TYPE 0 is always shown; types 1
     * to 4 only when SubscriptionHelper allows that type or the account is unlocked, and any other
     * type never. Example: followType2 false and not unlocked gives '(FOLLOW_TYPE=2 AND 1=0)',
     * which matches nothing. Unless hasFullAccess is true, getUser must find an APPLICATION row
     * for userId.
     */
    private void appendListFilter(String userId, int startId, int limit, boolean inclusive, boolean hasFilter,
            boolean descending, StringBuilder sb) {
        boolean followType2 = SubscriptionHelper.canUseFollowType2(this);
        boolean followType4 = SubscriptionHelper.canUseFollowType4(this);
        boolean followType1 = SubscriptionHelper.canUseFollowType1(this);
        boolean followType3 = SubscriptionHelper.canUseFollowType3(this);
        boolean unlocked = SubscriptionHelper.hasFullAccess(this) || getUser(userId).isCalculate();

        final String order = descending ? "DESC" : "ASC";
        final String comparison = descending ? "<" : ">";

        // erişimi olmayan takip tipleri sorgudan hariç tutuluyor
        sb.append(" FROM ").append(BULK_OPERATIONS_LIST).append(" A WHERE ")
                .append(USER_ID).append("='").append(userId).append("' AND ")
                .append(TYPE).append("='").append(TYPE_WAITING_TO_BE_FOLLOWED).append("'")
                .append(" AND (").append(FOLLOW_TYPE).append("=").append(0)
                .append(" OR (").append(FOLLOW_TYPE).append("=").append(1).append(" AND ")
                .append(!followType1 && !unlocked ? "1=0)" : "1=1)")
                .append(" OR (").append(FOLLOW_TYPE).append("=").append(2).append(" AND ")
                .append(!followType2 && !unlocked ? "1=0)" : "1=1)")
                .append(" OR (").append(FOLLOW_TYPE).append("=").append(4).append(" AND ")
                .append(!followType4 && !unlocked ? "1=0)" : "1=1)")
                .append(" OR (").append(FOLLOW_TYPE).append("=").append(3).append(" AND ")
                .append(!followType3 && !unlocked ? "1=0)" : "1=1)")
                .append(") AND ID ").append(comparison);

        if (inclusive) {
            sb.append("=");
        }

        sb.append(" ").append(startId);

        if (hasFilter) {
            appendSearchCondition(sb, "A");
        }

        sb.append(" ORDER BY ID ").append(order).append(" LIMIT ").append(limit);
    }

    /**
     * Removes each user's entry in listName for this account in one transaction; users not queued
     * are simply not found.
     */
    public synchronized void removeUsers(final String userId, final String listName, final List<User> users) {
        // user listeden siliniyor
        final StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ").append(BULK_OPERATIONS_LIST).append(" WHERE ")
                .append(USER_ID).append("=? AND ")
                .append(FK_USER_ID).append("=? AND ")
                .append(TYPE).append("=?");

        try {
            writeDatabase.beginTransaction();
            final SQLiteStatement stmt = writeDatabase.compileStatement(sb.toString());

            for (User u : users) {
                stmt.bindString(1, userId);
                stmt.bindString(2, u.getPk());
                stmt.bindString(3, listName);
                stmt.execute();
                stmt.clearBindings();
            }

            stmt.close();
            writeDatabase.setTransactionSuccessful();
        } finally {
            writeDatabase.endTransaction();
        }
    }

    /**
     * mevcut kullanıcı listesine ekleme yapar.
     *
     * @param userId   kullanıcı kodu
     * @param listName takipçi listesi ("follows", "followed-by")
     * @param users    takipçi listesi
     */
    public synchronized void insertUsers(final String userId, final String listName, final List<User> users) {
        final String tableName;

        // Only the exact string 'follows' picks the follows table; any other listName writes to
        // followed-by.
        if (listName.equals(BTN_FOLLOW_PRS)) {
            tableName = TABLE_CUR_FOLLOWS_USER_LISTS + "_" + userId;
        } else {
            tableName = TABLE_CUR_FOLLOWED_BYS_USER_LISTS + "_" + userId;
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(tableName).append(" (").append(FK_USER_ID).append(") VALUES (?)");

        try {
            writeDatabase.beginTransaction();
            final SQLiteStatement stmt = writeDatabase.compileStatement(sb.toString());

            for (User u : users) {
                stmt.bindString(1, u.getPk());
                stmt.execute();
                stmt.clearBindings();
            }

            stmt.close();
            writeDatabase.setTransactionSuccessful();
        } finally {
            writeDatabase.endTransaction();
        }
    }

    /**
     * tüm kullanıcı listesine toplu kayıt girişi yapar.
     *
     * @param userId     kullanıcı kodu
     * @param listUsers  kaydedilecek kullanıcılar
     */
    public synchronized void saveUsers(final String userId, final List<User> listUsers) {

        // Each saveUser call runs its own update and possible insert; no transaction wraps the
        // list.
        for (final User user : listUsers) {
            saveUser(userId, user);
        }
    }

    /**
     * tüm kullanıcı listesine kayıt girişi yapar.
     *
     * @param userId  kullanıcı kodu
     * @param user    user
     */
    public synchronized void saveUser(String userId, User user) {
        // Upserts one user into ALL_USER_LISTS_<id>; CREATION_TIME is refreshed on update as well
        // as on insert.
        final String tableName = UserListDatabase.TABLE_ALL_USER_LISTS + "_" + userId;

        final ContentValues values = new ContentValues();
        values.put(UserListDatabase.USERNAME, user.getUsername());
        values.put(UserListDatabase.FULL_NAME, user.getFull_name());
        values.put(UserListDatabase.PROFILE_URL, user.getProfile_pic_url());
        values.put(UserListDatabase.CREATION_TIME, AppUtils.currentTimestamp());

        final String where = UserListDatabase.FK_USER_ID + "=?";
        final int i = writeDatabase.update(tableName, values, where, new String[]{user.getPk()});

        if (i <= 0) {
            values.put(UserListDatabase.FK_USER_ID, user.getPk());
            writeDatabase.insert(tableName, null, values);
        }
    }

    /**
     * mevcut işlem listesine ekleme yapar.
     *
     * @param userId        kullanıcı kodu
     * @param operationType işlemin cinsi
     */
    public synchronized void insertPRSBulkOperations(String userId, int operationType, int startId, int limit,
            boolean onlyMutuals, boolean descending, boolean isCurrent, int filterType, int interactionType,
            String textFilter) {
        // Copies users from the type-specific source list into the waiting-to-be-followed list.
        // All rows of one call get the same timestamp, because currentTimestamp is read once while
        // building the SQL.
        boolean hasFilter = isNotEmpty(textFilter);
        final String listName = TYPE_WAITING_TO_BE_FOLLOWED;

        final StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(BULK_OPERATIONS_LIST).append(" (")
                .append(USER_ID).append(",")
                .append(FK_USER_ID).append(",")
                .append(TYPE).append(",")
                .append(USERNAME).append(",")
                .append(FULL_NAME).append(",")
                .append(PROFILE_URL).append(",")
                .append(CREATION_TIME).append(")")
                .append(" SELECT DISTINCT '").append(userId).append("',")
                .append("BLK.").append(FK_USER_ID).append(",'")
                .append(listName).append("',")
                .append("BLK.").append(USERNAME).append(",")
                .append("BLK.").append(FULL_NAME).append(",")
                .append("BLK.").append(PROFILE_URL).append(",")
                .append("'").append(AppUtils.currentTimestamp()).append("' ");

        // Excludes users already queued and users already followed, so repeating the call adds
        // nobody twice.
        appendExcludeClause(userId, listName, operationType, startId, limit, hasFilter, onlyMutuals, descending,
                isCurrent, filterType, interactionType, sb);

        // Args come from the same operationType and hasFilter used to build the clause, so the
        // placeholder count matches.
        final String[] selectionArgs = buildArgsByType(userId, operationType, hasFilter, textFilter);
        writeDatabase.execSQL(sb.toString(), selectionArgs);
    }

    /**
     * Counts what insertPRSBulkOperations would add for the same arguments.
     */
    public synchronized int countBulkOperations(final String userId, final int operationType, final int startId,
            final int limit, final boolean onlyMutuals, final boolean descending, final boolean isCurrent,
            final int filterType, final int interactionType, final String textFilter) {
        int count = 0;

        boolean hasFilter = isNotEmpty(textFilter);
        final String listName = TYPE_WAITING_TO_BE_FOLLOWED;

        final StringBuilder sb = new StringBuilder();

        sb.append("SELECT COUNT(DISTINCT BLK.").append(FK_USER_ID).append(") AS CNT ");

        appendExcludeClause(userId, listName, operationType, startId, limit, hasFilter, onlyMutuals, descending,
                isCurrent, filterType, interactionType, sb);

        if (readDatabase != null) {
            final String[] selectionArgs = buildArgsByType(userId, operationType, hasFilter, textFilter);
            final Cursor cursor = readDatabase.rawQuery(sb.toString(), selectionArgs);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Wraps the type's source as BLK and drops ids already in the waiting-to-be-followed queue or
     * in CUR_FOLLOWS_USER_LISTS_<id>. The source must expose FK_USER_ID, USERNAME, FULL_NAME and
     * PROFILE_URL under those names for the outer SELECT.
     */
    private void appendExcludeClause(String userId, String listName, int operationType, int startId, int limit,
            boolean hasFilter, boolean onlyMutuals, boolean descending, boolean isCurrent, int filterType,
            int interactionType, StringBuilder sb) {
        sb.append(" FROM (");
        appendBulkSourceByType(sb, userId, operationType, startId, limit, hasFilter, onlyMutuals, descending,
                isCurrent, filterType, interactionType);
        sb.append(") BLK WHERE BLK.").append(FK_USER_ID).append(" NOT IN (SELECT ").append(FK_USER_ID)
                .append(" FROM ").append(BULK_OPERATIONS_LIST).append(" WHERE ").append(USER_ID).append("='")
                .append(userId).append("' AND ").append(TYPE).append("='").append(listName).append("'")
                .append(") AND BLK.").append(FK_USER_ID).append(" NOT IN (SELECT ").append(FK_USER_ID)
                .append(" FROM ").append(TABLE_CUR_FOLLOWS_USER_LISTS + "_" + userId).append(")");
    }

    /**
     * Chooses the source query by operationType. Types 6, 5, 4, 8, 14, 15, 18 and 16 have
     * dedicated builders. All other types read from a named history list.
     */
    private void appendBulkSourceByType(StringBuilder sb, String userId, int operationType, int startId, int limit,
            boolean hasFilter, boolean onlyMutuals, boolean descending, boolean isCurrent, int filterType,
            int interactionType) {
        if (operationType == 6) {
            // The mutual source includes the cursor row and reads in the direction descending
            // gives.
            buildCandidateColumns(userId, startId, limit, hasFilter, true, descending, sb);
        } else if (operationType == 5 || operationType == 4) {
            String listType = (operationType == 5) ? "FANS" : "NOT_FOLLOWED_BY";
            appendUserSelect(userId, listType, startId, limit, hasFilter, true, descending, sb);
        } else if (operationType == 8) {
            // ascending is !descending, matching type 8 in appendQueryByType.
            appendSelectColumns(FK_USER_ID, userId, startId, limit, hasFilter, onlyMutuals, isCurrent,
                    !descending, filterType, interactionType, sb);
        } else if (operationType == 14 || operationType == 15) {
            // The whole follows (14) or followers (15) list, as appendQueryByType reads it
            sb.append("SELECT A.").append(ID).append(",A.").append(FK_USER_ID).append(",B.").append(CREATION_TIME)
                    .append(",B.").append(USERNAME).append(",B.").append(FULL_NAME).append(",B.").append(PROFILE_URL);
            buildFollowQuery(userId, operationType == 14 ? BTN_FOLLOW_PRS : BTN_FOLLOWED_BY_PRS, startId, limit, hasFilter, true, sb);
        } else if (operationType == 18) {
            buildActivityColumns(userId, startId, limit, hasFilter, descending, onlyMutuals, filterType, sb);
        } else if (operationType == 16) {
            // Type 16 reads the queue itself with inclusive true.
            appendSelectColumns(userId, startId, limit, true, hasFilter, descending, sb);
        } else {
            // işlem tipine göre kaynak liste seçiliyor
            String listType;
            int status;
            if (operationType == 1) {
                listType = BTN_FOLLOWED_BY_PRS;
                status = 1;
            } else if (operationType == 0) {
                listType = BTN_FOLLOW_PRS;
                status = 1;
            } else if (operationType == 3) {
                listType = BTN_FOLLOWED_BY_PRS;
                status = 0;
            } else if (operationType == 2) {
                listType = BTN_FOLLOW_PRS;
                status = 0;
            } else {
                // Maps the remaining types to history lists exactly as historyListName does, and
                // sets STATUS as appendRelationSelect does, so buildArgsByType's history arguments
                // line up.
                listType = operationType == 11 ? "white-list"
                        : operationType == 23 ? "black"
                        : operationType == 10 ? "you-blocked"
                        : operationType == 7 ? "block"
                        : operationType == 12 ? "auto-unfollowed"
                        : operationType == 19 ? "waiting-to-be-blocked"
                        : operationType == 20 ? "waiting-to-be-unblocked"
                        : operationType == 22 ? "rejecteds"
                        : operationType == 21 ? "unanswereds"
                        : operationType == 17 ? "to-be-liked" : "waiting-to-be-unfollowed";
                status = 1;
            }

            // A range starts at the row of its cursor, as in appendRelationSelect
            appendHistorySelect(userId, listType, status, startId, limit, hasFilter, true, descending, sb);
        }
    }

    public int getLastId(String userId, int limit, boolean descending, String textFilter) {
        boolean hasFilter = isNotEmpty(textFilter);

        // Stays Integer.MAX_VALUE when the page is empty. The first page starts at
        // Integer.MAX_VALUE or 0 with the cursor included.
        int lastId = Integer.MAX_VALUE;
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT A.").append(ID).append(",A.").append(FK_USER_ID);
        appendListFilter(userId, (descending ? Integer.MAX_VALUE : 0), limit,
                true, hasFilter, descending, sb);

        if (readDatabase != null) {
            final String[] selectionArgs = buildLikeArgs(hasFilter, textFilter);
            final Cursor cursor = readDatabase.rawQuery(sb.toString(), selectionArgs);
            // moveToLast reads the final row in sort order: the smallest ID when descending is true,
            // the largest otherwise.
            if (cursor != null && cursor.moveToLast()) {
                lastId = cursor.getInt(cursor.getColumnIndex(ID));
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return lastId;
    }

    /**
     * Counts every visible queue row: the start cursor covers all IDs and the limit is
     * Integer.MAX_VALUE.
     */
    public synchronized int countUsers(String userId, boolean descending, String searchText) {
        boolean hasFilter = isNotEmpty(searchText);

        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(A.").append(FK_USER_ID).append(") AS CNT");

        int count = 0;
        appendListFilter(userId, (descending ? Integer.MAX_VALUE : 0), Integer.MAX_VALUE, true, hasFilter, descending, sb);

        if (readDatabase != null) {
            final String[] selectionArgs = buildLikeArgs(hasFilter, searchText);
            final Cursor cursor = readDatabase.rawQuery(sb.toString(), selectionArgs);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * newFirst is appendListFilter's descending flag; inclusive true makes the range start at
     * startId.
     */
    private synchronized void appendDistinctUsers(final StringBuilder sb, final String userId, final int startId,
            final int limit, final boolean hasFilter, final boolean newFirst) {
        sb.append("SELECT DISTINCT A.").append(FK_USER_ID);

        appendListFilter(userId, startId, limit, true, hasFilter, newFirst, sb);
    }

    /**
     * Deletes queued waiting-to-be-followed rows whose users fall in the type's page. The IN
     * subquery holds the only placeholders, so buildArgsByType alone supplies them.
     */
    public synchronized void deleteBulkOperations(final String userId, final int operationType, final int startId,
            final int limit, final boolean onlyMutuals, final boolean descending, final boolean isCurrent,
            final int filterType, final int interactionType, final String textFilter) {

        boolean hasFilter = isNotEmpty(textFilter);

        final StringBuilder sb = new StringBuilder();
        sb.append("DELETE ");
        appendDeleteSource(userId, operationType, startId, limit, onlyMutuals, descending, isCurrent, filterType,
                interactionType, hasFilter, sb);

        final String[] selectionArgs = buildArgsByType(userId, operationType, hasFilter, textFilter);
        writeDatabase.execSQL(sb.toString(), selectionArgs);
    }

    protected void appendDeleteSource(String userId, int operationType, int startId, int limit, boolean onlyMutuals,
            boolean descending, boolean isCurrent, int filterType, int interactionType, boolean hasFilter,
            StringBuilder sb) {
        sb.append(" FROM ").append(BULK_OPERATIONS_LIST)
                .append(" WHERE ").append(USER_ID).append("='").append(userId).append("' AND ")
                .append(TYPE).append("='").append(TYPE_WAITING_TO_BE_FOLLOWED).append("' AND ")
                .append(FK_USER_ID).append(" IN (");

        appendQueryByType(sb, userId, operationType, startId, limit, hasFilter, onlyMutuals, descending,
                isCurrent, filterType, interactionType);

        sb.append(")");
    }

    /**
     * Counts users of the type's page that are already queued, through appendBulkFilter.
     */
    public synchronized int countDistinctUsers(String userId, int operationType, int startId, int limit,
            boolean onlyMutuals, boolean descending, boolean isCurrent, int filterType, int interactionType,
            String textFilter) {
        int count = 0;

        boolean hasFilter = isNotEmpty(textFilter);
        final StringBuilder sb = new StringBuilder();

        sb.append("SELECT COUNT(DISTINCT ").append(FK_USER_ID).append(") AS CNT ");

        appendBulkFilter(userId, TYPE_WAITING_TO_BE_FOLLOWED, operationType, startId, limit, hasFilter,
                onlyMutuals, descending, isCurrent, filterType, interactionType, sb);

        if (readDatabase != null) {
            final String[] selectionArgs = buildArgsByType(userId, operationType, hasFilter, textFilter);
            final Cursor cursor = readDatabase.rawQuery(sb.toString(), selectionArgs);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * A repeat call updates the existing row without touching CREATION_TIME, so the first send
     * time is kept.
     */
    public synchronized void upsertSendMessage(String userId, String userPk) {
        final ContentValues values = new ContentValues();
        values.put(FK_USER_ID, userPk);

        final String where = USER_ID + "=? AND " + FK_USER_ID + "=?";
        final int i = writeDatabase.update(TABLE_SEND_MESSAGE, values, where, new String[]{userId, userPk});

        if (i <= 0) {
            values.put(USER_ID, userId);
            values.put(CREATION_TIME, AppUtils.currentTimestamp());
            writeDatabase.insert(TABLE_SEND_MESSAGE, null, values);
        }
    }

    /**
     * True when any row exists for the pair. Not synchronized.
     */
    public boolean hasSendMessage(String userId, String fkUserId) {
        boolean found = false;
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(FK_USER_ID).append(" FROM ").append(TABLE_SEND_MESSAGE).append(" WHERE ")
                .append(USER_ID).append("=? AND ").append(FK_USER_ID).append("=?");

        if (readDatabase != null) {
            final Cursor cursor = readDatabase.rawQuery(sb.toString(), new String[]{userId, fkUserId});
            if (cursor != null && cursor.moveToNext()) {
                found = true;
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return found;
    }

    /**
     * Upsert by account and MEDIA_ID. Action type 2 presets COMMENTED to 1 and type 3 presets
     * LIKED to 1, so only the other action stays pending; type 1 leaves both at their default 0. A
     * flag set by an earlier save stays set.
     */
    public synchronized void saveMedia(final String userId, final MediaItem item) {
        StringBuilder sb = new StringBuilder();
        sb.append(USER_ID).append("=? AND ").append(MEDIA_ID).append("=?");
        final ContentValues values = new ContentValues();

        values.put(SHORTCODE, item.getShortcode());
        values.put(ACTION_TYPE, item.getActionType());
        values.put(STANDARD_RESOLUTION, item.getStandardResolution());

        values.put(LOW_RESOLUTION, item.getLowResolution());
        values.put(COMMENT_TEXT, item.getCommentText());
        values.put(CREATION_TIME, AppUtils.currentTimestamp());

        if (item.getActionType() == 2) {
            values.put(COMMENTED, 1);
        }

        if (item.getActionType() == 3) {
            values.put(LIKED, 1);
        }

        int updateCount = writeDatabase.update(TABLE_TO_BE_PROCESSED_MEDIAS, values, sb.toString(),
                new String[]{userId, item.getMediaId()});
        if (updateCount <= 0) {
            values.put(UserListDatabase.USER_ID, userId);
            values.put(UserListDatabase.MEDIA_ID, item.getMediaId());
            writeDatabase.insert(TABLE_TO_BE_PROCESSED_MEDIAS, null, values);
        }
    }

    /**
     * Action 2 sets LIKED; any other action sets COMMENTED.
     */
    public synchronized void markMediaDone(String userId, String mediaId, int action) {
        StringBuilder sb = new StringBuilder();
        sb.append(USER_ID).append("=? AND ").append(MEDIA_ID).append("=?");

        final ContentValues values = new ContentValues();
        String actColName = (action == 2) ? LIKED : COMMENTED;
        values.put(actColName, 1);

        writeDatabase.update(TABLE_TO_BE_PROCESSED_MEDIAS, values, sb.toString(), new String[]{userId, mediaId});
    }

    /**
     * Copies every media of the account whose flag for this action is already 1 into the log, all
     * with one timestamp. Media logged before are logged again.
     */
    public synchronized void logMediaAction(String userId, int action) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(TABLE_TO_BE_PROCESSED_MEDIAS_LOG).append(" (")
                .append(USER_ID).append(",")
                .append(MEDIA_ID).append(",")
                .append(ACTION_TYPE).append(",")
                .append(CREATION_TIME).append(")")
                .append(" SELECT ?,")
                .append(MEDIA_ID).append(",")
                .append(action).append(",'")
                .append(AppUtils.currentTimestamp()).append("' FROM ").append(TABLE_TO_BE_PROCESSED_MEDIAS)
                .append(" WHERE ")
                .append(USER_ID).append("=? AND ")
                .append((action == 2) ? LIKED : COMMENTED).append("=").append(1);

        writeDatabase.execSQL(sb.toString(), new Object[]{userId, userId});
    }

    /**
     * Reads the log, so it stays true after removeCompletedMedias deletes the media row.
     */
    public synchronized boolean hasMediaAction(String userId, String mediaId, int actionType) {
        boolean hasAction = false;
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(*) CNT FROM ").append(TABLE_TO_BE_PROCESSED_MEDIAS_LOG).append(" WHERE ")
                .append(USER_ID).append("=? AND ")
                .append(MEDIA_ID).append("=? AND ")
                .append(ACTION_TYPE).append("=?");

        if (readDatabase != null) {
            final Cursor cursor = readDatabase.rawQuery(sb.toString(), new String[]{userId, mediaId, String.valueOf(actionType)});
            if (cursor != null && cursor.moveToNext()) {
                hasAction = (cursor.getInt(cursor.getColumnIndex("CNT")) > 0);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasAction;
    }

    /**
     * Pending media for the action, newest ID first; only USER_ID is a placeholder.
     */
    public synchronized List<MediaItem> getMedias(String userId, int action, int offset, int limit) {
        List<MediaItem> medias = new ArrayList<>();
        final StringBuilder sb = new StringBuilder();
        appendMediaSelect(userId, action, offset, limit, sb);

        if (readDatabase != null) {
            final Cursor cursor = readDatabase.rawQuery(sb.toString(), new String[]{userId});
            while (cursor != null && cursor.moveToNext()) {
                final MediaItem item = new MediaItem();
                item.setMediaId(cursor.getString(cursor.getColumnIndex(MEDIA_ID)));
                item.setShortcode(cursor.getString(cursor.getColumnIndex(SHORTCODE)));
                item.setActionType(cursor.getInt(cursor.getColumnIndex(ACTION_TYPE)));
                item.setStandardResolution(cursor.getString(cursor.getColumnIndex(STANDARD_RESOLUTION)));
                item.setLowResolution(cursor.getString(cursor.getColumnIndex(LOW_RESOLUTION)));
                item.setCommentText(cursor.getString(cursor.getColumnIndex(COMMENT_TEXT)));
                item.setCreationTime(AppUtils.parseDate(cursor.getString(cursor.getColumnIndex(CREATION_TIME))));
                item.setLiked(cursor.getInt(cursor.getColumnIndex(LIKED)) == 1);
                item.setCommented(cursor.getInt(cursor.getColumnIndex(COMMENTED)) == 1);

                medias.add(item);
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return medias;
    }

    private void appendMediaSelect(String userId, int action, int offset, int limit, StringBuilder sb) {
        sb.append("SELECT ")
                .append(ID).append(",")
                .append(USER_ID).append(",")
                .append(MEDIA_ID).append(",")
                .append(SHORTCODE).append(",")
                .append(ACTION_TYPE).append(",")
                .append(STANDARD_RESOLUTION).append(",")
                .append(LOW_RESOLUTION).append(",")
                .append(COMMENT_TEXT).append(",")
                .append(CREATION_TIME).append(",")
                .append(LIKED).append(",")
                .append(COMMENTED);

        appendPendingMediaQuery(userId, action, offset, limit, sb);
    }

    /**
     * Per-user tables are named by appending "_" and the user id to a base table name, for
     * example ALL_USER_LISTS_ followed by the id.
     */
    static final String
            // Table names
            PARAMETERS_TABLE = "PARAMETERS",

            // Column names
            FK_USER_ID = "FK_USER_ID",
            ID = "ID",
            FULL_NAME = "FULL_NAME",
            CREATION_TIME = "CREATION_TIME",
            PROFILE_URL = "PROFILE_URL",
            USERNAME = "USERNAME",
            STATUS = "STATUS",
            TYPE = "TYPE",
            GENDER = "GENDER",
            NAME = "NAME",
            SUCCESSFUL_UPDATE = "SUCCESSFUL_UPDATE",
            TEMP_SUCCESSFUL_UPDATE = "TEMP_SUCCESSFUL_UPDATE",
            LAST_POST_DATE = "LAST_POST_DATE",
            POSTS = "POSTS",
            FOLLOWERS = "FOLLOWERS",
            FOLLOWINGS = "FOLLOWINGS",
            LIKES_COUNT = "LIKES_COUNT",
            COMMENTS_COUNT = "COMMENTS_COUNT",
            LIKES_COUNT_1_WEEK = "LIKES_COUNT_1_WEEK",
            LIKES_COUNT_1_MONTH = "LIKES_COUNT_1_MONTH",
            LIKES_COUNT_3_MONTHS = "LIKES_COUNT_3_MONTHS",
            LIKES_COUNT_6_MONTHS = "LIKES_COUNT_6_MONTHS",
            COMMENTS_COUNT_1_WEEK = "COMMENTS_COUNT_1_WEEK",
            COMMENTS_COUNT_1_MONTH = "COMMENTS_COUNT_1_MONTH",
            COMMENTS_COUNT_3_MONTHS = "COMMENTS_COUNT_3_MONTHS",
            COMMENTS_COUNT_6_MONTHS = "COMMENTS_COUNT_6_MONTHS",
            IS_PRIVATE = "IS_PRIVATE",
            MEDIA_ID = "MEDIA_ID",
            PARAMETER_NAME = "PARAMETER_NAME",
            PARAMETER_VALUE = "PARAMETER_VALUE";

    /**
     * Counts all pending rows with offset 0 and limit Integer.MAX_VALUE. Not synchronized.
     */
    public int countPendingMedias(String userId, int action) {
        StringBuilder countQuery = new StringBuilder();
        countQuery.append("SELECT COUNT(").append(ID).append(") AS CNT ");
        appendPendingMediaQuery(userId, action, 0, Integer.MAX_VALUE, countQuery);
        int pendingMediaTotal = 0;
        if (readDatabase != null) {
            Cursor pendingMediaCursor = readDatabase.rawQuery(countQuery.toString(), new String[]{userId});
            if (pendingMediaCursor != null && pendingMediaCursor.moveToFirst()) {
                pendingMediaTotal = pendingMediaCursor.getInt(pendingMediaCursor.getColumnIndex("CNT"));
            }
            if (pendingMediaCursor != null) {
                pendingMediaCursor.close();
            }
        }
        return pendingMediaTotal;
    }

    /**
     * True when the media is stored for the account and the flag for this action is still 0;
     * action 2 checks LIKED, any other COMMENTED.
     */
    public boolean hasPendingMedia(String userId, String mediaId, int action) {
        StringBuilder countQuery = new StringBuilder()
                .append("SELECT COUNT(").append(ID).append(") AS CNT ")
                .append(" FROM ").append("TO_BE_PROCESSED_MEDIAS")
                .append(" WHERE ")
                .append("USER_ID").append("=? AND ")
                .append(action == 2 ? "LIKED" : "COMMENTED").append("=0")
                .append(" AND ").append(MEDIA_ID).append("=?");
        boolean hasPendingMedia = false;
        if (readDatabase != null) {
            Cursor pendingMediaCursor = readDatabase.rawQuery(countQuery.toString(), new String[]{userId, mediaId});
            if (pendingMediaCursor != null && pendingMediaCursor.moveToFirst()) {
                hasPendingMedia = pendingMediaCursor.getInt(pendingMediaCursor.getColumnIndex("CNT")) > 0;
            }
            if (pendingMediaCursor != null) {
                pendingMediaCursor.close();
            }
        }
        return hasPendingMedia;
    }

    // Appends the FROM/WHERE part selecting the user's medias not yet liked (action 2) or commented (otherwise).
    private void appendPendingMediaQuery(String userId, int action, int offset, int limit, StringBuilder countQuery) {
        // ORDER BY, LIMIT and OFFSET end the fragment, so callers cannot append further conditions
        // after it.
        countQuery
                .append(" FROM ").append("TO_BE_PROCESSED_MEDIAS")
                .append(" WHERE ")
                .append("USER_ID").append("=? AND ")
                .append(action == 2 ? "LIKED" : "COMMENTED").append("=0")
                .append(" ORDER BY ").append(ID).append(" DESC ")
                .append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
    }

    // Action types: 1 = like and comment, 2 = like, 3 = comment.
    public synchronized void removeCompletedMedias(String userId) {
        // Type 1 needs both flags, type 2 LIKED and type 3 COMMENTED; rows of any other action
        // type are never deleted here.
        StringBuilder deleteSql = new StringBuilder()
                .append("DELETE FROM ").append("TO_BE_PROCESSED_MEDIAS").append(" WHERE ").append("USER_ID")
                .append("=? AND ((").append("ACTION_TYPE").append("=").append(1)
                .append(" AND ").append("LIKED").append("=1 AND ").append("COMMENTED").append("=1) OR ")
                .append("(").append("ACTION_TYPE").append("=").append(2)
                .append(" AND ").append("LIKED").append("=1) OR")
                .append("(").append("ACTION_TYPE").append("=").append(3)
                .append(" AND ").append("COMMENTED").append("=1))");
        writeDatabase.execSQL(deleteSql.toString(), new Object[]{userId});
    }

    public synchronized void markMediaCompleted(String userId, int action) {
        StringBuilder updateSql = new StringBuilder();
        updateSql
                .append("UPDATE ").append("TO_BE_PROCESSED_MEDIAS")
                .append(" SET ").append(action == 2 ? "LIKED" : "COMMENTED").append("=1")
                .append(" WHERE ").append("USER_ID").append("=? AND ").append(MEDIA_ID)
                .append(" IN (SELECT ").append(MEDIA_ID);
        appendPendingMediaQuery(userId, action, 0, Integer.MAX_VALUE, updateSql);
        updateSql.append(")");
        // userId is bound twice: once for the outer WHERE and once for the USER_ID placeholder
        // inside the subquery. Because the subquery pages with OFFSET 0 and LIMIT
        // Integer.MAX_VALUE, every pending media of the user is flagged, not just one.
        writeDatabase.execSQL(updateSql.toString(), new Object[]{userId, userId});
        // Runs right after flagging, so media whose other action was already done are deleted at
        // once.
        removeCompletedMedias(userId);
    }

    /**
     * Matching rows in ID order, oldest first; each TextPair holds the parameter name, then its
     * value.
     */
    public synchronized List<TextPair> getAutoCommentParameters(String userId) {
        List<TextPair> parameters = new ArrayList<>();
        StringBuilder listQuery = new StringBuilder()
                .append("SELECT ")
                .append(PARAMETER_VALUE).append(",").append(PARAMETER_NAME)
                .append(" FROM ").append(PARAMETERS_TABLE)
                .append(" WHERE ").append(PARAMETER_NAME).append(" LIKE ")
                .append("?")
                .append(" ORDER BY ")
                .append(ID);
        if (readDatabase != null) {
            Cursor cursor = readDatabase.rawQuery(listQuery.toString(),
                    new String[]{"AUTO_COMMENT_CONTENT" + "_" + userId + "%"});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    TextPair pair = new TextPair(
                            cursor.getString(cursor.getColumnIndex(PARAMETER_NAME)),
                            cursor.getString(cursor.getColumnIndex(PARAMETER_VALUE))
                    );
                    parameters.add(pair);
                }
                cursor.close();
            }
        }
        return parameters;
    }

    /**
     * The newest matching row by ID, or null when none exists.
     */
    public synchronized TextPair getLatestAutoCommentParameter(String userId) {
        TextPair parameter = null;
        StringBuilder listQuery = new StringBuilder()
                .append("SELECT ")
                .append(PARAMETER_VALUE).append(",").append(PARAMETER_NAME)
                .append(" FROM ").append(PARAMETERS_TABLE)
                .append(" WHERE ").append(PARAMETER_NAME).append(" LIKE ")
                .append("?")
                .append(" ORDER BY ")
                .append(ID).append(" DESC");
        if (readDatabase != null) {
            Cursor cursor = readDatabase.rawQuery(listQuery.toString(),
                    new String[]{"AUTO_COMMENT_CONTENT" + "_" + userId + "%"});
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    parameter = new TextPair(
                            cursor.getString(cursor.getColumnIndex(PARAMETER_NAME)),
                            cursor.getString(cursor.getColumnIndex(PARAMETER_VALUE))
                    );
                }
                cursor.close();
            }
        }
        return parameter;
    }

    /**
     * The two history calls always run. The list, totals and count updates run only when the
     * per-user follows table exists. The stored following count drops by the number unfollowed, so 120
     * with 5 unfollowed becomes 115. This is skipped when totals or the count are null.
     */
    public void recordUnfollows(List<String> unfollowedList, String userId, boolean autoUnfollowed, String listName) {
        // Removes the 'waiting-to-be-unfollowed' entries of these ids; the added list is empty.
        // The method is not synchronized as a whole, so other calls can run between its steps.
        replaceHistory(userId, new ArrayList<>(), unfollowedList, "waiting-to-be-unfollowed");
        if (autoUnfollowed) {
            replaceHistory(userId, unfollowedList, new ArrayList<>(), "auto-unfollowed");
        }
        String followsMarkerTable = TABLE_CUR_FOLLOWS_USER_LISTS + "_" + userId;
        if (hasTable(followsMarkerTable)) {
            deleteListEntries(userId, unfollowedList, TABLE_CUR_FOLLOWS_USER_LISTS);
            // Status 0 records each id as a lost follow, with listName stored as SOURCE.
            insertSnapshot(userId, unfollowedList, "follows", 0, listName);
            saveTotalsDif(userId, new FollowChange(unfollowedList.size(), 0, "follows"));
            // Counts are recomputed from the lists after the deletion, so they include this
            // change.
            saveListCounts(userId, countMutualFollows(userId), countUnmatched(userId, "FANS"), countUnmatched(userId, "NOT_FOLLOWED_BY"));
            ActivityCounts counts = loadTotals(userId);
            if (counts != null && counts.getFollowingCount() != null) {
                counts.setFollowingCount(counts.getFollowingCount() - unfollowedList.size());
                // saveTotals diffs against the stored count, so FOLLOWS_DIF becomes minus the
                // number unfollowed. Example: 120 with 5 unfollowed stores 115 and FOLLOWS_DIF -5.
                saveTotals(userId, counts);
            }
        }
    }

    /**
     * Entries are removed from 'waiting-to-be-followed' unconditionally. The rest needs both the
     * follows table and the all-lists table of the user. The following count rises by the size of
     * waitingToBeFollowed, so 40 and 3 gives 43.
     */
    public void recordFollows(List<String> waitingToBeFollowed, List<User> followedUsers, String userId, String listName) {
        // followedUsers drives the queue removal, list inserts and gained count;
        // waitingToBeFollowed drives the history snapshot and the following-count increase.
        removeUsers(userId, "waiting-to-be-followed", followedUsers);
        // Both checks use readDatabase; the follows insert and the user save below need these
        // tables.
        boolean hasFollowsTable = hasTable(TABLE_CUR_FOLLOWS_USER_LISTS + "_" + userId);
        boolean hasAllListsTable = hasTable(TABLE_ALL_USER_LISTS + "_" + userId);
        if (hasFollowsTable && hasAllListsTable) {
            insertUsers(userId, "follows", followedUsers);
            saveUsers(userId, followedUsers);
            insertSnapshot(userId, waitingToBeFollowed, "follows", 1, listName);
            saveTotalsDif(userId, new FollowChange(0, followedUsers.size(), "follows"));
            saveListCounts(userId, countMutualFollows(userId), countUnmatched(userId, "FANS"), countUnmatched(userId, "NOT_FOLLOWED_BY"));
            ActivityCounts counts = loadTotals(userId);
            if (counts != null && counts.getFollowingCount() != null) {
                counts.setFollowingCount(counts.getFollowingCount() + waitingToBeFollowed.size());
                saveTotals(userId, counts);
            }
        }
    }

    /**
     * Exact match on both columns; importGenderCsv stores names upper-cased with Locale.US.
     */
    public synchronized boolean hasGender(String name, String gender) {
        StringBuilder hasGenderQuery = new StringBuilder()
                .append("SELECT COUNT(*) CNT FROM ")
                .append("GENDER")
                .append(" WHERE ").append(NAME).append("=? AND ").append(GENDER)
                .append("=?");
        boolean hasGender = false;
        if (readDatabase != null) {
            Cursor genderCursor = readDatabase.rawQuery(hasGenderQuery.toString(), new String[]{name, gender});
            if (genderCursor != null && genderCursor.moveToNext()) {
                hasGender = genderCursor.getInt(genderCursor.getColumnIndex("CNT")) > 0;
            }
            if (genderCursor != null) {
                genderCursor.close();
            }
        }
        return hasGender;
    }

    /**
     * Upsert by account and followed user. A null postDate or mediaCount is written as NULL, so an
     * update clears an earlier value. Both success flags take atLeastOnePostRetrieved.
     */
    public synchronized void upsertUserActivity(String myUserId, String userId, Date postDate, Integer mediaCount, Integer followers, Integer followings, boolean isPrivate, boolean atLeastOnePostRetrieved) {
        StringBuilder whereClause = new StringBuilder()
                .append("USER_ID").append("=? AND ").append(FK_USER_ID).append("=?");
        ContentValues values = new ContentValues();
        if (postDate == null) {
            values.putNull(LAST_POST_DATE);
        } else {
            values.put(LAST_POST_DATE, AppUtils.formatDate(postDate));
        }
        if (mediaCount == null) {
            values.putNull(POSTS);
        } else {
            values.put(POSTS, mediaCount);
        }
        values.put(IS_PRIVATE, isPrivate ? 1 : 0);
        values.put(FOLLOWERS, followers);
        values.put(FOLLOWINGS, followings);
        values.put(SUCCESSFUL_UPDATE, atLeastOnePostRetrieved ? 1 : 0);
        values.put(TEMP_SUCCESSFUL_UPDATE, atLeastOnePostRetrieved ? 1 : 0);
        int affectedRows = writeDatabase.update("USER_ACTIVITY", values, whereClause.toString(), new String[]{myUserId, userId});
        if (affectedRows <= 0) {
            values.put("USER_ID", myUserId);
            values.put(FK_USER_ID, userId);
            writeDatabase.insert("USER_ACTIVITY", null, values);
        }
    }

    /**
     * Removes activity rows of users no longer in the account's current followers list.
     */
    public synchronized void removeUnlistedActivity(String userId) {
        writeDatabase.execSQL("DELETE FROM USER_ACTIVITY WHERE USER_ID=?" +
                " AND " + FK_USER_ID + " NOT IN(SELECT " + FK_USER_ID + " FROM " + TABLE_CUR_FOLLOWED_BYS_USER_LISTS + "_" + userId
                + ")", new Object[]{userId});
    }

    /**
     * Adds a bare row for each current follower not yet tracked. New rows start with both flags at
     * 0, so getPendingActivityIds returns them. ORDER BY ID DESC inserts followers from the
     * highest list ID down.
     */
    public synchronized void copyFollowersToActivity(String userId) {
        writeDatabase.execSQL(
                "INSERT INTO USER_ACTIVITY (USER_ID,FK_USER_ID) SELECT ?,FK_USER_ID FROM " + TABLE_CUR_FOLLOWED_BYS_USER_LISTS + "_" + userId
                + " WHERE FK_USER_ID NOT IN (SELECT FK_USER_ID FROM USER_ACTIVITY WHERE USER_ID=?) ORDER BY ID DESC",
                new Object[]{userId, userId});
    }

    /**
     * Applies to every activity row of the account. Setting TEMP_SUCCESSFUL_UPDATE to 0 makes
     * getPendingActivityIds return all of them again.
     */
    public synchronized void markActivitySuccessful(String userId) {
        StringBuilder whereClause = new StringBuilder()
                .append("USER_ID").append("=?");
        ContentValues values = new ContentValues();
        values.put(SUCCESSFUL_UPDATE, 1);
        values.put(TEMP_SUCCESSFUL_UPDATE, 0);
        writeDatabase.update("USER_ACTIVITY", values, whereClause.toString(), new String[]{userId});
    }

    public synchronized List<String> getPendingActivityIds(String userId) {
        List<String> idList = new ArrayList<>();
        StringBuilder listQuery = new StringBuilder()
                .append("SELECT ")
                .append(FK_USER_ID)
                .append(" FROM ").append("USER_ACTIVITY")
                .append(" WHERE ").append("USER_ID").append("=? AND ")
                .append(TEMP_SUCCESSFUL_UPDATE).append("=?");
        if (readDatabase != null) {
            String[] params = new String[]{userId, String.valueOf(0)};
            Cursor cursor = readDatabase.rawQuery(listQuery.toString(), params);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex(FK_USER_ID));
                    idList.add(id);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return idList;
    }

    /**
     * True when no row of the account has SUCCESSFUL_UPDATE 0, which includes an account with no
     * rows at all.
     */
    public synchronized boolean isActivityUpToDate(String userId) {
        StringBuilder listQuery = new StringBuilder()
                .append("SELECT COUNT(*) CNT FROM ").append("USER_ACTIVITY")
                .append(" WHERE ").append("USER_ID").append("=? AND ")
                .append(SUCCESSFUL_UPDATE).append("=?");
        boolean upToDate = false;
        if (readDatabase != null) {
            String[] params = new String[]{userId, String.valueOf(0)};
            Cursor cursor = readDatabase.rawQuery(listQuery.toString(), params);
            if (cursor != null && cursor.moveToNext()) {
                upToDate = cursor.getInt(cursor.getColumnIndex("CNT")) == 0;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return upToDate;
    }

    /**
     * Deletes 'unanswereds' entries of users now in the current follows list.
     */
    public synchronized void removeFollowedFromHistory(String userId) {
        StringBuilder deleteViewsSql = new StringBuilder()
                .append("DELETE FROM ").append("USER_HISTORY")
                .append(" WHERE ")
                .append("USER_ID").append("=? AND ")
                .append(TYPE).append("='").append("unanswereds")
                .append("' AND ").append(FK_USER_ID)
                .append(" IN (SELECT ").append(FK_USER_ID)
                .append(" FROM ").append(TABLE_CUR_FOLLOWS_USER_LISTS).append("_").append(userId);
        deleteViewsSql.append(")");
        writeDatabase.execSQL(deleteViewsSql.toString(), new Object[]{userId});
    }

    /**
     * The page is chosen by ID order, LIMIT and OFFSET, but deletion is by FK_USER_ID, so every
     * 'rejecteds' entry of a selected user goes, including entries outside the page.
     */
    public synchronized void deleteRejectedHistory(String userId, int offset, int limit, boolean latestFirst) {
        StringBuilder deleteViewsSql = new StringBuilder()
                .append("DELETE FROM ").append("USER_HISTORY")
                .append(" WHERE ")
                .append("USER_ID").append("=? AND ")
                .append(TYPE).append("='").append("rejecteds")
                .append("' AND ").append(FK_USER_ID)
                .append(" IN (SELECT ").append(FK_USER_ID)
                .append(" FROM ").append("USER_HISTORY")
                .append(" WHERE ")
                .append("USER_ID").append("=? AND ")
                .append(TYPE).append("='").append("rejecteds")
                .append("' ORDER BY ")
                .append(ID).append(" ").append(latestFirst ? "DESC" : "ASC").append(" LIMIT ")
                .append(limit).append(" OFFSET ").append(offset).append(")");
        writeDatabase.execSQL(deleteViewsSql.toString(), new Object[]{userId, userId});
    }

    /**
     * Copies a page of 'unanswereds' entries into 'waiting-to-be-unfollowed', keeping USER_ID,
     * FK_USER_ID and STATUS and stamping one timestamp. The three USER_ID arguments feed the outer
     * query, the page subquery and the exclusion subquery.
     */
    public synchronized void insertWaitingToBeUnfollowed(String userId, int offset, int limit, boolean latestFirst) {
        StringBuilder insertViewsSql = new StringBuilder();
        insertViewsSql
                .append("INSERT INTO ").append("USER_HISTORY")
                .append(" (")
                .append("USER_ID").append(",")
                .append(FK_USER_ID).append(",")
                .append(STATUS).append(",")
                .append(TYPE).append(",").append(CREATION_TIME)
                .append(") SELECT ")
                .append("USER_ID").append(",")
                .append(FK_USER_ID).append(",")
                .append(STATUS).append(",'")
                .append("waiting-to-be-unfollowed").append("','")
                .append(AppUtils.currentTimestamp())
                .append("' ");
        appendUnansweredHistoryFilter(userId, offset, limit, latestFirst, insertViewsSql);
        writeDatabase.execSQL(insertViewsSql.toString(), new Object[]{userId, userId, userId});
    }

    // Selects a page of unanswered history entries that are not yet waiting to be unfollowed.
    private void appendUnansweredHistoryFilter(String userId, int offset, int limit, boolean latestFirst, StringBuilder insertViewsSql) {
        insertViewsSql
                .append("FROM ").append("USER_HISTORY")
                .append(" WHERE ")
                .append("USER_ID").append("=? AND ")
                .append(TYPE).append("='").append("unanswereds")
                .append("' AND ").append(FK_USER_ID)
                .append(" IN (SELECT ").append(FK_USER_ID)
                .append(" FROM ").append("USER_HISTORY")
                .append(" WHERE ")
                .append("USER_ID").append("=? AND ")
                .append(TYPE).append("='").append("unanswereds")
                .append("'")
                .append(" ORDER BY ")
                .append(ID).append(" ").append(latestFirst ? "DESC" : "ASC").append(" LIMIT ")
                .append(limit).append(" OFFSET ").append(offset).append(")");
        // Users already waiting to be unfollowed are skipped, so a repeated call adds no second
        // entry for them.
        insertViewsSql.append(" AND ").append(FK_USER_ID)
                .append(" NOT IN (SELECT ").append(FK_USER_ID)
                .append(" FROM ").append("USER_HISTORY")
                .append(" WHERE ")
                .append("USER_ID").append("=? AND ")
                .append(TYPE).append("='").append("waiting-to-be-unfollowed")
                .append("')");
    }

    /**
     * Counts the rows insertWaitingToBeUnfollowed would copy for the same arguments; a user with
     * several unanswered entries counts once per entry.
     */
    public synchronized int countUnansweredHistory(String userId, int offset, int limit, boolean latestFirst) {
        StringBuilder insertViewsSql = new StringBuilder();
        insertViewsSql
                .append("SELECT COUNT(*) CNT ");
        appendUnansweredHistoryFilter(userId, offset, limit, latestFirst, insertViewsSql);
        int unansweredHistoryTotal = 0;
        if (readDatabase != null) {
            Cursor unansweredHistoryCursor = readDatabase.rawQuery(insertViewsSql.toString(), new String[]{userId, userId, userId});
            if (unansweredHistoryCursor != null && unansweredHistoryCursor.moveToNext()) {
                unansweredHistoryTotal = unansweredHistoryCursor.getInt(unansweredHistoryCursor.getColumnIndex("CNT"));
            }
            if (unansweredHistoryCursor != null) {
                unansweredHistoryCursor.close();
            }
        }
        return unansweredHistoryTotal;
    }

    /**
     * In one transaction, each user first gets the UPDATE, and the INSERT runs only when it
     * changed no row, so CREATION_TIME is set only for new users. executeUpdateDelete returns the
     * changed-row count.
     */
    public synchronized void upsertAllUserLists(String userId, List<User> allUserLists) {
        SQLiteStatement insertStmt = null, updateStmt = null;
        StringBuilder insertAllUserListSql = new StringBuilder()
                .append("INSERT INTO ")
                .append(TABLE_ALL_USER_LISTS + "_" + userId)
                .append(" (")
                .append(FK_USER_ID).append(",")
                .append(USERNAME).append(",")
                .append(FULL_NAME).append(",")
                .append(PROFILE_URL).append(",")
                .append(CREATION_TIME)
                .append(") VALUES (?,?,?,?,?)");
        StringBuilder updateAllUserListSql = new StringBuilder()
                .append("UPDATE ").append(TABLE_ALL_USER_LISTS)
                .append("_").append(userId).append(" SET ")
                .append(USERNAME).append("=?, ").append(FULL_NAME).append("=?, ")
                .append(PROFILE_URL).append("=? WHERE ")
                .append(FK_USER_ID).append("=?");
        try {
            writeDatabase.beginTransaction();
            insertStmt = writeDatabase.compileStatement(insertAllUserListSql.toString());
            updateStmt = writeDatabase.compileStatement(updateAllUserListSql.toString());
            for (User user : allUserLists) {
                updateStmt.bindString(1, user.getUsername());
                updateStmt.bindString(2, user.getFull_name());
                updateStmt.bindString(3, user.getProfile_pic_url());
                updateStmt.bindString(4, user.getPk());
                int affectedRows = updateStmt.executeUpdateDelete();
                if (affectedRows <= 0) {
                    insertStmt.bindString(1, user.getPk());
                    insertStmt.bindString(2, user.getUsername());
                    insertStmt.bindString(3, user.getFull_name());
                    insertStmt.bindString(4, user.getProfile_pic_url());
                    insertStmt.bindString(5, AppUtils.currentTimestamp());
                    insertStmt.execute();
                    insertStmt.clearBindings();
                }
                updateStmt.clearBindings();
            }
            insertStmt.close();
            updateStmt.close();
            writeDatabase.setTransactionSuccessful();
        } finally {
            writeDatabase.endTransaction();
        }
    }

    /**
     * Adds one STATUS 1 entry of historyType per id in one transaction, without checking for
     * existing entries. Not synchronized.
     */
    public void insertHistoryEntries(String userId, String historyType, List<String> userIds) {
        SQLiteStatement insertStmt = null;
        StringBuilder insertReceivedUserSql = new StringBuilder()
                .append("INSERT INTO ")
                .append("USER_HISTORY")
                .append(" (")
                .append("USER_ID").append(",")
                .append(FK_USER_ID).append(",")
                .append(STATUS).append(",")
                .append(TYPE).append(",")
                .append(CREATION_TIME)
                .append(") VALUES (?, ?, ?, ?, ?)");
        try {
            writeDatabase.beginTransaction();
            insertStmt = writeDatabase.compileStatement(insertReceivedUserSql.toString());
            for (String user : userIds) {
                insertStmt.bindString(1, userId);
                insertStmt.bindString(2, user);
                insertStmt.bindLong(3, 1);
                insertStmt.bindString(4, historyType);
                insertStmt.bindString(5, AppUtils.currentTimestamp());
                insertStmt.execute();
                insertStmt.clearBindings();
            }
            insertStmt.close();
            writeDatabase.setTransactionSuccessful();
        } finally {
            writeDatabase.endTransaction();
        }
    }

    /**
     * The search terms are bound for the two placeholders appendListFilter adds with a keyword. In
     * SQLite, REPLACE deletes any row that conflicts on a unique key before inserting. Nothing runs
     * while writeDatabase is null.
     */
    public void replaceUserList(String userId, int startId, int limit, boolean inclusive, String keyword, boolean descending) {
        boolean doKeywordSearch = isNotEmpty(keyword);
        StringBuilder replaceListSql = new StringBuilder();
        replaceListSql.append("REPLACE INTO ").append(TABLE_ALL_USER_LISTS + "_" + userId)
                .append(" (")
                .append(FK_USER_ID).append(",")
                .append(USERNAME).append(",")
                .append(FULL_NAME).append(",")
                .append(PROFILE_URL).append(",")
                .append(CREATION_TIME).append(") ")
                .append("SELECT ").append(FK_USER_ID).append(",")
                .append(USERNAME).append(",")
                .append(FULL_NAME).append(",")
                .append(PROFILE_URL).append(",")
                .append(CREATION_TIME);
        // appendListFilter supplies ' FROM BULK_OPERATIONS_LIST A ...', so the queue's own profile
        // columns, as filtered by the subscription gate, are copied into ALL_USER_LISTS_<id>.
        appendListFilter(userId, startId, limit, inclusive, doKeywordSearch, descending, replaceListSql);
        if (writeDatabase != null) {
            writeDatabase.execSQL(replaceListSql.toString(), buildLikeArgs(doKeywordSearch, keyword));
        }
    }

    /**
     * 0 means all time, 1 one week, 2 one month, 3 three months and anything else six months.
     * getCommentsCountColumn uses the same numbers, so one filterType picks a matching likes and
     * comments pair.
     */
    private String getLikesCountColumn(int type) {
        if (type == 0) {
            return LIKES_COUNT;
        } else if (type == 1) {
            return LIKES_COUNT_1_WEEK;
        } else if (type == 2) {
            return LIKES_COUNT_1_MONTH;
        } else if (type == 3) {
            return LIKES_COUNT_3_MONTHS;
        } else {
            return LIKES_COUNT_6_MONTHS;
        }
    }

    private String getCommentsCountColumn(int type) {
        if (type == 0) {
            return COMMENTS_COUNT;
        } else if (type == 1) {
            return COMMENTS_COUNT_1_WEEK;
        } else if (type == 2) {
            return COMMENTS_COUNT_1_MONTH;
        } else if (type == 3) {
            return COMMENTS_COUNT_3_MONTHS;
        } else {
            return COMMENTS_COUNT_6_MONTHS;
        }
    }
}
