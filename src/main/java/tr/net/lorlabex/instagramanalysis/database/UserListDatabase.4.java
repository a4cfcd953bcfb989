package tr.net.lorlabex.instagramanalysis.database;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;
import tr.net.lorlabex.instagramanalysis.entitygson.InstagramUserV3;
import tr.net.lorlabex.instagramanalysis.entitygson.InstagramUserWrapper;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;

/**
 * SQLCipher-backed helper. Per-user tables are named by appending "_" and an id to a base name.
 * ALL_USER_LISTS_<id> holds username, full name, picture URL and creation time. The list tables
 * join to it through FK_USER_ID. Most methods are synchronized, so calls on one helper run one at
 * a time.
 */
public class UserListDatabase extends SQLiteOpenHelper {

    public static final String TABLE_ALL_USER_LISTS = "ALL_USER_LISTS";
    public static final String TABLE_CUR_FOLLOWS_USER_LISTS = "CUR_FOLLOWS_USER_LISTS";
    public static final String TABLE_CUR_FOLLOWED_BYS_USER_LISTS = "CUR_FOLLOWED_BYS_USER_LISTS";
    public static final String TABLE_TMP_FOLLOWS_USER_LISTS = "TMP_FOLLOWS_USER_LISTS";
    public static final String TABLE_TMP_FOLLOWED_BYS_USER_LISTS = "TMP_FOLLOWED_BYS_USER_LISTS";
    private static final String TABLE_LISTS = "LISTS";
    private static final String TABLE_USER_ACTIVITY = "USER_ACTIVITY";
    private static final String COL_ID = "ID";
    private static final String COL_POSTS = "POSTS";
    private static final String COL_FK_USER_ID = "FK_USER_ID";
    private static final String COL_SUCCESSFUL_UPDATE = "SUCCESSFUL_UPDATE";
    private static final String COL_PROFILE_URL = "PROFILE_URL";
    private static final String COL_FULL_NAME = "FULL_NAME";
    private static final String COL_USERNAME = "USERNAME";
    private static final String COL_CREATION_TIME = "CREATION_TIME";
    private static final String COL_LAST_POST_DATE = "LAST_POST_DATE";
    private static final String COL_VALUE = "VALUE";
    private static final String COL_LIST_TYPE = "LIST_TYPE";
    private static final String COL_INITIAL = "INITIAL";
    private static final String COL_USER_ID = "USER_ID";
    /**
     * Characters fetched per SUBSTR call in readListValue: 1000 * 70 = 70,000.
     */
    private static final int MAX_SUBSTR_LIMIT = 1000 * 70;
    private static UserListDatabase instance;
    private SQLiteDatabase readDatabase;
    private SQLiteDatabase writeDatabase;

    /**
     * Reads through the connection passed in, not the readDatabase field.
     */
    public synchronized String getListValue(final String userId, final String listType, final int initial, final SQLiteDatabase readDatabase) {
        return readListValue(userId, listType, initial, readDatabase);
    }

