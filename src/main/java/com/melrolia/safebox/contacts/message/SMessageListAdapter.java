package com.melrolia.safebox.contacts.message;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.PhoneLookup;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.utils.ContactsImageLoader;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists messages with a contact name or raw address, date, body, repeat count and photo.
 */
public class SMessageListAdapter extends CursorAdapter {

	public Cursor cursor;
	public LayoutInflater inflater;
	public Context context;
	public ContactsImageLoader mContactsImageLoader;

	private Map<String, String> mCountMap = null;

	/**
	 * Maps address to display name. An empty string means the lookup found no contact; a missing
	 * key means no lookup has run yet.
	 */
	public HashMap<String, String> cacheMap;

	public SMessageListAdapter(Context context, Cursor c) {
		super(context, c, false);
		cacheMap = new HashMap<String, String>();
		cursor = c;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setImageLoader(ContactsImageLoader mContactsImageLoader) {
		this.mContactsImageLoader = mContactsImageLoader;
	}

	/**
	 * Returns a MessageData built from the row, not the cursor itself.
	 */
	@Override
	public Object getItem(int position) {
		Cursor cursor = (Cursor) super.getItem(position);

		return bindData(cursor);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewCache viewCache = (ViewCache) view.getTag();

		MessageData data = bindData(cursor);

		viewCache.smsAddress.setText(data.address);
		// Cleared first because a recycled view may still hold the previous row's name.
		viewCache.smsName.setText("");

		// A non-empty name is shown at once, a null starts a lookup, and an empty string shows the
		// address.
		String text;
		synchronized (cacheMap) {
			text = cacheMap.get(data.address);
		}

		if (text != null && !"".equals(text)) {
			viewCache.smsName.setText(text);
			viewCache.smsAddress.setVisibility(View.GONE);
			viewCache.smsName.setVisibility(View.VISIBLE);
		} else {
			if (text == null) {
				new NameTask(viewCache.smsName, viewCache.smsAddress,
						data.address).execute();
			} else {
				viewCache.smsAddress.setVisibility(View.VISIBLE);
				viewCache.smsName.setVisibility(View.GONE);
			}
		}

		viewCache.smsTime.setText(DateUtils.formatDateTime(context, data.date,
				DateUtils.FORMAT_SHOW_DATE));
		viewCache.smsContent.setText(data.body);
		// The count shows only when above zero. INVISIBLE rather than GONE keeps the row's layout
		// from shifting.
		if (data.repeat > 0) {
			viewCache.smsCount.setText(context.getResources().getString(
					R.string.repeat_message, data.repeat));
			viewCache.smsCount.setVisibility(View.VISIBLE);
		} else {
			viewCache.smsCount.setVisibility(View.INVISIBLE);
		}
		// setImageLoader must be called before the first bind.
		mContactsImageLoader.loadImage(data.address, viewCache.smsContactPhoto);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.message_list_item, null);
		ViewCache viewCache = new ViewCache();
		viewCache.smsAddress = (TextView) view.findViewById(R.id.sms_address);
		viewCache.smsName = (TextView) view.findViewById(R.id.sms_name);
		viewCache.smsTime = (TextView) view.findViewById(R.id.sms_time);

		viewCache.smsCount = (TextView) view.findViewById(R.id.sms_count);
		viewCache.smsContent = (TextView) view.findViewById(R.id.sms_content);

		viewCache.smsCount = (TextView) view.findViewById(R.id.sms_count);
		viewCache.smsContactPhoto = (ImageView) view
				.findViewById(R.id.contacts_photo);

		view.setTag(viewCache);
		return view;
	}

	/**
	 * Keys are thread ids and values are decimal counts. With no map set, every repeat count is 0.
	 */
	public void setMap(Map<String, String> map) {
		mCountMap = map;
	}

	public MessageData bindData(Cursor cursor) {
		String id = cursor.getString(cursor.getColumnIndex("_id"));
		String address = cursor.getString(cursor.getColumnIndex("address"));
		String body = cursor.getString(cursor.getColumnIndex("body"));
		long date = cursor.getLong(cursor.getColumnIndex("date"));
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		String threadId = cursor.getString(cursor.getColumnIndex("thread_id"));
		int repeat = 0;
		if (threadId != null && mCountMap != null) {
			String repeatString = mCountMap.get(threadId);
			if (repeatString != null) {
				// A value that is not a decimal integer throws NumberFormatException here.
				repeat = Integer.valueOf(repeatString);
			}
		}

		MessageData data = new MessageData(id, address, body, date, type,
				repeat);
		return data;
	}

	public class ViewCache {
		TextView smsAddress;
		TextView smsName;
		TextView smsTime;
		TextView smsCount;
		TextView smsContent;
		ImageView smsContactPhoto;
	}

	/**
	 * Resolves an address to a contact name off the main thread, then toggles the name and address
	 * views. Weak references keep a pending task from holding the views.
	 */
	public class NameTask extends AsyncTask<String, Void, String> {
		private final WeakReference<TextView> textViewReference;
		private final WeakReference<TextView> textViewReference2;
		private String fromAddress = null;

		public NameTask(TextView textView, TextView textView2, String address) {

			textViewReference = new WeakReference<TextView>(textView);
			textViewReference2 = new WeakReference<TextView>(textView2);
			fromAddress = address;
		}

		@Override
		protected String doInBackground(String... arg0) {

			String fromDisplayName = "";
			// Checks the cache again, since another task for the same address may have filled it
			// in meanwhile.
			String cached;
			synchronized (cacheMap) {
				cached = cacheMap.get(fromAddress);
			}
			if (cached != null) {
				fromDisplayName = cached;
			} else {
				Uri uri = Uri
						.withAppendedPath(
								PhoneLookup.CONTENT_FILTER_URI,
								Uri.encode(fromAddress));
				String[] projection = { PhoneLookup.DISPLAY_NAME };
				Cursor cursor = context.getContentResolver().query(uri,
						projection, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						fromDisplayName = cursor.getString(0);
					}
					cursor.close();
				}
				// An empty result is cached too, so an address with no contact is not looked up
				// again.
				synchronized (cacheMap) {
					cacheMap.put(fromAddress, fromDisplayName);
				}
			}
			return fromDisplayName;
		}

		@Override
		protected void onPostExecute(String result) {

			// A cancelled task is treated as having no name, so the address view is shown.
			if (isCancelled()) {
				result = null;
			}

			if (textViewReference != null && textViewReference2 != null) {
				TextView textView = textViewReference.get();
				TextView textView2 = textViewReference2.get();
				// The row may have been rebound to another address since this lookup started.
				if (!textView2.getText().toString()
						.equals(fromAddress == null ? "" : fromAddress)) {
					return;
				}
				if (result != null && !"".equals(result)) {
					textView.setText(result);
					textView2.setVisibility(View.GONE);
					textView.setVisibility(View.VISIBLE);
				} else {
					textView2.setVisibility(View.VISIBLE);
					textView.setVisibility(View.GONE);
				}
			}
		}
	}
}
