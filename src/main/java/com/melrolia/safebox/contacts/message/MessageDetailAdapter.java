/*
 * Shows one conversation's SMS messages as chat bubbles in a list backed by a cursor. newView
 * inflates a row and stores its child views in a ViewCache tag. bindView turns the current cursor
 * row into a MessageData through bindData, then hands it to setPhoto, which places and styles the
 * bubble and its time line by message type. getItem returns that same MessageData instead of the
 * raw cursor, so callers get parsed rows.
 */
package com.melrolia.safebox.contacts.message;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.Telephony.Sms;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.utils.ImageLoader;

public class MessageDetailAdapter extends CursorAdapter {
	public Context context;
	public Cursor cursor;
	public LayoutInflater inflater;
	private ImageLoader mImageLoader = null;
	/**
	 * Passing false turns off automatic requerying, and the cursor is also kept in a public field
	 * beside the one the base class holds.
	 */
	public MessageDetailAdapter(Context context, Cursor c){
		super(context, c, false);
		this.cursor = c;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public Object getItem(int position){
		// super.getItem moves the cursor to position and returns it, so bindData reads that row.
		Cursor c = (Cursor) super.getItem(position);
		return bindData(c);
	}
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.message_detail_listitem, null);
		
		// Keeping the looked-up views in the tag lets bindView skip findViewById when a row view
		// is recycled.
		ViewCache viewCache = new ViewCache();
		viewCache.smsTime = (TextView)v.findViewById(R.id.sms_time);
		viewCache.smsContent = (TextView)v.findViewById(R.id.sms_content);
		viewCache.smsContactPhoto1 = (ImageView) v.findViewById(R.id.messagedetail_listitem_userface1);
		viewCache.smsContactPhoto2 = (ImageView) v.findViewById(R.id.messagedetail_listitem_userface2);
		viewCache.linear = (LinearLayout)v.findViewById(R.id.messagedetail_listitem_contentll);
		v.setTag(viewCache);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		MessageData m = bindData(cursor);
		ViewCache viewCache = (ViewCache)view.getTag();
		viewCache.smsContent.setText(m.body);
		setPhoto(m, viewCache);
	}
	
	public class ViewCache{
		TextView smsTime;
		TextView smsName;
		TextView smsAddress;
		TextView smsContent;
		TextView smsCount;
		ImageView smsContactPhoto1;
		ImageView smsContactPhoto2;
		LinearLayout linear;
	}
	
	// Aligns, colours and labels a message bubble according to the SMS type.
	private void setPhoto(MessageData m, ViewCache vc) {
		// Date and time flags for the timestamp line; failed and queued rows show a status string
		// instead.
		int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE;
		Resources res = context.getResources();
		// New params are built on every bind because row views are recycled: reusing old ones
		// would keep a left margin from a sent row after it is rebound as a received row.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int sendErrorColor = res.getColor(R.color.listitem_detail_message_send);
		int otherColor = res.getColor(R.color.listitem_detail_message_receive);
		int margin = (int) res.getDimension(R.dimen.message_detail_margin);
		// Received messages sit on the left with a right margin. Sent, failed and queued messages
		// sit on the right with a left margin. Other types are styled like sent messages.
		switch(m.type){
		case Sms.Inbox.MESSAGE_TYPE_INBOX:
			vc.smsContent.setGravity(Gravity.LEFT);
			params1.gravity = Gravity.LEFT;
			vc.smsTime.setLayoutParams(params1);
			params2.rightMargin = margin;
			vc.smsContent.setBackgroundResource(R.drawable.safebox_sms_detail_bg2);
			vc.smsContent.setTextColor(otherColor);
			vc.smsTime.setText(DateUtils.formatDateTime(context, m.date, flags));
			break;
		case Sms.Inbox.MESSAGE_TYPE_SENT:
		// Java matches case labels regardless of their order, so FAILED and QUEUED below still
		// reach their own cases; only types with no label land here.
		default:
			vc.smsContent.setGravity(Gravity.RIGHT);
			params1.gravity = Gravity.RIGHT;
			vc.smsTime.setLayoutParams(params1);
			vc.smsContent.setBackgroundResource(R.drawable.safebox_sms_detail_bg1);
			params2.leftMargin = margin;
			vc.smsContent.setTextColor(sendErrorColor);
			vc.smsTime.setText(DateUtils.formatDateTime(context, m.date, flags));
			break;
		// Failed and queued rows share the sent layout but use the receive text colour and replace
		// the timestamp with a status string.
		case Sms.Inbox.MESSAGE_TYPE_FAILED:
			vc.smsContent.setGravity(Gravity.RIGHT);
			params1.gravity = Gravity.RIGHT;
			vc.smsTime.setLayoutParams(params1);
			params2.leftMargin = margin;
			vc.smsContent.setBackgroundResource(R.drawable.safebox_sms_detail_bg1);
			vc.smsContent.setTextColor(otherColor);
			vc.smsTime.setText(R.string.send_message_fail);
			break;
		case Sms.Inbox.MESSAGE_TYPE_QUEUED:
			vc.smsContent.setGravity(Gravity.RIGHT);
			params1.gravity = Gravity.RIGHT;
			vc.smsTime.setLayoutParams(params1);
			params2.leftMargin = margin;
			vc.smsContent.setBackgroundResource(R.drawable.safebox_sms_detail_bg1);
			vc.smsContent.setTextColor(otherColor);
			vc.smsTime.setText(R.string.sending_message);
			break;
		}
		
		// These params are applied for every type.
		vc.smsContent.setLayoutParams(params2);
	}
	
	/**
	 * The cursor must hold every column read here, which DETAIL_PROJECTION supplies and PROJECTION
	 * does not, as it lacks contact_id. The local called name holds the message body and is passed
	 * as body.
	 */
	public MessageData bindData(Cursor c) {
		String _id = c.getString(c.getColumnIndex(Sms._ID));
		String address = c.getString(c.getColumnIndex(Sms.ADDRESS));
		String name = c.getString(c.getColumnIndex(Sms.BODY));
		String contactname = c.getString(c.getColumnIndex("name"));
		long date = c.getLong(c.getColumnIndex(Sms.DATE));
		int type = c.getInt(c.getColumnIndex(Sms.TYPE));
		long contact_id = c.getLong(c.getColumnIndex("contact_id"));
		return new MessageData(_id, contact_id, address, name,contactname, date,type);
	}
	public void setImageLoader(ImageLoader imageloader){
		mImageLoader = imageloader;
	}
}
