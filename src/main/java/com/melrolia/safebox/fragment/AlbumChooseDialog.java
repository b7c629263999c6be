/*
 * Lets the user pick an album, or create one, before choosing files to add to it. onCreateDialog
 * inflates a list and starts a CursorLoader over the Safebox album table sorted by _id.
 * onLoadFinished feeds the cursor to AlbumAdapter, which puts a create-album row at position 0.
 * Tapping that row opens a name dialog that inserts a new album. Tapping an album opens
 * FileSelectActivity with the album's ID and name plus the type passed to newInstance. The loader
 * is destroyed in onDestroy.
 */
package com.melrolia.safebox.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.activity.FileSelectActivity;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.view.SafeEditText;

public class AlbumChooseDialog extends BaseDialogFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "ChosseAlbumDialog";
	protected AlertDialog mChooseDialog;
	/**
	 * The same loader ID is used to init, create and destroy the album loader.
	 */
	private static final int LOADERID_ALBUM = 1;

	protected ListView mListViewAlbum;
	protected ListView mListViewCreat;

	// CursorLoader
	// =================================================================
	protected String[] projection;
	protected String mSelection;
	protected String[] mSelectionArgs;
	protected String sortOrder;
	protected AlbumAdapter mAdapter;
	protected ArrayAdapter<String> mAdapterCreat;
	protected int mDialogType;

	protected Uri uri;

	/**
	 * The type is stored under "type_fragment" and later forwarded to FileSelectActivity as
	 * "from_fragment_type".
	 */
	public static AlbumChooseDialog newInstance(int type) {
		AlbumChooseDialog frag = new AlbumChooseDialog();
		Bundle args = new Bundle();
		args.putInt("type_fragment", type);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.choose_album_dialog, null);
		// mListViewAlbum must be assigned before the loader starts, because onLoadFinished sets
		// its adapter and click listener.
		mListViewAlbum = (ListView) view.findViewById(R.id.listview_album);

		// -------------------loader-------------------------------------
		intLoader();

		mChooseDialog = new AlertDialog.Builder(getActivity()).setView(view)
				.setTitle(R.string.album_select_dialog_title)
				.setNegativeButton(R.string.pwb_account_menu_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dismiss();
							}
						}).create();

		return mChooseDialog;
	}

	public AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView,
				int position, long id) {
			dismiss();
		}
	};

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	protected void destroyLoader() {
		getLoaderManager().destroyLoader(LOADERID_ALBUM);
	}

	protected void intLoader() {
		getLoaderManager().initLoader(LOADERID_ALBUM, null, this);
	}

	/**
	 * Fills the query fields that onCreateLoader reads: every album row, with the
	 * Safebox.Album.Projection columns, ordered by ascending _id.
	 */
	protected void setLoader() {
		sortOrder = "_id ASC";
		projection = Safebox.Album.Projection;
		mSelection = null;
		mSelectionArgs = null;
		uri = Safebox.Album.CONTENT_URI;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		setLoader();
		return new CursorLoader(getActivity(), uri, projection, mSelection,
				mSelectionArgs, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		// A null or closed cursor clears any cursor the adapter holds and leaves the list's
		// adapter and listener unchanged.
		if (cursor == null || cursor.isClosed()) {
			if (mAdapter != null) {
				mAdapter.setCursor(null);
			}
			return;
		}
		// An empty cursor still sets the adapter, so the create row is shown.
		if (cursor == null) {
			return;
		}
		cursor.getCount();
		// The adapter is created once and then reused; each new cursor arrives through setCursor,
		// which calls notifyDataSetChanged.
		if (mAdapter == null) {
			mAdapter = new AlbumAdapter(getActivity());
			mAdapter.setCursor(cursor);
		} else {
			mAdapter.setCursor(cursor);
		}
		mListViewAlbum.setAdapter(mAdapter);
		// The click listener is reinstalled on every load. It dismisses the choose dialog first,
		// then reads the row's AlbumViewHolder tag: an albumId of 0 (the create row) opens the
		// name dialog, and any other ID starts file selection for that album.
		mListViewAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mChooseDialog.dismiss();

				AlbumViewHolder album = (AlbumViewHolder) view.getTag();
				if (album.albumId == 0) {
					showCreatDialog();
				} else {
					startFileSelect(album.albumId, album.albumName);
				}
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (mAdapter != null) {
			mAdapter.setCursor(null);
		}
	}

	/**
	 * Adapts the album cursor to a list whose position 0 is a synthetic create entry and whose
	 * position n shows cursor row n-1.
	 */
	public class AlbumAdapter extends BaseAdapter {
		private Context mCtx;
		private Cursor mCursor;

		public AlbumAdapter(Context c) {
			mCtx = c;

		}

		public void setCursor(Cursor cursor) {
			mCursor = cursor;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Adds one row for the create entry, so three albums give a count of 4.
			int ret = (mCursor == null ? 0 : mCursor.getCount()) + 1;// the
																		// first
																		// one
																		// is
																		// create
																		// dialog
			return ret;
		}

		@Override
		public AlbumViewItem getItem(int position) {

			// Returns null when there is no open cursor or the position is past the cursor count.
			// With 3 rows, position 3 reads cursor row 2, and position 0 yields the create entry
			// with ID 0.
			AlbumViewItem item = null;
			if (mCursor != null && !mCursor.isClosed()
					&& mCursor.getCount() >= position) {
				item = new AlbumViewItem();
				if (position == 0) {
					String createStr = getString(R.string.album_create);
					item.albumName = createStr;
					item.albumId = (long) position;
				} else {
					if (mCursor.moveToPosition((position - 1))) {
						item.albumName = mCursor.getString(mCursor
								.getColumnIndex("album_name"));
						item.albumId = mCursor.getLong(mCursor
								.getColumnIndex("_id"));
						// The stored name "My Album" is displayed as the localized album_default
						// string.
						if (item.albumName.equals("My Album")) {
							item.albumName = getString(R.string.album_default);
						}
					} else {
						item = null;
					}
				}

			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is built on every call, even when convertView is reused. It carries
			// the item's ID and name as the view tag that the click listener reads. When getItem
			// returns null, the view keeps whatever tag it had before.
			AlbumViewHolder holder = new AlbumViewHolder();

			if (convertView == null) {
				convertView = LayoutInflater.from(mCtx).inflate(
						android.R.layout.simple_list_item_1, parent, false);
			}

			holder.albumNameView = (TextView) convertView
					.findViewById(android.R.id.text1);

			AlbumViewItem item = getItem(position);

			if (item != null) {
				holder.albumId = item.albumId;
				holder.albumName = item.albumName;
				holder.albumNameView.setText(item.albumName);

				convertView.setTag(holder);
			}
			return convertView;
		}

	}

	/**
	 * View tag that holds the row's album ID and display name for the click listener.
	 */
	class AlbumViewHolder {
		public Long albumId;
		public String albumName;
		public TextView albumNameView;
	}

	class AlbumViewItem {
		public Long albumId;
		public String albumName;
	}

	@Override
	public void onDestroy() {
		// Destroying the loader can trigger onLoaderReset, which detaches the cursor from the
		// adapter.
		destroyLoader();
		super.onDestroy();
	}

	// -------------------------------------------------------------------------------
	private void showCreatDialog() {
		// Runs after the choose dialog has already been dismissed. It builds a separate name
		// dialog on getBaseContext(), with the field limit set through
		// SafeEditText.setMaxTextCnt(8).
		View view = LayoutInflater.from(getBaseContext()).inflate(
				R.layout.album_create_dialog, null);
		final SafeEditText editTextView = (SafeEditText) view
				.findViewById(R.id.nameEditText);
		editTextView.setMaxTextCnt(8);
		editTextView.setShowToast(true);

		final AlertDialog creatDialog = new AlertDialog.Builder(
				getBaseContext())
				.setView(view)
				.setTitle(R.string.album_create)
				.setNegativeButton(R.string.pwb_account_menu_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dismiss();
							}
						})
				.setPositiveButton(R.string.fih_file_browser_okbtn_txt,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The name is trimmed first; an empty result shows
								// album_name_empty and inserts nothing.
								String strNewName = editTextView.getText()
										.toString().trim();

								Uri uri = Safebox.Album.CONTENT_URI;
								ContentValues values = new ContentValues();
								if (strNewName == null
										|| strNewName.equals("")) {
									SmartToast
											.makeText(getBaseContext(),
													R.string.album_name_empty,
													Toast.LENGTH_SHORT).show();
								} else {
									// Both timestamps get the same current time in milliseconds.
									values.put("album_name", strNewName);
									values.put("creat_time",
											System.currentTimeMillis());
									values.put("edit_time",
											System.currentTimeMillis());
									// The new row's ID is parsed from the URI the provider
									// returns. An ID of -1 is treated as a repeated album name and
									// shows album_repeat instead of opening file selection.
									Uri insertedUri = getBaseContext()
											.getContentResolver().insert(uri,
													values);
									// get insert id
									long album_id = ContentUris
											.parseId(insertedUri);
									if (album_id == -1) {
										SmartToast.makeText(getBaseContext(),
												R.string.album_repeat,
												Toast.LENGTH_SHORT).show();
									} else {
										startFileSelect(album_id, strNewName);
									}
								}
							}
						}).create();
		creatDialog.show();

	}

	private void startFileSelect(long albumID, String albumName) {
		final Bundle bundle = getArguments();
		// Without arguments there is no fragment type to forward, so nothing is launched.
		if (bundle == null) {
			return;
		}
		int file_type = bundle.getInt("type_fragment");
		Intent intent = new Intent(getBaseContext(), FileSelectActivity.class);
		intent.putExtra("from_fragment_type", file_type);
		// file_type is always 0 here. album_name is added only when it is non-empty, so the
		// receiver must handle its absence.
		intent.putExtra("file_type", 0);
		intent.putExtra("album_id", albumID);
		if (albumName != null && !albumName.isEmpty()) {
			intent.putExtra("album_name", albumName);
		}

		((BaseActivity)getBaseContext()).startActivity2(intent);
	}
}
