/*
 * Lets the user browse the folders of one storage volume, pick files and hand the selection to a
 * TaskFileDialog. onActivityCreated sets the start folder from the volume's data. Each onResume
 * runs a task that posts FILELIST_MSG_UPDATE to the handler, which leads through
 * fileListResetLoader and beginRefreshTask to LocalRefreshTask; that task lists the folder off the
 * main thread, and endRefreshTask sorts the entries and gives them to the adapter. Opening a
 * folder or going back changes mCurrentPath and lists again. The same handler turns selection
 * messages from the action bar, the adapter and the dialog into action bar label and count
 * updates.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.util.LogUtils;
import com.melrolia.safebox.util.SDCardUtils;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.util.storage.StorageItemData;
import com.melrolia.safebox.view.CustActionBar;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileSelectListFragment extends BaseListFragment
    {

    /**
     * Tag used for this fragment's log lines.
     */
    private final static String CLASS_TAG = "FileSelectListFragment";
    
    private View mEmptyView;
    
    private View mListLayout;
    private View mEmptyArea;
    
    private TextView mFilePath;
    
    private ProgressBar mProgressBar;
    
    /**
     * Read by every listing and by the path label; stays null until onActivityCreated fills it
     * from the storage data.
     */
    private String mCurrentPath = null;//此路径是包括地址开头的路径显示为正常路径,例如可以是/mnt/sdcard/a/b/c/d

    private FileListAdapter mAdapter;

    /**
     * Bundle key under which the selected paths are kept across recreation.
     */
    private static final String SELECTED_FILE_LIST = "select_file_list";

    private Activity mActivity;

    private BaseActivity mActivityNew;

    private StorageItemData mStorageData;

    /**
     * Storage type from the fragment arguments; SDCardUtils uses it to find the volume and its
     * root path.
     */
    private int mStorageType = -1;
    
    /**
     * The public codes 1000 to 1004 differ from the private 0x01 and 0x02, so one handler can tell
     * both sets apart.
     */
    public static final int MSG_REFRESH_ACTIONBAR = 1000;
    
    public static final int MSG_SELECTALL = 1001;
    
    public static final int MSG_UNSELECTALL = 1002;
    
    public static final int MSG_NOFILE = 1003;
    
    /**
     * The handler has no case for this code, so it falls to refreshAcionBar, which leaves the
     * label alone and only updates the selection count.
     */
    public static final int MSG_UPDATE_NUMBER = 1004;
    
    private static final int FILELIST_MSG_UPDATE = 0x01;
    
    private static final int FILELIST_MSG_SHOW_PROGRESS = 0x02;
    
    /**
     * Built with no looper argument, so it uses the looper of the thread that constructs the
     * fragment; the adapter and the task dialog receive this same handler.
     */
    private Handler mHandler = new Handler(){
        @Override  
        public void handleMessage(Message msg) {  
        	
        	switch (msg.what) {
				case FILELIST_MSG_UPDATE:
					fileListResetLoader();
					break;
				case FILELIST_MSG_SHOW_PROGRESS:
					break;
				case MSG_NOFILE:
				    SmartToast.makeText_2(getActivity(), getActivity().getString(R.string.file_no_exist), Toast.LENGTH_SHORT).show();
				    break;
				// MSG_SELECTALL, MSG_UNSELECTALL, MSG_UPDATE_NUMBER and any other unknown code end
				// up here.
				default:
					refreshAcionBar(msg.what);
					break;
			}
        }  
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityNew = (BaseActivity) getActivity();
        // The caller must put an int under "select storage" in the arguments; without it getInt
        // returns 0.
        mStorageType = getArguments().getInt("select storage");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
      
        View root = inflater.inflate(R.layout.fileselect_list, container, false);
        mEmptyView = root.findViewById(R.id.empty_content);
        
        mEmptyArea = root.findViewById(R.id.empty_area);
        mListLayout = root.findViewById(R.id.list_layout);
        
        mFilePath = (TextView)root.findViewById(R.id.text_file_path);
        
        mProgressBar = (ProgressBar)root.findViewById(R.id.progress_loding);
        // The spinner stays visible until the first listing reaches endRefreshTask.
        mProgressBar.setVisibility(View.VISIBLE);
        
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyArea.setVisibility(View.GONE);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The volume is looked up here, and the start folder is its root unless mCurrentPath
        // already holds a value.
        mStorageData = SDCardUtils.getStorageFromType(getActivity(), mStorageType);
        if(mCurrentPath == null && mStorageData != null){
        	mCurrentPath = mStorageData.getPath();
        }
        
        //路径初始化
        setPathStr();
        
        mAdapter = new FileListAdapter(getActivity(),mHandler);
        setListAdapter(mAdapter);
        getListView().setDivider(null);
        // restore the selection from the saved instance state
        if (savedInstanceState != null) {
            // Puts back the selection that onSaveInstanceState stored under SELECTED_FILE_LIST.
            ArrayList<String> list = savedInstanceState.getStringArrayList(SELECTED_FILE_LIST);
            if (!list.isEmpty()) {
                mAdapter.setSelectList(list);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume lists the current folder again, so changes made while paused show up.
        startRefreshTask();
        
        AnalysisUtil.onResume(getActivity(), "file_select_view");
        AnalysisUtil.onResume(getActivity(), AppInfoConst.PAGE_FILE_SELECT_VIEW);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(SELECTED_FILE_LIST, mAdapter.getSelectList());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {       
    	//判断是否是文件夹，更新当前路径
    	File file = mAdapter.getItem(position); 
    	// Only folders are handled here: opening one drops the selection and sends MSG_SELECTALL,
    	// which resets the button label to "select" for the new folder.
    	if (file.isDirectory()){
    	    openDirectory(file.getAbsolutePath());
    	    mAdapter.clearSelectFiles();
            mHandler.sendEmptyMessage(MSG_SELECTALL);
    	}
    }

    /**
     * Keeps only entries that are not hidden; for example ".nomedia" is dropped, because on
     * Android a name starting with a dot counts as hidden.
     */
    private static class FileShowFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
          File f = new File(dir.getAbsolutePath() + File.separator + filename);
          return f != null && !f.isHidden();
        }
    }
    
    
    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        actionbar.setOnActionBarNotifyListener(mOnActionBarNotifyListener);
        actionbar.setActionBarMode(CustActionBar.ACTION_CUST_EDITOR);
        actionbar.setActionImageResource(CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, R.drawable.menu_encrypt);
        actionbar.setActionVisibility(CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, true);
        actionbar.setTitle(getString(R.string.pick_file));
        // Sets the starting label of the select button and the count shown.
        mHandler.sendEmptyMessage(MSG_SELECTALL);
        super.initCustActionBar(actionbar);
    }

    private CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {
        @Override
        public void onActionBarClick(int btn) {
            switch (btn) {
                case CustActionBar.ACTION_CUST_ITEM_ID_BACK:
                    // onBackPressed returns true only when the fragment cannot go up a level, and
                    // only then does the activity handle back itself.
                    if (onBackPressed()) {
                        getActivity().onBackPressed();
                    }
                    break;
                case CustActionBar.ACTION_CUST_ITEM_ID_SELECT:
                    if(mAdapter!=null){
                        // Toggles the selection; the message names the label to show next, so
                        // after selecting all the button offers "unselect".
                        if(!mAdapter.isSelectAll()){
                            mAdapter.selectAll();
                            mHandler.sendEmptyMessage(MSG_UNSELECTALL);
                        }else{
                            mAdapter.unSelectAll();
                            mHandler.sendEmptyMessage(MSG_SELECTALL);
                        }
                    }
                    break;
                    case CustActionBar.ACTION_CUST_ITEM_ID_ACTION1:
                        // At least one selected entry is needed before the task dialog opens.
                        if (mAdapter==null||mAdapter.getSelectList().size()<=0){
                            Toast.makeText(getActivity(), getActivity().getString(R.string.no_select), Toast.LENGTH_SHORT).show();
                        }else {
                            // The dialog gets the current selected list and the handler.
                            TaskFileDialog dialog = new TaskFileDialog(mAdapter.getSelectList(),mHandler);
                            dialog.show(getFragmentManager(), "ENCODE");  
                        }
                        break;
                default:
                    break;
            }
        }

        @Override
        public void onActionBarModeChange(int origin, int now) {
        }
    };

    /**
     * use path to open directory, update show
     * 
     * @param path
     * @return true, open directory success, update show false, open directory
     *         failed, do noting
     */
    private boolean openDirectory(String path) {
        LogUtils.logD(CLASS_TAG, "Open DIR: [" + path + "]");
        // A null path comes from getParent on a path with no parent; it falls back to the volume
        // root, or to external storage if that lookup throws.
        if (path == null) {
            try {
                mCurrentPath = SDCardUtils.getStoragePath(getActivity(), mStorageType);
            } catch (Exception e) {
                LogUtils.logE(CLASS_TAG, "Get Root Failed!!");
                mCurrentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        } else {
        	mCurrentPath = path;
        }
        // mCurrentPath is already changed at this point; if the label cannot be built, the folder
        // is not listed again.
        boolean ok = setPathStr();
        if (!ok) {
            return false;
        }
        fileListResetLoader();
        return true;
    }

    private void startRefreshTask() {
        // The serial executor queues this behind other serial tasks before onPostExecute runs.
        new RefreshFileListTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
    }

    private class RefreshFileListTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // No work is done in the background; the task only moves the reload onto the main
            // thread after its turn in the serial queue.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // mActivity is set in onAttach, so this does nothing before the fragment is attached.
            if (result && mActivity != null) {
                mActivity.invalidateOptionsMenu();  // update options menu
                mHandler.sendEmptyMessage(FILELIST_MSG_UPDATE);
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
        }
    }

    // returns true at the storage root or when the parent can't be opened,
    // false once the parent directory is shown
    public boolean onBackPressed() {
        // At the volume root, back is left to the activity.
        if (isRoot(mCurrentPath) || mCurrentPath == null) {
            return true;
        }
        mAdapter.clearSelectFiles();
        mHandler.sendEmptyMessage(MSG_SELECTALL);
        // Example: from /mnt/sdcard/a/b the parent /mnt/sdcard/a opens, openDirectory returns
        // true, and false is returned so the activity does not close.
        return !openDirectory(new File(mCurrentPath).getParent());
    }

    private boolean isRoot(String path) {
        return SDCardUtils.isMountPoint(getActivity(), path);
    }

    public void fileListResetLoader() {
        // Nothing is listed while the fragment is hidden; the next onResume starts the chain
        // again.
        if (!isVisible()) {
            return;
        }
       
        beginRefreshTask();
    }

    private void beginRefreshTask() {
    	showLoaderProgressDialogThread();
    	// The path is copied into the task's parameters when the task starts, so changing
    	// mCurrentPath later does not affect this run.
    	new LocalRefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,  
        		new String[]{mCurrentPath});
    }
    
    private void showLoaderProgressDialogThread() {
        new showLoaderDialogTsk(mHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }
    
    private class showLoaderDialogTsk extends AsyncTask<Void, Void, Void> {
        private Handler mHandler;
        
        public showLoaderDialogTsk(Handler handler) {
            mHandler = handler;
        }

        @Override
        protected Void doInBackground(Void... voids) {
        	try {
        		// Waits about one second off the main thread, then posts
        		// FILELIST_MSG_SHOW_PROGRESS to the handler.
        		Thread.sleep(1000);
        	} catch (InterruptedException e){
        		
        	}
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Message msg = mHandler.obtainMessage();
            msg.what = FILELIST_MSG_SHOW_PROGRESS;
            msg.sendToTarget();
        }
    }
    
    //this is called from LocalRefreshTask.onPostExecute
    private void endRefreshTask(ArrayList<File> data) {
        
        mProgressBar.setVisibility(View.GONE);
        // A non-empty result shows the list; an empty one clears the adapter data and shows the
        // empty area.
        if(!data.isEmpty()){
            sort(data);
            mAdapter.setData(data);
            mAdapter.notifyDataSetChanged();
            mListLayout.setVisibility(View.VISIBLE);
            mEmptyArea.setVisibility(View.GONE);
        }else{
            mAdapter.setData(null);
            mListLayout.setVisibility(View.GONE);
            mEmptyArea.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Puts folders first, then files, each group by name ignoring case; example: [b.txt, Music,
     * a.jpg, docs] becomes [docs, Music, a.jpg, b.txt].
     */
    private void sort(List<File> list) {
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File object1, File object2) {
                int result = -1;
                if (object1 != null && object2 != null) {
                    if (object1.isDirectory() && object2.isDirectory()) {
                        result = object1.getName().compareToIgnoreCase(object2.getName());
                    } else if (object1.isDirectory() && !object2.isDirectory()) {
                        result = -1;
                    } else if (object2.isDirectory() && !object1.isDirectory()) {
                        result = 1;
                    } else {
                        result = object1.getName().compareToIgnoreCase(object2.getName());
                    }
                } else if (object1 != null) {
                    result = 1;
                }
                return result;
            }
        });
    }
    
    /**
     * Sets the select button label from the message, then always shows the adapter's selection
     * count; for example three selected entries show 3.
     */
    public void refreshAcionBar(int msg){
        switch (msg) {
            case MSG_SELECTALL:
                getCustActionBar().setSelectionText(R.string.actionbar_select);
                break;
            case MSG_UNSELECTALL:
                getCustActionBar().setSelectionText(R.string.actionbar_unselect);
                break;
            default:
                break;
        }
        if(mAdapter!=null){
            getCustActionBar().setActionNum(mAdapter.getSelectList().size());
        }
    }
    
    
    /**
     * Returns an empty list when it has no path or the folder cannot be read, which makes
     * endRefreshTask show the empty area.
     */
    class LocalRefreshTask extends AsyncTask<String,Void,ArrayList<File>> {
    	private static final String TAG = "LocalRefreshTask";
    	
		@Override
		protected void onPreExecute(){
			LogUtils.logD(TAG, "onPreExecute");
		}

		@Override
		protected ArrayList<File> doInBackground(String... params) {
			ArrayList<File> fihFiles = new ArrayList<File>();
			if (params == null){
				LogUtils.logE(TAG, "params == null");
				return fihFiles;
			}
            
            // beginRefreshTask passes exactly one value, the folder path.
            String currentPath = params[0];
            if (currentPath == null){
            	LogUtils.logE(TAG, "currentPath == null");
            	return fihFiles;
            }
            
            LogUtils.logD(TAG, "currentPath = " + currentPath);

            // listFiles returns null when the path is not a directory or cannot be read.
            File[] files = new File(currentPath).listFiles(new FileShowFilter());
            if (files == null){
            	LogUtils.logE(TAG, "files == null");
            	return fihFiles;
            }
            for (int i = 0 ;i < files.length ;i ++){
                File entry = files[i];
                fihFiles.add(entry);
            }
            return fihFiles;
		}

		@Override
		protected void onPostExecute(ArrayList<File> result) {
			LogUtils.logD(TAG, "onPreExecute");
			// Runs on the main thread, so endRefreshTask can change views.
			endRefreshTask(result);
		}
    };
    
    /**
     * Only code 2 is handled: it shows the success dialog, and both OK and cancel (for example the
     * back key) close the activity.
     */
    public void doNext(int method){
        switch (method) {
            case 2:
                View view = LayoutInflater.from(mActivityNew).inflate(R.layout.dialog_encode_ok, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivityNew);
                final AlertDialog dialog = builder.setTitle(mActivityNew.getString(R.string.encode_success))
                        .setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                mActivityNew.finish();
                            }
                        }).create();
                // A touch outside the dialog does not close it; back still cancels it and reaches
                // the cancel listener below.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        dialog.dismiss();
                        mActivityNew.finish();
                    }
                    
                });
                dialog.show();
                break;

            default:
                break;
        }
    }
    
    /**
     * The method value is passed as the format argument of the encode_fail text; pressing OK lists
     * the current folder again.
     */
    public void showFailDialog(int method){
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_encode_ok, null);
        ImageView im = ((ImageView)view.findViewById(R.id.icon_ok));
        im.setImageResource(R.drawable.warning_icon);
        TextView mTextView = (TextView) view.findViewById(R.id.message);
        mTextView.setText(getActivity().getString(R.string.encode_fail, method));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final AlertDialog dialog = builder.setTitle(getString(R.string.encode_fail_title))
                                    .setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            fileListResetLoader();
                                        }

                                    }).create();
        builder.show();
    }
    
    /**
     * Mode 1 shows the restore failure text and mode 2 the encode failure text, each with eCount
     * as the format argument; OK only dismisses.
     */
    public void showFailDialog(TaskFileDialog.FileDialogResult result){
        switch (result.mode) {
            case 1:
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_encode_ok, null);
                ImageView im = ((ImageView)view.findViewById(R.id.icon_ok));
                im.setImageResource(R.drawable.warning_icon);
                TextView mTextView = (TextView) view.findViewById(R.id.message);
                mTextView.setText(getActivity().getString(R.string.restore_fail, result.eCount));
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final AlertDialog dialog = builder.setTitle(getString(R.string.restore_fail_title))
                                            .setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();

                                                }

                                            }).create();
                builder.show(); 
                break;

            case 2:
                View view1 = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_encode_ok, null);
                ImageView im1 = ((ImageView)view1.findViewById(R.id.icon_ok));
                im1.setImageResource(R.drawable.warning_icon);
                TextView mTextView1 = (TextView) view1.findViewById(R.id.message);
                mTextView1.setText(getActivity().getString(R.string.encode_fail, result.eCount));
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                final AlertDialog dialog1 = builder1.setTitle(getString(R.string.encode_fail_title))
                                            .setView(view1).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();

                                                }

                                            }).create();
                builder1.show(); 
                break;

            default:
                break;
        }
    }
    
    /**
     * Builds the label from the volume name and the path below its root; example: root /mnt/sdcard
     * named "SD card" and current /mnt/sdcard/a/b give prefix /mnt/sdcard/, suffix a/b and label
     * "SD card/a/b".
     */
    private boolean setPathStr(){
        if (mCurrentPath == null){
            return false;
        }
        
        boolean ret = true;
        // A path the same length as the volume root is shown as just the volume name.
        if(mCurrentPath.length()==mStorageData.getPath().length()){
            mFilePath.setText(mStorageData.getName());
        }else {
            String prePath = mStorageData.getPath() + File.separator;
            String sufPath = "";
            try {
                // A path shorter than the prefix makes substring throw; the label then ends with
                // an empty suffix and false is returned.
                sufPath = mCurrentPath.substring(prePath.length());
            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
            }
            mFilePath.setText(mStorageData.getName() + File.separator + sufPath);
        }
        return ret;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Both page names are paused here, matching the two onResume calls.
        AnalysisUtil.onPause(getActivity(), "file_select_view");
        AnalysisUtil.onPause(getActivity(), AppInfoConst.PAGE_FILE_SELECT_VIEW);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // onStart and onStop report the activity start and stop to AnalysisUtil.
        AnalysisUtil.onStart(getActivity());
    }
    
    @Override
    public void onStop() {
        super.onStop();
        AnalysisUtil.onStop(getActivity());
    }

    }
