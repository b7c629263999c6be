/*
 * Hosts a picker that shows either a file list or a folder list, then a grid of files, and passes
 * dialog results back to whichever of these is showing. onCreate reads the selection settings from
 * intent extras. initFragments adds the first fragment, tagged "FileSelect". showFileFragment
 * later pushes a grid fragment, tagged "fileselect", onto the back stack. The shared
 * isFolderFragment flag records which of the two is on top. onActivityNotify uses that flag to
 * choose where dialog OK, FAIL and cancel results go, and the analytics page reported on pause and
 * resume depends on the file type.
 */
package com.melrolia.safebox.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.fragment.CommonGridFragment;
import com.melrolia.safebox.fragment.FileSelectGridFragment;
import com.melrolia.safebox.fragment.FileSelectListFragment;
import com.melrolia.safebox.fragment.FolderSelectFragment;
import com.melrolia.safebox.fragment.TaskFileDialog;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.MyAsyncTask;

public class FileSelectActivity extends BaseActivity {

	/**
	 * Static, so it is shared by every instance. A fresh start resets it; a recreated activity
	 * reads it back from the saved state.
	 */
	private static boolean isFolderFragment = true;
	public final static int LOADER_FOLDER = 0;
	public final static int LOADER_FILE = 1;

	private Fragment mFileSelectFragment;
	private String mFragmentTag = "FileSelect";
	/**
	 * Selection kind taken from the file_type extra: 3 picks FileSelectListFragment and any other
	 * value picks FolderSelectFragment; onPause and onResume report a page only for 0, 1 and 3.
	 */
	private int mFileType = 0;
	/**
	 * Passed on as the "select storage" argument, and only when mFileType is 3.
	 */
	private int mStorageType = -1;
	private long mAlbumID = 1;
	private String mAlbumName = "";
	private int mFromFragmentType = 0;

	@Override
	public void finish() {
		super.finish();
		// Runs on every finish, including the home button path in onOptionsItemSelected.
		MyAsyncTask.finishThead();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			isFolderFragment = savedInstanceState.getBoolean("is_folder_fragment");
			mAlbumID = savedInstanceState.getLong("album_id", 1);
			mAlbumName = savedInstanceState.getString("album_name", getString(R.string.photos));
		} else {
			isFolderFragment = true;
		}
		Intent intent = getIntent();
		// With no file_type extra the default 3 makes the list fragment the first screen.
		mFileType = intent.getIntExtra("file_type", 3);
		mStorageType=intent.getIntExtra("storage_type", 0);
		// These intent values are read after the saved state and replace the album ID and name
		// restored above; getStringExtra gives null when album_name is absent.
		mAlbumID = intent.getLongExtra("album_id", 1);
		mAlbumName = intent.getStringExtra("album_name");
		mFromFragmentType = intent.getIntExtra("from_fragment_type", 0);
		initFragments(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// mFileSelectFragment only ever holds a list or a folder fragment, so here it is the list,
		// which handles back itself and returns true only when the activity should go back too.
		if (!(mFileSelectFragment instanceof FolderSelectFragment)) {
			if (mFileSelectFragment != null) {
				boolean root = ((FileSelectListFragment) mFileSelectFragment).onBackPressed();

				if (root) {

					super.onBackPressed();
				}

			} else {
				super.onBackPressed();
			}
		} else {
			((FolderSelectFragment) mFileSelectFragment).initCustActionBar(getCustActionBar());
			isFolderFragment = true;
			super.onBackPressed();

		}
	}

