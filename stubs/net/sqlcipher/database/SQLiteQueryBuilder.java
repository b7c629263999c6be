/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): hands on to android.database.sqlite, encrypts nothing.
 */
package net.sqlcipher.database;

public class SQLiteQueryBuilder {
    private final android.database.sqlite.SQLiteQueryBuilder mBuilder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        mBuilder.setTables(inTables);
    }

    public net.sqlcipher.Cursor query(SQLiteDatabase db, String[] projectionIn, String selection,
            String[] selectionArgs, String groupBy, String having, String sortOrder) {
        return SQLiteDatabase.wrap(mBuilder.query(db.mDb, projectionIn, selection, selectionArgs, groupBy, having, sortOrder));
    }
}
