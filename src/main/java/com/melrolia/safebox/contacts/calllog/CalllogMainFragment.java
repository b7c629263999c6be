package com.melrolia.safebox.contacts.calllog;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.melrolia.safebox.R;

/**
 * The private call log page (main screen page 1, and CallLogDetailActivity for one contact):
 * CallLogEditListFragment with its menu, whose edit item is offered only while the list has rows.
 */
public class CalllogMainFragment extends CallLogEditListFragment implements CallLogEditListFragment.MenuMode {
	private boolean mMenuOpen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setmMenuMode(this);
		setHasOptionsMenu(true);
	}

	@Override
	public void openMenu() {
		mMenuOpen = true;
	}

	@Override
	public void closeMenu() {
		mMenuOpen = false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.calllog_option, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.edit_calllog);
		if (item != null) {
			item.setEnabled(mMenuOpen);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.edit_calllog) {
			changeMode(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
