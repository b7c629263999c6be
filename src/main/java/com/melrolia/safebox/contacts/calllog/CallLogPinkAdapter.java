/*
 * Shows call log rows from a cursor whose columns are named by android.provider.CallLog.Calls.
 * Each row gets a call-type icon, the number, the cached name (or the number when there is none),
 * the date with weekday, and a 12-hour time. newView stores the row's child views in a ViewCache
 * tag, and bindView reads that tag instead of looking the views up again.
 */
package com.melrolia.safebox.contacts.calllog;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.utils.ImageLoader;

public class CallLogPinkAdapter extends CursorAdapter {

	public static final String TAG = "CallLogPinkAdapter";
	private Context mContext;
	private ImageLoader mImageLoader;

	public CallLogPinkAdapter(Context context, ImageLoader imageLoader) {
		// Starts with no cursor and with auto-requery off, so a cursor has to be supplied later.
		super(context, null, false);
		mContext = context;
		mImageLoader = imageLoader;
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public View newView(Context mContext, Cursor cursor,
			ViewGroup parent) {
		View mView = LayoutInflater.from(mContext).inflate(
				R.layout.calllog_pink_list_item, null);
		ViewCache cache = new ViewCache();
		cache.phoneTypeView = (ImageView) mView.findViewById(R.id.phone_type);
		cache.phoneName = (TextView) mView.findViewById(R.id.phoneName);
		cache.phoneNumber = (TextView) mView.findViewById(R.id.phoneNumber);
		cache.callLogDate = (TextView) mView.findViewById(R.id.callLogDate);
		cache.callLogTime = (TextView) mView.findViewById(R.id.callLogTime);
		mView.setTag(cache);
		return mView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Moves the adapter's cursor to the row before building or binding a view, since newView
		// and bindView read the current row. A cursor must already be set.
		this.getCursor().moveToPosition(position);
		View v;
		if (convertView == null) {
			v = newView(mContext, getCursor(), parent);
		} else {
			v = convertView;
		}
		bindView(v, mContext, this.getCursor());
		return v;
	}

	@Override
	public void bindView(View v, Context mContext, Cursor mCursor) {
		// Assumes the view came from newView, whose ViewCache tag holds the child views.
		ViewCache cache = (ViewCache) v.getTag();
		// Only the incoming, outgoing and missed types set an icon; any other type clears it.
		switch (mCursor
				.getInt(mCursor.getColumnIndexOrThrow(CallLog.Calls.TYPE))) {
		case Calls.INCOMING_TYPE:
			cache.phoneTypeView
					.setImageResource(R.drawable.ic_safebox_calllog_incomingcall);
			break;
		case Calls.OUTGOING_TYPE:
			cache.phoneTypeView
					.setImageResource(R.drawable.ic_safebox_calllog_outcall);
			break;
		case Calls.MISSED_TYPE:
			cache.phoneTypeView
					.setImageResource(R.drawable.ic_safebox_calllog_misscall);
			break;
		default:
			cache.phoneTypeView.setImageDrawable(null);
			break;
		}
		String phoneNumber = mCursor.getString(mCursor
				.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
		String phoneName = mCursor.getString(mCursor
				.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));
		// DATE is read as a string and parsed as epoch milliseconds; a null or non-numeric value
		// throws NumberFormatException.
		long callDateMillis = Long.parseLong(mCursor.getString(mCursor
				.getColumnIndexOrThrow(CallLog.Calls.DATE)));

		String callDateDate = DateUtils.formatDateTime(mContext,
				callDateMillis, DateUtils.FORMAT_SHOW_DATE);
		String callWeek = DateUtils.formatDateTime(mContext, callDateMillis,
				DateUtils.FORMAT_SHOW_WEEKDAY);

		// Joins the two formats with a space, so the date text is followed by the weekday name.
		callDateDate += " " + callWeek;

		// FORMAT_12HOUR asks for 12-hour time with an AM/PM marker, whatever the device setting.
		String callDateTime = DateUtils.formatDateTime(mContext,
				callDateMillis, DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_12HOUR);

		cache.phoneNumber.setText(phoneNumber);
		// When the cached name is null, the number is shown in the name field as well.
		cache.phoneName.setText(phoneName != null ? phoneName : phoneNumber);
		cache.callLogDate.setText(callDateDate);
		cache.callLogTime.setText(callDateTime);
	}

	/**
	 * Holds the row's child views, stored as the row tag by newView.
	 */
	class ViewCache {
		ImageView phoneTypeView;
		TextView phoneName;
		TextView phoneNumber;
		TextView callLogDate;
		TextView callLogTime;
	}
}
