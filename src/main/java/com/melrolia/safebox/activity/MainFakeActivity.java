package com.melrolia.safebox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.util.SmartToast;

/**
 * The decoy main screen that the disguise password opens: it shows the main screen's tiles but
 * holds nothing, and a tap on a tile only shows fake_main_toast. Extra "external" is true when an
 * entry point (AppLoader, BrowserStartActivity, APIActivity) opened it; otherwise a re-locked
 * screen of the safe box did, and Back closes that screen's task too so it can't be reached.
 */
public class MainFakeActivity extends BaseActivity {

    private boolean mExternal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mExternal = getIntent().getBooleanExtra("external", false);
        getCustActionBar().setTitle(R.string.app_name);
        setContentView(R.layout.activity_main);
    }

    public void onTileClick(View view) {
        SmartToast.makeText(this, R.string.fake_main_toast, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onUnlockPass() {
        // the real password at a re-lock of the decoy opens the real main screen
        finish();
        startActivity2(new Intent(this, MainActivity.class));
    }

    @Override
    public void onBackPressed() {
        if (mExternal) {
            finish();
        } else {
            finishAffinity();
        }
    }
}
