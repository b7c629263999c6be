/*
 * Shows a grid of encrypted items as one of three fragment types chosen by the "type_fragment"
 * argument: images in one album, videos, or the album list. Each type has its own provider query,
 * menu, empty view, titles and action-bar buttons. A shared mOptionState (normal, select, rename,
 * detail) decides what an item tap does; menu items and action-bar mode changes set it, and
 * switchMode or the action-bar listener pushes it into the adapter. Video playback decrypts
 * through DecryptUtils and marks the row's data1 column as playing; onResume later runs MergeUtils
 * on the play path and clears the mark, or repairs rows left marked.
 */
package com.melrolia.safebox.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.activity.FileSelectActivity;
import com.melrolia.safebox.activity.ImageGridActivity;
import com.melrolia.safebox.activity.PhotoGalleryActivity;
import com.melrolia.safebox.activity.StartCameraActivity;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.model.DecryptUtils;
import com.melrolia.safebox.model.MergeUtils;
import com.melrolia.safebox.model.ViewHolder;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.FileUtils;
import com.melrolia.safebox.util.SDCardUtils;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.view.CustActionBar;

import java.io.File;
import java.util.Date;

/**
 * Fields such as mAdapter, mHandler, mOptionState, mFragmentType and the query fields are not
 * declared here, so they come from CommonGridFragment, whose hooks this class fills in.
 */
public class ImageEnFragment extends CommonGridFragment {
    /**
     * Page tags for AnalysisUtil: the album tag covers both the image and the album fragment, and
     * the video tag covers only the video fragment.
     */
    private static final String ALBUM_IMPORT_VIEW = "album_import_view";
    private static final String VIDEO_VIEW = "video_view";
    /**
     * User tags passed to setActionBarMode and read back by the action-bar listener. USER_NORMAL_1
     * means plain browsing with the options menu; USER_NORMAL_2 means picking an item for rename
     * or details with the menu hidden.
     */
    private static final int USER_NORMAL_1 = 11;
    private static final int USER_NORMAL_2 = 12;
    /**
     * Playback state kept across the trip to the video player: the decrypted play path, the row id
     * whose data1 flag was set, and whether onResume still has to merge and clear that flag.
     */
    private String mPlayPath;
    private Long mVideoPlayID;
    private boolean mIsPlay = false;
    /**
     * Holds the last dialog built by showDetail; each call replaces it.
     */
    private AlertDialog details_dialog;

    @Override
    public void setContext(Context context) {
        super.setContext(context);
    }

    /**
     * Fills the query fields the base class loads with. Images come from the album-image view
     * filtered to mAlbumID, passed as a string selection argument, newest id first. Videos are
     * unfiltered and newest first. Albums are unfiltered in ascending id order. Any other fragment
     * type leaves the fields as they were.
     */
    @Override
    protected void setLoader() {
        switch (mFragmentType) {
        case TYPE_IMAGE_FRAGMENT:
            sortOrder = "_id DESC";
            projection = Safebox.Album.Projection_View;
            mSelection = "album_id=?";
            mSelectionArgs = new String[] { String.valueOf(mAlbumID) };
            uri = Safebox.Album.CONTENT_URI_ALBUM_IMAGE;
            break;
        case TYPE_VIDEO_FRAGMENT:
            sortOrder = "_id DESC";
            projection = Safebox.Video.Projection;
            mSelection = null;
            mSelectionArgs = null;
            uri = Safebox.Video.CONTENT_URI;
            break;
        case TYPE_ALBUM_FRAGMENT:
            sortOrder = "_id ASC";
            projection = Safebox.Album.Projection;
            mSelection = null;
            mSelectionArgs = null;
            uri = Safebox.Album.CONTENT_URI;
            break;
        }
    }

    /**
     * The adapter is built once, from the first cursor passed in, and the same instance is
     * returned on every later call; the cursor argument of later calls is not used here.
     */
    @Override
    protected CommonAdapter getAdapter(Cursor cursor) {
        if (mAdapter == null) {
            mAdapter = new ImageEnAdapter(getActivity(), cursor, mAP,
                    mCustView, mFragmentType, true, mHandler, false);
        }
        return mAdapter;
    }

