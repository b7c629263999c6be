/*
 * Hosts a FileEnFragment that fills the content area, passes it the type_fragment extra (default
 * 0), and forwards back presses and dialog outcomes to it. For an OK code the payload must be an
 * Integer, which goes to doNext. For a fail code it must be a TaskFileDialog.FileDialogResult,
 * which goes to showFailDialog. The lifecycle methods report the file page to AnalysisUtil.
 */
package com.melrolia.safebox.activity;

import android.os.Bundle;
import android.view.Menu;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.fragment.FileEnFragment;
import com.melrolia.safebox.fragment.TaskFileDialog;
import com.melrolia.safebox.util.Constants;

public class FileEnActivity extends BaseActivity {

    private FileEnFragment mCommonFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCommonFragment = new FileEnFragment();
        // The fragment gets the application context, not this activity.
        mCommonFragment.setContext(getApplicationContext());
        int type = getIntent().getIntExtra("type_fragment", 0);
        Bundle bundle = new Bundle();
        bundle.putInt("type_fragment", type);
        mCommonFragment.setArguments(bundle);
        // Replacing android.R.id.content fills the whole window. commitAllowingStateLoss still
        // commits after state has been saved, but that transaction can then be lost on restore.
        getFragmentManager().beginTransaction().replace(android.R.id.content, mCommonFragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back is handled only by the fragment. super.onBackPressed is never called, so this
        // activity does not close by itself on back.
        if (mCommonFragment != null) {
            mCommonFragment.onBackPressed();
        }
    }

    /**
     * Activity nofify for fragment result.
     */
    @Override
    public void onActivityNotify(int notifyCode, Object payload) {
        switch (notifyCode) {
        case Constants.MSG_DIALOG_OK:
            if (mCommonFragment != null) {
                    // Casting assumes an Integer payload; any other type throws
                    // ClassCastException.
                    mCommonFragment.doNext((Integer)payload);
            }
            break;

        case Constants.MSG_DIALOG_FAIL:
            if (mCommonFragment != null) {
                mCommonFragment.showFailDialog((TaskFileDialog.FileDialogResult)payload);
            }
            break;
        }
        // The base class is notified of every code, whether or not it was handled above.
        super.onActivityNotify(notifyCode, payload);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The file page is reported under a literal name and under the AppInfoConst constant.
        AnalysisUtil.onPause(FileEnActivity.this, "file_view");
        AnalysisUtil.onPause(FileEnActivity.this, AppInfoConst.PAGE_FILE_VIEW);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalysisUtil.onResume(FileEnActivity.this, "file_view");
        AnalysisUtil.onResume(FileEnActivity.this, AppInfoConst.PAGE_FILE_VIEW);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalysisUtil.onStart(FileEnActivity.this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalysisUtil.onStop(FileEnActivity.this);
    }
}
