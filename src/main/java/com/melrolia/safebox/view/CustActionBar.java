/*
 * Wraps the host Activity's ActionBar and replaces its content with one of several inflated custom
 * layouts. Taps on that layout's buttons are routed to a single OnActionBarNotifyListener.
 * setActionBarMode rebuilds the custom view only when the mode changes and keeps references to the
 * child views it finds, which the other setters update after null checks. A caller-defined user
 * mode travels alongside, and a change in either value is reported through onActionBarModeChange.
 * The select button opens a drop-down menu that updateSelectionMenu builds afresh on each tap.
 */
package com.melrolia.safebox.view;

import android.app.ActionBar;
import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.utils.Utils;

public class CustActionBar {

    private static final String TAG = "CustActionBar";

    /**
     * Modes are matched singly by equality in setActionBarMode, so 4 is one more mode rather than
     * a flag to combine with the others. Any other value is ignored there.
     */
    public static final int ACTION_CUST_NORMAL = 0;
    public static final int ACTION_CUST_EDITOR = 1;
    public static final int ACTION_CUST_MAINPAGE = 2;
    public static final int ACTION_CUST_MASK = 4;

    /**
     * These values are handed to onActionBarClick and also accepted by setActionImageResource and
     * setActionVisibility; those two have no case for BACK.
     */
    public static final int ACTION_CUST_ITEM_ID_BACK = 1;
    public static final int ACTION_CUST_ITEM_ID_SELECT = 2;
    public static final int ACTION_CUST_ITEM_ID_ACTION1 = 3;
    public static final int ACTION_CUST_ITEM_ID_ACTION2 = 4;
    public static final int ACTION_CUST_ITEM_ID_ACTION3 = 5;

    private Activity mHost;
    private ActionBar mActionBar;
    private View mCustActionbarView;
    /** cust actionbar view */
    private ImageView mActionBack;
    private TextView mActionTitle;
    private Button mActionSelect;
    private RelativeLayout mActionAction1Layout;
    private ImageView mActionAction1;
    private ImageView mActionAction2;
    private ImageView mActionAction3;
    private DropMenu.DropDownMenu mSelectionMenu;

    /**
     * Starting at -1 makes the constructor's first switch to ACTION_CUST_NORMAL differ from the
     * stored mode, so the layout is inflated.
     */
    private int mActionBarMode = -1;
    /**
     * Opaque to this class: it is only stored, compared and passed back through
     * onActionBarModeChange.
     */
    private int mActionBarModeUser = -1;

    /**
     * Chooses the title of the select-all menu item; setSelectionText stores the inverse of its
     * argument here.
     */
    private boolean mIsSelectedAll = true;
    private int mSelectedNumber = 0;
    private OnActionBarNotifyListener mOnActionBarNotifyListener;

    /**
     * Shared by the buttons of every layout and told apart by view id. The select button opens the
     * menu instead of notifying the listener.
     */
    private View.OnClickListener mActionOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.back:
                if (mOnActionBarNotifyListener != null) {
                    mOnActionBarNotifyListener
                            .onActionBarClick(ACTION_CUST_ITEM_ID_BACK);
                }
                break;
            case R.id.select:
                // The button's parent serves as root because updateSelectionMenu looks R.id.select
                // up again inside it. This works only while the button sits directly in the custom
                // view.
                View actionbarCustView = (View) v.getParent();

