/*
 * Shows the private call log as a list, either for every contact or for the single contact whose
 * id comes from the host intent's "contact_id" extra, and filters it by a call type picked from an
 * action-bar popup. A CursorLoader with id 1 queries the call log view. onLoadFinished swaps the
 * cursor into the adapter and tells the MenuMode callback whether any rows exist. Tapping a row
 * places a call, a long press opens a per-row action dialog, and edit mode deletes the selected
 * rows on a background task. setmMenuMode must be called before the first load finishes, because
 * onLoadFinished uses the callback without a null check.
 */
package com.melrolia.safebox.contacts.calllog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.contacts.EditListFragment;
import com.melrolia.safebox.contacts.SafeBoxMainActivity;
import com.melrolia.safebox.contacts.async.RequestHandler;
import com.melrolia.safebox.contacts.message.MessageDetailActivity;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.contacts.utils.ContactsUtil;
import com.melrolia.safebox.contacts.utils.MessageUtils;

import java.util.HashSet;

public class CallLogEditListFragment extends EditListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener, View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Host activity cast to BaseActivity in onAttach; later used for its content resolver and its
	 * startActivity2 launcher.
	 */
	private BaseActivity mActivity;
	private CallLogAdapter mCallLogAdapter;

	/**
	 * Null means the list covers all contacts; it also decides which long-press dialog opens and
	 * whether edit mode touches the main view pager.
	 */
	private String mContactId;
	/**
	 * Call type filter as a string: "0" means no filter, and "1" to "3" are passed as the type
	 * selection argument.
	 */
	private String mType;

	private TextView mSpinner;
	private LinearLayout mSpinnerLayout;
	private ListPopupWindow mListPopupWindow;
	private Button mTabButton;
	private Activity mMainActivity;
	private MenuMode mMenuMode;

	/**
	 * Created in onCreate, passed to the restore confirmation in chooseDialog, and finished in
	 * onDestroy.
	 */
	private RequestHandler mRequestHandler;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (BaseActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The contact id comes from the activity intent, not from the fragment arguments, so every
		// fragment in that activity shares it.
		if (getActivity().getIntent() != null) {
			mContactId = getActivity().getIntent().getStringExtra("contact_id");
		} else {
			mContactId = null;
		}
		// With no arguments, or no "calllog_type" key, the list starts unfiltered.
		if (getArguments() == null) {
			mType = "0";
		} else {
			mType = getArguments().getString("calllog_type", "0");
		}

		 mRequestHandler = new RequestHandler(getActivity(),
		 "com.melrolia.safebox.contacts.deleteOrRestore");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must be set before getSpinner, which builds its popup adapter from mMainActivity.
		mMainActivity = getActivity();
		getSpinner();

		setEmptyText(getString(R.string.no_call_logs));
		// Keeps the list hidden until onLoadFinished has a cursor to show.
		setListShown(false);
		setEditModeTitle(R.string.select_call_logs);
		// Loader id 1 is the same id that onItemClick restarts and onDestroy destroys.
		getLoaderManager().initLoader(1, null, this);
		getListView().setOnItemLongClickListener(this);
		getListView().setDivider(null);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onListItemClick(ListView list, View view, int position,
			long id, boolean isChecked) {
		// handle list item click
		if (!isChecked) {
			startCall((CallLogData) mCallLogAdapter.getItem(position));
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Picks one of four queries from two facts: whether a contact id is set and whether the
		// type filter is on. Every query returns rows newest first.
		if (mContactId != null) {
			// With types "0" to "3", endsWith("0") is true only for "0". For example, mType "2"
			// and contact "15" give "type = ?  and contact_id = ? " with arguments {"2", "15"}.
			return mType.endsWith("0") ? new CursorLoader(getActivity(),
					SafeBoxContacts.CallLog.VIEW_URI, CallLogData.PROJECTION,
					"contact_id = ? ", new String[] { mContactId },
					"date desc") : new CursorLoader(getActivity(),
					SafeBoxContacts.CallLog.VIEW_URI, CallLogData.PROJECTION,
					"type = ?  and contact_id = ? ", new String[] { mType,
							mContactId }, "date desc");
		} else {
			return mType.endsWith("0") ? new CursorLoader(getActivity(),
					SafeBoxContacts.CallLog.VIEW_URI, CallLogData.PROJECTION,
					null, null, "date desc") : new CursorLoader(getActivity(),
					SafeBoxContacts.CallLog.VIEW_URI, CallLogData.PROJECTION,
					"type = ? ", new String[] { mType }, "date desc");
		}

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Rebuilds the options menu so it matches the newly loaded data.
		getActivity().invalidateOptionsMenu();
		clearCallNoti();
		// An empty or null cursor closes the menu; otherwise the menu opens. moveToFirst also
		// positions the cursor at row 0 before it is handed to the adapter.
		if (cursor != null && cursor.moveToFirst()) {
			getmMenuMode().openMenu();
		} else {
			getmMenuMode().closeMenu();
		}
		mCallLogAdapter.swapCursor(cursor);

		// Animates the list in only while the fragment is resumed; during start-up it appears
		// without animation.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	private void clearCallNoti() {
		// Call notifications are cleared only when the host is SafeBoxMainActivity and its pager
		// shows page 1.
		if (getActivity() instanceof SafeBoxMainActivity
				&& ((SafeBoxMainActivity) getActivity()).mViewPager
						.getCurrentItem() == 1) {
			MessageUtils.clearCallNotifi(getActivity());
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the adapter's cursor so the loader can release it.
		mCallLogAdapter.swapCursor(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getLoaderManager().destroyLoader(1);
		 mRequestHandler.finish();
	}

	@Override
	public EditModeListener newEditModeListener() {
		return new EditModeListener() {
			@Override
			public void enableEditMode() {
				// With no contact id the host is cast to SafeBoxMainActivity. Swiping between
				// pages is turned off while edit mode is on and turned back on when it ends.
				if (mContactId == null) {
					((SafeBoxMainActivity) getActivity()).getmViewPager()
							.setSwipeable(false);
				}
			}

			@Override
			public void disableEditMode() {
				if (mContactId == null) {
					((SafeBoxMainActivity) getActivity()).getmViewPager()
							.setSwipeable(true);
				}
			}
		};
	}

	@Override
	public BaseAdapter newEditListAdapter() {
		// Wraps CallLogAdapter so each row built by the base adapter also passes through
		// updateBackground for its position.
		mCallLogAdapter = new CallLogAdapter(getActivity()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				updateBackground(v, position);
				return v;
			}
		};
		return mCallLogAdapter;
	}

	@Override
	public boolean onEditItemClicked(final ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete:
			// With nothing selected, the delete item is disabled instead of showing the
			// confirmation.
			if (sSelectedIds.size() > 0) {
				Dialog setDialog = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.delete_call_log_title))
						.setMessage(getString(R.string.delete_call_log_notice))
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Log.v("EditListFragment", "Call log -> ModeCallback: delete");
										new AsyncTask<Void, Void, Void>() {
											ProgressDialog progressDialog;
											HashSet<Long> selectedIds;

											@Override
											protected void onPreExecute() {
												progressDialog = new ProgressDialog(
														getActivity());
												progressDialog
														.setMessage(getString(R.string.waiting));
												progressDialog
														.setCancelable(false);
												progressDialog.show();
												// Copies the shared sSelectedIds on the UI thread
												// before mode.finish(), so the background loop
												// iterates its own snapshot.
												selectedIds = new HashSet<Long>(
														sSelectedIds);
												mode.finish();
											}

											@Override
											protected Void doInBackground(
													Void... params) {
												// Deletes one row per selected id, each matched by
												// "_id"; the progress dialog stays up until every
												// delete has run.
												for (long id : selectedIds) {
													mActivity
															.getContentResolver()
															.delete(SafeBoxContacts.CallLog.CONTENT_URI,
															"_id = ?",
															new String[] { Long.toString(id) });
												}
												return null;
											}

											@Override
											protected void onPostExecute(
													Void result) {
												progressDialog.dismiss();
											}

										}.execute();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Cancel and back-dismiss both leave edit mode without
										// deleting anything.
										changeMode(false);
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								changeMode(false);
							}
						}).create();
				setDialog.show();
			} else {
				item.setEnabled(false);
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View v, int position,
			long arg3) {
		// A single contact's list gets the three-action calllog_items2 dialog; the full list gets
		// calllog_items, which adds actions to open or restore the contact.
		if (mContactId != null) {
			chooseContactCallLogDialog(
					ContactsUtil.getDisplayName(getActivity(),
							((CallLogData) mCallLogAdapter.getItem(position)).contactId),
					(CallLogData) mCallLogAdapter.getItem(position));
		} else {
			chooseDialog(
					ContactsUtil.getDisplayName(getActivity(),
							((CallLogData) mCallLogAdapter.getItem(position)).contactId),
					(CallLogData) mCallLogAdapter.getItem(position));
		}
		return true;
	}

	private void chooseDialog(String name, final CallLogData mCallLogData) {
		AlertDialog dialog;
		dialog = new AlertDialog.Builder(getActivity())
				.setTitle(name)
				.setItems(R.array.calllog_items,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Indexes follow the item order in the R.array.calllog_items
								// resource.
								switch (which) {
								case 0:
									startCall(mCallLogData);
									break;
								case 1:
									startMessage(mCallLogData);
									break;
								case 2:
									delCallLog(mCallLogData);
									break;
								case 3:
									startPrivateContact(mCallLogData);
									break;
								case 4:
								    Bundle bundle = new Bundle();
								    // Long.parseLong throws if contactId is null or not numeric.
								    bundle.putLong("contact_id", Long.parseLong(mCallLogData.contactId));
                                    ContactsUtil.restorePrivateContactsConfirm(getActivity(), mRequestHandler, bundle, false);
									break;
								default:
									break;
								}

							}
						}).create();
		dialog.show();
	}

	private void chooseContactCallLogDialog(String name, final CallLogData mCallLogData) {
		AlertDialog dialog;
		dialog = new AlertDialog.Builder(getActivity())
				.setTitle(name)
				.setItems(R.array.calllog_items2,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									startCall(mCallLogData);
									break;
								case 1:
									startMessage(mCallLogData);
									break;
								case 2:
									delCallLog(mCallLogData);
									break;
								default:
									break;
								}

							}
						}).create();
		dialog.show();
	}

	private void startCall(CallLogData mCallLogData) {
		// ACTION_CALL dials the logged number directly instead of only opening the dialer.
		Intent intentCall = new Intent(Intent.ACTION_CALL,
				Uri.parse("tel:" + mCallLogData.callNumber));
		mActivity.startActivity(intentCall);
	}

	private void startPrivateContact(CallLogData mCallLogData) {
		Intent intentContact = new Intent();
		// Opens the private contact details through an action string, with the id passed as a long
		// extra.
		intentContact.setAction("com.melrolia.safebox.contacts.details");
		intentContact.putExtra("contact_id",
				Long.parseLong(mCallLogData.contactId));
		mActivity.startActivity2(intentContact);
	}

	private void startMessage(CallLogData mCallLogData) {
		// A null or empty number opens the message screen without an "address" extra.
		if (mCallLogData.callNumber == null || mCallLogData.callNumber.isEmpty()) {
			Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
			mActivity.startActivity2(intent);
		} else {
			Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("address", mCallLogData.callNumber);
			intent.putExtras(bundle);
			mActivity.startActivity2(intent);
		}
	}

	/**
	 * Deletes a single row by its id after confirmation. No progress dialog is shown, and the list
	 * refresh is left to the loader.
	 */
	private void delCallLog(final CallLogData mCallLogData) {
		Dialog setDialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.delete_call_log_title))
				.setMessage(getString(R.string.delete_call_log_notice))
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new AsyncTask<Void, Void, Void>() {
									@Override
									protected void onPreExecute() {
									};

									@Override
									protected Void doInBackground(
											Void... params) {
										mActivity
												.getContentResolver()
												.delete(SafeBoxContacts.CallLog.CONTENT_URI,
														"_id = ?",
														new String[] { String
																.valueOf(mCallLogData.id) });
										return null;
									}

									@Override
									protected void onPostExecute(Void result) {
									};

								}.execute();
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.create();
		setDialog.show();
	}

	public void getSpinner() {
		// Builds the popup only once; later calls reuse the existing views. The action bar must
		// already have a custom view that contains calllog_text and spinner_layout.
		if (mSpinner == null) {
			mSpinner = (TextView) getActivity().getActionBar().getCustomView()
					.findViewById(R.id.calllog_text);
			mSpinnerLayout = (LinearLayout) getActivity().getActionBar()
					.getCustomView().findViewById(R.id.spinner_layout);
			ArrayAdapter<CharSequence> mSpinnerAdapter = ArrayAdapter
					.createFromResource(mMainActivity,
							R.array.calllog_tabs,
							R.layout.private_contact_spinner);
			mListPopupWindow = new ListPopupWindow(getActivity());

			mSpinnerLayout.setOnClickListener(this);
			mListPopupWindow.setAnchorView(mSpinnerLayout);
			mListPopupWindow.setContentWidth(getResources()
					.getDimensionPixelSize(R.dimen.list_popup_window_width));
			mListPopupWindow.setAdapter(mSpinnerAdapter);
			mListPopupWindow.setOnItemClickListener(this);
			// A modal popup takes outside touches, so tapping outside only dismisses it.
			mListPopupWindow.setModal(true);
			mListPopupWindow
					.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
		}
	}

	/**
	 * Callback told in onLoadFinished whether the loaded list has rows.
	 */
	public MenuMode getmMenuMode() {
		return mMenuMode;
	}

	public void setmMenuMode(MenuMode mv) {
		mMenuMode = mv;
	}

	/**
	 * Lets the host open or close its menu depending on whether the call log is empty.
	 */
	public interface MenuMode {
		public void openMenu();

		public void closeMenu();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position,
			long arg3) {
		mListPopupWindow.dismiss();
		// Popup positions 0 to 3 set mType to "0" to "3" and restart loader 1, so onCreateLoader
		// builds a new query. For example, position 3 sets type "3" with the misscall label. Other
		// positions change nothing.
		switch (position) {
		case 0:
			mSpinner.setText(R.string.all_callLog);
			mType = "0";
			getLoaderManager().restartLoader(1, null, this);
			break;
		case 1:
			mSpinner.setText(R.string.incall);
			mType = "1";
			getLoaderManager().restartLoader(1, null, this);
			break;
		case 2:
			mSpinner.setText(R.string.outcall);
			mType = "2";
			getLoaderManager().restartLoader(1, null, this);
			break;
		case 3:
			mSpinner.setText(R.string.misscall);
			mType = "3";
			getLoaderManager().restartLoader(1, null, this);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Only the spinner layout opens the type popup.
		case R.id.spinner_layout:
			mListPopupWindow.show();
		}
	}
}
