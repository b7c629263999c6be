/*
 * Moves contacts kept in the encrypted private database back into the system contacts, call log
 * and SMS store, and can then remove them from the private store. queryAndRestore gathers every
 * private contact id, then two modal dialogs ask whether to go on and whether to delete after
 * restoring. The chosen run happens on a worker thread behind a spinner. Each contact is restored
 * in order: the contact, then its calls, then its messages, and its private rows are deleted only
 * when none of those batches failed. A per-contact flag and a run-wide flag decide whether the
 * database file is removed and the private icon hidden at the end.
 */
package com.melrolia.safebox.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import com.android.vcard.VCardConfig;
import com.android.vcard.VCardEntry;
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
import com.melrolia.safebox.contacts.editor.ContactItem;
import com.melrolia.safebox.contacts.provider.SafeBoxContactsDatabaseHelper;
import com.melrolia.safebox.contacts.utils.ContactsUtil;
import com.melrolia.safebox.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * An instance holds one database handle for its whole life and suits a single run, because the id
 * list is only ever appended to.
 */
public class DeleteOrRestorePrivateContacts {
	private static final String PASSWORD = "123456"; // the key SafeBoxContactsProvider writes with
	/**
	 * Filled by queryAndRestore from the first column of the contacts table and read later by the
	 * worker thread; calling queryAndRestore twice adds the same ids again.
	 */
	private List<Long> mContactsIds;
	private SafeBoxContactsDatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb;
	private Context mContext;
	private HidePrivateIcon mHidePrivateIcon;
	private ProgressDialog mProgressDialog;
	private Uri mPhoneNumberUri;
	/**
	 * Index, within the batch built by addContactOperation, of the phone insert whose number
	 * equals mPhoneNumber; it starts at 0, the raw contact insert.
	 */
	private int mPhoneNumberPosition;
	private String mPhoneNumber;
	// Set when a batch into the system contacts, call log or SMS fails: for the contact being
	// restored, and for the whole run.
	private boolean mRestoreFailed;
	private boolean mAnyRestoreFailed;

	public DeleteOrRestorePrivateContacts(Context context) {
		this.mContext = context;
		mContactsIds = new ArrayList<Long>();
		mDatabaseHelper = new SafeBoxContactsDatabaseHelper(mContext);
		// One writable handle serves every query and delete until the flow ends and the helper is
		// closed.
		mDb = mDatabaseHelper.getWritableDatabase(PASSWORD);
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(mContext.getResources().getString(
				R.string.waiting));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
	}

