/*
 * Binds rows of a file cursor to list items and tracks which rows the user has ticked.
 * setCursorItem picks the column names once at construction. newView inflates a row and caches its
 * widgets in a ViewHolder. bindView copies the current cursor row into that holder, then sets
 * date, size, title, checkbox and icon from it. The selection is a list of row IDs shared by the
 * checkbox listeners and the public select methods; each change calls notifyDataSetChanged so rows
 * redraw, and clicks report the select-all state to the Handler as messages.
 */
package com.melrolia.safebox.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.SafeboxManagerApp;
import com.melrolia.safebox.contacts.utils.Utils;
import com.melrolia.safebox.fragment.CommonGridFragment.OptionState;
import com.melrolia.safebox.model.ViewHolder;
import com.melrolia.safebox.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileEnAdapter extends CursorAdapter {
     /**
      * Column names read from the cursor; setCursorItem fills them, and they stay null for any
      * type it does not handle.
      */
     protected String _ID;
     protected String _Dir;
     protected String _OsrcPath;
     protected String _EsrcPath;
     protected String _DataTime;
     protected String _Size;
     
     private long mGlobalTaskID = 0;
     private Context mContext;
     private boolean mIsEncode;
     private SafeboxManagerApp mAP;
     private LayoutInflater mInflater;
     private OptionState mMode = OptionState.OPTION_NORMAL; // the mode of CommonGridFragment
     /**
      * Kept equal to the adapter's current cursor by changeCursor.
      */
     protected Cursor mCurosr;
     protected int mType = 0; // the type of the listed items
     protected Handler mHandler;
     private AbsListView mCustView;
     
     /**
      * Row _ID values currently ticked, without duplicates; the selection helper methods lock on
      * this list.
      */
     private ArrayList<Long> mCheckedItems;
     private ArrayList<Long> mAllItems; // all the items of the list view
     
     protected boolean mIsFolder = false;
     
     /**
      * setCursorItem runs last, after mType is set, because it reads mType to choose the column
      * names.
      */
     public FileEnAdapter(Context context, Cursor c, SafeboxManagerApp ap, 
    		 AbsListView custview, int type, boolean isEncode , Handler handler, boolean isFolder) {
    	 super(context, c);
    	 mCheckedItems = new ArrayList<Long>();
    	 mAllItems = new ArrayList<Long>();
    	 mHandler = handler;
    	 mCurosr = c;
    	 mContext = context;
    	 mAP = ap;
		this.mType = type;
		this.mCustView = custview;
		this.mIsEncode = isEncode;
		mInflater = LayoutInflater.from(mContext);
		mIsFolder = isFolder;
		setCursorItem();
    }

    /**
     * Only type 3 gets column names; for every other type the fields stay null.
     */
    protected void setCursorItem() {
    	switch (mType) {
		case 3:
			_ID = "_id";
			_Dir = "is_dir";
			_OsrcPath = "o_path";
			_EsrcPath = "e_path";
			_DataTime = "e_time";
			_Size = "o_size";
			break;

		default:
			break;
		}
    }
    
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was stored as the view's tag in newView.
        ViewHolder holdView = (ViewHolder) view.getTag();
        setGridViewItem(holdView, cursor);
        
        if (holdView != null) {
        	String strPath = holdView.strPath;
        }

    }


    private void setDefaultImage(ImageView v) {
    	// set the default background
	    v.setImageResource(R.drawable.grid_background);
    }
    
    
    /**
     * Shows only the last path segment of the source path, e.g. /a/b/photo.jpg shows photo.jpg;
     * strOscrPath must already be set by setGridViewItem.
     */
    protected void setTitle(ViewHolder holdView , Cursor cursor) {
    	File fileTmp = new File(holdView.strOscrPath);
        String strTmpName = fileTmp.getName();
        holdView.title.setText(strTmpName); 
    }
    
    
    protected void setCheckbox(ViewHolder holdView, Cursor cursor) {
    	// Mode decides whether the tick widget is shown: hidden and disabled in normal and detail
    	// mode, shown in select mode. Before Lollipop the widget is an ImageView whose drawable
    	// shows the state; from Lollipop on it is a CheckBox.
    	switch (mMode) {
		case OPTION_NORMAL:
		case OPTION_DETAIL:
			if (!Utils.hasLollipop()) {
				holdView.check.setEnabled(false);
				holdView.check.setVisibility(View.GONE);
			} else {
				holdView.checkBox.setEnabled(false);
				holdView.checkBox.setVisibility(View.GONE);
			}
			break;
		case OPTION_SELECT:
			if (!Utils.hasLollipop()) {
				holdView.check.setEnabled(true);
				holdView.check.setVisibility(View.VISIBLE);
			} else {
				holdView.checkBox.setEnabled(true);
				holdView.checkBox.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
    	
    	// The tick state comes from the selected-ID list, not from the widget, so a recycled row
    	// shows the right state for its new ID.
    	if (isContainInSelectedList(holdView.fileID)) {
    		if (!Utils.hasLollipop()) {
    			holdView.check.setImageResource(R.drawable.checkbox_safebox_photoedit_select);
    		} else {
    			holdView.checkBox.setChecked(true);
    		}
		} else {
			if (!Utils.hasLollipop()) {
				holdView.check.setImageResource(R.drawable.checkbox_safebox_photoedit_normal);
			} else {
				holdView.checkBox.setChecked(false);
			}
		}
    	
    	// The row's ID rides on the widget tag, refreshed on every bind, so the listener toggles
    	// the ID of the row now shown rather than the one first bound to this view.
    	if (!Utils.hasLollipop()) {
    		holdView.check.setTag(Long.valueOf(holdView.fileID));
    		holdView.check.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				ImageView view = (ImageView)v;
    				assert(view != null && view.getTag() != null);
    				long fileID = ((Long)view.getTag()).longValue();
    				onClickEvent(fileID);

    			}
    		});
    	} else {
    		holdView.checkBox.setTag(holdView.fileID);
    		holdView.checkBox.setOnClickListener(new View.OnClickListener() {

    			public void onClick(View v) {
    				CheckBox view = (CheckBox)v;
    				assert(view != null && view.getTag() != null);
    				long fileID = ((Long)view.getTag()).longValue();
    				onClickEvent(fileID);
    			}

    		});
    	}
    }
    
    
    /**
     * The column holds a time in milliseconds as text, shown in the device's locale date and time
     * formats; a null or non-numeric value makes Long.valueOf throw.
     */
    protected void setDate(ViewHolder holdView, Cursor cursor) {
    	String date = "";
    	holdView.strDate = cursor.getString(cursor.getColumnIndex(_DataTime));
    	long dateType = Long.valueOf(holdView.strDate);
    	Date temp = new Date(dateType);
    	date = DateFormat.getDateFormat(mContext).format(temp);
		date += " "
				+ DateFormat.getTimeFormat(mContext).format(temp);
		holdView.textTime.setText(date);
    }
    
    
    /**
     * The size column holds a number as text, parsed with Long.valueOf and handed to
     * FileUtils.formatSize for display.
     */
    protected void setSize(ViewHolder holdView, Cursor cursor) {
    	String formatSize  = "";
    	holdView.size = cursor.getString(cursor.getColumnIndex(_Size));
    	formatSize = FileUtils.formatSize(Long.valueOf(holdView.size), mContext);
    	holdView.textSize.setText(formatSize);
    }
    
    
    /**
     * Fills the holder fields from the row before the set methods run, since setTitle reads
     * strOscrPath and setCheckbox reads fileID.
     */
    private void setGridViewItem(ViewHolder holdView , Cursor cursor) {
		    	int idValue = cursor.getColumnIndex(_ID);
		    		holdView.strOscrPath = cursor.getString(cursor.getColumnIndex(_OsrcPath));
		    		
		    		holdView.type = mType;
					holdView.fileID = cursor.getLong(idValue);
					holdView.mimeType = "";
					holdView.strPath = cursor.getString(cursor.getColumnIndex(_EsrcPath));
					holdView.dir_or_file = cursor.getInt(cursor.getColumnIndex(_Dir));
		    		
					setDate(holdView, cursor);
					setSize(holdView, cursor);
		    	
		    	// set the stuff belong to the list item
		    	setTitle(holdView, cursor);
		    	
		    	setCheckbox(holdView, cursor);
		    	// 0 marks a folder
		    	if(holdView.dir_or_file == 0) {
		    		holdView.image.setImageResource(R.drawable.ic_safebox_list_folder);
		    	} else {
		    		holdView.image.setImageResource(R.drawable.ic_safebox_list_file);
		    	}
    	
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // create a new item view
    	ViewHolder holdView = new ViewHolder();
    	// Inflated without a parent, so the list view attaches it; which tick widget is looked up
    	// depends on the API level and matches what setCheckbox uses.
    	View convertView = mInflater.inflate(R.layout.list_file_item2, null);
    	holdView.title = (TextView) convertView.findViewById(R.id.name_text);
		holdView.textSize = (TextView) convertView.findViewById(R.id.size_text);
		holdView.textTime = (TextView) convertView.findViewById(R.id.time_text);
		holdView.image = (ImageView) convertView.findViewById(R.id.image_view);
		if (!Utils.hasLollipop()) {
			holdView.check = (ImageView) convertView.findViewById(R.id.check_icon);
		} else {
			holdView.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_icon);
		}
		convertView.setTag(holdView);
    	
    	return convertView;
    }

    @Override
    public void changeCursor(Cursor cursor) {
    	// CursorAdapter.changeCursor closes the old cursor, so mCurosr is updated to avoid holding
    	// a closed one.
    	mCurosr = cursor;
    	super.changeCursor(cursor);
    }
   
    @Override
    public Object getItem (int position)
    {
    	 return super.getItem(position);
    }
    
    // all the operation about selected items of the list
    public ArrayList<Long> getSelectedList() {
    	synchronized (mCheckedItems) {
			return mCheckedItems;
		}
    }
    
    public void clearSelectedList() {
    	synchronized (mCheckedItems) {
    		mCheckedItems.clear();
		}
    }
    

    public void add2SelectedList(long index) {
    	synchronized (mCheckedItems) {
    		// Skips an ID already present, keeping the list free of duplicates.
    		if (!mCheckedItems.contains(index)) {
            	mCheckedItems.add(index);
    		}
		}
    }
    
    public void removeSelectedItem(long index) {
    	synchronized (mCheckedItems) {
    		// Removes by value; an ID not in the list leaves it unchanged.
    		mCheckedItems.remove(Long.valueOf(index));
		}
    }
    
    /**
     * Returns the ID at that position of the selection, or -1 when index is past the end; e.g.
     * with two IDs, index 2 gives -1.
     */
    public long getSelectedItem(int index) {
    	synchronized (mCheckedItems) {
    		long retID = -1;
        	if (mCheckedItems.size() > index) {
        		retID = mCheckedItems.get(index);
        	}
        	return retID;
		}
    }
    
    private int getSelectedSize() {
    	synchronized (mCheckedItems) {
    		return mCheckedItems.size();
		}
    	
    }
    
    /**
     * Replaces the whole selection with the given IDs, keeping any duplicates they contain.
     */
    private void addList2SelectedList(ArrayList<Long> list) {
    	synchronized (mCheckedItems) {
        	mCheckedItems.clear();
        	mCheckedItems.addAll(list);
		}
    }
    
    public boolean isSelectedListEmpty() {
    	synchronized (mCheckedItems) {
    		return mCheckedItems.isEmpty();
		}
    }
    
    public boolean isContainInSelectedList(long index) {
    	synchronized (mCheckedItems) {
    		return mCheckedItems.contains(index);
		}
    }
    
    /**
     * CursorAdapter.getItem returns the cursor moved to that row, so each pass reads one row's
     * _ID; the same list object is cleared and refilled on each call.
     */
    public List<Long> getAllList() {
    	int itemCount = this.getCount();
    	mAllItems.clear();
    	for (int i = 0; i < itemCount; i++) {
    		Cursor obj = (Cursor)getItem(i);
        	if (obj != null) {
        		long id = obj.getLong(obj.getColumnIndex(_ID));
            	mAllItems.add(id);
        	}
		}
    	
    	return mAllItems;
    }
    
    /**
     * Rebuilds the selection from every row's _ID, then redraws so each row's tick shows.
     */
    public void selectAll() {
    	int itemCount = this.getCount();
    	mCheckedItems.clear();
    	for (int i = 0; i < itemCount; i++) {
    		Cursor temp = (Cursor)getItem(i);
        	if (temp != null) {
            	long id = temp.getLong(temp.getColumnIndex(_ID));
            	if (!mCheckedItems.contains(id)) {
            		mCheckedItems.add(id);
    			}
        	}
		}

    	notifyDataSetChanged();
    }
    
    public void unSelecAll() {
    	mCheckedItems.clear();
    	notifyDataSetChanged();
    }
    
    /**
     * Compares counts only; with no rows and nothing selected it returns true.
     */
    public boolean isSelecAll() {
    	boolean retVal = false;
    	if (this.getCount() == mCheckedItems.size()) {
    		retVal = true;
    	}
    	
		return retVal;
    }
    
    /**
     * Redraw so setCheckbox re-applies visibility for the new mode.
     */
    public void setMode(OptionState mode) {
    	mMode = mode;
    	notifyDataSetChanged();
    }
    public OptionState getMode() {
    	return mMode;
    }
    
    /**
     * Every row counts as enabled, whatever the mode.
     */
    @Override
    public boolean isEnabled(int position)
    {
	    return true;
    }
    
    
    private AbsListView getMyView() {
		return mCustView;
    }

  
    /**
     * Toggles one ID. Afterwards MSG_UNSELECTALL is sent when every row is selected, otherwise
     * MSG_SELECTALL. Emptying the list sends MSG_SELECTALL twice.
     */
    private void onClickEvent(long id) {
    	if (isContainInSelectedList(id)) {
    		removeSelectedItem(id);
			if (isSelectedListEmpty()) {
				mHandler.sendEmptyMessage(CommonListFragment.MSG_SELECTALL);
			}
		} else {
			add2SelectedList(id);

		}
    	
    	// select all or cancle select all
    	if (this.getCount() == mCheckedItems.size()) {
			mHandler.sendEmptyMessage(CommonListFragment.MSG_UNSELECTALL);
		} else {
			mHandler.sendEmptyMessage(CommonListFragment.MSG_SELECTALL);
		}

    	// Redraw so the clicked row's tick reflects the updated list.
    	notifyDataSetChanged();
    }
    

}
