/*
 * Shows one SMS conversation in a list and lets the user send, delete and re-address messages in
 * it. The address comes from the fragment arguments or saved state, and loader 0 then queries the
 * message view. It matches by group_id when the address holds several comma-joined numbers, and by
 * phone-number match otherwise. onLoadFinished feeds the cursor to the adapter and sets canEdit,
 * which onPrepareOptionsMenu reads to choose which menu items show. AsyncTasks handle deletion,
 * contact-name lookup and the creation of a new group id. Other methods rely on state set earlier:
 * initView uses the action-bar view and title built in onCreate.
 */
package com.melrolia.safebox.contacts.message;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.EditListFragment;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.contacts.utils.ImageLoader;
import com.melrolia.safebox.contacts.utils.MessageUtils;
import com.melrolia.safebox.contacts.utils.PrivateContactsImageLoader;

import java.util.HashSet;
import java.util.Iterator;

public class MessageDetailFragment extends EditListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	/**
	 * The only request code that onActivityResult handles; other results are ignored.
	 */
	private static final int REQUEST_SELECT_FROM_CONTACTS = 3;
	private ListView listView;
	private MessageDetailAdapter messageDetailAdapter;
	public String address;
	private View mCustomView;
	private TextView mTextAddress;
	/**
	 * True while the loader returns rows. It starts true and is flipped in onLoadFinished, with
	 * invalidateMenu called only when the value actually changes.
	 */
	private boolean canEdit = true;
	private Button mFootPubcomment;
	private EditText mFootEditer;
	private ImageLoader mImageLoader = null;
	/**
	 * Identifies a multi-recipient thread. AddMultiAddressTask sets it, onCreateLoader uses it as
	 * the selection argument for comma-joined addresses, and it is kept in saved state.
	 */
	private String group_id = null;
	private ProgressDialog dialog = null;
	private boolean newMessage = false;
	private TextView title = null;
	/**
	 * Forwards taps to onListItemClick, passing the fragment's own listView rather than the parent
	 * the adapter view reports.
	 */
	private final AdapterView.OnItemClickListener listener = new android.widget.AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			onListItemClick(listView, view, position, id);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		ActionBar actionBar = getActivity().getActionBar();
		// Everything in this block runs only when the activity has an action bar. initView later
		// reads mCustomView and title from here, so it depends on this block having run.
		if (actionBar != null) {
			// 用来实现Actionbar的自定义
			mCustomView = getActivity().getLayoutInflater().inflate(
					R.layout.message_detail_custom_action_bar, null);
			actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.WRAP_CONTENT,
					ActionBar.LayoutParams.MATCH_PARENT));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			LinearLayout backView = (LinearLayout) mCustomView
					.findViewById(R.id.back_view);
			backView.setOnClickListener(this);
			title = (TextView) mCustomView.findViewById(R.id.title);
			title.setText(R.string.message);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_detail, container, false);
		listView = (ListView) view.findViewById(R.id.message_list_listview);
		listView.setOnItemClickListener(listener);
		mImageLoader = new PrivateContactsImageLoader(this,
				ImageLoader.getListPreferredItemHeight(getActivity()));
		mImageLoader.setLoadingImage(R.drawable.ic_safebox_chum_people);
		mImageLoader.addImageCache(getActivity().getFragmentManager(), 0.1f);
		// Image loading is paused while the list flings and resumed for any other scroll state, so
		// decoding does not compete with fast scrolling.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					mImageLoader.setPauseWork(true);
				} else {
					mImageLoader.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		listView.setPadding(getResources().getDimensionPixelSize(
				R.dimen.contact_details_margin_left), 0, getResources()
				.getDimensionPixelSize(R.dimen.contact_details_margin_right),
				0);
		listView.setSelector(R.drawable.private_contact_listview_item_selector);
		listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		// The arguments are read before initView, so the address text and the "new message" title
		// reflect them. Saved state may override them later in onActivityCreated.
		Bundle bundle = getArguments();
		if (bundle != null) {
			address = bundle.getString("address");
			newMessage = bundle.getBoolean("newMessage", false);
		}
		initView(view);
		return view;
	}

	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem callItem = menu.findItem(R.id.call_phone);
		MenuItem editItem = menu.findItem(R.id.edit_message);
		MenuItem addItem = menu.findItem(R.id.add_phone);
		// With an address, the add item is hidden, call is hidden for a new message, and edit
		// follows canEdit. Without an address, only the add item shows.
		if (address != null) {
			if (newMessage) {
				callItem.setVisible(false);
			}
			addItem.setVisible(false);
			if (canEdit) {
				editItem.setVisible(true);
			} else {
				editItem.setVisible(false);
			}
		} else {
			callItem.setVisible(false);
			editItem.setVisible(false);
			addItem.setVisible(true);
		}
	}

	@Override
	public boolean onEditItemClicked(final ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete: {
			// With nothing selected, the delete item is disabled instead of a confirmation dialog
			// being shown.
			if (sSelectedIds.size() > 0) {
				AlertDialog deleteDia = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.delete_message)
						.setMessage(R.string.delete_all_message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										deleteSelectedMessage(mode);
									}
								}).setNegativeButton(android.R.string.cancel, null).create();
				// 对话框关闭时退出选择模式
				deleteDia.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						changeMode(false);
					}
				});
				deleteDia.show();

			} else {
				item.setEnabled(false);
			}

		}
			break;
		}
		return true;
	}

	public void deleteSelectedMessage(final ActionMode mode) {
		new AsyncTask<Void, Void, Void>() {

			ProgressDialog progressDialog;
			HashSet<Long> selectedIds;

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.waiting));
				progressDialog.setCancelable(false);
				progressDialog.show();
				// The ids are copied before mode.finish(), so the background loop works on the
				// selection as it stood when the user confirmed.
				selectedIds = new HashSet<Long>(sSelectedIds);
				mode.finish();
			}

			@Override
			protected Void doInBackground(Void... params) {
				if (getActivity() != null) {
					ContentResolver reslover = getActivity()
							.getContentResolver();
					Cursor cursor = null;
					try {
						Iterator<Long> iterator = selectedIds.iterator();
						// Each id is deleted with a separate call. Because the catch sits outside
						// the loop, an exception skips every id that remains.
						while (iterator.hasNext()) {
							long id = iterator.next();
							Log.i("EditListFragment", "selectedIds---id:" + id);
							reslover.delete(SafeBoxContacts.PSms.SMS_URI,
									"_id =? ", new String[] { String.valueOf(id) });
						}

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				progressDialog.dismiss();
			}
		}.execute();
	}

	public void initView(View view) {
		mTextAddress = (TextView) mCustomView.findViewById(R.id.textView1);
		if (address != null) {
			mTextAddress.setText(address);
		} else {
			mTextAddress.setText("");
		}
		// The new-message title replaces the default title set in onCreate.
		if (newMessage) {
			title.setText(R.string.new_message);
		}
		mFootPubcomment = (Button) view
				.findViewById(R.id.message_detail_foot_pubcomment);
		mFootPubcomment.setOnClickListener(messagePubClickListener);
		mFootEditer = (EditText) view
				.findViewById(R.id.message_detail_foot_editer);
		/* Default not soft keyboard Pop-ups */
		mFootEditer.setInputType(InputType.TYPE_NULL);
		// The field starts with no input type so the keyboard does not pop up. The first touch
		// switches it to text, forwards the event and moves the caret to the end; returning true
		// consumes the touch.
		mFootEditer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mFootEditer.setInputType(InputType.TYPE_CLASS_TEXT);
				mFootEditer.onTouchEvent(event);
				mFootEditer.setSelection(mFootEditer.getText().length());
				return true;
			}
		});
		// With no SIM the send button is made unclickable, so messagePubClickListener is not
		// reached by taps.
		if (MessageUtils.isSimAbsent(getActivity())) {
			mFootPubcomment.setClickable(false);
		}
	}

	private View.OnClickListener messagePubClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String _content = mFootEditer.getText().toString();
			// Checks run in order: a missing number is reported before empty content, and sending
			// happens only when both are present.
			if (TextUtils.isEmpty(address)) {
				Toast.makeText(MessageDetailFragment.this.getActivity(),
						R.string.input_message_number, Toast.LENGTH_LONG)
						.show();
			} else if (TextUtils.isEmpty(_content)) {
				Toast.makeText(MessageDetailFragment.this.getActivity(),
						R.string.input_message_content, Toast.LENGTH_LONG)
						.show();
			} else {
				MessageUtils.sendMessage(_content, MessageDetailFragment.this
						.getActivity().getApplicationContext(), address);
				// The input is cleared only after a send attempt, so text that fails validation
				// stays for correction.
				mFootEditer.clearFocus();
				mFootEditer.setText("");
			}
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Long-press is handled by the superclass listener, which starts multi-select editing.
		getListView().setOnItemLongClickListener(
				new EditListFragment.EditItemLongClickListener());
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Relies on messageDetailAdapter already having been built by newEditListAdapter.
		messageDetailAdapter.setImageLoader(mImageLoader);
		listView.setAdapter(messageDetailAdapter);
		// Saved values replace those read from the arguments in onCreateView, so a recreated
		// fragment reopens the same thread.
		if (savedInstanceState != null) {
			address = savedInstanceState.getString("address");
			newMessage = savedInstanceState.getBoolean("newMessage", false);
			group_id = savedInstanceState.getString("group_id");
		}
		// With no address yet, no query runs; a later contact pick or AddMultiAddressTask starts
		// the loader instead.
		if (address != null) {
			getLoaderManager().initLoader(0, null, this);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("address", address);
		outState.putBoolean("newMessage", newMessage);
		outState.putString("group_id", group_id);
	}

	public BaseAdapter newEditListAdapter() {
		// The adapter is created once, and only while attached. Each row it returns passes through
		// updateBackground so that selection highlighting follows its position.
		if (messageDetailAdapter == null && this.getActivity() != null) {
			messageDetailAdapter = new MessageDetailAdapter(getActivity(), null) {

				public View getView(int position, View convertView,
						ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					updateBackground(v, position);
					return v;
				}
			};
		}
		return messageDetailAdapter;
	}

	public ListView getListView() {
		return listView;
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// An address such as "x,y" counts as a group and selects rows by group_id. A single number
		// matches rows whose address PHONE_NUMBERS_EQUAL treats as the same number. Both sort
		// oldest first.
		return address != null && address.contains(",") ? new CursorLoader(getActivity(),
				SafeBoxContacts.PSms.VIEW_URI, MessageData.DETAIL_PROJECTION,
				"group_id = ? ", new String[] { group_id }, "date ASC ")
				: new CursorLoader(getActivity(),
						SafeBoxContacts.PSms.VIEW_URI,
						MessageData.DETAIL_PROJECTION,
						"PHONE_NUMBERS_EQUAL(address, ?)",
						new String[] { address }, "date ASC ");
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A non-empty result clears the message notification and shows the contact's display_name
		// from the first row. For group threads (group_id set) the header keeps its joined-names
		// text.
		if (cursor != null && cursor.moveToFirst()) {
			MessageUtils.clearMessageNotifi(this.getActivity());
			String contactsName = cursor.getString(cursor
					.getColumnIndex("display_name"));
			if (group_id == null && contactsName != null
					&& !"".equals(contactsName)) {
				mTextAddress.setText(contactsName);
			}
			messageDetailAdapter.swapCursor(cursor);
			// The adapter is set again after swapping the cursor.
			listView.setAdapter(messageDetailAdapter);
			if (!canEdit) {
				canEdit = true;
				invalidateMenu();
			}
		} else {
			// An empty result disables editing. For a single number the header text is then
			// resolved asynchronously from the private contacts data.
			if (canEdit) {
				canEdit = false;
				invalidateMenu();
			}
			if (getActivity() != null && address != null
					&& !address.contains(",")) {
				getName(getActivity(), mTextAddress, address);
			}
		}
	}

	/**
	 * Creates a group for a comma-joined address list. A spinner shows while it runs; on success
	 * it fills the header, starts loader 0 with the new group_id and refreshes the menu.
	 */
	public class AddMultiAddressTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(getString(R.string.loading_list));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// The dialog is dismissed first, so it never stays up when the task is cancelled or
			// the fragment is detached.
			if (isCancelled() || isDetached()) {
				return;
			}
			mTextAddress.setText(result);
			getLoaderManager()
					.initLoader(0, null, MessageDetailFragment.this);
			invalidateMenu();
		}

		@Override
		protected String doInBackground(String... params) {
			ContentResolver resolver = getActivity().getApplicationContext()
					.getContentResolver();
			Cursor cursor = resolver.query(
					SafeBoxContacts.PSms.SMS_URI,
					new String[] { "_id" }, null,
					null, "_id DESC");
			try {
				long max_id = 0;
				if (cursor != null && cursor.moveToFirst()) {
					max_id = cursor.getInt(0);
				}
				// The new group id is one past the highest SMS _id. If the largest _id is 41 it
				// becomes "42"; with an empty table it becomes "1".
				group_id = String.valueOf(max_id + 1);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			String contact_id = null;
			String contact_name = null;
			String addressNames = null;
			String tempAddress[] = null;
			if (params != null && params[0] != null) {
				tempAddress = params[0].split(",");
			}
			Context context = getActivity();
			int length = tempAddress.length;
			// Each number is replaced by its contact name when one is found and kept as-is
			// otherwise.
			for (int index = 0; index < length; index++) {
				contact_id = getContactId(context, tempAddress[index]);
				contact_name = getContactName(context, contact_id);
				if (contact_name == null || "".equals(contact_name)) {
					contact_name = tempAddress[index];
				}
				if (addressNames == null) {
					addressNames = contact_name;
				} else {
					addressNames += "," + contact_name;
				}
			}
			// The return value is the names joined by commas plus the recipient count. For "x,y"
			// where only x has a contact name N, the result is "N,y(2)".
			return addressNames + "(" + length + ")";
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		messageDetailAdapter.swapCursor(null);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick with data changes state. The chosen number becomes the address,
		// and the header shows the name, falling back to the number.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_SELECT_FROM_CONTACTS:
				if (data != null) {
					Bundle bundle = data.getExtras();
					String contactName = bundle.getString("contact_name");
					String contactPhone = bundle.getString("contact_number");
					address = contactPhone;
					if (contactName != null && !"".equals(contactName)) {
						mTextAddress.setText(contactName);
					} else {
						mTextAddress.setText(address);
					}
					if (address != null) {
						getLoaderManager().initLoader(0, null, this);
					}
				}
				break;
			}
		}
	}

	public void onPause() {
		super.onPause();
		// The image cache is cleared whenever the fragment pauses.
		mImageLoader.clearCache();
	}

	public void onDestroy() {
		super.onDestroy();
		// Destroys loader 0 so its cursor is not redelivered to a destroyed fragment.
		getLoaderManager().destroyLoader(0);
	}

	private void invalidateMenu() {
		// Skipped when there is no activity to refresh, since these calls can arrive from async
		// callbacks.
		if (getActivity() == null || isDetached()) {
			return;
		}
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			getActivity().finish();
			break;

		default:
			break;
		}

	}

	/**
	 * Finds the first private-contacts Data row whose mimetype is the phone item type and whose
	 * data1 equals the number under PHONE_NUMBERS_EQUAL. Returns that row's contact_id, or null;
	 * query exceptions are swallowed.
	 */
	public String getContactId(Context context, String address) {
		String contac_id = null;
		if (address != null) {
			String selection = "mimetype"
					+ " = ? AND PHONE_NUMBERS_EQUAL(data1, ?)";
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(
					SafeBoxContacts.Data.CONTENT_URI,
					new String[] { "contact_id" }, selection,
					new String[] { "vnd.melrolia.cursor.item/phone", address }, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {

					contac_id = cursor.getString(0);
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return contac_id;
	}

	/**
	 * Returns data1 of the name-type Data row for the contact, or null when the id is null, no row
	 * exists or the query throws.
	 */
	public String getContactName(Context context, String contac_id) {
		String fakeName = null;
		if (contac_id != null) {
			ContentResolver resolver = context.getContentResolver();
			String selection = "mimetype"
					+ " = ? AND contact_id = ?";
			Cursor cursor = resolver.query(SafeBoxContacts.Data.CONTENT_URI,
					new String[] { "data1" }, selection,
					new String[] { "vnd.melrolia.cursor.item/name", contac_id },
					null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					fakeName = cursor.getString(0);
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// "".endsWith(fakeName) is true only for an empty string, so an empty stored name is
			// turned into null.
			if (fakeName != null && "".endsWith(fakeName)) {
				fakeName = null;
			}
		}
		return fakeName;
	}

	/**
	 * Resolves the number to a contact name off the main thread. The TextView is updated only when
	 * a non-empty name is found and the fragment is still attached.
	 */
	public void getName(final Context context, final TextView textView,
			String address) {
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				String contac_id = getContactId(context, params[0]);
				String name = getContactName(context, contac_id);
				return name;
			}

			protected void onPostExecute(String result) {
				if (isCancelled() || isDetached()) {
					return;
				}
				if (result != null && !"".equals(result)) {
					textView.setText(result);
				}
			}

		}.execute(address);
	}

	public void showDialog(String message) {
		// Any dialog already showing is dismissed before being replaced, so only one spinner is on
		// screen. The new one cannot be cancelled by back or an outside touch.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		dialog = new ProgressDialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

}