	/**
	 * Nothing is restored here; the work starts only after the user answers both dialogs that
	 * showKitKat opens.
	 */
	public void queryAndRestore() {
		Cursor cursor = mDb.query("contacts",
				null, null, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				mContactsIds.add(cursor.getLong(0));
			}
			// The dialog is shown even when the table is empty, in which case the later loop over
			// ids does nothing.
			showKitKat();
		}
		cursor.close();
	}

	public void setCallBack(HidePrivateIcon hidePrivateIcon) {
		mHidePrivateIcon = hidePrivateIcon;
	}

	/**
	 * Runs on the worker thread after a deleting run succeeds; setCallBack must be called before
	 * that, since the callback is used without a null check.
	 */
	public void hidePrivateIcon() {
		mHidePrivateIcon.hidePrivate();
	}

	/**
	 * First, non-cancelable prompt; choosing the negative button only closes the helper and ends
	 * the flow without restoring anything.
	 */
	private void showKitKat() {
		new AlertDialog.Builder(mContext)
				.setTitle(android.R.string.dialog_alert_title)
				.setMessage(R.string.delete_kitkat_frends)
				.setPositiveButton(R.string.delete_kitkat_frends_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								deleteOrRestoreDialog();
							}
						})
				.setNegativeButton(R.string.delete_kitkat_frends_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								mDatabaseHelper.close();
							}
						})
				.setCancelable(false).create().show();
	}

	/**
	 * Positive restores and then deletes the private copies; negative restores only, so the
	 * private data stays as it was.
	 */
	private void deleteOrRestoreDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.restorePrivateContacts)
				.setMessage(R.string.is_delete_secrectfriends)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showDialogAndRestore(true);
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showDialogAndRestore(false);
							}
						}).setCancelable(false).create().show();
	}

	/**
	 * The spinner is shown on the calling thread before the worker starts, and it is dismissed
	 * only after every contact has been processed.
	 */
	private void showDialogAndRestore(final boolean isdelete) {
		mProgressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				deleteAndRestorePrivateContacts(isdelete);
				mProgressDialog.dismiss();
				// After a failed restore the database is kept, so nothing that failed is lost.
				if (!isdelete || mAnyRestoreFailed) {
					mDatabaseHelper.close();
				}
				// Only a deleting run with no failed contact removes the database file and hides
				// the icon; the helper is closed first so the file is no longer open when it is
				// deleted.
				if (isdelete && !mAnyRestoreFailed) {
					mDatabaseHelper.close();
					String dbPath = Utils.DB_DIR + "/"
							+ "SafeBoxContacts.db";
					File file = new File(dbPath);
					if (file.exists()) {
						file.delete();
					}
					hidePrivateIcon();
				}
			}
		}).start();
	}

	/**
	 * Contacts are handled one by one in the order their ids were read; one contact's failure does
	 * not stop the others.
	 */
	private void deleteAndRestorePrivateContacts(boolean isDelete) {
		for (Long contactId : mContactsIds) {
			deleteAndRestorePrivateContacts(contactId, isDelete);
		}
	}

	private void deleteAndRestorePrivateContacts(long contactId,
			boolean isDelete) {
		// Cleared for each contact so an earlier contact's failure does not block deleting this
		// one.
		mRestoreFailed = false;
		restorePrivateContact(contactId);
		restorePrivateContactCalls(contactId);
		restorePrivateContactSms(contactId);
		mAnyRestoreFailed |= mRestoreFailed;
		// Example: in a deleting run where contact 7's call batch throws, contact 7 keeps its
		// private rows and the run-wide flag keeps the database file, while other contacts are
		// still deleted.
		if (isDelete && !mRestoreFailed) {
			deletePrivateContactSmsAndCalls(contactId);
			deletePrivateContact(contactId);
		}
	}

	/**
	 * If a system vCard blob is stored with the contact, the contact is rebuilt from it, which
	 * adds email, IM, nickname, note, organization, postal and website rows. Otherwise, or if the
	 * blob cannot be parsed, only the name, phones and photo are inserted.
	 */
	private void restorePrivateContact(long contactId) {
		String selection = ContactsContract.Data.CONTACT_ID + " = ?";
		String[] selectionArgs = new String[] { String.valueOf(contactId) };
		Cursor c = mDb.query("view_data",
				ContactsUtil.DATA_PROJECTION, selection, selectionArgs, null,
				null, null);
		ContactItem contactItem = null;
		if (c != null) {
			try {
				// contactItem stays null when the query gives no cursor, and then nothing is
				// inserted for this contact.
				contactItem = ContactItem.fromCursor(c);
			} finally {
				c.close();
			}
		}
		if (contactItem != null) {
			boolean parsed = false;
			if (contactItem.getSystemContactItem() != null
					&& contactItem.getSystemContactItem().bytes != null) {
				VCardEntryConstructor constructor = new VCardEntryConstructor(
						VCardConfig.VCARD_TYPE_V21_GENERIC, null);
				RestoreVCardEntryHandler committer = new RestoreVCardEntryHandler(
						contactItem);
				constructor.addEntryHandler(committer);
				int[] possibleVCardVersions = { VCardConfig.VCARD_TYPE_V21_GENERIC,
						VCardConfig.VCARD_TYPE_V30_GENERIC };
				InputStream input = new ByteArrayInputStream(
						contactItem.getSystemContactItem().bytes);
				// The handler's batch runs inside this parse, so a failed batch there still counts
				// as parsed and only sets mRestoreFailed; the plain insert below is used only when
				// no parser finishes.
				parsed = readOneVCard(input, VCardConfig.VCARD_TYPE_V21_GENERIC,
						constructor, possibleVCardVersions);
			}
			if (!parsed) {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				addContactOperation(ops, contactItem);
				try {
					if (ops.size() > 0) {
						final ContentProviderResult[] results = mContext
								.getContentResolver().applyBatch(
										ContactsContract.AUTHORITY, ops);
						// Keeps the URI of the insert at mPhoneNumberPosition, so the index must
						// point inside this batch's results.
						mPhoneNumberUri = results[mPhoneNumberPosition].uri;
					}
				} catch (RemoteException e) {
					mRestoreFailed = true;
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					mRestoreFailed = true;
					e.printStackTrace();
				} finally {
					ops.clear();
				}
			}
		}
	}

	/**
	 * Copies the contact's private call rows into the system call log in batches of at most 30
	 * inserts.
	 */
	private void restorePrivateContactCalls(long contactId) {
		String selection = "contact_id = ?";
		String[] selectionArgs = new String[] { String.valueOf(contactId) };
		Cursor c = mDb.query("view_calllog",
				ContactsUtil.CALLS_PROJECTION, selection, selectionArgs, null,
				null, null);
		if (c != null && c.moveToFirst()) {
			final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			try {
				do {
					final String number = c.getString(c
							.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
					final int callType = c.getInt(c
							.getColumnIndexOrThrow(CallLog.Calls.TYPE));
					final long callDateMills = c.getLong(c
							.getColumnIndexOrThrow(CallLog.Calls.DATE));
					final long callDurationMills = c.getLong(c
							.getColumnIndexOrThrow(CallLog.Calls.DURATION));
					operationList
							.add(ContentProviderOperation
									.newInsert(CallLog.Calls.CONTENT_URI)
									.withValue(CallLog.Calls.NUMBER, number)
									.withValue(CallLog.Calls.DATE,
											callDateMills)
									.withValue(CallLog.Calls.DURATION,
											callDurationMills)
									.withValue(CallLog.Calls.TYPE, callType)
									.build());

					// Example: 65 rows are sent as 30, then 30, then the last 5 by the check after
					// the loop; clearing the sublist empties the list for the next batch.
					if (operationList.size() == 30) {
						mContext.getContentResolver().applyBatch(
								"call_log",
								operationList);
						operationList.subList(0, 30).clear();
					}
				} while (c.moveToNext());
				if (operationList.size() > 0) {
					// The authority string is the call log provider's own, so these inserts go to
					// the system call log.
					mContext.getContentResolver().applyBatch(
							"call_log",
							operationList);
				}
			} catch (RemoteException e) {
				// Any exception ends the loop for this contact; batches already applied stay in
				// the system log, and the contact is marked failed so its private rows are kept.
				mRestoreFailed = true;
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				mRestoreFailed = true;
				e.printStackTrace();
			} finally {
				operationList.clear();
				c.close();
			}
		}
	}

	/**
	 * Copies the contact's private messages into the system SMS store, using the same batches of
	 * 30 and the same failure handling as the call restore.
	 */
	private void restorePrivateContactSms(long contactId) {
		String selection = "contact_id = ?";
		String[] selectionArgs = new String[] { String.valueOf(contactId) };
		Cursor c = mDb.query("view_sms", null,
				selection, selectionArgs, null, null, null);
		if (c != null && c.moveToFirst()) {
			final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			try {
				do {
					String address = c.getString(c.getColumnIndex("address"));
					String body = c.getString(c.getColumnIndex("body"));
					body = String.valueOf('\u001d') + body;

					String date = c.getString(c.getColumnIndex("date"));
					String type = c.getString(c.getColumnIndex("type"));
					String serviceCenter = c.getString(c
							.getColumnIndex("service_center"));
					String locked = c.getString(c.getColumnIndex("locked"));
					String read = c.getString(c.getColumnIndex("read"));
					// A missing or empty locked value is sent as "0" so the column always gets a
					// value.
					if (locked == null || "".equals(locked)) {
						locked = "0";
					}

					operationList.add(ContentProviderOperation
							.newInsert(Constants.SMS_URI)
							.withValue("address", address)
							.withValue("body", body).withValue("date", date)
							.withValue("type", type)
							.withValue("service_center", serviceCenter)
							.withValue("locked", locked)
							.withValue("read", read).build());

					if (operationList.size() == 30) {
						mContext.getContentResolver().applyBatch(
								"sms", operationList);
						operationList.subList(0, 30).clear();
					}
				} while (c.moveToNext());
				if (operationList.size() > 0) {
					mContext.getContentResolver().applyBatch(
							"sms", operationList);
				}
			} catch (RemoteException e) {
				mRestoreFailed = true;
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				mRestoreFailed = true;
				e.printStackTrace();
			} finally {
				operationList.clear();
				c.close();
			}
		}
	}

	/**
	 * Removes the contact's private messages and calls, matched by phone number rather than
	 * contact id, from the private sms and calllog tables; the system stores are not touched.
	 */
	private void deletePrivateContactSmsAndCalls(long contactId) {
		Cursor cursor = null;
		try {
			// mark: delete calls and smses

			String where = "mimetype = ? AND contact_id = ? ";
			// Only rows with this mimetype are read, so the numbers come from the contact's
			// private phone entries.
			String[] whereParams = new String[] {
					"vnd.melrolia.cursor.item/phone", Long.toString(contactId) };

			cursor = mDb.query("view_data", null,
					where, whereParams, null, null, null);
			// With no phone rows nothing is deleted here, but deletePrivateContact still removes
			// the contact afterwards.
			if (cursor == null || !cursor.moveToFirst()) {
				return;
			}
			StringBuilder callSelection = new StringBuilder("(");
			List<String> callSelectionArgsList = new ArrayList<String>();

			StringBuilder smsSelection = new StringBuilder("(");
			List<String> smsSelectionArgsList = new ArrayList<String>();

			// Example: phones "A", "" and "B" give "( PHONE_NUMBERS_EQUAL(number, ?, 1)  or
			// PHONE_NUMBERS_EQUAL(number, ?, 1) )" with arguments A and B; the empty phone is
			// skipped and adds no separator.
			boolean first = true;
			do {
				String phone = cursor.getString(cursor
						.getColumnIndex("data1"));
				if (!TextUtils.isEmpty(phone)) {
					if (first) {
						first = false;
					} else {
						callSelection.append(" or ");
						smsSelection.append(" or ");
					}

					callSelection.append(" PHONE_NUMBERS_EQUAL(number, ?, 1) ");
					callSelectionArgsList.add(phone);

					smsSelection.append(" PHONE_NUMBERS_EQUAL(address, ?, 1) ");
					smsSelectionArgsList.add(phone);
				}
			} while (cursor.moveToNext());
			callSelection.append(')');
			smsSelection.append(')');
			String[] callSelectionArrs = callSelectionArgsList
					.toArray(new String[callSelectionArgsList.size()]);
			String[] smsSelectionArrs = smsSelectionArgsList
					.toArray(new String[smsSelectionArgsList.size()]);
			// Messages are deleted before calls, and both only after every phone row has been read
			// into the selections.
			mDb.delete("sms", smsSelection.toString(),
					smsSelectionArrs);
			mDb.delete("calllog",
					callSelection.toString(), callSelectionArrs);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Removes only the row in the private contacts table; it runs after the messages and calls
	 * were deleted by number.
	 */
	private void deletePrivateContact(long contactId) {
		String selection = "_id = ?";
		String[] selectionArgs = new String[] { Long.toString(contactId) };
		mDb.delete("contacts", selection,
				selectionArgs);
	}

	/**
	 * Builds one batch that inserts a raw contact and its data rows; the raw contact insert is
	 * always at index 0, and each later row points back to it.
	 */
	private void addContactOperation(
			ArrayList<ContentProviderOperation> operationList,
			ContactItem contactItem) {
		// With a null account type and name, the new raw contact is not tied to any sync account.
		operationList.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());

		if (contactItem.getNameItem() != null) {
			// The back-reference fills RAW_CONTACT_ID with the id produced by the insert at index
			// 0 when the batch is applied.
			operationList.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(StructuredName.MIMETYPE,
							StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.GIVEN_NAME,
							contactItem.getNameItem().givenName)
					.withValue(StructuredName.FAMILY_NAME,
							contactItem.getNameItem().familyName).build());
		}
		// One phone row is added per stored phone item, in the order the item gives them.
		for (ContactItem.PhoneItem phoneItem : contactItem.getPhoneItems()) {
			operationList
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.Data.RAW_CONTACT_ID, 0)
							.withValue(ContactsContract.Data.MIMETYPE,
									Phone.CONTENT_ITEM_TYPE)
							.withValue(Phone.NUMBER, phoneItem.number)
							.withValue(ContactsContract.Data.MIMETYPE,
									Phone.CONTENT_ITEM_TYPE)
							.withValue(Phone.TYPE, phoneItem.type).build());
			// Records where the matching number's insert sits, so its result URI can be looked up
			// after applyBatch.
			if (TextUtils.equals(mPhoneNumber, phoneItem.number)) {
				mPhoneNumberPosition = operationList.size() - 1;
			}
		}

		// A photo row is added only when the contact has a stored photo.
		if (contactItem.getPhotoItem() != null) {
			operationList.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,
							Photo.CONTENT_ITEM_TYPE)
					.withValue(Photo.PHOTO, contactItem.getPhotoItem().photo)
					.build());
		}
	}

	/**
	 * Receives the parsed vCard entry and, at the end of parsing, inserts the private contact's
	 * name, phones and photo together with the vCard's extra data in one batch.
	 */
	private class RestoreVCardEntryHandler implements VCardEntryHandler {
		private VCardEntry mVcardEntry;
		private ContactItem mContactItem;

		public RestoreVCardEntryHandler(ContactItem contactItem) {
			mContactItem = contactItem;
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onEnd() {
			// If no entry was produced, nothing is inserted for this contact by this handler.
			if (mVcardEntry != null) {
				ArrayList<android.content.ContentProviderOperation> operationList = new ArrayList<android.content.ContentProviderOperation>();

				// Added first so the raw contact insert lands at index 0, which each vCard data
				// row refers to through its 0 argument.
				addContactOperation(operationList, mContactItem);
				addEmailListOperation(operationList, mVcardEntry.getEmailList());
				addImListOperation(operationList, mVcardEntry.getImList());
				addNickNameListOperation(operationList,
						mVcardEntry.getNickNameList());
				addNoteListOperation(operationList, mVcardEntry.getNotes());
				addOrganizationListOperation(operationList,
						mVcardEntry.getOrganizationList());
				addPostalListOperation(operationList,
						mVcardEntry.getPostalList());
				addWebSiteListOperation(operationList,
						mVcardEntry.getWebsiteList());

				try {
					if (operationList.size() > 0) {
						final ContentProviderResult[] results = mContext
								.getContentResolver().applyBatch(
										ContactsContract.AUTHORITY,
										operationList);
						// Uses the same position bookkeeping as the plain insert path, since
						// addContactOperation set mPhoneNumberPosition while building this batch.
						mPhoneNumberUri = results[mPhoneNumberPosition].uri;
					}
				} catch (RemoteException e) {
					mRestoreFailed = true;
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					mRestoreFailed = true;
					e.printStackTrace();
				} finally {
					operationList.clear();
				}
			}
		}

		/**
		 * Like the other list helpers below, this skips a null list and null or empty items, then
		 * lets each item append its own insert that points back to the raw contact at index 0.
		 */
		private void addWebSiteListOperation(
				ArrayList<android.content.ContentProviderOperation> operationList,
				List<VCardEntry.WebsiteData> websiteList) {
			if (websiteList != null && websiteList.size() > 0) {
				for (VCardEntry.WebsiteData website : websiteList) {
					if (website != null && !website.isEmpty()) {
						website.constructInsertOperation(operationList, 0);
					}
				}
			}
		}

		private void addPostalListOperation(
				ArrayList<android.content.ContentProviderOperation> operationList,
				List<VCardEntry.PostalData> postalList) {
			if (postalList != null && postalList.size() > 0) {
				for (VCardEntry.PostalData postal : postalList) {
					if (postal != null && !postal.isEmpty()) {
						postal.constructInsertOperation(operationList, 0);
					}
				}
			}
		}

		private void addOrganizationListOperation(
				ArrayList<android.content.ContentProviderOperation> operationList,
				List<VCardEntry.OrganizationData> organizationList) {
			if (organizationList != null && organizationList.size() > 0) {
				for (VCardEntry.OrganizationData organization : organizationList) {
					if (organization != null && !organization.isEmpty()) {
						organization.constructInsertOperation(operationList, 0);
					}
				}
			}
		}

		private void addNoteListOperation(
				ArrayList<android.content.ContentProviderOperation> operationList,
				List<VCardEntry.NoteData> notes) {
			if (notes != null && notes.size() > 0) {
				for (VCardEntry.NoteData note : notes) {
					if (note != null && !note.isEmpty()) {
						note.constructInsertOperation(operationList, 0);
					}
				}
			}
		}

		private void addNickNameListOperation(
				ArrayList<android.content.ContentProviderOperation> operationList,
				List<VCardEntry.NicknameData> nickNameList) {
			if (nickNameList != null && nickNameList.size() > 0) {
				for (VCardEntry.NicknameData nickName : nickNameList) {
					if (nickName != null && !nickName.isEmpty()) {
						nickName.constructInsertOperation(operationList, 0);
					}
				}
			}
		}

		private void addImListOperation(
				ArrayList<android.content.ContentProviderOperation> operationList,
				List<VCardEntry.ImData> imList) {
			if (imList != null && imList.size() > 0) {
				for (VCardEntry.ImData im : imList) {
					if (im != null && !im.isEmpty()) {
						im.constructInsertOperation(operationList, 0);
					}
				}
			}
		}

		private void addEmailListOperation(
				ArrayList<android.content.ContentProviderOperation> operationList,
				List<VCardEntry.EmailData> emailList) {
			if (emailList != null && emailList.size() > 0) {
				for (VCardEntry.EmailData email : emailList) {
					if (email != null && !email.isEmpty()) {
						email.constructInsertOperation(operationList, 0);
					}
				}
			}
		}

		@Override
		public void onEntryCreated(VCardEntry vcardEntry) {
			// Each new entry replaces the last, so when a blob holds several entries only the last
			// one is inserted in onEnd.
			mVcardEntry = vcardEntry;
		}
	}

	/**
	 * Tries each version in turn and stops at the first parser that finishes without throwing; it
	 * returns false only when every version fails, and the caller then uses the plain insert path.
	 */
	private boolean readOneVCard(InputStream is, int vcardType,
			VCardInterpreter interpreter, int[] possibleVCardVersions) {
		boolean successful = false;
		final int length = possibleVCardVersions.length;
		for (int i = 0; i < length; i++) {
			final int vcardVersion = possibleVCardVersions[i];
			try {
				// Clears what the failed attempt built so entries are not carried into the next
				// parse.
				if (i > 0 && interpreter instanceof VCardEntryConstructor) {
					// Let the object clean up internal temporary objects.
					((VCardEntryConstructor) interpreter).clear();
				}
				if (i > 0) {
					// Rewinds the stream so the next parser reads the blob from the start.
					is.reset();
				}
				final VCardParser parser;
				synchronized (this) {
					// Any value other than the 2.1 constant selects the 3.0 parser, and both are
					// given the same vcardType.
					parser = vcardVersion == VCardConfig.VCARD_TYPE_V21_GENERIC ? new VCardParser_V21(
							vcardType) : new VCardParser_V30(vcardType);
				}
				parser.parse(is, interpreter);
				successful = true;
				break;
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
				// The broad catch sends any failure to the next version instead of out of this
				// method.
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						// Closing a ByteArrayInputStream has no effect, so the reset on the next
						// attempt still works after this close.
						is.close();
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return successful;
	}

}
