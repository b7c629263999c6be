/*
 * Lays out an editable list of phone-number rows: an add button first, then each
 * ContactEditorPhoneItem that is not marked deleted. Rows marked deleted stay in the list returned
 * by getPhoneItems(), so the caller still sees them. bindData() rebuilds every child view whenever
 * the list changes or a row asks for a refresh. At least one visible row is always kept: when none
 * remain, a blank mobile row is appended.
 */
package com.melrolia.safebox.contacts.editor;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melrolia.safebox.R;

import java.util.ArrayList;
import java.util.List;

public class ContactEditorPhone extends LinearLayout {
    private Context mContext;
    private List<ContactEditorPhoneItem> mPhoneItems;
    /**
     * The add button inflates a new blank row, picks its type from the types already in use,
     * redraws, then moves focus to the new number field.
     */
    private OnClickListener mListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.editor_add_item:
                    ContactEditorPhoneItem phoneItem = (ContactEditorPhoneItem) inflate(
                            mContext, R.layout.contact_editor_phone_item, null);
                    ContactItem.PhoneItem phoneData = new ContactItem.PhoneItem(
                            null, getNewPhonetype(), false, true);
                    phoneItem.setPhoneItem(phoneData);
                    phoneItem.setItemListener(mItemListener);
                    mPhoneItems.add(phoneItem);
                    bindData();
                    phoneItem.getEdit().requestFocus();
                    break;
            }
        }

    };

    private ContactEditorPhoneItem.ContactEditorPhoneItemListener mItemListener = new ContactEditorPhoneItem.ContactEditorPhoneItemListener() {
        @Override
        public void refresh() {
            bindData();
        }
    };

    /**
     * Only the XML-inflation constructor is provided, so the view is meant to be declared in a
     * layout.
     */
    public ContactEditorPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mPhoneItems = new ArrayList<ContactEditorPhoneItem>();
    }

    /**
     * Discards the current rows and builds one row from each given item; a null or empty list
     * leaves only the automatic blank row.
     */
    public void setPhoneList(List<ContactItem.PhoneItem> list) {
        mPhoneItems.clear();
        if (list != null && list.size() > 0) {
            ContactEditorPhoneItem phoneItem;
            for (ContactItem.PhoneItem i : list) {
                phoneItem = (ContactEditorPhoneItem) inflate(mContext,
                        R.layout.contact_editor_phone_item, null);
                phoneItem.setPhoneItem(i);
                phoneItem.setItemListener(mItemListener);
                mPhoneItems.add(phoneItem);
            }
        }
        bindData();
    }

    private void bindData() {
        // All children are removed and re-added in list order each time, so the views stay in step
        // with mPhoneItems.
        removeAllViews();
        final View addItem = inflate(mContext, R.layout.contact_editor_add_item,
                null);
        addItem.setOnClickListener(mListener);
        addView(addItem);
        boolean hasPhone = false;
        for (ContactEditorPhoneItem item : mPhoneItems) {
            if (!item.isDelete()) {
                addView(item);
                hasPhone = true;
            }
        }
        // The blank row is also added to mPhoneItems, so the next bindData shows it instead of
        // adding another.
        if (!hasPhone) {
            ContactEditorPhoneItem phoneItem = (ContactEditorPhoneItem) inflate(mContext, R.layout.contact_editor_phone_item, null);
            phoneItem.setPhoneItem(new ContactItem.PhoneItem(null, Phone.TYPE_MOBILE, false, true));
            phoneItem.setItemListener(mItemListener);
            mPhoneItems.add(phoneItem);
            addView(phoneItem);
        }
    }

    /**
     * Suggests a type for a new row by checking the used types from OTHER down to MOBILE. For
     * example, a list with only MOBILE gives HOME, MOBILE plus HOME gives WORK, and any WORK or
     * OTHER row gives OTHER. Deleted rows still count, since they remain in the list.
     */
    private int getNewPhonetype() {
        int type = Phone.TYPE_MOBILE;
        if (mPhoneItems == null || mPhoneItems.size() == 0) {
            return type;
        }
        List<Integer> types = new ArrayList<Integer>();
        for (ContactEditorPhoneItem item : mPhoneItems) {
            types.add(item.getType());
        }

        if (types.contains(Phone.TYPE_OTHER)) {
            return Phone.TYPE_OTHER;
        } else if (types.contains(Phone.TYPE_WORK)) {
            return Phone.TYPE_OTHER;
        } else if (types.contains(Phone.TYPE_HOME)) {
            return Phone.TYPE_WORK;
        } else if (types.contains(Phone.TYPE_MOBILE)) {
            return Phone.TYPE_HOME;
        } else {
            return Phone.TYPE_MOBILE;
        }
    }

    public List<ContactEditorPhoneItem> getPhoneItems() {
        return mPhoneItems;
    }
}
