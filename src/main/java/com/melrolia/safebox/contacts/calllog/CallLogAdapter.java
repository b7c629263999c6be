/*
 * Shows call log rows in a list: each cursor row is turned into a CallLogData through CallLogUtils
 * and written into a row view whose child views are cached in a ViewCache tag. getView drives the
 * cursor itself, positioning it and then creating or reusing a view before binding.
 */
package com.melrolia.safebox.contacts.calllog;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;

public class CallLogAdapter extends CursorAdapter {

	public static final String TAG = "CallLogAdatper";
	private Context mContext;

	public CallLogAdapter(Context context) {
		// No cursor and no auto-requery; rows appear only after a cursor is supplied to the
		// adapter.
		super(context, null, false);
		this.mContext = context;
	}


	@Override
	public Object getItem(int position) {
		// super.getItem moves the cursor to position and returns it, so items come back as
		// CallLogData rather than as the cursor.
		return CallLogUtils.getCallLogData(mContext, (Cursor)super.getItem(position));
	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(R.layout.calllog_item, null);
		ViewCache viewCache = new ViewCache();
		viewCache.phoneTypeView = (ImageView) v.findViewById(R.id.phone_type);
		viewCache.phoneName = (TextView) v.findViewById(R.id.phoneName);
		viewCache.phoneNumber = (TextView) v.findViewById(R.id.phoneNumber);
		viewCache.callLogTime = (TextView) v.findViewById(R.id.callLogTime);
		viewCache.callLogDate = (TextView) v.findViewById(R.id.callLogDate);
		v.setTag(viewCache);
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		// The cursor must be at position before newView and bindView read from it.
		getCursor().moveToPosition(position);
		if (convertView == null) {
			v = newView(mContext, getCursor(), parent);

		}else{
			v = convertView;
		}
		bindView(v, mContext, getCursor());
		return v;

	}

	private void bindView(CallLogData data, ViewCache viewCache){
		switch (data.callType) {
		// Type codes 1 to 3 pick the icon; any other value clears the image.
		case SafeBoxContacts.CallLog.INCOMING_TYPE:
			viewCache.phoneTypeView
					.setImageResource(R.drawable.ic_safebox_calllog_incomingcall);
			break;
		case SafeBoxContacts.CallLog.OUTGOING_TYPE:
			viewCache.phoneTypeView
					.setImageResource(R.drawable.ic_safebox_calllog_outcall);
			break;
		case SafeBoxContacts.CallLog.MISSED_TYPE:
			viewCache.phoneTypeView
					.setImageResource(R.drawable.ic_safebox_calllog_misscall);
			break;
		default:
			// Clearing the image keeps a reused row from showing the icon of the row it last
			// displayed.
			viewCache.phoneTypeView.setImageDrawable(null);
			break;
		}

		viewCache.phoneName.setText(data.displayName);
		viewCache.phoneNumber.setText(data.callNumber);
		viewCache.callLogTime.setText(data.callTime);
		viewCache.callLogDate.setText(data.callDate);
	}

	class ViewCache {
		ImageView phoneTypeView;
		TextView phoneName;
		TextView phoneNumber;
		TextView callLogTime;
		TextView callLogDate;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Relies on the tag set in newView, so any view passed here must have been made by
		// newView.
		ViewCache viewCache = (ViewCache) view.getTag();

		CallLogData data = CallLogUtils.getCallLogData(context, cursor);
		bindView(data, viewCache);
	}
}
