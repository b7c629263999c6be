package com.melrolia.safebox.contacts.calllog;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.Constants;
import com.melrolia.safebox.contacts.utils.ContactsImageLoader;
import com.melrolia.safebox.contacts.utils.ImageLoader;

/**
 * Picks a call of the phone's call log, newest first; its number goes back as contact_number.
 */
public class CallLogPinkFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private CallLogPinkAdapter mAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.no_call_logs));
		mAdapter = new CallLogPinkAdapter(getActivity(),
				new ContactsImageLoader(this, ImageLoader.getListPreferredItemHeight(getActivity())));
		setListAdapter(mAdapter);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = (Cursor) mAdapter.getItem(position);
		String number = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
		getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(Constants.CONTACT_NUMBER, number));
		getActivity().finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls._ID,
				CallLog.Calls.TYPE, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE }, null, null,
				CallLog.Calls.DEFAULT_SORT_ORDER);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}
}
