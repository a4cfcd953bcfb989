package tr.net.lorlabex.instagramanalysis.database;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;
import tr.net.lorlabex.instagramanalysis.model.ActivityCounts;
import tr.net.lorlabex.instagramanalysis.model.FollowChange;
import tr.net.lorlabex.instagramanalysis.model.ProfileStats;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;

public class UserListDatabase extends SQLiteOpenHelper {

    private static UserListDatabase instance;
    private static Context context;
    private SQLiteDatabase readDatabase;
    private SQLiteDatabase writeDatabase;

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
        // The index name includes userId, so each per-user media table gets its own index name.
        db.execSQL("CREATE INDEX IF NOT EXISTS INX_CUR_MEDIA_LIST_MD" + "_" + userId + " ON " + tableName + " (MEDIA_ID)");
    }

    /**
     * Runs on the cached writeDatabase, so that connection must already be open.
     */
    public void ensureStatisticsTables(String currentUserId) {
        createStatisticsTables(writeDatabase, currentUserId);
    }

    /**
     * Creates the statistics tables only for the user id currently stored in AppPreferences.
     */
    private void createCurrentUserTables(SQLiteDatabase db) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        createStatisticsTables(db, preferences.getCurrentUserId());
    }

    private void createStatisticsTables(SQLiteDatabase db, String currentUserId) {
        createStatisticsTable(db, "CUR_USER_STATISTICS", currentUserId);
        createStatisticsTable(db, "TMP_USER_STATISTICS", currentUserId);
    }

    /**
     * Synchronized, so no other synchronized call on this instance runs between the DROP and the
     * CREATE.
     */
    public synchronized void recreateStatisticsTable(String userId, String tableName) {
        writeDatabase.execSQL("DROP TABLE IF EXISTS " + tableName + "_" + userId);
        createStatisticsTable(writeDatabase, tableName, userId);
    }

    /**
     * tableName and userId are concatenated into identifiers without quoting, so both must consist
     * of characters allowed in an unquoted SQLite identifier. Each tableName and userId pair gets
     * its own table.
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

        if (tableName.equals("CUR_USER_STATISTICS")) {
            combinedName = "INX_CUR_STATS";
        } else {
            combinedName = "INX_TEMP_STATS";
        }

        // Index names are shared across the whole SQLite database, so each name includes the user
        // id and a prefix chosen by table. Any table name other than CUR_USER_STATISTICS gets the
        // INX_TEMP_STATS prefix. Dropping a table also drops its indexes, which lets
        // recreateStatisticsTable create them again under the same names.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + combinedName + "_" + userId + "_1" +
                " ON " + tableAndUserId + " (" + "USERNAME" + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS " + combinedName + "_" + userId + "_2" +
                " ON " + tableAndUserId + " (" + "ID" + "," + "USERNAME" + ")");
    }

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
     * The deletes run as separate statements outside a transaction. If one fails, for example on a
     * per-user table that was never created, it throws and the earlier deletes stay applied.
     * TBL_SEND_MESSAGE and TOTALS are emptied for every user; the other tables are cleared only
     * for currentUserId.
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
        resetRateLimits(currentUserId);
        // History rows of the listed types survive the wipe; every other type for this user is
        // removed.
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
     * This only changes an existing TOTALS row; when userId has none, nothing is written.
     */
    public synchronized void updateFollowedBys(String userId, int followedBys, int difference) {
        ContentValues values = new ContentValues();
        values.put("FOLLOWED_BYS", followedBys);
        values.put("FOLLOWED_BYS_DIF", difference);
        String whereCond = "USER_ID" + "=?";
        writeDatabase.update("TOTALS", values, whereCond, new String[]{userId});
    }

    /**
     * Column names and model fields do not match by name. LIKES holds the comment count, COMMENTS
     * the unfollow count, FOLLOWS the media count and POSTS the daily limit. loadTotals reads them
     * back through the same pairing, so both methods must change together. Each difference is
     * written to its *_DIF column and also back into counts. For example, stored LIKES 100 and a
     * new comment count of 120 give LIKES_DIF 20 and followRequestCount 20.
     */
    public synchronized ActivityCounts saveTotals(String userId, ActivityCounts counts) {
        ActivityCounts oldTotals = loadTotals(userId);

        ContentValues values = new ContentValues();
        values.put("USER_ID", userId);
        values.put("LIKES", counts.getCommentCount());
        int dif = difference(counts.getCommentCount(), oldTotals.getCommentCount());
        values.put("LIKES_DIF", dif);
        counts.setFollowRequestCount(dif);
        values.put("COMMENTS", counts.getUnfollowCount());
        dif = difference(counts.getUnfollowCount(), oldTotals.getUnfollowCount());
        values.put("COMMENTS_DIF", dif);
        counts.setBlockCount(dif);
        values.put("FOLLOWS", counts.getMediaCount());
        dif = difference(counts.getMediaCount(), oldTotals.getMediaCount());
        values.put("FOLLOWS_DIF", dif);
        counts.setLikeCount(dif);
        values.put("FOLLOWED_BYS", counts.getFollowerCount());
        dif = difference(counts.getFollowerCount(), oldTotals.getFollowerCount());
        values.put("FOLLOWED_BYS_DIF", dif);
        counts.setFollowingCount(dif);
        values.put("POSTS", counts.getDailyLimit());
        dif = difference(counts.getDailyLimit(), oldTotals.getDailyLimit());
        values.put("POSTS_DIF", dif);
        counts.setHourlyLimit(dif);

        values.put("CREATION_TIME", AppUtils.currentTime());

        // No stored row yet when the old totals came back empty
        if (oldTotals.getUnfollowCount() == null) {
            // This branch is also taken when readDatabase was null during loadTotals, because
            // oldTotals then carries no values either.
            insertNewTotals(values);
        } else {
            updateTotals(userId, values, counts);
        }
        return counts;
    }

    /**
     * A missing old value yields 0, not the full new count, so the first save for a user records
     * no change. For example, new 57 and old 50 give 7, while new 57 and old null give 0.
     */
    private int difference(Integer newCount, Integer oldCount) {
        if (oldCount == null) {
            return 0;
        } else {
            return newCount - oldCount;
        }
    }

    public synchronized void saveTotalsDif(String userId, FollowChange followChange) {
        ContentValues values = new ContentValues();
        values.put("USER_ID", userId);
        values.put("LOST_DIF", followChange.getLostDif());
        values.put("LIST_TYPE", followChange.getListType());
        values.put("GAINED_DIF", followChange.getGainedDif());
        values.put("CREATION_TIME", AppUtils.currentTime());

        String type = followChange.getListType();
        // Update runs first and insert only when no row matched, so each user and list type pair
        // keeps one row as long as all writes go through here.
        int updated = writeDatabase.update("TOTALS_DIF", values, "USER_ID" + "='" + userId + "' AND " + "LIST_TYPE" + "='" + type + "'", null);
        if (updated <= 0) {
            writeDatabase.insertOrThrow("TOTALS_DIF", null, values);
        }
    }

    /**
     * With no matching row, the result keeps the FollowChange default diffs but still carries
     * listType. With readDatabase null, listType is left unset too.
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
     * The CUR table is dropped and rebuilt before the copy, so rows from the previous run are
     * discarded rather than merged, and its AUTOINCREMENT counter starts over. Copying ORDER BY ID
     * keeps the TMP insertion order in the new IDs. The drop and the copy are separate statements
     * outside a transaction, so a failing INSERT leaves CUR empty.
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
     * All rows go in one transaction. setTransactionSuccessful is reached only after every row has
     * executed, so any exception rolls back the whole batch. USERNAME has a unique index, so a key
     * already present in the TMP table makes execute throw, and nothing from this call is kept.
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
                    // Bind positions follow the column list above, with 1 as USERNAME, 2 as
                    // LIKES_COUNT and 7 as COMMENTS_COUNT. The remaining period columns receive
                    // the other ProfileStats getters in the order written. loadTmpStatistics reads
                    // back only LIKES_COUNT and COMMENTS_COUNT.
                    preparedStatement.bindString(1, next);
                    preparedStatement.bindLong(2, profileStats.getLikesCount());
                    preparedStatement.bindLong(3, profileStats.getFollowersCount());
                    preparedStatement.bindLong(4, profileStats.getFollowingCount());
                    preparedStatement.bindLong(5, profileStats.getPostsCount());
                    preparedStatement.bindLong(6, profileStats.getVideoCount());
                    preparedStatement.bindLong(7, profileStats.getCommentsCount());
                    preparedStatement.bindLong(8, profileStats.getStoryCount());
                    preparedStatement.bindLong(9, profileStats.getIgtvCount());
                    preparedStatement.bindLong(10, profileStats.getReelCount());
                    preparedStatement.bindLong(11, profileStats.getHighlightCount());
                    preparedStatement.execute();
                    // Clearing the bindings lets the single compiled statement be reused for the
                    // next entry without values carrying over.
                    preparedStatement.clearBindings();
                }
                preparedStatement.close();
                writeDatabase.setTransactionSuccessful();
            } finally {
                writeDatabase.endTransaction();
            }
        }
    }

    public List<User> loadUsers(String currentUserId, int limit, int offsetIn, boolean forListGroups, boolean isFollow, int tblName, int ascDesc, String search) {
        boolean hasSearch = hasFilter(search);
        List<User> users = new ArrayList<>();
        StringBuilder query = new StringBuilder();

        appendSelectColumns("FK_USER_ID", currentUserId, limit, offsetIn, hasSearch, forListGroups, isFollow, false, tblName, ascDesc, query);

        if (readDatabase != null) {
            String[] selectionArgs = buildLikeArgs(hasSearch, search);

            Cursor cursor = readDatabase.rawQuery(query.toString(), selectionArgs);

            while (cursor != null && cursor.moveToNext()) {
                users.add(readUserByColumns(currentUserId, cursor, true, "A.FK_USER_ID", "B.USERNAME"));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return users;
    }

    private void appendSelectColumns(String userIdColumn, String userId, int limit, int offsetIn, boolean hasSearch, boolean forListGroups, boolean isFollow, boolean joinUserRecord, int tblName, int ascDesc, StringBuilder query) {
        query.append("SELECT A.").append("ID");
        query.append(",A.").append(userIdColumn);
        query.append(",B.").append("CREATION_TIME");
        query.append(",B.").append("USERNAME");
        query.append(",B.").append("FULL_NAME");
        query.append(",B.").append("PROFILE_URL");

        appendUserListQuery(userId, limit, offsetIn, hasSearch, forListGroups, isFollow, joinUserRecord, tblName, ascDesc, query);
    }

    public synchronized List<User> loadUsersWithTotals(String currentUserId, int limit, int offsetIn, int ascDesc, boolean joinUserRecord, boolean isFollow, boolean forListGroups, int tblName) {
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

        // tblName decides which of the period columns from A feeds totalLikes and totalComments.
        // All ten are selected, so any choice is present in the cursor.
        String totalLikesColumnName = getLikesCountColumn(tblName);
        String totalCommentsColumnName = getCommentsCountColumn(tblName);

        // Search is passed as false, so the query has no placeholders and an empty argument array
        // is bound.
        appendUserListQuery(currentUserId, limit, offsetIn, false, forListGroups, isFollow, joinUserRecord, tblName, ascDesc, query);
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
     * The map is keyed by username. The unique USERNAME index means no row overwrites another in
     * the map.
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
     * This is a read followed by a write. Because the method is synchronized, no other
     * synchronized call on this instance can insert between the check and the write. A stored NULL
     * VALUE reads as missing, so that case inserts another row.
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
        writeDatabase.insertOrThrow("GRAPH_DATA", null, values);
    }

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
     * null unfollow count to choose insert over update.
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
                activityCounts.setUnfollowCount(cursor.getInt(cursor.getColumnIndex("COMMENTS")));
                activityCounts.setCommentCount(cursor.getInt(cursor.getColumnIndex("LIKES")));
                activityCounts.setMediaCount(cursor.getInt(cursor.getColumnIndex("FOLLOWS")));
                activityCounts.setFollowerCount(cursor.getInt(cursor.getColumnIndex("FOLLOWED_BYS")));
                activityCounts.setDailyLimit(cursor.getInt(cursor.getColumnIndex("POSTS")));
                activityCounts.setBlockCount(cursor.getInt(cursor.getColumnIndex("COMMENTS_DIF")));
                activityCounts.setFollowRequestCount(cursor.getInt(cursor.getColumnIndex("LIKES_DIF")));
                activityCounts.setLikeCount(cursor.getInt(cursor.getColumnIndex("FOLLOWS_DIF")));
                activityCounts.setFollowingCount(cursor.getInt(cursor.getColumnIndex("FOLLOWED_BYS_DIF")));
                activityCounts.setHourlyLimit(cursor.getInt(cursor.getColumnIndex("POSTS_DIF")));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return activityCounts;
    }
}
