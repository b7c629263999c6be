/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), which is served only as native Android libraries.
 * It hands on to android.database.sqlite and ENCRYPTS NOTHING: the key is ignored, files are plain SQLite.
 */
package net.sqlcipher;

/** The cursor type SQLCipher's queries return. */
public interface Cursor extends android.database.Cursor {
}
