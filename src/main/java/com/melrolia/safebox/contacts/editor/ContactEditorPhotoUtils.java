package com.melrolia.safebox.contacts.editor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files and intents of the contact photo: the camera writes a file on shared storage, the crop
 * (or a cropping gallery) writes a square copy into the app's external cache.
 */
public class ContactEditorPhotoUtils {
    private static final int PHOTO_SIZE = 256;

    public static String generateTempPhotoFileName() {
        return "ContactPhoto-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".jpg";
    }

    public static String pathForNewCameraPhotoEx(String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        return new File(dir, fileName).getAbsolutePath();
    }

    public static String pathForCroppedPhoto(Context context, String fileName) {
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(dir, "cropped-" + fileName).getAbsolutePath();
    }

    /** Asks for a square crop of PHOTO_SIZE pixels written to croppedPhotoUri. */
    public static void addGalleryIntentExtras(Intent intent, Uri croppedPhotoUri) {
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", PHOTO_SIZE);
        intent.putExtra("outputY", PHOTO_SIZE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, croppedPhotoUri);
    }

    public static Intent getCropImageIntent(String photoPath, String croppedPhotoPath) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(new File(photoPath)), "image/*");
        addGalleryIntentExtras(intent, Uri.fromFile(new File(croppedPhotoPath)));
        return intent;
    }

    /** The photo as PNG bytes; null when there is no photo (nothing was cropped). */
    public static byte[] compressBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
