/*
 * Exposes the app's SQLite tables (image, pwd_bk, video, file, album, security) and the
 * v_album_image view through content URIs under the com.melrolia.safebox.provider authority. Each
 * call first matches the URI to a code. That code picks a table and, for URIs ending in a number,
 * an _id filter. Queries go through SQLiteQueryBuilder, limited by a per-table projection map,
 * while insert, update and delete call SQLiteDatabase directly. The mDb field is fetched again
 * from the helper at the start of every operation, and after a write that changes at least one row
 * the written URI is notified, with image writes also notifying the album-image URI because that
 * view reads the image table.
 */
package com.melrolia.safebox.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * This class is used to provide record to activity
 */
public class MainDataProvider extends SQLiteContentProvider {
    // fields for sUriMatcher
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Codes come in pairs: the even code is a whole table and the odd code is the same table with
     * an id appended. Because the matcher's "#" pattern accepts only digits, the id segment read
     * later is always numeric.
     */
    private static final int MATCHED_IMAGE = 1000;
    private static final int MATCHED_IMAGE_ID = 1001;

    private static final int MATCHED_PWD_BK = 1002;
    private static final int MATCHED_PWD_BK_ID = 1003;

    private static final int MATCHED_VIDEO = 1004;
    private static final int MATCHED_VIDEO_ID = 1005;

    private static final int MATCHED_FILE = 1006;
    private static final int MATCHED_FILE_ID = 1007;

    private static final int MATCHED_ALBUM = 1008;
    private static final int MATCHED_ALBUM_ID = 1009;

    private static final int MATCHED_ALBUM_IMAGE = 1010;
    private static final int MATCHED_ALBUM_IMAGE_ID = 1011;

    private static final int MATCHED_SECURITY = 1012;
    private static final int MATCHED_SECURITY_ID = 1013;

    // fields for Projection maps
    static final HashMap<String, String> IMAGE_PROJECTION_MAP = new HashMap<String, String>();

    static final HashMap<String, String> PWD_BK_PROJECTION_MAP = new HashMap<String, String>();

    static final HashMap<String, String> VIDEO_PROJECTION_MAP = new HashMap<String, String>();

    static final HashMap<String, String> FILE_PROJECTION_MAP = new HashMap<String, String>();

    static final HashMap<String, String> ALBUM_PROJECTION_MAP = new HashMap<String, String>();

    static final HashMap<String, String> ALBUM_IMAGE_PROJECTION_MAP = new HashMap<String, String>();

    static final HashMap<String, String> SECURITY_PROJECTION_MAP = new HashMap<String, String>();

