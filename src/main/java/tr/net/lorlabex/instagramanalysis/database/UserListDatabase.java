package tr.net.lorlabex.instagramanalysis.database;
import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.api.AppConfig;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;

public class UserListDatabase extends SQLiteOpenHelper {

    private static UserListDatabase instance;
    private static Context context;

    private SQLiteDatabase readDatabase;
    private SQLiteDatabase writeDatabase;

    /**
     * Returns null when opening throws SQLiteException, because the exception is only printed; the
     * next call then retries from scratch.
     */
    public static synchronized UserListDatabase getInstance(Context ctx) {

        // Overwritten on every call, even once the singleton exists, because ensureCredentials
        // below reads this static field.
        context = ctx;

        // Must run before the helper is built: the constructor opens the database with
        // AppConfig.facebookAppId as its key.
        ensureCredentials();

        if (instance == null) {
            try {

                // SQLCipher's native libraries have to be loaded before any database object is
                // created or opened.
                SQLiteDatabase.loadLibs(context);

                instance = new UserListDatabase(context);

            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    private UserListDatabase(Context context) {
        // Version 22 must match the last branch in onUpgrade. Raising it needs a new branch whose
        // method first calls the version-22 step when oldVersion is lower.
        super(context, "instagram_analysis.db", null, 22);

        // Opening here is what triggers onCreate or onUpgrade. The readDatabase and writeDatabase
        // fields are still null while those run, so schema code must use the db argument it is
        // given.
        openDatabases();

    }

    public void openDatabases(){

        // Both handles use the same key; a key that differs from the one the file was created with
        // makes the open fail.
        readDatabase = getReadableDatabase(AppConfig.facebookAppId);
        writeDatabase = getWritableDatabase(AppConfig.facebookAppId);

    }

    // Reloads the database key when it is missing or still has its default value
    private static void ensureCredentials() {
        // Reads the static context, so getInstance assigns it before calling this method.
        if (AppConfig.facebookAppId == null || AppConfig.facebookAppId.isEmpty()
                || AppConfig.facebookAppId.equals(AppConfig.instagramAppId)) {
            AppUtils.loadCredentials(context);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // A fresh install runs only onCreate and never onUpgrade. Tables built here therefore
        // carry columns that upgrade steps add later, such as USER_HISTORY.SOURCE and
        // BULK_OPERATIONS_LIST.FOLLOW_TYPE.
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

        db.execSQL("CREATE TABLE IF NOT EXISTS TOTALS_DIF"
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "USER_ID TEXT, "
                + "GAINED_DIF INTEGER, "
                + "LOST_DIF INTEGER, "
                + "LIST_TYPE TEXT, "
                + "CREATION_TIME DATE"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS GRAPH_DATA"
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "USER_ID TEXT, "
                + "GRAPH_TYPE TEXT, "
                + "VALUE TEXT, "
                + "CREATION_TIME DATE"
                + ")");

        createParametersTable(db);

        recreateCurrentUserLists(db);

        createUserListsCountTable(db);

        createMediaLists(db);

        createCurrentUserTables(db);

        // With no suffix the table is named USER_HISTORY, which is the table
        // createUserHistoryIndex indexes.
        createUserHistoryTable(db, "");

        createHourValuesTable(db);

        createBulkOperationsTable(db);

        createSendMessageTable(db);

        createToBeProcessedMediasTables(db);

        createToBeProcessedMediasLogTable(db);

        createGenderTable(db);

        createUserActivityTable(db);
    }

    private void createAllUserListsIndex(SQLiteDatabase db, String userId) {
        // Table and index names embed the user id. Creation fails if the table already holds two
        // rows with the same FK_USER_ID, so duplicates must be removed first.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ALL_USER_DETAILS_UQ_" + userId + "_1 ON ALL_USER_LISTS_" + userId
                + " (FK_USER_ID)");
    }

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

        db.execSQL("CREATE INDEX IF NOT EXISTS BULK_U_TYPE_1 ON BULK_OPERATIONS_LIST (USER_ID,TYPE)");

        db.execSQL("CREATE INDEX IF NOT EXISTS BULK_U_FU_TYPE_1 ON BULK_OPERATIONS_LIST (USER_ID,FK_USER_ID,TYPE)");
    }

    private void createParametersTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS PARAMETERS"
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "PARAMETER_NAME TEST, "
                + "PARAMETER_VALUE TEXT"
                + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS IN_PARAMETERS_1 ON PARAMETERS (PARAMETER_NAME)");
    }

    private void createUserHistoryTable(SQLiteDatabase db, String userId) {
        // A null suffix produces the same name as an empty one. The index created next is always
        // built on USER_HISTORY, whatever the suffix.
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

        // The constructor always passes 22, so only one branch runs, and each step calls the one
        // below it. Example, upgrading 18 to 22: upgradeAllUserLists calls upgradeTbpMediaIndexes
        // (18 < 21), which calls addLikedCommentedColumns (18 < 20), which calls
        // upgradeUserActivity (18 < 19). That last call stops because 18 < 18 is false. The
        // changes then apply upward in order 19, 20, 21, 22.
        if (newVersion == 2) {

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
     * The oldVersion guards make every ALTER TABLE ADD COLUMN in this chain run exactly once.
     * Running one twice fails with a duplicate column, unlike the CREATE ... IF NOT EXISTS
     * statements.
     */
    private void upgradeAllUserLists(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {

            if (oldVersion < 21) {
                upgradeTbpMediaIndexes(db, oldVersion, newVersion);
            }

            // Reads users from the db being upgraded, because the instance fields are not open
            // yet.
            List<User> currentUsers = readLoggedInUsers(db);

            // No tableExists guard here: every logged-in user's ALL_USER_LISTS_<pk> table must
            // exist, or execSQL throws and the upgrade stops.
            for (User user : currentUsers) {
                // Keep only the newest row for each FK_USER_ID so the unique index can be created
                String sql = "DELETE FROM ".concat("ALL_USER_LISTS").concat("_").concat(user.getPk())
                        .concat(" WHERE ").concat("ID").concat(" NOT IN")
                        .concat("(SELECT MAX(").concat("ID").concat(") FROM ")
                        .concat("ALL_USER_LISTS").concat("_").concat(user.getPk())
                        .concat(" GROUP BY ").concat("FK_USER_ID").concat(")");

                // Must run before the unique index is created. Example: rows with ID 4 and ID 9
                // for the same FK_USER_ID leave only row 9. All rows with a NULL FK_USER_ID form
                // one group, so only one of them survives.
                db.execSQL(sql);

                // The old non-unique index on the same table is dropped and replaced by the unique
                // one.
                db.execSQL("DROP INDEX IF EXISTS INX_ALL_USER_" + user.getPk() + "_1");

                createAllUserListsIndex(db, user.getPk());
            }

        }
    }

    private void upgradeTbpMediaIndexes(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {

            if (oldVersion < 20) {
                addLikedCommentedColumns(db, oldVersion, newVersion);
            }

            // CREATE INDEX IF NOT EXISTS would keep an existing TBP_MEDIA_LOG_1 with its old
            // columns, so it is dropped first to take the new definition.
            db.execSQL("DROP INDEX IF EXISTS TBP_MEDIA_LOG_1");
            // TBP_MEDIA_2 from the version-20 step is replaced by TBP_MEDIA_3 to TBP_MEDIA_6
            // below.
            db.execSQL("DROP INDEX IF EXISTS TBP_MEDIA_2");

            db.execSQL("CREATE INDEX IF NOT EXISTS TBP_MEDIA_LOG_1 ON TO_BE_PROCESSED_MEDIAS_LOG (USER_ID,MEDIA_ID,ACTION_TYPE)");

            db.execSQL("CREATE INDEX IF NOT EXISTS TBP_MEDIA_3 ON TO_BE_PROCESSED_MEDIAS (USER_ID,ACTION_TYPE,LIKED)");
            db.execSQL("CREATE INDEX IF NOT EXISTS TBP_MEDIA_5 ON TO_BE_PROCESSED_MEDIAS (USER_ID,ACTION_TYPE,LIKED,MEDIA_ID)");
            db.execSQL("CREATE INDEX IF NOT EXISTS TBP_MEDIA_4 ON TO_BE_PROCESSED_MEDIAS (USER_ID,ACTION_TYPE,COMMENTED)");
            db.execSQL("CREATE INDEX IF NOT EXISTS TBP_MEDIA_6 ON TO_BE_PROCESSED_MEDIAS (USER_ID,ACTION_TYPE,COMMENTED,MEDIA_ID)");
        }
    }

    private void addLikedCommentedColumns(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {

            if (oldVersion < 19) {
                upgradeUserActivity(db, oldVersion, newVersion);
            }

            // Runs only once per database, guarded by the version checks in the callers.
            db.execSQL("ALTER TABLE TO_BE_PROCESSED_MEDIAS ADD COLUMN LIKED NUMBER DEFAULT 0");

            db.execSQL("ALTER TABLE TO_BE_PROCESSED_MEDIAS ADD COLUMN COMMENTED NUMBER DEFAULT 0");

            db.execSQL("CREATE INDEX IF NOT EXISTS TBP_MEDIA_2 ON TO_BE_PROCESSED_MEDIAS"
                    + " (USER_ID"
                    + ",ACTION_TYPE"
                    + ",LIKED"
                    + ",COMMENTED"
                    + ")"
            );
        }
    }

    private void upgradeUserActivity(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            if (oldVersion < 18) {
                upgradeGenderTable(db, oldVersion, newVersion);
            }

            createUserActivityTable(db);

            // Runs after createUserActivityTable, within the same version-19 step.
            db.execSQL("ALTER TABLE BULK_OPERATIONS_LIST ADD COLUMN FOLLOW_TYPE NUMBER DEFAULT 0");
        }
    }

    private void upgradeGenderTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            if (oldVersion < 17) {
                addStatisticsColumns(db, oldVersion, newVersion);
            }

            createGenderTable(db);
        }
    }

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

