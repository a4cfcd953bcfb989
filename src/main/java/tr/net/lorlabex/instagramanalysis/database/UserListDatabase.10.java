package tr.net.lorlabex.instagramanalysis.database;

import android.content.ContentValues;
import android.content.Context;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.model.ActivityCounts;
import tr.net.lorlabex.instagramanalysis.model.FollowChange;
import tr.net.lorlabex.instagramanalysis.model.TextPair;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;

public class UserListDatabase extends SQLiteOpenHelper {
    /**
     * The per-user tables are named by appending "_" and the user id to these table names, for
     * example ALL_USER_LISTS_ followed by the id.
     */
    static final String
            // Table names
            ALL_LISTS_TABLE = "ALL_USER_LISTS",
            CUR_LISTS_TABLE = "CUR_FOLLOWS_USER_LISTS",
            CUR_FOLLOWERS_TABLE = "CUR_FOLLOWED_BYS_USER_LISTS",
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

    private static Context context = null;
    private static UserListDatabase instance = null;

    /**
     * The read methods return empty, zero, false or null results while readDatabase is null. The
     * write methods use writeDatabase directly and expect it to be open.
     */
    private SQLiteDatabase writeDatabase;
    private SQLiteDatabase readDatabase;

    public int countPendingMedias(String followedId, int action) {
        StringBuilder countQuery = new StringBuilder();
        countQuery.append("SELECT COUNT(").append(ID).append(") AS CNT ");
        // COUNT collapses the rows to one, so the appended ORDER BY and LIMIT do not change the
        // total. All pending medias of the user are counted. Returns 0 while readDatabase is null.
        appendPendingMediaQuery(followedId, action, 0, Integer.MAX_VALUE, countQuery);
        int pendingMediaTotal = 0;
        if (readDatabase != null) {
            Cursor pendingMediaCursor = readDatabase.rawQuery(countQuery.toString(), new String[]{followedId});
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
     * Action 2 checks LIKED, and any other action checks COMMENTED. Returns false while
     * readDatabase is null.
     */
    public boolean hasPendingMedia(String followedId, String mediaId, int action) {
        StringBuilder countQuery = new StringBuilder()
                .append("SELECT COUNT(").append(ID).append(") AS CNT ")
                .append(" FROM ").append("TO_BE_PROCESSED_MEDIAS")
                .append(" WHERE ")
                .append("USER_ID").append("=? AND ")
                .append(action == 2 ? "LIKED" : "COMMENTED").append("=0")
                .append(" AND ").append(MEDIA_ID).append("=?");
        boolean hasPendingMedia = false;
        if (readDatabase != null) {
            Cursor pendingMediaCursor = readDatabase.rawQuery(countQuery.toString(), new String[]{followedId, mediaId});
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
    private void appendPendingMediaQuery(String followedId, int action, int offset, int total, StringBuilder countQuery) {
        countQuery
                .append(" FROM ").append("TO_BE_PROCESSED_MEDIAS")
                .append(" WHERE ")
                .append("USER_ID").append("=? AND ")
                .append(action == 2 ? "LIKED" : "COMMENTED").append("=0")
                .append(" ORDER BY ").append(ID).append(" DESC ")
                .append(" LIMIT ").append(total).append(" OFFSET ").append(offset);
    }

    // Action types: 1 = like and comment, 2 = like, 3 = comment.
    public synchronized void removeCompletedMedias(String followedId) {
        // A row is removed only when every action its ACTION_TYPE needs is flagged done. A type 1
        // row with only LIKED=1 stays. Rows with any other ACTION_TYPE are never deleted here.
        StringBuilder deleteSql = new StringBuilder()
                .append("DELETE FROM ").append("TO_BE_PROCESSED_MEDIAS").append(" WHERE ").append("USER_ID")
                .append("=? AND ((").append("ACTION_TYPE").append("=").append(1)
                .append(" AND ").append("LIKED").append("=1 AND ").append("COMMENTED").append("=1) OR ")
                .append("(").append("ACTION_TYPE").append("=").append(2)
                .append(" AND ").append("LIKED").append("=1) OR")
                .append("(").append("ACTION_TYPE").append("=").append(3)
                .append(" AND ").append("COMMENTED").append("=1))");
        writeDatabase.execSQL(deleteSql.toString(), new Object[]{followedId});
    }

    public synchronized void markMediaCompleted(String followedId, int action) {
        StringBuilder updateSql = new StringBuilder();
        updateSql
                .append("UPDATE ").append("TO_BE_PROCESSED_MEDIAS")
                .append(" SET ").append(action == 2 ? "LIKED" : "COMMENTED").append("=1")
                .append(" WHERE ").append("USER_ID").append("=? AND ").append(MEDIA_ID)
                .append(" IN (SELECT ").append(MEDIA_ID);
        appendPendingMediaQuery(followedId, action, 0, Integer.MAX_VALUE, updateSql);
        updateSql.append(")");
        // followedId is bound twice: once for the outer WHERE and once for the USER_ID placeholder
        // inside the subquery. Because the subquery pages with OFFSET 0 and LIMIT
        // Integer.MAX_VALUE, every pending media of the user is flagged, not just one.
        writeDatabase.execSQL(updateSql.toString(), new Object[]{followedId, followedId});
        // This must run after the flag update so that rows whose required actions are now all done
        // are deleted in the same call.
        removeCompletedMedias(followedId);
    }

    /**
     * Matches parameter names starting with AUTO_COMMENT_CONTENT_ followed by the id, in ascending
     * ID order. Returns an empty list when none match or readDatabase is null.
     */
    public synchronized List<TextPair> getAutoCommentParameters(String followedId) {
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
                    new String[]{"AUTO_COMMENT_CONTENT" + "_" + followedId + "%"});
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
     * Same filter in descending ID order, keeping only the first row. Returns null when nothing
     * matches or readDatabase is null.
     */
    public synchronized TextPair getLatestAutoCommentParameter(String followedId) {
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
                    new String[]{"AUTO_COMMENT_CONTENT" + "_" + followedId + "%"});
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
     * per-user follows table exists. The stored media count drops by the number unfollowed, so 120
     * with 5 unfollowed becomes 115. This is skipped when totals or the count are null.
     */
    public void recordUnfollows(List<String> unfollowedList, String userId, boolean autoUnfollowed, String listName) {
        replaceHistory(userId, new ArrayList<>(), unfollowedList, "waiting-to-be-unfollowed");
        if (autoUnfollowed) {
            replaceHistory(userId, unfollowedList, new ArrayList<>(), "auto-unfollowed");
        }
        String followsMarkerTable = CUR_LISTS_TABLE + "_" + userId;
        if (hasTable(followsMarkerTable)) {
            deleteListEntries(userId, unfollowedList, CUR_LISTS_TABLE);
            insertSnapshot(userId, unfollowedList, "follows", 0, listName);
            saveTotalsDif(userId, new FollowChange(unfollowedList.size(), 0, "follows"));
            // The counts are recomputed after the list edits above, so they are taken from the
            // updated tables.
            saveListCounts(userId, countMutualFollows(userId), countUnmatched(userId, "FANS"), countUnmatched(userId, "NOT_FOLLOWED_BY"));
            ActivityCounts counts = loadTotals(userId);
            if (counts != null && counts.getMediaCount() != null) {
                counts.setMediaCount(counts.getMediaCount() - unfollowedList.size());
                saveTotals(userId, counts);
            }
        }
    }

    /**
     * Entries are removed from 'waiting-to-be-followed' unconditionally. The rest needs both the
     * follows table and the all-lists table of the user. The media count rises by the size of
     * waitingToBeFollowed, so 40 and 3 gives 43.
     */
    public void recordFollows(List<String> waitingToBeFollowed, List<User> followedUsers, String userId, String listName) {
        removeUsers(userId, "waiting-to-be-followed", followedUsers);
        boolean hasFollowsTable = hasTable(CUR_LISTS_TABLE + "_" + userId);
        boolean hasAllListsTable = hasTable(ALL_LISTS_TABLE + "_" + userId);
        if (hasFollowsTable && hasAllListsTable) {
            insertUsers(userId, "follows", followedUsers);
            saveUsers(userId, followedUsers);
            insertSnapshot(userId, waitingToBeFollowed, "follows", 1, listName);
            saveTotalsDif(userId, new FollowChange(0, followedUsers.size(), "follows"));
            saveListCounts(userId, countMutualFollows(userId), countUnmatched(userId, "FANS"), countUnmatched(userId, "NOT_FOLLOWED_BY"));
            ActivityCounts counts = loadTotals(userId);
            if (counts != null && counts.getMediaCount() != null) {
                counts.setMediaCount(counts.getMediaCount() + waitingToBeFollowed.size());
                saveTotals(userId, counts);
            }
        }
    }

    /**
     * Exact match on both name and gender. Returns false while readDatabase is null.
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
     * This is an update-then-insert: the key columns are added only when no row matched.
     * LAST_POST_DATE and POSTS are written as explicit nulls, so an update clears older values.
     * Both success flags take atLeastOnePostRetrieved.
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
     * Drops activity rows of users no longer in the user's followers table. The per-user table
     * CUR_FOLLOWED_BYS_USER_LISTS_<userId> must exist.
     */
    public synchronized void removeUnlistedActivity(String userId) {
        writeDatabase.execSQL("DELETE FROM USER_ACTIVITY WHERE USER_ID=?" +
                " AND " + FK_USER_ID + " NOT IN(SELECT " + FK_USER_ID + " FROM " + CUR_FOLLOWERS_TABLE + "_" + userId
                + ")", new Object[]{userId});
    }

    /**
     * Adds a bare row for each follower not yet tracked for the user. userId fills both the
     * selected USER_ID and the NOT IN subquery. The per-user followers table must exist.
     */
    public synchronized void copyFollowersToActivity(String userId) {
        writeDatabase.execSQL(
                "INSERT INTO USER_ACTIVITY (USER_ID,FK_USER_ID) SELECT ?,FK_USER_ID FROM " + CUR_FOLLOWERS_TABLE + "_" + userId
                + " WHERE FK_USER_ID NOT IN (SELECT FK_USER_ID FROM USER_ACTIVITY WHERE USER_ID=?) ORDER BY ID DESC",
                new Object[]{userId, userId});
    }

    /**
     * Setting TEMP_SUCCESSFUL_UPDATE back to 0 for every row of the user makes all of them pending
     * again for getPendingActivityIds on the next pass. SUCCESSFUL_UPDATE stays 1.
     */
    public synchronized void markActivitySuccessful(String userId) {
        StringBuilder whereClause = new StringBuilder()
                .append("USER_ID").append("=?");
        ContentValues values = new ContentValues();
        values.put(SUCCESSFUL_UPDATE, 1);
        values.put(TEMP_SUCCESSFUL_UPDATE, 0);
        writeDatabase.update("USER_ACTIVITY", values, whereClause.toString(), new String[]{userId});
    }

    /**
     * Returns ids whose TEMP_SUCCESSFUL_UPDATE is 0. upsertUserActivity sets it to 1 after a
     * successful fetch, which drops the id from this list until markActivitySuccessful resets it.
     */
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
     * True when no row of the user has SUCCESSFUL_UPDATE=0, which includes a user with no rows at
     * all. False while readDatabase is null.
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
     * Removes 'unanswereds' entries for users that now appear in the user's current follows table.
     */
    public synchronized void removeFollowedFromHistory(String userId) {
        StringBuilder deleteViewsSql = new StringBuilder()
                .append("DELETE FROM ").append("USER_HISTORY")
                .append(" WHERE ")
                .append("USER_ID").append("=? AND ")
                .append(TYPE).append("='").append("unanswereds")
                .append("' AND ").append(FK_USER_ID)
                .append(" IN (SELECT ").append(FK_USER_ID)
                .append(" FROM ").append(CUR_LISTS_TABLE).append("_").append(userId);
        deleteViewsSql.append(")");
        writeDatabase.execSQL(deleteViewsSql.toString(), new Object[]{userId});
    }

    /**
     * The page is chosen by ID order, but the delete matches by FK_USER_ID. Every 'rejecteds' row
     * of a selected user goes, including rows outside the page. For example, limit 50, offset 0
     * and latestFirst select the 50 newest entries.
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
     * Copies a page of 'unanswereds' entries as 'waiting-to-be-unfollowed' rows. The timestamp is
     * taken once and inlined as a quoted literal. Users already waiting are not copied again.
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
                .append(AppUtils.currentTime())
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
        insertViewsSql.append(" AND ").append(FK_USER_ID)
                .append(" NOT IN (SELECT ").append(FK_USER_ID)
                .append(" FROM ").append("USER_HISTORY")
                .append(" WHERE ")
                .append("USER_ID").append("=? AND ")
                .append(TYPE).append("='").append("waiting-to-be-unfollowed")
                .append("')");
    }

    /**
     * This counts exactly the rows insertWaitingToBeUnfollowed would copy for the same arguments,
     * since both use appendUnansweredHistoryFilter.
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
     * Everything runs in one transaction. If any row throws, endTransaction runs without
     * setTransactionSuccessful and all rows roll back. An existing user is updated by pk, and
     * CREATION_TIME is written only on insert, so the first-seen time is kept.
     */
    public synchronized void upsertAllUserLists(String userId, List<User> allUserLists) {
        SQLiteStatement insertStmt = null, updateStmt = null;
        StringBuilder insertAllUserListSql = new StringBuilder()
                .append("INSERT INTO ")
                .append(ALL_LISTS_TABLE + "_" + userId)
                .append(" (")
                .append(FK_USER_ID).append(",")
                .append(USERNAME).append(",")
                .append(FULL_NAME).append(",")
                .append(PROFILE_URL).append(",")
                .append(CREATION_TIME)
                .append(") VALUES (?,?,?,?,?)");
        StringBuilder updateAllUserListSql = new StringBuilder()
                .append("UPDATE ").append(ALL_LISTS_TABLE)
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
                    insertStmt.bindString(5, AppUtils.currentTime());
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
     * Writes one row per id with STATUS 1, all in one transaction. Ids are not checked against
     * existing rows, so duplicates are stored as given. An empty list commits nothing.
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
                insertStmt.bindString(5, AppUtils.currentTime());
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
     * No arguments are bound, so the filter appended by appendListFilter must carry no
     * placeholders. In SQLite, REPLACE deletes any row that conflicts on a unique key before
     * inserting. Nothing runs while writeDatabase is null.
     */
    public void replaceUserList(String userId, int total, int offset, boolean favoritesFirst, String keyword, boolean matchAccurately) {
        boolean doKeywordSearch = hasFilter(keyword);
        StringBuilder replaceListSql = new StringBuilder();
        replaceListSql.append("REPLACE INTO ").append(ALL_LISTS_TABLE + "_" + userId)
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
        appendListFilter(userId, total, offset, favoritesFirst, doKeywordSearch, matchAccurately, replaceListSql);
        if (writeDatabase != null) {
            writeDatabase.execSQL(replaceListSql.toString(), new String[0]);
        }
    }

    /**
     * 0 is the all-time count, 1 one week, 2 one month and 3 three months. Any other value,
     * negative ones included, gives six months.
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

    /**
     * Uses the same type mapping as getLikesCountColumn.
     */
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
