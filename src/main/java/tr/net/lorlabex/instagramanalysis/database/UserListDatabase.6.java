package tr.net.lorlabex.instagramanalysis.database;

import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import tr.net.lorlabex.instagramanalysis.model.NumberRange;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;

// Builds and runs the SQL for user lists, history entries and relation checks.
public class UserListDatabase extends SQLiteOpenHelper {

    private static Context context;
    private SQLiteDatabase writeDatabase;
    private SQLiteDatabase readDatabase;
    private static UserListDatabase instance;

    public synchronized int findLastUserId(String ID, int page, boolean loadNames,
                                           boolean isCurrent, boolean decrease,
                                           int listType, int interactionType, String filter) {

        int returnValue = 0;
        boolean hasFilter = hasFilter(filter);

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT A.");
        sb.append("ID");
        sb.append(",A.");
        sb.append("FK_USER_ID");

        // Only the first page is read, starting at offset 0, with page as the row limit. The ID of
        // its last row is returned; for example, page 20 gives the ID of the 20th row, or of the
        // last row if fewer exist. The result is 0 when there are no rows or no read database.
        appendUserListQuery(ID, 0, page, hasFilter, loadNames, isCurrent, decrease, listType, interactionType,sb);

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

    public synchronized int countUsers(String ID, String filter, boolean loadNames, boolean isCurrent,
                                       boolean decrease, int listType, int interactionType) {
        int total = 0;
        boolean hasFilter = hasFilter(filter);
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(A.");
        sb.append("ID");
        sb.append(") AS CNT ");

        // Integer.MAX_VALUE fills the LIMIT that the shared builder always appends, so the count
        // is not cut short.
        appendUserListQuery(ID, 0, Integer.MAX_VALUE, hasFilter, loadNames, isCurrent, decrease, listType, interactionType,sb);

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
     * Appends everything after the caller's select list, which refers to alias A. lastUserId is a
     * key in the interactionType 3 branch and a row offset otherwise.
     */
    private void appendUserListQuery(String ID, int lastUserId, int pSize, boolean hasFilter, boolean loadNames,
                                     boolean isCurrent, boolean decrease, int listType, int interactionType, StringBuilder sb) {

        // Only the branch for interactionType other than 3 uses this. The no-interaction branch
        // always reads CUR_USER_STATISTICS, whatever isCurrent is.
        String tableName = isCurrent ? "CUR_USER_STATISTICS" : "TMP_USER_STATISTICS";
        String columnName1 = getLikesCountColumn(listType);
        String columnName2 = getCommentsCountColumn(listType);

        // Table names carry the account ID as a suffix, so ID is concatenated into the SQL; table
        // names cannot be bound as ? parameters.
        if (interactionType == 3) {
            // Followers that have no interaction recorded in the current statistics
            sb.append(" FROM ");
            sb.append("CUR_FOLLOWED_BYS_USER_LISTS" + "_" + ID + " A JOIN ");
            // The statistics table's USERNAME column is compared with FK_USER_ID values, here and
            // in the other branch.
            sb.append("ALL_USER_LISTS" + "_" + ID + " B ON A." + "FK_USER_ID" + "=B." + "FK_USER_ID" + " LEFT JOIN ");
            sb.append("CUR_USER_STATISTICS" + "_");
            sb.append(ID);
            sb.append(" C ON B.");
            sb.append("FK_USER_ID");
            sb.append("=C.");
            sb.append("USERNAME");
            // This condition belongs in the ON clause, not in WHERE. A statistics row whose likes
            // and comments sum to zero then fails to match, so C.USERNAME IS NULL keeps followers
            // with no statistics row as well as followers whose counts are all zero.
            sb.append(" AND (C." + columnName1 + "+C." + columnName2 + ")<>0");
            sb.append(" WHERE C.");
            sb.append("USERNAME");
            sb.append(" IS NULL");

            // With loadNames, only followers who also appear in the follows list remain.
            if (loadNames) {
                sb.append(" AND A.");
                sb.append("FK_USER_ID");
                sb.append(" IN (SELECT ");
                sb.append("FK_USER_ID");
                sb.append(" FROM ");
                sb.append("CUR_FOLLOWS_USER_LISTS" + "_");
                sb.append(ID);
                sb.append(")");
            }
            // This branch pages by key. lastUserId is the last A.ID already returned, and rows
            // come in A.ID order. The other branch uses the same parameter as a row OFFSET, so
            // callers must pass the matching kind of value.
            sb.append(" AND A.ID >");
            sb.append(" ");
            sb.append(lastUserId);

            if (hasFilter) {
                appendSearchCondition(sb, "B");
            }

            sb.append(" ORDER BY A.ID LIMIT ");
            sb.append(pSize);
        } else {
            StringBuilder variableSql = new StringBuilder();
            // interactionType 1 keeps rows with likes, 2 keeps rows with comments, and 0 keeps
            // rows with either. Any other value adds no interaction condition but still orders by
            // the sum.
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
            sb.append(tableName + "_" + ID);
            sb.append(" A, ");
            sb.append("ALL_USER_LISTS" + "_" + ID);
            sb.append(" B WHERE A.");
            sb.append("USERNAME");
            sb.append("=B.");
            sb.append("FK_USER_ID");
            sb.append(variableSql);

            // With loadNames, a user must appear in both the follows and the followed-by lists.
            if (loadNames) {
                sb.append(" AND A.");
                sb.append("USERNAME");
                sb.append(" IN (SELECT ");
                sb.append("FK_USER_ID");
                sb.append(" FROM ");
                sb.append("CUR_FOLLOWS_USER_LISTS" + "_");
                sb.append(ID);
                sb.append(")");

                sb.append(" AND A.");
                sb.append("USERNAME");
                sb.append(" IN (SELECT ");
                sb.append("FK_USER_ID");
                sb.append(" FROM ");
                sb.append("CUR_FOLLOWED_BYS_USER_LISTS" + "_");
                sb.append(ID);
                sb.append(")");
            }

            if (hasFilter) {
                appendSearchCondition(sb, "B");
            }


            sb.append(" ORDER BY ");
            // A true decrease yields ASC and a false one yields DESC.
            String s_decrease = decrease ? "ASC" : "DESC";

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
            sb.append(s_decrease);
            sb.append(" ,");
            // A.ID breaks ties between equal counts, so OFFSET paging returns each row once across
            // pages.
            sb.append("A.ID ASC");
            sb.append(" LIMIT ");
            sb.append(pSize);
            sb.append(" OFFSET ");
            sb.append(lastUserId);
        }
    }

    public synchronized void insertUserHistory(String ID, String name, int type, int offset, int profileSize,
                                               boolean loadNames, boolean isCurrent, boolean decrease,
                                               int interactionType, int userType, String filter) {

        boolean hasFilter = hasFilter(filter);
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
        // USER_ID gets ID, FK_USER_ID gets the selected user, STATUS gets 1, TYPE gets the list
        // name and CREATION_TIME gets the current time. Only the filter is bound as an argument;
        // the other values are written in as quoted literals. DISTINCT keeps one history row per
        // user.
        sb.append("SELECT DISTINCT '");
        sb.append(ID);
        sb.append("', SLCT.");
        sb.append("FK_USER_ID");
        sb.append(",");
        sb.append(1);
        sb.append(",'");
        sb.append(name);
        sb.append("', '");
        sb.append(AppUtils.getCurrentTime());
        sb.append("' ");

        appendFilteredSelect(ID, name, type, offset, profileSize, hasFilter, loadNames, isCurrent, decrease, interactionType, userType, sb);

        String[] whereArgs = buildLikeArgs(hasFilter, filter);
        writeDatabase.execSQL(sb.toString(), whereArgs);
    }

    public synchronized int countDistinctUsers(String ID, String name, int type, int offset,
                                               int profileSize, boolean loadNames, boolean isCurrent,
                                               boolean decrease, int interactionType, int userType, String filter) {
        boolean hasFilter = hasFilter(filter);
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(DISTINCT SLCT.");
        sb.append("FK_USER_ID");
        sb.append(") AS CNT ");

        appendFilteredSelect(ID, name, type, offset, profileSize, hasFilter, loadNames, isCurrent,
                decrease, interactionType, userType, sb);

        int count = 0;
        if (readDatabase != null) {
            Cursor cursor = readDatabase.rawQuery(sb.toString(), buildLikeArgs(hasFilter, filter));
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
     * Wraps the selection for type as subquery SLCT and drops users already in the history.
     * insertUserHistory and countDistinctUsers share it, so the count equals what an insert would
     * add.
     */
    private void appendFilteredSelect(String ID, String name, int type, int offset, int profileSize,
                                      boolean hasFilter, boolean loadNames, boolean isCurrent,
                                      boolean decrease, int interactionType, int userType, StringBuilder sb) {
        sb.append(" FROM (");
        appendQueryByType(sb, ID, type, offset, profileSize, hasFilter, loadNames, isCurrent, decrease, interactionType, userType);
        sb.append(" ) AS SLCT ");
        // For the four names listed, candidates are not limited to followed accounts. For every
        // other name they are joined with CUR_FOLLOWS_USER_LISTS. This test and the one in the
        // WHERE below must stay identical, or the D alias and its join condition fall out of step.
        if (!(name.equals("white-list") || name.equals("waiting-to-be-blocked") || name.equals("waiting-to-be-unblocked") || name.equals("black"))) {
            sb.append(",");
            sb.append("CUR_FOLLOWS_USER_LISTS" + "_" + ID);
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
        // When name is "black", users already holding an active (STATUS 1) black-list entry are
        // excluded. For any other name, users on the active white list are excluded.
        appendNotInHistory(sb, ID, name.equals("black") ? "black" : "white-list");
        // This second exclusion skips users already active under the target name, so repeating an
        // insert adds no duplicates. For "white-list" the line above already covers that.
        if (!name.equals("white-list")) {
            sb.append(" AND SLCT.");
            sb.append("FK_USER_ID");
            appendNotInHistory(sb, ID, name);
        }
    }

    private void appendNotInHistory(StringBuilder sb, String ID, String type) {
        sb.append(" NOT IN (SELECT ");
        sb.append("FK_USER_ID");
        sb.append(" FROM ");
        sb.append("USER_HISTORY");
        sb.append(" WHERE ");
        sb.append("USER_ID");
        sb.append("='");
        sb.append(ID);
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

    private void appendQueryByType(StringBuilder sb, String ID, int type, int offset, int profileSize,
                                   boolean hasFilter, boolean loadNames, boolean isCurrent, boolean decrease, int interactionType, int userType) {
        // Types 4 and 5 share one path, with 5 selecting FANS and 4 selecting NOT_FOLLOWED_BY.
        // Types not listed here go to appendRelationSelect.
        if (type == 6) {
            appendBlockedSelect(sb, ID, offset, profileSize, hasFilter, isCurrent);
        } else if (type == 5 || type == 4) {
            appendFansSelect(sb, ID, type, offset, profileSize, hasFilter, isCurrent);
        } else if (type == 8) {
            // The arguments go through by position. loadNames, decrease and !isCurrent fill
            // appendSelectDistinct's existFilter, isCurrent and decrease.
            appendSelectDistinct(sb, ID, offset, profileSize, hasFilter, loadNames, decrease, !isCurrent, interactionType, userType);
        } else if (type == 14) {
            appendNamedSelect(sb, ID, "follows", offset, profileSize, hasFilter);
        } else if (type == 18) {
            appendOffsetSelect(sb, ID, offset, profileSize, isCurrent, loadNames, interactionType, hasFilter);
        } else if (type == 15) {
            appendNamedSelect(sb, ID, "followed-by", offset, profileSize, hasFilter);
        } else if (type == 16) {
            appendDistinctUsers(sb, ID, offset, profileSize, hasFilter, isCurrent);
        } else {
            appendRelationSelect(sb, ID, type, offset, profileSize, hasFilter, isCurrent);
        }
    }

    private void appendRelationSelect(StringBuilder builder, String ID, int type, int offset, int profileSize, boolean hasFilter, boolean isCurrent) {
        String tableName = "";
        boolean existFilter = false;
        if (type == 0) {
            tableName = "follows";
            existFilter = true;
        } else if (type == 1) {
            tableName = "followed-by";
            existFilter = true;
        } else if (type == 2) {
            tableName = "follows";
        } else if (type == 3) {
            tableName = "followed-by";
        } else if (type == 7) {
            tableName = "block";
            existFilter = true;
        } else if (type == 10) {
            tableName = "you-blocked";
            existFilter = true;
        } else if (type == 11) {
            tableName = "white-list";
            existFilter = true;
        } else if (type == 12) {
            tableName = "auto-unfollowed";
            existFilter = true;
        } else if (type == 17) {
            tableName = "to-be-liked";
            existFilter = true;
        } else if (type == 19) {
            tableName = "waiting-to-be-blocked";
            existFilter = true;
        } else if (type == 20) {
            tableName = "waiting-to-be-unblocked";
            existFilter = true;
        } else if (type == 21) {
            tableName = "unanswereds";
            existFilter = true;
        } else if (type == 22) {
            tableName = "rejecteds";
            existFilter = true;
        } else if (type == 23) {
            tableName = "black";
            existFilter = true;
        } else {
            tableName = "waiting-to-be-unfollowed";
            existFilter = true;
        }

        builder.append("SELECT DISTINCT A.");
        builder.append("FK_USER_ID");

        // Only types 2 and 3 pass 0 here; every other type passes 1.
        appendHistoryJoin(ID, tableName, existFilter ? 1 : 0, offset, profileSize, hasFilter, true, isCurrent, builder);
    }

    private void appendSelectDistinct(StringBuilder builder, String ID, int offset, int profileSize, boolean hasFilter, boolean existFilter, boolean isCurrent, boolean decrease, int interactionType, int userType) {
        builder.append("SELECT DISTINCT A.");
        builder.append("FK_USER_ID");

        // The values are forwarded by position. existFilter fills appendUserListQuery's loadNames,
        // interactionType fills its listType and userType fills its interactionType.
        appendUserListQuery(ID, offset, profileSize, hasFilter, existFilter, isCurrent, decrease, interactionType, userType,builder);
    }

    private void appendFansSelect(StringBuilder builder, String ID, int type, int offset, int profileSize, boolean hasFilter, boolean isCurrent) {
        String whereCondition = type == 5 ? "FANS" : "NOT_FOLLOWED_BY";

        builder.append("SELECT DISTINCT A.");
        builder.append("FK_USER_ID");

        appendFollowListQuery(ID, offset, profileSize, hasFilter, whereCondition, true, isCurrent, builder);
    }

    private synchronized void appendBlockedSelect(StringBuilder builder, String ID, int offset, int profileSize, boolean hasFilter, boolean isCurrent) {

        builder.append("SELECT DISTINCT A.");
        builder.append("FK_USER_ID");

        appendMutualQuery(ID, offset, profileSize, hasFilter, true, isCurrent, builder);
    }

    private synchronized void appendOffsetSelect(StringBuilder sb, String ID, int offset, int profileSize, boolean isCurrent, boolean loadNames, int interactionType, boolean hasFilter) {
        sb.append("SELECT DISTINCT A.");
        sb.append("FK_USER_ID");
        buildActivityQuery(ID, offset, profileSize, hasFilter, isCurrent, loadNames, interactionType, sb);
    }

    private synchronized void appendNamedSelect(StringBuilder builder, String ID, String name, int offset, int profileSize, boolean hasFilter) {
        builder.append("SELECT DISTINCT A.");
        builder.append("FK_USER_ID");

        buildFollowQuery(ID, name, offset, profileSize, hasFilter, true, builder);
    }

    public synchronized void deleteUserHistory(String ID, String listName, int type, int offset, int profileSize,
                                               boolean loadNames, boolean isCurrent, boolean decrease,
                                               int interactionType, int userType, String filter) {
        boolean hasFilter = hasFilter(filter);
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE ");

        appendHistoryFilter(ID, listName, type, offset, profileSize, hasFilter, loadNames, isCurrent, decrease, interactionType, userType, sb);

        writeDatabase.execSQL(sb.toString(), buildLikeArgs(hasFilter, filter));
    }

    private void appendHistoryFilter(String ID, String name, int type, int offset, int profileSize,
                                     boolean hasFilter, boolean loadNames, boolean isCurrent,
                                     boolean decrease, int interactionType, int userType,
                                     StringBuilder builder) {
        builder.append(" FROM ");
        builder.append("USER_HISTORY");
        builder.append(" WHERE ");
        builder.append("STATUS");
        builder.append("=");
        builder.append(1);
        builder.append(" AND ");
        builder.append("TYPE");
        builder.append("='");
        // Rows must be active, have the list name as TYPE, and belong to the selection built for
        // type.
        builder.append(name);
        builder.append("' AND ");
        builder.append("FK_USER_ID");
        builder.append(" IN (");
        appendQueryByType(builder, ID, type, offset, profileSize, hasFilter, loadNames, isCurrent, decrease, interactionType, userType);
        builder.append(")");
    }

    private void appendBulkFilter(String ID, String name, int type, int offset, int profileSize,
                                  boolean hasFilter, boolean loadNames, boolean isCurrent,
                                  boolean decrease, int interactionType, int userType,
                                  StringBuilder builder) {
        builder.append(" FROM (");
        appendListSource(builder, ID, type, offset, profileSize, hasFilter, loadNames, isCurrent, decrease, interactionType, userType);
        builder.append(") BLK WHERE BLK.");
        builder.append("FK_USER_ID");
        builder.append(" IN (SELECT ");
        builder.append("FK_USER_ID");
        builder.append(" FROM ");
        builder.append("BULK_OPERATIONS_LIST");
        builder.append(" WHERE ");
        builder.append("USER_ID");
        builder.append("='");
        builder.append(ID);
        builder.append("' AND ");
        builder.append("TYPE");
        builder.append("='");
        builder.append(name);
        builder.append("')");
    }

    public synchronized int countFilteredUsers(String ID, String name, int type, int offset,
                                               int profileSize, boolean loadNames, boolean isCurrent,
                                               boolean decrease, int interactionType, int userType, String filter) {
        boolean hasFilter = hasFilter(filter);
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(DISTINCT ");
        sb.append("FK_USER_ID");
        sb.append(") AS CNT ");

        // This uses the same filter as deleteUserHistory, so it counts the distinct users whose
        // entries that call would remove.
        appendHistoryFilter(ID, name, type, offset, profileSize, hasFilter, loadNames, isCurrent, decrease, interactionType, userType, sb);

        int total = 0;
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

    // One LIKE argument for the username and one for the full name
    private String[] buildLikeArgs(boolean hasFilter, String filter) {
        // With no filter an empty array is returned, which suits SQL with no placeholders.
        String[] args = new String[0];
        if (hasFilter) {
            // Wrapping the filter in % matches it anywhere in the text; for example "ann" becomes
            // "%ann%". Any % or _ in the filter acts as a LIKE wildcard. When a filter is set, the
            // built SQL must hold exactly two ? placeholders, which is what appendSearchCondition
            // writes.
            args = new String[]{"%" + filter + "%", "%" + filter + "%"};
        }
        return args;
    }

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

    private void updateIncomingRelation(String ID, User user) {
        // A "block" history entry takes precedence over list membership. The followed-by list is
        // checked only when there is no such entry.
        User.RelationStatus status = hasHistoryEntry(ID, user.getPk(), "block") ? User.RelationStatus.BLOCKED
                : (hasRelation(ID, user.getPk(), "followed-by") ? User.RelationStatus.FOlLOWED_BY : User.RelationStatus.NOT_FOlLOWED_BY);
        user.setIncomingRelation(status);
    }


    private void updateOutgoingRelation(String ID, User user) {
        // The outgoing side uses the same precedence: "you-blocked" is checked first, then the
        // follows list.
        User.RelationStatus status = hasHistoryEntry(ID, user.getPk(), "you-blocked") ? User.RelationStatus.YOU_BLOCKED
                : (hasRelation(ID, user.getPk(), "follows") ? User.RelationStatus.FOLLOWS : User.RelationStatus.NOT_FOLLOWS);
        user.setOutgoingRelation(status);
    }

    public boolean hasRelation(String ID, String foreignId, String listName) {
        // Any list name other than "followed-by" checks the follows list.
        String tableName = listName.equals("followed-by") ? "CUR_FOLLOWED_BYS_USER_LISTS" : "CUR_FOLLOWS_USER_LISTS";
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(ID) AS CNT FROM ").append(tableName + "_" + ID).append(" WHERE ").append("FK_USER_ID").append("=?");
        // Without a read database the result is false, the same as when no row exists.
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

    public boolean hasHistoryEntry(String ID, String foreignId, String listName) {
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
            // Only active entries count; STATUS is bound as the string "1".
            Cursor c = readDatabase.rawQuery(sql.toString(), new String[]{foreignId, ID, listName, "1"});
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


    public synchronized NumberRange getMediaStatistics(String ID)
    {
        NumberRange numberRange = new NumberRange();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT SUM(");
        sb.append("LIKES_COUNT");
        sb.append(") AS SUM_LIKES, SUM(");
        sb.append("COMMENTS_COUNT");
        sb.append(") AS SUM_COMMENTS FROM ");
        sb.append("CUR_MEDIA_LISTS" + "_");
        sb.append(ID);

        if (readDatabase != null) {
            Cursor cursor = readDatabase.rawQuery(sb.toString(), null);
            if (cursor != null && cursor.moveToFirst()) {
                int sumLikes = cursor.getInt(cursor.getColumnIndex("SUM_LIKES"));
                int sumComments = cursor.getInt(cursor.getColumnIndex("SUM_COMMENTS"));
                // The range's minimum holds total likes and its maximum holds total comments. In
                // SQL, SUM yields NULL when the media table has no rows.
                numberRange.setMinimum(sumLikes);
                numberRange.setMaximum(sumComments);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return numberRange;
    }


}
