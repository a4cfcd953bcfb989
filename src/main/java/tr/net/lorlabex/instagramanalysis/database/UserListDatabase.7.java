package tr.net.lorlabex.instagramanalysis.database;

import android.content.ContentValues;
import android.content.Context;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;
import tr.net.lorlabex.instagramanalysis.model.MediaItem;
import tr.net.lorlabex.instagramanalysis.model.ScheduledTask;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;

/**
 * SQLCipher-backed helper for per-user settings in the APPLICATION table and media lists kept in
 * tables named with a list or user suffix. Most public methods are synchronized on this object, so
 * only one runs at a time per instance.
 */
public class UserListDatabase extends SQLiteOpenHelper {

	private static Context context;
	private static UserListDatabase instance;
	/**
	 * Writes use writeDatabase without a null check, while reads skip the query and return an
	 * empty or default result when readDatabase is null.
	 */
	private SQLiteDatabase writeDatabase;
	private SQLiteDatabase readDatabase;

	/**
	 * Bulk-inserts media rows into TEMP_MEDIA_LISTS_<listName>, which must already exist. An empty
	 * list commits a transaction with no rows.
	 */
	public synchronized void insertTempMediaList(List<MediaItem> items, String listName) {
		String tempTableName = "TEMP_MEDIA_LISTS" + "_" + listName;

		StringBuilder queryText = new StringBuilder().append("INSERT INTO ").append(tempTableName).append(" (").append("MEDIA_ID").append(",")
				.append("LIKES_COUNT").append(",").append("COMMENTS_COUNT").append(",").append("TYPE").append(",").append("STANDARD_RESOLUTION").append(",")
				.append("SHORTCODE").append(",").append("TAKEN_AT_TIMESTAMP").append(",").append("LOW_RESOLUTION").append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
		try {
			// One transaction for the whole batch, so either every row is inserted or none are.
			writeDatabase.beginTransaction();
			// Compiled once and reused for every item. Only the bound values change per row.
			SQLiteStatement stmt = writeDatabase.compileStatement(queryText.toString());
			for (MediaItem item : items) {
				stmt.bindString(1, item.getMediaId());
				stmt.bindLong(2, item.getLikesCount());
				stmt.bindLong(3, item.getCommentsCount());
				stmt.bindLong(4, item.getType());
				stmt.bindString(5, item.getStandardResolution());
				stmt.bindString(6, item.getShortcode());
				// Dates are stored as text, and readMedia reads them back with AppUtils.parseDate.
				stmt.bindString(7, AppUtils.formatDate(item.getTakenAt()));
				stmt.bindString(8, item.getLowResolution());
				stmt.execute();
				// Clears this row's values so none carry over to the next row.
				stmt.clearBindings();
			}
			stmt.close();
			// If this is never reached because a bind or execute throws, endTransaction rolls the
			// batch back.
			writeDatabase.setTransactionSuccessful();
		} finally {
			writeDatabase.endTransaction();
		}
	}

	/**
	 * Copies every row of TEMP_MEDIA_LISTS_<listName> into CUR_MEDIA_LISTS_<listName> in one
	 * INSERT ... SELECT statement. prepareCurrentMediaList runs first, before the copy.
	 */
	public void applyTempMediaList(String listName) {
		prepareCurrentMediaList(listName);
		String targetListName = "CUR_MEDIA_LISTS" + "_" + listName;
		String tempTableName = "TEMP_MEDIA_LISTS" + "_" + listName;
		// ID is left out of the column list, so the target table supplies its own ID for each
		// copied row.
		StringBuilder insertText = new StringBuilder().append("INSERT INTO ").append(targetListName).append(" (").append("MEDIA_ID").append(",")
				.append("LIKES_COUNT").append(",").append("COMMENTS_COUNT").append(",").append("TYPE").append(",").append("STANDARD_RESOLUTION").append(",")
				.append("SHORTCODE").append(",").append("TAKEN_AT_TIMESTAMP").append(",").append("LOW_RESOLUTION").append(")");
		StringBuilder queryText = new StringBuilder().append(" SELECT ").append("MEDIA_ID").append(",").append("LIKES_COUNT").append(",")
				.append("COMMENTS_COUNT").append(",").append("TYPE").append(",").append("STANDARD_RESOLUTION").append(",").append("SHORTCODE").append(",")
				.append("TAKEN_AT_TIMESTAMP").append(",").append("LOW_RESOLUTION").append(" FROM ").append(tempTableName).append(" ORDER BY ").append("ID");
		writeDatabase.execSQL(insertText + queryText.toString(), new String[] {});

	}

