/*
 * Names the cursor columns per mode: folder mode maps only an ID and a path column and skips date
 * and size, while image and video mode map path, date and size columns. In folder mode the title
 * shows the parent folder name of the row's path; outside it the title area is hidden.
 */
package com.melrolia.safebox.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;

import com.melrolia.safebox.SafeboxManagerApp;
import com.melrolia.safebox.model.ViewHolder;

import java.io.File;

public class FileSelectAdapter extends CommonAdapter {
	
	
	public FileSelectAdapter(Context context, Cursor c, SafeboxManagerApp ap, AbsListView custview,
    		int type, boolean isEncode, Handler hanlder, boolean isFolder) {
		super(context, c, ap, custview, type, isEncode, hanlder, isFolder);
	}
	
	/**
	 * Folder mode wins over type; a type that is neither image nor video leaves the fields
	 * unchanged.
	 */
	protected void setCursorItem() {
    	if (mIsFolder) {
			_ID = "parent";
			_OsrcPath = "_data";
			_EsrcPath = "_data";
			// Left null, which is why setDate and setSize below skip folder rows.
			_DataTime = null;
			_Size = null;			
    	} else if (mType == CommonGridFragment.TYPE_IMAGE_FRAGMENT) {
    		_ID = "_id";
			_OsrcPath = "_data";
			_EsrcPath = "_data";
			_DataTime = "date_modified";
			_Size = "_size";
    	} else if (mType == CommonGridFragment.TYPE_VIDEO_FRAGMENT) {
    		_ID = "_id";
			_OsrcPath = "_data";
			_EsrcPath = "_data";
			_DataTime = "date_modified";
			_Size = "_size";
    	}
    }
	
	@Override
	protected void setDate(ViewHolder holdView, Cursor cursor) {
		if (!mIsFolder) {
			super.setDate(holdView, cursor);
		}
	}
	
	@Override
	protected void setTitle(ViewHolder holdView, Cursor cursor) {
		if (!mIsFolder) {
			holdView.titleLayout.setVisibility(View.GONE);
		} else if (holdView != null && holdView.strOscrPath != null && !holdView.strOscrPath.isEmpty()){
			File fileTmp = new File(holdView.strOscrPath);
			if (fileTmp != null) {
				File fileTemp = fileTmp.getParentFile();
				if (fileTemp != null) {
					String strTmpName = fileTemp.getName();
					holdView.titleLayout.setVisibility(View.VISIBLE);
			        holdView.title.setText(strTmpName); 
				}
			}
		}

    }
	@Override
	protected void setSize(ViewHolder holdView, Cursor cursor) {
		if (!mIsFolder) {
			super.setSize(holdView, cursor);
		}
	}

    @Override
    public boolean isEnabled(int position)
    {
	    return true;
    }
}
