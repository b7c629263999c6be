package com.melrolia.safebox.contacts.message;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.Constants;
import com.melrolia.safebox.contacts.utils.ContactsImageLoader;
import com.melrolia.safebox.contacts.utils.ImageLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Picks a conversation of the phone's SMS store: one row per thread (its newest message, with the
 * thread's message count). The chosen address goes back as contact_number.
 */
public class SMessageFragment extends ListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.no_message));
		String[] columns = Constants.SmsQuery.PROJECT;
		MatrixCursor threads = new MatrixCursor(columns);
		Map<String, String> counts = new HashMap<String, String>();
		Cursor c = getActivity().getContentResolver().query(Constants.SMS_URI, Constants.SmsQuery.PROJECT, null, null,
				"date DESC");
		if (c != null) {
			while (c.moveToNext()) {
				String threadId = c.getString(Constants.SmsQuery.THREAD_ID);
				String count = counts.get(threadId);
				counts.put(threadId, String.valueOf(count == null ? 1 : Integer.parseInt(count) + 1));
				if (count == null) {
					Object[] row = new Object[columns.length];
					for (int i = 0; i < row.length; i++) {
						row[i] = c.getString(i);
					}
					threads.addRow(row);
				}
			}
			c.close();
		}
		SMessageListAdapter adapter = new SMessageListAdapter(getActivity(), threads);
		adapter.setImageLoader(new ContactsImageLoader(this, ImageLoader.getListPreferredItemHeight(getActivity())));
		adapter.setMap(counts);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		MessageData data = (MessageData) getListAdapter().getItem(position);
		getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(Constants.CONTACT_NUMBER, data.address));
		getActivity().finish();
	}
}