	/**
	 * Returns one page from CUR_MEDIA_LISTS_<userId>, highest ID first. With offset 20 and
	 * pageSize 10 it returns rows 21 to 30 of that order. A page past the end returns an empty
	 * list.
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
	 * Looks up columns by name, so each name read here must be in the query's SELECT list. Their
	 * order in the list does not matter.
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
	 * Same paging as loadMediaPage, but sorted by likes, comments or their sum. acDc true means
	 * ascending.
	 */
	public synchronized List<MediaItem> loadSortedMediaPage(String userId, int offset, int pageSize, boolean acDc, int sortBy) {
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
			String direction = acDc ? "ASC" : "DESC";
			// The trailing comma is required because ID ASC is always appended as the next sort
			// key. For sortBy 3 and acDc false this gives "ORDER BY (LIKES_COUNT+COMMENTS_COUNT)
			// DESC ,ID ASC".
			queryText.append(sortBy == 1 ? "LIKES_COUNT" : sortBy == 2 ? "COMMENTS_COUNT"
					: "(LIKES_COUNT+COMMENTS_COUNT)").append(" ").append(direction).append(" ,");
		}

		// ID is the final sort key, so rows with equal counts keep a fixed order between page
		// loads. For sortBy 99 it is the only sort key.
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
	 * With no APPLICATION row for the user, returns a new ScheduledTask with its default values.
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
				// A NULL time column becomes a null date instead of being parsed.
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
	 * Clears the user's update counters, rate limits and next-page URLs and sets FIRST_LOGIN_MADE
	 * back to 0. If no row is updated, a new row is inserted with these values.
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
			// USER_ID and CREATION_TIME are only added on the insert path, so an existing row
			// keeps its creation time.
			insertValues.put("USER_ID", userId);
			insertValues.put("CREATION_TIME", AppUtils.getCurrentTimeText());
			writeDatabase.insert("APPLICATION", null, insertValues);
		}

	}

	/**
	 * Stores the flag as 1 or 0. It updates the user's row, or inserts one when the update touches
	 * no rows.
	 */
	private synchronized void setUserFlag(String userId, String columnName, boolean value) {
		StringBuilder whereClause = new StringBuilder().append("USER_ID").append("='").append(userId + "'");
		ContentValues initialValues = new ContentValues();
		initialValues.put(columnName, value ? 1 : 0);
		int updated = writeDatabase.update("APPLICATION", initialValues, whereClause.toString(), null);
		if (updated <= 0) {
			initialValues.put("USER_ID", userId);
			initialValues.put("CREATION_TIME", AppUtils.getCurrentTimeText());
			writeDatabase.insert("APPLICATION", null, initialValues);
		}
	}

	/**
	 * Returns false when there is no row or no read database. Only the stored value 1 counts as
	 * true.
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

	public synchronized void setAutoUnfollowActive(String userId, boolean autoUnfollowActive) {
		String selection = "USER_ID" + "='" + userId + "'";
		ContentValues insertValues = new ContentValues();
		// Written as a Boolean here, while readUser treats any non-zero value as true. The
		// activation date is overwritten whether the value is true or false.
		insertValues.put("AUTO_UNFOLLOW_ACTIVE", autoUnfollowActive);
		insertValues.put("AUTO_UNFOLLOW_ACTIVATE_DATE", AppUtils.getCurrentTimeText());
		int updated = writeDatabase.update("APPLICATION", insertValues, selection, null);
		if (updated <= 0) {
			insertValues.put("USER_ID", userId);
			insertValues.put("CREATION_TIME", AppUtils.getCurrentTimeText());
			writeDatabase.insert("APPLICATION", null, insertValues);
		}
	}

	public synchronized boolean isShowAutoUnfollowedsNotif(String userId) {
		boolean retval = getUserFlag(userId, "SHOW_AUTO_UNFOLLOWEDS_NOTIF");
		return retval;
	}

	public synchronized boolean isShowAutoFollowedsNotif(String userId) {
		boolean retval = getUserFlag(userId, "SHOW_AUTO_FOLLOWEDS_NOTIF");
		return retval;
	}

	public synchronized boolean isShowLostFollowedByNotif(String userId) {
		boolean retval = getUserFlag(userId, "SHOW_LOST_FOLLOWED_BYS_NOTIF");
		return retval;
	}

	public synchronized boolean isShowUserEngagementsNotif(String userId) {
		boolean retval = getUserFlag(userId, "SHOW_USER_ENGAGEMENTS_NOTIF");
		return retval;
	}

	public synchronized boolean isAutoUnfollowActive(String userId) {
		boolean retval = getUserFlag(userId, "AUTO_UNFOLLOW_ACTIVE");
		return retval;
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
	 * A null where-clause updates every row in APPLICATION.
	 */
	public synchronized void setCalculateForAll(boolean calculate) {
		ContentValues updates = new ContentValues();
		updates.put("CALCULATE", calculate ? 1 : 0);
		writeDatabase.update("APPLICATION", updates, null, null);
	}

	public synchronized void setRemoveAdsForAll(boolean removeAds) {
		ContentValues updates = new ContentValues();
		updates.put("REMOVE_ADS", removeAds ? 1 : 0);
		writeDatabase.update("APPLICATION", updates, null, null);
	}

	public synchronized boolean hasCalculatingUsers() {
		// COUNT(USER_ID) only counts rows whose USER_ID is not NULL.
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
	 * USER_ID is in the values for both the update and the insert. The success time is only
	 * written when complete is true, so partial progress keeps the previous success time.
	 */
	public synchronized void updateMediaProgress(String userId, int mediaCount, boolean complete) {
		String selection = "USER_ID" + "='" + userId + "'";
		ContentValues insertValues = new ContentValues();
		insertValues.put("USER_ID", userId);
		insertValues.put("PROCESSED_MEDIA_COUNT", mediaCount);
		if (complete) {
			insertValues.put("LAST_SUCCESSFULL_UE_TIME", AppUtils.getCurrentTimeText());
		}
		int updated = writeDatabase.update("APPLICATION", insertValues, selection, null);
		if (updated <= 0) {
			insertValues.put("CREATION_TIME", AppUtils.getCurrentTimeText());
			writeDatabase.insert("APPLICATION", null, insertValues);
		}
	}

	/**
	 * Returns null when there is no row or the column holds NULL. The field must be a column of
	 * APPLICATION.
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
	 * A non-null SESSIONID is what marks a user as logged in here. The map is keyed by USER_ID, so
	 * a later row with the same id replaces an earlier one.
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
	 * Expects a cursor built with getUserColumns. Nullable date columns are left unset when NULL,
	 * but CREATION_TIME is parsed without that check.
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
	 * Returns null when the user has no row. If there are several rows, only the first is read.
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
	 * Takes the database as a parameter so the same read can run against a database other than
	 * readDatabase. A null database gives an empty list.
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
	 * Logged-in users other than userId.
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
	 * Must list every column readUser reads, because getColumnIndex gives -1 for a column missing
	 * from the projection.
	 */
	private String[] getUserColumns() {
		String[] columns = new String[] { "USER_ID", "ACCESS_CODE", "CALCULATE", "REMOVE_ADS", "CREATION_TIME", "FIRST_LOGIN_MADE", "LAST_UNFOLLOW_RUN_TIME",
				"UPDATE_FROM_INSTAGRAM_ON_START", "AUTO_UNFOLLOW_ACTIVE", "AUTO_UNFOLLOW_ACTIVATE_DATE", "FOLLOWS", "FOLLOWED_BYS", "POSTS", "USERNAME", "FULL_NAME",
				"PROFILE_URL", "COOKIE", "MID", "CSCRF", "SESSIONID" };
		return columns;
	}

	/**
	 * Chooses update or insert using hasApplication. The last-update time is written on every
	 * call, whether inProgress is true or false.
	 */
	public synchronized void setUserEngagementInProgress(String userId, boolean inProgress) {
		boolean exist = hasApplication(userId);
		StringBuilder whereClause = new StringBuilder().append("USER_ID").append("='").append(userId + "'");
		ContentValues values = new ContentValues();
		values.put("USER_ENGAGEMENT_IN_PROGRESS", inProgress ? 1 : 0);
		values.put("USER_ENGAGEMENT_LAST_UPDATE_TIME", AppUtils.getCurrentTimeText());
		if (exist) {
			updateApplication(values, whereClause.toString());
		} else {
			values.put("USER_ID", userId);
			values.put("CREATION_TIME", AppUtils.getCurrentTimeText());
			insertApplicationRow(values);
		}
	}

	private void updateApplication(ContentValues values, String whereClause) {
		writeDatabase.update("APPLICATION", values, whereClause, null);
	}

	private void insertApplicationRow(ContentValues values) {
		// insertOrThrow raises an SQLException on failure instead of returning -1, so a failed
		// insert reaches the caller.
		writeDatabase.insertOrThrow("APPLICATION", null, values);
	}

	/**
	 * Same pattern as setUserEngagementInProgress: update when the row exists, otherwise insert
	 * with USER_ID and CREATION_TIME.
	 */
	public synchronized void setFirstLoginMade(String userId, boolean firstLoginMade) {
		boolean exist = hasApplication(userId);
		ContentValues values = new ContentValues();
		values.put("FIRST_LOGIN_MADE", firstLoginMade ? 1 : 0);
		if (exist) {
			updateUserRow(userId, values);
		} else {
			values.put("USER_ID", userId);
			values.put("CREATION_TIME", AppUtils.getCurrentTimeText());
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

}
