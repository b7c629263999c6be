/*
 * Shows the browser layout under the custom action bar, titled with the browser string, whose back
 * item calls onBackPressed. The layout is set before super.onCreate, during which BaseActivity
 * builds the action bar and calls initCustActionBar.
 */
package com.melrolia.safebox.activity;

import android.os.Bundle;

import com.melrolia.safebox.R;
import com.melrolia.safebox.view.CustActionBar;

public class BrowserActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_browser);
        
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        if (actionbar != null) {
            actionbar.setOnActionBarNotifyListener(mOnActionBarNotifyListener);
            actionbar.setActionBarMode(CustActionBar.ACTION_CUST_NORMAL);
            actionbar.setTitle(R.string.start_items_browser);
            super.initCustActionBar(actionbar);
        }
    }

    private CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {

        @Override
        public void onActionBarModeChange(int mode, int fragmentKey) {

        }

        @Override
        public void onActionBarClick(int menuKey) {
            // Only the back item is handled; other menu keys are ignored.
            switch (menuKey) {
            case CustActionBar.ACTION_CUST_ITEM_ID_BACK:
                onBackPressed();
                break;
            }
        }

    };
}
