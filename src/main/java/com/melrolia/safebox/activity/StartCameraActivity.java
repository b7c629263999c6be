package com.melrolia.safebox.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.fragment.TaskDialog;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.SmartToast;

import java.io.File;

/**
 * Takes a photo (capture_mode 0) or records a video (1) through the phone's camera, then hides the
 * capture into the album album_id through TaskDialog's one-image path, and leaves.
 */
public class StartCameraActivity extends BaseActivity {
    private static final int REQUEST_CAPTURE = 2001;
    private int mMode;
    private long mAlbumID;
    private String mPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMode = getIntent().getIntExtra(Constants.CAPTURE_MODE, Constants.IMAGE_CAPTURE);
        mAlbumID = getIntent().getLongExtra("album_id", 1);
        if (savedInstanceState != null) {
            mPath = savedInstanceState.getString("path");
            return;
        }
        boolean photo = mMode == Constants.IMAGE_CAPTURE;
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        dir.mkdirs();
        mPath = new File(dir, (photo ? "IMG_" : "VID_") + System.currentTimeMillis() + (photo ? ".jpg" : ".mp4")).getPath();
        Intent intent = new Intent(photo ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPath)));
        try {
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (Exception e) {
            SmartToast.makeText(this, R.string.toast_load_error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("path", mPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        if (resultCode != RESULT_OK || !new File(mPath).isFile()) {
            finish();
            return;
        }
        new TaskDialog(getFragmentManager(), null, null, TaskDialog.ENCODE_DIALOG, mMode, mPath, mAlbumID)
                .show(getFragmentManager(), "ENCODE");
    }

    /** The hide is over: 101 done, 102 failed, 100 cancelled. */
    @Override
    public void onActivityNotify(int code, Object obj) {
        if (code == Constants.MSG_DIALOG_FAIL) {
            SmartToast.makeText_2(this, getString(R.string.encode_fail, (Integer) obj), Toast.LENGTH_SHORT).show();
        }
        super.onActivityNotify(code, obj);
        finish();
    }
}
