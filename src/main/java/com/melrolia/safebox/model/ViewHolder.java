/*
 * Groups the data and child widgets of one list row in public fields that callers fill and read
 * directly; the class itself contains no logic.
 */
package com.melrolia.safebox.model;

import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolder {
	public int position;
	public String size;
	public int type;
	public String strDate;
	public String strName;
	public long songID;
	public long fileID;
	public String strPath;
	public String strAlbumName;
	public String mimeType;
	public Uri uri;
	public TextView title;
	public ImageView check;
	public String strAlbumCtime;
	public String strAlbumEtime;
	public TextView textTime;
	public TextView textSize;
	public ImageView image;
	public ImageView video_icon;
	public int dir_or_file;
	public CheckBox checkBox;
	public LinearLayout titleLayout; //title layout
	public LinearLayout allLayout;
	public LinearLayout checkLayout; //just check box
	public ImageView flip;	
	public String strOscrPath;
}