    static {
        // album/album_image cannot collide with album/#, because "album_image" is not made of
        // digits.
        sUriMatcher.addURI("com.melrolia.safebox.provider", "image", MATCHED_IMAGE);
        sUriMatcher.addURI("com.melrolia.safebox.provider", "image/#", MATCHED_IMAGE_ID);
        sUriMatcher.addURI("com.melrolia.safebox.provider", "pwd_bk", MATCHED_PWD_BK);
        sUriMatcher.addURI("com.melrolia.safebox.provider", "pwd_bk/#", MATCHED_PWD_BK_ID);
        sUriMatcher.addURI("com.melrolia.safebox.provider", "video", MATCHED_VIDEO);
        sUriMatcher.addURI("com.melrolia.safebox.provider", "video/#", MATCHED_VIDEO_ID);
        sUriMatcher.addURI("com.melrolia.safebox.provider", "file", MATCHED_FILE);
        sUriMatcher.addURI("com.melrolia.safebox.provider", "file/#", MATCHED_FILE_ID);
        sUriMatcher.addURI("com.melrolia.safebox.provider", "album", MATCHED_ALBUM);
        sUriMatcher.addURI("com.melrolia.safebox.provider", "album/#", MATCHED_ALBUM_ID);
        sUriMatcher.addURI("com.melrolia.safebox.provider", "album/album_image", MATCHED_ALBUM_IMAGE);
        sUriMatcher
                .addURI("com.melrolia.safebox.provider", "album/album_image/#", MATCHED_ALBUM_IMAGE_ID);
        sUriMatcher.addURI("com.melrolia.safebox.provider", "security", MATCHED_SECURITY);
        sUriMatcher.addURI("com.melrolia.safebox.provider", "security/#",
                MATCHED_SECURITY_ID);

        // Every map sends a name to the same name. Given to SQLiteQueryBuilder, a map sets the
        // columns returned when projection is null, and it makes the builder throw
        // IllegalArgumentException for any requested column it does not list.
        IMAGE_PROJECTION_MAP.put("_id", "_id");
        IMAGE_PROJECTION_MAP.put("o_path", "o_path");
        IMAGE_PROJECTION_MAP.put("o_size", "o_size");
        IMAGE_PROJECTION_MAP.put("o_time", "o_time");
        IMAGE_PROJECTION_MAP.put("e_time", "e_time");
        IMAGE_PROJECTION_MAP.put("o_dir", "o_dir");
        IMAGE_PROJECTION_MAP.put("e_name", "e_name");
        IMAGE_PROJECTION_MAP.put("e_path", "e_path");
        IMAGE_PROJECTION_MAP.put("type", "type");
        IMAGE_PROJECTION_MAP.put("e_album_id", "e_album_id");
        IMAGE_PROJECTION_MAP.put("data1", "data1");
        IMAGE_PROJECTION_MAP.put("data2", "data2");
        IMAGE_PROJECTION_MAP.put("data3", "data3");
        IMAGE_PROJECTION_MAP.put("data4", "data4");

        PWD_BK_PROJECTION_MAP.put("_id", "_id");
        PWD_BK_PROJECTION_MAP.put("type", "type");
        PWD_BK_PROJECTION_MAP.put("name", "name");
        PWD_BK_PROJECTION_MAP.put("website", "website");
        PWD_BK_PROJECTION_MAP.put("tel", "tel");
        PWD_BK_PROJECTION_MAP.put("account", "account");
        PWD_BK_PROJECTION_MAP.put("pwd", "pwd");
        PWD_BK_PROJECTION_MAP.put("memo", "memo");
        PWD_BK_PROJECTION_MAP.put("data1", "data1");
        PWD_BK_PROJECTION_MAP.put("data2", "data2");
        PWD_BK_PROJECTION_MAP.put("data3", "data3");
        PWD_BK_PROJECTION_MAP.put("data4", "data4");

        VIDEO_PROJECTION_MAP.put("_id", "_id");
        VIDEO_PROJECTION_MAP.put("o_path", "o_path");
        VIDEO_PROJECTION_MAP.put("o_size", "o_size");
        VIDEO_PROJECTION_MAP.put("o_time", "o_time");
        VIDEO_PROJECTION_MAP.put("e_time", "e_time");
        VIDEO_PROJECTION_MAP.put("o_dir", "o_dir");
        VIDEO_PROJECTION_MAP.put("e_name", "e_name");
        VIDEO_PROJECTION_MAP.put("e_path", "e_path");
        VIDEO_PROJECTION_MAP.put("type", "type");
        VIDEO_PROJECTION_MAP.put("data1", "data1");
        VIDEO_PROJECTION_MAP.put("data2", "data2");
        VIDEO_PROJECTION_MAP.put("data3", "data3");
        VIDEO_PROJECTION_MAP.put("data4", "data4");

        FILE_PROJECTION_MAP.put("_id", "_id");
        FILE_PROJECTION_MAP.put("is_dir", "is_dir");
        FILE_PROJECTION_MAP.put("o_path", "o_path");
        FILE_PROJECTION_MAP.put("o_size", "o_size");
        FILE_PROJECTION_MAP.put("o_time", "o_time");
        FILE_PROJECTION_MAP.put("e_time", "e_time");
        FILE_PROJECTION_MAP.put("o_dir", "o_dir");
        FILE_PROJECTION_MAP.put("e_name", "e_name");
        FILE_PROJECTION_MAP.put("e_path", "e_path");
        FILE_PROJECTION_MAP.put("type", "type");
        FILE_PROJECTION_MAP.put("data1", "data1");
        FILE_PROJECTION_MAP.put("data2", "data2");
        FILE_PROJECTION_MAP.put("data3", "data3");
        FILE_PROJECTION_MAP.put("data4", "data4");

        ALBUM_PROJECTION_MAP.put("_id", "_id");
        ALBUM_PROJECTION_MAP.put("album_name", "album_name");
        ALBUM_PROJECTION_MAP.put("creat_time", "creat_time");
        ALBUM_PROJECTION_MAP.put("edit_time", "edit_time");
        ALBUM_PROJECTION_MAP.put("root_album_id", "root_album_id");
        ALBUM_PROJECTION_MAP.put("image_num", "image_num");
        ALBUM_PROJECTION_MAP.put("data1", "data1");
        ALBUM_PROJECTION_MAP.put("data2", "data2");
        ALBUM_PROJECTION_MAP.put("data3", "data3");
        ALBUM_PROJECTION_MAP.put("data4", "data4");

        ALBUM_IMAGE_PROJECTION_MAP.put("_id", "_id");
        ALBUM_IMAGE_PROJECTION_MAP.put("album_name", "album_name");
        ALBUM_IMAGE_PROJECTION_MAP.put("creat_time", "creat_time");
        ALBUM_IMAGE_PROJECTION_MAP.put("edit_time", "edit_time");
        ALBUM_IMAGE_PROJECTION_MAP.put("root_album_id", "root_album_id");
        ALBUM_IMAGE_PROJECTION_MAP.put("image_num", "image_num");
        // In v_album_image, _id is image._id, while the album's id is exposed as album_id.
        ALBUM_IMAGE_PROJECTION_MAP.put("album_id", "album_id");
        ALBUM_IMAGE_PROJECTION_MAP.put("o_path", "o_path");
        ALBUM_IMAGE_PROJECTION_MAP.put("o_size", "o_size");
        ALBUM_IMAGE_PROJECTION_MAP.put("o_time", "o_time");
        ALBUM_IMAGE_PROJECTION_MAP.put("e_time", "e_time");
        ALBUM_IMAGE_PROJECTION_MAP.put("o_dir", "o_dir");
        ALBUM_IMAGE_PROJECTION_MAP.put("e_name", "e_name");
        ALBUM_IMAGE_PROJECTION_MAP.put("e_path", "e_path");
        ALBUM_IMAGE_PROJECTION_MAP.put("type", "type");
        ALBUM_IMAGE_PROJECTION_MAP.put("data1", "data1");
        ALBUM_IMAGE_PROJECTION_MAP.put("data2", "data2");
        ALBUM_IMAGE_PROJECTION_MAP.put("data3", "data3");
        ALBUM_IMAGE_PROJECTION_MAP.put("data4", "data4");

        SECURITY_PROJECTION_MAP.put("_id", "_id");
        SECURITY_PROJECTION_MAP.put("q", "q");
        SECURITY_PROJECTION_MAP.put("p", "p");
        SECURITY_PROJECTION_MAP.put("u", "u");
        SECURITY_PROJECTION_MAP.put("f", "f");
        SECURITY_PROJECTION_MAP.put("fp", "fp");
        SECURITY_PROJECTION_MAP.put("fu", "fu");
        SECURITY_PROJECTION_MAP.put("ff", "ff");
        SECURITY_PROJECTION_MAP.put("ppqt", "ppqt");
        SECURITY_PROJECTION_MAP.put("ppqc", "ppqc");
        SECURITY_PROJECTION_MAP.put("ppa", "ppa");
        SECURITY_PROJECTION_MAP.put("data1", "data1");
        SECURITY_PROJECTION_MAP.put("data2", "data2");
        SECURITY_PROJECTION_MAP.put("data3", "data3");
        SECURITY_PROJECTION_MAP.put("data4", "data4");
    }

