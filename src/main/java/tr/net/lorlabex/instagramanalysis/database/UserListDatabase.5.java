package tr.net.lorlabex.instagramanalysis.database;

import android.content.ContentValues;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;
import tr.net.lorlabex.instagramanalysis.model.BoxSize;
import tr.net.lorlabex.instagramanalysis.model.FollowChange;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;

/**
 * SQLCipher helper over per-account tables named PREFIX_username plus the USER_HISTORY and
 * USER_LISTS_COUNT tables. Synchronized methods lock on this helper. Reads return 0 or empty
 * results when readDatabase is null, while writes use writeDatabase without that check.
 */
public class UserListDatabase extends SQLiteOpenHelper {

    private SQLiteDatabase readDatabase, writeDatabase;
    private static UserListDatabase instance;

    // Users that are both in the follows and the followed-by lists, paged by A.ID
    private void appendMutualQuery(String username, int cursorId, int limit, boolean withFilter, boolean includeCursor, boolean ascending, StringBuilder builder) {
        builder.append(" FROM ");
        builder.append(tableName("CUR_FOLLOWS_USER_LISTS", username));
        builder.append(" A, ");
        builder.append(tableName("CUR_FOLLOWED_BYS_USER_LISTS", username));
        builder.append(" B, ");
        builder.append(tableName("ALL_USER_LISTS", username));
        builder.append(" C WHERE A.");
        builder.append("FK_USER_ID");
        builder.append("=B.");
        builder.append("FK_USER_ID");
        builder.append(" AND B.");
        builder.append("FK_USER_ID");
        builder.append("=C.");
        builder.append("FK_USER_ID");
        final String ORDER = ascending ? "ASC" : "DESC";
        final String DIR = ascending ? ">" : "<";
        // includeCursor turns > into >= (or < into <=), so the cursor row itself is returned.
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

    private User readUser(String userType, Cursor cursor, boolean appendRelation) {
        return readUserByColumns(userType, cursor, appendRelation, "FK_USER_ID", "USERNAME");
    }

    private User readUserWithPostDate(String userType, Cursor cursor, boolean appendRelation) {
        User user = readUser(userType, cursor, appendRelation);
        final String dateStr = cursor.getString(cursor.getColumnIndex("LAST_POST_DATE"));
        // LAST_POST_DATE may be null, and the post date is then left unset.
        if (dateStr != null) {
            user.setLastPostDate(AppUtils.parseDate(dateStr));
        }
        return user;
    }

    private User readUserByColumns(String userType, Cursor cursor, boolean appendRelation, String userIdKey, String usernameKey) {
        User user = new User();
        final String userId = cursor.getString(cursor.getColumnIndex(userIdKey));
        user.setPk(userId);
        user.setUsername(cursor.getString(cursor.getColumnIndex(usernameKey)));
        user.setFull_name(cursor.getString(cursor.getColumnIndex("FULL_NAME")));
        user.setProfile_pic_url(cursor.getString(cursor.getColumnIndex("PROFILE_URL")));
        // getColumnIndex gives -1 for a column the query did not select, so SOURCE and FOLLOW_TYPE
        // are read only when present. Index 0 is A.ID in every select in this class, so >= 1 still
        // tells present from absent.
        if (cursor.getColumnIndex("SOURCE") >= 1) {
            user.setSource(cursor.getString(cursor.getColumnIndex("SOURCE")));
        }
        if (cursor.getColumnIndex("FOLLOW_TYPE") >= 1) {
            user.setFollowType(cursor.getInt(cursor.getColumnIndex("FOLLOW_TYPE")));
        }
        // ID, CREATION_TIME, USERNAME, FULL_NAME and PROFILE_URL are read without a presence
        // check, so every select fed to readUser must include them.
        user.setPrimaryKey(cursor.getInt(cursor.getColumnIndex("ID")));

        final String creationDateStr = cursor.getString(cursor.getColumnIndex("CREATION_TIME"));
        if (creationDateStr != null) {
            user.setCreationDate(AppUtils.parseDate(creationDateStr));
        }

        // With appendRelation, every row runs the two relation updates and five list checks below,
        // on top of the main query.
        if (appendRelation) {
            updateIncomingRelation(userType, user);
            updateOutgoingRelation(userType, user);
            user.setInWhiteList(hasHistoryEntry(userType, userId, "white-list"));
            user.setInBlackList(hasHistoryEntry(userType, userId, "black"));
            user.setAutoUnfollowed(hasHistoryEntry(userType, userId, "auto-unfollowed"));
            user.setToBeUnfollowed(hasHistoryEntry(userType, userId, "waiting-to-be-unfollowed"));
            user.setToBeFollowed(hasBulkOperation(userType, userId, "waiting-to-be-followed"));
        }

        return user;
    }

    public synchronized int countUsers(String username, String listType, int cursorId, int limit, boolean ascending, String filter) {
        final boolean withFilter = hasFilter(filter);
        int count = 0;
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT COUNT(A.");
        builder.append("ID");
        builder.append(") AS CNT ");
        appendFollowListQuery(username, cursorId, limit, withFilter, listType, true, ascending, builder);

        // Without an open read database the count stays 0.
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

    public synchronized List<User> getUsers(String username, String listType, int cursorId, int limit, boolean ascending, String filter) {
        final boolean withFilter = hasFilter(filter);
        List<User> users = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        appendUserSelect(username, listType, cursorId, limit, withFilter, false, ascending, builder);
        if (readDatabase != null) {
            String[] args = buildLikeArgs(withFilter, filter);
            final Cursor cursor = readDatabase.rawQuery(builder.toString(), args);
            while (cursor != null && cursor.moveToNext()) {
                users.add(readUser(username, cursor, true));
            }
            if (cursor != null)
                cursor.close();
        }
        return users;
    }

    private void appendUserSelect(String username, String listType, int cursorId, int limit, boolean withFilter, boolean chooseFromSnapshot, boolean ascending, StringBuilder builder) {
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
        appendFollowListQuery(username, cursorId, limit, withFilter, listType, chooseFromSnapshot, ascending, builder);
    }

    // Users of one current list that are missing from the other one; "FANS" swaps the two lists
    private void appendFollowListQuery(String username, int cursorId, int limit, boolean withFilter, String listType, boolean chooseFromSnapshot, boolean ascending, StringBuilder builder) {
        String followsTable = "CUR_FOLLOWS_USER_LISTS";
        String followedBysTable = "CUR_FOLLOWED_BYS_USER_LISTS";
        // listType must not be null, since equals is called on it. Any value other than FANS keeps
        // the default direction.
        if (listType.equals("FANS")) {
            followsTable = "CUR_FOLLOWED_BYS_USER_LISTS";
            followedBysTable = "CUR_FOLLOWS_USER_LISTS";
        }

        String follows = tableName(followsTable, username);
        String followBys = tableName(followedBysTable, username);
        builder.append(" FROM ");
        builder.append(follows);
        builder.append(" A LEFT JOIN ");
        builder.append(followBys);
        builder.append(" B ON A.");
        builder.append("FK_USER_ID");
        builder.append("=B.");
        builder.append("FK_USER_ID");
        builder.append(" JOIN ");
        builder.append(tableName("ALL_USER_LISTS", username));
        builder.append(" C ON A.");
        builder.append("FK_USER_ID");
        builder.append("=C.");
        builder.append("FK_USER_ID");
        builder.append(" WHERE B.FK_USER_ID IS NULL ");
        final String ORDER = ascending ? "DESC" : "ASC";
        if (withFilter)
            appendSearchCondition(builder, "C");
        // Unlike the history and mutual queries, paging here uses OFFSET, so cursorId counts rows
        // to skip rather than naming an ID. cursorId 40 with limit 20 returns rows 41 to 60 of the
        // ordering.
        builder.append(" ORDER BY A.ID ");
        builder.append(ORDER);
        builder.append(" LIMIT ");
        builder.append(limit);
        builder.append(" OFFSET ");
        builder.append(cursorId);
    }

    /**
     * Same anti-join as appendFollowListQuery, but without the join on ALL_USER_LISTS or a filter.
     * Users with no ALL_USER_LISTS row are counted here but not returned by getUsers.
     */
    public synchronized int countUnmatched(String username, String listType) {
        String followsTable = "CUR_FOLLOWS_USER_LISTS";
        String followedBysTable = "CUR_FOLLOWED_BYS_USER_LISTS";
        if (listType.equals("FANS")) {
            followsTable = "CUR_FOLLOWED_BYS_USER_LISTS";
            followedBysTable = "CUR_FOLLOWS_USER_LISTS";
        }

        final String follows = tableName(followsTable, username);
        final String followBys = tableName(followedBysTable, username);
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

    public BoxSize getListCounts(String username) {
        BoxSize boxSize = new BoxSize();
        String[] columns = new String[]{"USER_ID", "MUTUAL", "FAN", "NOT_FLW"};
        if (readDatabase != null) {
            final Cursor cursor = readDatabase.query("USER_LISTS_COUNT", columns, "USER_ID=?",
                    new String[]{String.valueOf(username)}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // BoxSize carries the three counts: width is mutual, height is fan, depth is
                // not-following. With no row, the fields stay as new BoxSize() left them.
                boxSize.setWidth(cursor.getInt(cursor.getColumnIndex("MUTUAL")));
                boxSize.setHeight(cursor.getInt(cursor.getColumnIndex("FAN")));
                boxSize.setDepth(cursor.getInt(cursor.getColumnIndex("NOT_FLW")));
            }
            if (cursor != null)
                cursor.close();
        }
        return boxSize;
    }

    public synchronized void saveListCounts(String user, int mutual, int fan, int notFllw) {
        ContentValues values = new ContentValues();
        values.put("USER_ID", user);
        values.put("MUTUAL", mutual);
        values.put("FAN", fan);
        values.put("NOT_FLW", notFllw);

        // Update first and insert only when no row matched, so a repeated call overwrites the
        // counts instead of adding a second row for the same USER_ID.
        final int updated = writeDatabase.update("USER_LISTS_COUNT", values, "USER_ID=?", new String[]{String.valueOf(user)});
        if (updated <= 0) {
            writeDatabase.insert("USER_LISTS_COUNT", null, values);
        }
    }

    public synchronized void replaceHistory(String username, List<String> added, List<String> removed, String listType) {
        // Removals run before insertions, so an id in both lists ends with a fresh entry.
        // insertOrThrow throws on a failed insert, and nothing here runs in a transaction, so rows
        // already deleted or inserted stay.
        deleteHistory(username, removed, listType);
        insertHistory(username, added, listType);
    }

    private void deleteHistory(String username, List<String> ids, String listType) {
        for (String id : ids) {
            writeDatabase.delete("USER_HISTORY", "USER_ID=? AND FK_USER_ID=? AND TYPE=?",
                    new String[]{String.valueOf(username), String.valueOf(id), String.valueOf(listType)});
        }
    }

    private void insertHistory(String username, List<String> ids, String listType) {
        for (String id : ids) {
            ContentValues values = new ContentValues();
            values.put("USER_ID", username);
            values.put("FK_USER_ID", id);
            values.put("STATUS", 1);
            values.put("TYPE", listType);
            values.put("CREATION_TIME", AppUtils.getCurrentTime());
            writeDatabase.insertOrThrow("USER_HISTORY", null, values);
        }
    }

    public synchronized void saveStats(String username, String source) {
        saveFollowsStats(username, source);
        saveFollowedByStats(username, source);
    }

    public synchronized void saveFollowsStats(String username, String source) {
        // Added entries (status 1) are written before removed ones (status 0). FollowChange takes
        // the removed count first.
        final int addedCount = saveListSnapshot(username, "follows", 1, source);
        final int removedCount = saveListSnapshot(username, "follows", 0, source);
        FollowChange followChange = new FollowChange(removedCount, addedCount, "follows");
        saveTotalsDif(username, followChange);
    }

    public synchronized void saveFollowedByStats(String username, String source) {
        int addedCount = saveListSnapshot(username, "followed-by", 1, source);
        int removedCount = saveListSnapshot(username, "followed-by", 0, source);
        FollowChange followChange = new FollowChange(removedCount, addedCount, "followed-by");
        saveTotalsDif(username, followChange);
    }

    // Records the users found by getListIds in the history and returns how many there were
    private synchronized int saveListSnapshot(String username, String type, int status, String source) {
        // getListIds reads only the current and previous lists, and insertSnapshot writes only
        // USER_HISTORY. Calling this twice before those lists change records the same users twice.
        List<String> ids = getListIds(username, type, status, true);
        insertSnapshot(username, ids, type, status, source);
        return ids.size();
    }

    public synchronized void insertSnapshot(String username, List<String> ids, String listType, int status, String source) {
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
            // All rows go in one transaction. If any execute throws, endTransaction runs without
            // setTransactionSuccessful and none of the rows stay. An empty ids list commits an
            // empty transaction. The one compiled statement is reused, with bindings cleared after
            // each row.
            writeDatabase.beginTransaction();
            statement = writeDatabase.compileStatement(builder.toString());
            for (String id : ids) {
                statement.bindString(1, username);
                statement.bindString(2, id);
                statement.bindLong(3, status);
                statement.bindString(4, listType);
                // Each row takes its own current time, so rows of one snapshot can differ in
                // CREATION_TIME.
                statement.bindString(5, AppUtils.getCurrentTime());
                // String.valueOf turns a null source into the text "null" rather than SQL NULL.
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

    public List<String> getListIds(String username, String listType, int currentStatus, boolean order) {
        List<String> ids = new ArrayList<>();
        StringBuilder builder = buildIdsQuery(username, listType, currentStatus, "", "", order);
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

    public synchronized int countList(String username, String listType, int currentStatus) {
        return countQuery(username, listType, currentStatus, null, false);
    }

    public synchronized int countFilteredList(String username, String listType, int currentStatus, String filter) {
        return countQuery(username, listType, currentStatus, filter, false);
    }

    private synchronized int countQuery(String username, String listType, int status, String filter, boolean distinct) {
        int count = 0;
        final boolean withFilter = hasFilter(filter);

        StringBuilder builder = new StringBuilder();
        final String sqlDistinct = distinct ? "DISTINCT " : "";
        builder.append("SELECT COUNT(");
        builder.append(sqlDistinct);
        builder.append("A.");
        builder.append("FK_USER_ID");
        builder.append(") AS CNT");
        // Integer.MAX_VALUE as cursorId, with includeCursor and descending, gives A.ID <=
        // 2147483647, which no int ID exceeds. A LIMIT of the same value means every matching
        // entry is counted.
        appendHistoryJoin(username, listType, status, Integer.MAX_VALUE, Integer.MAX_VALUE, withFilter, true, true, builder);
        if (readDatabase != null) {
            final String[] selectionArgs = buildHistoryArgs(username, listType, withFilter, filter);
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
    private StringBuilder buildIdsQuery(String username, String listType, int currentStatus, String distinct, String as, boolean order) {
        String firstList;
        String secondList;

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
        String includeList = tableName(firstList, username);
        String excludeList = tableName(secondList, username);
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
        // Anti-join: LEFT JOIN the other list and keep only rows with no match in it. distinct and
        // as are spliced into the SQL as raw text; getListIds passes empty strings.
        builder.append(" WHERE B.FK_USER_ID IS NULL");
        return builder;
    }

    public List<User> getHistoryUsers(String username, String listType, int status, int cursorId, int limit, String filter, boolean loadRelations) {
        return queryUsers(username, listType, status, cursorId, limit, filter, loadRelations, true, true);
    }

    public List<User> getUsersDeduped(String username, String listType, int status, int cursorId, int limit, String filter, boolean loadRelations, boolean descending) {
        return queryUsers(username, listType, status, cursorId, limit, filter, loadRelations, true, descending);
    }

    public List<User> getUsersAll(String username, String listType, int status, int cursorId, int limit, String filter, boolean loadRelations, boolean descending) {
        return queryUsers(username, listType, status, cursorId, limit, filter, loadRelations, false, descending);
    }

    private List<User> queryUsers(String username, String listType, int status, int cursorId, int limit, String filter, boolean loadRelations, boolean dedupe, boolean descending) {
        List<User> list = new ArrayList<>();
        final boolean withFilter = hasFilter(filter);

        StringBuilder builder = new StringBuilder();
        appendHistorySelect(username, listType, status, cursorId, limit, withFilter, descending, builder);
        if (readDatabase != null) {
            final String[] selectionArgs = buildHistoryArgs(username, listType, withFilter, filter);
            final Cursor cursor = readDatabase.rawQuery(builder.toString(), selectionArgs);
            while (cursor != null && cursor.moveToNext()) {
                User user = readUser(username, cursor, loadRelations);
                // Only followed-by entries with status 1 get the welcome-message flag. It is set
                // before the dedupe check, so dropped duplicates are still looked up.
                if (listType.equals("followed-by") && status == 1) {
                    user.setWelcomeMessageSent(hasSendMessage(username, user.getPk()));
                }
                // contains relies on User.equals. A dropped row was already counted against LIMIT,
                // so a deduped page can hold fewer than limit users.
                if (dedupe && list.contains(user)) continue;

                list.add(user);
            }
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    private void appendHistorySelect(String username, String listType, int status, int cursorId, int limit, boolean withFilter, boolean descending, StringBuilder builder) {
        builder.append("SELECT A.");
        builder.append("ID");
        builder.append(",A.");
        builder.append("CREATION_TIME");
        builder.append(",A.");
        builder.append("SOURCE");
        builder.append(",A.");
        builder.append("FK_USER_ID");
        builder.append(",A.");
        // CREATION_TIME is selected twice from the same A column. Whichever copy getColumnIndex
        // finds, the date is the same.
        builder.append("CREATION_TIME");
        builder.append(",B.");
        builder.append("USERNAME");
        builder.append(",B.");
        builder.append("FULL_NAME");
        builder.append(",B.");
        builder.append("PROFILE_URL");
        appendHistoryJoin(username, listType, status, cursorId, limit, withFilter, false, descending, builder);
    }

    // History entries of one type and status, paged by A.ID; blacklisted users are left out unless listed themselves
    private void appendHistoryJoin(String username, String listType, int status, int cursorId, int limit, boolean withFilter, boolean includeCursor, boolean descending, StringBuilder builder) {
        builder.append(" FROM ");
        builder.append("USER_HISTORY");
        builder.append(" A, ");
        builder.append(tableName("ALL_USER_LISTS", username));
        builder.append(" B WHERE A.");
        builder.append("FK_USER_ID");
        builder.append("=B.");
        builder.append("FK_USER_ID");
        builder.append(" AND A.");
        builder.append("USER_ID");
        // Placeholders bind in this order: USER_ID, TYPE, the search terms from
        // appendSearchCondition, then the blacklist USER_ID. buildHistoryArgs builds its array in
        // the same order, so both must change together. Status, cursorId and limit are ints
        // written straight into the SQL, and only strings go through placeholders.
        builder.append("=?");
        builder.append(" AND A.");
        builder.append("TYPE");
        builder.append("=?");
        builder.append(" AND A.");
        builder.append("STATUS");
        builder.append("=");
        builder.append(status);
        final String ORDER = descending ? "DESC" : "ASC";
        final String DIR = descending ? "<" : ">";
        // Keyset paging. With descending true and cursorId 120, this gives A.ID < 120 ORDER BY
        // A.ID DESC, the rows below 120. includeCursor adds = so that row 120 itself is kept.
        builder.append(" AND A.ID ");
        builder.append(DIR);
        if (includeCursor)
            builder.append("=");
        builder.append(" ");
        builder.append(cursorId);

        if (withFilter)
            appendSearchCondition(builder, "B");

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
     * The black, waiting-to-be-unfollowed and unanswereds lists keep blacklisted users. Every
     * other type drops them and takes one more query argument.
     */
    private static boolean excludesBlackList(String listType) {
        return !(listType.equals("black") || listType.equals("waiting-to-be-unfollowed") ||
                listType.equals("unanswereds"));
    }

    // Arguments in the order of the placeholders written by appendHistoryJoin
    private String[] buildHistoryArgs(String username, String listType, boolean withFilter, String filter) {
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(username));
        args.add(listType);
        final String[] likeArgs = buildLikeArgs(withFilter, filter);
        if (likeArgs != null) {
            for (String arg : likeArgs) {
                args.add(arg);
            }
        }
        // The blacklist subquery's USER_ID placeholder comes after the LIKE placeholders, so this
        // value must be added last and only under the same excludesBlackList test.
        if (excludesBlackList(listType)) {
            args.add(String.valueOf(username));
        }
        return args.toArray(new String[0]);
    }

    private static String tableName(String prefix, String username) {
        // Double quotes make the whole name one SQL identifier, and doubled inner quotes keep it
        // one. Prefix ALL_USER_LISTS with username a"b gives "ALL_USER_LISTS_a""b". A placeholder
        // cannot be used here, since SQL binds only values, not table names.
        return "\"" + (prefix + "_" + username).replace("\"", "\"\"") + "\"";
    }

    public int getLastId(String username, String listType, int status, int limit, boolean descending, String filter) {
        int count = Integer.MAX_VALUE;
        final boolean withFilter = hasFilter(filter);
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT A.");
        builder.append("ID");
        builder.append(",A.");
        builder.append("FK_USER_ID");
        // The first page starts at the end of the ID range: Integer.MAX_VALUE going down, or 0
        // going up. includeCursor keeps the edge row.
        appendHistoryJoin(username, listType, status, descending ? Integer.MAX_VALUE : 0, limit, withFilter, true, descending, builder);
        if (readDatabase != null) {
            final String[] selectionArgs = buildHistoryArgs(username, listType, withFilter, filter);
            final Cursor cursor = readDatabase.rawQuery(builder.toString(), selectionArgs);
            // The last row of the page holds its boundary ID. With descending, limit 20 and IDs
            // 100 down to 1, this returns 81, and a next page from 81 without includeCursor starts
            // at 80. With no rows or no database it stays Integer.MAX_VALUE.
            if (cursor != null && cursor.moveToLast()) {
                count = cursor.getInt(cursor.getColumnIndex("ID"));
            }
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    public synchronized int getLastIdBefore(String username, String listType, int status, String filter) {
        int count = 0;
        final boolean withFilter = hasFilter(filter);

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT A.");
        builder.append("ID");
        builder.append(",A.");
        builder.append("FK_USER_ID");
        buildFollowQuery(username, listType, 0, status, withFilter, true, builder);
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

    public synchronized int getLastIdInList(String username, int limit, boolean ascending, String filter) {
        int count = 0;
        final boolean withFilter = hasFilter(filter);

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT A.");
        builder.append("ID");
        builder.append(",A.");
        builder.append("FK_USER_ID");
        // Same first-page scheme as getLastId for the mutual list. Here the result stays 0 when
        // nothing matches.
        appendMutualQuery(username, ascending ? 0 : Integer.MAX_VALUE, limit, withFilter, true, ascending, builder);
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

}
