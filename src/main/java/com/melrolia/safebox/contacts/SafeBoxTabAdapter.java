package com.melrolia.safebox.contacts;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.melrolia.safebox.contacts.calllog.CalllogMainFragment;
import com.melrolia.safebox.contacts.list.ContactsListFragment;
import com.melrolia.safebox.contacts.message.MessageFragment;

/**
 * The three pages of the private contacts screen: contacts, call log, messages. Each page is a
 * fragment kept in the pager (found again by its tag after a restart); only the shown page's
 * menu is visible.
 */
public class SafeBoxTabAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;
    private final SwipeableViewPager mViewPager;
    private FragmentTransaction mTransaction;
    private Fragment mPrimary;

    public SafeBoxTabAdapter(Activity activity, SwipeableViewPager viewPager) {
        mFragmentManager = activity.getFragmentManager();
        mViewPager = viewPager;
        mViewPager.setAdapter(this);
    }

    @Override
    public int getCount() {
        return 3;
    }

    private Fragment newPage(int position) {
        switch (position) {
            case 0:
                return new ContactsListFragment();
            case 1:
                return new CalllogMainFragment();
            default:
                return new MessageFragment();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mTransaction == null) {
            mTransaction = mFragmentManager.beginTransaction();
        }
        String tag = "safebox:page:" + position;
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            mTransaction.attach(fragment);
        } else {
            fragment = newPage(position);
            mTransaction.add(container.getId(), fragment, tag);
        }
        if (fragment != mPrimary) {
            fragment.setMenuVisibility(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mTransaction == null) {
            mTransaction = mFragmentManager.beginTransaction();
        }
        mTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mPrimary) {
            if (mPrimary != null) {
                mPrimary.setMenuVisibility(false);
            }
            fragment.setMenuVisibility(true);
            mPrimary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
