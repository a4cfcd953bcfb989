package net.sqlcipher;

/**
 * Stand-in for SQLCipher's cursor: SQLCipher ships only Android's native libraries, which cannot
 * load here, so every call goes to android.database.sqlite. Nothing is encrypted here.
 */
public interface Cursor extends android.database.Cursor {
}
