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
import tr.net.lorlabex.instagramanalysis.model.KeyValue;
import tr.net.lorlabex.instagramanalysis.entitygson.InstagramUserV3;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;

/**
 * SQLCipher open helper for this app's data. It holds one read and one write handle. Most public
 * methods are synchronized on the instance so their statements do not interleave. isUserInList,
 * getFollowedUsersSince, getUnsentUserIds, getNotFollowingUserIds, hasTable and tableExists are
 * not synchronized.
 */
public class UserListDatabase extends SQLiteOpenHelper {

	/**
	 * Statics
	 */
	private static UserListDatabase instance;
	private static Context context;

	/**
	 * Databases
	 */
	private SQLiteDatabase readDatabase;
	private SQLiteDatabase writeDatabase;

	/**
	 * Returns existence of an application.
	 */
	public synchronized boolean hasApplication(String userId) {
		String userIdName = "USER_ID";
		String[] columns = { userIdName };
		String selection = new StringBuilder().append(userIdName).append("=?").toString();
		boolean returnValue = false;
		// With no read handle this returns false, the same answer as for a user with no
		// APPLICATION row.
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
		// Unlike the readers, this uses writeDatabase without a null check, so the helper must
		// already be open.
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

		String nextCursor = nextCursorColumn(type);
		return getStringField(userId, nextCursor);
	}

	/**
	 * Return next maxId value for given user id according to list type
	 */
	public synchronized String getNextMaxId(String userId, String type) {
		String userNextMaxId = nextMaxIdColumn(type);
		return getStringField(userId, userNextMaxId);
	}

