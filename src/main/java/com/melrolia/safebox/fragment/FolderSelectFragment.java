/*
 * Lists image or video folders from the device media store as a selectable grid and hands the
 * files of the chosen folders to an encode dialog. The fragment type, read from the arguments in
 * onCreate, picks the query filter, the empty view and the analytics page names. setLoader builds
 * a grouped query that yields one row per parent folder. Tapping a row opens that folder's files
 * through the host activity. The action button expands the selected folder ids into file ids with
 * getSelectList before starting the dialog.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.FileSelectActivity;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.util.SDCardUtils;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.view.CustActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderSelectFragment extends CommonGridFragment {

    // The closing/opening parentheses inject a GROUP BY into the provider's WHERE clause
    private static final String SELECTION_IMAGE = "media_type=1)"
            + " GROUP BY (" + "parent";
    private static final String SELECTION_VIDEO = "media_type=3)"
            + " GROUP BY (" + "parent";
    /**
     * Each grouped row carries the folder id in parent plus the _id and _data of one file from
     * that folder; the click handler uses that path to find the folder name.
     */
    private static final String[] PROJECTION_FOLDER = {"_id","parent","_data"};
    private static final Uri QUERY_URI = MediaStore.Files.getContentUri("external");
    /**
     * Reused across calls: getSelectList clears and refills this same list, and this list is what
     * the encode dialog receives.
     */
    private ArrayList<Long> mSelectId = new ArrayList<Long>();

	@Override
	public void setContext(Context context) {
		super.setContext(context);
	}
    /**
     * Expands the selected folder ids into file ids, with one placeholder per folder plus a
     * media_type filter. With folders 5 and 9 selected in image mode the clause is parent in (?,?)
     * and media_type=1 with arguments "5" and "9". Matching ids come back newest first because of
     * the _id DESC order.
     */
    private ArrayList<Long> getSelectList(){
        mSelectId.clear();
        List<Long> list = mAdapter.getSelectedList();
        String [] str = new String[list.size()];
        StringBuilder where = new StringBuilder();
        where.append("parent" + " in (");
        for(int i=0;i<list.size();i++){
            str[i] = Long.toString(list.get(i));
            if(i<list.size()-1){
                where.append("?,");
            }else{
                where.append("?");
            }
        }
        if(mFragmentType==TYPE_IMAGE_FRAGMENT){
            where.append(") and "+"media_type"+"=1");
        }else if(mFragmentType==TYPE_VIDEO_FRAGMENT){
            where.append(") and "+"media_type"+"=3");
        }
        
        Cursor cursor = getActivity().getContentResolver().query(QUERY_URI, new String[]{"_id"}, where.toString(), str, "_id DESC");
        try {
            // A null cursor or an empty result leaves the list empty.
            if(cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    mSelectId.add(id);
                } while(cursor.moveToNext());
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return mSelectId;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Defaults to 0 when the argument is absent; the type is read before calling super.
        mFragmentType = getArguments().getInt("type_fragment", 0);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setLoader() {
        // No sort order is given, so the grouped folders come back in the provider's order.
        sortOrder = null;
        projection = PROJECTION_FOLDER;
        if(mFragmentType == TYPE_IMAGE_FRAGMENT){
            mSelection = SELECTION_IMAGE;
        }else if(mFragmentType == TYPE_VIDEO_FRAGMENT){
            mSelection = SELECTION_VIDEO;
        }
        // Without SD write permission, files under the path SDCardUtils returns are left out. If
        // that path were /storage/sdcard1, the image selection would become _data NOT LIKE
        // '/storage/sdcard1/%' AND media_type=1) GROUP BY (parent. This keeps the filter in front
        // of the injected grouping.
        if (!Utils.hasSDWritePermission(getActivity().getApplicationContext())) {
            String pathSD = SDCardUtils.getStoragePath(this.getActivity(),
                    1);
            // A null path leaves the selection unchanged.
            if (pathSD != null) {
                mSelection = "_data" + " NOT LIKE '" + pathSD
                        + File.separator+"%' AND " + mSelection;
            }
        }
        // No arguments are needed because every value is written into the selection string.
        mSelectionArgs = null;
        uri = QUERY_URI;
    }

    @Override
    protected void setEmptyView() {
        if(mFragmentType == TYPE_IMAGE_FRAGMENT){
            mEmptyImage.setImageResource(R.drawable.ic_safebox_nothing);
            mEmptyText.setText(R.string.no_photos);
        }else if(mFragmentType == TYPE_VIDEO_FRAGMENT){
            mEmptyImage.setImageResource(R.drawable.ic_safebox_nothing);
            mEmptyText.setText(R.string.no_videos);
        }

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the page under both a literal name and the AppInfoConst page constant; onPause
        // sends the matching pair.
        if(mFragmentType == TYPE_IMAGE_FRAGMENT){
            AnalysisUtil.onResume(getActivity(), "album_select_view");
            AnalysisUtil.onResume(getActivity(), AppInfoConst.PAGE_ALBUM_SELECT_VIEW);
        }else if(mFragmentType == TYPE_VIDEO_FRAGMENT){
            AnalysisUtil.onResume(getActivity(), "video_select_view");
            AnalysisUtil.onResume(getActivity(), AppInfoConst.PAGE_VIDEO_SELECT_VIEW);
        }
    }

    @Override
    protected CommonAdapter getAdapter(Cursor cursor) {
        // Built once, with the first cursor. Later calls return the same adapter whatever cursor
        // is passed, and it stays in selection mode.
        if(mAdapter == null){
            mAdapter = new FileSelectAdapter(getActivity(), cursor, mAP, mCustView, mFragmentType, false,mHandler,true);
            mAdapter.setMode(CommonGridFragment.OptionState.OPTION_SELECT);
        }
        return mAdapter;
    }
    private CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {
        
        @Override
        public void onActionBarModeChange(int mode,int user) {
            
        }
        
        @Override
        public void onActionBarClick(int id) {
            switch (id) {
                case CustActionBar.ACTION_CUST_ITEM_ID_BACK:
                    if(getActivity() != null){
                        getActivity().finish();
                    }
                    break;
                // Toggles select-all and notifies the handler: MSG_UNSELECTALL after selecting,
                // MSG_SELECTALL after clearing.
                case CustActionBar.ACTION_CUST_ITEM_ID_SELECT:
                    if(mAdapter != null){
                        if(!mAdapter.isSelecAll()){
                            mAdapter.selectAll();
                            mHandler.sendEmptyMessage(MSG_UNSELECTALL);
                        }else{
                            mAdapter.unSelecAll();
                            mHandler.sendEmptyMessage(MSG_SELECTALL);
                        }
                    }
                    break;
                case CustActionBar.ACTION_CUST_ITEM_ID_ACTION1:
                    // The dialog is built only when at least one folder is selected; otherwise a
                    // no-selection toast is shown.
                    if(mAdapter!=null&&mAdapter.getSelectedList().size()>0){
                        // Falls back to album 1 when the fragment has no activity.
                        long AlbumId=1L;
                        if(getActivity()!=null){
                            AlbumId=((FileSelectActivity)getActivity()).getAlbumID();
                        }
                        // getSelectList runs its file-id query synchronously during the click, and
                        // the result is passed on with the fragment type and album id.
                        TaskDialog taskDlg = new TaskDialog(getFragmentManager(), getSelectList(), mHandler,
                                TaskDialog.ENCODE_DIALOG, mFragmentType,AlbumId);

                        taskDlg.show(getFragmentManager(), "ENCODE");
                    }else{
                        if(getActivity() != null){
                            SmartToast.makeText_2(getActivity(), getActivity().getString(R.string.no_select), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
	@Override
	public void initCustActionBar(CustActionBar actionbar) {
        actionbar.setOnActionBarNotifyListener(mOnActionBarNotifyListener);
        actionbar.setActionBarMode(CustActionBar.ACTION_CUST_EDITOR);
        actionbar.setActionImageResource(CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, R.drawable.menu_encrypt);
        actionbar.setActionVisibility(CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, true);
		actionbar.setTitle("");  
        // Sends the same message as after clearing a selection, since nothing is selected when the
        // bar is set up.
        mHandler.sendEmptyMessage(MSG_SELECTALL);
		super.initCustActionBar(actionbar);
	}

	@Override
	public void onSafeboxItemClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
        // The row gives the folder id and one file's path; the folder name is taken from that
        // file's parent directory.
        Cursor cursor = (Cursor) mAdapter.getItem(arg2);
        int parentId = cursor.getInt(cursor.getColumnIndex("parent"));
        String path = cursor.getString(cursor.getColumnIndex("_data"));
        if (TextUtils.isEmpty(path)) {
            SmartToast.makeText(mContext, R.string.file_no_exist, Toast.LENGTH_SHORT).show();
        } else {
            File file = new File(path);
            // If the path no longer exists on disk, the click does nothing and shows no toast.
            if(file.exists())
            {
            	String name = file.getParentFile().getName();
            	((FileSelectActivity)getActivity()).showFileFragment(parentId, name);
            	// Moving into a folder clears the folder selection and resets the select button to
            	// its cleared state.
            	mAdapter.clearSelectedList();
                mHandler.sendEmptyMessage(MSG_SELECTALL);
            }
        }
	}
    @Override
    protected void destroyLoader() {
        getLoaderManager().destroyLoader(0);
    }
    @Override
    protected void intLoader() {
        // Loader id 0 is shared with destroyLoader. An existing loader is restarted, so the query
        // runs again instead of reusing old results.
        LoaderManager mLoaderManager = getLoaderManager();
        Loader mLoader = mLoaderManager.getLoader(0);
        if (mLoader == null) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mFragmentType == TYPE_IMAGE_FRAGMENT){
            AnalysisUtil.onPause(getActivity(), "album_select_view");
            AnalysisUtil.onPause(getActivity(), AppInfoConst.PAGE_ALBUM_SELECT_VIEW);
        }else if(mFragmentType == TYPE_VIDEO_FRAGMENT){
            AnalysisUtil.onPause(getActivity(), "video_select_view");
            AnalysisUtil.onPause(getActivity(), AppInfoConst.PAGE_VIDEO_SELECT_VIEW);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop are paired across onStart and onStop.
        AnalysisUtil.onStart(getActivity());
        
    }

    @Override
    public void onStop() {
        super.onStop();        
        AnalysisUtil.onStop(getActivity());
    }
    
}