	@Override
	public void onActivityNotify(int code, Object obj) {
		super.onActivityNotify(code, obj);
		switch (code) {
		// A cancelled dialog makes the list fragment in the container reload its files and refresh
		// its action bar, passing 1000.
		case Constants.MSG_DIALOG_CANCEL: {

			FragmentManager fragmentManager = getFragmentManager();
			Fragment frg = fragmentManager.findFragmentById(android.R.id.content);
			if (frg instanceof FileSelectListFragment) {
				((FileSelectListFragment) frg).fileListResetLoader();

				((FileSelectListFragment) frg).refreshAcionBar(1000);
			}
		}

			break;

		case Constants.MSG_DIALOG_OK:
			// While the first fragment is on top, results go to mFileSelectFragment; otherwise the
			// container is searched, and the grid is found by the "fileselect" tag from
			// showFileFragment.
			if (isFolderFragment) {
				if (mFileSelectFragment instanceof FolderSelectFragment) {

					((FolderSelectFragment) mFileSelectFragment).doNext((Integer) obj);

				} else if (mFileSelectFragment != null) {
					((FileSelectListFragment) mFileSelectFragment).doNext((Integer) obj);
				}
			} else {
				FragmentManager fragmentManager = getFragmentManager();
				Fragment frg = fragmentManager.findFragmentById(android.R.id.content);
				if (frg instanceof FileSelectListFragment) {
					FileSelectListFragment vgFragment = ((FileSelectListFragment) frg);

					if (vgFragment != null)
						vgFragment.doNext((Integer) obj);
				} else {
					CommonGridFragment cgFragment = (CommonGridFragment) fragmentManager.findFragmentByTag("fileselect");

					if (cgFragment != null)
						cgFragment.doNext((Integer) obj);
				}
			}
			break;
		case Constants.MSG_DIALOG_FAIL:
			if (isFolderFragment) {
				if (mFileSelectFragment instanceof FolderSelectFragment) {
					((FolderSelectFragment) mFileSelectFragment).showFailDialog((Integer) obj);
				} else if (mFileSelectFragment != null) {
					// A failure can arrive as a TaskFileDialog.FileDialogResult or as an Integer,
					// and each is passed to the overload of showFailDialog that matches it.
					if (obj instanceof TaskFileDialog.FileDialogResult)
						((FileSelectListFragment) mFileSelectFragment).showFailDialog((TaskFileDialog.FileDialogResult) obj);
					else
						((FileSelectListFragment) mFileSelectFragment).showFailDialog((Integer) obj);
				}

			} else {

				FragmentManager fragmentManager = getFragmentManager();
				Fragment frg = fragmentManager.findFragmentById(android.R.id.content);
				if (frg instanceof FileSelectListFragment) {
					FileSelectListFragment vgFragment = ((FileSelectListFragment) frg);

					if (vgFragment != null)
						if (obj instanceof TaskFileDialog.FileDialogResult)
							vgFragment.showFailDialog((TaskFileDialog.FileDialogResult) obj);
						else
							vgFragment.showFailDialog((Integer) obj);
				} else {
					CommonGridFragment cgFragment = (CommonGridFragment) fragmentManager.findFragmentByTag("fileselect");
					if (cgFragment != null) {
						if (obj instanceof TaskFileDialog.FileDialogResult)
							cgFragment.showFailDialog((TaskFileDialog.FileDialogResult) obj);
						else
							cgFragment.showFailDialog((Integer) obj);
					}
				}
			}
			break;
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The album name is not saved, so onCreate falls back to its default string when it reads
		// saved state.
		outState.putBoolean("is_folder_fragment", isFolderFragment);
		outState.putLong("album_id", mAlbumID);

	}

	private void initFragments(Bundle state) {
		// Adds only when the container is empty, so a fragment that was already restored after
		// recreation is not added a second time; that one is looked up by its tag.
		if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
			FragmentManager fm = getFragmentManager();
			if (state != null) {
				mFileSelectFragment = fm.findFragmentByTag(mFragmentTag);
			}
			
			if (mFileSelectFragment == null) {
				Bundle bundle = new Bundle();
				// For file type 3 the list fragment also receives the storage type; the folder
				// fragment instead gets this activity through setContext.
				if(mFileType==3){
					bundle.putInt("select storage", mStorageType);
					mFileSelectFragment = new FileSelectListFragment();
				}else{
					mFileSelectFragment = new FolderSelectFragment();
					((FolderSelectFragment) mFileSelectFragment).setContext(this);
				}
				bundle.putInt("type_fragment", mFileType);
				mFileSelectFragment.setArguments(bundle);
			}
			FragmentTransaction fragmentTrans = getFragmentManager().beginTransaction();
			fragmentTrans.add(android.R.id.content, mFileSelectFragment, mFragmentTag);
			fragmentTrans.commit();
		} else {
			// After recreation the framework has already restored the fragment, so only the
			// reference is taken back, using the same tag.
			mFileSelectFragment = getFragmentManager().findFragmentByTag(mFragmentTag);
		}
	}

	/**
	 * Replaces the first fragment with a grid and adds it to the back stack, so back returns to
	 * the first fragment; clearing isFolderFragment sends later dialog results to the grid.
	 */
	public void showFileFragment(int position,String selectData) {
		isFolderFragment = false;
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		FileSelectGridFragment fileFragment=FileSelectGridFragment.newInstance(this,position,selectData,mFileType);
		fragmentTransaction.replace(android.R.id.content, fileFragment, "fileselect");
		fragmentTransaction.setTransition(4097);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public long getAlbumID() {
		return mAlbumID;
	}

	public String getAlbumName() {
		return mAlbumName;
	}

	/**
	 * The int field is widened to long on return.
	 */
	public long getFromFragmentType() {
		return mFromFragmentType;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must match the page names given in onResume; any file type other than 0, 1 or 3 reports
		// no page.
		if (mFileType == 0) {
			AnalysisUtil.onPause(this, "album_select_view");
			AnalysisUtil.onPause(this, AppInfoConst.PAGE_ALBUM_SELECT_VIEW);
		} else if (mFileType == 1) {
			AnalysisUtil.onPause(this, "video_select_view");
			AnalysisUtil.onPause(this, AppInfoConst.PAGE_VIDEO_SELECT_VIEW);
		} else if (mFileType == 3) {
			AnalysisUtil.onPause(this, "file_select_view");
			AnalysisUtil.onPause(this, AppInfoConst.PAGE_FILE_SELECT_VIEW);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mFileType == 0) {
			AnalysisUtil.onResume(this, "album_select_view");
			AnalysisUtil.onResume(this, AppInfoConst.PAGE_ALBUM_SELECT_VIEW);
		} else if (mFileType == 1) {
			AnalysisUtil.onResume(this, "video_select_view");
			AnalysisUtil.onResume(this, AppInfoConst.PAGE_VIDEO_SELECT_VIEW);
		} else if (mFileType == 3) {
			AnalysisUtil.onResume(this, "file_select_view");
			AnalysisUtil.onResume(this, AppInfoConst.PAGE_FILE_SELECT_VIEW);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalysisUtil.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalysisUtil.onStop(this);
	}
}
