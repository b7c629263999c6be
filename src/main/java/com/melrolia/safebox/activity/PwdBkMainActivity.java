package com.melrolia.safebox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.melrolia.safebox.R;
import com.melrolia.safebox.fragment.PwdBkAccountListFragment;
import com.melrolia.safebox.fragment.PwdBkAlertDialogFragment;
import com.melrolia.safebox.fragment.PwdBkTypeListFragment;
import com.melrolia.safebox.view.CustActionBar;

import java.util.ArrayList;

/**
 * Password book list. The options menu adds an entry (type dialog, then the detail screen in "new"
 * mode) or switches the list to select mode, where the action bar selects all and deletes.
 */
public class PwdBkMainActivity extends BaseActivity {

    private PwdBkAccountListFragment mListFragment;
    private boolean mListEmpty = true;
    private boolean mTypeDialogShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListFragment = new PwdBkAccountListFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, mListFragment).commit();
    }

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        if (actionbar != null) {
            actionbar.setOnActionBarNotifyListener(mOnActionBarNotifyListener);
            actionbar.setTitle(R.string.passwordbook);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Select mode has no options menu.
        if (getCustActionBar().getActionBarMode() != CustActionBar.ACTION_CUST_NORMAL) {
            return false;
        }
        getMenuInflater().inflate(R.menu.pwdbk_list_menu, menu);
        menu.findItem(R.id.edit).setVisible(!mListEmpty);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.add:
            if (!mTypeDialogShown) {
                PwdBkTypeListFragment.newInstance().show(getFragmentManager(), "dialog");
            }
            return true;
        case R.id.edit:
            mListFragment.setListMode("edit");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!mListFragment.onUserBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityNotify(int what, Object object) {
        switch (what) {
        case PwdBkAccountListFragment.CODE_ACTIVITY_NOTIFY_ACCOUNT_LIST_SHOW:
            mListEmpty = false;
            invalidateOptionsMenu();
            break;
        case PwdBkAccountListFragment.CODE_ACTIVITY_NOTIFY_ACCOUNT_LIST_EMPTY:
            mListEmpty = true;
            mListFragment.setListMode("view");
            invalidateOptionsMenu();
            break;
        case PwdBkAccountListFragment.CODE_ACTIVITY_NOTIFY_ACCOUNT_LIST_NUM:
            getCustActionBar().setActionNum((Integer) object);
            break;
        case PwdBkAccountListFragment.CODE_ACTIVITY_NOTIFY_ACCOUNT_LIST_SELECT:
            getCustActionBar().setSelectionText("select".equals(object)
                    ? R.string.actionbar_select : R.string.actionbar_unselect);
            break;
        case PwdBkTypeListFragment.CODE_ACTIVITY_NOTIFY_DIALOG_CREATE:
            mTypeDialogShown = true;
            break;
        case PwdBkTypeListFragment.CODE_ACTIVITY_NOTIFY_DIALOG_CANCEL:
            mTypeDialogShown = false;
            break;
        case PwdBkTypeListFragment.CODE_ACTIVITY_NOTIFY_DIALOG_OK:
            Intent intent = new Intent(this, PwdBkDetailActivity.class);
            intent.putExtra("mode", "new");
            intent.putExtra("type", (Integer) object);
            startActivity2(intent);
            break;
        case PwdBkAlertDialogFragment.CODE_ACTIVITY_NOTIFY_ON_CLICK:
            // The rows are gone; the loader reloads the list.
            mListFragment.setListMode("view");
            break;
        }
        super.onActivityNotify(what, object);
    }

    private CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {

        @Override
        public void onActionBarModeChange(int mode, int mode_user) {
            CustActionBar actionbar = getCustActionBar();
            if (mode == CustActionBar.ACTION_CUST_EDITOR) {
                actionbar.setActionImageResource(CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, R.drawable.menu_delete);
                actionbar.setActionVisibility(CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, true);
            } else {
                actionbar.setTitle(R.string.passwordbook);
            }
            if (mListFragment != null) {
                mListFragment.initCustActionBar(actionbar);
            }
            invalidateOptionsMenu();
        }

        @Override
        public void onActionBarClick(int id) {
            switch (id) {
            case CustActionBar.ACTION_CUST_ITEM_ID_BACK:
                onBackPressed();
                break;
            case CustActionBar.ACTION_CUST_ITEM_ID_SELECT:
                mListFragment.swapSelectAll();
                break;
            case CustActionBar.ACTION_CUST_ITEM_ID_ACTION1:
                ArrayList<Integer> ids = new ArrayList<Integer>(mListFragment.getCheckedItems());
                if (ids.size() > 0) {
                    PwdBkAlertDialogFragment.newInstance(PwdBkAlertDialogFragment.TYPE_DELETE, ids)
                            .show(getFragmentManager(), "dialog");
                }
                break;
            }
        }
    };
}
