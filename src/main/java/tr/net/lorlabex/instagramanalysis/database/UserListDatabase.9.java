package tr.net.lorlabex.instagramanalysis.database;

import android.content.ContentValues;
import android.content.Context;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.api.SubscriptionHelper;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.model.MediaItem;

/**
 * Data access for the per-account user lists, bulk operation queues, sent messages and media
 * actions, over an SQLCipher database. Several tables are per account, named base name + "_" +
 * userId. The public mutating methods are synchronized on this instance, so calls that nest, like
 * saveUsers calling saveUser, re-enter the same monitor without blocking.
 */
public class UserListDatabase extends SQLiteOpenHelper {
    public static final String TABLE_ALL_USERS = "ALL_USER_LISTS";
    private static final String TABLE_CUR_FOLLOWS = "CUR_FOLLOWS_USER_LISTS";
    private static final String TABLE_CUR_FOLLOWED_BYS = "CUR_FOLLOWED_BYS_USER_LISTS";
    private static final String FK_USER_ID = "FK_USER_ID";
    private static final String USERNAME = "USERNAME";
    private static final String FULL_NAME = "FULL_NAME";
    private static final String PROFILE_URL = "PROFILE_URL";
    public static final String BULK_OPERATIONS_LIST = "BULK_OPERATIONS_LIST";
    private static final String USER_ID = "USER_ID";
    private static final String TYPE = "TYPE";
    private static final String FOLLOW_TYPE = "FOLLOW_TYPE";
    private static final String ID = "ID";
    private static final String CREATION_TIME = "CREATION_TIME";
    public static final String TABLE_SEND_MESSAGE = "TBL_SEND_MESSAGE";
    private static final String TABLE_TO_BE_PROCESSED_MEDIAS = "TO_BE_PROCESSED_MEDIAS";
    private static final String TABLE_TO_BE_PROCESSED_MEDIAS_LOG = "TO_BE_PROCESSED_MEDIAS_LOG";
    private static final String MEDIA_ID = "MEDIA_ID";
    private static final String SHORTCODE = "SHORTCODE";
    private static final String ACTION_TYPE = "ACTION_TYPE";
    private static final String STANDARD_RESOLUTION = "STANDARD_RESOLUTION";
    private static final String LOW_RESOLUTION = "LOW_RESOLUTION";
    private static final String COMMENT_TEXT = "COMMENT_TEXT";
    private static final String LIKED = "LIKED";
    private static final String COMMENTED = "COMMENTED";
    public static final String BTN_FOLLOW_PRS = "follows";
    private static final String BTN_FOLLOWED_BY_PRS = "followed-by";
    private static final String TYPE_WAITING_TO_BE_FOLLOWED = "waiting-to-be-followed";

    private static UserListDatabase instance;
    private static Context context;
    private SQLiteDatabase readDatabase;
    private SQLiteDatabase writeDatabase;

    /**
     * Appends the FROM/WHERE/ORDER/LIMIT tail for the waiting-to-be-followed rows of one account.
     * It pages by ID: startId is the cursor, and descending flips both the sort order and the
     * comparison. For example, descending, inclusive, startId 100 and limit 20 give "ID <= 100
     * ORDER BY ID DESC LIMIT 20".
     */
    private void appendListFilter(String userId, int startId, int limit, boolean inclusive, boolean hasFilter,
            boolean descending, StringBuilder sb) {
        boolean followType2 = SubscriptionHelper.canUseFollowType2(this);
        boolean followType4 = SubscriptionHelper.canUseFollowType4(this);
        boolean followType1 = SubscriptionHelper.canUseFollowType1(this);
        boolean followType3 = SubscriptionHelper.canUseFollowType3(this);
        // Full access or a calculated user turns on every follow type, whatever the individual
        // per-type permissions say.
        boolean unlocked = SubscriptionHelper.hasFullAccess(this) || getUser(userId).isCalculate();

        // Order and comparison must flip together. Otherwise a descending page would start from
        // IDs above the cursor and skip the rows below it.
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

        // Inclusive turns "<" or ">" into "<=" or ">=", so the row at startId itself is returned.
        if (inclusive) {
            sb.append("=");
        }

        sb.append(" ").append(startId);

        // The text filter adds placeholders. The caller builds its selection args from the same
        // hasFilter value, so clause and args stay in step.
        if (hasFilter) {
            appendTextFilter(sb, "A");
        }

        // Limit is appended as a literal. Integer.MAX_VALUE effectively means no limit.
        sb.append(" ORDER BY ID ").append(order).append(" LIMIT ").append(limit);
    }

