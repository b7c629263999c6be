/*
 * Shows a list of File objects with a name, a folder or file icon and a checkbox, and keeps the
 * ticked files as absolute path strings. setData replaces the list contents. Each checkbox click
 * updates the path list and tells the Handler whether every file is now selected. selectAll,
 * unSelectAll and setSelectList change the selection from outside.
 */
package com.melrolia.safebox.fragment;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends ArrayAdapter<File> {
	private final LayoutInflater mInflater;
	/**
	 * Absolute paths of ticked files; rows are matched by path, not by File object.
	 */
	private ArrayList<String> mSelectFiles;
	private Handler mHandler;
	
	public FileListAdapter(Context context, Handler handler) {
		super(context, R.layout.setting_list_item);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectFiles = new ArrayList<String>();
		mHandler = handler;
	}

	public void setData(ArrayList<File> data) {
		clear();
		if (data != null) {
			addAll(data);
		}
	}

	@Override
	public long getItemId(int position) {
		// Every position reports ID 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;

		// A new row is inflated on every call and convertView is not reused, so each checkbox
		// starts unticked and only needs ticking when its path is selected.
		view = mInflater.inflate(R.layout.fileselect_list_item, null);
		File f = getItem(position);
		TextView mainText = (TextView) view.findViewById(R.id.file_name);
		mainText.setText(getItem(position).getName());
		ImageView icon = (ImageView) view.findViewById(R.id.file_icon);

		if (f.isDirectory()) {
			icon.setImageResource(R.drawable.ic_safebox_list_folder);
		} else {
			icon.setImageResource(R.drawable.ic_safebox_list_file);
		}

		CheckBox checkbox = (CheckBox) view.findViewById(R.id.id_checkbox);
		if (!Utils.hasLollipop()) {
			checkbox.setButtonDrawable(R.drawable.checkbox);
		}
		// The listener reads the row's File back from this tag.
		checkbox.setTag(f);
		if (mSelectFiles.contains(f.getAbsolutePath())) {
			checkbox.setChecked(true);
		}

		// After each toggle the handler gets MSG_UNSELECTALL when every file is selected, otherwise
		// MSG_SELECTALL.
		checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				File file = (File) v.getTag();
				String fileName = file.getAbsolutePath();
				// CheckBox has already toggled itself when onClick runs, so isChecked gives the
				// new state.
				boolean check = ((CheckBox) v).isChecked();
				if (check) {
					if (!mSelectFiles.contains(fileName)) {
						mSelectFiles.add(file.getAbsolutePath());
					} 
				} else {
					if (mSelectFiles.contains(fileName)) {
						mSelectFiles.remove(fileName);
					}
					
					if (mSelectFiles.isEmpty()) {
						mHandler.sendEmptyMessage(FileSelectListFragment.MSG_SELECTALL);
					}
				}
				
				if (getCount() == mSelectFiles.size()) {
					mHandler.sendEmptyMessage(FileSelectListFragment.MSG_UNSELECTALL);
				} else {
					mHandler.sendEmptyMessage(FileSelectListFragment.MSG_SELECTALL);
				}
			}
		});

		return view;
	}
	
	public void clearSelectFiles() {
		mSelectFiles.clear();
	}
	
	public ArrayList<String> getSelectList() {
		return mSelectFiles;
	}
	
	/**
	 * Selects every file by path, then redraws so each row's checkbox is ticked.
	 */
	public void selectAll() {
		int itemCount = this.getCount();
		mSelectFiles.clear();
		for (int i = 0; i < itemCount; i++) {

			File temp = getItem(i);
			if (!mSelectFiles.contains(temp.getAbsolutePath())) {
				mSelectFiles.add(temp.getAbsolutePath());
			}

		}
		
		notifyDataSetChanged();
	}

	public void unSelectAll() {
	    	mSelectFiles.clear();
	    	notifyDataSetChanged();
	}
	 public boolean isSelectAll() {
	    	boolean retVal = false;
	    	// Compares counts only, so no files and no selection also count as all selected.
	    	if (this.getCount() == mSelectFiles.size()) {
	    		retVal = true;
	    	}
	    	
			return retVal;
	    }
	 
	 public void setSelectList(ArrayList<String> list){
		 // Keeps the caller's list object, so later changes by either side are shared.
		 mSelectFiles = list;
	 }
}
