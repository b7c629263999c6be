/*
 * Stand-in for the phone's media provider (MediaStore, authority "media"), which Robolectric
 * lacks. Tests register it with Robolectric.setupContentProvider(MediaProvider.class, "media") and
 * insert the files they put on the device's storage. One in-memory "files" table serves
 * content://media/external/file, .../images/media (media_type 1) and .../video/media
 * (media_type 3), each also with /<id>. A row inserted with only _data gets its parent folder row,
 * title, size, date, MIME type and media type from the file, as the phone's media scanner does.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.net.URLConnection;
import java.util.List;

public class MediaProvider extends ContentProvider {
    private static final int FORMAT_FOLDER = 12289;
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " parent INTEGER DEFAULT -1, media_type INTEGER DEFAULT 0, format INTEGER DEFAULT 0,"
                + " title TEXT, mime_type TEXT, _size INTEGER DEFAULT 0, date_modified INTEGER DEFAULT 0)");
        return true;
    }

    /** images → media_type 1, video → 3, file → any. */
    private static int mediaType(Uri uri) {
        List<String> seg = uri.getPathSegments();
        String kind = seg.size() > 1 ? seg.get(1) : "file";
        return kind.equals("images") ? 1 : kind.equals("video") ? 3 : -1;
    }

    private static SQLiteQueryBuilder table(Uri uri) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("files");
        int type = mediaType(uri);
        qb.appendWhere(type < 0 ? "1" : "media_type=" + type);
        String last = uri.getLastPathSegment();
        if (last != null && TextUtils.isDigitsOnly(last)) {
            qb.appendWhere(" AND _id=");
            qb.appendWhereEscapeString(last);
        }
        return qb;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = table(uri).query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        String data = v.getAsString("_data");
        if (data != null) {
            File f = new File(data);
            String mime = URLConnection.guessContentTypeFromName(f.getName());
            putIfAbsent(v, "parent", folderId(f.getParentFile()));
            putIfAbsent(v, "title", f.getName());
            putIfAbsent(v, "_size", f.length());
            putIfAbsent(v, "date_modified", f.lastModified() / 1000);
            putIfAbsent(v, "format", f.isDirectory() ? FORMAT_FOLDER : 0);
            putIfAbsent(v, "mime_type", mime);
            if (mime != null && mediaType(uri) < 0) {
                putIfAbsent(v, "media_type", mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2
                        : mime.startsWith("video/") ? 3 : 0);
            }
        }
        if (mediaType(uri) > 0) {
            v.put("media_type", mediaType(uri));
        }
        long id = mDb.insert("files", null, v);
        if (id < 0) {
            return null;
        }
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    private static void putIfAbsent(ContentValues v, String key, Object value) {
        if (!v.containsKey(key) && value != null) {
            v.put(key, value.toString());
        }
    }

    /** _id of the folder row of dir, made when missing; -1 above the root. */
    private long folderId(File dir) {
        if (dir == null) {
            return -1;
        }
        Cursor c = mDb.query("files", new String[] { "_id" }, "_data=? AND format=?",
                new String[] { dir.getPath(), String.valueOf(FORMAT_FOLDER) }, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("_data", dir.getPath());
        v.put("parent", folderId(dir.getParentFile()));
        v.put("format", FORMAT_FOLDER);
        v.put("title", dir.getName());
        return mDb.insert("files", null, v);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = table(uri).update(mDb, values, selection, selectionArgs);
        changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = table(uri).delete(mDb, selection, selectionArgs);
        changed();
        return n;
    }

    /** Every list of the volume may show the change. */
    private void changed() {
        for (String path : new String[] { "file", "images/media", "video/media" }) {
            getContext().getContentResolver().notifyChange(Uri.parse("content://media/external/" + path), null);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
