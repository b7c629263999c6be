/*
 * Moves contacts between the device's system contacts and a private store reached through
 * SafeBoxContacts, along with their call log entries and SMS. AddPrivateContact copies a system
 * contact into the private provider: its name, photo and phones, a vCard snapshot of the whole
 * contact, and its matching calls and messages. It then deletes the system originals.
 * DeletePrivateContact and the Bundle form of deleteOrRestorePrivateContacts do the reverse: they
 * rebuild a system contact from the private rows or from the stored vCard, put calls and SMS back,
 * and only then delete the private copy. Within one request, mPhoneNumber names the number to
 * track, the batch builders store the index of that number's phone insert in mPhoneNumberPosition,
 * and the result URI at that index becomes mPhoneNumberUri, which is returned as "data_uri".
 */
package com.melrolia.safebox.contacts.service;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.vcard.VCardComposer;
import com.android.vcard.VCardConfig;
import com.android.vcard.VCardEntry;
import com.android.vcard.VCardEntry.EmailData;
import com.android.vcard.VCardEntry.ImData;
import com.android.vcard.VCardEntry.NicknameData;
import com.android.vcard.VCardEntry.NoteData;
import com.android.vcard.VCardEntry.OrganizationData;
import com.android.vcard.VCardEntry.PostalData;
import com.android.vcard.VCardEntry.WebsiteData;
import com.android.vcard.VCardEntryConstructor;
import com.android.vcard.VCardEntryHandler;
import com.android.vcard.VCardInterpreter;
import com.android.vcard.VCardParser;
import com.android.vcard.VCardParser_V21;
import com.android.vcard.VCardParser_V30;
import com.android.vcard.exception.VCardException;
import com.android.vcard.exception.VCardNestedException;
import com.android.vcard.exception.VCardNotSupportedException;
import com.android.vcard.exception.VCardVersionException;
import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.Constants;
import com.melrolia.safebox.contacts.async.RequestService;
import com.melrolia.safebox.contacts.editor.ContactItem;
import com.melrolia.safebox.contacts.editor.ContactItem.AnswerCallItem;
import com.melrolia.safebox.contacts.editor.ContactItem.NameItem;
import com.melrolia.safebox.contacts.editor.ContactItem.PhoneItem;
import com.melrolia.safebox.contacts.editor.ContactItem.PhotoItem;
import com.melrolia.safebox.contacts.list.HanziToPinyin;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.contacts.utils.ContactsUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Request handler whose Bundle entry points are called through RequestService; all work runs as
 * ContentResolver queries and applyBatch calls on the system contacts, call log, SMS and private
 * providers.
 */
public class PrivateContactsDeleteOrRestoreService extends RequestService {
    private static final String TAG = "PrivateContactsDeleteOrRestoreService";

    /**
     * Boolean request flags read by the Bundle form of deleteOrRestorePrivateContacts; each one
     * defaults to false when absent, so a Bundle with none of them set does nothing but log.
     */
    public static final String KEY_DELETE = "delete";
    public static final String KEY_RESTORE = "restore";
    public static final String KEY_WITH_SMS_AND_CALLS = "withSmsAndCalls";

    public static final String ACTION =
            "com.melrolia.safebox.contacts.deleteOrRestore";
    /**
     * URI of the phone data row inserted for mPhoneNumber, taken from the batch result at
     * mPhoneNumberPosition; stays null when no batch ran or the batch failed.
     */
    private Uri mPhoneNumberUri ;
    /**
     * Number whose inserted phone row should be reported back; compared with each phone item by
     * exact string equality, not by phone-number matching.
     */
    private String mPhoneNumber ;
    /**
     * Index in the operation list of the phone insert for mPhoneNumber; 0 means no phone item
     * matched, because index 0 always holds the contact or raw contact insert.
     */
    private int mPhoneNumberPosition ;
    /**
     * Set by any failing restore step for the current contact and checked before the private copy
     * is deleted; reset at the start of each contact.
     */
    private boolean mRestoreFailed;

    /**
     * Reads one contact id or an array of ids plus the three flags and processes each contact in
     * turn. The returned Bundle is always empty, so callers learn nothing about success from it.
     */
    @Override
    protected Bundle deleteOrRestorePrivateContacts(Bundle params) {
        Bundle results = new Bundle();

        List<Long> contactIds;
        // A single "contact_id" takes precedence; "contact_ids" is read only when it is absent.
        if (params.containsKey("contact_id")) {
            contactIds = Arrays.asList(params.getLong("contact_id"));
        } else {
            // "contact_ids" must be present here, because convertArray iterates the array it
            // receives.
            contactIds = convertArray(params.getLongArray("contact_ids"));
        }
        Log.d(TAG, "-- Delete or restore private contacts: " + contactIds);

        boolean delete = params.getBoolean(KEY_DELETE, false);
        boolean restore = params.getBoolean(KEY_RESTORE, false);
        boolean withSmsAndCalls = params.getBoolean(KEY_WITH_SMS_AND_CALLS, false);
        Log.d(TAG, "-- Delete: " + delete + " | restore: " + restore
                + " | withSmsAndCalls: " + withSmsAndCalls);

        deleteOrRestorePrivateContacts(contactIds, delete, restore, withSmsAndCalls);

        return results;
    }    
    
    private void deleteOrRestorePrivateContacts(List<Long> contactsIds, boolean delete,
            boolean restore, boolean withSmsAndCalls) {

        // Contacts are handled one at a time and independently, so a failed restore for one id
        // does not stop the next.
        for (long contactId : contactsIds) {
            deleteOrRestorePrivateContacts(contactId, delete, restore, withSmsAndCalls);
        }
    }

    /**
     * Restores first and deletes second. For example, with delete and restore both true, a restore
     * that throws leaves mRestoreFailed true and the private contact, its SMS and its calls are
     * kept.
     */
    protected void deleteOrRestorePrivateContacts(long contactId, boolean delete,
            boolean restore, boolean withSmsAndCalls) {

        // Cleared per contact so a failure from an earlier contact in the same request cannot
        // block this one's delete.
        mRestoreFailed = false;
        if (restore) {
            restorePrivateContact(contactId);
            if (withSmsAndCalls) {
                restorePrivateContactSms(contactId);
                restorePrivateContactCalls(contactId);
            }
        }
        // Delete without restore always runs; delete after a failed restore is skipped, so private
        // data is only removed once it has been put back.
        if (delete && !mRestoreFailed) {
            // Runs before the contact row is removed because it finds the messages and calls
            // through this contact's private phone rows.
            deletePrivateContactSmsAndCalls(contactId);
            deletePrivateContact(contactId);
        }
    }

