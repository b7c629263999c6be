/*
 * Edits one private contact kept in the app's own contacts provider. It either loads an existing
 * private entry, or pre-fills a new one from a system contact or from a bare phone number. Loaders
 * read the source rows once into mContactItem, bindEntryData copies an item into the views, and
 * doStoredContactItem reads the views back for instance state. Saving compares the views with
 * mContactItem and builds insert, update and delete operations, applied in one background task.
 * For a new entry the save also moves matching call-log and SMS rows into the private store and
 * deletes the imported system contact.
 */
package com.melrolia.safebox.contacts.editor;

import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vcard.VCardComposer;
import com.android.vcard.VCardConfig;
import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.contacts.Constants;
import com.melrolia.safebox.contacts.async.RequestHandler;
import com.melrolia.safebox.contacts.list.HanziToPinyin;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.contacts.utils.ContactsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the loader callback for both cursor queries and as the click listener for the photo
 * and answer-call views. The public save, doCropPhoto, doSavePhoto and getEditorListener methods
 * are its entry points for the host.
 */
public class ContactEditorFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    /**
     * The mode values are only compared with each other. INSERT makes the save task create a new
     * contacts row first, while EDIT compares the views with the loaded private entry.
     */
    private static final int EDIT = 10;
    private static final int INSERT = 11;
    /**
     * Loader ids that onCreateLoader and onLoadFinished use to tell the private-store query from
     * the system Data query.
     */
    private static final int SAFEBOX_DATA_LOADER = 100;
    private static final int CONTACT_DATA_LOADER = 101;
    /**
     * Bundle keys for the photo state that must survive recreation together with the ContactItem
     * snapshot.
     */
    private static final String KEY_PHOTO_CHANGED = "key_photo_changed";
    private static final String KEY_PHOTO_FILE = "key_photo_file";

    private ImageView mPhoto;
    /**
     * Holds the current photo as encoded bytes, with null meaning no photo. It is set from loaded
     * data, from the cropped file in doSavePhoto, or cleared by removePhoto. It decides what
     * savePhoto writes and whether the pick dialog offers a delete choice.
     */
    private byte[] mPhotoBytes;
    private ContactEditorPhone mEditorPhone;
    private EditText mFamilyName;
    private EditText mGivenName;
    private EditText mFakeName;
    private EditText mFakeMessage;
    private RelativeLayout mAutoReply;
    private RelativeLayout mAnswerCall;
    private TextView mAnswerCalltext;
    private ImageView mAnswerCallImage;
    private Switch mAutoReplySwitch;
    private EditText mAutoReplyMessage;
    private View mAutoReplyLine;

    /**
     * True means calls from this contact are answered normally; false means they are hung up and
     * the auto-reply section is shown. The value is saved as data1 of the answer-call row.
     */
    private boolean mAnswerCallBol;

    private RequestHandler mRequestHandler;

    /**
     * Baseline read from a provider. The save helpers compare the views with it and use the _id of
     * its items as the target of update and delete operations.
     */
    private ContactItem mContactItem;

    private BaseActivity mActivity;

    /**
     * Temporary photo name shared by the camera, gallery, crop and save steps.
     * ContactEditorPhotoUtils derives every file path from it, so the same value must be kept
     * across those steps, including across recreation.
     */
    private String mPhotoFile;

    private int mMode;
    /**
     * Id of the private contact being edited, which stays at or below zero when there is none.
     * mContactId is the system contact an insert was seeded from; it is exported as a vCard and
     * then deleted by the save.
     */
    private long mId;
    private long mContactId;
    /**
     * Set when the photo is removed or replaced. An edit-mode savePhoto only touches the photo row
     * when this is true.
     */
    private boolean mPhotoChanged;

    /**
     * UI snapshot, either restored from the bundle or taken in onSaveInstanceState. While it is
     * non-null it takes precedence over mContactItem in bindEntryData, so what the user typed is
     * shown instead of freshly loaded data.
     */
    private ContactItem mStoredContactItem;

    /**
     * The Handler is built as a field of the fragment, so it belongs to the thread that creates
     * the fragment. handleMessage therefore rebinds on that thread even when the message is sent
     * from a worker thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            bindEntryData();
        }
    };

    /**
     * Callbacks that ContactEditorDialogFragment invokes for each dialog choice; each one routes
     * to the matching action of this fragment.
     */
    private ContactEditorDialogFragment.ContactEditorListener mEditorListener = new ContactEditorDialogFragment.ContactEditorListener() {
        @Override
        public void done() {
            // A new task is created on every call, because an AsyncTask instance can be executed
            // only once.
            SaveContactTask saveTask = new SaveContactTask();
            saveTask.execute();
        }

        @Override
        public void delete() {
            // Only an entry already stored in the private provider needs a confirmed delete; an
            // editor that was never saved is simply closed.
            if (mId > 0) {
                Bundle bundle = new Bundle();
                bundle.putLong("contact_id", mId);
                // The private id goes in the bundle under contact_id for the confirmation that
                // ContactsUtil shows through mRequestHandler.
                ContactsUtil.deletePrivateContactsConfirm(mActivity, mRequestHandler, bundle, true);
            } else {
                mActivity.finish();
            }
        }

        @Override
        public void takePhoto() {
            try {
                // A fresh temp name is generated for each capture; startPhotoActivity records it
                // in mPhotoFile for the later crop and save steps.
                startTakePhotoActivity(ContactEditorPhotoUtils.generateTempPhotoFileName());
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mActivity, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void pickFromGallery() {
            try {
                startPickFromGalleryActivity(ContactEditorPhotoUtils.generateTempPhotoFileName());
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mActivity, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void removePhoto() {
            // Clears both the bytes and the temp name and marks the photo changed, so an edit-mode
            // save deletes the stored photo row.
            mPhotoBytes = null;
            mPhotoFile = null;
            mPhoto.setImageResource(R.drawable.ic_safebox_chum_people);
            mPhotoChanged = true;
        }

        @Override
        public void answerCall(boolean answer) {
            // Updates the field and the views at once; nothing is written until the save task
            // runs.
            updateAnswerCallType(answer);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (BaseActivity) getActivity();
        mContactItem = new ContactItem();
        // Request handler used by the delete confirmation and finished in onDestroy.
        mRequestHandler = new RequestHandler(mActivity, "com.melrolia.safebox.contacts.deleteOrRestore");
        // On recreation the snapshot and photo state are restored before any view exists;
        // bindEntryData applies the snapshot later.
        if (savedInstanceState != null) {
            mStoredContactItem = ContactItem.fromSaveInstanceState(savedInstanceState);
            mPhotoChanged = savedInstanceState.getBoolean(KEY_PHOTO_CHANGED, false);
            mPhotoFile = savedInstanceState.getString(KEY_PHOTO_FILE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This method only looks up views and attaches click listeners. Which data fills them is
        // decided in onViewCreated from the fragment arguments.
        View view = inflater.inflate(R.layout.contact_editor_fragment, container, false);
        mPhoto = (ImageView) view.findViewById(R.id.photo);
        mPhoto.setOnClickListener(this);
        mEditorPhone = (ContactEditorPhone) view.findViewById(R.id.editor_phone);
        mFamilyName = (EditText) view.findViewById(R.id.family_name);
        mGivenName = (EditText) view.findViewById(R.id.given_name);
        mFakeName = (EditText) view.findViewById(R.id.fake_name);
        mFakeMessage = (EditText) view.findViewById(R.id.fake_message);
        mAnswerCall = (RelativeLayout) view.findViewById(R.id.answer_call);
        mAnswerCall.setOnClickListener(this);
        mAnswerCalltext = (TextView) view.findViewById(R.id.answer_call_text);
        mAnswerCallImage = (ImageView) view.findViewById(R.id.answer_call_image);
        mAutoReply = (RelativeLayout) view.findViewById(R.id.auto_reply);
        mAutoReplySwitch = (Switch) view.findViewById(R.id.auto_reply_switch);
        mAutoReplyMessage = (EditText) view.findViewById(R.id.auto_reply_message);
        mAutoReplyLine = view.findViewById(R.id.auto_reply_line);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments must not be null here. The intent_action argument chooses between editing a
        // private entry and creating a new one.
        String intentAction = getArguments().getString("intent_action");
        if ("com.melrolia.safebox.contacts.editor.EDITOR".equals(intentAction)) {
            // An id that is missing, at or below zero, or no longer in the private store falls
            // back to INSERT mode with an empty editor.
            mId = getArguments().getLong("contact_id", -1);
            if (checkContactExist(mId)) {
                // Loading is asynchronous, so the rows arrive later through onLoadFinished, after
                // the first bindEntryData below.
                getLoaderManager().initLoader(SAFEBOX_DATA_LOADER, null, this);
                mMode = EDIT;
            } else {
                mMode = INSERT;
            }
        } else {
            mMode = INSERT;
            // A new entry is seeded from a contact URI first, otherwise from a phone number that
            // resolves to a system contact. contactId stays -1 when neither gives a match.
            long contactId = -1;
            Uri uri = (Uri) getArguments().getParcelable("contact_uri");
            String phoneNumber = getArguments().getString("contact_number");
            if (uri != null) {
                contactId = getDefaultContactId(uri);
            } else if (!TextUtils.isEmpty(phoneNumber)) {
                contactId = ContactsUtil.getContactIdFromPhoneNumber(mActivity, phoneNumber);
            }
            // When a system contact is found, its Data rows are loaded and its id is kept in
            // mContactId. The save then exports it as a vCard and deletes it.
            if (contactId > 0) {
                mContactId = contactId;
                Bundle bundle = new Bundle();
                bundle.putLong("contactId", contactId);
                getLoaderManager().initLoader(CONTACT_DATA_LOADER, bundle, this);
            } else if (!TextUtils.isEmpty(phoneNumber)) {
                List<ContactItem.PhoneItem> phoneList = new ArrayList<ContactItem.PhoneItem>();
                // A number with no matching system contact becomes one mobile phone item, flagged
                // as added and not deleted. Calls default to being answered.
                phoneList.add(new ContactItem.PhoneItem(phoneNumber, Phone.TYPE_MOBILE, false, true));
                mContactItem.setPhoneItems(phoneList);
                mContactItem.setAnswerCallItem(new ContactItem.AnswerCallItem(true));
            } else {
                mContactItem.setAnswerCallItem(new ContactItem.AnswerCallItem(true));
            }
        }
        // Binds at once so restored or preset values appear before any loader result arrives.
        bindEntryData();
        // When no id was found, a second bind is scheduled about 100 ms later through mHandler.
        // The worker thread only sends the message; the bind itself runs on the handler's thread.
        if (mId <= 0 && mContactId <= 0) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    mHandler.sendEmptyMessageDelayed(0, 100);
                }
            }).start();
        }
    }

    /**
     * Reads the _ID column of the first row the URI returns; a contact URI, for example, yields
     * that contact's id. Returns -1 for a null URI, a null cursor or an empty result, and closes
     * the cursor in every case.
     */
    private long getDefaultContactId(Uri uri) {
        long contactId = -1;
        if (uri == null) {
            return contactId;
        }
        Cursor cursor = null;
        try {
            cursor = mActivity.getContentResolver().query(uri, new String[] {BaseColumns._ID}, null,
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                contactId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactId;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        if (id == SAFEBOX_DATA_LOADER) {
            loader = new CursorLoader(mActivity, SafeBoxContacts.Data.CONTENT_URI, null,
                    "contact_id = ?", new String[] {String.valueOf(mId)},
                    null);
        } else if (id == CONTACT_DATA_LOADER) {
            long contactId = args.getLong("contactId", -1);
            loader = new CursorLoader(mActivity, Data.CONTENT_URI, null, Data.CONTACT_ID
                    + " =?", new String[] {String.valueOf(contactId)}, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == SAFEBOX_DATA_LOADER) {
            bindSafeboxData(data);
        } else if (loader.getId() == CONTACT_DATA_LOADER) {
            bindContactData(data);
        }
        // Each loader is destroyed after its first delivery, so later content changes do not
        // reload the data and overwrite the user's edits.
        getLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void bindSafeboxData(Cursor data) {
        // Replaces mContactItem only when the cursor has rows. An empty result keeps the existing
        // item and still rebinds.
        if (data != null && data.moveToFirst()) {
            mContactItem = ContactItem.fromCursor(data);
        }
        bindEntryData();
    }

    /**
     * Builds mContactItem from a system contact's Data rows, sorted by mime type into names, a
     * photo blob and every phone. When several name or photo rows exist, the last one read wins.
     * Phones are marked neither deleted nor added, and calls default to answered. The fake name,
     * fake message and auto-reply items already in mContactItem are left as they were.
     */
    private void bindContactData(Cursor data) {
        ContactItem.NameItem nameItem = null;
        ContactItem.PhotoItem photoItem = null;
        List<ContactItem.PhoneItem> phoneItems = new ArrayList<ContactItem.PhoneItem>();
        ContactItem.AnswerCallItem answerCallItem = new ContactItem.AnswerCallItem(true);
        if (data != null && data.moveToFirst()) {
            do {
                String mimeType = data
                        .getString(data.getColumnIndex(StructuredName.MIMETYPE));
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    String family = data.getString(data
                            .getColumnIndex(StructuredName.FAMILY_NAME));
                    String middleName = data.getString(data
                            .getColumnIndex(StructuredName.MIDDLE_NAME));
                    String givenName = data.getString(data
                            .getColumnIndex(StructuredName.GIVEN_NAME));
                    // The family name is kept alone, while the middle and given names are joined
                    // by ContactsUtil.appendText into the given-name field.
                    nameItem = new ContactItem.NameItem(family, ContactsUtil.appendText(middleName, givenName));
                } else if (Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    byte[] photo = data.getBlob(data
                            .getColumnIndex(Photo.PHOTO));
                    photoItem = new ContactItem.PhotoItem(photo);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    String number = data.getString(data
                            .getColumnIndex(Phone.NUMBER));
                    int type = data
                            .getInt(data.getColumnIndex(Phone.TYPE));
                    ContactItem.PhoneItem item = new ContactItem.PhoneItem(number, type, false, false);
                    phoneItems.add(item);
                }
            } while (data.moveToNext());
        }
        // Name and photo are set even when null, which replaces any earlier items in mContactItem.
        mContactItem.setNameItem(nameItem);
        mContactItem.setPhotoItem(photoItem);
        mContactItem.setPhoneItems(phoneItems);
        mContactItem.setAnswerCallItem(answerCallItem);
        bindEntryData();
    }

    /**
     * Prefers the snapshot, so a recreated fragment shows what the user had typed rather than the
     * reloaded provider data.
     */
    private void bindEntryData() {
        ContactItem contactItem = mStoredContactItem == null ? mContactItem : mStoredContactItem;
        bindEntryData(contactItem);
    }

    /**
     * Each section is applied only when its item is present; an absent section keeps whatever its
     * views already show. The phone list is always passed to the phone editor.
     */
    private void bindEntryData(ContactItem contactItem) {
        if (contactItem != null) {
            if (contactItem.getNameItem() != null) {
                mFamilyName.setText(contactItem.getNameItem().familyName);
                mGivenName.setText(contactItem.getNameItem().givenName);
            }
            if (contactItem.getPhotoItem() != null) {
                // The field takes the item's bytes, which may be null. The picture is decoded and
                // shown only for non-null bytes.
                mPhotoBytes = contactItem.getPhotoItem().photo;
                if (mPhotoBytes != null) {
                    mPhoto.setImageBitmap(BitmapFactory.decodeByteArray(mPhotoBytes, 0,
                            mPhotoBytes.length, null));
                }
            }
            mEditorPhone.setPhoneList(contactItem.getPhoneItems());
            if (contactItem.getFakeNameItem() != null) {
                mFakeName.setText(contactItem.getFakeNameItem().fakeName);
            }
            if (contactItem.getFakeMessageItem() != null) {
                mFakeMessage.setText(contactItem.getFakeMessageItem().fakeMessage);
            }
            // The answer-call choice also sets the visibility of the auto-reply section: answering
            // hides it and hanging up shows it. Unlike updateAnswerCallType, this path does not
            // reset the switch.
            if (contactItem.getAnswerCallItem() != null) {
                mAnswerCallBol = contactItem.getAnswerCallItem().answerCall;
                if (mAnswerCallBol) {
                    mAnswerCalltext.setText(R.string.answer_call_normal);
                    mAnswerCallImage.setImageResource(R.drawable.ic_safebox_detail_call_on);
                    mAutoReply.setVisibility(View.GONE);
                    mAutoReplyLine.setVisibility(View.GONE);
                } else {
                    mAnswerCalltext.setText(R.string.hang_up);
                    mAutoReply.setVisibility(View.VISIBLE);
                    mAutoReplyLine.setVisibility(View.VISIBLE);
                    mAnswerCallImage.setImageResource(R.drawable.ic_safebox_detail_call_off);
                }
            }
            if (contactItem.getAutoCallbackItem() != null) {
                // The switch and the reply text are both taken from the auto-callback item, so
                // they are restored together.
                mAutoReplySwitch.setChecked(contactItem.getAutoCallbackItem().callback);
                mAutoReplyMessage.setText(contactItem.getAutoCallbackItem().message);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo:
                startPickPhotoDialog();
                break;
            case R.id.answer_call:
                startAnswerCallDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Besides writing to the bundle, the snapshot is kept in mStoredContactItem, so any later
        // bindEntryData call in this instance also uses it.
        super.onSaveInstanceState(outState);
        if (outState != null) {
            mStoredContactItem = doStoredContactItem();
            mStoredContactItem.onSaveInstanceState(outState);
            outState.putBoolean(KEY_PHOTO_CHANGED, mPhotoChanged);
            outState.putString(KEY_PHOTO_FILE, mPhotoFile);
        }
    }

    /**
     * Reads the current views into a new ContactItem. A name item is created only when either name
     * is non-empty, and fake-name and fake-message items only when their text is non-empty. The
     * answer-call and auto-reply items are always set.
     */
    private ContactItem doStoredContactItem() {
        ContactItem storedItem = new ContactItem();
        if (mPhotoBytes != null) {
            storedItem.setPhotoItem(new ContactItem.PhotoItem(mPhotoBytes));
        }
        String familyName = mFamilyName.getText().toString();
        String givenName = mGivenName.getText().toString();
        if (!(TextUtils.isEmpty(familyName) && TextUtils.isEmpty(givenName))) {
            storedItem.setNameItem(new ContactItem.NameItem(familyName, givenName));
        }
        List<ContactEditorPhoneItem> phoneEditorItemList = mEditorPhone.getPhoneItems();
        List<ContactItem.PhoneItem> phoneItemList = new ArrayList<ContactItem.PhoneItem>();
        if (phoneEditorItemList != null && phoneEditorItemList.size() > 0) {
            for (ContactEditorPhoneItem editorItem : phoneEditorItemList) {
                ContactItem.PhoneItem item = new ContactItem.PhoneItem(editorItem.getNumber(),
                        editorItem.getType(), editorItem.isDelete(), editorItem.isAdd());
                // Copies the row id of the editor item's original PhoneItem, so that phone edits
                // restored from the bundle still point at the same provider rows.
                item._id = editorItem.getPhoneItem()._id;
                phoneItemList.add(item);
            }
        }
        storedItem.setPhoneItems(phoneItemList);
        if (!TextUtils.isEmpty(mFakeName.getText())) {
            storedItem.setFakeNameItem(new ContactItem.FakeNameItem(mFakeName.getText().toString()));
        }
        if (!TextUtils.isEmpty(mFakeMessage.getText())) {
            storedItem.setFakeMessageItem(new ContactItem.FakeMessageItem(mFakeMessage.getText()
                    .toString()));
        }
        storedItem.setAnswerCallItem(new ContactItem.AnswerCallItem(mAnswerCallBol));
        storedItem.setAutoCallbackItem(new ContactItem.AutoCallbackItem(mAutoReplySwitch
                .isChecked(), mAutoReplyMessage.getText().toString()));
        return storedItem;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Finishes the request handler created in onCreate.
        mRequestHandler.finish();
    }

    /**
     * Runs the save off the main thread. onPreExecute shows a blocking dialog, doInBackground
     * builds and applies the operation batches, and onPostExecute reports failure and finishes the
     * activity whether or not the save succeeded.
     */
    public class SaveContactTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setMessage(mActivity.getString(R.string.waiting));
            // The dialog cannot be cancelled, so it stays up while the batches are applied.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isSuccess = true;
            // Three lists, one per authority passed to applyBatch: the private store, the system
            // call log and SMS.
            ArrayList<ContentProviderOperation> oprList = new ArrayList<ContentProviderOperation>();
            ArrayList<ContentProviderOperation> msmOprList = new ArrayList<ContentProviderOperation>();
            ArrayList<ContentProviderOperation> callOprList = new ArrayList<ContentProviderOperation>();
            // In INSERT mode the contacts-row insert is added first, at index 0. Every helper
            // called with insert true adds data rows through addInsertOperation with
            // back-reference index 0, so this insert must stay first in the list.
            if (mMode == INSERT) {
                ContentProviderOperation.Builder insertOpr = ContentProviderOperation
                        .newInsert(SafeBoxContacts.Contacts.CONTENT_URI);
                ContentValues values = new ContentValues();
                // The new row starts with an empty display name and a sort key derived from an
                // empty string.
                values.put("display_name", "");
                values.put("sort_key",
                        ContactsUtil.getSortKey(HanziToPinyin.getSortKey("")));
                insertOpr.withValues(values);
                oprList.add(insertOpr.build());
                savePhoto(oprList, true);
                saveName(oprList, true);
                savePhone(oprList, true);
                saveFakeName(oprList, true);
                saveFakeMessage(oprList, true);
                saveAnswerCall(oprList, true);
                saveAutoReply(oprList, true);
                saveSystemContact(oprList, true);
            } else if (checkContactExist(mId)) {
                savePhoto(oprList, false);
                saveName(oprList, false);
                savePhone(oprList, false);
                saveFakeName(oprList, false);
                saveFakeMessage(oprList, false);
                saveAnswerCall(oprList, false);
                saveAutoReply(oprList, false);
            }
            // Only a new entry pulls in matching call-log and SMS history. These copy operations
            // are appended to oprList after the data rows.
            if (mMode == INSERT) {
                doBackOperation(oprList, msmOprList, callOprList);
            }
            // The batches run in a fixed order, private store first, so the copies of calls and
            // messages are written before the system rows are deleted. An exception in any batch
            // skips the later batches and the system-contact deletion, and the task reports
            // failure.
            try {
                mActivity.getContentResolver().applyBatch("com.melrolia.safebox.contacts.provider", oprList);
                mActivity.getContentResolver().applyBatch(CallLog.AUTHORITY, callOprList);
                mActivity.getContentResolver().applyBatch("sms", msmOprList);
                // A system contact used as the seed is deleted only after all three batches have
                // been applied.
                if (mContactId > 0) {
                    doDeleteContact(mActivity, mContactId);
                }
            } catch (RemoteException e) {
                isSuccess = false;
            } catch (OperationApplicationException e) {
                isSuccess = false;
            } finally {
                oprList.clear();
                callOprList.clear();
                msmOprList.clear();
            }
            return isSuccess;
        }

        /**
         * Looks up the system contact's lookup key by id and deletes the contact through its
         * lookup URI. If no row matches, nothing is deleted.
         */
        private void doDeleteContact(Context context, long contactId) {
            Cursor cursor = null;
            try {
                cursor = mActivity.getContentResolver().query(Contacts.CONTENT_URI, new String[]{Contacts.LOOKUP_KEY},
                        BaseColumns._ID + " =?", new String[]{Long.toString(contactId)}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
                    Uri uri = Contacts.getLookupUri(contactId, lookupKey);
                    mActivity.getContentResolver().delete(uri, null, null);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * For each non-empty number in the phone editor, copies matching system call-log rows and
         * SMS messages into the private provider and queues their removal. Numbers are compared
         * with PHONE_NUMBERS_EQUAL. Returns without adding operations when the editor has no
         * phones.
         */
        private void doBackOperation(ArrayList<ContentProviderOperation> oprList,
                ArrayList<ContentProviderOperation> msmOprList,
                ArrayList<ContentProviderOperation> callOprList) {
            List<ContactEditorPhoneItem> phoneItemList = mEditorPhone.getPhoneItems();
            if (phoneItemList == null || phoneItemList.size() <= 0)
                return;
            int count = phoneItemList.size();
            StringBuilder callWhere = new StringBuilder("(");
            List<String> callSelectionArgs = new ArrayList<String>();
            StringBuilder msmWhere = new StringBuilder("(");
            List<String> msmSelectionArgs = new ArrayList<String>();
            boolean firstTime = true;
            // Empty numbers are skipped for both clauses, so each placeholder gets exactly one
            // argument. For example, the numbers 555, empty and 777 give callWhere "(
            // PHONE_NUMBERS_EQUAL(number, ?, 1)  or  PHONE_NUMBERS_EQUAL(number, ?, 1) )" with
            // args [555, 777]. msmWhere is built the same way on the address column.
            for (int i = 0; i < count; i++) {
                if (!TextUtils.isEmpty(phoneItemList.get(i).getNumber())) {
                    if (firstTime) {
                        firstTime = false;
                    } else {
                        callWhere.append(" or ");
                        msmWhere.append(" or ");
                    }
                    callWhere.append(" PHONE_NUMBERS_EQUAL(number, ?, 1) ");
                    callSelectionArgs.add(phoneItemList.get(i).getNumber());
                    msmWhere.append(" PHONE_NUMBERS_EQUAL(address, ?, 1) ");
                    msmSelectionArgs.add(phoneItemList.get(i).getNumber());
                }
            }
            callWhere.append(')');
            msmWhere.append(')');
            String[] callsSelectionArgs = callSelectionArgs
                    .toArray(new String[callSelectionArgs.size()]);
            String[] msmsSelectionArgs = msmSelectionArgs
                    .toArray(new String[msmSelectionArgs.size()]);
            Cursor callsCursor = null;
            Cursor msmCursor = null;
            try {
                callsCursor = mActivity.getContentResolver().query(Calls.CONTENT_URI, null,
                        callWhere.toString(), callsSelectionArgs, null);
                // Each matched call is copied with its date, duration, number and type into the
                // private call log. A delete by that call's _id is queued in the call-log batch.
                if (callsCursor != null && callsCursor.moveToFirst()) {
                    do {
                        String _id = callsCursor.getString(callsCursor.getColumnIndex(Calls._ID));
                        String number = callsCursor.getString(callsCursor
                                .getColumnIndex(Calls.NUMBER));
                        String type = callsCursor.getString(callsCursor.getColumnIndex(Calls.TYPE));
                        String date = callsCursor.getString(callsCursor.getColumnIndex(Calls.DATE));
                        String duration = callsCursor.getString(callsCursor
                                .getColumnIndex(Calls.DURATION));
                        ContentValues values = new ContentValues();
                        values.put("date", date);
                        values.put("duration", duration);
                        values.put("number", number);
                        values.put("type", type);
                        oprList.add(ContactItem.addContentProviderOperation(
                                SafeBoxContacts.CallLog.CONTENT_URI, values));
                        callOprList.add(ContactItem.deleteContentProviderOperation(
                                Calls.CONTENT_URI, BaseColumns._ID + " =?", new String[] {
                                    _id
                                }));
                    } while (callsCursor.moveToNext());
                }
                // The SMS query uses the fixed projection in Constants.SmsQuery, and its fields
                // are read by the column indexes defined there.
                msmCursor = mActivity.getContentResolver().query(Constants.SMS_URI,
                        Constants.SmsQuery.PROJECT, msmWhere.toString(), msmsSelectionArgs, null);
                if (msmCursor != null && msmCursor.moveToFirst()) {
                    do {
                        msmCursor.getString(Constants.SmsQuery._ID);
                        String address = msmCursor.getString(Constants.SmsQuery.ADDRESS);
                        String body = msmCursor.getString(Constants.SmsQuery.BODY);
                        String date = msmCursor.getString(Constants.SmsQuery.DATE);
                        String lock = msmCursor.getString(Constants.SmsQuery.LOCKED);
                        String read = msmCursor.getString(Constants.SmsQuery.READ);
                        String serviceCenter = msmCursor.getString(Constants.SmsQuery.SERVICE_CENTER);
                        String threadId = msmCursor.getString(Constants.SmsQuery.THREAD_ID);
                        String type = msmCursor.getString(Constants.SmsQuery.TYPE);
                        ContentValues values = new ContentValues();
                        values.put("address", address);
                        values.put("body", body);
                        values.put("date", date);
                        values.put("read", read);
                        // A null or empty locked value is stored as 0.
                        if (lock == null || "".equals(lock)) {
                            lock = "0";
                        }
                        values.put("locked", lock);
                        values.put("service_center", serviceCenter);
                        values.put("thread_id", threadId);
                        values.put("type", type);
                        // Each message is copied with its address, body, date, read flag, lock,
                        // service center, thread id and type.
                        oprList.add(ContactItem.addContentProviderOperation(
                                SafeBoxContacts.PSms.SMS_URI, values));
                    } while (msmCursor.moveToNext());
                    // All matched messages are removed by a single delete that reuses the same
                    // where clause and arguments. It is queued only when at least one message
                    // matched.
                    msmOprList.add(ContactItem.deleteContentProviderOperation(Constants.SMS_URI,
                            msmWhere.toString(), msmsSelectionArgs));
                }
            } finally {
                if (callsCursor != null) {
                    callsCursor.close();
                }
                if (msmCursor != null) {
                    msmCursor.close();
                }
            }
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(!result){
                Toast.makeText(mActivity, R.string.save_fail, Toast.LENGTH_LONG).show();
            }
            progressDialog.dismiss();
            getActivity().finish();
        }

        /**
         * For a new entry with photo bytes, inserts a photo row linked to operation 0. Otherwise
         * the row is touched only when the photo changed. Removed bytes delete the loaded photo
         * row, new bytes update it, and new bytes with no loaded row insert a row for mId. With no
         * change, or with no bytes and no loaded row, nothing is queued.
         */
        private void savePhoto(List<ContentProviderOperation> oprList, boolean insert) {
            if (insert && mPhotoBytes != null) {
                ContentValues values = new ContentValues();
                values.put(Data.MIMETYPE, "vnd.melrolia.cursor.item/photo");
                values.put("data1", mPhotoBytes);
                addInsertOperation(oprList, Data.CONTACT_ID, values, 0);
            } else {
                if (mPhotoChanged) {
                    if (mPhotoBytes == null && mContactItem.getPhotoItem() != null) {
                        addDeleteOperation(oprList, mContactItem.getPhotoItem());
                    } else if (mPhotoBytes != null && mContactItem.getPhotoItem() != null) {
                        ContentValues values = new ContentValues();
                        values.put("data1", mPhotoBytes);
                        addUpdateOperation(oprList, mContactItem.getPhotoItem(), values);
                    } else if (mPhotoBytes != null && mContactItem.getPhotoItem() == null) {
                        ContentValues values = new ContentValues();
                        values.put("contact_id", mId);
                        values.put("mimetype",
                                "vnd.melrolia.cursor.item/photo");
                        values.put("data1", mPhotoBytes);
                        addInsertOperation(oprList, values);
                    }
                }
            }
        }

        /**
         * A new entry with any name inserts a row holding the joined name in data1 and the family
         * and given names in data2 and data3. Otherwise the views are compared with the loaded
         * name item. With no stored row, a non-empty name inserts one for mId. A stored row whose
         * text differs is deleted if both fields are now empty, and updated otherwise. Equal text
         * queues nothing.
         */
        private void saveName(ArrayList<ContentProviderOperation> oprList, boolean insert) {
            String familyName = mFamilyName.getText().toString();
            String givenName = mGivenName.getText().toString();
            if (insert && (!TextUtils.isEmpty(familyName) || !TextUtils.isEmpty(givenName))) {
                ContentValues values = new ContentValues();
                values.put("mimetype", "vnd.melrolia.cursor.item/name");
                values.put("data1", ContactsUtil.appendText(familyName, givenName));
                values.put("data2", familyName);
                values.put("data3", givenName);
                addInsertOperation(oprList, Data.CONTACT_ID, values, 0);
            } else {
                if (mContactItem.getNameItem() == null) {
                    if (!TextUtils.isEmpty(familyName) || !TextUtils.isEmpty(givenName)) {
                        ContentValues values = new ContentValues();
                        values.put("contact_id", mId);
                        values.put("mimetype",
                                "vnd.melrolia.cursor.item/name");
                        values.put("data1", ContactsUtil.appendText(familyName, givenName));
                        values.put("data2", familyName);
                        values.put("data3", givenName);
                        addInsertOperation(oprList, values);
                    }
                } else {
                    if (!(TextUtils.equals(familyName, mContactItem.getNameItem().familyName) && TextUtils
                            .equals(givenName, mContactItem.getNameItem().givenName))) {
                        if (TextUtils.isEmpty(familyName) && TextUtils.isEmpty(givenName)) {
                            addDeleteOperation(oprList, mContactItem.getNameItem());
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("data1", ContactsUtil.appendText(familyName, givenName));
                            values.put("data2", familyName);
                            values.put("data3", givenName);
                            addUpdateOperation(oprList, mContactItem.getNameItem(), values);
                        }
                    }
                }
            }
        }

        /**
         * Goes through every phone editor item. In a new entry, each non-empty number becomes an
         * inserted row linked to operation 0.
         */
        private void savePhone(ArrayList<ContentProviderOperation> oprList, boolean insert) {
            List<ContactEditorPhoneItem> phoneEditorItemList = mEditorPhone.getPhoneItems();
            for (ContactEditorPhoneItem item : phoneEditorItemList) {
                if (insert && !TextUtils.isEmpty(item.getNumber())) {
                    ContentValues values = new ContentValues();
                    values.put("mimetype",
                            "vnd.melrolia.cursor.item/phone");
                    values.put("data1", item.getNumber());
                    values.put("data2", item.getType());
                    addInsertOperation(oprList, Data.CONTACT_ID, values, 0);
                } else {
                    // In edit mode, a deleted or emptied item deletes its row and an added item
                    // inserts one for mId. A changed number inserts a row when the original was
                    // empty and updates the number and type otherwise. A change of type alone
                    // updates only data2.
                    if (item.isDelete() || TextUtils.isEmpty(item.getNumber())) {
                        addDeleteOperation(oprList, item.getPhoneItem());
                    } else {
                        if (item.isAdd() && !TextUtils.isEmpty(item.getNumber())) {
                            ContentValues values = new ContentValues();
                            values.put("contact_id", mId);
                            values.put("mimetype",
                                    "vnd.melrolia.cursor.item/phone");
                            values.put("data1", item.getNumber());
                            values.put("data2", item.getType());
                            addInsertOperation(oprList, values);
                        } else {
                            if (item.isNumberChanged()) {
                                if (TextUtils.isEmpty(item.getPhoneItem().number)
                                        && !TextUtils.isEmpty(item.getNumber())) {
                                    ContentValues values = new ContentValues();
                                    values.put("contact_id", mId);
                                    values.put("mimetype",
                                            "vnd.melrolia.cursor.item/phone");
                                    values.put("data1", item.getNumber());
                                    values.put("data2", item.getType());
                                    addInsertOperation(oprList, values);
                                } else if (TextUtils.isEmpty(item.getNumber())) {
                                    addDeleteOperation(oprList, item.getPhoneItem());
                                } else {
                                    ContentValues values = new ContentValues();
                                    values.put("data1", item.getNumber());
                                    values.put("data2", item.getType());
                                    addUpdateOperation(oprList, item.getPhoneItem(), values);
                                }
                            } else {
                                if (item.isTypeChanged()) {
                                    ContentValues values = new ContentValues();
                                    values.put("data2", item.getType());
                                    addUpdateOperation(oprList, item.getPhoneItem(), values);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * A new entry inserts a fake-name row when the field is non-empty. In edit mode a loaded
         * row whose text differs is updated, even to an empty string. A missing row is inserted
         * only for non-empty text.
         */
        private void saveFakeName(ArrayList<ContentProviderOperation> oprList, boolean insert) {
            if (insert && !TextUtils.isEmpty(mFakeName.getText())) {
                ContentValues values = new ContentValues();
                values.put("mimetype",
                        "vnd.melrolia.cursor.item/fake_name");
                values.put("data1", mFakeName.getText().toString());
                addInsertOperation(oprList, Data.CONTACT_ID, values, 0);
            } else {
                if (mContactItem.getFakeNameItem() != null
                        && !TextUtils.equals(mContactItem.getFakeNameItem().fakeName, mFakeName.getText())) {
                    ContentValues values = new ContentValues();
                    values.put("data1", mFakeName.getText().toString());
                    addUpdateOperation(oprList, mContactItem.getFakeNameItem(), values);
                } else if (mContactItem.getFakeNameItem() == null
                        && !TextUtils.isEmpty(mFakeName.getText())) {
                    ContentValues values = new ContentValues();
                    values.put("contact_id", mId);
                    values.put("mimetype",
                            "vnd.melrolia.cursor.item/fake_name");
                    values.put("data1", mFakeName.getText().toString());
                    addInsertOperation(oprList, values);
                }
                TextUtils.isEmpty(mFakeName.getText());
            }
        }
        
        private void doChangeSystemContact(String fakeName){
            List<ContactEditorPhoneItem> phoneEditorItemList = mEditorPhone.getPhoneItems();
            if (phoneEditorItemList == null || phoneEditorItemList.size() <= 0)
                return;
            int count = phoneEditorItemList.size();
            StringBuilder where = new StringBuilder();
            String[] selectionArgs = new String[count];
            boolean firstTime = true;
            for (int i = 0; i < count; i++) {
                if (!TextUtils.isEmpty(phoneEditorItemList.get(i).getNumber())) {
                    if (firstTime) {
                        firstTime = false;
                    } else {
                        where.append(" or ");
                    }
                    where.append(" PHONE_NUMBERS_EQUAL(data1, ?, 1) ");
                    selectionArgs[i] = phoneEditorItemList.get(i).getNumber();
                }
            }
            where.append(')');
            Cursor cursor = null;
            try{
                cursor = mActivity.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.CONTACT_ID}, where.toString(), selectionArgs, null);
                List<String> contactIds = new ArrayList<String>();
                if(cursor != null && cursor.moveToFirst()){
                    do{
                        String contactId = cursor.getString(cursor.getColumnIndex(Data.CONTACT_ID));
                        if(!contactIds.contains(contactId)){
                            contactIds.add(contactId);
                        }
                    }while(cursor.moveToNext());
                }
            }finally{
                if(cursor != null){
                    cursor.close();
                }
            }
        }

        /**
         * Follows the same rules as saveFakeName for the fake-message row: insert when non-empty
         * for a new entry, otherwise update a differing loaded row, or insert a missing one only
         * for non-empty text.
         */
        private void saveFakeMessage(ArrayList<ContentProviderOperation> oprList, boolean insert) {
            if (insert && !TextUtils.isEmpty(mFakeMessage.getText())) {
                ContentValues values = new ContentValues();
                values.put("mimetype",
                        "vnd.melrolia.cursor.item/fake_message");
                values.put("data1", mFakeMessage.getText().toString());
                addInsertOperation(oprList, Data.CONTACT_ID, values, 0);
            } else {
                if (mContactItem.getFakeMessageItem() != null
                        && !TextUtils.equals(mContactItem.getFakeMessageItem().fakeMessage,
                                mFakeMessage.getText())) {
                    ContentValues values = new ContentValues();
                    values.put("data1", mFakeMessage.getText().toString());
                    addUpdateOperation(oprList, mContactItem.getFakeMessageItem(), values);
                } else if (mContactItem.getFakeMessageItem() == null
                        && !TextUtils.isEmpty(mFakeMessage.getText())) {
                    ContentValues values = new ContentValues();
                    values.put("contact_id", mId);
                    values.put("mimetype",
                            "vnd.melrolia.cursor.item/fake_message");
                    values.put("data1", mFakeMessage.getText().toString());
                    addInsertOperation(oprList, values);
                }
            }
        }

        /**
         * A new entry always gets an answer-call row holding the current choice. In edit mode a
         * loaded row is updated only when the choice differs, and a missing row is inserted only
         * when the choice is to hang up.
         */
        private void saveAnswerCall(ArrayList<ContentProviderOperation> oprList, boolean insert) {
            if (insert) {
                ContentValues values = new ContentValues();
                values.put("mimetype",
                        "vnd.melrolia.cursor.item/answer_call");
                values.put("data1", mAnswerCallBol);
                addInsertOperation(oprList, Data.CONTACT_ID, values, 0);
            } else {
                if (mContactItem.getAnswerCallItem() != null
                        && mContactItem.getAnswerCallItem().answerCall != mAnswerCallBol) {
                    ContentValues values = new ContentValues();
                    values.put("data1", mAnswerCallBol);
                    addUpdateOperation(oprList, mContactItem.getAnswerCallItem(), values);
                } else if (mContactItem.getAnswerCallItem() == null && !mAnswerCallBol) {
                    ContentValues values = new ContentValues();
                    values.put("contact_id", mId);
                    values.put("mimetype",
                            "vnd.melrolia.cursor.item/answer_call");
                    values.put("data1", mAnswerCallBol);
                    addInsertOperation(oprList, values);
                }
            }
        }

        /**
         * A new entry always stores the switch state in data1 and the reply text in data2. In edit
         * mode a loaded row is updated when either value differs, and a missing row is inserted
         * only when the switch is on.
         */
        private void saveAutoReply(ArrayList<ContentProviderOperation> oprList, boolean insert) {
            boolean callback = mAutoReplySwitch.isChecked();
            String message = mAutoReplyMessage.getText().toString();
            if (insert) {
                ContentValues values = new ContentValues();
                values.put("mimetype",
                        "vnd.melrolia.cursor.item/auto_back");
                values.put("data1", callback);
                values.put("data2", message);
                addInsertOperation(oprList, Data.CONTACT_ID, values, 0);
            } else {
                if (mContactItem.getAutoCallbackItem() != null
                        && (mContactItem.getAutoCallbackItem().callback != callback || !TextUtils
                                .equals(mContactItem.getAutoCallbackItem().message, message))) {
                    ContentValues values = new ContentValues();
                    values.put("data1", callback);
                    values.put("data2", message);
                    addUpdateOperation(oprList, mContactItem.getAutoCallbackItem(), values);
                } else if (mContactItem.getAutoCallbackItem() == null && callback) {
                    ContentValues values = new ContentValues();
                    values.put("contact_id", mId);
                    values.put("mimetype",
                            "vnd.melrolia.cursor.item/auto_back");
                    values.put("data1", callback);
                    values.put("data2", message);
                    addInsertOperation(oprList, values);
                }
            }
        }

        /**
         * For a new entry, composes a vCard 2.1 of the system contact mContactId and stores its
         * bytes as a data row linked to operation 0. This keeps a copy of that contact's details
         * in the private store. No row is added when init fails or the vCard is empty, and the
         * composer is terminated in both cases.
         */
        private void saveSystemContact(ArrayList<ContentProviderOperation> oprList, boolean insert) {
            if (insert) {
                VCardComposer composer = new VCardComposer(mActivity,
                        VCardConfig.VCARD_TYPE_V21_GENERIC, true);
                if (composer.init(Contacts.CONTENT_URI, BaseColumns._ID + " = ?",
                        new String[] {
                            Long.toString(mContactId)
                        }, null)) {                
                    composer.getCount();
                    String vcard = composer.createOneEntry();
                    if(vcard != null && vcard.length() > 0){
                        // String.getBytes without a charset argument encodes with the platform
                        // default charset.
                        byte[] bytes = vcard.getBytes();
                        ContentValues values = new ContentValues();
                        values.put("mimetype",
                                "vnd.melrolia.cursor.item/system_contact");
                        values.put("data1", bytes);
                        addInsertOperation(oprList, Data.CONTACT_ID, values, 0);
                    }
                }
                composer.terminate();
            }
        }

        /**
         * Inserts a data row whose values already carry contact_id, as the edit-mode paths supply
         * it.
         */
        private void addInsertOperation(List<ContentProviderOperation> oprList, ContentValues values) {
            oprList.add(ContactItem.addContentProviderOperation(SafeBoxContacts.Data.CONTENT_URI,
                    values));
        }

        /**
         * Passes the column name and the back-reference index to
         * ContactItem.addContentProviderOperation. Every caller uses Data.CONTACT_ID and 0, the
         * index of the contacts-row insert.
         */
        public void addInsertOperation(List<ContentProviderOperation> oprList, String colName, ContentValues values,
                int backReference) {
            oprList.add(ContactItem.addContentProviderOperation(SafeBoxContacts.Data.CONTENT_URI, colName,
                    values, backReference));
        }

        /**
         * Updates one private data row selected by the item's _id, so the item must come from
         * loaded provider data.
         */
        private void addUpdateOperation(List<ContentProviderOperation> oprList,
                ContactItem.Item item, ContentValues values) {
            oprList.add(ContactItem.updateContentProviderOperation(SafeBoxContacts.Data.CONTENT_URI,
                    BaseColumns._ID + " =?", new String[] {
                        String.valueOf(item._id)
                    }, values));
        }

        /**
         * Deletes one private data row selected by the item's _id.
         */
        private void addDeleteOperation(List<ContentProviderOperation> oprList,
                ContactItem.Item item) {
            oprList.add(ContactItem.deleteContentProviderOperation(
                    SafeBoxContacts.Data.CONTENT_URI, BaseColumns._ID + " =?", new String[] {
                        String.valueOf(item._id)
                    }));
        }
    }

    /**
     * Entry point for saving. When no phone item has a number, the dialog asks about deleting. An
     * insert seeded from a system contact asks the user to confirm the import. Otherwise the save
     * task starts at once. Both dialogs report back through mEditorListener, whose done method
     * starts the save.
     */
    public void save() {
        List<ContactEditorPhoneItem> phoneEditorItemList = mEditorPhone.getPhoneItems();
        boolean isPhoneEmpty = true;
        if (phoneEditorItemList != null && phoneEditorItemList.size() > 0) {
            for (ContactEditorPhoneItem item : phoneEditorItemList) {
                if (!TextUtils.isEmpty(item.getNumber())) {
                    isPhoneEmpty = false;
                    break;
                }
            }
        }
        if (isPhoneEmpty) {
            ContactEditorDialogFragment.show(getFragmentManager(), mId, ContactEditorDialogFragment.DIALOG_DELETE_CONTACT, mEditorListener);
        } else if (mMode == INSERT && mContactId > 0) {
            ContactEditorDialogFragment.show(getFragmentManager(), mContactId, ContactEditorDialogFragment.DIALOG_CONFIRM_IMPORTE, mEditorListener);
        } else {
            mEditorListener.done();
        }
    }

    /**
     * Returns true only when a private contacts row with this id exists. Ids at or below zero
     * return false without a query.
     */
    private boolean checkContactExist(long id) {
        boolean exist = false;
        if (id <= 0)
            return exist;
        Cursor cursor = null;
        try {
            cursor = mActivity.getContentResolver().query(SafeBoxContacts.Contacts.CONTENT_URI,
                    null, BaseColumns._ID + " =?", new String[] {
                        String.valueOf(id)
                    }, null);
            if (cursor != null && cursor.moveToFirst()) {
                exist = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exist;
    }

    /**
     * Offers answering normally and hanging up, in that order. The listener's answerCall receives
     * the choice.
     */
    private void startAnswerCallDialog() {
        String[] items = new String[] {
            getString(R.string.answer_call_normal), getString(R.string.hang_up)
        };
        ContactEditorDialogFragment
                .show(getFragmentManager(), items, ContactEditorDialogFragment.DIALOG_SELECT_ANSWERCALL, mEditorListener);
    }

    private void startPickPhotoDialog() {
        String[] items;
        // The delete choice is listed only while a photo is set.
        if (mPhotoBytes != null) {
            items = new String[] {
                    getString(R.string.take_photo), getString(R.string.choose_photo),
                    getString(R.string.delete_photo)
            };
        } else {
            items = new String[] {
                    getString(R.string.take_photo), getString(R.string.choose_photo)
            };
        }
        ContactEditorDialogFragment
                .show(getFragmentManager(), items, ContactEditorDialogFragment.DIALOG_PICK_PHOTO, mEditorListener);
    }

    /**
     * Records the temp photo name before launching, so later steps rebuild the same file paths.
     * The launch goes through the host activity's startActivityForResult2.
     */
    public void startPhotoActivity(Intent intent, int requestCode, String photoFile) {
        mPhotoFile = photoFile;
        mActivity.startActivityForResult2(intent, requestCode);
    }

    public ContactEditorDialogFragment.ContactEditorListener getEditorListener() {
        return mEditorListener;
    }

    private void startTakePhotoActivity(String backStoredVal) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // The camera writes its full image to the temp path derived from backStoredVal, and
        // doCropPhoto later reads that same path.
        String tempPhotoPath = ContactEditorPhotoUtils.pathForNewCameraPhotoEx(backStoredVal);
        Uri uri = Uri.fromFile(new File(tempPhotoPath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startPhotoActivity(intent, ContactEditorActivity.REQUEST_CODE_CAMERA_WITH_DATA, backStoredVal);
    }

    private void startPickFromGalleryActivity(String backStoredVal) {
        String croppedPhotoPath = ContactEditorPhotoUtils.pathForCroppedPhoto(mActivity,
                backStoredVal);
        Uri croppedPhotoUri = Uri.fromFile(new File(croppedPhotoPath));
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        // Among the activities that handle an image pick, the first one from either of two known
        // gallery packages is pinned, in the order the package manager lists them. If neither is
        // found, the intent stays open to any handler.
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo res : list) {
            if ("com.android.gallery3d".equals(res.activityInfo.packageName)) {
                intent.setPackage("com.android.gallery3d");
                break;
            } else if ("com.melrolia.gallery".equals(res.activityInfo.packageName)) {
                intent.setPackage("com.melrolia.gallery");
                break;
            }
        }
        // Hands the gallery the cropped-photo file URI, which is the same path doSavePhoto later
        // decodes.
        ContactEditorPhotoUtils.addGalleryIntentExtras(intent, croppedPhotoUri);
        startPhotoActivity(intent, ContactEditorActivity.REQUEST_CODE_PHOTO_PICKED_WITH_DATA, backStoredVal);
    }

    public void doCropPhoto() {
        // Crops the file named by mPhotoFile, the name recorded when the camera was launched.
        doCropPhoto(mPhotoFile);
    }

    private void doCropPhoto(String backStoredVal) {
        try {
            String tempPhotoPath = ContactEditorPhotoUtils.pathForNewCameraPhotoEx(backStoredVal);
            String croppedPhotoPath = ContactEditorPhotoUtils.pathForCroppedPhoto(mActivity,
                    backStoredVal);
            // Makes the new camera file known to the media scanner before cropping. The
            // one-element mime array holds null, so the scanner infers the type from the file
            // extension.
            MediaScannerConnection.scanFile(mActivity, new String[] {
                tempPhotoPath
            }, new String[1], null);
            Intent intent = ContactEditorPhotoUtils.getCropImageIntent(tempPhotoPath,
                    croppedPhotoPath);
            startPhotoActivity(intent, ContactEditorActivity.REQUEST_CODE_PHOTO_PICKED_WITH_DATA, backStoredVal);
        } catch (Exception ex) {
            Toast.makeText(mActivity, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes the cropped file for the current temp name and stores it, re-encoded by
     * compressBitmap, in mPhotoBytes. It marks the photo changed so that savePhoto writes it, and
     * shows the decoded bitmap.
     */
    public void doSavePhoto() {
        String croppedPhotoPath = ContactEditorPhotoUtils.pathForCroppedPhoto(mActivity,
                mPhotoFile);
        final Bitmap circularPhoto = BitmapFactory.decodeFile(croppedPhotoPath);
        mPhotoBytes = ContactEditorPhotoUtils.compressBitmap(circularPhoto);
        mPhotoChanged = true;
        mPhoto.setImageBitmap(circularPhoto);
    }

    /**
     * Applies a choice from the answer-call dialog. Choosing to answer hides the auto-reply
     * section and turns its switch off, so saveAutoReply then stores the switch as off. Choosing
     * to hang up shows the section and leaves its values as they were.
     */
    protected void updateAnswerCallType(boolean answerConnect) {
        mAnswerCallBol = answerConnect;
        if (answerConnect) {
            mAnswerCalltext.setText(R.string.answer_call_normal);
            mAnswerCallImage.setImageResource(R.drawable.ic_safebox_detail_call_on);
            mAutoReply.setVisibility(View.GONE);
            mAutoReplyLine.setVisibility(View.GONE);
            mAutoReplySwitch.setChecked(false);
        } else {
            mAnswerCalltext.setText(R.string.hang_up);
            mAnswerCallImage.setImageResource(R.drawable.ic_safebox_detail_call_off);
            mAutoReply.setVisibility(View.VISIBLE);
            mAutoReplyLine.setVisibility(View.VISIBLE);
        }
    }
}
