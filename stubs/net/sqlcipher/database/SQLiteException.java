/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): hands on to android.database.sqlite, encrypts nothing.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {
    public SQLiteException(String message) {
        super(message);
    }
}
