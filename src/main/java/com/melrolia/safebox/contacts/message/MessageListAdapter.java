/*
 * Binds the grouped message cursor to list rows. newView inflates a row and keeps its child views
 * in a ViewCache tag, and bindView fills them from a MessageData built by bindData. A row shows
 * the contact name in place of the address when one exists, together with the time, body, repeat
 * count and a photo loaded by contact id. setImageLoader must be called before any row is bound.
 */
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
import com.melrolia.safebox.contacts.utils.MessageUtils;

public class MessageListAdapter extends CursorAdapter {

    public Context context;

    public LayoutInflater inflater;

    /**
     * Holds only the cursor passed to the constructor; getCursor() returns the cursor currently in
     * use.
     */
    public Cursor cursor;
    private ImageLoader mImageLoader=null;

    public MessageListAdapter(Context context, Cursor c) {
        // The false flag turns off automatic requery, so fresh data arrives only through
        // swapCursor.
        super(context, c, false);
        cursor = c;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public Object getItem(int position) {
        // Returns a MessageData snapshot of the row instead of the positioned cursor.
        Cursor cursor = (Cursor) super.getItem(position);
        return bindData(cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewCache viewCache = (ViewCache) view.getTag();
        MessageData messageData = bindData(cursor);
        // An empty or null name shows the address instead; otherwise only the name is visible.
        if (messageData.contactname != null
                && !"".equals(messageData.contactname)) {
            viewCache.smsName.setText(messageData.contactname);
            viewCache.smsAddress.setVisibility(View.GONE);
            viewCache.smsName.setVisibility(View.VISIBLE);
        } else {
            viewCache.smsAddress.setVisibility(View.VISIBLE);
            viewCache.smsName.setVisibility(View.GONE);
        }
        // The address is set even when it is hidden, because MessageFragment reads it back from
        // this view on long press.
        viewCache.smsAddress.setText(messageData.address);
        viewCache.smsTime.setText(MessageUtils.formatTimeStampString(context,messageData.date,false,false));
        viewCache.smsContent.setText(messageData.body);
        // repeat is the group size produced by the loader's COUNT(*).
        viewCache.smsCount.setText(context.getResources().getString(R.string.repeat_message, messageData.repeat));
        mImageLoader.loadImage(messageData.contact_id,viewCache.smsContactPhoto);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent, so the list view sizes the row itself.
        View view = inflater.inflate(R.layout.message_list_item, null);
        ViewCache viewCache = new ViewCache();
        viewCache.smsContactPhoto = (ImageView) view
                .findViewById(R.id.contacts_photo);
        viewCache.smsAddress = (TextView) view.findViewById(R.id.sms_address);
        viewCache.smsName = (TextView) view.findViewById(R.id.sms_name);
        viewCache.smsTime = (TextView) view.findViewById(R.id.sms_time);
        viewCache.smsCount = (TextView) view.findViewById(R.id.sms_count);
        viewCache.smsContent = (TextView) view.findViewById(R.id.sms_content);
        viewCache.smsCount = (TextView) view.findViewById(R.id.sms_count);
        view.setTag(viewCache);
        return view;
    }

    /**
     * Reads each column by name. It needs the repeat and display_name columns, which the
     * fragment's grouping query and view provide.
     */
    public MessageData bindData(Cursor cursor) {
        String _id = cursor
                .getString(cursor.getColumnIndex("_id"));
        String address = cursor.getString(cursor
                .getColumnIndex("address"));
        String body = cursor.getString(cursor.getColumnIndex("body"));
        String contactname=cursor.getString(cursor.getColumnIndex("display_name"));
        long date = cursor.getLong(cursor.getColumnIndex("date"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        int count = cursor.getInt(cursor.getColumnIndex("repeat"));
        int contact_id = cursor.getInt(cursor.getColumnIndex("contact_id"));
        MessageData messageData = new MessageData(_id,contact_id,address,body,contactname, date, type,count);
        return messageData;
    }

    /**
     * Row view holder kept in each row's tag, so binding skips findViewById; MessageFragment also
     * reads it on long press.
     */
    public class ViewCache {
        ImageView smsContactPhoto;
        TextView smsAddress;
        TextView smsName;
        TextView smsTime;
        TextView smsCount;
        TextView smsContent;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        mImageLoader=imageLoader;
    }

}
