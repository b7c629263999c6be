/*
 * Loads photos stored in the app's private SafeBoxContacts provider as bitmaps for the ImageLoader
 * base class. processBitmap accepts a contact id or a phone number, and a number is first resolved
 * to a contact id. The id's photo row holds the image bytes in data1, which are decoded at the
 * loader's image size. When the loader is built from a Fragment, loading stops once that fragment
 * is detached.
 */
package com.melrolia.safebox.contacts.utils;

import android.app.Activity;
import android.app.Fragment;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import com.melrolia.safebox.contacts.provider.SafeBoxContacts;

public class PrivateContactsImageLoader extends ImageLoader {
    private static final String TAG = "PrivateContactsImageLoader";

    private Activity mActivity;
    private Fragment mFragment;

    public PrivateContactsImageLoader(Activity activity, int imageSize) {
        super(activity.getResources(), imageSize);
        mActivity = activity;
    }

    /**
     * Rejects a detached fragment because its activity supplies the content resolver.
     */
    public PrivateContactsImageLoader(Fragment fragment, int imageSize) {
        super(fragment.getResources(), imageSize);
        if (!fragment.isAdded() || fragment.getActivity() == null) {
            throw new IllegalStateException(
                    "The fragment for ContactsImageLoader is not attached to activity!");
        }

        this.mFragment = fragment;
        mActivity = fragment.getActivity();
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        Bitmap bmp = null;

        if (data != null) {
            // Any other key type, such as a Uri, yields null.
            if (data instanceof Long) {
                bmp = loadContactPhotoFromContactId((Long) data);
            } else if (data instanceof String) {
                Long contactId = fetchContactIdFromPhoneNumber((String) data);
                bmp = loadContactPhotoFromContactId(contactId);
            }
        }

        return bmp;
    }

    /**
     * Returns the contact_id of the first private phone row whose data1 PHONE_NUMBERS_EQUAL treats
     * as equal to the given number, so formatting differences in the stored number still match.
     * When none match, it logs and returns null.
     */
    private Long fetchContactIdFromPhoneNumber(String data) {
        Long contactId = null;

        Cursor c = mActivity.getContentResolver().query(
                SafeBoxContacts.Data.CONTENT_URI,
                new String[] { "contact_id" },
                "mimetype = ? and PHONE_NUMBERS_EQUAL(data1, ?, 1) ",
                new String[] { "vnd.melrolia.cursor.item/phone", data },
                null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getLong(c.getColumnIndex("contact_id"));
                }
            } finally {
                c.close();
            }
        }
        Log.d(TAG, "Contact photo thumbnail not found for number "
                + data);

        return contactId;
    }

    private Bitmap loadContactPhotoFromContactId(Long contactId) {
        Bitmap bmp = null;
        // A null id from a failed number lookup ends here with a null bitmap.
        if (contactId != null
                && (mFragment == null || (mFragment.isAdded() && mFragment.getActivity() != null))) {
            Cursor c = mActivity.getContentResolver().query(
                    SafeBoxContacts.Data.CONTENT_URI,
                    new String[] { "data1" },
                    "mimetype = ? and contact_id = ?",
                    new String[] { "vnd.melrolia.cursor.item/photo", contactId.toString() },
                    null);

            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        byte[] photoBytes = c.getBlob(c.getColumnIndex("data1"));
                        // Returning inside the try still runs the finally block that closes the
                        // cursor.
                        return decodeSampledBitmapFromBytes(photoBytes, getImageSize());
                    }
                } finally {
                    c.close();
                }
            }
            Log.d(TAG, "Contact photo thumbnail not found for contact " + contactId);
        }
        return bmp;
    }

}
