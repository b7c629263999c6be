/*
 * Copies or moves a list of files and directories into a target folder on a background AsyncTask,
 * reporting progress through CommonDlgFragment. Callers first fill the selection with copyFileList
 * and then call PasteThread; the task reads that list, and onPostExecute clears it and posts a
 * finish, cancel or failure message to the caller's Handler. A move within one storage volume is a
 * plain rename with no dialog, while a copy or a cross-volume move copies recursively and then
 * deletes each source. Cancelling the progress dialog sets a static flag that the copy and delete
 * steps check as they go.
 */
package com.melrolia.safebox.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.fragment.CommonDlgFragment;
import com.melrolia.safebox.util.storage.StorageVolumeUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class FileOperator {
	private static final String TAG = "FileOperator";
	/**
	 * Result codes returned by CopyFile and MoveFile and read by onPostExecute; 0 means success.
	 */
	private final int FILE_OPERATION_SUCCESS = 0;
	private final int FILE_OPERATION_FAILED = 1;
	private final int FILE_OPERATION_WRONG_PARAMETER = 2;
	private final int FILE_OPERATION_FAILED_ORG_PATH = 3;
	private final int FILE_OPERATION_FAILED_CANCEL = 4;   // operation cancelled

	private Context mContext;
	private volatile boolean stop;

	private static final boolean DEBUG = true;

	private boolean mMoving = false;
	private ArrayList<String> mCurFileNameList = new ArrayList<String>();
	/**
	 * Static, so one cancel status is shared by every FileOperator; cleared when a paste task is
	 * created and again when it finishes.
	 */
	private static boolean isOperationCanceled = false;

	public static final int MAX_DIR_LENGTH = 1000;

	private Handler mUpdateHandler = null;

	public void setUpdateHandler(Handler handler) {
		mUpdateHandler = handler;
	}
    
	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * constructs this FileOperator; the progress dialog sends MSG_COMMONDLG_CANCEL here.
	 */
	private android.os.Handler mProcessCancelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case Constants.MSG_COMMONDLG_CANCEL: // progress dialog cancelled
				setOperationCancelStatus(true);
				break;

			default:
				break;
			}
		}
	};

	public FileOperator(Context context) {
		this.mContext = context;

	}

	/**
	 * Never assigned in this class, so it stays null and listFiles(mFilter) returns every child.
	 */
	private FilenameFilter mFilter;

	/**
	 * Counts a file that is already gone as deleted and advances the progress dialog by one for
	 * each deleted entry; once cancelled it returns false without deleting.
	 */
	private boolean deleteSingleFile(File file) {

		boolean bRet = false;

		if (isOperationCanceled) {
			return false;
		}

		bRet = file.delete();

		if (bRet || (!file.exists())) {
			CommonDlgFragment.updateProgress(1L);
			bRet = true;
		}

		return bRet;
	}

	/**
	 * Replaces the pending selection with the given paths, or leaves it empty for null; must run
	 * before PasteThread, whose task reads this list.
	 */
	public void copyFileList(ArrayList<String> filelist) {
		synchronized (mCurFileNameList) {
			mCurFileNameList.clear();
			if (filelist != null) {
				this.mCurFileNameList.addAll(filelist);
			}
		}
	}

	/**
	 * Starts the task and returns true at once; the outcome arrives later as a message on handler.
	 */
	public boolean PasteThread(String path, boolean bMove, Handler handler) {
		PasteAsyncTask cpyThread = new PasteAsyncTask(path, null, bMove, handler);
		cpyThread.execute();
		return true;
	}
	/**
	 * removePath, when non-empty, is deleted recursively before copying starts.
	 */
	public boolean PasteThread(String path, String removePath, boolean bMove, Handler handler) {
		PasteAsyncTask cpyThread = new PasteAsyncTask(path, removePath, bMove, handler);
		cpyThread.execute();
		return true;
	}

	/** Copy file to target path.
	 *
	 * @param file
	 * @param dest
	 * @return 0 for success, otherwise an error code.
	 */
	private int CopyFile(File file, String dest) {
		// Directories are recreated under dest and their children copied depth-first, stopping at
		// the first child that fails and returning its code; plain files go through
		// FileUtils.copyFile, whose non-null result counts as success.
		String destPath;

		if ((null == file) || (null == dest)) {
			Log.e(TAG, "CopyFile: null parameter");
			return FILE_OPERATION_WRONG_PARAMETER;
		}

		String name = file.getName();

		if (file.isDirectory()) {
			// check dir
			destPath = FileUtils.makePath(dest, name);
			File destFile = new File(destPath);

			if (DEBUG)
				Log.d(TAG, "destFile=" + destFile);
			int suffix = 1;
			// Example: copying a folder named photos into a place that already has photos creates
			// photos 1, or photos 2 if that exists too.
			while (destFile.exists()) {
				// append a number until the name is free
				destPath = FileUtils.makePath(dest, name + " " + suffix++);
				destFile = new File(destPath);
			}
			
			if (FileUtils.isMaxFileName(destFile.getName()) > 0) {
				Log.e(TAG, "Create dir : [" + destPath + "] Failed! - Long name");
				return FILE_OPERATION_FAILED;
			}

			// Checked before each directory is created, so a cancel stops the walk at the next
			// directory.
			if (isOperationCanceled) {
				return FILE_OPERATION_FAILED_CANCEL;
			}
			
			if (!destFile.mkdirs()) {
				Log.e(TAG, "Create dir : [" + destPath + "] Failed!");
				return FILE_OPERATION_FAILED;
			}
			
			long fileSize = file.length();

			// Advances progress by the length File reports for the directory entry itself.
			CommonDlgFragment.updateProgress(fileSize);

			int iRet = 0;
			File[] files = file.listFiles(mFilter);
			if (files != null) {
				for (File child : files) {
					if (null != child && child.exists()) {
						iRet = CopyFile(child, destPath);
						if (iRet != 0)
							break;
					}
				}
				Log.v(TAG, "CopyFile >>> " + file.getAbsolutePath() + "," + dest);
			} else {
				// listFiles returns null when the directory cannot be read.
				return FILE_OPERATION_FAILED;
			}
			return iRet;
		} else {// copy file

			String destFile = FileUtils.copyFile(file.getAbsolutePath(), dest);
			if (destFile != null) {
				return FILE_OPERATION_SUCCESS;
			}
			return FILE_OPERATION_FAILED;
		}
	}

	/** Move file to target path.
	 *
	 * @param f
	 * @param dest
	 * @return 0 for success, 1 for Fail to move, 2 for null parameter.
	 */
	private int MoveFile(String f, String dest) {
		// Only used when source and target lie on the same volume, because File.renameTo generally
		// cannot move across file systems.
		if ((null == f) || (null == dest)) {
			Log.e(TAG, "CopyFile: null parameter");
			return FILE_OPERATION_WRONG_PARAMETER;
		}
		Log.d(TAG, "MoveFile-->Src:[" + f + "] --> Dst:[" + dest + "]");
		// Moving an entry into the folder it already sits in is reported as success with nothing
		// done.
		if ((dest + File.separator)
				.equals((new File(f).getParent()) + File.separator)) {
			return FILE_OPERATION_SUCCESS;
		}
		boolean bRet = true;
		File file = new File(f);
		String name = file.getName();

		String newPath = FileUtils.makePath(dest, name);
		int suffix = 0;

		int iDotPos = file.getName().lastIndexOf('.');
		String strFileName = "";
		String strExtFileName = "";
		if (iDotPos != -1) {
			strExtFileName = file.getName().substring(iDotPos);
			strFileName = file.getName().substring(0, iDotPos);
		} else {
			strFileName = file.getName();
		}

		// Unlike CopyFile, the counter starts at 0 with no space: a taken a.txt becomes a0.txt,
		// then a1.txt.
		while ((new File(newPath)).exists()) {
			// append a number until the name is free
			newPath = dest + File.separator + strFileName + suffix++
					+ strExtFileName;
		}

		try {
			bRet = file.renameTo(new File(newPath));
			if (bRet) {
				return FILE_OPERATION_SUCCESS;
			} else {
				return FILE_OPERATION_FAILED;
			}
		} catch (SecurityException e) {
			Log.e(TAG, "Fail to move file," + e.toString());
			return FILE_OPERATION_FAILED;
		}
	}

	/** Judge the two files in the same file system or not.
	 *
	 * @param from
	 * @param to
	 * @return true for the two files in one file system, false for not.
	 */
	private boolean isSameFileSystemType(String from, String to) {

		// Each path is matched to a mount point by substring, and when several match, the last one
		// in the array wins. A path outside every mount point yields false, which sends a move
		// down the copy-and-delete route.
		String[] mMountPoints = StorageVolumeUtil.getAllVolumePath();

		assert mMountPoints != null;

		int iFromMountIndex = -1;
		int iToMountIndex = -1;

		for (int i = 0; i < mMountPoints.length; i++) {
			if (from.contains(mMountPoints[i])) {
				iFromMountIndex = i;
			}
		}

		for (int i = 0; i < mMountPoints.length; i++) {
			String strToStorage = to + File.separator;
			if (strToStorage.contains(mMountPoints[i])) {
				iToMountIndex = i;
			}
		}

		if ((iFromMountIndex != -1) && (iToMountIndex != -1)) {
			if (iFromMountIndex == iToMountIndex) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/** 
	 * delete the file from targe path recursively
	 * 
	 */
	public boolean DeleteFile(File file) {
		// Deletes depth-first and returns false at the first entry that cannot be deleted, leaving
		// the rest in place; an unreadable directory also returns false.
		if (file == null) {
			Log.e(TAG, "DeleteFile: null parameter");
			return false;
		}

		boolean bSuccess = false;
		boolean isDir = file.isDirectory();
		if (isDir) {
			File[] files = file.listFiles();
			if(files == null)
			{
				return false;
			}
			for (File child : files) {
				if (child != null) {
					bSuccess = DeleteFile(child);
					if (!bSuccess) {
						return false;
					}
				}
			}
		}
		bSuccess = deleteSingleFile(file);
		return bSuccess;
	}


	public void clear() {
		synchronized (mCurFileNameList) {
			this.mCurFileNameList.clear();
		}
	}
	public static void setOperationCancelStatus(boolean isCancel) {
		isOperationCanceled = isCancel;
	}

	public static boolean getOperationCancelStatus() {
		return isOperationCanceled;
	}

	/**
	 * Removes a source after its move-copy succeeds. Children go through DeleteFile, so they
	 * update progress and honour cancel, but the root itself is deleted directly without either.
	 */
	private boolean deleteLeftFile(File file) {
		if (file == null) {
			Log.e(TAG, "deleteLeftFile: null parameter");
			return false;
		}
		boolean bSuccess = false;
		boolean isDir = file.isDirectory();
		if (isDir) {
			File[] files = file.listFiles();
			if(files == null)
			{
				return false;
			}
			for (File child : files) {
				if (child != null) {
					bSuccess = DeleteFile(child);
					if (!bSuccess) {
						return false;
					}
				}
			}
		}
		bSuccess = file.delete();
		return bSuccess;
	}

	private class PasteAsyncTask extends AsyncTask<Void, Long, Void> {

		private int m_iResult = 0;
		private String mPath;
		String mRemovePath;
		private boolean m_bMove = false;
		private boolean m_bSameFileSystem = false;
		private Handler mHandler;

		/**
		 * Runs on the caller's thread. It judges the volume from the first selected path only,
		 * clears any earlier cancel, and shows the progress dialog unless this is a same-volume
		 * move; mContext must be an Activity for that dialog.
		 */
		public PasteAsyncTask(String strPath, String removePath, boolean bMove, Handler handler) {

			m_iResult = FILE_OPERATION_SUCCESS;
			mPath = strPath;
			mRemovePath = removePath;
			m_bMove = bMove;
			mHandler = handler;
			
			if (mCurFileNameList.size() != 0) {
				m_bSameFileSystem = isSameFileSystemType(mCurFileNameList.get(0), strPath);
			} else {
				m_bSameFileSystem = true;
			}

			setOperationCancelStatus(false);
			
			if ((!m_bMove) || (!m_bSameFileSystem)) {
				if (m_bMove) {
					CommonDlgFragment.showCustPrgDlg((Activity) mContext,
							R.string.operation_moving, 0L, mProcessCancelHandler);
				} else {
					CommonDlgFragment.showCustPrgDlg((Activity) mContext,
							R.string.fih_file_browser_copying_txt, 0L,
							mProcessCancelHandler);
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// An empty selection does nothing, and onPostExecute then reports success.
			if (mCurFileNameList.size() != 0) {
				if (m_bMove) {
					// Same-volume move: rename each entry and stop at the first failure, with no
					// size totals or progress.
					if (m_bSameFileSystem) {
						for (String f : mCurFileNameList) {
							m_iResult = MoveFile(f, mPath);
							if (m_iResult != FILE_OPERATION_SUCCESS) {        //exit when copy/move failed.
								break;
							}
						}
						return null;

					}
				}

				// The summed size reaches onProgressUpdate as the dialog's total.
				long totalSize = 0;
				for (String f : mCurFileNameList) {
					totalSize += FileUtils.getFileLength(f);
				}

				Log.e("55", "TOTAL SIZE: [" + totalSize + "]");

				publishProgress(totalSize);
				
				
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			
				if(!TextUtils.isEmpty(mRemovePath))
				{
					DeleteFile(new File(mRemovePath));
				}

				for (String f : mCurFileNameList) {
					if (m_bMove) {
						// A source is deleted only after its copy succeeds; at the first failure
						// the loop stops and that source and all later ones stay in place.
						m_iResult = CopyFile(new File(f), mPath);

						if (m_iResult == FILE_OPERATION_SUCCESS) {
							deleteLeftFile(new File(f));
						} else {
							break;
						}
					} else {
						m_iResult = CopyFile(new File(f), mPath);

						if (m_iResult != FILE_OPERATION_SUCCESS) {
							break;
						}
					}
				}

				return null;
			} else {
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			super.onProgressUpdate(progress);
			// Resets progress to 0 and sets the summed size as the total.
			CommonDlgFragment.updateProgress(0L, progress[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			clear();
			int msgid = Constants.MSG_FILELIST_MSG_PASTE_FINISH; // add new finished

			// Cancel takes priority over the stored code: any non-success result while the flag is
			// set is reported as an abort.
			if (m_iResult != FILE_OPERATION_SUCCESS && isOperationCanceled) {
				Toast.makeText(mContext, R.string.fih_file_browser_operation_aborted, Toast.LENGTH_SHORT).show();
				msgid = Constants.MSG_FILELIST_MSG_PASTE_CANCEL; // copy aborted
			} else {
				switch (m_iResult) {
				case FILE_OPERATION_SUCCESS:
					Toast.makeText(mContext,
							R.string.fih_file_browser_file_pasted_txt,
							Toast.LENGTH_SHORT).show();
					msgid = Constants.MSG_FILELIST_MSG_PASTE_FINISH; // add new finished
					break;
				case FILE_OPERATION_FAILED_ORG_PATH:
					if(m_bMove)
					{
						Toast.makeText(mContext,
								R.string.fih_file_browser_error_move_to_org,
								Toast.LENGTH_SHORT).show();
					}
					
					else
					{
						Toast.makeText(mContext,
								R.string.fih_file_browser_error_copy_to_org,
								Toast.LENGTH_SHORT).show();
					}
					msgid = Constants.MSG_FILELIST_MSG_PASTE_FAILED; // copy error
					break;
				case FILE_OPERATION_FAILED:
					Toast.makeText(mContext,
							R.string.fih_file_browser_error_gen_operation,
							Toast.LENGTH_SHORT).show();
					msgid = Constants.MSG_FILELIST_MSG_PASTE_FAILED; // copy error
					break;
				// Other codes, such as wrong parameter, or the cancel code when the flag is not
				// set, keep the finish message and show no toast.
				default:
					break;
				}
			}

			// mHandler must be non-null, since this message is always sent.
			Message msg = mHandler.obtainMessage(msgid);
			msg.sendToTarget();
			// Same condition as in the constructor, so a dialog is dismissed only if one was
			// shown.
			if ((!m_bMove) || (!m_bSameFileSystem)) {
				CommonDlgFragment.dismissDlgFragment();
			}
			isOperationCanceled = false;
			mMoving = false;
		}
	}

}
