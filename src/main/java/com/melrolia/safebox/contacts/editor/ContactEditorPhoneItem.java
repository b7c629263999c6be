/*
 * Edits one phone-number row made of a type label that opens a popup of four types, a number
 * field, and a delete icon that is visible only while the field has text. setPhoneItem() must be
 * called before the change queries, because they compare the current type and text with the item
 * it keeps. Child views are found lazily by their getters, which also attach listeners, so the
 * first call to each getter wires that view. Deleting only flags the row and clears its text, then
 * asks the parent listener to redraw, which hides the flagged row.
 */
package com.melrolia.safebox.contacts.editor;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.melrolia.safebox.R;

public class ContactEditorPhoneItem extends LinearLayout implements TextWatcher{
    private TextView mSpinner;
    private EditText mEdit;
    private ImageView mDelete;
    
    /**
     * The current type starts as the item's type and changes only when the user picks from the
     * popup.
     */
    private int mType;
    
    private ListPopupWindow mListPopupWindow;
    
    /**
     * Copied from the item at bind time and set by the delete icon; nothing here clears it.
     */
    private boolean isDelete;
    private boolean isAdd;
    
    private ContactItem.PhoneItem mPhoneItem;
    private ContactEditorPhoneItemListener mItemListener;
    
    private OnClickListener mListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.phone_type:
                    mListPopupWindow.show();
                    break;
                // The row is kept but flagged. Clearing the text also hides the delete icon
                // through afterTextChanged.
                case R.id.phone_delete:
                    isDelete = true;
                    getEdit().setText(null);
                    if (mItemListener != null)
                        mItemListener.refresh();
                    break;
            }
        }
        
    };
    
    private AdapterView.OnItemClickListener mItemSelectedListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // The popup position maps to a type, and setType updates both mType and the label.
            setType(getTypeFromPosition(position));
            mListPopupWindow.dismiss();
        }

    };

    public ContactEditorPhoneItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ContactEditorPhoneItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context) {
        
    }
    
    /**
     * getEdit() registers the text watcher before the number is set, so afterTextChanged also sets
     * the icon visibility; the explicit check below sets it the same way.
     */
    public void setPhoneItem(ContactItem.PhoneItem phoneItem) {
        mPhoneItem = phoneItem;
        mType = phoneItem.type;
        isDelete = phoneItem.delete;
        isAdd = phoneItem.add;
        getEdit().setText(phoneItem.number);
        // A type outside the four known ones shows the Other label, but mType keeps the original
        // value, so isTypeChanged stays false until the user picks a type.
        getSpinner().setText(getTextFromPosition(getPositionFromType(phoneItem.type)));
        if (TextUtils.isEmpty(phoneItem.number)) {
            getDelete().setVisibility(View.GONE);
        } else {
            getDelete().setVisibility(View.VISIBLE);
        }
    }
    
    public int getType() {
        return mType;
    }
    
    public boolean isDelete() {
        return isDelete;
    }
    
    public boolean isAdd() {
        return isAdd;
    }
    
    public String getNumber() {
        return getEdit().getText().toString();
    }
    
    public ContactItem.PhoneItem getPhoneItem() {
        return mPhoneItem;
    }
    
    public boolean isTypeChanged() {
        return mPhoneItem.type != mType ? true : false;
    }
    
    public boolean isNumberChanged() {
        // Compares the stored number with the current text by content. A null stored number
        // against an empty field counts as a change, because TextUtils.equals treats null and
        // empty text as different.
        return !TextUtils.equals(mPhoneItem.number, mEdit.getText()) ? true : false;
    }

    /**
     * The first call finds the label and builds the popup anchored to it, with a fixed 300-pixel
     * content width, no keyboard, and items from the phone_type array, whose order must match
     * getTypeFromPosition.
     */
    public TextView getSpinner() {
        if (mSpinner == null) {
            mSpinner = (TextView)findViewById(R.id.phone_type);
            mSpinner.setOnClickListener(mListener);
            mListPopupWindow = new ListPopupWindow(getContext());
            mListPopupWindow.setAnchorView(mSpinner);
            mListPopupWindow.setContentWidth(300);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    getContext(), R.array.phone_type, R.layout.contact_editor_spinner_item);
            mListPopupWindow.setAdapter(adapter);
            mListPopupWindow.setOnItemClickListener(mItemSelectedListener);
            mListPopupWindow.setModal(true);
            mListPopupWindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
        }
        
        return mSpinner;
    }

    public EditText getEdit() {
        if (mEdit == null) {
            mEdit = (EditText)findViewById(R.id.phone_number);
            mEdit.addTextChangedListener(this);
        }

        return mEdit;
    }

    public ImageView getDelete() {
        if (mDelete == null) {
            mDelete = (ImageView)findViewById(R.id.phone_delete);
            mDelete.setOnClickListener(mListener);
        }

        return mDelete;
    }
    
    /**
     * Positions 0 to 3 are mobile, home, work and other, and any other position falls back to
     * other. getPositionFromType and getTextFromPosition use the same order.
     */
    private int getTypeFromPosition(int position) {
        switch (position) {
            case 0:
                return Phone.TYPE_MOBILE;
            case 1:
                return Phone.TYPE_HOME;
            case 2:
                return Phone.TYPE_WORK;
            case 3:
                return Phone.TYPE_OTHER;
            default:
                return Phone.TYPE_OTHER;
        }
    }
    
    private int getPositionFromType(int type) {
        switch (type) {
            case Phone.TYPE_MOBILE:
                return 0;
            case Phone.TYPE_HOME:
                return 1;
            case Phone.TYPE_WORK:
                return 2;
            case Phone.TYPE_OTHER:
                return 3;
            default:
                return 3;
        }
    }
    
    private String getTextFromPosition(int position) {
        switch (position) {
            case 0:
                return getResources().getString(R.string.phone_type_mobile);
            case 1:
                return getResources().getString(R.string.phone_type_home);
            case 2:
                return getResources().getString(R.string.phone_type_work);
            case 3:
                return getResources().getString(R.string.phone_type_other);
            default:
                return getResources().getString(R.string.phone_type_other);
        }
    }
    
    private void setType(int type) {
        mType = type;
        getSpinner().setText(getTextFromPosition(getPositionFromType(type)));
    }

    /**
     * The delete icon is hidden while the field is empty, so an empty row cannot be deleted from
     * here.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (TextUtils.isEmpty(s)) {
            getDelete().setVisibility(View.GONE);
        } else {
            getDelete().setVisibility(View.VISIBLE);
        }
    }

    public void setItemListener(ContactEditorPhoneItemListener itemListener) {
        this.mItemListener = itemListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
            int count) {
        
    }
    
    /**
     * Implemented by the parent ContactEditorPhone, which redraws all rows after one is flagged
     * deleted.
     */
    public interface ContactEditorPhoneItemListener{
        void refresh();
    }
}