    /**
     * Collects every non-empty number of the contact's private phone rows and deletes private SMS
     * and call entries whose address or number matches any of them; a contact with no phone rows
     * deletes nothing.
     */
    private void deletePrivateContactSmsAndCalls(long contactId) {
        Cursor phonesCursor = null;
        ContentResolver resolver = getContentResolver();
        try {
            // Matches private phone rows by both mimetype and contact_id, so other data kinds of
            // the same contact are ignored.
            StringBuilder where = new StringBuilder("mimetype").append(" = ? AND ")
                    .append("contact_id").append(" = ? ");
            phonesCursor = resolver.query(SafeBoxContacts.Data.CONTENT_URI,
                    null,
                    where.toString(),
                    new String[] { "vnd.melrolia.cursor.item/phone",
                            Long.toString(contactId)
                            }, null);
            if (null != phonesCursor && phonesCursor.moveToFirst()) {
                StringBuilder callWhere = new StringBuilder("(");
                List<String> callSelectionArgs = new ArrayList<String>();
                StringBuilder msmWhere = new StringBuilder("(");
                List<String> msmSelectionArgs = new ArrayList<String>();
                boolean firstTime = true;
                do {
                    String phoneNumber = phonesCursor.getString(phonesCursor
                            .getColumnIndex("data1"));
                    // Empty numbers are skipped. For numbers a and b the call clause becomes "(
                    // PHONE_NUMBERS_EQUAL(number, ?, 1)  or  PHONE_NUMBERS_EQUAL(number, ?, 1) )"
                    // with args [a, b]; the SMS clause is the same over address.
                    if (! TextUtils.isEmpty(phoneNumber)) {
                        if (firstTime) {
                            firstTime = false;
                        } else {
                            callWhere.append(" or ");
                            msmWhere.append(" or ");
                        }
                        callWhere.append(" PHONE_NUMBERS_EQUAL(number, ?, 1) ");
                        callSelectionArgs.add(phoneNumber);

                        msmWhere.append(" PHONE_NUMBERS_EQUAL(address, ?, 1) ");
                        msmSelectionArgs.add(phoneNumber);
                    }
                } while (phonesCursor.moveToNext());
                callWhere.append(')');
                msmWhere.append(')');

                String[] callsSelectionArgs = callSelectionArgs.toArray(new String[callSelectionArgs
                        .size()]);
                String[] msmSelectionArgs1 = msmSelectionArgs.toArray(new String[msmSelectionArgs
                        .size()]);

                // SMS and calls get separate clauses and argument arrays because their tables name
                // the number column differently.
                ContactsUtil.deletePrivateContactSms(getContentResolver(),
                        msmWhere.toString(), msmSelectionArgs1);

                ContactsUtil.deletePrivateContactCalls(getContentResolver(),
                        callWhere.toString(), callsSelectionArgs);
            }
        } finally {
            if (phonesCursor != null) {
                phonesCursor.close();
            }
        }
    }

    /**
     * Rebuilds a system contact from this contact's private data. When a stored vCard exists it is
     * parsed and the handler inserts the contact; otherwise only the name, phones and photo are
     * inserted. Sets mRestoreFailed on any failure. The returned results are null on the vCard
     * path, and also when nothing was applied.
     */
    private ContentProviderResult[] restorePrivateContact(long contactId) {
        ContentProviderResult[] results = null;

        Cursor cursor = ContactsUtil.getPrivateContactData(getContentResolver(), contactId);
        ContactItem contactItem = null;
        if (cursor != null) {
            try {
                // The cursor is closed as soon as the item is built, whether or not building
                // succeeds.
                contactItem = ContactItem.fromCursor(cursor);
            } finally {
                cursor.close();
            }
        }
        if (contactItem != null) {
            // The vCard path is taken only when a system contact item with bytes exists; those
            // bytes come from saveSystemContact when the contact was made private.
            if ((contactItem.getSystemContactItem() != null)
                    && (contactItem.getSystemContactItem().bytes != null)) {
                // The entry constructor passes each parsed entry to RestoreVCardEntryHandler,
                // which applies the insert batch when parsing finishes.
                VCardEntryConstructor constructor = new VCardEntryConstructor(
                        VCardConfig.VCARD_TYPE_V21_GENERIC, null);
                RestoreVCardEntryHandler committer = new RestoreVCardEntryHandler(
                        getContentResolver(), contactItem);
                constructor.addEntryHandler(committer);

                InputStream input = new ByteArrayInputStream(contactItem.getSystemContactItem().bytes);
                // Tries vCard 2.1 first and then 3.0; only when both parses fail is the restore
                // marked as failed.
                if (!readOneVCard(input, VCardConfig.VCARD_TYPE_V21_GENERIC,
                                constructor, new int[] {
                                        VCardConfig.VCARD_TYPE_V21_GENERIC,
                                        VCardConfig.VCARD_TYPE_V30_GENERIC })) {
                    mRestoreFailed = true;
                }
            } else {
                // Fallback path: the batch holds the raw contact insert plus name, phone and photo
                // rows built from the private item.
                ArrayList<ContentProviderOperation> oprList = new ArrayList<ContentProviderOperation>();
                addContactOperation(oprList, contactItem);

                try {
                    if (oprList.size() > 0) {
                        results = getContentResolver().applyBatch(
                                ContactsContract.AUTHORITY, oprList);
                        // applyBatch returns one result per operation in list order, so the result
                        // at mPhoneNumberPosition is the inserted phone row; when no phone matched
                        // it is the raw contact at index 0.
                        mPhoneNumberUri = results[mPhoneNumberPosition].uri ;
                    }
                } catch (RemoteException e) {
                    mRestoreFailed = true;
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    mRestoreFailed = true;
                    e.printStackTrace();
                } finally {
                    oprList.clear();
                }
            } 
        }

        return results;
    }

