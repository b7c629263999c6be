package com.melrolia.safebox.applock;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of the locked apps: one row per launcher activity, keyed by the package
 * (column 1) and the launch intent's toString() (column 2).
 */
public class ApplockProviderHelper extends SQLiteOpenHelper {

    public static final String[] Projection = {"_id", "app_packagename", "app_type"};

    public ApplockProviderHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE applock (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " app_packagename TEXT, app_type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
