/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), which is served only as native Android libraries.
 * It hands on to android.database.sqlite and ENCRYPTS NOTHING: the password is ignored, files are plain SQLite.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper mHelper;

    /** name may be an absolute path, as SQLCipher allows. */
    public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
        mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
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

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public SQLiteDatabase getWritableDatabase(String password) {
        return new SQLiteDatabase(mHelper.getWritableDatabase());
    }

    public void close() {
        mHelper.close();
    }
}
