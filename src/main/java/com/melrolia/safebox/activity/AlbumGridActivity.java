package com.melrolia.safebox.activity;

import android.os.Bundle;
import android.view.Menu;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.fragment.ImageEnFragment;
import com.melrolia.safebox.util.Constants;

public class AlbumGridActivity extends BaseActivity {
    private ImageEnFragment mAlbumFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAlbumFragment = new ImageEnFragment();
        mAlbumFragment.setContext(this.getApplicationContext());
        int type_fragment = getIntent().getIntExtra("type_fragment", 4);
        Bundle bundle = new Bundle();
        bundle.putInt("type_fragment", type_fragment);
        mAlbumFragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(android.R.id.content, mAlbumFragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
    	if (mAlbumFragment != null)
    		mAlbumFragment.onBackPressed();
    }

    @Override
    public void onActivityNotify(int command, Object o) {
        switch (command) {
        case Constants.MSG_DIALOG_OK:

            if (mAlbumFragment != null)
                mAlbumFragment.doNext((Integer) o);

            break;
        case Constants.MSG_DIALOG_FAIL:
            if (mAlbumFragment != null)
                mAlbumFragment.showFailDialog((Integer) o);
            break;
        }
        super.onActivityNotify(command, o);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalysisUtil.onPause(this, "photo_view");
        AnalysisUtil.onPause(this, AppInfoConst.PAGE_PHOTO_VIEW);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalysisUtil.onResume(this, "photo_view");
        AnalysisUtil.onResume(this, AppInfoConst.PAGE_PHOTO_VIEW);
    }
    @Override
    public void onStart() {
		super.onStart();
		AnalysisUtil.onStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AnalysisUtil.onStop(this);
	}
}
