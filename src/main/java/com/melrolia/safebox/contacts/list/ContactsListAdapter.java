/*
 * Binds rows of the private contacts cursor to list items that show a photo, a name and a call
 * button. Each row's views are looked up once in newView and kept in a ViewCache tag. bindView
 * then reads _id, display_name and photo_id into a ContactsData and fills the cached views. The
 * call button carries the contact id as its tag, so one shared click listener can pass the right
 * id to the registered ContactsListClickListener.
 */
package com.melrolia.safebox.contacts.list;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.utils.ImageLoader;

public class ContactsListAdapter extends CursorAdapter{
    private Context mContext;

    private ImageLoader mImageLoader;
    private ContactsListClickListener mClickListener;

    /**
     * Receives the contact id of the row whose call button was tapped.
     */
    public interface ContactsListClickListener {
        public void click(long id);
    }

    public ContactsListAdapter(Context context, Cursor c) {
        // false disables automatic requery; the list fragment supplies new data through
        // swapCursor.
        super(context, c, false);
        this.mContext = context;
    }
    // 加载头像
    public void setImageLoader(ImageLoader imageLoader) {
        this.mImageLoader = imageLoader;
    }

    // 点呼叫按钮时
    public void setContactsListClickListener(ContactsListClickListener listener) {
        this.mClickListener = listener;
    }

    @Override
    public Object getItem(int position) {
        // Callers of getItem get a ContactsData built from the row rather than the positioned
        // cursor.
        Cursor cursor = (Cursor) super.getItem(position);
        return getContactsData(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = LayoutInflater.from(context).inflate(R.layout.contacts_list_item, null);
        ViewCache cache = new ViewCache();
        cache.photo = (ImageView) view.findViewById(R.id.contacts_photo);
        cache.name = (TextView) view.findViewById(R.id.contacts_name);
        cache.call = (LinearLayout) view.findViewById(R.id.contacts_call);
        // One listener serves every row and tells them apart by the id tag set in bindView.
        cache.call.setOnClickListener(mListener);
        view.setTag(cache);
        return view;
    }

    // 呼叫按钮点击事件
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.contacts_call) {
                // The tag is the boxed long set from contactsData.id in bindView.
                long id = (Long) v.getTag();
                if (mClickListener != null) {
                    mClickListener.click(id);
                }
            }
        }
    };

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewCache cache = (ViewCache) view.getTag();
        // Views without a ViewCache tag are left unbound.
        if (cache != null) {
            bindView(cache, context, cursor);
        }
    }

    private void bindView(ViewCache cache, Context context, Cursor cursor) {
        ContactsData contactsData = getContactsData(cursor);
        cache.name.setText(contactsData.name);
        cache.call.setTag(contactsData.id);
        bindPhotoView(cache.photo, contactsData.id, context);
    }

    // 加载头像
    private void bindPhotoView(ImageView imageView, long contactsId, Context context) {
        // setImageLoader must have been called before any row binds; the loader is keyed by
        // contact id, not photoId.
        mImageLoader.loadImage(contactsId, imageView);
    }

    // 获取一行数据显示时，所需的联系人信息，当然，清要修改这里，主要是查询时有改动的话，要修改一样这里
    private ContactsData getContactsData(Cursor cursor) {
        // Column names must match the query that produced the cursor; answerCall is always false
        // here.
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String name = cursor.getString(cursor.getColumnIndex("display_name"));
        long photoId = cursor.getLong(cursor.getColumnIndex("photo_id"));
        return new ContactsData(id, name, photoId, false);
    }

    class ViewCache {
        ImageView photo;
        TextView name;
        LinearLayout call;
    }
}
