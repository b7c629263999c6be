/*
 * Wraps the password-entry content provider with static helpers that encrypt a PasswordBKEntity
 * before insert or update, decrypt a row back into one on read, and count or delete rows by type
 * or _id. Each call gets the ContentResolver from the passed Context and returns a failure value
 * when that Context is null. Reads close their cursor in a finally block through closeCursor, and
 * bulk deletion sends all deletes in one applyBatch call.
 */
package com.melrolia.safebox.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.melrolia.safebox.model.PasswordBKCryptoEntity;
import com.melrolia.safebox.model.PasswordBKEntity;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.Utils;

import java.util.ArrayList;

public class DataBaseManager {
	private static final String TAG = "DataBaseManager";

    /**
     * Encrypts the entity first so only encrypted field values reach the provider; _id is not
     * written, so the provider assigns it. Returns true whenever the Context is non-null, whatever
     * the insert produces.
     */
    public static boolean pwdBkInsertEntity(PasswordBKEntity data, Context context){
        if (context == null) return false;
        PasswordBKCryptoEntity dbbk = data.encrypt();
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        Utils.putValues(values, "type", dbbk.getType());
        Utils.putValues(values, "name", dbbk.getName());
        Utils.putValues(values, "website", dbbk.getWebsite());
        Utils.putValues(values, "tel", dbbk.getTel());
        Utils.putValues(values, "account", dbbk.getAccount());
        Utils.putValues(values, "pwd", dbbk.getPwd());
        Utils.putValues(values, "memo", dbbk.getMemo());
        resolver.insert(Safebox.Pwd_bk.CONTENT_URI, values);

        return true;
    }

    /**
     * Writes the same seven encrypted columns as the insert and matches the row by the encrypted
     * entity's _id; the updated-row count is not read, so true comes back even when no row
     * matched.
     */
    public static boolean pwdBkUpdateEntity(PasswordBKEntity data,Context context) {
        if (context == null) return false;
        PasswordBKCryptoEntity dbbk = data.encrypt();
        ContentResolver resolver = context.getContentResolver();
        String where = "_id=?";

        ContentValues values = new ContentValues();
        Utils.putValues(values, "type", dbbk.getType());
        Utils.putValues(values, "name", dbbk.getName());
        Utils.putValues(values, "website", dbbk.getWebsite());
        Utils.putValues(values, "tel", dbbk.getTel());
        Utils.putValues(values, "account", dbbk.getAccount());
        Utils.putValues(values, "pwd", dbbk.getPwd());
        Utils.putValues(values, "memo", dbbk.getMemo());
        String[] selectionArgs = {String.valueOf(dbbk.get_id())};
        resolver.update(Safebox.Pwd_bk.CONTENT_URI, values, where, selectionArgs);

        return true;
    }

    /**
     * Counts rows of one type by querying only _id and reading the cursor size. Returns -1 for a
     * null Context, and 0 when the query throws or gives no cursor, so an empty type and a failed
     * query look the same.
     */
    public static int   pwdBkGetCount(int type, Context context) {
        if (context == null) return -1;

        ContentResolver resolver = context.getContentResolver();
        Uri uri = Safebox.Pwd_bk.CONTENT_URI;

        String[] projection = {"_id"};
        String selection = "type = ?";
        String[] args = {String.valueOf(type)};
        Cursor cursor = null;
        int count = 0;

        try{
            cursor = resolver.query(uri,projection,selection,args,null);
            if(cursor != null)
            {
                count = cursor.getCount();
            }
        }catch (Exception e){
        }
        finally{
            closeCursor(cursor);
        }

        return count;
    }

    /**
     * Same as the typed count but with no selection, so every row is counted.
     */
    public static int   pwdBkGetCount(Context context) {
        if (context == null) return -1;

        ContentResolver resolver = context.getContentResolver();
        Uri uri = Safebox.Pwd_bk.CONTENT_URI;

        String[] projection = {"_id"};
        String selection = null;
        String[] args = null;
        Cursor cursor = null;
        int count = 0;

        try {
            cursor = resolver.query(uri, projection, selection, args, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
        } finally {
            closeCursor(cursor);
        }

        return count;
    }

    /**
     * When no row matches, the encrypted entity gets _id -1 and is still passed to decrypt, so a
     * missing row produces an entity rather than null.
     */
    public static PasswordBKEntity pwdBkGetEntity(int id, Context context) {
        if (context == null) return null;
        PasswordBKEntity result = null;
        PasswordBKCryptoEntity dbbk = new PasswordBKCryptoEntity();
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Safebox.Pwd_bk.CONTENT_URI;

        String[] projection = {"_id", "type", "name",
                "website", "tel", "account", "pwd", "memo"};
        String selection = "_id =? ";
        String[] selectionArgs = {String.valueOf(id)};
        Cursor cursor = null;

        try {
            cursor = resolver.query(uri, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws if a column is absent; the catch below swallows
                // that, and the partly filled entity is still decrypted.
                dbbk.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                dbbk.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                dbbk.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                dbbk.setWebsite(cursor.getString(cursor.getColumnIndexOrThrow("website")));
                dbbk.setTel(cursor.getString(cursor.getColumnIndexOrThrow("tel")));
                dbbk.setAccount(cursor.getString(cursor.getColumnIndexOrThrow("account")));
                dbbk.setPwd(cursor.getString(cursor.getColumnIndexOrThrow("pwd")));
                dbbk.setMemo(cursor.getString(cursor.getColumnIndexOrThrow("memo")));
            } else {
                dbbk.set_id(-1);
            }
        } catch (Exception e) {
        } finally {
            closeCursor(cursor);
        }

        result = dbbk.decrypt();
        return result;
    }

    /**
     * The deleted-row count is ignored, so true means only that the Context was non-null.
     */
    public static boolean pwdBkDeleteEntity(int id, Context context) {
        if (context == null) return false;
        String where = "_id=?";
        ContentResolver resovler = context.getContentResolver();
        String[] selectionArgs = {String.valueOf(id)};
        resovler.delete(Safebox.Pwd_bk.CONTENT_URI,where,selectionArgs);
        return true;
    }

    /**
     * Builds one delete per id and applies them together; for example ids [3, 7] become two
     * deletes with selection _id=? and args "3" then "7". Returns false for an empty list, a null
     * Context, or when applyBatch throws.
     */
    public static boolean pwdBkDeleteEntities(ArrayList<Integer> ids, Context context) {
        if (ids.size() == 0 || context == null) return false;

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        for (Integer id : ids) {

            ContentProviderOperation operation = ContentProviderOperation
                    .newDelete(Safebox.Pwd_bk.CONTENT_URI)
                    .withSelection("_id=?",
                            new String[]{id.toString()}).build();

            operations.add(operation);
        }
        // Reports failure when the batch fails
        boolean result = true;
        try {
            // applyBatch takes a provider authority string rather than a Uri, so it is named here
            // apart from Safebox.Pwd_bk.CONTENT_URI.
            context.getContentResolver().applyBatch("com.melrolia.safebox.provider", operations);
        } catch (RemoteException e) {
            result = false;
        } catch (OperationApplicationException e) {
            result = false;
        } finally {
            operations.clear();
        }
        return result;

    }


    /**
     * Accepts a null cursor and suppresses any exception from close, so the finally blocks above
     * cannot throw from here.
     */
    private static void closeCursor(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
        }

    }
}
