/*
 * Feeds a grid or list of image, video or album items from a Cursor, making each cell in newView
 * and filling it in bindView. Subclasses set the column-name fields in setCursorItem, and every
 * cursor read in bindView, getAlbumImage and the select-all helpers depends on them. bindView
 * shows a cached thumbnail or starts a DecodeBitmapThread, which decodes or decrypts the file off
 * the UI thread, caches the result and pushes it into the cell if that cell still shows the same
 * file. Alongside, the adapter keeps the ids of selected rows, changed by the select-all methods
 * and by taps on each cell's check control, and each tap reports the new state to the fragment's
 * Handler. The mode set by setMode and the selection decide the check and overlay views on the
 * next bind.
 */
package com.melrolia.safebox.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.SafeboxManagerApp;
import com.melrolia.safebox.contacts.utils.Utils;
import com.melrolia.safebox.model.BitmapUtils;
import com.melrolia.safebox.model.DecryptUtils;
import com.melrolia.safebox.model.ViewHolder;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.MyAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class CommonAdapter extends CursorAdapter{
   
    /**
     * Id of the newest decode task started with isNeedStop true; an older task of that kind sees a
     * different value and stops before its next item. Tasks started from bindView pass false, so
     * they neither set nor check it.
     */
    private long mGlobalTaskID = 0;
    
    /**
     * Read by setCheckbox on every bind, so a mode change shows only after the views are rebound.
     */
    private CommonGridFragment.OptionState mMode = CommonGridFragment.OptionState.OPTION_NORMAL; 
    
    /**
     * One of the CommonGridFragment TYPE_ constants; it picks the cell layout, the thumbnail
     * decoder and the placeholder image.
     */
    protected int mType = 0;
    
    /**
     * Ids of the selected rows. add2SelectedList and selectAll skip ids already present, so each
     * id appears at most once.
     */
    private ArrayList<Long> mCheckedItems = new ArrayList<Long>();
    
    /**
     * Reused buffer, cleared and rebuilt on every getAllList call.
     */
    private ArrayList<Long> mAllItems = new ArrayList<Long>();
    
    /**
     * When true, thumbnails come from DecryptUtils; otherwise they are made straight from the file
     * by BitmapUtils.
     */
    private boolean mIsEncode;    
    
    protected Handler mHandler;
    
    /**
     * Column names for the current cursor, assigned by the subclass in setCursorItem;
     * getColumnIndex looks them up on every bind.
     */
    protected String _OsrcPath;
    protected String _EsrcPath;
    protected String _ID;
    protected String _DataTime;
    protected String _Size;
    protected String _AlbumName;
    protected String _CreatTime;
    protected String _EditTime;
    
    /**
     * In folder mode the check controls stay visible and titles are shown for every type.
     */
    protected boolean mIsFolder = false;
    
    /**
     * Number of columns used to size each cell in setLayout; it is a divisor there, so it must not
     * be zero.
     */
    private int nItem = 3;
    
    /**
     * set item's postion to match cursor
     */
    protected abstract void setCursorItem();
    
    /**
     * setCursorItem runs inside this constructor, before the subclass's own field initializers and
     * constructor body, so it should only assign the column-name fields.
     */
    public CommonAdapter(Context context, Cursor c,SafeboxManagerApp ap,AbsListView custview,
            int type,boolean isEncode,Handler handler,boolean isFolder) {
        super(context, c);
        mHandler = handler;
        mCurosr = c;
        mContext = context;
        mAP = ap;
        mType = type;
        mCustView = custview;
        mIsEncode = isEncode;
        mInflater = LayoutInflater.from(mContext);
        mIsFolder = isFolder;
        setCursorItem();
    }

    /**
     * Only affects cells built afterwards, because setLayout runs from newView.
     */
    public void setColumn(int n){
        nItem = n;
    }
    
    /**
     * Cell side = (screen width - nItem * space - rightSpace) / nItem. For example, width 1080,
     * nItem 3 and 9 px for three_dip give (1080 - 27 - 9) / 3 = 348, and the check area is 348 * 2
     * / 5 = 139 px, multiplied before dividing in integer math.
     */
    public void setLayout(ViewHolder holder,View view){
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int space = view.getResources().getDimensionPixelSize(R.dimen.three_dip);
        int rightSpace = view.getResources().getDimensionPixelSize(R.dimen.three_dip);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams (
                (wm.getDefaultDisplay().getWidth()- nItem * space - rightSpace)/nItem, (wm.getDefaultDisplay().getWidth()- nItem * space - rightSpace)/nItem);
        LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams (
                (wm.getDefaultDisplay().getWidth()- nItem * space - rightSpace)/nItem, (wm.getDefaultDisplay().getWidth()- nItem * space - rightSpace)/nItem);
        view.setLayoutParams(params);
        
        FrameLayout.LayoutParams paramsCheck = new FrameLayout.LayoutParams (
                (wm.getDefaultDisplay().getWidth()- nItem * space - rightSpace)/nItem * 2/5, (wm.getDefaultDisplay().getWidth()- nItem * space - rightSpace)/nItem * 2/5);
        holder.checkLayout.setLayoutParams(paramsCheck);
        // Folder mode shows the check area here; setCheckbox may hide it again on bind depending
        // on the mode.
        if(mIsFolder){
            holder.checkLayout.setVisibility(View.VISIBLE);
        }
    }
    
    private AbsListView mCustView ;
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The holder was attached as the view's tag in newView.
        ViewHolder holder = (ViewHolder) view.getTag();
        // Loads the current row into the holder first, so the path check below sees this row's
        // file and not a recycled view's old one.
        setGridViewItem(holder, cursor);      //init holder
        if (holder == null || holder.strPath == null) {
            return;
        }
        File curFile = new File(holder.strPath);
        //先尝试从cache中获取
        Bitmap cacheBmp = null;
        // The cache is keyed by path and file length, so a file rewritten with a different length
        // misses the cache.
        if (curFile.exists() && curFile.isFile()) {
            cacheBmp = mAP.getBitmapFromCache(holder.strPath, curFile.length());
        }
        
        if (cacheBmp != null) {
            holder.image.setImageBitmap(cacheBmp);
        } else {
            // The placeholder replaces whatever a recycled view still showed until the decode
            // finishes.
            setDefaultImage(holder.image);
            if (curFile.exists() && curFile.isFile()) {
                ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
                list.add(holder);
                // A single-item task per bind, started with isNeedStop false, so it always runs to
                // the end.
                new DecodeBitmapThread(mContext,mAP, list,false).execute();              
            } 
        }
    }    
    /**
     * Decodes thumbnails for a list of holders in the background and hands each one to the UI
     * thread by its index as soon as it is ready.
     */
    private class DecodeBitmapThread extends MyAsyncTask<Void, Integer, Void> {
        private Context mContext;
        private ArrayList<ViewHolder> mHoderList;
        private Bitmap[] mBitmap;
        private String[] mPaths;
        private String[] mOsrcPaths;
        private SafeboxManagerApp mAP;
        private boolean mIsNeedStop;
        private long myTaskID;
        private int mCurFragmentIndex;
        
        public DecodeBitmapThread(Context context, SafeboxManagerApp ap, ArrayList<ViewHolder> holders,boolean isNeedStop) {
            mContext = context;
            mHoderList = holders;
            mAP = ap;
            // The arrays run in parallel with the holder list. Paths are copied now because a
            // holder can be rebound to another row while the task runs.
            mBitmap = new Bitmap[mHoderList.size()];      
            mPaths = new String[mHoderList.size()];
            mOsrcPaths = new String[mHoderList.size()];
            for (int i = 0; i < mHoderList.size(); i++) {
                mPaths[i] = mHoderList.get(i).strPath;
                mOsrcPaths[i] = mHoderList.get(i).strOscrPath;
            }
            mIsNeedStop = isNeedStop;
            // Only stoppable tasks stamp themselves with the current time and claim the shared id.
            if(mIsNeedStop){
                myTaskID = System.currentTimeMillis();
                mGlobalTaskID = myTaskID;
            }
        }       
        
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < mHoderList.size(); i++) {
                // A newer stoppable task has replaced this one, so the remaining items are
                // dropped.
                if(mIsNeedStop && (mGlobalTaskID != myTaskID)){
                    return null;
                }
                int flag = 0;
                if (mPaths[i] == null) {
                    continue;
                }
                File tmpFile = new File(mPaths[i]);
                Bitmap bitmap = null;
                if(flag == 0){
                    // Image and album cells use an image thumbnail and video cells a video
                    // thumbnail. Any other type leaves the bitmap null, and that cell then gets
                    // the failed picture.
                    switch (mType) {
                        case CommonGridFragment.TYPE_IMAGE_FRAGMENT:
                        case CommonGridFragment.TYPE_ALBUM_FRAGMENT:
                            if(mIsEncode){
                                DecryptUtils decryptIm = new DecryptUtils();
                                decryptIm.init(mContext, mPaths[i], 0, DecryptUtils.PLAY_PIC,mOsrcPaths[i]);
                                bitmap = decryptIm.getThumnailBitmap();
                            }else{
                                bitmap =  BitmapUtils.myCreateImageThumbnal(mPaths[i]);
                            }
                            break;
                        case CommonGridFragment.TYPE_VIDEO_FRAGMENT:
                            if(mIsEncode){
                                DecryptUtils decryptVd = new DecryptUtils();
                                decryptVd.init(mContext, mPaths[i], 1, DecryptUtils.PLAY_VIDEO,mOsrcPaths[i]);
                                bitmap = decryptVd.getThumnailBitmap();
                            }else{
                                bitmap = BitmapUtils.myCreateVideoThumbnial(mPaths[i]);
                            }
                            break;
                    }
                    // Only non-null results are cached, under the same path and length key that
                    // bindView looks up.
                    if (bitmap != null) {
                        mAP.AddBitmap2Cache(mPaths[i], bitmap, tmpFile.length());
                    } 
                }
                mBitmap[i] = bitmap;
                // Hands the index to onProgressUpdate on the UI thread. mBitmap is written just
                // before, so it is ready there.
                publishProgress(i);
            }
            return null;
            
        }
        
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // If the holder now carries a different path, its view has been reused for another
            // row, so the stale picture is not shown.
            if(!mPaths[values[0]].equals(mHoderList.get(values[0]).strPath)){
                return;
            }
                
            if(mBitmap[values[0]] != null){
                // Each cell's tag is its holder, so this finds the cell only while it is still
                // attached to the list view.
                View view = getMyView().findViewWithTag(mHoderList.get(values[0]));
                if(view != null){
                    mHoderList.get(values[0]).image.setImageBitmap(mBitmap[values[0]]);
                }
            }else{
                View view = getMyView().findViewWithTag(mHoderList.get(values[0]));
                if(view != null){
                    // A failed or unsupported decode shows the failure picture instead of leaving
                    // the placeholder.
                    mHoderList.get(values[0]).image.setImageResource(R.drawable.image_safebox_photo_failed);
                }
            }
           
        }  
        
        /**
         * Releases the holders and bitmaps so a finished task no longer keeps the views alive.
         */
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            mBitmap = null;
            mHoderList = null;
        }
        
      
    }
    
    public void finisThread(){
       
    }
    
    /**
     * Placeholder per type: albums and images share the no-picture image, videos get their own,
     * and any other type falls back to the grid background.
     */
    private void setDefaultImage(ImageView v){
        if (mType == CommonGridFragment.TYPE_ALBUM_FRAGMENT) {
            v.setImageResource(R.drawable.image_safebox_photo_nopicture);
        }else if (mType == CommonGridFragment.TYPE_IMAGE_FRAGMENT) {
            v.setImageResource(R.drawable.image_safebox_photo_nopicture);
        } else if (mType == CommonGridFragment.TYPE_VIDEO_FRAGMENT) {
            v.setImageResource(R.drawable.image_safebox_photo_novideo);
        } else{
            v.setImageResource(R.drawable.grid_background);
        }
    }
    
    /**
     * Albums show the album name. Other types show the last path part of the original path, e.g.
     * "/a/b/pic.jpg" gives "pic.jpg". A null or empty path leaves the title as it was.
     */
    protected void setTitle(ViewHolder holder,Cursor cursor){
        if (mType == CommonGridFragment.TYPE_ALBUM_FRAGMENT) {
            holder.title.setText(holder.strAlbumName);
        }else{
            if(holder != null){
                if(holder.strOscrPath != null && !holder.strOscrPath.isEmpty()){
                    File file = new File(holder.strOscrPath);
                    String title = file.getName();
                    holder.title.setText(title);     
                }
            }
        }
        
    }
    
    /**
     * Runs in two steps: the mode sets whether the check area is enabled and visible, then the
     * selection sets the overlay and check state. The second step sets the overlay's visibility
     * again, so an unselected item ends with its overlay hidden even in OPTION_SELECT.
     */
    protected void setCheckbox(ViewHolder holder,Cursor cursor){
    	
        switch (mMode) {
        case OPTION_NORMAL:
        case OPTION_DETAIL:
        case OPTION_RENAME:
                holder.checkLayout.setEnabled(false);       
                holder.flip.setVisibility(View.GONE);
                holder.checkLayout.setVisibility(View.GONE);
                break;
            case OPTION_SELECT:
                holder.checkLayout.setEnabled(true);
                if(mIsFolder){
                    holder.flip.setVisibility(View.GONE);
                }else{
                    holder.flip.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }   
        
        if(isContainInSelectedList(holder.fileID)){
            holder.flip.setVisibility(View.VISIBLE);
            holder.flip.setBackgroundResource(R.drawable.mask_safebox_photoedit_press);
            if(mIsFolder){
                // Before Lollipop the check is an ImageView, from then on a CheckBox, matching the
                // view newView looked up for this device.
                if(!Utils.hasLollipop()){
                    holder.check.setVisibility(View.VISIBLE);
                    holder.check.setImageResource(R.drawable.ic_safebox_photoedit_select);}
                else{
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setChecked(true);
                }
            }
        }else{
            holder.flip.setVisibility(View.GONE);
            holder.flip.setBackgroundResource(R.drawable.mask_safebox_photoedit_normal);
            if(mIsFolder){
                if(!Utils.hasLollipop()){
                    holder.check.setVisibility(View.VISIBLE);
                    holder.check.setImageResource(R.drawable.ic_safebox_photoedit_normal);}
                else{
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setChecked(false);
                }
            }
        }
        // The id is stored as the tag on every bind, so a listener on a recycled view reports the
        // row it shows now, not the first row it was bound to.
        if(!Utils.hasLollipop()){
            holder.checkLayout.setTag(holder.fileID);
            holder.checkLayout.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                     LinearLayout check = (LinearLayout) view;
                    assert (check != null && check.getTag() != null);
                    // Unboxes the Long tag set above into the primitive id.
                    long fileId = (Long) check.getTag();
                    onClickEvent(fileId); 
                    
                }
            });
        }else{
            holder.checkBox.setTag(holder.fileID);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    CheckBox check = (CheckBox) view;
                    assert (check != null && check.getTag() != null);
                    long fileId = (Long) check.getTag();
                    onClickEvent(fileId); 
                    
                }
            });
        }
           
           
        
        
    }
    
    /**
     * Reads the date column named by _DataTime as a string; subclasses may override this hook.
     */
    protected void setDate(ViewHolder holder,Cursor cursor){
    	
        holder.strDate  = cursor.getString (cursor.getColumnIndex(_DataTime));
         
    }
    
    /**
     * Reads the size column named by _Size as a string; subclasses may override this hook.
     */
    protected void setSize(ViewHolder holder,Cursor cursor){
        holder.size  = cursor.getString (cursor.getColumnIndex(_Size));
    }
    /**
     * Looks up the album's cover through the image provider. It reads the cover's paths with this
     * adapter's _EsrcPath and _OsrcPath names, so those names must also exist in the image table.
     * The finally block closes the query cursor on every path.
     */
    private void getAlbumImage(ViewHolder holder,Cursor cursorAlbum){
    	
        Uri uri = Safebox.Image.CONTENT_URI;
        String selection = "e_album_id=?";
        String[] selectArgs = new String[]{String.valueOf(holder.fileID)};
        Cursor cursor = null;
        try {
           cursor = mContext.getContentResolver().query(uri, null, selection, selectArgs, null);
           // The first image row returned for the album becomes its cover. With no images the
           // default picture is shown, and the holder's paths are cleared.
           if(cursor != null && cursor.getCount() >0 && cursor.moveToFirst()){
               holder.strPath = cursor.getString(cursor.getColumnIndex(_EsrcPath));
               holder.strOscrPath = cursor.getString(cursor.getColumnIndex(_OsrcPath));
           }else{
                holder.strPath = null;
                holder.strOscrPath = null;
                setDefaultImage(holder.image);
           } 
        } finally{
            if(cursor != null){
                cursor.close();
            }
        }  
    }
    
    /**
     * Copies one cursor row into the holder, then refreshes the title and check state. For albums
     * it also loads the cover path, so bindView then decodes the cover image.
     */
    private void setGridViewItem(ViewHolder holder, Cursor cursor) {
    	
        if(mType == CommonGridFragment.TYPE_ALBUM_FRAGMENT){
            holder.fileID = cursor.getLong(cursor.getColumnIndex(_ID)); 
            holder.strAlbumName = cursor.getString(cursor.getColumnIndex(_AlbumName));
            // the album with id 1 is the default album
            if(holder.fileID == 1L){
                // Replaces the stored name with the localized default-album label.
                holder.strAlbumName = mContext.getString(R.string.album_default);
            }
            holder.strAlbumCtime = cursor.getString(cursor.getColumnIndex(_CreatTime));
            holder.strAlbumEtime = cursor.getString(cursor.getColumnIndex(_EditTime));
            setTitle(holder,cursor);
            setCheckbox(holder,cursor);
            getAlbumImage(holder,cursor);
                      
        }else{
             int idIdx = cursor.getColumnIndex(_ID);
             String oSrcPath = cursor.getString(cursor.getColumnIndex(_OsrcPath));
             holder.strOscrPath = oSrcPath;
             holder.type = mType;
             holder.fileID = cursor.getLong(idIdx);
             // Cleared on every bind so a recycled holder keeps no mime type from an earlier row.
             holder.mimeType = "";
             holder.strPath = cursor.getString(cursor.getColumnIndex(_EsrcPath));
             setDate(holder,cursor);
             setSize(holder,cursor);
             setTitle(holder,cursor);
             setCheckbox(holder,cursor);
        }
        
    }

    
    /**
     * Builds one cell and caches its child views in a ViewHolder. setLayout sizes the cell and its
     * check area from the column count.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();
        View convertView = mInflater.inflate(R.layout.grid_item_icon_text, null);
        holder.flip = (ImageView) convertView.findViewById(R.id.flip);
        holder.checkLayout = (LinearLayout) convertView.findViewById(R.id.check_layout);
        holder.image = (ImageView) convertView.findViewById(R.id.icon);
        if(!Utils.hasLollipop()){
            holder.check = (ImageView) convertView.findViewById(R.id.check_icon);
         }else{  
             holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_icon);
         }
        
        holder.video_icon = (ImageView) convertView.findViewById(R.id.video_grid_icon);
        holder.title = (TextView) convertView.findViewById(R.id.name);
        holder.titleLayout = (LinearLayout) convertView.findViewById(R.id.text_layout);

        // First pass by type: videos get the play icon, and every type starts with the check area
        // hidden.
        switch (mType) {
            case CommonGridFragment.TYPE_VIDEO_FRAGMENT:
                holder.titleLayout.setVisibility(View.GONE);
                holder.video_icon.setVisibility(View.VISIBLE);
                holder.checkLayout.setVisibility(View.GONE);
                break;
            case CommonGridFragment.TYPE_IMAGE_FRAGMENT:
                holder.titleLayout.setVisibility(View.GONE);
                holder.checkLayout.setVisibility(View.GONE);
                break;
            case CommonGridFragment.TYPE_ALBUM_FRAGMENT:
                holder.titleLayout.setVisibility(View.VISIBLE);
                holder.checkLayout.setVisibility(View.GONE);
                break;
        }
        
        // Overrides the type switch: titles show only for albums or in folder mode, so image and
        // video cells show a title only in folder mode.
        if(mIsFolder || mType == CommonGridFragment.TYPE_ALBUM_FRAGMENT){
            holder.titleLayout.setVisibility(View.VISIBLE);
        }else{
            holder.titleLayout.setVisibility(View.GONE);
        }
        if(mIsFolder){
            holder.flip.setVisibility(View.GONE);
            holder.checkLayout.setVisibility(View.VISIBLE);
        }
       holder.allLayout = (LinearLayout) convertView.findViewById(R.id.all_frame);
       holder.allLayout.setPadding(2, 2, 2, 2);
       // The tag must be set before bindView runs, which reads the holder back from it.
       convertView.setTag(holder);
       setLayout(holder, convertView);
       return convertView;
    }
    
    @Override
    public void changeCursor(Cursor cursor) {
        // Keeps mCurosr in step before CursorAdapter swaps in the new cursor and closes the old
        // one.
        mCurosr = cursor;
        super.changeCursor(cursor);
    }

    @Override
    public Object getItem(int position) {

        return super.getItem(position);
    }
    
    private SafeboxManagerApp mAP;
    private Context mContext;       
    // current cursor of Gridview
    protected Cursor mCurosr;
    
    private LayoutInflater mInflater;
    
    /**
     * Hands out the live list itself, not a copy; the lock covers only the return, not the
     * caller's later use.
     */
    public ArrayList<Long> getSelectedList(){             
        synchronized (this.mCheckedItems) {
            return this.mCheckedItems;
        }
    }

    
    
    /**
     * Remove the item no longer in the current showing list of summarys from mCheckedItems.
     */
    public void removeInexistentItem() {
        List<Long> adapterList = getAllList();
        synchronized (mCheckedItems) {
            // Stepping i back after a removal keeps the next id, now shifted into slot i, from
            // being skipped. For example, with [5, 7] and neither id present, 5 is removed, i
            // returns to 0 and 7 is then checked.
            for (int i = 0; i < mCheckedItems.size(); i ++) {
                if (!adapterList.contains(mCheckedItems.get(i))) {
                    mCheckedItems.remove(i);
                    i--;
                }
            }
        }
    }
    
    public void clearSelectedList(){
        synchronized (mCheckedItems) {
            mCheckedItems.clear();
        }
    }

    /**
     * The contains check keeps ids unique, which isSelecAll's count comparison relies on.
     */
    public void add2SelectedList(long id){
        synchronized (mCheckedItems) {
            if(!mCheckedItems.contains(id)){
                mCheckedItems.add(id);
            }
        }
    }

    public void removeSelectedItem(long id){
        synchronized (mCheckedItems) {
            // Boxing to Long calls remove(Object) and removes the matching id; a bare long would
            // widen to no index and fail to compile.
            mCheckedItems.remove(Long.valueOf(id));
        }
    }

    /**
     * Returns -1 when position is at or past the number of selected ids.
     */
    public long getSelectedItem(int position){
        synchronized (mCheckedItems) {
            long tid = -1;
            if(mCheckedItems.size() > position){
                tid = mCheckedItems.get(position);
            }
            return tid;
        }
    }

    // unused 
    private int getSelectedSize() {
        synchronized (mCheckedItems) {
            return mCheckedItems.size();
        }
    }
    


    private void addList2SelectedList(ArrayList<Long> list){
        synchronized (mCheckedItems) {
            mCheckedItems.clear();
            mCheckedItems.addAll(list);
        }
    }

    public boolean isSelectedListEmpty(){
        synchronized (mCheckedItems) {
            return mCheckedItems.isEmpty();
        }
    }
    
    public boolean isContainInSelectedList(long id){
        synchronized (mCheckedItems) {
            return mCheckedItems.contains(id);
        }
    }
    
    /**
     * Builds the list of ids of every row from the cursor. The returned list is the shared buffer
     * and is rebuilt by the next call.
     */
    public List<Long> getAllList(){
        int itemCount = getCount();
        mAllItems.clear();
        for (int i = 0; i < itemCount; i++) {
            // CursorAdapter.getItem moves the shared cursor to position i and returns that cursor.
            Cursor cursor = (Cursor)getItem(i);
            if(cursor != null){
                long id = cursor.getLong(cursor.getColumnIndex(_ID));
                mAllItems.add(id);
            }
        }
        return mAllItems;
    }

    /**
     * Clears the selection, then adds every row id once and rebinds the views so their check
     * states update.
     */
    public void selectAll(){
        int itemCount = getCount();
        mCheckedItems.clear();
        for (int i = 0; i < itemCount; i++) {
            Cursor cursor = (Cursor)getItem(i);
            if(cursor != null){
                long id = cursor.getLong(cursor.getColumnIndex(_ID));
                if(!mCheckedItems.contains(id)){
                    mCheckedItems.add(id);
                }
            }
        }
        
        notifyDataSetChanged();
    }

    public void unSelecAll(){
        mCheckedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Compares counts only. With an empty cursor and an empty selection it returns true.
     */
    public boolean isSelecAll(){
        return getCount() == mCheckedItems.size();
    }
    
    public void setMode(CommonGridFragment.OptionState mode) {
        this.mMode = mode;
    }

    public CommonGridFragment.OptionState getMode(){
        return mMode;
    }
    
    /**
     * Every cell stays clickable in all modes.
     */
    @Override
    public boolean isEnabled(int position){
        return true;
        
    }

    /**
     * Toggles fileId in the selection, then reports to the handler. MSG_SELECTALL is sent whenever
     * the selection becomes empty, and then again by the count check below.
     */
    public void onClickEvent(long fileId){
        
        if (isContainInSelectedList(fileId)){
            removeSelectedItem(fileId);
            if(isSelectedListEmpty()){
                mHandler.sendEmptyMessage(CommonGridFragment.MSG_SELECTALL);
            }
        }else{
            add2SelectedList(fileId);
        }
        // MSG_UNSELECTALL: everything selected, MSG_SELECTALL: not everything selected
        if(getCount() == mCheckedItems.size()){
            mHandler.sendEmptyMessage(CommonGridFragment.MSG_UNSELECTALL);
        }else{
            mHandler.sendEmptyMessage(CommonGridFragment.MSG_SELECTALL);
        }
        notifyDataSetChanged();
    }
    
    /**
     * The list view searched by the decode task to find cells that are still attached.
     */
    private AbsListView getMyView(){
        return mCustView;
    }
}
