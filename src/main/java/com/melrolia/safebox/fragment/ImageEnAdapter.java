/*
 * Adapts a cursor of stored encrypted media for the base CommonAdapter by naming the columns it
 * reads and setting each cell's title. setCursorItem chooses the column names from mType. setTitle
 * shows either the album name or the file name from the original path.
 */
package com.melrolia.safebox.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.widget.AbsListView;

import com.melrolia.safebox.SafeboxManagerApp;
import com.melrolia.safebox.model.ViewHolder;

import java.io.File;

public class ImageEnAdapter extends CommonAdapter {

    public ImageEnAdapter(Context context, Cursor c, SafeboxManagerApp ap,AbsListView cust ,int type,boolean mode,Handler handler,boolean isFolder) {
        super(context, c, ap,cust, type,mode,handler,isFolder);
    }

    @Override
    protected void setCursorItem() {
        // Image and video rows use the same columns. Album rows add name and time columns and have
        // no size column. Any other type leaves the names unset.
        switch (mType) {
            case CommonGridFragment.TYPE_IMAGE_FRAGMENT:
                _ID = "_id";
                _OsrcPath = "o_path";
                _EsrcPath = "e_path";
                _DataTime = "e_time";
                _Size = "o_size";
                break;
            case CommonGridFragment.TYPE_VIDEO_FRAGMENT:
                _ID = "_id";
                _OsrcPath = "o_path";
                _EsrcPath = "e_path";
                _DataTime = "e_time";
                _Size = "o_size";
                break;
            case CommonGridFragment.TYPE_ALBUM_FRAGMENT:
                // album list
                _ID = "_id";
                _AlbumName = "album_name";
                _CreatTime = "creat_time";
                _EditTime = "edit_time";
                _EsrcPath = "e_path";
                _OsrcPath = "o_path";
                break;
            default:
                break;
        }
    }

    @Override
    protected void setTitle(ViewHolder holder,final Cursor cursor) {
        if (mType == CommonGridFragment.TYPE_ALBUM_FRAGMENT) {
            holder.title.setText(holder.strAlbumName);
        } else {
            // The title is the last path segment, so an o_path of /sdcard/DCIM/a.jpg shows a.jpg.
            // An empty or missing path leaves the title unchanged.
            if (holder != null && holder.strOscrPath != null && !holder.strOscrPath.isEmpty()) {
                File file = new File(holder.strOscrPath);
                String title = file.getName();
                holder.title.setText(title);
            }
        }
    }


}