    /**
     * Deletes the given users from one named list of an account. One compiled statement is rebound
     * per user.
     */
    public synchronized void removeUsers(final String userId, final String listName, final List<User> users) {
        // user listeden siliniyor
        final StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ").append(BULK_OPERATIONS_LIST).append(" WHERE ")
                .append(USER_ID).append("=? AND ")
                .append(FK_USER_ID).append("=? AND ")
                .append(TYPE).append("=?");

        try {
            // All deletes commit together. If any execute throws, setTransactionSuccessful is
            // skipped and endTransaction rolls the whole batch back. An empty list commits
            // nothing.
            writeDatabase.beginTransaction();
            final SQLiteStatement stmt = writeDatabase.compileStatement(sb.toString());

            for (User u : users) {
                stmt.bindString(1, userId);
                stmt.bindString(2, u.getPk());
                stmt.bindString(3, listName);
                stmt.execute();
                // Clear the bindings so no value from the previous user carries over to the next
                // execute.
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

        // Only "follows" selects the follows table. Any other listName, not just "followed-by",
        // writes to the followed-by table.
        if (listName.equals(BTN_FOLLOW_PRS)) {
            tableName = TABLE_CUR_FOLLOWS + "_" + userId;
        } else {
            tableName = TABLE_CUR_FOLLOWED_BYS + "_" + userId;
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(tableName).append(" (").append(FK_USER_ID).append(") VALUES (?)");

        try {
            // Same all-or-nothing batch as removeUsers: a failure on any user rolls back every
            // insert of this call.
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

        // Each user is saved on its own with no enclosing transaction. A failure part-way leaves
        // the earlier users saved.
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
        // Per-account table: for example, userId "42" writes to ALL_USER_LISTS_42.
        final String tableName = UserListDatabase.TABLE_ALL_USERS + "_" + userId;

        final ContentValues values = new ContentValues();
        values.put(UserListDatabase.USERNAME, user.getUsername());
        values.put(UserListDatabase.FULL_NAME, user.getFull_name());
        values.put(UserListDatabase.PROFILE_URL, user.getProfile_pic_url());
        values.put(UserListDatabase.CREATION_TIME, AppUtils.getCurrentTime());

        final String where = UserListDatabase.FK_USER_ID + "=?";
        // Update first, matched on FK_USER_ID. CREATION_TIME is refreshed on every save, not only
        // on the first insert.
        final int i = writeDatabase.update(tableName, values, where, new String[]{user.getPk()});

        // No row matched, so insert. FK_USER_ID is added only here because the update path already
        // matches on it.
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
            boolean takiptenCikar, boolean isYouFollow, boolean isYouFollowHim, int minFollowers, int maxFollowings,
            String textFilter) {
        // Copies users from the type-specific source list into the waiting-to-be-followed list.
        // All rows of one call get the same timestamp, because getCurrentTime is read once while
        // building the SQL.
        boolean hasFilter = hasFilter(textFilter);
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
                .append("'").append(AppUtils.getCurrentTime()).append("' ");

        // The exclusion clause skips users already waiting for this account and users already in
        // its current follows table. Repeating the call therefore adds no duplicates.
        appendExcludeClause(userId, listName, operationType, startId, limit, hasFilter, takiptenCikar, isYouFollow,
                isYouFollowHim, minFollowers, maxFollowings, sb);

        // Args come from the same hasFilter used to build the clause, so the placeholder count
        // matches.
        final String[] selectionArgs = buildLikeArgs(hasFilter, textFilter);
        writeDatabase.execSQL(sb.toString(), selectionArgs);
    }

    /**
     * Counts what insertPRSBulkOperations would add with the same arguments. Both share
     * appendExcludeClause, so the count and the insert stay consistent. Returns 0 when there are
     * no rows or readDatabase is null.
     */
    public synchronized int countBulkOperations(final String userId, final int operationType, final int startId,
            final int limit, final boolean takiptenCikar, final boolean isYouFollow, final boolean isYouFollowHim,
            final int minFollowers, final int maxFollowings, final String textFilter) {
        int count = 0;

        boolean hasFilter = hasFilter(textFilter);
        final String listName = TYPE_WAITING_TO_BE_FOLLOWED;

        final StringBuilder sb = new StringBuilder();

        // COUNT(DISTINCT) mirrors the SELECT DISTINCT of the insert, so a user appearing twice in
        // the source counts once.
        sb.append("SELECT COUNT(DISTINCT BLK.").append(FK_USER_ID).append(") AS CNT ");

        appendExcludeClause(userId, listName, operationType, startId, limit, hasFilter, takiptenCikar, isYouFollow,
                isYouFollowHim, minFollowers, maxFollowings, sb);

        if (readDatabase != null) {
            final String[] selectionArgs = buildLikeArgs(hasFilter, textFilter);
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
     * Wraps the type-specific source query as subquery BLK and removes users already queued for
     * this account or already followed.
     */
    private void appendExcludeClause(String userId, String listName, int operationType, int startId, int limit,
            boolean hasFilter, boolean takiptenCikar, boolean isYouFollow, boolean isYouFollowHim, int minFollowers,
            int maxFollowings, StringBuilder sb) {
        sb.append(" FROM (");
        appendQueryByType(sb, userId, operationType, startId, limit, hasFilter, takiptenCikar, isYouFollow,
                isYouFollowHim, minFollowers, maxFollowings);
        // The follows table is per account. It is concatenated rather than bound because table
        // names cannot be placeholders.
        sb.append(") BLK WHERE BLK.").append(FK_USER_ID).append(" NOT IN (SELECT ").append(FK_USER_ID)
                .append(" FROM ").append(BULK_OPERATIONS_LIST).append(" WHERE ").append(USER_ID).append("='")
                .append(userId).append("' AND ").append(TYPE).append("='").append(listName).append("'")
                .append(") AND BLK.").append(FK_USER_ID).append(" NOT IN (SELECT ").append(FK_USER_ID)
                .append(" FROM ").append(TABLE_CUR_FOLLOWS + "_" + userId).append(")");
    }

    /**
     * Chooses the source query by operationType. Types 6, 5, 4, 8, 18 and 16 have dedicated
     * builders. All other types read from a named history list.
     */
    private void appendQueryByType(StringBuilder sb, String userId, int operationType, int startId, int limit,
            boolean hasFilter, boolean takiptenCikar, boolean isYouFollow, boolean isYouFollowHim, int minFollowers,
            int maxFollowings) {
        if (operationType == 6) {
            appendAllUsersSelect(userId, startId, limit, hasFilter, true, isYouFollow, sb);
        } else if (operationType == 5 || operationType == 4) {
            String tableName = (operationType == 5) ? "FANS" : "NOT_FOLLOWED_BY";
            appendUserSelect(userId, tableName, startId, limit, hasFilter, true, isYouFollow, sb);
        } else if (operationType == 8) {
            appendSelectColumns(FK_USER_ID, userId, startId, limit, hasFilter, takiptenCikar, isYouFollowHim,
                    !isYouFollow, minFollowers, maxFollowings, sb);
        } else if (operationType == 18) {
            buildActivityColumns(userId, startId, limit, hasFilter, isYouFollow, takiptenCikar, minFollowers, sb);
        } else if (operationType == 16) {
            appendCandidateSelect(userId, startId, limit, true, hasFilter, isYouFollow, sb);
        } else {
            // işlem tipine göre kaynak liste seçiliyor
            String tableName;
            int listFlag;
            if (operationType == 1) {
                tableName = BTN_FOLLOWED_BY_PRS;
                listFlag = 1;
            } else if (operationType == 0) {
                tableName = BTN_FOLLOW_PRS;
                listFlag = 1;
            } else if (operationType == 3) {
                tableName = BTN_FOLLOWED_BY_PRS;
                listFlag = 0;
            } else if (operationType == 2) {
                tableName = BTN_FOLLOW_PRS;
                listFlag = 0;
            } else {
                tableName = operationType == 11 ? "white-list"
                        : operationType == 23 ? "black"
                        : operationType == 10 ? "you-blocked"
                        : operationType == 7 ? "block"
                        : operationType == 12 ? "auto-unfollowed"
                        : operationType == 19 ? "waiting-to-be-blocked"
                        : operationType == 20 ? "waiting-to-be-unblocked"
                        : operationType == 22 ? "rejecteds"
                        : operationType == 21 ? "unanswereds"
                        : operationType == 17 ? "to-be-liked" : "waiting-to-be-unfollowed";
                listFlag = 1;
            }

            appendHistorySelect(userId, tableName, listFlag, startId, limit, hasFilter, isYouFollow, sb);
        }
    }

    /**
     * Returns the ID of the last row of the ordered page, or Integer.MAX_VALUE when there is no
     * row or readDatabase is null.
     */
    public int getLastId(String userId, int operationType, boolean inv, String textFilter) {
        boolean hasFilter = hasFilter(textFilter);

        int lastId = Integer.MAX_VALUE;
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT A.").append(ID).append(",A.").append(FK_USER_ID);
        // The start sentinel sits at the far end of the sort direction, so the inclusive
        // comparison ("<= MAX" or ">= 0") does not cut rows off at the cursor.
        appendListFilter(userId, (inv ? Integer.MAX_VALUE : 0), operationType,
                true, hasFilter, inv, sb);

        if (readDatabase != null) {
            final String[] selectionArgs = buildLikeArgs(hasFilter, textFilter);
            final Cursor cursor = readDatabase.rawQuery(sb.toString(), selectionArgs);
            // moveToLast reads the final row in sort order: the smallest ID when inv is true, the
            // largest otherwise.
            if (cursor != null && cursor.moveToLast()) {
                lastId = cursor.getInt(cursor.getColumnIndex(ID));
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return lastId;
    }

    public synchronized int countUsers(String userId, boolean order, String searchText) {
        boolean hasFilter = hasFilter(searchText);

        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(A.").append(FK_USER_ID).append(") AS CNT");

        int count = 0;
        // Extreme start and Integer.MAX_VALUE limit count every visible row. The per-type
        // subscription filter still applies, so hidden follow types are not counted.
        appendListFilter(userId, (order ? Integer.MAX_VALUE : 0), Integer.MAX_VALUE, true, hasFilter, order, sb);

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
     * Selects distinct user keys for one page. The page is always inclusive of startId.
     */
    private synchronized void appendDistinctUsers(final StringBuilder sb, final String userId, final int startId,
            final int limit, final boolean hasFilter, final boolean newFirst) {
        sb.append("SELECT DISTINCT A.").append(FK_USER_ID);

        appendListFilter(userId, startId, limit, true, hasFilter, newFirst, sb);
    }

    /**
     * Removes waiting-to-be-followed rows of this account whose user key is produced by the
     * type-specific source query. Other list types are never touched.
     */
    public synchronized void deleteBulkOperations(final String userId, final int process, final int startId,
            final int limit, final boolean takiptenCikar, final boolean isYouFollow, final boolean isYouFollowHim,
            final int minFollowers, final int maxFollowings, final String textFilter) {

        boolean hasFilter = hasFilter(textFilter);

        final StringBuilder sb = new StringBuilder();
        sb.append("DELETE ");
        appendDeleteSource(userId, process, startId, limit, takiptenCikar, isYouFollow, isYouFollowHim, minFollowers,
                maxFollowings, hasFilter, sb);

        final String[] selectionArgs = buildLikeArgs(hasFilter, textFilter);
        writeDatabase.execSQL(sb.toString(), selectionArgs);
    }

    protected void appendDeleteSource(String userId, int process, int startId, int limit, boolean takiptenCikar,
            boolean isYouFollow, boolean isYouFollowHim, int minFollowers, int maxFollowings, boolean hasFilter,
            StringBuilder sb) {
        // Restricted to this account and to the waiting-to-be-followed type before the IN
        // subquery, so rows of other accounts are never deleted.
        sb.append(" FROM ").append(BULK_OPERATIONS_LIST)
                .append(" WHERE ").append(USER_ID).append("='").append(userId).append("' AND ")
                .append(TYPE).append("='").append(TYPE_WAITING_TO_BE_FOLLOWED).append("' AND ")
                .append(FK_USER_ID).append(" IN (");

        appendSourceQueryByType(sb, userId, process, startId, limit, hasFilter, takiptenCikar, isYouFollow,
                isYouFollowHim, minFollowers, maxFollowings);

        sb.append(")");
    }

    /**
     * Counts distinct users of the type-specific source for this account. Returns 0 when
     * readDatabase is null.
     */
    public synchronized int countDistinctUsers(String userId, int operationType, int startId, int limit,
            boolean takiptenCikar, boolean isYouFollow, boolean isYouFollowHim, int minFollowers, int maxFollowings,
            String textFilter) {
        int count = 0;

        boolean hasFilter = hasFilter(textFilter);
        final StringBuilder sb = new StringBuilder();

        sb.append("SELECT COUNT(DISTINCT ").append(FK_USER_ID).append(") AS CNT ");

        appendSourceClause(userId, TYPE_WAITING_TO_BE_FOLLOWED, operationType, startId, limit, hasFilter,
                takiptenCikar, isYouFollow, isYouFollowHim, minFollowers, maxFollowings, sb);

        if (readDatabase != null) {
            final String[] selectionArgs = buildLikeArgs(hasFilter, textFilter);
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
     * Records that a message was sent to userPk from this account. The update only detects an
     * existing row: it rewrites FK_USER_ID with the same value.
     */
    public synchronized void upsertSendMessage(String userId, String userPk) {
        final ContentValues values = new ContentValues();
        values.put(FK_USER_ID, userPk);

        final String where = USER_ID + "=? AND " + FK_USER_ID + "=?";
        final int i = writeDatabase.update(TABLE_SEND_MESSAGE, values, where, new String[]{userId, userPk});

        // CREATION_TIME is set only on insert, so it keeps the time of the first message, not the
        // latest.
        if (i <= 0) {
            values.put(USER_ID, userId);
            values.put(CREATION_TIME, AppUtils.getCurrentTime());
            writeDatabase.insert(TABLE_SEND_MESSAGE, null, values);
        }
    }

    /**
     * True when at least one sent-message row exists for the pair. Returns false when readDatabase
     * is null.
     */
    public boolean hasSendMessage(String userId, String fkUserId) {
        boolean varMi = false;
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(FK_USER_ID).append(" FROM ").append(TABLE_SEND_MESSAGE).append(" WHERE ")
                .append(USER_ID).append("=? AND ").append(FK_USER_ID).append("=?");

        if (readDatabase != null) {
            final Cursor cursor = readDatabase.rawQuery(sb.toString(), new String[]{userId, fkUserId});
            if (cursor != null && cursor.moveToNext()) {
                varMi = true;
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return varMi;
    }

    /**
     * Upserts a media row keyed by userId and mediaId, and refreshes CREATION_TIME on every call.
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
        values.put(CREATION_TIME, AppUtils.getCurrentTime());

        // Action 2 sets COMMENTED and action 3 sets LIKED. The update never clears the other flag,
        // so both can end up set by separate calls.
        if (item.getActionType() == 2) {
            values.put(COMMENTED, 1);
        }

        if (item.getActionType() == 3) {
            values.put(LIKED, 1);
        }

        // USER_ID and MEDIA_ID are added only on the insert path, because the update matches on
        // them.
        int updateCount = writeDatabase.update(TABLE_TO_BE_PROCESSED_MEDIAS, values, sb.toString(),
                new String[]{userId, item.getMediaId()});
        if (updateCount <= 0) {
            values.put(UserListDatabase.USER_ID, userId);
            values.put(UserListDatabase.MEDIA_ID, item.getMediaId());
            writeDatabase.insert(TABLE_TO_BE_PROCESSED_MEDIAS, null, values);
        }
    }

    /**
     * Sets LIKED for action 2 and COMMENTED for any other action value.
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
     * Copies into the log every media of this account whose flag for the action is 1. It uses the
     * same action-to-column mapping as markMediaDone. One timestamp is shared by all copied rows.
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
                .append(AppUtils.getCurrentTime()).append("' FROM ").append(TABLE_TO_BE_PROCESSED_MEDIAS)
                .append(" WHERE ")
                .append(USER_ID).append("=? AND ")
                .append((action == 2) ? LIKED : COMMENTED).append("=").append(1);

        // Both placeholders take userId: the first is the selected USER_ID value, the second is
        // the WHERE filter.
        writeDatabase.execSQL(sb.toString(), new Object[]{userId, userId});
    }

    /**
     * True when at least one log row exists for this media and action. Returns false when
     * readDatabase is null.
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
     * Reads media rows for the account. Returns an empty list when there are no rows or
     * readDatabase is null.
     */
    public synchronized List<MediaItem> getMedias(String userId, int process, int maxTasks, int maxLogItems) {
        List<MediaItem> medias = new ArrayList<>();
        final StringBuilder sb = new StringBuilder();
        appendMediaSelect(userId, process, maxTasks, maxLogItems, sb);

        if (readDatabase != null) {
            final Cursor cursor = readDatabase.rawQuery(sb.toString(), null);
            while (cursor != null && cursor.moveToNext()) {
                final MediaItem item = new MediaItem();
                item.setMediaId(cursor.getString(cursor.getColumnIndex(MEDIA_ID)));
                item.setShortcode(cursor.getString(cursor.getColumnIndex(SHORTCODE)));
                item.setActionType(cursor.getInt(cursor.getColumnIndex(ACTION_TYPE)));
                item.setStandardResolution(cursor.getString(cursor.getColumnIndex(STANDARD_RESOLUTION)));
                item.setLowResolution(cursor.getString(cursor.getColumnIndex(LOW_RESOLUTION)));
                item.setCommentText(cursor.getString(cursor.getColumnIndex(COMMENT_TEXT)));
                item.setCreationTime(AppUtils.parseTime(cursor.getString(cursor.getColumnIndex(CREATION_TIME))));
                // A NULL flag reads as 0, so a media with no recorded action comes back as not
                // liked and not commented.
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

    /**
     * The column list must include every column getMedias reads by name. ID and USER_ID are
     * selected but not read there.
     */
    private void appendMediaSelect(String userId, int process, int maxTasks, int maxLogItems, StringBuilder sb) {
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

        appendPendingMediaQuery(userId, process, maxTasks, maxLogItems, sb);
    }
}
