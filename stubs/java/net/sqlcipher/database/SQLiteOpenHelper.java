package net.sqlcipher.database;

import android.content.Context;

/**
 * Stand-in for SQLCipher's open helper: it wraps an android.database.sqlite.SQLiteOpenHelper
 * (real SQLite under Robolectric), because SQLCipher ships only Android's native libraries, which
 * cannot load here. The password of getReadableDatabase and getWritableDatabase is taken and
 * ignored: nothing is encrypted here.
 */
public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public SQLiteDatabase getReadableDatabase(String password) {
        // Each call wraps the helper's database anew, so repeated calls give distinct objects,
        // where SQLCipher's helper returns its one open instance.
        return new SQLiteDatabase(helper.getReadableDatabase());
    }

    public SQLiteDatabase getWritableDatabase(String password) {
        return new SQLiteDatabase(helper.getWritableDatabase());
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
