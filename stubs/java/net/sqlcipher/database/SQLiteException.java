package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's SQLiteException: SQLCipher ships only Android's native libraries,
 * which cannot load here, so every call goes to android.database.sqlite, whose own exceptions are
 * what the stand-in throws. Nothing is encrypted here.
 */
public class SQLiteException extends android.database.sqlite.SQLiteException {
}
