/*
 * Shows a grid of images or videos from one folder of the device's external MediaStore so the user
 * can pick files to encrypt. onCreate reads the arguments from newInstance before super.onCreate
 * runs, and setLoader then builds a query on mParentId and mFragmentType. Taps and the action
 * bar's select button add or remove file ids in the adapter's selected list, then send
 * MSG_SELECTALL or MSG_UNSELECTALL to mHandler. The action button passes that list to an encode
 * TaskDialog.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.FileSelectActivity;
import com.melrolia.safebox.model.ViewHolder;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.view.CustActionBar;

public class FileSelectGridFragment extends CommonGridFragment {

	private String mTitle;
	private static final String FOLDERNAME = "folder_name";
	private static final String ITEMID = "item_id";
	private int mParentId;
	/**
	 * Only PARENT is a bound placeholder; the media-type value is joined into the SQL text itself.
	 */
	private static final String SELECTION_IMAGE = FileColumns.PARENT + "=?"
			+ " and " + FileColumns.MEDIA_TYPE + "="
			+ FileColumns.MEDIA_TYPE_IMAGE;
	private static final String SELECTION_VIDEO = FileColumns.PARENT + "=?"
			+ " and " + FileColumns.MEDIA_TYPE + "="
			+ FileColumns.MEDIA_TYPE_VIDEO;
	private static final String[] PROJECTION_IMAGE = new String[] {
			FileColumns._ID, FileColumns.DATA, FileColumns.DATE_MODIFIED,
			FileColumns.SIZE,

	};

	private static final String[] PROJECTION_VIDEO = new String[] {
			FileColumns._ID, FileColumns.DATA, FileColumns.DATE_MODIFIED,
			FileColumns.SIZE

	};
	/**
	 * Both the image and the video query use this one Files URI, so only the media-type clause in
	 * the selection tells them apart.
	 */
	private final static Uri PICTUREURIARRAY = MediaStore.Files
			.getContentUri("external");

	public static FileSelectGridFragment newInstance(Context context,
			int itemId, String name, int type) {
		FileSelectGridFragment f = new FileSelectGridFragment();
		Bundle b = new Bundle();
		b.putInt(ITEMID, itemId);
		b.putString(FOLDERNAME, name);
		// This literal key must match the one read in onCreate.
		b.putInt("type_fragment", type);
		f.setArguments(b);
		return f;
	}

	@Override
	protected void setLoader() {
		// If mFragmentType is neither type, projection, sortOrder and mSelection keep their
		// earlier values; only the selection args and uri are always set.
		if (mFragmentType == TYPE_IMAGE_FRAGMENT) {
			projection = PROJECTION_IMAGE;
			sortOrder = FileColumns._ID + " DESC";
			mSelection = SELECTION_IMAGE;
		} else if (mFragmentType == TYPE_VIDEO_FRAGMENT) {
			projection = PROJECTION_VIDEO;
			sortOrder = FileColumns._ID + " DESC";
			mSelection = SELECTION_VIDEO;
		}
		// For example, folder id 42 binds "42" to the PARENT placeholder.
		mSelectionArgs = new String[] { Integer.toString(mParentId) };
		uri = PICTUREURIARRAY;
	}

	@Override
	protected void destroyLoader() {
		// Loader id 1 must match the id passed to initLoader in intLoader.
		this.getLoaderManager().destroyLoader(1);
	}

	@Override
	protected void setEmptyView() {
		// Only the video list overrides the default empty view
		if (mFragmentType == TYPE_IMAGE_FRAGMENT) {
		} else if (mFragmentType == TYPE_VIDEO_FRAGMENT) {
			mEmptyImage.setImageResource(R.drawable.ic_safebox_nothing);
			mEmptyText.setText(R.string.no_videos);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		mParentId = bundle.getInt(ITEMID);
		mTitle = bundle.getString(FOLDERNAME);
		// Falls back to 0 when the argument is absent.
		mFragmentType = bundle.getInt("type_fragment", 0);
		// Runs after the fields are set, so the base onCreate already sees them.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	protected void intLoader() {
		this.getLoaderManager().initLoader(1, null, this);
	}

	@Override
	protected CommonAdapter getAdapter(Cursor cursor) {
		// The adapter is built once, from the first cursor; later calls return that same adapter.
		if (mAdapter == null) {
			mAdapter = new FileSelectAdapter(getActivity(), cursor, mAP,
					mCustView, mFragmentType, false, mHandler,false);
			mAdapter.setMode(OptionState.OPTION_SELECT);
		}
		return mAdapter;
	}

	@Override
	public void initCustActionBar(CustActionBar actionbar) {
		actionbar.setOnActionBarNotifyListener(mOnActionBarNotifyListener);
		actionbar.setActionBarMode(CustActionBar.ACTION_CUST_EDITOR);
		actionbar.setActionImageResource(CustActionBar.ACTION_CUST_ITEM_ID_ACTION1,
				R.drawable.menu_encrypt);
		actionbar.setActionVisibility(CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, true);
		actionbar.setTitle(mTitle);
		// Sent at setup because no rows are selected yet.
		mHandler.sendEmptyMessage(MSG_SELECTALL);
		super.initCustActionBar(actionbar);
	}

	@Override
	public void onSafeboxItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		long fileId = 0L;
		fileId = holder.fileID;
		// Tapping a selected row deselects it and tapping any other row selects it; ids come from
		// the view's ViewHolder tag.
		if (mAdapter.isContainInSelectedList(fileId)) {
			mAdapter.removeSelectedItem(fileId);
			if (mAdapter.isSelectedListEmpty()) {
				mHandler.sendEmptyMessage(MSG_SELECTALL);
			}
		} else {
			mAdapter.add2SelectedList(fileId);
		}

		// MSG_UNSELECTALL is sent only when every row is selected, for example 3 of 3; otherwise
		// MSG_SELECTALL, so it can be sent twice after the list empties.
		if (mAdapter.getCount() == mAdapter.getSelectedList().size()) {
			mHandler.sendEmptyMessage(MSG_UNSELECTALL);
		} else {
			mHandler.sendEmptyMessage(MSG_SELECTALL);
		}
		mAdapter.notifyDataSetChanged();
	}

	private CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {
		@Override
		public void onActionBarClick(int type) {
			switch (type) {
			case CustActionBar.ACTION_CUST_ITEM_ID_BACK:
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
				break;
			case CustActionBar.ACTION_CUST_ITEM_ID_SELECT:
				if (mAdapter != null) {
					// The select button toggles between all and none, and each message matches the
					// new state.
					if (mAdapter.isSelecAll()) {
						mAdapter.unSelecAll();
						mHandler.sendEmptyMessage(MSG_SELECTALL);
					} else {
						mAdapter.selectAll();
						mHandler.sendEmptyMessage(MSG_UNSELECTALL);
					}
				}
				break;
			case CustActionBar.ACTION_CUST_ITEM_ID_ACTION1:
				if (mAdapter != null && mAdapter.getSelectedList() != null
						&& mAdapter.getSelectedList().size() > 0) {
					// Defaults to 1 when detached; otherwise the cast needs the host to be a
					// FileSelectActivity.
					long AlbumId = 1L;
					if (getActivity() != null) {
						AlbumId = ((FileSelectActivity) getActivity())
								.getAlbumID();
					}
					// The dialog gets the adapter's own selected list, the handler, the fragment
					// type and the album id.
					TaskDialog dialog = new TaskDialog(
							getFragmentManager(), mAdapter.getSelectedList(),
							mHandler, TaskDialog.ENCODE_DIALOG, mFragmentType, AlbumId);
					dialog.show(getFragmentManager(), "ENCODE"); // dialog encode
				} else {
					if (getActivity() != null) {
						SmartToast.makeText_2(getActivity(),
								getActivity().getString(R.string.no_select),
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onActionBarModeChange(int mode, int user) {

		}
	};

}