        db.execSQL("CREATE INDEX IF NOT EXISTS USER_ACTIVITY_1 ON USER_ACTIVITY (USER_ID, SUCCESSFUL_UPDATE)");
    }

    private void createGenderTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS GENDER (NAME TEXT, GENDER TEXT)");

        db.execSQL("CREATE INDEX IF NOT EXISTS GENDER_1 ON GENDER (NAME)");
    }

    public void importGenderList(final MaterialActivity activity, final int requestId) {
        // The import uses the shared write handle from a background thread.
        final SQLiteDatabase wd = writeDatabase;
        importGenderCsv(wd, activity, requestId);
    }

    // Loads the bundled name;gender list in the background and reports the outcome (1 = success) to the activity's handler
    private void importGenderCsv(final SQLiteDatabase writeDatabase, final MaterialActivity activity, final int requestId) {
        // Returns at once; the result arrives later through the activity's handler.
        new Thread(new Runnable() {
            @Override
            public void run() {

                int result = 0;

                try {

                    // The whole file loads in one transaction, so a failure on any line leaves
                    // GENDER without a partial import.
                    writeDatabase.beginTransaction();

                    InputStream is = activity.getAssets().open("gender_new.csv");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                    StringBuilder sql = new StringBuilder();

                    sql.append("INSERT INTO ").append("GENDER").append(" (")
                            .append("NAME")
                            .append(",").append("GENDER")
                            .append(") VALUES (?,?)");

                    SQLiteStatement statement = writeDatabase.compileStatement(sql.toString());

                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Lines with fewer than two ';'-separated fields are skipped, and fields
                        // after the second are ignored.
                        String[] values = line.split(";");

                        if (values.length >= 2) {
                            // Names are stored in upper case with Locale.US, so the stored form
                            // does not change with the device locale (a Turkish locale would map
                            // "i" to dotted capital I).
                            statement.bindString(1, values[0].toUpperCase(Locale.US));
                            statement.bindString(2, values[1]);

                            // GENDER has no unique constraint, so importing twice stores every
                            // name twice.
                            statement.execute();
                            statement.clearBindings();
                        }
                    }

                    statement.close();

                    writeDatabase.setTransactionSuccessful();

                    result = 1;

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Without setTransactionSuccessful having run, this rolls back everything
                    // inserted so far.
                    writeDatabase.endTransaction();
                }

                Handler handler = activity.getHandler();
                // dispatchMessage calls the handler's handleMessage directly on this worker
                // thread, not on the handler's looper. arg1 is the result and arg2 the caller's
                // requestId.
                handler.dispatchMessage(handler.obtainMessage(13, result, requestId));
            }
        }).start();
    }

    private void addStatisticsColumns(SQLiteDatabase db, int oldVersion, int newVersion) {


        if (newVersion > oldVersion) {

            if (oldVersion < 16) {
                upgradeUserHistoryIndex(db, oldVersion, newVersion);
            }

            // The per-user tables are optional, so each ALTER is guarded by tableExists to avoid
            // failing on a user who lacks one.
            List<User> users = readLoggedInUsers(db);

            for (User user : users) {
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

    private void addUserHistorySourceColumn(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            if (oldVersion < 14) {
                addShortcodeColumns(db, oldVersion, newVersion);
            }

            db.execSQL("ALTER TABLE USER_HISTORY ADD COLUMN SOURCE TEXT");
        }
    }

    private void addShortcodeColumns(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {

            if (oldVersion < 13) {
                upgradeTo13(db, oldVersion, newVersion);
            }

            // The TO_BE_PROCESSED_MEDIAS tables are created in this step; the version-20 and
            // version-21 steps later alter and index them.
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
}
