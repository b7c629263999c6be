/*
 * Hosts three swipeable pages: contacts, call log and messages. The pages sit in a
 * SwipeableViewPager backed by SafeBoxTabAdapter, with tab buttons and one indicator image per
 * tab. A custom action bar holds a back control, a title and a spinner layout. Each page change,
 * by swipe or tab click, lands in onPageSelected, which updates the indicator and title and, for
 * call log and message pages, clears their notifications. Results from the three pick screens are
 * turned into an INSERT_ACTION intent. mIsMenuEnable is false while a swipe is being dragged and
 * true once the pager is idle.
 */
package com.melrolia.safebox.contacts;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.contacts.utils.MessageUtils;

public class SafeBoxMainActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * This field is public and is also returned by getmViewPager. It becomes null after onDestroy.
     */
    public SwipeableViewPager mViewPager;
    private SafeBoxTabAdapter mSafeBoxTabAdapter;

    private ActionBar mActionBar;
    private LinearLayout mBackView;
    private TextView mTitle;
    private TextView mSpinner;
    private LinearLayout mSpinnerLayout;
    private View mCustomView;
    private Button mFriendBtn, mCallLogBtn, mMessageBtn;
    private ImageView mFriendView, mCallLogView, mMessageView;
    /**
     * onPageSelected, onClick and updateSelectView all switch on these same three page indexes.
     */
    private static final int FRIEND_INDEX = 0;
    private static final int CALLLOG_INDEX = 1;
    private static final int MESSAGE_INDEX = 2;
    /**
     * Each request code marks which pick screen a result comes from. All three lead to an
     * INSERT_ACTION intent in onActivityResult.
     */
    public static final int REQUEST_SELECT_FROM_CONTACTS = 1010;
    public static final int REQUEST_SELECT_FROM_CALLLOG = 1011;
    public static final int REQUEST_SELECT_FROM_MMS = 1012;
    // whether the contact menu items are enabled
    private boolean mIsMenuEnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safebox_main);
        mFriendBtn = (Button) findViewById(R.id.contact_title);
        mCallLogBtn = (Button) findViewById(R.id.calllog_title);
        mMessageBtn = (Button) findViewById(R.id.message_title);

        mFriendView = (ImageView) findViewById(R.id.select_view1);
        mCallLogView = (ImageView) findViewById(R.id.select_view2);
        mMessageView = (ImageView) findViewById(R.id.select_view3);

        mFriendBtn.setOnClickListener(this);
        mCallLogBtn.setOnClickListener(this);
        mMessageBtn.setOnClickListener(this);

        // The indicator starts on the contacts tab, and configActionBar sets the matching title.
        // ViewPager reports onPageSelected only when the page changes, so index 0 gets no callback
        // and relies on these defaults.
        updateSelectView(FRIEND_INDEX);
        mViewPager = (SwipeableViewPager) findViewById(R.id.viewpager);
        mViewPager.setOnPageChangeListener(this);
        mSafeBoxTabAdapter = new SafeBoxTabAdapter(SafeBoxMainActivity.this,
                mViewPager);
        // configActionBar must run before setCurrentItem, because onPageSelected uses mTitle and
        // mSpinnerLayout, which it assigns.
        configActionBar();
        mIsMenuEnable = true;
        // set viewPager default Page Index
        if (getIntent() != null) {
            // A missing extra falls back to the contacts page; 1 opens the call log and 2 opens
            // messages.
            int selIndex = getIntent()
                    .getIntExtra(Constants.SAFEBOX_MAIN_INDEX,
                            FRIEND_INDEX);
            mViewPager.setCurrentItem(selIndex);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the pager adapter each time the activity returns to the foreground, for
        // example after the insert screen started from onActivityResult closes.
        mSafeBoxTabAdapter.notifyDataSetChanged();
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mViewPager != null) {
            // Removes the page views and drops the pager reference.
            mViewPager.removeAllViews();
            mViewPager = null;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging disables the menu and idle enables it again, while settling leaves it
        // unchanged. For a drag then release, the flag goes false at DRAGGING, stays false through
        // SETTLING, and returns to true at IDLE.
        switch (state) {
        case SwipeableViewPager.SCROLL_STATE_IDLE:
            mIsMenuEnable = true;
            break;

        case SwipeableViewPager.SCROLL_STATE_DRAGGING:
            mIsMenuEnable = false;
            break;

        case SwipeableViewPager.SCROLL_STATE_SETTLING:

            break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Only the call log page shows the spinner layout, with a blank title; the other two pages
        // hide it and show a fixed title.
        switch (position) {
        case FRIEND_INDEX:
            mSpinnerLayout.setVisibility(View.GONE);
            mTitle.setText(R.string.secretfriends);
            updateSelectView(FRIEND_INDEX);
            break;
        case CALLLOG_INDEX:
            mSpinnerLayout.setVisibility(View.VISIBLE);
            mTitle.setText("");
            updateSelectView(CALLLOG_INDEX);
            // save last view clear call notification
            MessageUtils.clearCallNotifi(getApplicationContext());
            break;
        case MESSAGE_INDEX:
            mSpinnerLayout.setVisibility(View.GONE);
            mTitle.setText(R.string.message);
            updateSelectView(MESSAGE_INDEX);
            // save last view clear message notification
            MessageUtils.clearMessageNotifi(getApplicationContext());
            break;
        }

    }

    public SwipeableViewPager getmViewPager() {
        return mViewPager;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A canceled pick, or one with no data, is ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Intent intent = null;
            switch (requestCode) {
            // A contact pick forwards its URI under CONTACT_URI. Call log and message picks
            // forward a number string under CONTACT_NUMBER.
            case REQUEST_SELECT_FROM_CONTACTS:
                intent = new Intent(Constants.INSERT_ACTION);
                intent.putExtra(Constants.CONTACT_URI, data.getData());
                startActivity2(intent);
                break;

            case REQUEST_SELECT_FROM_CALLLOG:
                intent = new Intent(Constants.INSERT_ACTION);
                String number = data.getStringExtra(Constants.CONTACT_NUMBER);
                intent.putExtra(Constants.CONTACT_NUMBER, number);
                startActivity2(intent);
                break;

            case REQUEST_SELECT_FROM_MMS:
                intent = new Intent(Constants.INSERT_ACTION);
                String cc_number = data.getStringExtra(Constants.CONTACT_NUMBER);
                intent.putExtra(Constants.CONTACT_NUMBER, cc_number);
                startActivity2(intent);
                break;

            }
        }
    }

    @Override
    public void onClick(View v) {
        // back_view is the back control in the custom action bar. Tab buttons change the page only
        // while the pager reports it is swipeable.
        int i = v.getId();
        switch (i) {
        case R.id.back_view:
            finish();
            break;
        case R.id.contact_title:
            if (mViewPager.isSwipeable()) {
                mViewPager.setCurrentItem(FRIEND_INDEX);
            }
            break;
        case R.id.calllog_title:
            if (mViewPager.isSwipeable()) {
                mViewPager.setCurrentItem(CALLLOG_INDEX);
            }
            break;
        case R.id.message_title:
            if (mViewPager.isSwipeable()) {
                mViewPager.setCurrentItem(MESSAGE_INDEX);
            }
            break;
        }
    }

    /**
     * Shows exactly one indicator image. The MESSAGE_INDEX case runs into default, which only
     * breaks.
     */
    private void updateSelectView(int index) {
        switch (index) {
        case FRIEND_INDEX:
            mFriendView.setVisibility(View.VISIBLE);
            mCallLogView.setVisibility(View.GONE);
            mMessageView.setVisibility(View.GONE);
            break;
        case CALLLOG_INDEX:
            mFriendView.setVisibility(View.GONE);
            mCallLogView.setVisibility(View.VISIBLE);
            mMessageView.setVisibility(View.GONE);
            break;
        case MESSAGE_INDEX:
            mFriendView.setVisibility(View.GONE);
            mCallLogView.setVisibility(View.GONE);
            mMessageView.setVisibility(View.VISIBLE);
        default:
            break;
        }
    }

    /**
     * Replaces the standard home icon and title with the custom view. The spinner layout is hidden
     * and the title is set for the contacts page, which is the starting state.
     */
    private void configActionBar() {
        mActionBar = getActionBar();
        LayoutInflater mInflater = getLayoutInflater();
        mCustomView = mInflater.inflate(R.layout.calllog_action_bar_btn, null);
        mActionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT));

        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mBackView = (LinearLayout) mCustomView.findViewById(R.id.back_view);
        mTitle = (TextView) mCustomView.findViewById(R.id.title);
        mSpinner = (TextView) mCustomView.findViewById(R.id.calllog_text);
        mSpinnerLayout = (LinearLayout) mCustomView
                .findViewById(R.id.spinner_layout);
        mSpinnerLayout.setVisibility(View.GONE);
        mTitle.setText(R.string.secretfriends);
        mBackView.setOnClickListener(this);
    }

    /**
     * Reports false while a page swipe is being dragged.
     */
    public boolean getIsMenuEnable() {
        return mIsMenuEnable;
    }

}