    /**
     * Appends the raw contact insert followed by its name, phone and photo data rows to oprList,
     * and records in mPhoneNumberPosition where the phone row for mPhoneNumber lands.
     */
    private void addContactOperation(ArrayList<ContentProviderOperation> oprList, ContactItem contactItem) {

        // Reset here so a position left over from an earlier batch cannot point into this one.
        mPhoneNumberPosition = 0;
        // 1. create raw contact operation
        ContentProviderOperation op = ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null).build();
        // The raw contact is inserted with a null account type and name, and it must stay at index
        // 0 because every data row below back-references that index.
        oprList.add(op);

        // 2. create name operation
        if (contactItem.getNameItem() != null) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            // Back-reference 0 fills RAW_CONTACT_ID with the id returned by the raw contact insert
            // in the same batch.
            builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
            builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            builder.withValue(StructuredName.GIVEN_NAME,
                    contactItem.getNameItem().givenName);
            builder.withValue(StructuredName.FAMILY_NAME,
                    contactItem.getNameItem().familyName);
            oprList.add(builder.build());
        }

        // 3. create phone operation
        List<PhoneItem> phoneItems = contactItem.getPhoneItems();
        // Each phone item becomes its own data row, including items with an empty number, unlike
        // savePhone.
        for (PhoneItem phoneItem : phoneItems) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
            builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            builder.withValue(Phone.NUMBER, phoneItem.number);
            builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            builder.withValue(Phone.TYPE, phoneItem.type);
            oprList.add(builder.build());
            if (TextUtils.equals(mPhoneNumber, phoneItem.number)) {
                // Records where the phone row for mPhoneNumber sits in oprList. If several numbers
                // match, the last one wins. If none match, it stays 0.
                mPhoneNumberPosition = oprList.size()-1 ;
            }
        }

        // 4. create photo operation
        if (contactItem.getPhotoItem() != null) {
            // Only added when a photo item exists, so the phone positions recorded above are
            // unaffected by the photo row.
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
            builder.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            builder.withValue(Photo.PHOTO, contactItem.getPhotoItem().photo);
            oprList.add(builder.build());
        }
    }

    /**
     * Copies this contact's private SMS back into the system SMS provider in batches. Failures set
     * mRestoreFailed, and the method returns the result of the last batch applied, or null when
     * there were no messages.
     */
    private ContentProviderResult[] restorePrivateContactSms(long contactId) {
        ContentProviderResult[] results = null;
        Cursor cursor = ContactsUtil.getPrivateContactSms(getContentResolver(), contactId);
        // A null or empty cursor means there is nothing to restore; the cursor is closed on this
        // early return because the finally below is not reached.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return results;
        }
        ArrayList<ContentProviderOperation> oprList = new ArrayList<ContentProviderOperation>();
        try {
            do {
                String address = cursor.getString(cursor.getColumnIndex("address"));
                String body = cursor.getString(cursor.getColumnIndex("body"));
                // prefix the restored body with a group separator mark
                body = String.valueOf('\u001d') + body;
                String date = cursor.getString(cursor.getColumnIndex("date"));
                String msgtype = cursor.getString(cursor.getColumnIndex("type"));

                String service_center = cursor.getString(cursor
                        .getColumnIndex("service_center"));
                String locked = cursor.getString(cursor.getColumnIndex("locked"));
                String read = cursor.getString(cursor.getColumnIndex("read"));
                // A null or empty locked value is stored as "0".
                if (null == locked || "".equals(locked)) {
                	locked = "0";
                }
                oprList.add(ContentProviderOperation
                        .newInsert(Constants.SMS_URI)
                        .withValue("address", address)
                        .withValue("body", body)
                        .withValue("date", date)
                        .withValue("type", msgtype)
                        .withValue("service_center", service_center)
                        .withValue("locked", locked)
                        .withValue("read", read).build());

                // Applies the pending inserts every 30 rows so no single batch grows with the
                // message count. For 65 messages: batches of 30 and 30 inside the loop, then 5
                // after it.
                int maxNumber = 30;
                if (oprList.size() == maxNumber) {
                    long startTime = System.currentTimeMillis();
                    Log.e(TAG, "restorePrivateContactSms--start:" + startTime);
                    results = getContentResolver().applyBatch("sms", oprList);
                    long endTime = System.currentTimeMillis() - startTime;
                    Log.e(TAG, "restorePrivateContactSms--end:" + endTime);
                    // The list holds exactly maxNumber items at this point, so this clears it
                    // completely and the next batch starts empty.
                    oprList.subList(0, maxNumber).clear();
                }
            } while (cursor.moveToNext());
            // Applies the remainder left after the last full batch of 30.
            if (oprList.size() > 0) {
                results = getContentResolver().applyBatch("sms", oprList);
            }

        } catch (RemoteException e) {
            // A failed batch stops the loop here; batches already applied stay in the system
            // provider while the flag blocks deletion of the private copy.
            mRestoreFailed = true;
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            mRestoreFailed = true;
            e.printStackTrace();
        } finally {
            oprList.clear();
            cursor.close();
        }

        return results;
    }

    /**
     * Same batching as restorePrivateContactSms, applied to the system call log with number, date,
     * duration and type copied from the private rows.
     */
    private ContentProviderResult[] restorePrivateContactCalls(long contactId) {
        ContentProviderResult[] results = null;
        Cursor cursor = ContactsUtil.getPrivateContactCalls(getContentResolver(), contactId);
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return results;
        }
        ArrayList<ContentProviderOperation> oprList = new ArrayList<ContentProviderOperation>();
        try {
            do {
                String callNumber = cursor.getString(cursor
                        .getColumnIndexOrThrow("number"));
                int callType = cursor.getInt(cursor
                        .getColumnIndexOrThrow("type"));
                long callDateMills = cursor.getLong(cursor
                        .getColumnIndexOrThrow("date"));
                long callDurationMills = cursor.getLong(cursor
                        .getColumnIndexOrThrow("duration"));
                oprList.add(ContentProviderOperation
                        .newInsert(CallLog.Calls.CONTENT_URI)
                        .withValue("number", callNumber)
                        .withValue("date", callDateMills)
                        .withValue("duration", callDurationMills)
                        .withValue("type", callType).build());

                int maxNumber = 30;
                if (oprList.size() == maxNumber) {
                    long startTime = System.currentTimeMillis();
                    Log.e(TAG, "restorePrivateContactCalls--start:" + startTime);
                    results = getContentResolver().applyBatch(CallLog.AUTHORITY, oprList);
                    long endTime = System.currentTimeMillis() - startTime;
                    Log.e(TAG, "restorePrivateContactCalls--end:" + endTime);
                    oprList.subList(0, maxNumber).clear();
                }
            } while (cursor.moveToNext());
            if (oprList.size() > 0) {
                results = getContentResolver().applyBatch(CallLog.AUTHORITY, oprList);
            }
        } catch (RemoteException e) {
            mRestoreFailed = true;
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            mRestoreFailed = true;
            e.printStackTrace();
        } finally {
            oprList.clear();
            cursor.close();
        }

        return results;
    }

    /**
     * Deletes the private contact row whose _id equals the given id.
     */
    private void deletePrivateContact(long id) {
        ContentResolver resolver = getContentResolver();
        resolver.delete(SafeBoxContacts.Contacts.CONTENT_URI,
                "_id" + " = ?",
                new String[] {
                        Long.toString(id)
                });
    }

    /**
     * Boxes each value into a new list of the same order and length; an empty array gives an empty
     * list.
     */
    public static List<Long> convertArray(long[] array) {
        List<Long> result = new ArrayList<Long>(array.length);

        for (long id : array) {
            result.add(id);
        }

        return result;
    }

    /**
     * Receives the entry parsed from a stored vCard and, when parsing finishes, inserts a system
     * contact that combines the private item's name, phones and photo with the vCard's email, IM,
     * nickname, note, organization, postal and website data.
     */
    private class RestoreVCardEntryHandler implements VCardEntryHandler {
        private final ContentResolver mContentResolver;
        private VCardEntry mVcardEntry;
        private ContactItem mContactItem;

        public RestoreVCardEntryHandler(ContentResolver resolver, ContactItem contactItem) {
            mContentResolver = resolver;
            mContactItem = contactItem;
        }

        /**
         * Nothing to prepare; all work happens in onEnd.
         */
        public void onStart() {
        }

        /**
         * Does nothing when no entry was created. Otherwise it builds a single batch so that the
         * raw contact and all of its rows are inserted together.
         */
        public void onEnd() {
            if (mVcardEntry != null) {
                ArrayList<ContentProviderOperation> oprList = new ArrayList<ContentProviderOperation>();
                // Name, phones and photo come from the private item rather than the vCard; this
                // call also sets mPhoneNumberPosition, and the vCard rows are appended after it so
                // that index stays valid.
                addContactOperation(oprList, mContactItem);

                addEmailListOperation(oprList, mVcardEntry.getEmailList());
                addImListOperation(oprList, mVcardEntry.getImList());
                addNickNameListOperation(oprList, mVcardEntry.getNickNameList());
                addNoteListOperation(oprList, mVcardEntry.getNotes());
                addOrganizationListOperation(oprList, mVcardEntry.getOrganizationList());
                addPostalListOperation(oprList, mVcardEntry.getPostalList());
                addWebSiteListOperation(oprList, mVcardEntry.getWebsiteList());
                try {
                    if (oprList.size() > 0) {
                    	ContentProviderResult[] results = getContentResolver().applyBatch(
                                ContactsContract.AUTHORITY, oprList);
                        // The phone row index recorded by addContactOperation still matches the
                        // results array, because the vCard rows come later in the list.
                        mPhoneNumberUri = results[mPhoneNumberPosition].uri ;
                    }
                } catch (RemoteException e) {
                    // Reaches the outer service's flag, so a failed insert here also stops the
                    // private copy from being deleted.
                    mRestoreFailed = true;
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    mRestoreFailed = true;
                    e.printStackTrace();
                } finally {
                    oprList.clear();
                }
            }
        }

        public void onEntryCreated(VCardEntry vcardEntry) {
            // Keeps only the most recent entry; if the bytes held several vCards, only the last
            // one is inserted in onEnd.
            mVcardEntry = vcardEntry;
        }

        private void addWebSiteListOperation(ArrayList<ContentProviderOperation> oprList,
                List<WebsiteData> websiteList) {
            // The add*ListOperation helpers share one pattern: skip null or empty lists, skip null
            // or empty items, and let each item append its own insert.
            if (websiteList != null && websiteList.size() > 0) {
                for (WebsiteData website : websiteList) {
                    if (website != null && !website.isEmpty()) {
                        // Back-reference index 0 is the raw contact insert that
                        // addContactOperation always places first.
                        website.constructInsertOperation(oprList, 0);
                    }
                }
            }
        }

        private void addPostalListOperation(ArrayList<ContentProviderOperation> oprList,
                List<PostalData> postalList) {
            if (postalList != null && postalList.size() > 0) {
                for (PostalData postal : postalList) {
                    if (postal != null && !postal.isEmpty()) {
                        // Postal rows attach to the same raw contact at index 0.
                        postal.constructInsertOperation(oprList, 0);
                    }
                }
            }
        }

        private void addOrganizationListOperation(ArrayList<ContentProviderOperation> oprList,
                List<OrganizationData> organizationList) {
            if (organizationList != null && organizationList.size() > 0) {
                for (OrganizationData organization : organizationList) {
                    if (organization != null && !organization.isEmpty()) {
                        // Organization rows attach to the raw contact at index 0 as well.
                        organization.constructInsertOperation(oprList, 0);
                    }
                }
            }
        }

        private void addNoteListOperation(ArrayList<ContentProviderOperation> oprList,
                List<NoteData> notes) {
            if (notes != null && notes.size() > 0) {
                for (NoteData note : notes) {
                    if (note != null && !note.isEmpty()) {
                        // Note rows attach to the raw contact at index 0.
                        note.constructInsertOperation(oprList, 0);
                    }
                }
            }
        }

        private void addNickNameListOperation(ArrayList<ContentProviderOperation> oprList,
                List<NicknameData> nickNameList) {
            if (nickNameList != null && nickNameList.size() > 0) {
                for (NicknameData nickName : nickNameList) {
                    if (nickName != null && !nickName.isEmpty()) {
                        // Nickname rows attach to the raw contact at index 0.
                        nickName.constructInsertOperation(oprList, 0);
                    }
                }
            }
        }

        private void addImListOperation(ArrayList<ContentProviderOperation> oprList,
                List<ImData> imList) {
            if (imList != null && imList.size() > 0) {
                for (ImData im : imList) {
                    if (im != null && !im.isEmpty()) {
                        // IM rows attach to the raw contact at index 0.
                        im.constructInsertOperation(oprList, 0);
                    }
                }
            }
        }

        private void addEmailListOperation(ArrayList<ContentProviderOperation> oprList,
                List<EmailData> emailList) {
            if (emailList != null && emailList.size() > 0) {
                for (EmailData email : emailList) {
                    if (email != null && !email.isEmpty()) {
                        // Email rows attach to the raw contact at index 0.
                        email.constructInsertOperation(oprList, 0);
                    }
                }
            }
        }
    }

    /**
     * Tries to parse the stream once for each version in order and returns true on the first parse
     * that does not throw. Returns false after every version has failed, with each exception only
     * printed.
     */
    private boolean readOneVCard(InputStream is, int vcardType, VCardInterpreter interpreter,
            int[] possibleVCardVersions) {
        for (int i = 0; i < possibleVCardVersions.length; i++) {
            int vcardVersion = possibleVCardVersions[i];
            try {
                // The caller passes a ByteArrayInputStream, whose close has no effect and whose
                // reset returns to the start, so each retry reads the same bytes from the
                // beginning.
                if (i > 0) {
                    is.reset();
                }
                // Drops whatever the failed attempt had already built, so a retry does not add to
                // a partial entry.
                if (i > 0 && (interpreter instanceof VCardEntryConstructor)) {
                    ((VCardEntryConstructor) interpreter).clear();
                }
                VCardParser vCardParser;
                synchronized (this) {
                    // Any version other than the 2.1 constant uses the 3.0 parser; vcardType is
                    // passed through unchanged to both.
                    if (vcardVersion == VCardConfig.VCARD_TYPE_V21_GENERIC) {
                        vCardParser = new VCardParser_V21(vcardType);
                    } else {
                        vCardParser = new VCardParser_V30(vcardType);
                    }
                }
                vCardParser.parse(is, interpreter);
                // Returning inside the loop skips the remaining versions; the finally block still
                // closes the stream first.
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (VCardNestedException e) {
                e.printStackTrace();
            } catch (VCardNotSupportedException e) {
                e.printStackTrace();
            } catch (VCardVersionException e) {
                e.printStackTrace();
            } catch (VCardException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // The catch-all turns any other runtime failure into a move to the next version
                // rather than an exception for the caller.
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached only after every listed version failed to parse.
        return false;
    }

    /**
     * Restores the private contact that owns the given private data row, together with its SMS and
     * calls, then deletes the private copy. Returns the URI of the restored system phone row for
     * that row's number when one was inserted.
     */
    @Override
    protected Bundle DeletePrivateContact(Bundle params) {
        Bundle results = new Bundle();
        // Reset so a URI or position from an earlier request is never returned.
        mPhoneNumberPosition = 0;
        mPhoneNumberUri = null;
        long contactId;
        Cursor contactCursor = null;
        if (params.containsKey("data_uri")) {
            String dataUriPath = params.getString("data_uri");
            try {
                // Uses only the last path segment as the private row id; for a URI ending in "/42"
                // it queries _id = "42" in the private data table.
                contactCursor = getContentResolver().query(SafeBoxContacts.Data.CONTENT_URI, null,
                        "_id" + " = ? ",
                        new String[] { Uri.parse(dataUriPath).getLastPathSegment() }, null);

                if (contactCursor != null && contactCursor.moveToFirst()) {
                    // data1 of the private row becomes the tracked number that addContactOperation
                    // looks for while rebuilding the system contact.
                    mPhoneNumber = contactCursor.getString(contactCursor
                            .getColumnIndexOrThrow("data1"));
                    contactId = contactCursor.getLong(contactCursor
                            .getColumnIndexOrThrow("contact_id"));
                    // Restore, delete and SMS/calls are all requested, so the private contact is
                    // removed only if every restore step succeeded.
                    deleteOrRestorePrivateContacts(contactId, true, true, true);
                }
            } finally {
                if (contactCursor != null) {
                    contactCursor.close();
                }
            }
        }
    	// Position 0 is always the contact or raw contact insert, so only a value above 0 points
    	// at a phone row. Only then, and only if a URI was set, is the restored phone row's URI
    	// returned.
    	if (mPhoneNumberPosition > 0 && mPhoneNumberUri != null) {
			results.putString("data_uri", mPhoneNumberUri.toString());
    	} 
        return results;
    }

	/**
	 * Makes a system contact private, chosen either by a system data row URI or by a phone number.
	 * A number with no matching system contact becomes a new private contact holding only that
	 * number. Returns the new private phone row's URI as "data_uri" when one was inserted.
	 */
	@Override
    protected Bundle AddPrivateContact(Bundle params) {
        Bundle results = new Bundle();
        mPhoneNumberPosition = 0;
        mPhoneNumberUri = null;
        Cursor contactCursor = null ;
        long contactId;
        if (params.containsKey("data_uri")) {
            String dataUriPath = params.getString("data_uri");
            try {
                // The given URI is queried directly, and the first row's data1 and contact_id are
                // used; "data_uri" wins when "contact_number" is also present.
                contactCursor = getContentResolver().query(Uri.parse(dataUriPath), null,
                        null, null, null);               
                if (contactCursor != null && contactCursor.moveToFirst()) {
                    mPhoneNumber = contactCursor.getString(contactCursor
                            .getColumnIndexOrThrow("data1"));
                    contactId = contactCursor.getLong(contactCursor
                            .getColumnIndexOrThrow("contact_id"));
                    addPrivateContact(getBaseContext(), contactId);
                }
            } finally {
                if (contactCursor != null) {
                    contactCursor.close();
                }
            }
        } else if (params.containsKey("contact_number")) {
            String number = params.getString("contact_number");
            try {
                // Looks for system phone rows matching the number with PHONE_NUMBERS_EQUAL; only
                // the first matching row's contact is moved.
                contactCursor = getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        " PHONE_NUMBERS_EQUAL(data1, ?, 1) ",
                        new String[] {
                            number
                        }, null);
                if (contactCursor != null && contactCursor.moveToFirst()) {
                    mPhoneNumber = contactCursor.getString(contactCursor
                            .getColumnIndexOrThrow("data1"));
                    contactId = contactCursor.getLong(contactCursor
                            .getColumnIndexOrThrow("contact_id"));
                    addPrivateContact(getBaseContext(),  contactId);
                } else if (!TextUtils.isEmpty(number)) {
                    mPhoneNumber = number; 
					addPrivateContact(getBaseContext(), number);
				}
            } finally {
                if (contactCursor != null) {
                    contactCursor.close();
                }
            }
        }
        // Same reporting rule as DeletePrivateContact: a position of 0 means no phone insert
        // matched, so nothing is returned.
        if (mPhoneNumberPosition > 0 && mPhoneNumberUri != null) {
			results.putString("data_uri", mPhoneNumberUri.toString());
    	}
        return results;
    }

    /**
     * Creates a private contact with an empty display name and one mobile phone row, moves the
     * system calls and SMS matching that number into the private store, and shows a failure toast
     * if a batch throws.
     */
    private void addPrivateContact(Context context, String phoneNumber) {
        ArrayList<ContentProviderOperation> mContactsOpr = new ArrayList<ContentProviderOperation>();
        ArrayList<ContentProviderOperation> mMsmOperation = new ArrayList<ContentProviderOperation>();
        ArrayList<ContentProviderOperation> mCallsOperation = new ArrayList<ContentProviderOperation>();
        // 1.add contact item
        ContentProviderOperation.Builder builderContact = ContentProviderOperation
                .newInsert(SafeBoxContacts.Contacts.CONTENT_URI);
        {
            // The contact insert goes first, at index 0, which is the index addInsertOperation
            // passes for every data row below.
            ContentValues cvContacts = new ContentValues();
            cvContacts.put("display_name", "");
            cvContacts.put("sort_key", ContactsUtil.getSortKey(HanziToPinyin.getSortKey("")));
            builderContact.withValues(cvContacts);
            mContactsOpr.add(builderContact.build());
        }

        List<PhoneItem> phoneItems = new ArrayList<PhoneItem>();
        PhoneItem phoneItem = new PhoneItem(phoneNumber,Phone.TYPE_MOBILE, 
                 false, true);
        phoneItems.add(phoneItem);
        // 2.add phone item
        savePhone(mContactsOpr, phoneItems);
        // 3.do back operation
        doBackOperation(mContactsOpr, mMsmOperation, mCallsOperation, phoneItems);

        // The private batch is [contact, phone, copied calls..., copied SMS...], so
        // mPhoneNumberPosition is 1 and results[1] is the new private phone row.
        try {
            // 4.apply batch
            ContentProviderResult[] results = getContentResolver().applyBatch("com.melrolia.safebox.contacts.provider", mContactsOpr);
            mPhoneNumberUri = results[mPhoneNumberPosition].uri;
            // The system call and SMS deletes run only after the private copies were applied; if
            // the private batch throws, neither delete runs.
            getContentResolver().applyBatch(CallLog.AUTHORITY, mCallsOperation); 
            getContentResolver().applyBatch("sms", mMsmOperation);
        } catch (RemoteException e) {
            // Either exception only shows a toast; mPhoneNumberUri keeps its value from before the
            // batch, null after the caller's reset.
            Toast.makeText(context, R.string.save_fail, Toast.LENGTH_LONG).show();
        } catch (OperationApplicationException e) {
            Toast.makeText(context, R.string.save_fail, Toast.LENGTH_LONG).show();
        } finally {
            mContactsOpr.clear();
            mCallsOperation.clear();
            mMsmOperation.clear();
        }
    }

    /**
     * Moves an existing system contact into the private store. It reads the contact's name, photo
     * and phones, builds one private batch with those rows, an answer-call row, a vCard snapshot
     * and copies of the matching calls and SMS, then deletes the system calls, the SMS and finally
     * the system contact itself.
     */
    private void addPrivateContact(Context context, long contactId) {
        ArrayList<ContentProviderOperation> mContactsOpr = new ArrayList<ContentProviderOperation>();
        ArrayList<ContentProviderOperation> mMsmOperation = new ArrayList<ContentProviderOperation>();
        ArrayList<ContentProviderOperation> mCallsOperation = new ArrayList<ContentProviderOperation>();
        // 1.load contact item
        NameItem nameItem = null;
        PhotoItem photoItem = null;
        List<PhoneItem> phoneItems = new ArrayList<PhoneItem>();
        AnswerCallItem answerCallItem = null;
        Cursor cursor = null;
        try {
            // Reads all system data rows of the contact; rows of other mimetypes are ignored.
            cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                    Data.CONTACT_ID + " =?", new String[] {
                        String.valueOf(contactId)
                    }, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
                    // If several name rows exist, the last one read wins; the same holds for photo
                    // rows.
                    if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        String family = cursor.getString(cursor
                                .getColumnIndex(StructuredName.FAMILY_NAME));
                        String middle = cursor.getString(cursor
                                .getColumnIndex(StructuredName.MIDDLE_NAME));
                        String given = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
                        // Middle and given names are joined through ContactsUtil.appendText into
                        // the given-name slot, and the family name is kept separately.
                        nameItem = new NameItem(family, ContactsUtil.appendText(middle,given));
                    } else if (Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        byte[] photo = cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO));
                        photoItem = new PhotoItem(photo);
                    } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                        int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
                        PhoneItem phoneItem = new PhoneItem(number,
                                type, false, false);
                        phoneItems.add(phoneItem);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Each moved contact gets an answer-call item with the value true.
        answerCallItem = new AnswerCallItem(true);

        // A contact with no phone rows is left untouched, since the calls and SMS are matched by
        // number.
        if (phoneItems.size() > 0) {
            // 2.add contact item
            ContentProviderOperation.Builder builderContact = ContentProviderOperation
                    .newInsert(SafeBoxContacts.Contacts.CONTENT_URI);
            {
                ContentValues cvContacts = new ContentValues();
                cvContacts.put("display_name", "");
                cvContacts.put("sort_key", ContactsUtil.getSortKey(HanziToPinyin.getSortKey("")));
                builderContact.withValues(cvContacts);
                mContactsOpr.add(builderContact.build());
            }

            // 3.add name item
            saveName(mContactsOpr, nameItem);
            // 4.add photo item
            savePhoto(mContactsOpr, photoItem);
            // 5.add phone item
            savePhone(mContactsOpr, phoneItems);
            // 6.add AnswerCallItem item
            saveAnswerCall(mContactsOpr, answerCallItem);
            // 7.add system contact item
            saveSystemContact(mContactsOpr, context, contactId);
            // 8.do back operation
            doBackOperation(mContactsOpr, mMsmOperation, mCallsOperation, phoneItems);
        } else {
            // Nothing was built, so the system contact stays where it is.
            return;
        }

        // With a name, a photo and one matching phone, the batch is contact 0, name 1, photo 2,
        // phone 3, so results[3] gives the private phone row's URI.
        try {
            // 9.apply batch and delete general contact;
            ContentProviderResult[] results = getContentResolver().applyBatch("com.melrolia.safebox.contacts.provider", mContactsOpr);
            mPhoneNumberUri = results[mPhoneNumberPosition].uri;
            getContentResolver().applyBatch(CallLog.AUTHORITY, mCallsOperation); 
            getContentResolver().applyBatch("sms", mMsmOperation);
            // The system contact is deleted last, after all three batches succeeded; any exception
            // before this line keeps it.
            doDeleteContact(contactId);
        } catch (RemoteException e) {
            Toast.makeText(context, R.string.save_fail, Toast.LENGTH_LONG).show();
        } catch (OperationApplicationException e) {
            Toast.makeText(context, R.string.save_fail, Toast.LENGTH_LONG).show();
        } finally {
            mContactsOpr.clear();
            mCallsOperation.clear();
            mMsmOperation.clear();
        }
    }

    // save name item
    private void saveName(ArrayList<ContentProviderOperation> oprList, NameItem nameItem) {
        // Adds a private name row only when the family or given name is non-empty; data1 holds
        // both joined, while data2 and data3 keep them apart.
        if (nameItem == null) {
            return;
        }
        if (!TextUtils.isEmpty(nameItem.familyName) || !TextUtils.isEmpty(nameItem.givenName)) {
            ContentValues values = new ContentValues();
            values.put("mimetype", "vnd.melrolia.cursor.item/name");
            values.put("data1", ContactsUtil.appendText(nameItem.familyName, nameItem.givenName));
            values.put("data2", nameItem.familyName);
            values.put("data3", nameItem.givenName);
            addInsertOperation(oprList, "contact_id", values, 0);
        }
    }

    // save photo item
    private void savePhoto(ArrayList<ContentProviderOperation> oprList, PhotoItem photoItem ) {
        // Nothing is added when there is no photo item or its bytes are null.
        if (photoItem == null || photoItem.photo == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("mimetype", "vnd.melrolia.cursor.item/photo");
        values.put("data1", photoItem.photo);
        addInsertOperation(oprList, "contact_id", values, 0);
    }

    // save phone item
    private void savePhone(ArrayList<ContentProviderOperation> oprList, List<PhoneItem> phoneItemList) {
        // Adds one private phone row per non-empty number and stores the index of the last row
        // whose number equals mPhoneNumber; skipped numbers take no index, so positions count only
        // rows really added.
        for (PhoneItem phoneItem : phoneItemList) {
            if (TextUtils.isEmpty(phoneItem.number)) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("mimetype", "vnd.melrolia.cursor.item/phone");
            values.put("data1", phoneItem.number);
            values.put("data2", phoneItem.type);
             addInsertOperation(oprList, "contact_id",
             values, 0);
            // Must be read right after adding, because oprList.size()-1 is this row's index only
            // before anything else is appended.
            if (TextUtils.equals(mPhoneNumber, phoneItem.number)) {
                mPhoneNumberPosition = oprList.size()-1 ;
            }
        }
    }

    // save answer call item
    private void saveAnswerCall(ArrayList<ContentProviderOperation> oprList, AnswerCallItem answerCallItem) {
        // Stores the answer-call flag as data1 of a private row.
        if (answerCallItem == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("mimetype", "vnd.melrolia.cursor.item/answer_call");
        values.put("data1", answerCallItem.answerCall);
        addInsertOperation(oprList, "contact_id", values, 0);
    }

    // save system contact item
    private void saveSystemContact(ArrayList<ContentProviderOperation> oprList, Context context, long contactId) {
        // Composes a vCard 2.1 for the system contact with this id and stores its bytes as a
        // private row; restorePrivateContact later parses these bytes to rebuild the contact with
        // fields that have no private row.
        VCardComposer vCardComposer = new VCardComposer(context,
                VCardConfig.VCARD_TYPE_V21_GENERIC, true);
        if (vCardComposer.init(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts._ID
                + " = ?", new String[] {
                    Long.toString(contactId)
                }, null)) {
            vCardComposer.getCount();
            String vcardString = vCardComposer.createOneEntry();
            if (vcardString != null && vcardString.length() > 0) {
                // getBytes uses the platform default charset, and these bytes are what
                // readOneVCard parses back.
                byte[] b = vcardString.getBytes();
                ContentValues values = new ContentValues();
                values.put("mimetype", "vnd.melrolia.cursor.item/system_contact");
                values.put("data1", b);
                addInsertOperation(oprList, "contact_id", values, 0);
            }
        }
        // Called whether or not init succeeded, so the composer is released on both paths.
        vCardComposer.terminate();
    }

    /**
     * For the given phones, appends to contactsOpr one private insert for each matching system
     * call and each matching SMS. It adds one delete per call by _id to callsOperation and a
     * single delete to msmOperation that uses the same number clause for the SMS.
     */
    private void doBackOperation(ArrayList<ContentProviderOperation> contactsOpr,
    		ArrayList<ContentProviderOperation> msmOperation, ArrayList<ContentProviderOperation> callsOperation, 
    		List<PhoneItem> phones) {
    	
    	// A null or empty phone list adds no operations.
    	if (null == phones || phones.size() <= 0) {
        	return;
        }
    	
    	final int length = phones.size();

     	StringBuilder callWhereClause = new StringBuilder("(");
        List<String> callSelectionArgs = new ArrayList<String>();
        StringBuilder msmWhereClause = new StringBuilder("(");
        List<String> msmSelectionArgs = new ArrayList<String>();

        String[] strings;
        boolean firstTime = true;
        // Clauses are built as in deletePrivateContactSmsAndCalls. For phones [a, "", b] the empty
        // one is skipped, giving two OR terms with args [a, b].
        for (int i = 0; i < length; i++) {
            if (TextUtils.isEmpty(phones.get(i).number)) {
                continue;
            }
            if (firstTime) {
                firstTime = false;
            } else {
                callWhereClause.append(" or ");
                msmWhereClause.append(" or ");
            }

            callWhereClause.append(" PHONE_NUMBERS_EQUAL(number, ?, 1) ");
            callSelectionArgs.add(phones.get(i).number);

            msmWhereClause.append(" PHONE_NUMBERS_EQUAL(address, ?, 1) ");
            msmSelectionArgs.add(phones.get(i).number);
        }
        callWhereClause.append(')');
        msmWhereClause.append(')');

        strings = callSelectionArgs.toArray(new String[callSelectionArgs
                .size()]);
        String[] msmStrings = msmSelectionArgs.toArray(new String[msmSelectionArgs
                .size()]);

        // back sms and calls
        Cursor cursorCall = null ;
        Cursor cursorSms = null;
        try {
            // Queries the system call log with the number clause; each row found is copied and
            // then deleted by its own _id.
            cursorCall = getContentResolver().query(
            		CallLog.Calls.CONTENT_URI, null,
                    callWhereClause.toString(), strings, null);
            if (null != cursorCall && cursorCall.moveToFirst()) {
                do {
                    String id = cursorCall.getString(cursorCall.getColumnIndex("_id"));
                    String number = cursorCall.getString(cursorCall.getColumnIndex("number"));
                    String type = cursorCall.getString(cursorCall.getColumnIndex("type"));
                    String date = cursorCall.getString(cursorCall.getColumnIndex("date"));
                    String duration = cursorCall.getString(cursorCall.getColumnIndex("duration"));
                    ContentValues values = new ContentValues();
                    values.put("date", date);
                    values.put("duration", duration);
                    values.put("number", number);
                    values.put("type", type);
                    // The copies join the private contact batch, after the contact and data rows,
                    // so they are applied in that same applyBatch.
                    contactsOpr.add(ContactItem.addContentProviderOperation( SafeBoxContacts.CallLog.CONTENT_URI,  values));	

                    // Deleting each call by _id removes exactly the rows that were copied.
                    callsOperation.add(ContactItem.deleteContentProviderOperation(CallLog.Calls.CONTENT_URI,
                     "_id =?", new String[]{id}));
                } while (cursorCall.moveToNext());
            } 
            // SMS columns are read by position through the Constants.SmsQuery projection, unlike
            // the calls, which are looked up by name.
            cursorSms = getContentResolver().query(
            		Constants.SMS_URI, Constants.SmsQuery.PROJECT,
                    msmWhereClause.toString(), msmStrings, null);
            if (null != cursorSms && cursorSms.moveToFirst()) {
                do {
                	String id = cursorSms.getString(Constants.SmsQuery._ID);
                    String address = cursorSms.getString(Constants.SmsQuery.ADDRESS);
                    String body = cursorSms.getString(Constants.SmsQuery.BODY);
                    String date = cursorSms.getString(Constants.SmsQuery.DATE);
                    String locked = cursorSms.getString(Constants.SmsQuery.LOCKED);
                    String read = cursorSms.getString(Constants.SmsQuery.READ);
                    String service_center = cursorSms.getString(Constants.SmsQuery.SERVICE_CENTER);
                    String thread_id = cursorSms.getString(Constants.SmsQuery.THREAD_ID);
                    String msgtype = cursorSms.getString(Constants.SmsQuery.TYPE);
                    ContentValues values = new ContentValues();
                    values.put("address", address);
                    values.put("body", body);  
                    values.put("date", date);
                    values.put("read", read);
            		// A null or empty locked value is stored as "0" in the private copy, as in the
            		// restore path.
            		if (null == locked || "".equals(locked)) {
	                	locked = "0";
	                }
            		values.put("locked", locked);
                    values.put("service_center", service_center);
                    values.put("thread_id", thread_id);
                    values.put("type", msgtype);
                    contactsOpr.add(ContactItem.addContentProviderOperation( SafeBoxContacts.PSms.SMS_URI, values));

                } while(cursorSms.moveToNext());
                // Added once, only when at least one SMS matched, and it deletes by the same
                // clause that selected the copied rows.
                msmOperation.add(ContactItem.deleteContentProviderOperation(Constants.SMS_URI, msmWhereClause.toString(),
                        			msmStrings));
            }
            
        } finally {
        	if (null != cursorCall) {
        		cursorCall.close();
        	}
        	if (null != cursorSms) {
        		cursorSms.close();
        	}
        }
    }
    
    /**
     * Deletes the system contact through its lookup URI built from the id and lookup key; if the
     * contact is not found, nothing is deleted.
     */
    private void doDeleteContact(long contactId) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[] { ContactsContract.Contacts.LOOKUP_KEY },
                    ContactsContract.Contacts._ID + " =?",
                    new String[] { Long.toString(contactId) }, null);
            if (null != cursor && cursor.moveToFirst()) {
            	String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            	Uri uri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
                getContentResolver().delete(uri, null, null);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds an insert into the private data table through ContactItem, passing the column name and
     * index used to link the row to the contact; every caller in this class passes "contact_id"
     * and 0, the index where the private contact insert is placed.
     */
    public void addInsertOperation(List<ContentProviderOperation> oprList,
    		String raw, ContentValues values, int eventStart) {
    	
    	oprList.add(ContactItem.addContentProviderOperation( SafeBoxContacts.Data.CONTENT_URI, raw, values, eventStart));	
    }
}