	/**
	 * Only "followed-by" selects the followed-by column. Every other type, "media" included,
	 * shares FOLLOWS_NEXT_MAX_ID. A null type throws NullPointerException.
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

	/**
	 * Three-way mapping: "followed-by", "media", and any other value falls through to
	 * FOLLOWS_NEXT_CURSOR.
	 */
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
	 * Only two processed-count columns exist, so any type other than "followed-by" shares the
	 * follows counter.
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
	 * Returns 0 when there is no read handle, no row for the user, or a NULL cell. Callers cannot
	 * tell these cases from a stored 0.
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
		// update() touches only an existing APPLICATION row. If the user has no row yet, the value
		// is dropped silently; saveUser is what creates the row.
		writeDatabase.update("APPLICATION", cv, "USER_ID" + "=?", new String[] { userId });
	}

	/**
	 * Sets nextCursor for given user, according to list type
	 */
	public synchronized void setNextCursor(String userId, String type, String val) {
		String nextCursor = nextCursorColumn(type);
		ContentValues cv = new ContentValues();
		cv.put(nextCursor, val);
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
		// Counts rows across every user, not one. A single flag set to 1 on any account makes this
		// true.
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
		// The order matters: both follow tables are reset, then IN_ lists are copied to TMP_, and
		// only then is first login marked. If a copy throws, the first-login flag stays unset.
		resetFollowTable(userId, "followed-by", 1);
		resetFollowTable(userId, "follows", 1);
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
		// Per-user tables are named by suffix, e.g. type "followed-by" and userId "42" give
		// CUR_FOLLOWED_BYS_USER_LISTS_42. SQL cannot bind identifiers, so the name is concatenated
		// and only the value is a parameter.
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
		// LEFT JOIN B combined with "B.FK_USER_ID IS NOT NULL" keeps only users present in current
		// follows. The inner JOIN on ALL_USER_LISTS also drops history rows that have no username
		// entry. The NOT IN subquery removes ids white-listed with status 1.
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
			// These seven arguments must follow the placeholder order. CREATION_TIME ">=" compares
			// text, so stored times and AppUtils.formatDate must share one format that sorts
			// chronologically.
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
		// DISTINCT collapses several status-1 history rows for the same id into one result.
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
		// LEFT JOIN plus "B.FK_USER_ID IS NULL" keeps only ids absent from current follows. There
		// is no DISTINCT, so repeated history rows yield repeated ids.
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
	public synchronized void deleteListEntries(String userId, List<String> prefixes, String listPrefix) {
		// The table is listPrefix + "_" + userId, e.g. "CUR_FOLLOWS_USER_LISTS" and "42" give
		// CUR_FOLLOWS_USER_LISTS_42.
		String tableName = new StringBuilder().append(listPrefix).append("_").append(userId).toString();
		String sql = new StringBuilder().append("DELETE FROM ").append(tableName).append(" WHERE ").append("FK_USER_ID")
				.append("=?").toString();
		// All deletes run in one transaction. If any execute throws, endTransaction runs without
		// setTransactionSuccessful and none are kept. An empty list commits nothing.
		try {
			writeDatabase.beginTransaction();
			SQLiteStatement compileStatement = writeDatabase.compileStatement(sql);
			for (String prefix : prefixes) {
				compileStatement.bindString(1, prefix);
				compileStatement.execute();
				// The compiled statement is reused for every id. Bindings are cleared so no
				// earlier value carries into the next run.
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

		// All seven tables are looked up before the result is combined, so one missing table still
		// costs seven queries.
		return in_follows_user_lists && in_followed_bys_user_lists && cur_follows_user_lists && cur_followed_bys_user_lists && tmp_follows_user_lists
				&& tmp_followed_bys_user_lists && all_user_lists;
	}

	/**
	 * Checks whether the given table exists in db.
	 */
	public boolean hasTable(String tableName) {
		// Uses readDatabase without a null check, unlike the query methods, so this needs an open
		// helper.
		SQLiteDatabase db = readDatabase;
		return tableExists(db, tableName);
	}

	/**
	 * Checks whether the given table exists in given database.
	 */
	public boolean tableExists(SQLiteDatabase db, String tableName) {
		// Only the stored name is upper-cased. tableName must therefore be passed in upper case,
		// including its userId suffix, or it never matches.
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

		// Update first, then insert when no row matched. This gives one APPLICATION row per
		// USER_ID. Synchronization keeps the two steps from racing with other calls on this
		// instance.
		int result = writeDatabase.update("APPLICATION", cv, userIdName + "=?", new String[] { userId });
		if (result <= 0) {
			// USER_ID and CREATION_TIME are added only on insert. Later saves keep the original
			// creation time.
			cv.put(userIdName, userId);
			// First time user information saved into the database
			cv.put("CREATION_TIME", AppUtils.currentDateString());
			writeDatabase.insert("APPLICATION", null, cv);
		}
	}

	/**
	 * Saves session information of the user into db.
	 */
	public synchronized void saveUserSession(User user) {
		String userId = user.getPk();
		String userIdName = "USER_ID";

		String MID = "MID";
		String CSCRF = "CSCRF";
		String SESSIONID = "SESSIONID";

		ContentValues cv = new ContentValues();
		cv.put(MID, user.getMd());
		cv.put(CSCRF, user.getCs());
		cv.put(SESSIONID, user.getSi());

		// Same upsert as saveUser. Whichever of the two runs first creates the row and stamps
		// CREATION_TIME.
		int result = writeDatabase.update("APPLICATION", cv, userIdName + "=?", new String[] { userId });
		if (result <= 0) {
			cv.put(userIdName, userId);
			// First time user information saved into the database
			cv.put("CREATION_TIME", AppUtils.currentDateString());
			writeDatabase.insert("APPLICATION", null, cv);
		}
	}

	/**
	 * Returns the value of the parameter of the given user.
	 */
	public synchronized String getUserParameter(String userId, String name) {
		// The key is name + "_" + userId, e.g. "TOKEN" and "42" give "TOKEN_42". It must match the
		// format used by setUserParameter and saveUserParameter.
		return getParameter(name + "_" + userId);
	}

	/**
	 * Returns the value of the parameter whose name is given as argument.
	 */
	public synchronized String getParameter(String name) {
		return queryParameter(readDatabase, name);
	}

	/**
	 * Returns null when db is null, the name is absent, or the stored value is NULL.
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
		// Upsert keyed on PARAMETER_NAME. The name is added to the values only for the insert.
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
		// strftime('%s', ...) turns both sides into epoch seconds. timeModifier is an SQLite date
		// modifier, so "-1 day" counts rows from the last 24 hours. Rows whose CREATION_TIME
		// strftime cannot parse give NULL and are not counted. A null status throws before the
		// query runs.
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
		StringBuilder listInsert = new StringBuilder();
		listInsert.append("INSERT INTO ").append("BULK_OPERATIONS_LIST").append(" (").append("USER_ID").append(",")
				.append("FK_USER_ID").append(",").append("TYPE").append(",")
				.append("USERNAME").append(",").append("FULL_NAME").append(",")
				.append("PROFILE_URL").append(",").append("FOLLOW_TYPE").append(",")
				.append("CREATION_TIME").append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
		// One transaction for the whole list: either every row is inserted or, on any exception,
		// none are.
		try {
			writeDatabase.beginTransaction();
			SQLiteStatement compileStatement = writeDatabase.compileStatement(listInsert.toString());
			for (Object userItem : userList) {
				String fkUserId = null;
				String username = null;
				String fullName = null;
				String profilePictureUrl = null;
				Integer userFollowType = followType;
				// An InstagramUserV3 prefers id and falls back to pk, and takes followType from
				// the argument. Any other item is cast to User, which throws ClassCastException
				// for other types, and uses its own getFollowType.
				if (userItem instanceof InstagramUserV3) {
					InstagramUserV3 user = (InstagramUserV3) userItem;
					fkUserId = user.getId() != null ? user.getId() : user.getPk();
					// Nulls become "" because bindString does not accept null. A null fkUserId is
					// not replaced, so it fails the bind and rolls back the batch.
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
				// The Integer is unboxed here, so a null follow type throws NullPointerException.
				compileStatement.bindLong(7, userFollowType);

				// The timestamp is taken per row, so rows in one batch can differ slightly.
				compileStatement.bindString(8, AppUtils.currentDateString());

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
	public synchronized List<User> getUserList(String userId, String tableName, int lastId, int limit, boolean filterOnUsername, String username,
			boolean isExport, boolean withPassword) {
		// The SQL is built by appendSelectColumns and appendListFilter. buildLikeArgs must return
		// exactly as many arguments as the filter adds placeholders.
		boolean hasFilter = hasFilter(username);
		List<User> returnValue = new ArrayList<User>();
		StringBuilder sql = new StringBuilder();
		appendSelectColumns(userId, lastId, limit, filterOnUsername, hasFilter, withPassword, sql);

		if (readDatabase != null) {
			String[] selArgs = buildLikeArgs(hasFilter, username);
			Cursor cursor = readDatabase.rawQuery(sql.toString(), selArgs);
			while (cursor != null && cursor.moveToNext()) {
				User user = readUser(userId, cursor, isExport);
				returnValue.add(user);
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		return returnValue;
	}

	private void appendSelectColumns(String userId, int lastId, int limit, boolean filterOnUsername, boolean hasFilter,
			boolean withPassword, StringBuilder sql) {
		// readUser reads these columns by name, so every column it needs must appear in this list.
		sql.append("SELECT ").append("ID").append(",").append("CREATION_TIME").append(",")
				.append("FK_USER_ID").append(",").append("USERNAME").append(",")
				.append("FULL_NAME").append(",").append("PROFILE_URL").append(",")
				.append("FOLLOW_TYPE");
		appendListFilter(userId, lastId, limit, filterOnUsername, hasFilter, withPassword, sql);
	}

}
