package com.melrolia.safebox.contacts.message;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.utils.ImageLoader;

/**
 * Shows phone rows with name, number and photo. Columns are read by name, so the cursor must carry
 * display_name, data1 and contact_id.
 */
public class PickPContacsPhoneAdapter extends CursorAdapter {

	public Cursor cursor;
	public LayoutInflater inflater;
	public Context context;
	private ImageLoader mImageLoader;

	public PickPContacsPhoneAdapter(Context context, Cursor c) {
		super(context, c, false);
		cursor = c;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewCache viewCache = (ViewCache) view.getTag();
		String name = cursor.getString(cursor.getColumnIndex("display_name"));
		String phone = cursor.getString(cursor.getColumnIndex("data1"));
		long contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
		viewCache.contactPhone.setText(phone);
		if (name != null) {
			viewCache.contactName.setText(name);
		} else {
			// A row with no display name shows the platform's unknown-name string instead.
			viewCache.contactName.setText(android.R.string.unknownName);
		}
		// setImageLoader must be called before the first bind, because mImageLoader is assigned
		// only there.
		mImageLoader.loadImage(contactId, viewCache.contactPhoto);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View view = inflater.inflate(R.layout.contact_private_phone_pick, null);
		ViewCache view_cache = new ViewCache();
		view_cache.contactName = (TextView) view
				.findViewById(R.id.contact_name);
		view_cache.contactPhone = (TextView) view
				.findViewById(R.id.contact_phone);
		view_cache.contactPhoto = (ImageView) view
				.findViewById(R.id.contacts_photo);
		// The tag lets bindView reuse the child views found here instead of searching for them on
		// every bind.
		view.setTag(view_cache);

		return view;
	}

	public void setImageLoader(ImageLoader mImageLoader) {
		this.mImageLoader = mImageLoader;
	}

	public class ViewCache {
		TextView contactName;
		TextView contactPhone;
		ImageView contactPhoto;
	}
}