    /**
     * Only the video fragment changes the empty view; images and albums keep whatever the base
     * class set.
     */
    @Override
    protected void setEmptyView() {
        switch (mFragmentType) {
        case TYPE_VIDEO_FRAGMENT:
            mEmptyImage.setImageResource(R.drawable.ic_safebox_nothing);
            mEmptyText.setText(R.string.no_encrypt_videos);
            break;
        case TYPE_IMAGE_FRAGMENT:
        case TYPE_ALBUM_FRAGMENT:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate, so the fragment type, album id and title are
        // set before the base class's own creation runs. Without arguments the fields keep their
        // defaults. With them, a missing album id becomes 1 and a missing name becomes the photos
        // string.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mFragmentType = bundle.getInt("type_fragment");
            mAlbumID = bundle.getLong("album_id", 1);
            mStrTitle = bundle.getString("album_name",
                    getString(R.string.photos));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tapping the empty-state image opens the file picker for the current type, adding the
        // album id only for the image type. On the album list the tap does nothing.
        if (mEmptyImage != null) {
            mEmptyImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFragmentType != TYPE_ALBUM_FRAGMENT) {
                        Intent intent = new Intent(getActivity(),
                                FileSelectActivity.class);
                        intent.putExtra("file_type", mFragmentType);
                        if (mFragmentType == TYPE_IMAGE_FRAGMENT) {
                            intent.putExtra("album_id", mAlbumID);
                        }
                        ((BaseActivity) getActivity()).startActivity2(intent);
                    }
                }
            });
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Each fragment type inflates its own normal-mode menu before the base class adds its
        // items.
        switch (mFragmentType) {
        case TYPE_IMAGE_FRAGMENT:
            inflater.inflate(R.menu.image_menu_normal, menu);
            break;
        case TYPE_VIDEO_FRAGMENT:
            inflater.inflate(R.menu.video_menu_normal, menu);
            break;
        case TYPE_ALBUM_FRAGMENT:
            inflater.inflate(R.menu.album_menu_normal, menu);
            break;
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Select, rename and detail return false at once when there is no adapter, no cursor or an
        // empty cursor. In that case they skip switchMode and the base class, and a toast is shown
        // instead. Every other path ends in switchMode with the current state and returns the base
        // class's result.
        boolean isApplied = false;
        switch (item.getItemId()) {
        // Capture mode 0 takes a photo and 1 records a video. Both reset the state to normal
        // first, so switchMode only re-applies the normal adapter mode.
        case R.id.menu_takephoto:
            mOptionState = OptionState.OPTION_NORMAL;
            startCameraActivity(mContext, 0);
            break;
        case R.id.menu_pickphoto:
            // On the album list, import first asks which album to use. In an album or the video
            // list, the picker opens directly with the current album id. Both analytics events are
            // sent either way.
            if (mFragmentType == TYPE_ALBUM_FRAGMENT) {
                showAlbumChooseDialog();
            } else {
                Intent intent = new Intent(getActivity(), FileSelectActivity.class);
                intent.putExtra("file_type", mFragmentType);
                intent.putExtra("album_id", mAlbumID);
                ((BaseActivity) getActivity()).startActivity2(intent);
            }
            AnalysisUtil.onEvent(getActivity(),
                    "photo_input_file_button",
                    "photo_input_file_button", 1);
            AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_ALBUM_IMPORT_VIEW,
                    Short.valueOf((short) AppInfoConst.FUNC_PHOTO_INPUT_FILE_BUTTON), ALBUM_IMPORT_VIEW);
            break;
        case R.id.menu_select:
            if (mAdapter == null || mAdapter.getCursor() == null
                    || mAdapter.getCursor().getCount() <= 0) {
                SmartToast.makeText_2(getActivity(),
                        getActivity().getString(R.string.fake_main_toast), Toast.LENGTH_SHORT)
                        .show();
                return isApplied;
            }
            mOptionState = OptionState.OPTION_SELECT;
            break;
        case R.id.menu_rename:
            if (mAdapter == null || mAdapter.getCursor() == null
                    || mAdapter.getCursor().getCount() <= 0) {
                SmartToast.makeText_2(getActivity(),
                        getActivity().getString(R.string.fake_main_toast), Toast.LENGTH_SHORT)
                        .show();
                return isApplied;
            }
            mOptionState = OptionState.OPTION_RENAME;
            break;
        case R.id.menu_shootvideo:
            mOptionState = OptionState.OPTION_NORMAL;
            startCameraActivity(mContext, 1);
            break;
        case R.id.menu_detail:
            if (mAdapter == null || mAdapter.getCursor() == null
                    || mAdapter.getCursor().getCount() <= 0) {
                SmartToast.makeText_2(getActivity(),
                        getActivity().getString(R.string.fake_main_toast), Toast.LENGTH_SHORT)
                        .show();
                return isApplied;
            }
            mOptionState = OptionState.OPTION_DETAIL;
            break;
        case R.id.menu_pickvideo:
            // Video import opens the picker with the file type only and no album id.
            Intent intent = new Intent(getActivity(),
                    FileSelectActivity.class);
            intent.putExtra("file_type", mFragmentType);
            ((BaseActivity) getActivity()).startActivity2(intent);
            AnalysisUtil.onEvent(getActivity(), "video_input_file_button",
                    "video_input_file_button", 1);
            AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_VIDEO_VIEW, Short.valueOf((short) AppInfoConst.FUNC_VIDEO_INPUT_FILE_BUTTON),
                    VIDEO_VIEW);
            break;
        }

        // Runs for every item, including ones not handled above, so an unhandled item re-applies
        // whatever state is current.
        switchMode();

        isApplied = super.onOptionsItemSelected(item);
        return isApplied;
    }
    
    @Override
    public void onResume(){
        // A pending playback is handled only when mIsPlay is set and the play path is non-empty.
        // The merge runs only if MergeUtils.init returns true, but mIsPlay and the row flag are
        // cleared either way. Without a pending playback the provider is scanned for rows still
        // flagged.
        if(mIsPlay && (mPlayPath!=null) && (!mPlayPath.isEmpty())){
          MergeUtils mu = new MergeUtils();
          if(mu.init(getActivity(), mPlayPath) == true){
              mu.doMerge();
          }
          mIsPlay = false;
          //数据库视频播放标志清零
          setVideoPlayFlag(mVideoPlayID,false);
        }else{
          //检测视频播放标志，错误退出时异常处理
          checkVideoIsPlay();
        }
        super.onResume();
        
        //analysis
        if (mFragmentType == TYPE_IMAGE_FRAGMENT 
                || mFragmentType == TYPE_ALBUM_FRAGMENT) {
            AnalysisUtil.onResume(getActivity(), ALBUM_IMPORT_VIEW);
            AnalysisUtil.onResume(getActivity(), AppInfoConst.PAGE_ALBUM_IMPORT_VIEW);
        } else if (mFragmentType == TYPE_VIDEO_FRAGMENT) {
            AnalysisUtil.onResume(getActivity(), VIDEO_VIEW);
            AnalysisUtil.onResume(getActivity(), AppInfoConst.PAGE_VIDEO_VIEW);
        }
    }
    /**
     * Applies mOptionState to the adapter and action bar. Normal only sets the adapter mode.
     * Select switches the action bar to editor buttons, posts MSG_SELECTALL and then sets the
     * adapter mode.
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
            mHandler.sendEmptyMessage(MSG_SELECTALL);
            if (mAdapter != null) {
                mAdapter.setMode(mOptionState);
            }
            break;
        // Rename and detail only move the action bar into ACTION_CUST_NORMAL tagged
        // USER_NORMAL_2. In the listener's USER_NORMAL_2 branch, the state is chosen by fragment
        // type: RENAME for type 4, DETAIL otherwise.
        case OPTION_RENAME:
        case OPTION_DETAIL:
            getCustActionBar().setActionBarMode(
                    CustActionBar.ACTION_CUST_NORMAL, USER_NORMAL_2);
            setActionBarDetailTitle();
            break;
        }
    }

    @Override
    public void onSafeboxItemClick(AdapterView<?> parent, View view,
            int position, long id) {
        // Dispatches a grid tap by mOptionState. Normal opens the item by fragment type, select
        // toggles it, detail shows its properties and rename opens the rename dialog. Each branch
        // reads the tapped row from the ViewHolder stored as the view's tag.
        long fileid;
        ViewHolder holder;
        switch (mOptionState) {
        case OPTION_NORMAL:
            if (view != null) {
                if (mFragmentType == TYPE_IMAGE_FRAGMENT) {
                    holder = (ViewHolder) view.getTag();
                    String srcPath = holder.strPath;
                    File f = new File(srcPath);
                    // A missing path or a directory stops here with MSG_NOFILE instead of opening
                    // the gallery.
                    if(!f.exists()||!f.isFile()){
                        mHandler.sendEmptyMessage(MSG_NOFILE);
                        return;
                    }
                    
                    // The free-space check needs the file size plus 1048576 bytes (1 MiB) on the
                    // storage the file sits on. A 4,000,000-byte file needs more than 5,048,576
                    // bytes free; exactly that amount still fails because the test is <=. Storage
                    // types other than 0 and 1 skip the check.
                    int storageType = SDCardUtils.initSDcardType(getActivity(), holder.strPath);
                    long available=0;
                    
                    switch (storageType) {
                        case 0:
                            available = SDCardUtils.getAvailableSize(
                                    SDCardUtils.getStoragePath(getActivity(), 0));
                            if(available <= f.length()+1048576L){
                                SmartToast.makeText_2(getActivity(), getActivity().getString(R.string.no_room_internal),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            break;
                        case 1:
                            available = SDCardUtils.getAvailableSize(
                                    SDCardUtils.getStoragePath(getActivity(), 1));
                            if(available <= f.length()+1048576L){
                                SmartToast.makeText_2(getActivity(), getActivity().getString(R.string.no_room_sd),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            break;                        
                    }
                    
                    // The album id is read again from the arguments, so the gallery gets the id
                    // the fragment was created with, or 1 when the argument is absent.
                    Bundle bundle = getArguments();
                    if (bundle != null) {
                        mAlbumID = bundle.getLong("album_id", 1);
                    }

                    // The gallery receives only the tapped grid position and the album id, not the
                    // file id of the row.
                    Intent photoIntent = new Intent(getActivity(),
                            PhotoGalleryActivity.class);
                    photoIntent.putExtra("position", position);
                    photoIntent.putExtra("album_id", mAlbumID);
                    ((BaseActivity) getActivity()).startActivity2(photoIntent);
                }
                if (mFragmentType == TYPE_VIDEO_FRAGMENT) {
                    holder = (ViewHolder) view.getTag();
                    
                    File f = new File(holder.strPath);
                    // A missing video is looked up again with the suffix "_H". This branch always
                    // returns. Message MSG_NOFILE is sent only when neither file exists.
                    if(!f.exists()){
                        f = new File(holder.strPath+"_H");   
                        if(!f.exists())
                            mHandler.sendEmptyMessage(MSG_NOFILE);
                        return;
                    }          
                       
                    // Past the existence check, f is always the stored path itself, so the space
                    // check uses that file's size with the same 1 MiB margin as images.
                    int storageType = SDCardUtils.initSDcardType(getActivity(), holder.strPath);
                    long available=0;
                    
                    switch (storageType) {
                        case 0:
                            available = SDCardUtils.getAvailableSize(
                                    SDCardUtils.getStoragePath(getActivity(), 0));
                            if(available <= f.length()+1048576L){
                                SmartToast.makeText_2(getActivity(), getActivity().getString(R.string.no_room_internal),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            break;
                        case 1:
                            available = SDCardUtils.getAvailableSize(
                                    SDCardUtils.getStoragePath(getActivity(), 1));
                            if(available <= f.length()+1048576L){
                                SmartToast.makeText_2(getActivity(), getActivity().getString(R.string.no_room_sd),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            break;                       
                    }                    
                                     
                    // DecryptUtils is set up with the encrypted path, the original source path and
                    // PLAY_VIDEO mode. getPlayVideoPath gives the path that is merged afterwards.
                    // When it is null or empty, nothing is played and no flag is written.
                    DecryptUtils ui = new DecryptUtils();
                    ui.init(mContext, holder.strPath, 1, DecryptUtils.PLAY_VIDEO, holder.strOscrPath);
                    
                    mPlayPath = ui.getPlayVideoPath();
                    if(mPlayPath!=null && (!mPlayPath.isEmpty())){                
                        //数据库赋值，播放中  
                        mVideoPlayID = holder.fileID;
                        mIsPlay = true;
                        // The flag is written before doDecrypt, so a process that ends during
                        // playback leaves data1 at "1" for checkVideoIsPlay to find on a later
                        // resume.
                        setVideoPlayFlag(mVideoPlayID,true);
                        // A false result means the video could not be played: the play path is
                        // merged at once, the flag is cleared and a toast is shown. On success
                        // mIsPlay stays true, and the merge waits for onResume.
                        if(ui.doDecrypt()==false){
                            MergeUtils mu = new MergeUtils();
                            if(mu.init(getActivity(), mPlayPath) == true){
                                mu.doMerge();
                            }
                            //数据库赋值，播放结束
                            mIsPlay = false;
                            setVideoPlayFlag(mVideoPlayID,false);
                            SmartToast.makeText_2(getActivity(), getActivity().getString(R.string.no_mediaplay),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    
                }
                // Opening an album passes its row id and name under the same argument keys this
                // fragment reads in onCreate.
                if (mFragmentType == TYPE_ALBUM_FRAGMENT) {
                    holder = (ViewHolder) view.getTag();
                    Intent albumIntent = new Intent(getActivity(),
                            ImageGridActivity.class);
                    albumIntent.putExtra("album_id", holder.fileID);
                    albumIntent.putExtra("album_name",
                            holder.strAlbumName);
                    ((BaseActivity) getActivity()).startActivity2(albumIntent);
                }
            }
            break;
        case OPTION_SELECT:
            if (mAdapter != null) {
                holder = (ViewHolder) view.getTag();
                // The selection is keyed by the row's file id, not by grid position.
                fileid = holder.fileID;
                // Toggles the tapped item, keeping the flip overlay in step with the selected list.
                // The message then reports MSG_UNSELECTALL when every item is selected and
                // MSG_SELECTALL otherwise.
                if (mAdapter.isContainInSelectedList(fileid)) {
                    holder.flip.setVisibility(View.GONE);
                    mAdapter.removeSelectedItem(fileid);
                    if (mAdapter.isSelectedListEmpty()) {
                        mHandler.sendEmptyMessage(MSG_SELECTALL);
                    }
                } else {
                    holder.flip
                            .setBackgroundResource(R.drawable.mask_safebox_photoedit_press);
                    holder.flip.setVisibility(View.VISIBLE);
                    mAdapter.add2SelectedList(fileid);
                }
                if (mAdapter.getCount() == mAdapter.getSelectedList().size()) {
                    mHandler.sendEmptyMessage(MSG_UNSELECTALL);
                } else {
                    mHandler.sendEmptyMessage(MSG_SELECTALL);
                }
            }
            break;
        case OPTION_DETAIL:
            // Detail ignores taps on rows with a null path. A missing or non-regular file is
            // reported with MSG_NOFILE before any dialog is built.
            if (view != null) {
                holder = (ViewHolder) view.getTag();
                String srcPath = holder.strPath;
                if (srcPath != null) {
                    File f = new File(srcPath);
                    if(!f.exists()||!f.isFile()){
                        mHandler.sendEmptyMessage(MSG_NOFILE);
                        return;
                    }
                    showDetail(holder);
                }
            }
            break;
        case OPTION_RENAME:
            if (view != null) {
                holder = (ViewHolder) view.getTag();
                // Row id 1 is the album shown under the default-album title in setActionBarTitle,
                // and it is refused rename. The break leaves the switch without opening the
                // dialog.
                if (holder.fileID == 1) {
                    SmartToast.makeText(getActivity(), R.string.album_can_not_rename,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                showAlbumRenameDialog(holder);
            }
            break;
        }
    }
    
    /**
     * Marks one video row as playing by writing the string "1" to its data1 column, or "0" to
     * clear it, matching on _id. checkVideoIsPlay later finds unfinished playbacks by the value
     * "1".
     */
    private void setVideoPlayFlag(Long id,Boolean isPlay){
        Uri uri = Safebox.Video.CONTENT_URI;
        String where = "_id=?";
        String[] selectArgs = new String[]{String.valueOf(id)};
        ContentValues values = new ContentValues();
        if(isPlay)
            values.put("data1", "1");
        else
            values.put("data1", "0");
        getActivity().getContentResolver().update(uri, values,
                where, selectArgs);
    }
    
    /**
     * Repairs rows left marked as playing. For each row whose data1 is "1", it rebuilds the play
     * path as e_path plus the extension of o_path, runs the merge on it, and clears the flag. A
     * null or empty cursor returns early, and the finally block closes the cursor in every case.
     */
    private void checkVideoIsPlay(){
        Uri uri = Safebox.Video.CONTENT_URI;
        String selection = "data1=?";
        String[] selectArgs = new String[]{"1"};
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().
                    query(uri, null, selection, selectArgs, null);
            if(cursor==null || cursor.getCount()<=0 || !cursor.moveToFirst()){
                return;
            }
            
            int count = cursor.getCount();
            for(int i = 0;i<count;i++){
                if(cursor.moveToPosition(i)){
                    if(cursor.getString(cursor.getColumnIndex("data1")).equals("1")){
                        String epath = cursor.getString(cursor.getColumnIndex("e_path"));
                        String opath = cursor.getString(cursor.getColumnIndex("o_path"));
                        // The extension is taken only when the last dot comes after the last
                        // slash. "/dcim/clip.mp4" gives ".mp4", while "/dcim.old/clip" or a path
                        // with no dot gives "", and the merge path is then e_path unchanged.
                        int dot = opath.lastIndexOf(".");
                        String oType = dot > opath.lastIndexOf("/") ? opath.substring(dot, opath.length()) : "";
                        MergeUtils mu = new MergeUtils();
                        if(mu.init(getActivity(), epath+oType) == true){
                            mu.doMerge();
                        }
                        // The flag is cleared whether or not init succeeded, so a row is repaired
                        // at most once.
                        setVideoPlayFlag(cursor.getLong(cursor.getColumnIndex("_id")), false);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        
    }

    /**
     * Reacts to action-bar mode changes and button taps. Every mode change first turns item-click
     * delay off; it is turned back on only when entering rename or detail picking.
     */
    private CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {
        @Override
        public void onActionBarModeChange(int mode, int user) {
            setOnClickDelayed(false);
            switch (mode) {
            case CustActionBar.ACTION_CUST_NORMAL:
                if (user == USER_NORMAL_1) {// 正常模式
                    setHasOptionsMenu(true);
                    mOptionState = OptionState.OPTION_NORMAL;
                } else if (user == USER_NORMAL_2) {// 点击详情进入
                    setHasOptionsMenu(false);
                    if (mFragmentType == TYPE_ALBUM_FRAGMENT) {// 相册重命名
                        mOptionState = OptionState.OPTION_RENAME;
                        setOnClickDelayed(true);
                    } else {
                        mOptionState = OptionState.OPTION_DETAIL;
                        setOnClickDelayed(true);
                    }
                }
                // The adapter gets the new state in every ACTION_CUST_NORMAL case, and only a
                // return to normal forces a full redraw of the grid.
                if (mAdapter != null) {
                    mAdapter.setMode(mOptionState);
                }
                if (mOptionState == OptionState.OPTION_NORMAL
                        && mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case CustActionBar.ACTION_CUST_EDITOR:
                // Editor mode only hides the options menu. The select state itself was already set
                // by the menu handler.
                setHasOptionsMenu(false);
                break;
            }
        }

        @Override
        public void onActionBarClick(int id) {
            switch (id) {
            case CustActionBar.ACTION_CUST_ITEM_ID_BACK:
                // In normal state, back finishes the activity. Otherwise it switches the action
                // bar to normal tagged USER_NORMAL_1, restores the list title and empties the
                // selected list. Apart from the camera menu items, the listener's USER_NORMAL_1
                // branch is where this file sets the state back to OPTION_NORMAL.
                if (mOptionState == OptionState.OPTION_NORMAL) {
                    getActivity().finish();
                } else {
                    mActivity.getCustActionBar().setActionBarMode(
                            CustActionBar.ACTION_CUST_NORMAL, USER_NORMAL_1);
                    setActionBarTitle();
                    if (mAdapter != null && mAdapter.getSelectedList() != null) {
                        mAdapter.getSelectedList().clear();
                    }
                }
                break;
            case CustActionBar.ACTION_CUST_ITEM_ID_SELECT:
                if (mAdapter != null) {
                    // Toggles between selecting all and selecting none, and reports the new state
                    // as MSG_UNSELECTALL or MSG_SELECTALL.
                    if (!(mAdapter.isSelecAll())) {// 全选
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
            case CustActionBar.ACTION_CUST_ITEM_ID_ACTION1:// delete
                // Delete and both restores pass the adapter's selected list to TaskDialog with the
                // handler, the dialog kind and the fragment type. An empty selection only shows a
                // toast.
                if (mAdapter != null
                        && mAdapter.getSelectedList().size() > 0) {
                    TaskDialog dialog = new TaskDialog(getFragmentManager(), mAdapter
                            .getSelectedList(), mHandler, TaskDialog.DELETE_DIALOG,mFragmentType);
                    dialog.show(getFragmentManager(), "DELETE");
                } else {
                    SmartToast.makeText_2(getActivity(), getActivity()
                            .getString(R.string.no_select), Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            // Action slot ACTION2 is a restore only for videos. change2SelectMode gives it the
            // restore icon for type 1, hides it for type 0 and leaves it unset for type 4.
            case CustActionBar.ACTION_CUST_ITEM_ID_ACTION2:// restore, videos only
                if (mFragmentType == TYPE_VIDEO_FRAGMENT) {
                    if (mAdapter != null
                            && mAdapter.getSelectedList().size() > 0) {
                        TaskDialog dialog = new TaskDialog(getFragmentManager(), mAdapter
                                .getSelectedList(), mHandler, TaskDialog.RESTORE_DIALOG,mFragmentType);
                        dialog.show(getFragmentManager(), "RESTORE");
                    } else {
                        Toast.makeText(getActivity(),
                                getActivity().getString(R.string.no_select),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Slot ACTION3 is the restore action for images and albums. It passes RESTORE_DIALOG,
            // like the video restore, under the tag "RESTORE", while delete passes DELETE_DIALOG.
            case CustActionBar.ACTION_CUST_ITEM_ID_ACTION3:// restore
                if (mAdapter != null
                        && mAdapter.getSelectedList().size() > 0) {
                    TaskDialog dialog = new TaskDialog(getFragmentManager(), mAdapter
                            .getSelectedList(), mHandler, TaskDialog.RESTORE_DIALOG,mFragmentType);
                    dialog.show(getFragmentManager(), "RESTORE");
                } else {
                    Toast.makeText(getActivity(),
                            getActivity().getString(R.string.no_select),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }

    };

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        // The listener is registered before normal mode is set with USER_NORMAL_1, so any
        // notification from that change finds it. The title is then set and the base class
        // finishes setup. onBackPressed calls this again to leave select, rename or detail.
        getCustActionBar().setOnActionBarNotifyListener(mOnActionBarNotifyListener);
        getCustActionBar().setActionBarMode(
                CustActionBar.ACTION_CUST_NORMAL, USER_NORMAL_1);
        setActionBarTitle();
        super.initCustActionBar(actionbar);
    }

    private void setActionBarTitle() {
        if (mFragmentType == TYPE_IMAGE_FRAGMENT) {
            // In the image fragment, album id 1 always shows the default-album string instead of
            // the stored name; any other album shows the name taken from the arguments.
            if (mAlbumID == 1) {
                getCustActionBar().setTitle(
                        getString(R.string.album_default));
            } else {
                getCustActionBar().setTitle(mStrTitle);
            }
        } else if (mFragmentType == TYPE_VIDEO_FRAGMENT) {
            getCustActionBar().setTitle(getString(R.string.videos));
        } else if (mFragmentType == TYPE_ALBUM_FRAGMENT) {
            getCustActionBar().setTitle(getString(R.string.photos));
        }

    }

    private void setActionBarDetailTitle() {
        // This is the title shown while picking an item for details or rename, with one string per
        // fragment type.
        if (mFragmentType == TYPE_IMAGE_FRAGMENT) {
            getCustActionBar()
                    .setTitle(getString(R.string.detail_title));
        } else if (mFragmentType == TYPE_VIDEO_FRAGMENT) {
            getCustActionBar().setTitle(
                    getString(R.string.detail_title_video));
        } else if (mFragmentType == TYPE_ALBUM_FRAGMENT) {
            getCustActionBar().setTitle(
                    getString(R.string.detail_title_album));
        }
    }

    /**
     * Builds and shows a properties dialog for the tapped row. Albums get name, last-change time,
     * image count and total size, with count and size found by querying every image whose album_id
     * equals the album's row id. Other rows get size, date and original path straight from the
     * holder.
     */
    public void showDetail(ViewHolder holder) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        View details;
        if (mFragmentType == TYPE_ALBUM_FRAGMENT) {
            details = View.inflate(mContext, R.layout.property_album, null);
            TextView name_result = (TextView) details
                    .findViewById(R.id.name_result);
            TextView lastmodify_result = (TextView) details
                    .findViewById(R.id.lastmodify_result);
            TextView size_result = (TextView) details
                    .findViewById(R.id.size_result);
            TextView num_result = (TextView) details
                    .findViewById(R.id.num_result);

            int num = 0;
            long size = 0;
            Uri uri = Safebox.Album.CONTENT_URI_ALBUM_IMAGE;
            String selection = "album_id=?";
            String[] selectArgs = new String[] { String
                    .valueOf(holder.fileID) };
            String[] pro = Safebox.Album.Projection_View;
            String Order = "_id DESC";
            Cursor cursor = null;

            try {
                cursor = getActivity().getContentResolver().query(uri, pro,
                        selection, selectArgs, Order);
                if (cursor != null && cursor.getCount() > 0
                        && cursor.moveToFirst()) {
                    num = cursor.getCount();
                    for (int i = 0; i < num; i++) {
                        if (cursor.moveToPosition(i)) {
                            // Total size is the sum of o_size over every image in the album. Three
                            // images of 100, 200 and 300 bytes give 600 with a count of 3. An
                            // album with no images, or a null cursor, shows 0 for both.
                            long s = cursor.getLong(cursor
                                    .getColumnIndex("o_size"));
                            size += s;
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            name_result.setText(holder.strAlbumName);
            // The stored time is a decimal string of milliseconds since the epoch, and
            // Long.valueOf throws NumberFormatException for a non-numeric value. Date and time use
            // the device's locale formats joined by a space.
            long modified = Long.valueOf(holder.strAlbumEtime);
            Date d = new Date(modified);
            String strDateTime = DateFormat.getDateFormat(mContext).format(d)
                    + " " + DateFormat.getTimeFormat(mContext).format(d);
            lastmodify_result.setText(strDateTime);

            num_result.setText(String.valueOf(num));

            long temp = Long.valueOf(size);
            size_result.setText(FileUtils.formatSize(temp, mContext));

        } else {
            details = View.inflate(mContext, R.layout.property, null);
            TextView lastmodify_result = (TextView) details
                    .findViewById(R.id.lastmodify_result);
            TextView size_result = (TextView) details
                    .findViewById(R.id.size_result);
            TextView path_result = (TextView) details
                    .findViewById(R.id.path_result);

            // Size and date are holder strings parsed as longs, as in the album branch. The path
            // shown is the original source path, not the encrypted one.
            long temp = Long.valueOf(holder.size);
            size_result.setText(FileUtils.formatSize(temp, mContext));
            long modified = Long.valueOf(holder.strDate);
            Date d = new Date(modified);
            String strDateTime = DateFormat.getDateFormat(mContext).format(d)
                    + " " + DateFormat.getTimeFormat(mContext).format(d);
            lastmodify_result.setText(strDateTime);
            path_result.setText(holder.strOscrPath);

        }
        // The OK button does nothing beyond closing the dialog. The key listener returns false, so
        // key events go on to the dialog's default handling, and the cancel and dismiss listeners
        // take no action.
        details_dialog = builder
                .setTitle(R.string.fih_file_browser_property_menu_txt)
                .setView(details)
                .setPositiveButton(
                        R.string.fih_file_browser_okbtn_txt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        }).create();

        details_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int which,
                    KeyEvent event) {
                return false;
            }
        });
        details_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        details_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        details_dialog.show();
    }

    /**
     * when press backkey ,need to do something
     */
    @Override
    public void onBackPressed() {
        // Normal state finishes the activity. Any other state rebuilds the normal action bar
        // through initCustActionBar, then empties the selection and redraws the grid.
        switch (mOptionState) {
        case OPTION_NORMAL:
            getActivity().finish();
            break;
        case OPTION_RENAME:
        case OPTION_DETAIL:
        case OPTION_SELECT:
            initCustActionBar(getCustActionBar());
            if (mAdapter != null && mAdapter.getSelectedList() != null) {
                mAdapter.getSelectedList().clear();
                mAdapter.notifyDataSetChanged();
            }
            break;
        }
    }

    /**
     * The slot ids set here are the ids onActionBarClick receives: ACTION1 is delete, ACTION2 is
     * restore for videos, and ACTION3 is restore for types 0 and 4.
     */
    private void change2SelectMode() {
        // Each type switches to editor mode, assigns icons and shows only the slots it uses. The
        // image type sets a move icon on ACTION2 that stays hidden, and the album type never
        // touches ACTION2 at all.
        switch (mFragmentType) {
        case TYPE_IMAGE_FRAGMENT:
            getCustActionBar().setActionBarMode(
                    CustActionBar.ACTION_CUST_EDITOR);
            getCustActionBar().setActionImageResource(
                    CustActionBar.ACTION_CUST_ITEM_ID_ACTION1,
                    R.drawable.menu_delete);
            getCustActionBar().setActionImageResource(
                    CustActionBar.ACTION_CUST_ITEM_ID_ACTION2,
                    R.drawable.menu_move);
            getCustActionBar().setActionImageResource(
                    CustActionBar.ACTION_CUST_ITEM_ID_ACTION3,
                    R.drawable.menu_restore);
            getCustActionBar().setActionVisibility(
                    CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, true);
            getCustActionBar().setActionVisibility(
                    CustActionBar.ACTION_CUST_ITEM_ID_ACTION2, false);
            getCustActionBar().setActionVisibility(
                    CustActionBar.ACTION_CUST_ITEM_ID_ACTION3, true);
            break;
        case TYPE_VIDEO_FRAGMENT:
            getCustActionBar().setActionBarMode(
                    CustActionBar.ACTION_CUST_EDITOR);
            getCustActionBar().setActionImageResource(
                    CustActionBar.ACTION_CUST_ITEM_ID_ACTION1,
                    R.drawable.menu_delete);
            getCustActionBar().setActionImageResource(
                    CustActionBar.ACTION_CUST_ITEM_ID_ACTION2,
                    R.drawable.menu_restore);
            getCustActionBar().setActionVisibility(
                    CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, true);
            getCustActionBar().setActionVisibility(
                    CustActionBar.ACTION_CUST_ITEM_ID_ACTION2, true);
            break;
        case TYPE_ALBUM_FRAGMENT:
            getCustActionBar().setActionBarMode(
                    CustActionBar.ACTION_CUST_EDITOR);
            getCustActionBar().setActionImageResource(
                    CustActionBar.ACTION_CUST_ITEM_ID_ACTION1,
                    R.drawable.menu_delete);
            getCustActionBar().setActionImageResource(
                    CustActionBar.ACTION_CUST_ITEM_ID_ACTION3,
                    R.drawable.menu_restore);
            getCustActionBar().setActionVisibility(
                    CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, true);
            getCustActionBar().setActionVisibility(
                    CustActionBar.ACTION_CUST_ITEM_ID_ACTION3, true);
            break;
        default:
            break;
        }

        // The editor bar keeps the list title for the fragment type rather than a detail title.
        setActionBarTitle();
    }

    private void showAlbumChooseDialog() {
        // The choose dialog is built for the current fragment type and shown only when newInstance
        // returns one.
        BaseDialogFragment newFragment = AlbumChooseDialog.newInstance(mFragmentType);
        if (null != newFragment) {
            newFragment.show(getFragmentManager(), "dialog");
        }
    }

    private void showAlbumRenameDialog(ViewHolder holder) {
        // Passes 2, the album's row id and its current name to AlbumCreateDialog, which is shown
        // under the same "dialog" tag as the choose dialog.
        BaseDialogFragment renameFragment = AlbumCreateDialog.newInstance(
                2, holder.fileID, holder.strAlbumName);
        if (null != renameFragment) {
            renameFragment.show(getFragmentManager(), "dialog");
        }
    }

    public void startCameraActivity(Context context,int cameraMode) {
        // The camera gets the capture mode and a target album: the current album for the image
        // type, otherwise album 1. Analytics are sent after the activity starts, and only for
        // modes 0 and 1.
        long albumid = 1;
        if (mFragmentType == TYPE_IMAGE_FRAGMENT) {
            albumid = mAlbumID;
        }
        Intent intent = new Intent(getActivity(), StartCameraActivity.class);
        intent.putExtra("capture_mode", cameraMode);
        intent.putExtra("album_id", albumid);
        ((BaseActivity) getActivity()).startActivity2(intent);
        if(cameraMode==0){//image
            AnalysisUtil.onEvent(getActivity(), "photo_camera_button",
                    "photo_camera_button", 1);            
            AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_ALBUM_IMPORT_VIEW, 
                    Short.valueOf((short) AppInfoConst.FUNC_PHOTO_CAMERA_BUTTON), ALBUM_IMPORT_VIEW);
        }else if(cameraMode==1){//video
            AnalysisUtil.onEvent(getActivity(), "video_camera_button",
                    "video_camera_button", 1);
            AnalysisUtil.onEvent(getActivity(), AppInfoConst.PAGE_VIDEO_VIEW, 
                    Short.valueOf((short) AppInfoConst.FUNC_VIDEO_CAMERA_BUTTON), VIDEO_VIEW);
        }
    }
    @Override
    public void onPause(){
        super.onPause();
        
        // Closes the analytics pages that onResume opened for the same fragment type, so each
        // resume has a matching pause.
        if (mFragmentType == TYPE_IMAGE_FRAGMENT 
                || mFragmentType == TYPE_ALBUM_FRAGMENT) {
            AnalysisUtil.onPause(getActivity(), ALBUM_IMPORT_VIEW);
            AnalysisUtil.onPause(getActivity(), AppInfoConst.PAGE_ALBUM_IMPORT_VIEW);
        } else if (mFragmentType == TYPE_VIDEO_FRAGMENT) {
            AnalysisUtil.onPause(getActivity(), VIDEO_VIEW);
            AnalysisUtil.onPause(getActivity(), AppInfoConst.PAGE_VIDEO_VIEW);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Start and stop are reported per activity, with no page tag, unlike resume and pause.
        AnalysisUtil.onStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalysisUtil.onStop(getActivity());
    }
}
