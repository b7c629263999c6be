/*
 * Lists the encrypted files stored in the Safebox EnFile provider and lets the user open one, view
 * its details, or select rows for delete or restore. The fragment moves between three option
 * states: normal, select and detail. Options menu items and the custom action bar drive these
 * changes, and the action-bar listener uses the USER_NORMAL tags to map a return to normal mode
 * onto the right state. Opening a file runs DoTask, which decrypts the file in the background with
 * FileDecryptUtils, shows progress through CommonDlgFragment2 and reports back through its own
 * handler. Cancel requests from that dialog arrive on mProcessCancelHandler, which sets mIsCancel
 * and stops the running decryptor. Selected ids are saved in the instance bundle under
 * "selectlist".
 */
package com.melrolia.safebox.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.activity.FileSelectActivity;
import com.melrolia.safebox.model.FileDecryptUtils;
import com.melrolia.safebox.model.ViewHolder;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.service.EmptyService;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.FileUtils;
import com.melrolia.safebox.util.MimeTypeMap;
import com.melrolia.safebox.util.SDCardUtils;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.view.CustActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class FileEnFragment extends CommonListFragment {
	/**
	 * Message codes for DoTask's mDialogHanlder: ENCODE_DIALOG_PROGRESS carries a percentage in
	 * arg1 for CommonDlgFragment2, and TASK_RESULT carries the Boolean decrypt result in obj.
	 */
	public static final int ENCODE_DIALOG_PROGRESS = 1;
	public static final int TASK_RESULT = 0;
	/**
	 * USER_NORMAL_1 and USER_NORMAL_2 tag who put the action bar into ACTION_CUST_NORMAL, so the
	 * listener can tell a return to the normal list from entering detail mode.
	 */
	private static final int USER_NORMAL_1 = 11;
	private static final int USER_NORMAL_2 = 12;
	/**
	 * Holds the last dialog built by showDetail.
	 */
	private AlertDialog details_dialog;
	/**
	 * Wait dialog shown once a cancel is requested; it is null whenever none is showing, and
	 * TASK_RESULT handling dismisses and clears it.
	 */
	private ProgressDialog mCancelDialog;
	/**
	 * Host activity, cast in onCreate; dialogs, titles and the viewer launch go through it.
	 */
	private BaseActivity mActivityHandler;
	/**
	 * Running decrypt task. It is non-null from onItemClick until TASK_RESULT is handled, and the
	 * cancel handler shows the wait dialog only while it is set.
	 */
	private DoTask mTask;

	@Override
	public void setContext(Context mContext) {
		super.setContext(mContext);
	}

	@Override
	protected void setLoader() {
		// Null selection and arguments query every EnFile row, ordered by is_dir first and then by
		// insertion id.
		sortOrder = "is_dir ASC , _id ASC";
		projection = Safebox.EnFile.Projection;
		mSelection = null;
		mSelectionArgs = null;
		uri = Safebox.EnFile.CONTENT_URI;
	}

	@Override
	protected FileEnAdapter getAdapter(Cursor cursor) {
		// The adapter is built once; later calls return the same instance and ignore the cursor
		// argument.
		if (mAdapter == null) {
			mAdapter = new FileEnAdapter(this.getActivity(), cursor, mAP,
					mCustView, 3, true, mHandler, false);
		}
		return mAdapter;
	}

	@Override
	protected void setEmptyView() {
		mEmptyImage.setImageResource(R.drawable.ic_safebox_nothing);
		mEmptyText.setText(R.string.no_encrypt_files);
	}

	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so that callbacks triggered from the base class can already
		// use the activity.
		mActivityHandler = (BaseActivity) getActivity();
		if (savedInstanceState != null) {
			long[] tempArray = savedInstanceState
					.getLongArray("selectlist");
			ArrayList<Long> tmpList = null;
			// The saved ids are copied into the adapter only when an adapter and its selected list
			// already exist at this point.
			if (tempArray != null) {
				tmpList = new ArrayList<Long>();
				for (int i = 0; i < tempArray.length; i++) {
					tmpList.add(tempArray[i]);
				}
				if (mAdapter != null && mAdapter.getSelectedList() != null) {
					// Clearing first makes the restored ids replace the current selection instead
					// of adding to it.
					mAdapter.getSelectedList().clear();
					mAdapter.getSelectedList().addAll(tmpList);
				}
			}
		}
		super.onCreate(savedInstanceState);
	}

	public void onSaveInstanceState(Bundle outState) {
		// Unboxes the selected Long ids into a long[] under the same "selectlist" key that
		// onCreate reads. For example, a selection of [4, 9] is saved as {4, 9}. Without an
		// adapter nothing is written, so onCreate later finds a null array.
		if (mAdapter != null && mAdapter.getSelectedList() != null) {
			long[] tempArray = new long[mAdapter.getSelectedList().size()];
			for (int i = 0; i < mAdapter.getSelectedList().size(); i++) {
				tempArray[i] = (Long) mAdapter.getSelectedList().get(i);
			}
			outState.putLongArray("selectlist", tempArray);
		}
		super.onSaveInstanceState(outState);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mEmptyImage != null) {
			// Tapping the empty-state image opens the file picker with the same extras as the
			// internal-storage menu item.
			mEmptyImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							FileSelectActivity.class);
					intent.putExtra("file_type", 3);
					intent.putExtra("storage_type", 0);
					((BaseActivity) getActivity()).startActivity2(intent);
				}
			});
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.file_menu_normal, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item0 = menu.findItem(R.id.sdcard0);
		MenuItem item1 = menu.findItem(R.id.sdcard1);
		// Titles both storage items with the storage names reported by SDCardUtils.
		String internal = SDCardUtils.getStorageFromType(getActivity(), 0)
				.getName();
		item0.setTitle(internal);
		String path = SDCardUtils.getStoragePath(getActivity(), 1);
		if (path == null) {
			menu.findItem(R.id.sdcard1).setVisible(false);
		} else {
			String sdcard = SDCardUtils.getStorageFromType(getActivity(), 1)
					.getName();
			item1.setTitle(sdcard);
			menu.findItem(R.id.sdcard1).setVisible(true);
		}
		// Runs after the path check, so a missing SD write permission hides sdcard1 even when its
		// path exists.
		if (!Utils.hasSDWritePermission(mContext.getApplicationContext())) {
			menu.findItem(R.id.sdcard1).setVisible(false);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each case either changes mOptionState or launches the picker. Early returns give false
		// and skip both switchMode and super. For example, menu_select on an empty list only shows
		// a toast and leaves the state unchanged. Every other item falls through to switchMode,
		// which reapplies the current state even when a case left it as it was.
		String path = null;
		boolean bRet = false;
		switch (item.getItemId()) {
		case R.id.menu_takephoto:
			mOptionState = CommonGridFragment.OptionState.OPTION_NORMAL;
			break;
		case R.id.menu_select:
			if (mAdapter == null || mAdapter.getCursor() == null
					|| mAdapter.getCursor().getCount() <= 0) {
				SmartToast.makeText_2(getActivity(),
						getActivity().getString(R.string.fake_main_toast),
						Toast.LENGTH_SHORT).show();
				return bRet;
			}
			mOptionState = CommonGridFragment.OptionState.OPTION_SELECT;
			break;
		case R.id.sdcard0:
			path = SDCardUtils.getStoragePath(getActivity(), 0);
			// With no internal path this returns false without a toast, unlike the sdcard1 branch.
			if (path != null) {
				Intent intent = new Intent(getActivity(),
						FileSelectActivity.class);
				intent.putExtra("file_type", 3);
				intent.putExtra("storage_type", 0);
				((BaseActivity) getActivity()).startActivity2(intent);
			} else
				return bRet;
			break;
		case R.id.sdcard1:
			path = SDCardUtils.getStoragePath(getActivity(), 1);
			if (path != null) {
				Intent intent = new Intent(getActivity(),
						FileSelectActivity.class);
				intent.putExtra("file_type", 3);
				intent.putExtra("storage_type", 1);
				((BaseActivity) getActivity()).startActivity2(intent);
			} else {
				SmartToast.makeText_2(getActivity(),
						getActivity()
								.getString(R.string.backup_sd_card_not_install),
						Toast.LENGTH_SHORT).show();
				return bRet;
			}
			break;
		case R.id.menu_detail:
			if (mAdapter == null || mAdapter.getCursor() == null
					|| mAdapter.getCursor().getCount() <= 0) {
				SmartToast.makeText_2(getActivity(),
						getActivity().getString(R.string.fake_main_toast),
						Toast.LENGTH_SHORT).show();
				return bRet;
			}
			mOptionState = CommonGridFragment.OptionState.OPTION_DETAIL;
			break;
		case R.id.menu_pickvideo:
			// Launches the picker without a storage_type extra.
			Intent intent = new Intent(getActivity(), FileSelectActivity.class);
			intent.putExtra("file_type", 3);
			((BaseActivity) getActivity()).startActivity2(intent);
			break;
		}
		switchMode();
		bRet = super.onOptionsItemSelected(item);
		return bRet;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Normal mode only updates the adapter. Select mode reconfigures the action bar, then posts
	 * MSG_SELECTALL before setting the adapter mode. Detail mode only touches the action bar: the
	 * USER_NORMAL_2 tag lets onActionBarModeChange set OPTION_DETAIL, hide the options menu and
	 * update the adapter.
	 */
	private void switchMode() {
		switch (mOptionState) {
		case OPTION_NORMAL:
			if (mAdapter != null) {
				mAdapter.setMode(mOptionState);
			}
			break;
		case OPTION_SELECT:
			change2SelectMode();
			// MSG_SELECTALL is sent when not every row is selected and MSG_UNSELECTALL when all
			// are; entering select mode starts with the MSG_SELECTALL state.
			mHandler.sendEmptyMessage(MSG_SELECTALL);
			if (mAdapter != null) {
				mAdapter.setMode(mOptionState);
			}
			break;
		case OPTION_DETAIL:
			getCustActionBar().setActionBarMode(CustActionBar.ACTION_CUST_NORMAL, USER_NORMAL_2);
			getCustActionBar().setTitle(getString(R.string.detail_title_file));
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long arg3) {
		switch (mOptionState) {
		case OPTION_NORMAL:
			if (view != null) {
				ViewHolder holder = (ViewHolder) view.getTag();
				// directories cannot be opened
				if (holder.dir_or_file == 0) {
					SmartToast.makeText_2(getActivity(),
							getActivity().getString(R.string.dir_no_open),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Size of the encrypted file, compared below against the free space on its
				// storage.
				long Osize = Long.valueOf(holder.size);
				File f = new File(holder.strPath);
				if (!f.exists()) {
					mHandler.sendEmptyMessage(MSG_NOFILE);
					return;
				}

				// the decrypted copy needs room on the same storage
				switch (SDCardUtils.initSDcardType(getActivity(),
						holder.strPath)) {
				case 0:
					long available = SDCardUtils.getAvailableSize(SDCardUtils
							.getStoragePath(getActivity(), 0));
					// Free space must be strictly greater than the file size. For example, a
					// 100-byte file with exactly 100 bytes free is refused. Storage types other
					// than 0 and 1 skip the check.
					if (available <= Osize) {
						SmartToast.makeText_2(
								getActivity(),
								getActivity().getString(
										R.string.no_room_internal),
								Toast.LENGTH_SHORT).show();
						return;
					}

					break;
				case 1:
					long sdcardAvailable = SDCardUtils.getAvailableSize(SDCardUtils
							.getStoragePath(getActivity(), 1));
					if (sdcardAvailable <= Osize) {
						SmartToast.makeText_2(getActivity(),
								getActivity().getString(R.string.no_room_sd),
								Toast.LENGTH_SHORT).show();
						return;
					}
					break;
				}
				// The encrypted path is the file to decrypt. The original path supplies only the
				// extension used for the MIME lookup.
				mTask = new DoTask(getActivity(), holder.strPath,
						holder.strOscrPath);
				mTask.execute();

			}
			break;
		case OPTION_SELECT:
			if (mAdapter != null) {
				ViewHolder holder = (ViewHolder) view.getTag();
				long fileId = holder.fileID;
				// Toggles membership by fileID. For example, with 3 rows and 2 selected, tapping
				// the third row brings the size to 3, which equals the count, so MSG_UNSELECTALL
				// is sent.
				if (mAdapter.isContainInSelectedList(fileId)) {
					mAdapter.removeSelectedItem(fileId);
					if (mAdapter.isSelectedListEmpty())
						mHandler.sendEmptyMessage(MSG_SELECTALL);
				} else {
					mAdapter.add2SelectedList(fileId);
				}
				// After toggling, comparing the row count with the selection size picks
				// MSG_UNSELECTALL (all selected) or MSG_SELECTALL.
				if (mAdapter.getCount() == mAdapter.getSelectedList().size()) {
					mHandler.sendEmptyMessage(MSG_UNSELECTALL);
				} else {
					mHandler.sendEmptyMessage(MSG_SELECTALL);
				}
				// Redraws the rows so their check state follows the new selection.
				mAdapter.notifyDataSetChanged();
			}
			break;
		case OPTION_DETAIL:
			if (view != null) {
				ViewHolder holder = (ViewHolder) view.getTag();
				String srcPath = holder.strPath;
				File f = new File(srcPath);
				// Details are shown only for an existing regular file; a missing file or a
				// directory sends MSG_NOFILE.
				if (!f.exists() || !f.isFile()) {
					mHandler.sendEmptyMessage(MSG_NOFILE);
					return;
				}
				showDetail(holder);
			}
			break;
		}
	}

	public void initCustActionBar(CustActionBar actionbar) {
		// Registers the listener, then puts the bar into normal mode tagged USER_NORMAL_1, which
		// the listener maps to OPTION_NORMAL with the options menu shown. onBackPressed reuses
		// this method to leave select and detail modes.
		getCustActionBar().setOnActionBarNotifyListener(mOnActionBarNotifyListener);
		getCustActionBar().setActionBarMode(CustActionBar.ACTION_CUST_NORMAL, USER_NORMAL_1);
		setActionBarTitle();
		super.initCustActionBar(actionbar);
	}

	protected void checkRestoreRoom() {

	}

	private void setActionBarTitle() {
		getCustActionBar().setTitle(mActivityHandler.getString(R.string.files));
	}

	public void showDetail(ViewHolder holder) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		View details = View.inflate(mContext, R.layout.property, null);

		TextView path_result = (TextView) details
				.findViewById(R.id.path_result);
		TextView size_result = (TextView) details
				.findViewById(R.id.size_result);
		TextView lastmodify_result = (TextView) details
				.findViewById(R.id.lastmodify_result);

		// Size is formatted for display by FileUtils.formatSize.
		long temp = Long.valueOf(holder.size);
		size_result.setText(FileUtils.formatSize(temp, mContext));

		// strDate is read as epoch milliseconds, the unit Date(long) expects, and shown with the
		// device's date format and time format joined by a space.
		long modified = Long.valueOf(holder.strDate);
		Date d = new Date(modified);
		String strDateTime = new StringBuilder(
				DateFormat.getDateFormat(mContext).format(d)).append(" ")
				.append(DateFormat.getTimeFormat(mContext).format(d))
				.toString();
		lastmodify_result.setText(strDateTime);
		// Shows the original path, not the path of the encrypted copy.
		path_result.setText(holder.strOscrPath);

		details_dialog = builder
				.setTitle(R.string.fih_file_browser_property_menu_txt)
				.setView(details)
				.setPositiveButton(R.string.fih_file_browser_okbtn_txt,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface v, int id) {
							}
						}).create();

		details_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning false leaves key handling, including back, to the dialog's default
				// behaviour.
				return false;
			}
		});

		details_dialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {

					}
				});

		details_dialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {

					}
				});

		details_dialog.show();
	}

	/**
	 * Holds the decryptor only while doInBackground runs, so the cancel handler can reach it; it
	 * is null otherwise.
	 */
	private FileDecryptUtils mFileDecrypt = null;
	/**
	 * Set by the cancel handler, cleared in onPreExecute and after TASK_RESULT. When it is true at
	 * result time, no viewer opens.
	 */
	private volatile boolean mIsCancel = false;
	/**
	 * Reacts to any message from the progress dialog's cancel. It shows the wait dialog once, and
	 * only while a task is running, then flags the cancel and stops the decryptor.
	 */
	private Handler mProcessCancelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mCancelDialog == null && mTask != null) {
				mCancelDialog = createCancelDlg(getActivity());
				mCancelDialog.show();
			}
			mIsCancel = true;
			// Copies the field to a local first because the worker thread sets mFileDecrypt to
			// null when init returns, which could otherwise happen between the null check and the
			// call.
			FileDecryptUtils fileDecrypt = mFileDecrypt;
			if (fileDecrypt != null) {
				fileDecrypt.setCancel();
			}
			mIsCancel = true;
		}
	};

	@Override
	public void onBackPressed() {
		// Normal mode closes the activity. Select and detail modes return to the normal action bar
		// and drop the selection.
		switch (mOptionState) {
		case OPTION_NORMAL:
			getActivity().finish();
			break;
		case OPTION_SELECT:
		case OPTION_DETAIL:
			initCustActionBar(getCustActionBar());
			if (mAdapter != null && mAdapter.getSelectedList() != null) {
				mAdapter.getSelectedList().clear();
			}
			break;
		}
	}

	private CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {
		@Override
		public void onActionBarModeChange(int mode, int user) {
			// An ACTION_CUST_NORMAL change with any other user tag leaves mOptionState as it is
			// but still reapplies it to the adapter.
			switch (mode) {
			// ACTION_CUST_EDITOR is select mode. Its own action buttons replace the options menu.
			case CustActionBar.ACTION_CUST_NORMAL:
				if (user == USER_NORMAL_1) {
					setHasOptionsMenu(true);
					mOptionState = CommonGridFragment.OptionState.OPTION_NORMAL;
				} else if (user == USER_NORMAL_2) {
					// Detail mode hides the options menu, so only the action bar's back button
					// leaves it.
					setHasOptionsMenu(false);
					mOptionState = CommonGridFragment.OptionState.OPTION_DETAIL;
				}
				if (mAdapter != null) {
					mAdapter.setMode(mOptionState);
				}
				break;
			case CustActionBar.ACTION_CUST_EDITOR:
				setHasOptionsMenu(false);
				break;
			}

		}

		@Override
		public void onActionBarClick(int id) {
			switch (id) {
			case CustActionBar.ACTION_CUST_ITEM_ID_BACK:
				// Matches onBackPressed, except that it goes through the activity's action bar and
				// resets the title.
				if (mOptionState == CommonGridFragment.OptionState.OPTION_NORMAL) {
					getActivity().finish();
				} else {
					mActivity.getCustActionBar().setActionBarMode(CustActionBar.ACTION_CUST_NORMAL, USER_NORMAL_1);
					setActionBarTitle();
					if (mAdapter != null && mAdapter.getSelectedList() != null)
						mAdapter.getSelectedList().clear();

				}
				break;
			// Toggles between select-all and none, sending the matching MSG_UNSELECTALL or
			// MSG_SELECTALL.
			case CustActionBar.ACTION_CUST_ITEM_ID_SELECT:
				if (mAdapter != null) {
					if (!mAdapter.isSelecAll()) {
						mAdapter.setMode(mOptionState);
						mAdapter.selectAll();
						mHandler.sendEmptyMessage(MSG_UNSELECTALL);
					} else {
						mAdapter.setMode(mOptionState);
						mAdapter.unSelecAll();
						mHandler.sendEmptyMessage(MSG_SELECTALL);
					}
				}
				break;
			case CustActionBar.ACTION_CUST_ITEM_ID_ACTION1:
				// Both the delete and restore buttons require at least one selected id; otherwise
				// the user gets a no_select toast.
				if (mAdapter != null
						&& mAdapter.getSelectedList().size() > 0) {
					// DELETE_DIALOG with the "DELETE" tag; ACTION2 uses RESTORE_DIALOG with
					// "RESTORE". Both act on the adapter's live selected list.
					TaskFileDialog dialogRestore = new TaskFileDialog(
							mAdapter.getSelectedList(), mHandler, TaskFileDialog.DELETE_DIALOG);
					dialogRestore.show(getFragmentManager(), "DELETE");
				} else {
					SmartToast.makeText_2(getActivity(),
							getActivity().getString(R.string.no_select),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case CustActionBar.ACTION_CUST_ITEM_ID_ACTION2:
				if (mAdapter != null
						&& mAdapter.getSelectedList().size() > 0) {
					checkRestoreRoom();
					TaskFileDialog dialogRestore = new TaskFileDialog(
							mAdapter.getSelectedList(), mHandler, TaskFileDialog.RESTORE_DIALOG);
					dialogRestore.show(getFragmentManager(), "RESTORE");
				} else {
					SmartToast.makeText_2(getActivity(),
							getActivity().getString(R.string.no_select),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case CustActionBar.ACTION_CUST_ITEM_ID_ACTION3:
				if (mAdapter == null
						|| mAdapter.getSelectedList().size() <= 0) {
					SmartToast.makeText_2(getActivity(),
							getActivity().getString(R.string.no_select),
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}

	};

	private void change2SelectMode() {
		// Editor mode is set without a user tag. The listener's ACTION_CUST_EDITOR case only hides
		// the options menu.
		getCustActionBar().setActionBarMode(CustActionBar.ACTION_CUST_EDITOR);
		// ACTION1 and ACTION2 here match the delete and restore cases in onActionBarClick.
		getCustActionBar().setActionImageResource(CustActionBar.ACTION_CUST_ITEM_ID_ACTION1,
				R.drawable.menu_delete);
		getCustActionBar().setActionImageResource(CustActionBar.ACTION_CUST_ITEM_ID_ACTION2,
				R.drawable.menu_restore);
		getCustActionBar().setActionVisibility(CustActionBar.ACTION_CUST_ITEM_ID_ACTION1,
				true);
		getCustActionBar().setActionVisibility(CustActionBar.ACTION_CUST_ITEM_ID_ACTION2,
				true);
		setActionBarTitle();
	}

	private ProgressDialog createCancelDlg(Context context) {
		// Built lazily on mActivityHandler and not cancelable, so it stays up until TASK_RESULT
		// handling dismisses it.
		if (mCancelDialog == null) {
			mCancelDialog = new ProgressDialog(mActivityHandler);
			mCancelDialog.setMessage(mActivityHandler
					.getString(R.string.progress_wait_message));
			mCancelDialog.setCancelable(false);
		}
		return mCancelDialog;
	}

	private ProgressDialog createProgressDlg(Context context) {
		int resIdTitle = R.string.dencrypt_file;

		// CommonDlgFragment2 owns the progress bar, so this method always returns null. Cancel is
		// routed to mProcessCancelHandler.
		CommonDlgFragment2.showCustPrgDlg(getActivity(), resIdTitle, 0,
				mProcessCancelHandler, CommonDlgFragment2.PROGRESS_GOING);

		return null;
	}

	/**
	 * Decrypts one file off the UI thread. onPreExecute starts EmptyService, opens the progress
	 * dialog and clears mIsCancel. doInBackground runs FileDecryptUtils.init, passing
	 * mDialogHanlder for progress messages. onPostExecute posts TASK_RESULT to mDialogHanlder with
	 * a 10 ms delay. Handling that message closes the dialogs, clears mTask, opens the decrypted
	 * copy or reports the cancel, and stops EmptyService.
	 */
	class DoTask extends AsyncTask<Void, Long, Boolean> {
		/**
		 * Activity context passed at creation; it starts and stops EmptyService and is passed to
		 * FileDecryptUtils.init.
		 */
		private Context mContext;
		private String mEPath;
		private String mOPath;

		public DoTask(Context context, String ePath, String oPath) {
			mContext = context;
			mEPath = ePath;
			mOPath = oPath;
		}

		@Override
		protected void onPreExecute() {
			// EmptyService is started here and stopped only in TASK_RESULT handling, so it runs
			// for the whole task.
			mContext.startService(new Intent(mContext, EmptyService.class));
			createProgressDlg(mContext);
			mIsCancel = false;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean result = true;
			// Published before init so a cancel arriving during decryption can call setCancel, and
			// cleared once init returns.
			mFileDecrypt = new FileDecryptUtils();
			if (!mFileDecrypt.init(mContext, mEPath, 1, FileDecryptUtils.FILE_DOPLAY, mOPath,
					mDialogHanlder)) {
				result = false;
			}
			mFileDecrypt = null;
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Message msg = new Message();
			msg.what = TASK_RESULT;
			msg.obj = result;
			// The result travels through the same handler that carries progress messages
			// (ENCODE_DIALOG_PROGRESS, value in arg1).
			mDialogHanlder.sendMessageDelayed(msg, 10);
		}

		private Handler mDialogHanlder = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case TASK_RESULT:
					boolean result = (Boolean) msg.obj;
					CommonDlgFragment2.dismissDlgFragment();

					// The wait dialog exists only after a cancel request. Clearing the field lets
					// the next cancel build a fresh one.
					if (mCancelDialog != null && mCancelDialog.isShowing()) {
						mCancelDialog.dismiss();
						mCancelDialog = null;
					}

					if (mTask != null) {
						mTask = null;
					}
					// A cancelled run opens nothing; it sends MSG_DIALOG_CANCEL to mHandler
					// instead.
					if (mIsCancel == false) {
						File efile = null;
						if (result) {
							efile = new File(mEPath);
							if (efile.exists()) {
								// the decrypted copy is written next to the encrypted file
								String eDir = efile.getParent();
								// The viewer opens "tmpfile" in the encrypted file's directory.
								// For example, an encrypted file /a/b/x.enc leads to /a/b/tmpfile.
								String tempPath = eDir + "/" + "tmpfile";
								File tempFile = new File(tempPath);
								if (tempFile.exists()) {
									// The extension comes from the original path and is lowercased
									// before the lookup, so "Report.PDF" and "report.pdf" map to
									// the same type.
									String extension = FileUtils
											.getExtFromFilename(mOPath);
									String mime_type = MimeTypeMap
											.getSingleton()
											.getMimeTypeFromExtension(
													extension.toLowerCase());
									try {
										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										// FLAG_ACTIVITY_NEW_TASK starts the viewer in its own
										// task.
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										if (mime_type.equals("*/*")) {
											intent.setDataAndType(
													Uri.fromFile(tempFile),
													"unknown");
										} else {
											intent.setDataAndType(
													Uri.fromFile(tempFile),
													mime_type);
										}
										mActivityHandler.startActivity(intent);
									} catch (Exception e) {
										SmartToast
												.makeText(
														getActivity(),
														R.string.fih_file_browser_application_not_available_txt,
														Toast.LENGTH_SHORT)
												.show();
									} catch (UnsatisfiedLinkError e) {
										SmartToast
												.makeText(
														getActivity(),
														R.string.fih_file_browser_application_not_available_txt,
														Toast.LENGTH_SHORT)
												.show();
									}
								}
							}
						}
					} else {
						// A cancelled run tells the fragment's main handler through
						// Constants.MSG_DIALOG_CANCEL.
						mHandler.sendMessage(mHandler.obtainMessage(Constants.MSG_DIALOG_CANCEL));
					}
					// Reset so the next task starts uncancelled even if its onPreExecute has not
					// run yet.
					mIsCancel = false;
					mContext.stopService(new Intent(mContext,
							EmptyService.class));
					break;
				case ENCODE_DIALOG_PROGRESS:
					// Falls through into the empty default case, so nothing else runs for progress
					// messages.
					CommonDlgFragment2.setProgress(msg.arg1);
				default:
				}
			};
		};
	}
}
