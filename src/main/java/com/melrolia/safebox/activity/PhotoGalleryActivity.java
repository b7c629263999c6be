package com.melrolia.safebox.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.fragment.PhotoGalleryFragment;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.SmartToast;

/**
 * Full-screen viewer of one album's hidden photos (extras album_id and position), hosting
 * PhotoGalleryFragment. The screen sizes are kept here for the gallery views and decoders.
 */
public class PhotoGalleryActivity extends BaseActivity {
    public static int screenWidth;
    public static int screenHeight;
    /** Bounds of a decoded photo: 720x1280, turned with the screen. */
    public static int screenWidth720p;
    public static int screenHeight720p;

    private PhotoGalleryFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initScreenSize();
        super.onCreate(savedInstanceState);
        mFragment = (PhotoGalleryFragment) getFragmentManager().findFragmentById(android.R.id.content);
        if (mFragment == null) {
            mFragment = new PhotoGalleryFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("album_id", getIntent().getLongExtra("album_id", 1));
            mFragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment)
                    .commitAllowingStateLoss();
        }
    }

    private void initScreenSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        boolean landscape = screenWidth > screenHeight;
        screenWidth720p = landscape ? 1280 : 720;
        screenHeight720p = landscape ? 720 : 1280;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        initScreenSize();
        super.onConfigurationChanged(newConfig);
    }

    /** 101: the shown photo was restored or deleted; 102: it failed. */
    @Override
    public void onActivityNotify(int code, Object obj) {
        switch (code) {
        case Constants.MSG_DIALOG_OK:
            mFragment.dialogOK();
            break;
        case Constants.MSG_DIALOG_FAIL:
            SmartToast.makeText_2(this, getString(R.string.restore_fail, (Integer) obj), Toast.LENGTH_SHORT).show();
            break;
        }
        super.onActivityNotify(code, obj);
    }
}
