package com.melrolia.safebox.contacts.list;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.Constants;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;

import java.util.ArrayList;

/**
 * Picks private phone numbers for a caller. Single pick returns contact_name and contact_number
 * on the first tap; multi pick ("is_multi_pick") returns the checked numbers as contact_numbers
 * when done is chosen.
 */
public class SecretPhoneMultiPickFragment extends ListFragment {
	private boolean mMultiPick;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mMultiPick = getArguments() != null && getArguments().getBoolean("is_multi_pick");
		setHasOptionsMenu(mMultiPick);
		setEmptyText(getString(R.string.no_private_contacts));
		Cursor c = getActivity().getContentResolver().query(SafeBoxContacts.Data.CONTENT_URI,
				new String[] { "_id", "display_name", "data1" }, "mimetype = ?",
				new String[] { SafeBoxContacts.Mimetype.PHONE_TYPE }, "display_name");
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
				mMultiPick ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_2, c,
				new String[] { "display_name", "data1" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		if (mMultiPick) {
			// The multiple-choice row has one line only: the number goes beside the name.
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					((TextView) view).setText(cursor.getString(1) + "  " + cursor.getString(2));
					return true;
				}
			});
		}
		setListAdapter(adapter);
		getListView().setChoiceMode(mMultiPick ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
	}

	@Override
	public void onDestroyView() {
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
		if (adapter != null) {
			adapter.changeCursor(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (!mMultiPick) {
			Cursor c = (Cursor) getListAdapter().getItem(position);
			finish(new Intent().putExtra(Constants.CONTACT_NAME, c.getString(1)).putExtra(Constants.CONTACT_NUMBER,
					c.getString(2)));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contact_editor_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.done) {
			return super.onOptionsItemSelected(item);
		}
		ArrayList<String> numbers = new ArrayList<String>();
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				numbers.add(((Cursor) getListAdapter().getItem(checked.keyAt(i))).getString(2));
			}
		}
		finish(new Intent().putExtra(Constants.CONTACT_NUMBERS, numbers.toArray(new String[numbers.size()])));
		return true;
	}

	private void finish(Intent result) {
		getActivity().setResult(Activity.RESULT_OK, result);
		getActivity().finish();
	}
}
