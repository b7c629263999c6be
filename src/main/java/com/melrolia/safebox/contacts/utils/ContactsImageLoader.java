/*
 * Loads photos from the system contacts provider as bitmaps for the ImageLoader base class, which
 * calls processBitmap with a key. The key may be a contact id, a phone number or a photo Uri. Ids
 * and numbers are first turned into a photo Uri, and loadContactPhotoFromPhotoUri opens and
 * decodes that Uri at the loader's image size. When the loader is built from a Fragment, loading
 * stops once that fragment is detached.
 */
package com.melrolia.safebox.contacts.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ContactsImageLoader extends ImageLoader {

    private static final String TAG = "ContactsImageLoader";

    /**
     * Its content resolver serves every query; mFragment stays null when the loader is built from
     * an Activity.
     */
    private Activity mActivity;
    private Fragment mFragment;

    public ContactsImageLoader(Activity activity, int imageSize) {
        super(activity.getResources(), imageSize);
        mActivity = activity;
    }

    public ContactsImageLoader(Fragment fragment, int imageSize) {
        super(fragment.getResources(), imageSize);
        // The fragment must be attached at construction because its activity supplies the content
        // resolver.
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
            // A Long id 42 becomes Contacts.CONTENT_URI/42/photo, the contact's photo directory; a
            // String goes through PhoneLookup; any other key type yields null.
            if (data instanceof Long) {
                Uri photoUri = Uri.withAppendedPath(Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_URI, data.toString()),
                        ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                bmp = loadContactPhotoFromPhotoUri(photoUri);
            } else if (data instanceof String) {
                Uri photoUri = fetchPhotoUriFromPhoneNumber((String) data);
                bmp = loadContactPhotoFromPhotoUri(photoUri);
            } else if (data instanceof Uri) {
                bmp = loadContactPhotoFromPhotoUri((Uri) data);
            }
        }

        return bmp;
    }

    /**
     * Returns the thumbnail Uri of the first contact matching the number, or null when nothing
     * matches or that contact has no thumbnail. Uri.encode escapes characters such as '+' and '#'
     * so the number stays one path segment.
     */
    public Uri fetchPhotoUriFromPhoneNumber(String data) {
        Uri photoUri = null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(data));
        Cursor c = mActivity.getContentResolver().query(
                uri,
                new String[] { ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI },
                null,
                null,
                null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    String uriStr = c.getString(c
                            .getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                    photoUri = uriStr == null ? null : Uri.parse(uriStr);
                }
            } finally {
                c.close();
            }
        }

        return photoUri;
    }

    private Bitmap loadContactPhotoFromPhotoUri(Uri photoUri) {
        Bitmap bmp = null;
        // The attach check is repeated here because a fragment can detach between creating the
        // loader and a later load.
        if (photoUri != null
                && (mFragment == null || (mFragment.isAdded() && mFragment.getActivity() != null))) {

            AssetFileDescriptor afd = null;
            try {
                afd = mActivity.getContentResolver().openAssetFileDescriptor(
                        photoUri, "r");
                FileDescriptor fileDescriptor = afd.getFileDescriptor();
                if (null != fileDescriptor) {
                    // The image size is used as both the target width and height.
                    bmp = ImageLoader.decodeSampledBitmapFromDescriptor(
                            fileDescriptor, getImageSize(), getImageSize());
                }
            } catch (FileNotFoundException e) {
                // A missing photo is normal for contacts without one, so it is only logged and the
                // method returns null.
                Log.d(TAG, "Contact photo thumbnail not found for contact "
                        + photoUri + ": " + e.toString());
            } finally {
                if (afd != null) {
                    try {
                        // Close failures are ignored; a bitmap that was already decoded is still
                        // returned.
                        afd.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return bmp;
    }
}
