/*
 * Asks the user to confirm deleting, restoring or encrypting a set of items, then runs the work on
 * a background AsyncTask with a progress dialog. The constructors choose the mode and supply
 * either database row ids (delete and restore) or file paths (encrypt); the same lists are saved
 * to and rebuilt from the instance-state Bundle. Each item that succeeds is removed from its list,
 * so saved state holds only the items still pending. A cancel from the progress dialog sets a
 * shared volatile flag that the background loops check between items, and completion is posted
 * back to the main thread, which dismisses the dialogs and reports OK, FAIL or CANCEL to the
 * hosting BaseActivity.
 */
package com.melrolia.safebox.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.filescanner.FileDataBase;
import com.melrolia.safebox.model.FileDecryptUtils;
import com.melrolia.safebox.model.FileEncryptUtils;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.service.EmptyService;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.LogUtils;
import com.melrolia.safebox.util.SDCardUtils;
import com.melrolia.safebox.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class TaskFileDialog extends DialogFragment {

	public static final int TASK_RESULT = 0;

	public static final int DELETE_DIALOG = 0;
	public static final int RESTORE_DIALOG = 1;
	public static final int ENCODE_DIALOG = 2;
	/**
	 * Message code for progress from the encrypt and decrypt helpers; it shares the value 1 with
	 * RESTORE_DIALOG but is only compared against msg.what, never against mMode.
	 */
	public static final int ENCODE_DIALOG_PROGRESS = 1;

	private static final String TAG = "TaskDialog";

	private ProgressDialog mCancelDialog;
	private DoTask mTask;
	private ArrayList<Long> mCheckedItems;
	private ArrayList<String> mCheckedFileEnItems;
	/**
	 * Stays -1 until a constructor or a restored Bundle sets it to DELETE_DIALOG, RESTORE_DIALOG
	 * or ENCODE_DIALOG.
	 */
	private int mMode = -1;
	/**
	 * Every constructor sets 3, and 3 is the only value doDelete and doRestore map to a table and
	 * columns.
	 */
	private int mType = -1;
	/**
	 * Volatile because the cancel handler writes it on the main thread while the doInBackground
	 * loops read it on a worker thread.
	 */
	private volatile boolean mIsCancel = false;
	/**
	 * True from onPreExecute until the TASK_RESULT message; it is saved with the state and decides
	 * whether a cancel request shows the wait dialog.
	 */
	private boolean mTaskIsLive = false;
	/**
	 * Total item count, used as the denominator in the progress text.
	 */
	private long mCount = 0;
	private int mErrorCount = 0;
	private Handler mHandler;

	private FileDecryptUtils mFileDecrypt = null;
	private FileEncryptUtils mFileEncrypt = null;

	/**
	 * The framework uses this no-argument constructor when it recreates the fragment; mode, type
	 * and lists then come from the saved Bundle in onCreate.
	 */
	public TaskFileDialog() {

	}

	/**
	 * For delete or restore of row ids; the handler is only used to report MSG_DIALOG_CANCEL when
	 * the user declines.
	 */
	public TaskFileDialog(ArrayList<Long> checked, Handler handler, int mode) {
		mCheckedItems = checked;
		this.mHandler = handler;
		mMode = mode;
		mType = 3;
	}

	public TaskFileDialog(ArrayList<Long> checked, int mode) {
		mCheckedItems = checked;
		mMode = mode;
		mType = 3;
	}

	/**
	 * For encrypting file paths; the mode is fixed to ENCODE_DIALOG.
	 */
	public TaskFileDialog(ArrayList<String> checked, Handler handler) {
		mCheckedFileEnItems = checked;
		this.mHandler = handler;
		mMode = ENCODE_DIALOG;
		mType = 3;
	}

	public TaskFileDialog(ArrayList<String> checked) {
		mCheckedFileEnItems = checked;
		mMode = ENCODE_DIALOG;
		mType = 3;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before anything else because the dialog code and the result handler report through
		// this activity.
		mActivityHandler = (BaseActivity) getActivity();
		if (savedInstanceState != null) {
			mMode = savedInstanceState.getInt("mode", 0);
			mType = savedInstanceState.getInt("type", 0);
			mTaskIsLive = savedInstanceState.getBoolean("taskislive", false);

			// Encrypt mode keeps paths as strings, while the other modes saved their ids as
			// strings that must be parsed back to Long.
			if (mMode == ENCODE_DIALOG) {
				if (mCheckedFileEnItems == null) {
					mCheckedFileEnItems = new ArrayList<String>();
					mCheckedFileEnItems = savedInstanceState
							.getStringArrayList("liststring");
				}
			} else {
				if (mCheckedItems == null) {
					mCheckedItems = new ArrayList<Long>();
				}
				// The list is cleared first so a restored fragment holds only the ids from the
				// Bundle.
				mCheckedItems.clear();
				ArrayList<String> cheks = savedInstanceState
						.getStringArrayList("listlong");
				if (cheks != null) {
					for (String c : cheks) {
						mCheckedItems.add(Long.valueOf(c));
					}
				}
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mMode == ENCODE_DIALOG) {
			if (mCheckedFileEnItems != null) {
				// Locked and copied because the background loop may be removing finished items
				// from the same list at this moment.
				synchronized (mCheckedFileEnItems) {
					outState.putStringArrayList("liststring", new ArrayList<String>(mCheckedFileEnItems));
				}
			}
		} else {
			// Ids are stored as strings because they go into the Bundle through
			// putStringArrayList.
			ArrayList<String> list = new ArrayList<String>();
			if (mCheckedItems != null) {
				synchronized (mCheckedItems) {
					for (Long i : mCheckedItems) {
						list.add(String.valueOf(i));
					}
				}
				outState.putStringArrayList("listlong", list);
			}
		}

		outState.putInt("mode", mMode);
		outState.putInt("type", mType);
		outState.putBoolean("taskislive", mTaskIsLive);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds one non-cancelable "please wait" dialog and reuses it until the result handler clears
	 * the field.
	 */
	private ProgressDialog createCancelDlg(Context context) {
		if (null == mCancelDialog) {
			mCancelDialog = new ProgressDialog(mActivityHandler);
			mCancelDialog.setMessage(mActivityHandler
					.getString(R.string.progress_wait_message));
			mCancelDialog.setCancelable(false);
		}
		return mCancelDialog;
	}

	/**
	 * Shows the shared CommonDlgFragment2 progress dialog with a title for the mode and passes
	 * mProcessCancelHandler so its cancel action reaches this fragment; delete uses
	 * PROGRESS_LOADING, the others PROGRESS_GOING. It always returns null, and onPreExecute
	 * ignores the value.
	 */
	private ProgressDialog createProgressDlg(Context c) {
		int resIdTitle = R.string.delete_title;
		switch (mMode) {
		case DELETE_DIALOG:
			resIdTitle = R.string.delete_title;
			CommonDlgFragment2.showCustPrgDlg(mActivityHandler, resIdTitle, 0L,
					mProcessCancelHandler, CommonDlgFragment2.PROGRESS_LOADING);
			break;

		case RESTORE_DIALOG:
			resIdTitle = R.string.restore_title;
			CommonDlgFragment2.showCustPrgDlg(mActivityHandler, resIdTitle, 0L,
					mProcessCancelHandler, CommonDlgFragment2.PROGRESS_GOING);
			break;

		case ENCODE_DIALOG:
			resIdTitle = R.string.encode_title;
			CommonDlgFragment2.showCustPrgDlg(mActivityHandler, resIdTitle, 0L,
					mProcessCancelHandler, CommonDlgFragment2.PROGRESS_GOING);
			break;
		}
		return null;
	}

	@Override
	public void onDestroy() {
		LogUtils.logI(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Delete texts are the defaults, so an unknown mode still shows the delete confirmation.
		int resIdTitle = R.string.delete_title_confirm;
		int resIdMsg = R.string.delete_msg_confirm;

		switch (mMode) {
		case DELETE_DIALOG:
			resIdTitle = R.string.delete_title_confirm;
			resIdMsg = R.string.delete_msg_confirm;
			break;

		case RESTORE_DIALOG:
			resIdTitle = R.string.restore_title_confirm;
			resIdMsg = R.string.restore_msg_confirm;
			break;

		case ENCODE_DIALOG:
			resIdTitle = R.string.encode_title_confirm;
			resIdMsg = R.string.encode_msg_confirm;
			break;

		default:
			break;
		}
		LogUtils.logI(TAG, "onCreateDialog");

		final String message = getActivity().getString(resIdMsg);
		final String title = getActivity().getString(resIdTitle);

		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// A new task is built on each OK click, with the activity as its
								// context.
								mTask = new DoTask(getActivity());
								mTask.execute();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							// MSG_DIALOG_CANCEL tells the caller's handler that the user declined.
							public void onClick(DialogInterface dialog,
									int which) {
								if (mHandler != null) {
									mHandler.sendMessage(mHandler
											.obtainMessage(Constants.MSG_DIALOG_CANCEL));
								}
							}
						}).create();
	}

	/**
	 * Runs the chosen operation off the main thread: onPreExecute starts EmptyService and shows
	 * progress, doInBackground processes each item, and onPostExecute hands the result to
	 * mDialogHanlder. Because DoTask is built in a click listener, this handler is created on the
	 * main thread and runs there.
	 */
	class DoTask extends AsyncTask<Void, Long, Boolean> {

		private Context mContext;

		public DoTask(Context context) {
			mContext = context;
		}

		private Handler mDialogHanlder = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case TASK_RESULT:
					// The Boolean posted by onPostExecute; false means at least one item failed.
					boolean result = (Boolean) msg.obj;
					CommonDlgFragment2.dismissDlgFragment();
					if (mCancelDialog != null && mCancelDialog.isShowing()) {
						mCancelDialog.dismiss();
						mCancelDialog = null;
					}
					if (mTask != null) {
						mTask = null;
					}

					mTaskIsLive = false;

					// Codes sent to the activity: MSG_DIALOG_CANCEL is cancelled, MSG_DIALOG_OK is
					// success with the mode, and MSG_DIALOG_FAIL is failure with a FileDialogResult
					// holding the error count.
					if (!mIsCancel) {
						if (!result) {
							FileDialogResult FailResult = new FileDialogResult();
							FailResult.mode = mMode;
							FailResult.eCount = mErrorCount;
							if (null != mActivityHandler) {
								mActivityHandler.onActivityNotify(Constants.MSG_DIALOG_FAIL,
										FailResult);
							}
						} else if (mActivityHandler != null) {
							mActivityHandler.onActivityNotify(Constants.MSG_DIALOG_OK, mMode);
						}
					} else if (mActivityHandler != null) {
						mActivityHandler.onActivityNotify(Constants.MSG_DIALOG_CANCEL, null);
					}

					// Reset so a later run does not start out as cancelled.
					mIsCancel = false;
					// Stops the service that onPreExecute started for the length of the task.
					mContext.stopService(new Intent(mContext,
							EmptyService.class));
					break;

				case ENCODE_DIALOG_PROGRESS:
					// arg1 carries the per-item progress sent by the encrypt or decrypt helper.
					CommonDlgFragment2.setProgress(msg.arg1);
				}
			}
		};

		protected void onPreExecute() {
			mTaskIsLive = true;
			switch (mMode) {
			case DELETE_DIALOG:
			case RESTORE_DIALOG:
				// With no items the method returns early, so no service starts and no progress
				// dialog appears, yet doInBackground still runs over the empty list.
				if (mCheckedItems != null && mCheckedItems.size() > 0) {
					mContext.startService(new Intent(mContext,
							EmptyService.class));
					mCount = mCheckedItems.size();
				} else
					return;
				break;

			// With no break this case falls into default, which does nothing.
			case ENCODE_DIALOG:
				if (mCheckedFileEnItems != null
						&& mCheckedFileEnItems.size() > 0) {
					mContext.startService(new Intent(mContext,
							EmptyService.class));
					mCount = mCheckedFileEnItems.size();
				} else
					return;

			default:
				break;
			}
			mErrorCount = 0;
			createProgressDlg(mContext);
			LogUtils.logI(TAG, "onPreExecute");
			mIsCancel = false;
		}

		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
			int resIdMsg = R.string.delete_msg;
			switch (mMode) {
			case DELETE_DIALOG:
				resIdMsg = R.string.delete_msg;
				break;

			case RESTORE_DIALOG:
				resIdMsg = R.string.restore_msg;
				break;

			case ENCODE_DIALOG:
				resIdMsg = R.string.encode_msg;
				break;
			}
			// For example, values[0] = 3 and mCount = 10 give "3/10", which is formatted into the
			// mode's message string.
			String message = values[0] + "/" + mCount;
			mContext.getResources().getString(resIdMsg, message);

			CommonDlgFragment2.setMessage(mContext.getResources().getString(
					resIdMsg, message));
		}

		/**
		 * Any exception from the work counts as a single error and makes the result false; items
		 * already done stay removed from the list.
		 */
		protected Boolean doInBackground(Void... params) {
			boolean result = true;
			try {
				switch (mMode) {
				case DELETE_DIALOG:
					result = doDelete();
					break;

				case RESTORE_DIALOG:
					result = doRestore();
					break;

				case ENCODE_DIALOG:
					result = doEncode();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
				mErrorCount++;
			}
			return result;
		}

		/**
		 * Runs on the main thread and sends the result as a message delayed by 10 ms.
		 */
		protected void onPostExecute(final Boolean result) {
			LogUtils.logI(TAG, "onPostExecute");
			Message msg = new Message();
			msg.what = TASK_RESULT;
			msg.obj = result;
			// Completion goes through mDialogHanlder as TASK_RESULT, the same handler that receives
			// progress from the encrypt and decrypt helpers.
			mDialogHanlder.sendMessageDelayed(msg, 10);
		}

		private boolean doRestore() {
			boolean result = true;

			Uri contentUri = null;
			String SELECTION = "";
			String E_PATH = "";
			String O_PATH = "";
			String IS_DIR = "";

			switch (mType) {
			case 3:
				contentUri = Safebox.EnFile.CONTENT_URI;
				SELECTION = "_id=? ";
				E_PATH = "e_path";
				O_PATH = "o_path";
				IS_DIR = "is_dir";
				break;
			default:
				break;
			}

			// Ids are copied in reverse order into an array because mCheckedItems shrinks during
			// the loop; for example [5, 8, 9] becomes [9, 8, 5], so the last checked item is
			// restored first.
			int count = mCheckedItems.size();
			long[] id = new long[count];

			int k = 0;
			for (int i = count - 1; i >= 0; --i, ++k) {
				id[k] = mCheckedItems.get(i);
			}

			// Cancel is only checked between items; stopping work on the current item is left to
			// setCancel on mFileDecrypt.
			for (int i = 0; i < count && !mIsCancel; ++i) {

				// Progress is 1-based, so the first item shows as 1/mCount.
				publishProgress(i + 1L);
				long index = id[i];

				Uri uri = ContentUris.withAppendedId(contentUri, index);
				Cursor c = mContext.getContentResolver().query(uri, null, null,
						null, null);
				try {
					c.moveToPosition(0);

					String o_path = c.getString(c.getColumnIndex(O_PATH));
					final String e_path = c.getString(c.getColumnIndex(E_PATH));
					//when no sd card permission ,the o path replace by internal sd path
					if(!Utils.hasSDWritePermission(mContext.getApplicationContext()) && SDCardUtils.checkIsSDPath(mContext, o_path)) {
						String name = new File(o_path).getName();
						o_path = Environment.getExternalStorageDirectory() + "/SafeBox/" + name; 
					}
					// is_dir 0 means a single file and anything else a directory; this becomes the
					// 0 or 1 passed to init.
					int FileorDir = c.getInt(c.getColumnIndex(IS_DIR));
					
					File file = new File(e_path);
					// If the encrypted file is missing, the row and the list entry are both kept
					// and no error is counted.
					if (file.exists() && file.isFile()) {
						if (FileorDir == 0) {
							mFileDecrypt = new FileDecryptUtils();
							if (!mFileDecrypt
									.init(mContext, e_path, 0, FileDecryptUtils.FILE_DORESTORE, o_path,
											mDialogHanlder)) {
								// On a failed decrypt the row stays and the id remains in the
								// list, so it is still pending in saved state; continue still runs
								// the finally block that closes the cursor.
								result = false;
								mErrorCount++;
								continue;
							}
						} else {
							mFileDecrypt = new FileDecryptUtils();
							if (!mFileDecrypt
									.init(mContext, e_path, 1, FileDecryptUtils.FILE_DORESTORE, o_path,
											mDialogHanlder)) {
								result = false;
								mErrorCount++;
								continue;
							}
						}

						// The row is deleted only after a successful decrypt, and the id is then
						// removed under the list lock that onSaveInstanceState also takes.
						int flag = mContext.getContentResolver().delete(
								contentUri, SELECTION,
								new String[] { String.valueOf(index) });
						LogUtils.logW(TAG, "delete db :" + flag);
						synchronized (mCheckedItems) {
							mCheckedItems.remove(Long.valueOf(index));
						}
						mFileDecrypt = null;
						// Queues the restored path for the file scanner with false, where encrypt
						// passes true.
						FileDataBase.addItem2Queue(o_path, false, new File(
								o_path).isDirectory());
					}

				} catch (CursorIndexOutOfBoundsException e) {
					// A row that cannot be read is logged, but unlike doDelete it does not count
					// as an error here.
					LogUtils.logE(TAG,"CursorIndexOutOfBoundsException:" + e);
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
			// The scan runs after the loop, even when the loop stopped early on cancel.
			FileDataBase.startFileScan();
			return result;
		}

		private boolean doEncode() {
			boolean result = true;

			int count = mCheckedFileEnItems.size();
			String[] id = new String[count];

			int k = 0;
			// Paths are snapshotted in reverse order, just as the ids are in doRestore, because
			// the list shrinks as each path finishes.
			for (int i = count - 1; i >= 0; --i, ++k) {
				id[k] = mCheckedFileEnItems.get(i);
			}
			for (int i = 0; i < count && !mIsCancel; ++i) {
				publishProgress(i + 1L);
				String OsrcPath = id[i];
				File file = new File(OsrcPath);
				// A path that no longer exists is dropped from the list and counted as an error.
				if (file.exists()) {
					boolean isDir = false;
					if (file.isFile()) {
						mFileEncrypt = new FileEncryptUtils();
						mFileEncrypt.init(mContext, OsrcPath, FileEncryptUtils.TYPE_FILE, mDialogHanlder);
						// onEnd reports whether encryption succeeded; on failure the path stays in
						// the list and counts as an error.
						if (!mFileEncrypt.onEnd()) {
							result = false;
							mErrorCount++;
							continue;
						}
					} else {
						mFileEncrypt = new FileEncryptUtils();
						mFileEncrypt.init(mContext, OsrcPath, FileEncryptUtils.TYPE_DIR, mDialogHanlder);
						if (!mFileEncrypt.onEnd()) {
							result = false;
							mErrorCount++;
							continue;
						}
						isDir = true;
					}
					// Queues the source path for the scanner marked as encrypted, along with
					// whether it was a directory.
					FileDataBase.addItem2Queue(OsrcPath, true, isDir);
					mFileEncrypt = null;
					synchronized (mCheckedFileEnItems) {
						mCheckedFileEnItems.remove(OsrcPath);
					}
				} else {
					synchronized (mCheckedFileEnItems) {
						mCheckedFileEnItems.remove(OsrcPath);
					}
					result = false;
					mErrorCount++;
				}
			}

			FileDataBase.startFileScan();
			return result;
		}

		private boolean doDelete() {
			boolean result = true;

			Uri contentUri = null;
			String SELECTION = "";
			String _PATH = "";
			switch (mType) {
			case 3:
				contentUri = Safebox.EnFile.CONTENT_URI;
				SELECTION = "_id=? ";
				_PATH = "e_path";
				break;
			default:
				break;
			}

			int count = mCheckedItems.size();
			long[] id = new long[count];

			int k = 0;
			for (int i = count - 1; i >= 0; --i, ++k) {
				id[k] = mCheckedItems.get(i);
			}

			for (int i = 0; i < count && !mIsCancel; ++i) {

				publishProgress(i + 1L);
				long index = id[i];

				Uri uri = ContentUris.withAppendedId(contentUri, index);
				Cursor c = mContext.getContentResolver().query(uri, null, null,
						null, null);
				try {
					// A missing row makes getString throw CursorIndexOutOfBoundsException; that id
					// counts as an error, stays in the list, and the loop goes on.
					c.moveToPosition(0);
					String e_path = c.getString(c.getColumnIndex(_PATH));
					File file = new File(e_path);
					// Only an existing regular file is deleted, but the database row is removed in
					// either case.
					if (file.exists() && file.isFile())
						file.delete();
					mContext.getContentResolver().delete(contentUri, SELECTION,
							new String[] { String.valueOf(index) });
					synchronized (mCheckedItems) {
						mCheckedItems.remove(Long.valueOf(index));
					}
				} catch (CursorIndexOutOfBoundsException e) {
					LogUtils.logE(TAG, "CursorIndexOutOfBoundsException:" + e);
					result = false;
					mErrorCount++;
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
			return result;
		}
	}

	/**
	 * This is passed with MSG_DIALOG_FAIL so the activity can report how many items failed in which
	 * mode.
	 */
	public class FileDialogResult {
		/**
		 * mode is the dialog mode that failed and eCount is mErrorCount when the task finished.
		 */
		int mode;
		int eCount;
	}

	/**
	 * Any message from the progress dialog counts as a cancel request. The wait dialog is shown
	 * only once and only while a task is running; the flag stops the item loops, and setCancel
	 * asks the current helper to stop partway through its item.
	 */
	private Handler mProcessCancelHandler = new Handler() {
		@Override
		public void handleMessage(Message _msg) {
			if (mCancelDialog == null && mTaskIsLive) {
				mCancelDialog = createCancelDlg(mActivityHandler);
				mCancelDialog.show();
			}
			mIsCancel = true;
			switch (mMode) {
			case DELETE_DIALOG:
				// Delete has no helper to interrupt and stops at the next item check.
				break;

			case RESTORE_DIALOG:
				// A local copy is taken because the background thread may set mFileDecrypt to null
				// between the check and the call.
				FileDecryptUtils fileDecrypt = mFileDecrypt;
				if (fileDecrypt != null) {
					fileDecrypt.setCancel();
				}
				break;

			case ENCODE_DIALOG:
				FileEncryptUtils fileEncrypt = mFileEncrypt;
				if (fileEncrypt != null) {
					fileEncrypt.setCancel();
				}
				break;

			default:
				break;
			}
		}
	};
	/**
	 * This initializer runs at construction time; onCreate assigns it again from the attached
	 * activity.
	 */
	private BaseActivity mActivityHandler = (BaseActivity) getActivity();
}