    // fields for MainData
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // Runs before the base class onCreate, and this method returns whatever that base call
        // returns.
        com.melrolia.safebox.util.Utils.createDB2SD();
        return super.onCreate();
    }

    @SuppressWarnings("resource")
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String sql = null;
        String query = null;
        String orderBy = null;
        Cursor c = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The writable handle is used even for reads and is stored in the shared mDb field, which
        // every operation overwrites.
        mDb = getDatabaseHelper().getWritableDatabase();

        // Each *_ID case records an _id filter from the last path segment and then falls through,
        // with no break, into its table case, which sets the table, projection map and order.
        // Example: .../video/12 sets query to "_id=12" and then runs the video case. A URI that
        // matches no code returns null instead of throwing.
        switch (sUriMatcher.match(uri)) {
            case MATCHED_IMAGE_ID:
                sql = uri.getLastPathSegment();
                query = "_id=" + sql;
            case MATCHED_IMAGE:
                qb.setTables("image");
                qb.setProjectionMap(IMAGE_PROJECTION_MAP);
                // A null or empty sortOrder defaults to the highest _id first, so the newest rows
                // come first.
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id DESC";
                } else {
                    orderBy = sortOrder;
                }
                break;
            case MATCHED_PWD_BK_ID:
                sql = uri.getLastPathSegment();
                query = "_id=" + sql;
            case MATCHED_PWD_BK:
                qb.setTables("pwd_bk");
                qb.setProjectionMap(PWD_BK_PROJECTION_MAP);
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id DESC";
                } else {
                    orderBy = sortOrder;
                }
                break;
            case MATCHED_VIDEO_ID:
                sql = uri.getLastPathSegment();
                query = "_id=" + sql;
            case MATCHED_VIDEO:
                qb.setTables("video");
                qb.setProjectionMap(VIDEO_PROJECTION_MAP);
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id DESC";
                } else {
                    orderBy = sortOrder;
                }
                break;
            case MATCHED_FILE_ID:
                sql = uri.getLastPathSegment();
                query = "_id=" + sql;
            case MATCHED_FILE:
                qb.setTables("file");
                qb.setProjectionMap(FILE_PROJECTION_MAP);
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id DESC";
                } else {
                    orderBy = sortOrder;
                }
                break;
            case MATCHED_ALBUM_ID:
                sql = uri.getLastPathSegment();
                query = "_id=" + sql;
            case MATCHED_ALBUM:
                qb.setTables("album");
                qb.setProjectionMap(ALBUM_PROJECTION_MAP);
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id DESC";
                } else {
                    orderBy = sortOrder;
                }
                break;
            // In this view _id is the image's _id, so the default order lists images by ascending
            // image id.
            case MATCHED_ALBUM_IMAGE:
                qb.setTables("v_album_image");
                qb.setProjectionMap(ALBUM_IMAGE_PROJECTION_MAP);
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;
            case MATCHED_SECURITY_ID:
                sql = uri.getLastPathSegment();
                query = "_id=" + sql;
            case MATCHED_SECURITY:
                qb.setTables("security");
                qb.setProjectionMap(SECURITY_PROJECTION_MAP);
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id DESC";
                } else {
                    orderBy = sortOrder;
                }
                break;
            default:
                return null;
        }

        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        // appendWhere puts the id filter into the builder's own WHERE clause, and the builder ANDs
        // that with the caller's selection. A selection can therefore narrow an id query but not
        // widen it.
        if (query != null) {
            qb.appendWhere(query);
        }

        if (mDb == null) {
            throw new IllegalStateException("Couldn't open database for " + uri);
        }

        c = qb.query(mDb, projection, selection, selectionArgs, null, null, orderBy);
        // The cursor is registered on the query URI, so it refreshes when sendNotify fires for
        // that URI or for one below it. For example, a cursor on .../image sees the notification
        // for a new .../image/5.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * The null observer argument means no registered observer is left out of the change
     * notification.
     */
    private void sendNotify(final Uri uri) {
        ContentResolver cr = null;
        cr = getContext().getContentResolver();
        cr.notifyChange(uri, null);
    }

    @Override
    public SQLiteOpenHelper getDatabaseHelper(Context context) {
        // Builds a fresh MainDatabaseHelper on the Safebox.db file under Utils.DB_DIR.
        return new MainDatabaseHelper(context);
    }

    @Override
    public Uri insertInTransaction(Uri uri, ContentValues values,
            boolean callerIsSyncAdapter) {
        // rowId stays 0 when the URI has no insert case, which covers every *_ID URI and
        // album/album_image, and also when a constraint exception is caught. SQLiteDatabase.insert
        // itself reports a failed row as -1.
        long rowId = 0;
        Uri uri_new = null;
        mDb = getDatabaseHelper().getWritableDatabase();

        try {
            switch (sUriMatcher.match(uri)) {
                case MATCHED_IMAGE:
                    rowId = mDb.insert("image", null, values);
                    break;
                case MATCHED_PWD_BK:
                    rowId = mDb.insert("pwd_bk", null, values);
                    break;
                case MATCHED_VIDEO:
                    rowId = mDb.insert("video", null, values);
                    break;
                case MATCHED_FILE:
                    rowId = mDb.insert("file", null, values);
                    break;
                case MATCHED_ALBUM:
                    rowId = mDb.insert("album", null, values);
                    break;
                case MATCHED_SECURITY:
                    rowId = mDb.insert("security", null, values);
                    break;
                default:
                    break;
            }
        } catch (SQLiteConstraintException e) {
        }

        // The id is appended even when nothing was written, so the caller can get a URI ending in
        // /0 or /-1; only rowId > 0 counts as success. Example: writing row 5 through .../image
        // returns .../image/5.
        uri_new = ContentUris.withAppendedId(uri, rowId);
        if (rowId > 0) {
            // to update the view if an new Image record was added
            switch (sUriMatcher.match(uri)) {
                case MATCHED_IMAGE:
                    sendNotify(Safebox.Album.CONTENT_URI_ALBUM_IMAGE);
                default:
                    assert (uri_new != null);
                    sendNotify(uri_new);
                    break;
            }
        }

        return uri_new;
    }

    @Override
    public int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs, boolean callerIsSyncAdapter) {
        // result stays -1 when the URI has no update case, which includes every *_ID URI, or when
        // a constraint exception is caught. Updates by id must therefore use a collection URI with
        // an _id selection, and an update that matches no rows returns 0.
        int result = -1;

        mDb = getDatabaseHelper().getWritableDatabase();

        try {
            switch (sUriMatcher.match(uri)) {
                case MATCHED_IMAGE:
                    // selection and selectionArgs are passed through unchanged, so a null
                    // selection updates every row of the table.
                    result = mDb.update("image", values, selection, selectionArgs);
                    break;
                case MATCHED_PWD_BK:
                    result = mDb
                            .update("pwd_bk", values, selection, selectionArgs);
                    break;
                case MATCHED_VIDEO:
                    result = mDb.update("video", values, selection, selectionArgs);
                    break;
                case MATCHED_FILE:
                    result = mDb.update("file", values, selection, selectionArgs);
                    break;
                case MATCHED_ALBUM:
                    result = mDb.update("album", values, selection, selectionArgs);
                    break;
                case MATCHED_SECURITY:
                    result = mDb.update("security", values, selection,
                            selectionArgs);
                default:
                    break;
            }
        } catch (SQLiteConstraintException e) {
        }
        if (result > 0) {
            // As in insert, image updates notify the view URI first and then fall through to
            // notify the request URI.
            switch (sUriMatcher.match(uri)) {
                case MATCHED_IMAGE:
                    sendNotify(Safebox.Album.CONTENT_URI_ALBUM_IMAGE);
                default:
                    sendNotify(uri);
                    break;
            }
        }
        return result;
    }

    @Override
    public int deleteInTransaction(Uri uri, String selection, String[] selectionArgs,
            boolean callerIsSyncAdapter) {
        // -1 marks an unmatched URI, album/album_image included; otherwise this returns the row
        // count from SQLiteDatabase.delete.
        int result = -1;
        String finalWhere = selection;

        mDb = getDatabaseHelper().getWritableDatabase();
        if (mDb == null) {
            throw new IllegalStateException("Couldn't open database for " + uri);
        }

        String tableName = null;

        // Id cases build the combined filter with idWhere and then fall through to set the table.
        // Example: .../video/7 with selection "type=2" deletes from video where _id=7 AND
        // (type=2). selectionArgs still line up with the placeholders, because the id part adds no
        // "?".
        switch (sUriMatcher.match(uri)) {
            case MATCHED_IMAGE_ID:
                finalWhere = idWhere(uri, selection);
            case MATCHED_IMAGE:
                tableName = "image";
                break;
            case MATCHED_PWD_BK_ID:
                finalWhere = idWhere(uri, selection);
            case MATCHED_PWD_BK:
                tableName = "pwd_bk";
                break;
            case MATCHED_VIDEO_ID:
                finalWhere = idWhere(uri, selection);
            case MATCHED_VIDEO:
                tableName = "video";
                break;
            case MATCHED_FILE_ID:
                finalWhere = idWhere(uri, selection);
            case MATCHED_FILE:
                tableName = "file";
                break;
            case MATCHED_ALBUM_ID:
                finalWhere = idWhere(uri, selection);
            case MATCHED_ALBUM:
                tableName = "album";
                break;
            case MATCHED_SECURITY_ID:
                finalWhere = idWhere(uri, selection);
            case MATCHED_SECURITY:
                tableName = "security";
                break;
            default:
                return result;
        }

        // A null finalWhere deletes every row of the table. For image rows, the table's delete
        // trigger lowers the owning album's image_num by one per row.
        result = mDb.delete(tableName, finalWhere, selectionArgs);

        if (result > 0) {
            // Both image URI forms notify the view first and then fall through to notify the
            // request URI.
            switch (sUriMatcher.match(uri)) {
                case MATCHED_IMAGE:
                case MATCHED_IMAGE_ID:
                    sendNotify(Safebox.Album.CONTENT_URI_ALBUM_IMAGE);
                default:
                    sendNotify(uri);
                    break;
            }
        }
        return result;
    }

    /**
     * The id text comes from a segment the matcher accepted as digits. The caller's selection is
     * wrapped in parentheses so that an OR inside it cannot escape the id filter. Example:
     * .../album/3 with a null selection gives "_id=3".
     */
    private static String idWhere(Uri uri, String selection) {
        String where = "_id=" + uri.getLastPathSegment();
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }
}