                updateSelectionMenu(actionbarCustView);
                if (mSelectionMenu != null) {
                    mSelectionMenu.show();
                }
                break;
            case R.id.action1:
                if (mOnActionBarNotifyListener != null) {
                    mOnActionBarNotifyListener
                            .onActionBarClick(ACTION_CUST_ITEM_ID_ACTION1);
                }
                break;
            case R.id.action2:
                if (mOnActionBarNotifyListener != null) {
                    mOnActionBarNotifyListener
                            .onActionBarClick(ACTION_CUST_ITEM_ID_ACTION2);
                }
                break;
            case R.id.action3:
                if (mOnActionBarNotifyListener != null) {
                    mOnActionBarNotifyListener
                            .onActionBarClick(ACTION_CUST_ITEM_ID_ACTION3);
                }
                break;
            }
        }
    };

    /**
     * Without an action bar nothing is set up, and the mode setters do nothing. No listener can be
     * registered yet, so this first mode change is never reported.
     */
    public CustActionBar(Activity activity) {
        mHost = activity;
        mActionBar = mHost.getActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            setActionBarMode(CustActionBar.ACTION_CUST_NORMAL);
        }

    }

    /**
     * Keeps the current mode, so only the user mode may change; that notifies the listener without
     * rebuilding the view.
     */
    public void setActionBarUserMode(int userMode) {
        setActionBarMode(mActionBarMode, userMode);
    }

    public void setActionBarMode(int mode) {
        setActionBarMode(mode, mActionBarModeUser);
    }

    /**
     * The view is rebuilt only when mode differs from the stored one. Each case reassigns only the
     * fields its layout has, so fields from an earlier layout keep their old references, and the
     * checks after the switch attach the click listener to whatever they hold. An unknown mode
     * returns before anything is stored or reported.
     */
    @SuppressWarnings("deprecation")
    public void setActionBarMode(int mode, int mode_user) {
        if (mActionBar != null) {
            if (mode != mActionBarMode) {
                switch (mode) {
                case ACTION_CUST_NORMAL:
                    mCustActionbarView = mHost.getLayoutInflater().inflate(
                            R.layout.activity_actionbar_home, null);
                    // The background drawable is set only before Lollipop; on later versions it is
                    // left unchanged.
                    if(!Utils.hasLollipop())
                        mActionBar.setBackgroundDrawable(mHost.getResources().getDrawable(
                                R.drawable.actionbar_safebox));

                    mActionBack = (ImageView) mCustActionbarView.findViewById(R.id.back);
                    mActionTitle = (TextView) mCustActionbarView.findViewById(R.id.title);
                    mActionTitle.setVisibility(View.VISIBLE);
                    mActionBar.setCustomView(mCustActionbarView);
                    break;
                case ACTION_CUST_EDITOR:
                    mCustActionbarView = mHost.getLayoutInflater().inflate(
                            R.layout.activity_actionbar, null);
                    if(!Utils.hasLollipop())
                        mActionBar.setBackgroundDrawable(mHost.getResources().getDrawable(
                                R.drawable.actionbar_safebox));
                    mActionBack = (ImageView) mCustActionbarView.findViewById(R.id.back);
                    mActionTitle = (TextView) mCustActionbarView.findViewById(R.id.title);
                    mActionSelect = (Button) mCustActionbarView.findViewById(R.id.select);
                    mActionAction1Layout = (RelativeLayout) mCustActionbarView
                            .findViewById(R.id.action_layout);
                    mActionAction1 = (ImageView) mCustActionbarView.findViewById(R.id.action1);
                    mActionAction2 = (ImageView) mCustActionbarView.findViewById(R.id.action2);
                    mActionAction3 = (ImageView) mCustActionbarView.findViewById(R.id.action3);
                    // The editor layout hides its title; setTitle still updates the hidden view.
                    mActionTitle.setVisibility(View.GONE);
                    mActionBar.setCustomView(mCustActionbarView);
                    break;
                case ACTION_CUST_MAINPAGE:
                    if(!Utils.hasLollipop())
                        mActionBar.setBackgroundDrawable(mHost.getResources().getDrawable(
                                R.drawable.actionbar_safebox));
                    // This mode inflates nothing and replaces the custom display option with the
                    // home one. That is why the custom option is restored below only for the other
                    // modes.
                    mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);

                    mActionBar.setDisplayShowTitleEnabled(true);
                    mActionBar.setHomeButtonEnabled(false);
                    break;
                case ACTION_CUST_MASK:
                    mCustActionbarView = mHost.getLayoutInflater().inflate(
                            R.layout.activity_actionbar_home, null);
                    if(!Utils.hasLollipop())
                        mActionBar.setBackgroundDrawable(mHost.getResources().getDrawable(
                                R.drawable.actionbar_safebox_03));
                    mActionBack = (ImageView) mCustActionbarView.findViewById(R.id.back);
                    mActionTitle = (TextView) mCustActionbarView.findViewById(R.id.title);
                    mActionBar.setCustomView(mCustActionbarView);
                    break;
                default:
                    return;
                }
                if (mode != ACTION_CUST_MAINPAGE) {
                    mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                }
                if (mActionBack != null) {
                    mActionBack.setOnClickListener(mActionOnClickListener);
                }
                if (mActionSelect != null) {
                    mActionSelect.setOnClickListener(mActionOnClickListener);
                }
                if (mActionAction1 != null) {
                    mActionAction1.setOnClickListener(mActionOnClickListener);
                }
                if (mActionAction2 != null) {
                    mActionAction2.setOnClickListener(mActionOnClickListener);
                }
                if (mActionAction3 != null) {
                    mActionAction3.setOnClickListener(mActionOnClickListener);
                }

            }
            // Fields are updated before the callback, so getActionBarMode already returns the new
            // mode inside onActionBarModeChange.
            if (mActionBarMode != mode || mActionBarModeUser != mode_user) {
                mActionBarMode = mode;
                mActionBarModeUser = mode_user;
                if (mOnActionBarNotifyListener != null) {
                    mOnActionBarNotifyListener.onActionBarModeChange(mode, mode_user);
                }
            }
        }

    }

    public int getActionBarMode() {
        return mActionBarMode;
    }

    /**
     * @param action one of ACTION_CUST_ITEM_ID_* definition
     * @param resid to be set
     */
    public void setActionImageResource(int action, int resid) {
        // The select button takes the resource as its background, while the three action icons
        // take it as their image.
        switch (action) {
        case ACTION_CUST_ITEM_ID_SELECT:
            if (mActionSelect != null) {
                mActionSelect.setBackgroundResource(resid);
            }
            break;
        case ACTION_CUST_ITEM_ID_ACTION1:
            if (mActionAction1 != null) {
                mActionAction1.setImageResource(resid);
            }
            break;
        case ACTION_CUST_ITEM_ID_ACTION2:
            if (mActionAction2 != null) {
                mActionAction2.setImageResource(resid);
            }
            break;
        case ACTION_CUST_ITEM_ID_ACTION3:
            if (mActionAction3 != null) {
                mActionAction3.setImageResource(resid);
            }
            break;
        default:
            break;
        }
    }

    /**
     * @param action one of ACTION_CUST_ITEM_ID_* definition
     * @param visible to be changed
     */
    public void setActionVisibility(int action, boolean visible) {
        switch (action) {
        case ACTION_CUST_ITEM_ID_SELECT:
            if (mActionSelect != null) {
                if (visible) {
                    mActionSelect.setVisibility(View.VISIBLE);
                } else {
                    mActionSelect.setVisibility(View.GONE);
                }
            }
            break;
        case ACTION_CUST_ITEM_ID_ACTION1:
            // ACTION1 toggles the RelativeLayout around its icon rather than the icon itself. GONE
            // also frees the space, so neighbouring views shift.
            if (mActionAction1Layout != null) {
                if (visible) {
                    mActionAction1Layout.setVisibility(View.VISIBLE);
                } else {
                    mActionAction1Layout.setVisibility(View.GONE);
                }
            }
            break;
        case ACTION_CUST_ITEM_ID_ACTION2:
            if (mActionAction2 != null) {
                if (visible) {
                    mActionAction2.setVisibility(View.VISIBLE);
                } else {
                    mActionAction2.setVisibility(View.GONE);
                }
            }
            break;
        case ACTION_CUST_ITEM_ID_ACTION3:
            if (mActionAction2 != null) {
                int action2Visibility = mActionAction2.getVisibility();
            }
            if (mActionAction3 != null) {
                if (visible) {
                    mActionAction3.setVisibility(View.VISIBLE);
                } else {
                    mActionAction3.setVisibility(View.GONE);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Negative counts are clamped to 0 in both the stored value and the label, so -3 shows the
     * same text as 0.
     */
    public void setActionNum(int acturalNum) {
        mSelectedNumber = acturalNum;
        if (acturalNum <= 0) {
            mSelectedNumber = 0;
        }
        if (mActionSelect != null) {
            mActionSelect.setText(mHost.getString(R.string.actionbar_select_n, mSelectedNumber));
        }
    }

    /**
     * Only the select and unselect string ids are recognised; any other id leaves the state
     * unchanged.
     */
    public void setSelectionText(int selection) {
        switch (selection) {
        case R.string.actionbar_select:
            setSelectionText(true);
            break;

        case R.string.actionbar_unselect:
            setSelectionText(false);
            break;
        }
    }

    /**
     * Stores the inverse: true leaves mIsSelectedAll false, so the next menu shows
     * actionbar_select. Through the int overload, the string passed in becomes the menu item's
     * title.
     */
    public void setSelectionText(boolean isAllSelected) {
        if (isAllSelected) {
            mIsSelectedAll = false;
        } else {
            mIsSelectedAll = true;
        }
    }

    public void setSelectionVisible(boolean visible) {
        if (mActionSelect != null) {
            if (visible) {
                mActionSelect.setVisibility(View.VISIBLE);
            } else {
                mActionSelect.setVisibility(View.GONE);
            }
        }
    }

    public void setTitle(CharSequence title) {
        if (mActionTitle != null) {
            mActionTitle.setText(title);
        }
    }

    public void setTitle(int resId) {
        if (mActionTitle != null) {
            mActionTitle.setText(resId);
        }
    }

    /**
     * These three call the bar directly with no null check, so they need an activity that has an
     * action bar.
     */
    public boolean isShowing() {
        return mActionBar.isShowing();
    }

    public void hide() {
        mActionBar.hide();
    }

    public void show() {
        mActionBar.show();
    }

    public ActionBar getSysActionBar() {
        return mActionBar;
    }

    /**
     * Builds a new DropMenu on every call, anchored to the select button inside view and filled
     * from R.menu.selection, which must contain action_select_all. Any tapped item reports
     * ACTION_CUST_ITEM_ID_SELECT, and returning false leaves the click unconsumed.
     */
    public void updateSelectionMenu(View view) {
        DropMenu dropMenu = new DropMenu(mHost);
        mSelectionMenu = dropMenu.addDropDownMenu((Button) view.findViewById(R.id.select),
                R.menu.selection);
        Button btn = (Button) view.findViewById(R.id.select);
        btn.setOnClickListener(mActionOnClickListener);

        MenuItem item = mSelectionMenu.findItem(R.id.action_select_all);
        if (mIsSelectedAll) {
            item.setTitle(R.string.actionbar_unselect);
        } else {
            item.setTitle(R.string.actionbar_select);
        }

        dropMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (mOnActionBarNotifyListener != null) {
                    mOnActionBarNotifyListener.onActionBarClick(ACTION_CUST_ITEM_ID_SELECT);
                }
                return false;
            }
        });
    }

    public interface OnActionBarNotifyListener {
        public void onActionBarClick(int index);

        public void onActionBarModeChange(int mode, int mode_user);
    }

    /**
     * Only one listener is held, so this replaces any earlier one.
     */
    public void setOnActionBarNotifyListener(OnActionBarNotifyListener listenter) {
        mOnActionBarNotifyListener = listenter;
    }

    public interface FragmentActionbar {

        public void initCustActionBar(CustActionBar bar);

        public CustActionBar getCustActionBar();
    }

}