    /**
     * Matches on user id, list type and initial together. Returns null when no LISTS row matches.
     */
    private String readListValue(final String userId, final String listType, final int initial, final SQLiteDatabase readDatabase) {
        final StringBuilder sourceTable = new StringBuilder().append(TABLE_LISTS).append(" WHERE ").append(COL_USER_ID).append("=? AND ").append(COL_LIST_TYPE).append("=? AND ").append(COL_INITIAL).append("=?");
        final String dataLengthQuery = "SELECT LENGTH(" + COL_VALUE + ") AS len FROM " + sourceTable;
        final Cursor cursor = readDatabase.rawQuery(dataLengthQuery, new String[]{userId, listType, initial + ""});
        String result;
        if (cursor != null && cursor.moveToFirst()) {
            // the value is read in chunks of MAX_SUBSTR_LIMIT characters
            final int repeat = cursor.getInt(cursor.getColumnIndex("len")) / MAX_SUBSTR_LIMIT;
            final StringBuilder sb = new StringBuilder();
            // SQLite SUBSTR positions start at 1, so the first chunk starts at 1, not 0.
            int offset = 1;
            int i = 0;
            // Makes repeat + 1 reads. Example: a length of 150,000 gives repeat 2, so chunks start
            // at 1, 70,001 and 140,001. An exact multiple such as 140,000 still makes a third
            // read, which returns an empty string.
            while (true) {
                final String dataQuery = "SELECT SUBSTR(" + COL_VALUE + "," + offset + "," + MAX_SUBSTR_LIMIT + ") AS partial FROM " + sourceTable;
                final Cursor partCursor = readDatabase.rawQuery(dataQuery, new String[]{userId, listType, "" + initial});
                // If a chunk query returns no row, the loop stops and returns what was gathered so
                // far.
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
     * Lists each USER_ID that has at least one LISTS row, once each. The list is empty when there
     * are none.
     */
    private List<String> getUserIds(final SQLiteDatabase readDatabase) {
        final List<String> userIds = new ArrayList<String>();
        final String userIdQuery = "SELECT DISTINCT(" + COL_USER_ID + ") AS userIds FROM " + TABLE_LISTS;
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
     * Stores only FK_USER_ID, one row per entry, in list order. If any insert throws,
     * setTransactionSuccessful is skipped, endTransaction rolls back the whole batch, and the
     * exception reaches the caller.
     */
    private synchronized void insertListUsers(final String userId, final List<User> users, final String listType, final int initial, final SQLiteDatabase writeDatabase) {
        final String destinationTable = listTableName(userId, listType, initial);
        final StringBuilder insertStatement = new StringBuilder();
        insertStatement.append("INSERT INTO ").append(destinationTable).append(" (")
                .append(COL_FK_USER_ID).append(") VALUES (?) ");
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
     * HashMap iteration order is unspecified, so rows go in in no particular order. The time is
     * read per row, so one batch can hold differing CREATION_TIME values.
     */
    private synchronized void insertAllUsers(final String userId, final HashMap<String, User> users, final SQLiteDatabase writeDatabase) {
        final StringBuilder insertStatement = new StringBuilder();
        insertStatement.append("INSERT INTO ").append(TABLE_ALL_USER_LISTS + "_" + userId).append(" (")
                .append(COL_FK_USER_ID).append(",")
                .append(COL_USERNAME).append(",")
                .append(COL_FULL_NAME).append(",")
                .append(COL_PROFILE_URL).append(",")
                .append(COL_CREATION_TIME).append(") VALUES (?,?,?,?,?) ");
        try {
            writeDatabase.beginTransaction();
            final SQLiteStatement statement = writeDatabase.compileStatement(insertStatement.toString());
            for (final String key : users.keySet()) {
                final User instagramUser = users.get(key);
                statement.bindString(1, instagramUser.getPk());
                statement.bindString(2, instagramUser.getUsername());
                statement.bindString(3, instagramUser.getFull_name());
                statement.bindString(4, instagramUser.getProfile_pic_url());
                statement.bindString(5, AppUtils.getCurrentDateTime());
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
     * Table names are spliced into the SQL text because they cannot be bound, so both arguments
     * must be valid table names. Source rows are inserted highest ID first.
     */
    public synchronized void copyUserList(final String destinationTable, final String sourceTable) {
        final String copyStatement = "INSERT INTO " + destinationTable + " (" + COL_FK_USER_ID + ") SELECT " + COL_FK_USER_ID + " FROM " + sourceTable + " ORDER BY ID DESC";
        this.writeDatabase.execSQL(copyStatement, new String[]{});
    }

    /**
     * Writes every source row into ALL_USER_LISTS_<userId>. A user already there keeps its ID and
     * its first CREATION_TIME. Its other columns take the source value unless that value is NULL.
     * A user not found gets a NULL OLD.ID and the current time. That time is read once, so all new
     * users of one merge share it.
     */
    public synchronized void mergeAllUsers(final String userId, final String sourceTable) {
        final String destinationTable = TABLE_ALL_USER_LISTS + "_" + userId;
        final String now = AppUtils.getCurrentDateTime();
        final String insertSQL = "INSERT OR REPLACE INTO " + destinationTable + " (" + COL_ID + "," + COL_FK_USER_ID + "," + COL_USERNAME + "," + COL_FULL_NAME + "," + COL_PROFILE_URL + "," + COL_CREATION_TIME + ") " +
                "SELECT OLD." + COL_ID + ", COALESCE(NEW." + COL_FK_USER_ID + ", OLD." + COL_FK_USER_ID + "), COALESCE(NEW." + COL_USERNAME + ", OLD." + COL_USERNAME + "), COALESCE(NEW." + COL_FULL_NAME + ", OLD." + COL_FULL_NAME + "), COALESCE(NEW." + COL_PROFILE_URL + ", OLD." + COL_PROFILE_URL + "), COALESCE(OLD." + COL_CREATION_TIME + ", '" + now + "') " +
                "FROM " + sourceTable + " NEW LEFT JOIN " + TABLE_ALL_USER_LISTS + "_" + userId + " AS OLD ON NEW." + COL_FK_USER_ID + "=OLD." + COL_FK_USER_ID;
        this.writeDatabase.execSQL(insertSQL, new Object[]{});
    }

    /**
     * Any listType other than "followed-by" goes to the TMP follows table. Errors are printed and
     * swallowed. The transaction then rolls back, so none of the batch is stored and the caller is
     * not told.
     */
    public synchronized void insertWrapperUsers(final InstagramUserWrapper[] users, final String listType, final String userId) {
        final StringBuilder sb = new StringBuilder();
        final String tableName = (listType.equals("followed-by") ? TABLE_TMP_FOLLOWED_BYS_USER_LISTS : TABLE_TMP_FOLLOWS_USER_LISTS) + "_" + userId;
        sb.append("INSERT INTO ").append(tableName).append(" (").append(COL_FK_USER_ID).append(",").append(COL_USERNAME).append(",").append(COL_FULL_NAME).append(",").append(COL_PROFILE_URL).append(",").append(COL_CREATION_TIME).append(") VALUES (?, ?, ?, ?, ?)");
        try {
            this.writeDatabase.beginTransaction();
            final SQLiteStatement statement = this.writeDatabase.compileStatement(sb.toString());
            for (final InstagramUserWrapper instagramUserWrapper : users) {
                statement.bindString(1, instagramUserWrapper.getNode().getId());
                statement.bindString(2, instagramUserWrapper.getNode().getUsername());
                final String name = instagramUserWrapper.getNode().getFull_name();
                // A null full name is stored as an empty string.
                statement.bindString(3, (name != null) ? name : "");
                statement.bindString(4, instagramUserWrapper.getNode().getProfile_pic_url());
                statement.bindString(5, AppUtils.getCurrentDateTime());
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
     * Same as insertWrapperUsers, but the id comes from getPk.
     */
    public synchronized void insertV3Users(final InstagramUserV3[] users, final String listType, final String userId) {
        final StringBuilder sb = new StringBuilder();
        final String tableName = (listType.equals("followed-by") ? TABLE_TMP_FOLLOWED_BYS_USER_LISTS : TABLE_TMP_FOLLOWS_USER_LISTS) + "_" + userId;
        sb.append("INSERT INTO ").append(tableName).append(" (").append(COL_FK_USER_ID).append(",").append(COL_USERNAME).append(",").append(COL_FULL_NAME).append(",").append(COL_PROFILE_URL).append(",").append(COL_CREATION_TIME).append(") VALUES (?, ?, ?, ?, ?)");
        try {
            this.writeDatabase.beginTransaction();
            final SQLiteStatement statement = this.writeDatabase.compileStatement(sb.toString());
            for (final InstagramUserV3 instagramUser : users) {
                statement.bindString(1, instagramUser.getPk());
                statement.bindString(2, instagramUser.getUsername());
                final String name = instagramUser.getFull_name();
                statement.bindString(3, (name != null) ? name : "");
                statement.bindString(4, instagramUser.getProfile_pic_url());
                statement.bindString(5, AppUtils.getCurrentDateTime());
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
     * The second argument is used as the table-name suffix, the same value other methods take as
     * userId.
     */
    public synchronized int countTmpUsers(final String listType, final String userName) {
        return this.countRows((listType.equals("followed-by") ? TABLE_TMP_FOLLOWED_BYS_USER_LISTS : TABLE_TMP_FOLLOWS_USER_LISTS) + "_" + userName);
    }

    public synchronized int countRows(final String table) {
        return this.countColumn(table, COL_ID);
    }

    /**
     * COUNT(column) skips NULLs, so this counts non-null values rather than rows. Returns 0 when
     * readDatabase is null.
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
     * Counts join pairs, so a user listed twice in either table is counted more than once.
     */
    public synchronized int countMutualFollows(final String userId) {
        final StringBuilder sb = new StringBuilder().append("SELECT COUNT(A.").append(COL_FK_USER_ID).append(") AS CNT FROM ").append(TABLE_CUR_FOLLOWS_USER_LISTS + "_" + userId).append(" A, ").append(TABLE_CUR_FOLLOWED_BYS_USER_LISTS + "_" + userId).append(" B WHERE A.").append(COL_FK_USER_ID).append("=B.").append(COL_FK_USER_ID);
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

    public synchronized int countActivityUsers(final String userId, final int startId, final int limit, final boolean searchNotFollowed, final String query) {
        final boolean useFilter = isNotEmpty(query);
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(A.").append(COL_ID).append(") AS CNT ");
        this.appendMutualQuery(userId, startId, limit, useFilter, true, searchNotFollowed, sb);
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
     * Uses ID >= startId where getFollowUsers uses >, so the row at startId is included. LIMIT
     * applies to result rows and COUNT yields one row, so limit does not cap the count. A limit of
     * 0 returns no row and gives 0.
     */
    public synchronized int countFollowUsers(final String userId, final String type, final int startId, final int limit, final String query) {
        final boolean useFilter = isNotEmpty(query);
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(A.").append(COL_ID).append(") AS CNT ");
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
     * Keyset paging: returns up to limit rows with ID above startId, in ID order. Pass the last
     * returned ID as the next startId. Example: startId 0 with limit 50, then the 50th row's ID.
     */
    public synchronized List<User> getFollowUsers(final String userId, final String type, final int startId, final int limit, final String query, final boolean searchAll) {
        final boolean useFilter = isNotEmpty(query);
        final List<User> users = new ArrayList<User>();
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT A.").append(COL_ID).append(",A.")
                .append(COL_FK_USER_ID).append(",B.")
                .append(COL_CREATION_TIME).append(",B.")
                .append(COL_USERNAME).append(",B.")
                .append(COL_FULL_NAME).append(",B.")
                .append(COL_PROFILE_URL);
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
     * The inner join with ALL_USER_LISTS drops list entries that have no matching profile row.
     * startId and limit are written as literals; only the search terms are bound.
     */
    private void buildFollowQuery(final String userId, final String type, final int startId, final int limit, final boolean useFilter, final boolean count, final StringBuilder sb) {
        final String tableName = (type.equals("followed-by") ? TABLE_CUR_FOLLOWED_BYS_USER_LISTS : TABLE_CUR_FOLLOWS_USER_LISTS) + "_" + userId;
        sb.append(" FROM ").append(tableName).append(" A, ").append(TABLE_ALL_USER_LISTS + "_" + userId).append(" B WHERE A.").append(COL_FK_USER_ID).append("=B.").append(COL_FK_USER_ID).append(" AND A.").append("ID").append(" >").append(count ? "=" : "").append(" ").append(startId);
        if (useFilter) {
            this.appendSearchCondition(sb, "B");
        }
        sb.append(" ORDER BY A.").append(COL_ID).append(" LIMIT ").append(limit);
    }

    /**
     * page is the raw row OFFSET and userCount the LIMIT. Example: page 40 with userCount 20
     * returns rows 41 to 60. As buildActivityQuery reads them, hidePrivateUsers picks descending
     * order and searchNotFollowed keeps only users in both current lists. listType is the
     * table-name suffix.
     */
    public synchronized List<User> getActivityUsers(final String listType, final int page, final int userCount, final boolean hidePrivateUsers, final boolean searchNotFollowed, final int categoryIndex, final String query) {
        final boolean useFilter = isNotEmpty(query);
        final List<User> users = new ArrayList<User>();
        final StringBuilder sb = new StringBuilder();
        this.buildActivityColumns(listType, page, userCount, useFilter, hidePrivateUsers, searchNotFollowed, categoryIndex, sb);
        if (this.readDatabase != null) {
            final String[] params = this.buildLikeArgs(useFilter, query);
            final Cursor cursor = this.readDatabase.rawQuery(sb.toString(), params);
            while (cursor != null && cursor.moveToNext()) {
                users.add(this.readUserWithPostDate(listType, cursor, true));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return users;
    }

    private void buildActivityColumns(final String listType, final int page, final int userCount, final boolean useFilter, final boolean hidePrivateUsers, final boolean searchNotFollowed, final int categoryIndex, final StringBuilder sb) {
        sb.append("SELECT A.").append(COL_ID).append(", A.")
                .append(COL_FK_USER_ID).append(", A.")
                .append(COL_LAST_POST_DATE).append(",B.")
                .append(COL_CREATION_TIME).append(",B.")
                .append(COL_USERNAME).append(",B.")
                .append(COL_FULL_NAME).append(",B.")
                .append(COL_PROFILE_URL);
        this.buildActivityQuery(listType, page, userCount, useFilter, hidePrivateUsers, searchNotFollowed, categoryIndex, sb);
    }

    public synchronized int countActivityRows(final String listType, final int page, final int userCount, final boolean hidePrivateUsers, final boolean searchNotFollowed, final int categoryIndex, final String query) {
        final boolean useFilter = isNotEmpty(query);
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(A.").append(COL_ID).append(") AS CNT ");
        this.buildActivityQuery(listType, page, userCount, useFilter, hidePrivateUsers, searchNotFollowed, categoryIndex, sb);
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
     * Only rows with SUCCESSFUL_UPDATE = 1 are considered. The clause leaves a parenthesis open
     * after LAST_POST_DATE, and activityDateCondition must close it. So the search condition and
     * ORDER BY have to come after it.
     */
    private void buildActivityQuery(final String listType, final int offset, final int limit, final boolean useFilter, final boolean descending, final boolean mutualOnly, final int categoryIndex, final StringBuilder sb) {
        sb.append(" FROM ").append(TABLE_USER_ACTIVITY).append(" A, ").append(TABLE_ALL_USER_LISTS + "_" + listType).append(" B WHERE A.").append(COL_FK_USER_ID).append("=B.").append(COL_FK_USER_ID).append(" AND A.").append(COL_SUCCESSFUL_UPDATE).append("=").append(1).append(" AND (A.").append(COL_LAST_POST_DATE).append(this.activityDateCondition(categoryIndex));
        // Keeps only users present in both the current follows list and the current followed-bys
        // list.
        if (mutualOnly) {
            sb.append(" AND A.").append(COL_FK_USER_ID).append(" IN (SELECT ").append(COL_FK_USER_ID).append(" FROM ").append(TABLE_CUR_FOLLOWS_USER_LISTS).append("_").append(listType).append(")");
            sb.append(" AND A.").append(COL_FK_USER_ID).append(" IN (SELECT ").append(COL_FK_USER_ID).append(" FROM ").append(TABLE_CUR_FOLLOWED_BYS_USER_LISTS).append("_").append(listType).append(")");
        }
        final String orderArg = descending ? " DESC" : " ASC";
        if (useFilter) {
            this.appendSearchCondition(sb, "B");
        }
        // Category 0 matches only rows whose LAST_POST_DATE is NULL, so sorting by that column
        // would give no order. ID is used instead.
        final String orderColumn = categoryIndex == 0 ? COL_ID : COL_LAST_POST_DATE;
        sb.append(" ORDER BY A.").append(orderColumn).append(orderArg).append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
    }

    /**
     * Returns the text that completes "(A.LAST_POST_DATE", closing parenthesis included. 0
     * requires a NULL date and POSTS 0. 1, 2 and 3 take a date older than one week, one month or
     * three months, or that same NULL-and-zero case. Any other value, negatives included, uses six
     * months. Dates are compared as text, so stored dates and formatDate must share a format that
     * sorts in date order. A NULL date with POSTS other than 0 matches no category.
     */
    private String activityDateCondition(final int categoryIndex) {
        final StringBuilder sb = new StringBuilder(" ");
        if (categoryIndex == 0) {
            sb.append("IS NULL AND A.").append("POSTS").append("=0)");
        } else if (categoryIndex == 1) {
            // A comparison with NULL is never true, so only the OR branch lets rows with no post
            // date through.
            sb.append("<'").append(AppUtils.formatDate(AppUtils.weeksAgo(1))).append("' OR (A.").append(COL_POSTS).append("=0 AND ").append(COL_LAST_POST_DATE).append(" IS NULL))");
        } else if (categoryIndex == 2) {
            sb.append("<'").append(AppUtils.formatDate(AppUtils.monthsAgo(1))).append("' OR (A.").append(COL_POSTS).append("=0 AND ").append(COL_LAST_POST_DATE).append(" IS NULL))");
        } else if (categoryIndex == 3) {
            sb.append("<'").append(AppUtils.formatDate(AppUtils.monthsAgo(3))).append("' OR (A.").append(COL_POSTS).append("=0 AND ").append(COL_LAST_POST_DATE).append(" IS NULL))");
        } else {
            sb.append("<'").append(AppUtils.formatDate(AppUtils.monthsAgo(6))).append("' OR (A.").append(COL_POSTS).append("=0 AND ").append(COL_LAST_POST_DATE).append(" IS NULL))");
        }
        return sb.toString();
    }

    /**
     * hidePrivateUsers is always false here. listType is passed to readUser in the place where
     * getFollowUsers passes a user id.
     */
    public synchronized List<User> getCandidateUsers(final String listType, final int page, final int userCount, final boolean searchNotFollowed, final String query) {
        final boolean search = isNotEmpty(query);
        final List<User> users = new ArrayList<User>();
        final StringBuilder sb = new StringBuilder();
        this.buildCandidateColumns(listType, page, userCount, search, false, searchNotFollowed, sb);
        if (this.readDatabase != null) {
            final String[] params = this.buildLikeArgs(search, query);
            final Cursor cursor = this.readDatabase.rawQuery(sb.toString(), params);
            while (cursor != null && cursor.moveToNext()) {
                users.add(this.readUser(listType, cursor, true));
            }
            if (cursor != null){
                cursor.close();
            }
        }
        return users;
    }

    /**
     * The selected columns use aliases A and C, so the clause appended by appendMutualQuery must
     * bind both.
     */
    private void buildCandidateColumns(final String listType, final int page, final int userCount, final boolean useFilter, final boolean hidePrivateUsers, final boolean searchNotFollowed, final StringBuilder sb) {
        sb.append("SELECT A.").append(COL_ID).append(",A.")
                .append(COL_FK_USER_ID).append(",C.")
                .append(COL_CREATION_TIME).append(",C.")
                .append(COL_USERNAME).append(",C.")
                .append(COL_FULL_NAME).append(",C.")
                .append(COL_PROFILE_URL);
        this.appendMutualQuery(listType, page, userCount, useFilter, hidePrivateUsers, searchNotFollowed, sb);
    }

    /**
     * null and "" both mean no filter; a query of only spaces still turns filtering on.
     */
    private boolean isNotEmpty(final String s) {
        return s != null && !s.isEmpty();
    }

}
