package tr.net.lorlabex.instagramanalysis.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;

/**
 * SQLCipher open helper that owns the schema and the chained upgrades. Most tables are per
 * account, with the user id appended to the table and index names. Each id must therefore hold
 * only characters allowed in an unquoted SQL identifier.
 */
@SuppressWarnings("unused")
public class UserListDatabase extends SQLiteOpenHelper {
    private static UserListDatabase instance;
    /**
     * The public methods below run their statements on writeDatabase, so it has to be open before
     * any of them is called.
     */
    private SQLiteDatabase readDatabase;
    private SQLiteDatabase writeDatabase;

    /**
     * Static so the migration helpers can ask AppPreferences for the active user id without taking
     * a Context parameter.
     */
    private static Context context;

    /**
     * List of instragram media candidates either to be liked or commented info
     */
    private void createToBeProcessedMediasTables(SQLiteDatabase db) {
        // Every statement here uses IF NOT EXISTS, so calling this again on an existing schema
        // changes nothing.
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

        // SQLite matches IF NOT EXISTS by index name only, so renaming a suffix adds a second
        // index beside the old one instead of replacing it. All of them start with (USER_ID,
        // ACTION_TYPE); the longer ones also cover LIKED or COMMENTED, then MEDIA_ID.
        String index = "TBP_MEDIA";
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
        // Column order matches a lookup of one media for one user and action type, so that check
        // can be answered from this index.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + index + "_1 ON " + TABLE_NAME + " (USER_ID,MEDIA_ID,ACTION_TYPE)");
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
                // The value stored under the global parameter name is repeated for every logged-in
                // user. With no logged-in users nothing is copied.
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
            // Each upgradeToN first calls upgradeTo(N-1) while oldVersion < N, so the bodies run
            // oldest first. From oldVersion 9, the bodies of upgradeTo9, 10, 11 and 12 run in that
            // order; the body of upgradeToN also runs when oldVersion equals N. ADD COLUMN is not
            // guarded and SQLite rejects a column that already exists, so this may only reach a
            // schema without SHOW_AUTO_FOLLOWEDS_NOTIF.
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

            // Reached from upgradeTo10 whenever oldVersion < 10, including 9. upgradeTo12 reads
            // parameters and indexes PARAMETERS, so this step has to stay below it in the chain.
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

            // TEXT columns added without a default read NULL on existing rows. The counters below
            // with DEFAULT 0 start at 0 instead.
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

            // None of these columns has a default, so FOLLOWS, FOLLOWED_BYS and POSTS read NULL on
            // existing rows until written.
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

            // A DEFAULT on ADD COLUMN fills existing rows too, so every notification starts
            // enabled for accounts migrated here.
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
            // Existing rows get 0, so auto unfollow starts off and AUTO_UNFOLLOW_ACTIVATE_DATE
            // stays NULL until set.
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
            // The rate limit columns have no default and read NULL on existing rows. The UPDATED_*
            // counters start at 0.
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
            // REMOVE_ADS has no default and reads NULL on existing rows.
            // UPDATE_FROM_INSTAGRAM_ON_START starts at 1 on them.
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
     * <li>{@link #migrateAllUserLists(SQLiteDatabase)}</li>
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

            // Migrate all user lists
            migrateAllUserLists(db);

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
        // This is the last call in upgradeTo2. createHourValuesTable runs there only when
        // oldVersion is exactly 1. Any step that still reads LISTS, MEDIA_DETAILS or
        // USER_ENGAGEMENT must stay before this call.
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
    private void migrateAllUserLists(SQLiteDatabase db) {
        // Get user id list
        for (String useId : getUserIds(db)) {
            // Create statistic tables
            createStatisticsTables(db, useId);
        }
    }

    /**
     * Process user history table renewal operation.
     *
     * @param db {@link SQLiteDatabase}
     */
    private void rebuildUserHistory(SQLiteDatabase db) {
        // Sequence: create USER_HISTORY_NEW, carry each user's profile fields into ALL_USER_LISTS,
        // copy five columns across, drop the old table, then rename. The per-user migration must
        // run before the drop, because USERNAME, FULL_NAME and PROFILE_URL are not part of the
        // INSERT below.
        final String NEW_TABLE_POSTFIX = "_NEW";

        // Create new user history table with the postfix
        createUserHistoryTable(db, NEW_TABLE_POSTFIX);

        // Enumerate user ids
        for (String useId : getUserIds(db)) {
            // Process and migrate user history entries
            migrateUserHistoryEntries(db, useId);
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
        // ID is not copied, so AUTOINCREMENT assigns new ids, and ORDER BY ID keeps the old row
        // order. In an empty new table, old ids 3, 7, 9 become 1, 2, 3. The rename further down
        // only succeeds after USER_HISTORY is dropped.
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
     * @param useId user id whose user history will be processed
     */
    @SuppressLint("DefaultLocale")
    private void migrateUserHistoryEntries(SQLiteDatabase db, String useId) {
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
        // Rows are buffered in a list and the cursor is closed before any write, so reading and
        // writing never overlap.
        Cursor cursor = db.rawQuery(builder.toString(), new String[]{useId});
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

        // For useId "42" this gives ALL_USER_LISTS_42 and INX_ALL_USER_42.
        String tableName = String.format("ALL_USER_LISTS_%s", useId);
        String userIndexName = String.format("INX_ALL_USER_%s", useId);
        createUserListTable(db, tableName, userIndexName);

        // Interate over list migrate
        for (User user : userList) {
            ContentValues contentValues = new ContentValues();

            contentValues.put("FK_USER_ID", user.getPk());
            contentValues.put("USERNAME", user.getUsername());
            contentValues.put("FULL_NAME", user.getFull_name());
            contentValues.put("PROFILE_URL", user.getProfile_pic_url());
            // The migration time is stored, not the history entry's CREATION_TIME parsed above.
            contentValues.put("CREATION_TIME", AppUtils.currentTimestamp());

            builder = new StringBuilder().append("FK_USER_ID").append("=?");

            // Update first, insert only when no row matched. The unique index on FK_USER_ID would
            // reject a plain insert of a user already present. A user in several history entries
            // keeps the values of whichever entry is processed last.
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
        // Both columns read NULL on existing rows.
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
        // Runs for every stored user id, while createMediaLists covers only the active user.
        for (String userId : getUserIds(db)) {
            // Create tables
            createUserListTables(db, userId);

            // Get received follows and followed-by lists
            List<User> followsList = loadUserList(userId, "follows", 1, db);
            // Only stage 1 lists are loaded here, so the stage 0 tables created above stay empty.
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
        // On a username clash the second list wins. Example: follows [a, b] and followed-by [b, c]
        // give 3 entries, with b taken from followed-by. Users sharing a username, including a
        // null one, collapse into one entry.
        HashMap<String, User> allUserMap = new HashMap<>();
        putUsersByUsername(firstList, allUserMap);
        putUsersByUsername(secondList, allUserMap);
        return allUserMap;
    }

    private void putUsersByUsername(List<User> userList, HashMap<String, User> userMap) {
        for (User user : userList) {
            userMap.put(user.getUsername(), user);
        }
    }

    /**
     * Reads the stored user list of the given type and stage, and writes it into the follow list table
     * when one was stored.
     */
    private List<User> loadUserList(String userId, String type, int stage, SQLiteDatabase db) {
        // The parsed list is iterated by mergeUserLists, so the parser has to return a list even
        // when json is null. Rows go into the follow list table only when a stored json existed.
        String json = readUserListJson(userId, type, stage, db);
        List<User> userList = AppUtils.parseUserList(json);
        if (json != null) {
            insertFollowListUsers(userId, userList, type, stage, db);
        }
        return userList;
    }

    private void createActiveUserListTables(SQLiteDatabase db) {
        // Depends on the static context, which has to be set before this runs.
        createUserListTables(db, AppPreferences.getInstance(context).getUserId());
    }

    private void createUserListTables(SQLiteDatabase db, String userId) {
        createFollowListTables(db, userId);
        createAllAndTempUserListTables(db, userId);
    }

    public void createUserListTables(String userId) {
        createUserListTables(writeDatabase, userId);
    }

    /**
     * Order: follow and user list tables, then media tables, then extra tables, all on
     * writeDatabase.
     */
    public void createAllUserTables(String userId) {
        createUserListTables(userId);
        createMediaTables(userId);
        createUserExtraTables(userId);
    }

    private void createAllAndTempUserListTables(SQLiteDatabase db, String userId) {
        // The index base names must match recreateTempUserListTable, so a recreated temp table
        // gets the same indexes.
        createUserListTable(db, "ALL_USER_LISTS_" + userId, "ALL_USER_DETAILS_UQ_" + userId);
        createUserListTable(db, "TMP_FOLLOWED_BYS_USER_LISTS_" + userId, "INX_TMP_FLW_" + userId);
        createUserListTable(db, "TMP_FOLLOWS_USER_LISTS_" + userId, "INX_TMP_FL_" + userId);
    }

    private void createUserListTable(SQLiteDatabase db, String tableName, String indexName) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, FK_USER_ID TEXT, USERNAME TEXT, FULL_NAME TEXT, PROFILE_URL TEXT, CREATION_TIME DATE)");
        // A duplicate FK_USER_ID is rejected, while SQLite lets several NULL FK_USER_ID rows
        // coexist under a unique index.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + indexName + "_1 ON " + tableName + " (FK_USER_ID)");
        db.execSQL("CREATE INDEX IF NOT EXISTS " + indexName + " ON " + tableName + " (ID,FK_USER_ID)");
        db.execSQL("CREATE INDEX IF NOT EXISTS " + indexName + "_2 ON " + tableName + " (USERNAME)");
        db.execSQL("CREATE INDEX IF NOT EXISTS " + indexName + "_3 ON " + tableName + " (USERNAME,FULL_NAME)");
    }

    private void createFollowListTables(SQLiteDatabase db, String userId) {
        // Two types times stages 1 and 0 gives four tables per user.
        createFollowListTable(db, userId, "followed-by", 1);
        createFollowListTable(db, userId, "follows", 1);
        createFollowListTable(db, userId, "followed-by", 0);
        createFollowListTable(db, userId, "follows", 0);
    }

    /**
     * Synchronized on the helper instance, like recreateFollowListTable, so a drop-and-create
     * there cannot interleave with a create here.
     */
    private synchronized void createFollowListTable(SQLiteDatabase db, String userId, String type, int stage) {
        String tableName = getFollowListTableName(userId, type, stage);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, FK_USER_ID TEXT)");
        String indexName = getFollowListIndexName(userId, type, stage);
        db.execSQL("CREATE INDEX IF NOT EXISTS " + indexName + "_1 ON " + tableName + " (ID,FK_USER_ID)");
        db.execSQL("CREATE INDEX IF NOT EXISTS " + indexName + "_2 ON " + tableName + " (FK_USER_ID)");
    }

    public synchronized void recreateFollowListTable(String userId, String type, int stage) {
        String tableName = getFollowListTableName(userId, type, stage);
        // DROP TABLE also drops the table's indexes. Otherwise the IF NOT EXISTS statements would
        // skip them, and the table would keep its rows.
        writeDatabase.execSQL("DROP TABLE IF EXISTS " + tableName);
        createFollowListTable(writeDatabase, userId, type, stage);
    }

    public synchronized void recreateTempUserListTable(String type, String userId) {
        // Any type other than "followed-by" is treated as follows.
        boolean followedBy = type.equals("followed-by");
        String indexPrefix = followedBy ? "INX_TMP_FLW" : "INX_TMP_FL";
        String tableName = (followedBy ? "TMP_FOLLOWED_BYS_USER_LISTS" : "TMP_FOLLOWS_USER_LISTS") + "_" + userId;
        String indexName = indexPrefix + "_" + userId;
        writeDatabase.execSQL("DROP TABLE IF EXISTS " + tableName);
        createUserListTable(writeDatabase, tableName, indexName);
    }

    private String getFollowListIndexName(String userId, String type, int stage) {
        // For userId "42", type "follows" and stage 0 this gives INX_FL_0_42, used as
        // INX_FL_0_42_1 and INX_FL_0_42_2.
        return new StringBuilder().append("INX_").append(type.equals("followed-by") ? "FLW_" : "FL_").append(stage)
                .append("_").append(userId).toString();
    }

    // Stage 1 tables are prefixed with IN_, other stages with CUR_
    private String getFollowListTableName(String userId, String type, int stage) {
        // For userId "42": followed-by with stage 1 gives IN_FOLLOWED_BYS_USER_LISTS_42, and any
        // other stage gives CUR_. Any type other than "followed-by" maps to the FOLLOWS names.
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

    private void createMediaLists(SQLiteDatabase db) {
        // Uses only the active user from preferences, unlike the follow list rebuild.
        String userId = AppPreferences.getInstance(context).getUserId();
        createCurrentMediaTable(db, userId);
        createTempMediaTable(db, userId);
    }

    public void recreateTempMediaTable(String userId) {
        // Dropping and recreating leaves the table empty.
        writeDatabase.execSQL("DROP TABLE IF EXISTS TEMP_MEDIA_LISTS_" + userId);
        createTempMediaTable(writeDatabase, userId);
    }

    private void recreateCurrentMediaTable(String userId) {
        writeDatabase.execSQL("DROP TABLE IF EXISTS CUR_MEDIA_LISTS_" + userId);
        createCurrentMediaTable(writeDatabase, userId);
    }

    private void createTempMediaTable(SQLiteDatabase db, String userId) {
        db.execSQL("CREATE TABLE IF NOT EXISTS TEMP_MEDIA_LISTS_" + userId
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, MEDIA_ID TEXT, LIKES_COUNT INTEGER, COMMENTS_COUNT INTEGER, TYPE INTEGER, STANDARD_RESOLUTION TEXT, SHORTCODE TEXT, TAKEN_AT_TIMESTAMP DATE, LOW_RESOLUTION TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS INX_TMP_MEDIA_LIST_MD ON TEMP_MEDIA_LISTS_" + userId + " (MEDIA_ID)");
    }

    /**
     * Creates the current media table, then the temp one.
     */
    public void createMediaTables(String userId) {
        createCurrentMediaTable(writeDatabase, userId);
        createTempMediaTable(writeDatabase, userId);
    }
}
