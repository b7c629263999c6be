/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): hands on to android.database.sqlite, encrypts nothing.
 */
package net.sqlcipher.database;

public class SQLiteConstraintException extends SQLiteException {
    public SQLiteConstraintException(String message) {
        super(message);
    }
}
