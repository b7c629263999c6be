package com.melrolia.safebox.activity;

import android.os.Bundle;

import com.melrolia.safebox.R;
import com.melrolia.safebox.fragment.PwdBkAlertDialogFragment;
import com.melrolia.safebox.fragment.PwdBkDetailFragment;
import com.melrolia.safebox.fragment.PwdBkTypeListFragment;
import com.melrolia.safebox.view.CustActionBar;

/**
 * Hosts PwdBkDetailFragment; the intent extras (mode, _id, type, back_finish, load_db) are its
 * arguments.
 */
public class PwdBkDetailActivity extends BaseActivity {

    private PwdBkDetailFragment mDetailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mDetailFragment = (PwdBkDetailFragment) getFragmentManager().findFragmentById(android.R.id.content);
        }
        if (mDetailFragment == null) {
            mDetailFragment = new PwdBkDetailFragment();
            mDetailFragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().replace(android.R.id.content, mDetailFragment).commit();
        }
    }

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        if (actionbar != null) {
            actionbar.setTitle(R.string.passwordbook);
        }
    }

    @Override
    public void onBackPressed() {
        if (!mDetailFragment.onUserBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityNotify(int what, Object object) {
        switch (what) {
        case PwdBkTypeListFragment.CODE_ACTIVITY_NOTIFY_DIALOG_OK:
            mDetailFragment.setAccountType((Integer) object);
            break;
        case PwdBkAlertDialogFragment.CODE_ACTIVITY_NOTIFY_ON_CLICK:
            if ((Integer) object == PwdBkAlertDialogFragment.TYPE_OVERWRITE) {
                mDetailFragment.savePassword();
            } else {
                finish();
            }
            break;
        }
        super.onActivityNotify(what, object);
    }
}
