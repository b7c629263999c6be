/*
 * Holds one contact as a set of typed data rows and converts it between three forms: cursor rows,
 * an Android Bundle for saved instance state, and ContentValues or ContentProviderOperation
 * objects for writing. fromCursor sends each row, by its mimetype column, to the matching nested
 * Item subclass. Each subclass maps its own fields onto the generic data1 to data3 columns.
 * onSaveInstanceState writes each present item into its own nested bundle under a ContactItem key,
 * and fromSaveInstanceState reads those same keys back, so the two must change together.
 */
package com.melrolia.safebox.contacts.editor;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.melrolia.safebox.contacts.utils.ContactsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The contact holds at most one item of each kind except phones, which form a list; an absent kind
 * is null, while the phone list starts empty rather than null.
 */
public class ContactItem {
	private NameItem nameItem;
	private List<PhoneItem> phoneItems = new ArrayList<PhoneItem>();
	private PhotoItem photoItem;

	private FakeNameItem fakeNameItem;
	private FakeMessageItem fakeMessageItem;
	private AnswerCallItem answerCallItem;
	private AutoCallbackItem autoCallbackItem;

	private SystemContactItem systemContactItem;

	/**
	 * Keys under which onSaveInstanceState stores each item's nested bundle in the outer bundle;
	 * KEY_PHONE holds the list of per-phone keys, and KEY_PHONE_ITEM is the prefix those keys are
	 * built from.
	 */
	public static final String KEY_NAME = "key.name";
	public static final String KEY_PHONE = "key.phone";
	public static final String KEY_PHOTO = "key.photo";
	public static final String KEY_PHONE_ITEM = "key.phone.item";
	public static final String KEY_FAKE_NAME = "key.fake.name";
	public static final String KEY_FAKE_MESSAGE = "key.fake.message";
	public static final String KEY_ANSWER_CALL = "key.answer_call";
	public static final String KEY_AUTO_CALLBACK = "key.auto_callback";
	public static final String KEY_SYSTEM_CONTACT = "key.system_contact";

	/**
	 * Base for every data row: it carries only the row id, which is 0 until read from a cursor or
	 * bundle, and each subclass constructor and onSaveInstanceState calls super first so the id is
	 * handled here.
	 */
	public static class Item {
		public long _id;

		public static final String KEY_ID = "key_id";

		public Item() {

		}

		/**
		 * A null cursor leaves _id at 0; a non-null cursor must contain an _id column positioned
		 * on a row.
		 */
		public Item(Cursor c) {
			if (c != null) {
				_id = c.getLong(c.getColumnIndex("_id"));
			}
		}

		public Item(Bundle b) {
			if (b != null) {
				_id = b.getLong(KEY_ID);
			}
		}

		/**
		 * Returns no columns here; each subclass returns its own mimetype and data columns
		 * instead.
		 */
		public ContentValues getContentValues() {
			return new ContentValues();
		}

		public void onSaveInstanceState(Bundle savedState) {
			if (savedState != null) {
				savedState.putLong(KEY_ID, _id);
			}
		}
	}

	/**
	 * Builds an insert whose dataTypeColumn is filled, when the batch is applied, from the result
	 * of the operation at backRefIndex in the same batch; for example, with the parent row
	 * inserted at index 0, passing 0 links each child row to that new parent.
	 */
	public static ContentProviderOperation addContentProviderOperation(
			Uri uri, String dataTypeColumn, ContentValues values,
			int backRefIndex) {
		return ContentProviderOperation.newInsert(uri).withValues(values)
				.withValueBackReference(dataTypeColumn, backRefIndex).build();
	}

	/**
	 * Plain insert with no back reference, for rows whose linking values are already in values.
	 */
	public static ContentProviderOperation addContentProviderOperation(
			Uri uri, ContentValues values) {
		return ContentProviderOperation.newInsert(uri).withValues(values)
				.build();
	}

	/**
	 * Update applies values only to rows matching selection, with its ? placeholders bound in
	 * order from selectionArgs.
	 */
	public static ContentProviderOperation updateContentProviderOperation(
			Uri uri, String selection, String[] selectionArgs,
			ContentValues values) {
		return ContentProviderOperation.newUpdate(uri).withValues(values)
				.withSelection(selection, selectionArgs).build();
	}

	/**
	 * Delete removes the rows matching the selection; like the other helpers it only builds the
	 * operation, and nothing runs until the batch is applied.
	 */
	public static ContentProviderOperation deleteContentProviderOperation(
			Uri uri, String selection, String[] selectionArgs) {
		return ContentProviderOperation.newDelete(uri)
				.withSelection(selection, selectionArgs).build();
	}

	/**
	 * Builds a contact from every row of the cursor, each row being one data item of a single
	 * contact.
	 */
	public static ContactItem fromCursor(Cursor c) {
		ContactItem CI = new ContactItem();
		// Rewinds to before the first row so every row is read no matter where the cursor was
		// left; an empty cursor yields a contact with null items and an empty phone list.
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			// Single-valued kinds are overwritten, so if two rows share such a mimetype the later
			// row wins, while phone rows accumulate in cursor order; rows with any other mimetype
			// are skipped.
			String mimetype = c.getString(c.getColumnIndex("mimetype"));
			if ("vnd.melrolia.cursor.item/photo".equals(mimetype)) {
				CI.photoItem = new PhotoItem(c);
			} else if ("vnd.melrolia.cursor.item/name".equals(mimetype)) {
				CI.nameItem = new NameItem(c);
			} else if ("vnd.melrolia.cursor.item/phone".equals(mimetype)) {
				CI.phoneItems.add(new PhoneItem(c));
			} else if ("vnd.melrolia.cursor.item/fake_name".equals(mimetype)) {
				CI.fakeNameItem = new FakeNameItem(c);
			} else if ("vnd.melrolia.cursor.item/fake_message".equals(mimetype)) {
				CI.fakeMessageItem = new FakeMessageItem(c);
			} else if ("vnd.melrolia.cursor.item/answer_call".equals(mimetype)) {
				CI.answerCallItem = new AnswerCallItem(c);
			} else if ("vnd.melrolia.cursor.item/auto_back".equals(mimetype)) {
				CI.autoCallbackItem = new AutoCallbackItem(c);
			} else if ("vnd.melrolia.cursor.item/system_contact".equals(mimetype)) {
				CI.systemContactItem = new SystemContactItem(c);
			}
		}
		return CI;
	}

	/**
	 * Writes each non-null item into its own nested bundle so item keys cannot clash with the
	 * outer keys; FakeNameItem and ContactItem both use the string key.fake.name, but at different
	 * levels.
	 */
	public void onSaveInstanceState(Bundle savedState) {
		if (nameItem != null) {
			Bundle b = new Bundle();
			nameItem.onSaveInstanceState(b);
			savedState.putBundle(ContactItem.KEY_NAME, b);
		}

		// Phones are stored under numbered keys key.phone.item0, key.phone.item1 and so on, and
		// the key list is saved too so restore knows which keys to read and in what order.
		int i = 0;
		ArrayList<String> phoneKeyList = new ArrayList<String>();
		for (PhoneItem pi : phoneItems) {
			Bundle b = new Bundle();
			// A null entry still gets an empty bundle and a key, so indexes stay consecutive; on
			// restore that empty bundle is not null and becomes a PhoneItem with _id 0, a null
			// number, type 7 and both flags false.
			if (pi != null) {
				pi.onSaveInstanceState(b);
			}
			String key = KEY_PHONE_ITEM + i;
			savedState.putBundle(key, b);
			phoneKeyList.add(key);
			i++;
		}
		// The list is written even when there are no phones, as an empty list.
		savedState.putStringArrayList(KEY_PHONE, phoneKeyList);

		if (photoItem != null) {
			Bundle b = new Bundle();
			photoItem.onSaveInstanceState(b);
			savedState.putBundle(ContactItem.KEY_PHOTO, b);
		}

		if (fakeNameItem != null) {
			Bundle b = new Bundle();
			fakeNameItem.onSaveInstanceState(b);
			savedState.putBundle(ContactItem.KEY_FAKE_NAME, b);
		}

		if (fakeMessageItem != null) {
			Bundle b = new Bundle();
			fakeMessageItem.onSaveInstanceState(b);
			savedState.putBundle(ContactItem.KEY_FAKE_MESSAGE, b);
		}

		if (answerCallItem != null) {
			Bundle b = new Bundle();
			answerCallItem.onSaveInstanceState(b);
			savedState.putBundle(ContactItem.KEY_ANSWER_CALL, b);
		}

		if (autoCallbackItem != null) {
			Bundle b = new Bundle();
			autoCallbackItem.onSaveInstanceState(b);
			savedState.putBundle(ContactItem.KEY_AUTO_CALLBACK, b);
		}
		
		if (systemContactItem != null) {
			Bundle b = new Bundle();
			systemContactItem.onSaveInstanceState(b);
			savedState.putBundle(ContactItem.KEY_SYSTEM_CONTACT, b);
		}
	}

	/**
	 * Rebuilds a contact from a bundle written by onSaveInstanceState; any kind whose key is
	 * missing stays null.
	 */
	public static ContactItem fromSaveInstanceState(Bundle savedState) {
		ContactItem CI = new ContactItem();
		Bundle b = savedState.getBundle(ContactItem.KEY_NAME);
		if (b != null) {
			CI.setNameItem(new NameItem(b));
		}

		List<PhoneItem> phoneItems = new ArrayList<PhoneItem>();
		// The key list is iterated without a null check, so the bundle must come from
		// onSaveInstanceState, which always writes it; phones come back in saved key order, and
		// keys with no bundle are skipped.
		List<String> phoneKeyList = savedState
				.getStringArrayList(ContactItem.KEY_PHONE);
		for (String key : phoneKeyList) {
			b = savedState.getBundle(key);
			if (b != null) {
				phoneItems.add(new PhoneItem(b));
			}
		}
		// Replaces the constructor's empty list with the rebuilt one.
		CI.setPhoneItems(phoneItems);

		b = savedState.getBundle(ContactItem.KEY_PHOTO);
		if (b != null) {
			CI.setPhotoItem(new PhotoItem(b));
		}

		b = savedState.getBundle(ContactItem.KEY_FAKE_NAME);
		if (b != null) {
			CI.setFakeNameItem(new FakeNameItem(b));
		}

		b = savedState.getBundle(ContactItem.KEY_FAKE_MESSAGE);
		if (b != null) {
			CI.setFakeMessageItem(new FakeMessageItem(b));
		}

		b = savedState.getBundle(ContactItem.KEY_ANSWER_CALL);
		if (b != null) {
			CI.setAnswerCallItem(new AnswerCallItem(b));
		}

		b = savedState.getBundle(ContactItem.KEY_AUTO_CALLBACK);
		if (b != null) {
			CI.setAutoCallbackItem(new AutoCallbackItem(b));
		}

		b = savedState.getBundle(ContactItem.KEY_SYSTEM_CONTACT);
		if (b != null) {
			CI.setSystemContactItem(new SystemContactItem(b));
		}

		return CI;
	}

	/**
	 * Name row: data1 holds the display name, data2 the family name and data3 the given name.
	 */
	public static class NameItem extends Item {
		public String name;
		public String familyName;
		public String givenName;

		public static final String KEY_FAMILY_NAME = "key.family.name";
		public static final String KEY_GIVEN_NAME = "key.given.name";

		/**
		 * The display name is built by ContactsUtil.appendText from the family name followed by
		 * the given name; _id stays 0 for a new row.
		 */
		public NameItem(String familyName, String givenName) {
			super();
			this.name = ContactsUtil.appendText(familyName, givenName);
			this.familyName = familyName;
			this.givenName = givenName;
		}

		public NameItem(Cursor c) {
			super(c);
			name = c.getString(c.getColumnIndex("data1"));
			familyName = c.getString(c.getColumnIndex("data2"));
			givenName = c.getString(c.getColumnIndex("data3"));
		}

		/**
		 * This restores the display name, the two name parts and _id from the bundle.
		 */
		public NameItem(Bundle savedState) {
			super(savedState);
			// KEY_NAME here is ContactItem.KEY_NAME, since NameItem declares no key of that name;
			// reusing it does not clash because this bundle is nested under the outer one.
			name = savedState.getString(KEY_NAME);
			familyName = savedState.getString(KEY_FAMILY_NAME);
			givenName = savedState.getString(KEY_GIVEN_NAME);
		}

		/**
		 * The values carry the mimetype that fromCursor dispatches on plus the three name columns;
		 * _id is not included.
		 */
		public ContentValues getContentValues() {
			ContentValues values = new ContentValues();
			values.put("mimetype", "vnd.melrolia.cursor.item/name");
			values.put("data1", name);
			values.put("data2", familyName);
			values.put("data3", givenName);
			return values;
		}

		@Override
		public void onSaveInstanceState(Bundle savedState) {
			// Calling super first stores _id in the same bundle so the Bundle constructor can
			// restore it.
			super.onSaveInstanceState(savedState);
			savedState.putString(KEY_NAME, name);
			savedState.putString(KEY_FAMILY_NAME, familyName);
			savedState.putString(KEY_GIVEN_NAME, givenName);
		}
	}

	/**
	 * Phone row: data1 holds the number and data2 the type, while delete and add are editor flags
	 * kept only in saved state and never put into the content values.
	 */
	public static class PhoneItem extends Item {
		public String number;
		public int type;
		public boolean delete;
		public boolean add;

		public static final String KEY_PHONE_NUMBER = "key.phone.number";
		public static final String KEY_PHONE_TYPE = "key.phone.type";
		public static final String KEY_PHONE_DELETE = "key.phone.delete";
		public static final String KEY_PHONE_ADD = "key.phone.add";

		public PhoneItem(String number, int type, boolean deletion, boolean addition) {
			super();
			this.number = number;
			this.type = type;
			this.delete = deletion;
			this.add = addition;
		}

		/**
		 * Rows read from the cursor are existing ones, so delete is cleared and add keeps its
		 * default of false.
		 */
		public PhoneItem(Cursor c) {
			super(c);
			number = c.getString(c.getColumnIndex("data1"));
			type = c.getInt(c.getColumnIndex("data2"));

			delete = false;
		}

		public PhoneItem(Bundle savedState) {
			super(savedState);
			number = savedState.getString(KEY_PHONE_NUMBER);
			// A missing type key falls back to 7, and missing flags fall back to false.
			type = savedState.getInt(KEY_PHONE_TYPE, 7);
			delete = savedState.getBoolean(KEY_PHONE_DELETE, false);
			add = savedState.getBoolean(KEY_PHONE_ADD);
		}

		public ContentValues getContentValues() {
			ContentValues values = new ContentValues();
			values.put("mimetype", "vnd.melrolia.cursor.item/phone");
			values.put("data1", number);
			values.put("data2", type);
			return values;
		}

		@Override
		public void onSaveInstanceState(Bundle savedState) {
			super.onSaveInstanceState(savedState);
			savedState.putString(KEY_PHONE_NUMBER, number);
			savedState.putInt(KEY_PHONE_TYPE, type);
			savedState.putBoolean(KEY_PHONE_DELETE, delete);
			savedState.putBoolean(KEY_PHONE_ADD, add);
		}
	}

	/**
	 * Photo row keeping its image bytes in the data1 blob column and under its own KEY_PHOTO in
	 * saved state.
	 */
	public static class PhotoItem extends Item {
		public byte[] photo;

		public PhotoItem(byte[] photo) {
			super();
			this.photo = photo;
		}

		public PhotoItem(Cursor c) {
			super(c);
			photo = c.getBlob(c.getColumnIndex("data1"));
		}

		/**
		 * Shares the string key.photo with ContactItem.KEY_PHOTO without clashing, because it is
		 * used only inside the nested photo bundle.
		 */
		public static final String KEY_PHOTO = "key.photo";

		public PhotoItem(Bundle savedState) {
			super(savedState);
			photo = savedState.getByteArray(KEY_PHOTO);
		}

		public ContentValues getContentValues() {
			ContentValues values = new ContentValues();
			values.put("mimetype", "vnd.melrolia.cursor.item/photo");
			values.put("data1", photo);
			return values;
		}

		@Override
		public void onSaveInstanceState(Bundle savedState) {
			super.onSaveInstanceState(savedState);
			savedState.putByteArray(KEY_PHOTO, photo);
		}
	}

	/**
	 * Fake name row: one string in data1, saved under its own KEY_FAKE_NAME, which shadows the
	 * outer constant of the same value.
	 */
	public static class FakeNameItem extends Item {
		public String fakeName;

		public FakeNameItem(String fakeName) {
			super();
			this.fakeName = fakeName;
		}

		public static final String KEY_FAKE_NAME = "key.fake.name";

		public FakeNameItem(Cursor c) {
			super(c);
			fakeName = c.getString(c.getColumnIndex("data1"));
		}

		public FakeNameItem(Bundle savedState) {
			super(savedState);
			fakeName = savedState.getString(KEY_FAKE_NAME);
		}

		public ContentValues getContentValues() {
			ContentValues values = new ContentValues();
			values.put("mimetype", "vnd.melrolia.cursor.item/fake_name");
			values.put("data1", fakeName);
			return values;
		}

		@Override
		public void onSaveInstanceState(Bundle savedState) {
			super.onSaveInstanceState(savedState);
			savedState.putString(KEY_FAKE_NAME, fakeName);
		}
	}

	/**
	 * Fake message row: one string in data1, with a key that shadows the outer constant of the
	 * same name and value.
	 */
	public static class FakeMessageItem extends Item {
		public String fakeMessage;

		public FakeMessageItem(String fakeMessage) {
			super();
			this.fakeMessage = fakeMessage;
		}

		public static final String KEY_FAKE_MESSAGE = "key.fake.message";

		public FakeMessageItem(Cursor c) {
			super(c);
			fakeMessage = c.getString(c.getColumnIndex("data1"));
		}

		public FakeMessageItem(Bundle savedState) {
			super(savedState);
			fakeMessage = savedState.getString(KEY_FAKE_MESSAGE);
		}

		public ContentValues getContentValues() {
			ContentValues values = new ContentValues();
			values.put("mimetype", "vnd.melrolia.cursor.item/fake_message");
			values.put("data1", fakeMessage);
			return values;
		}

		@Override
		public void onSaveInstanceState(Bundle savedState) {
			super.onSaveInstanceState(savedState);
			savedState.putString(KEY_FAKE_MESSAGE, fakeMessage);
		}
	}

	/**
	 * Answer-call flag stored in data1; the cursor read treats 0 as false and any other integer as
	 * true, so 1 and 2 both give true.
	 */
	public static class AnswerCallItem extends Item {
		public boolean answerCall;

		public AnswerCallItem(boolean answerCall) {
			super();
			this.answerCall = answerCall;
		}

		/**
		 * This key, key.answer.call, differs from the outer ContactItem.KEY_ANSWER_CALL string,
		 * but it is read and written only within the nested bundle, so the two never meet.
		 */
		public static final String KEY_ANSWER_CALL = "key.answer.call";

		public AnswerCallItem(Cursor c) {
			super(c);
			answerCall = (c.getInt(c.getColumnIndex("data1")) == 0) ? false
					: true;
		}

		public AnswerCallItem(Bundle savedState) {
			super(savedState);
			// A bundle without the key restores true, unlike AutoCallbackItem, whose missing flag
			// restores false.
			answerCall = savedState.getBoolean(KEY_ANSWER_CALL, true);
		}

		public ContentValues getContentValues() {
			ContentValues values = new ContentValues();
			values.put("mimetype", "vnd.melrolia.cursor.item/answer_call");
			values.put("data1", answerCall);
			return values;
		}

		@Override
		public void onSaveInstanceState(Bundle savedState) {
			super.onSaveInstanceState(savedState);
			savedState.putBoolean(KEY_ANSWER_CALL, answerCall);
		}
	}

	/**
	 * Auto-callback row: data1 holds the flag, read with the same zero-or-nonzero rule as
	 * AnswerCallItem, and data2 holds the message text.
	 */
	public static class AutoCallbackItem extends Item {
		public boolean callback;
		public String message;

		public AutoCallbackItem(boolean callback, String message) {
			super();
			this.callback = callback;
			this.message = message;
		}

		/**
		 * Both keys are used only inside the nested auto-callback bundle.
		 */
		public static final String KEY_AUTO_CALLBACK = "key.auto.callback";
		public static final String KEY_AUTO_MESSAGE = "key.auto.message";

		public AutoCallbackItem(Cursor c) {
			super(c);
			callback = (c.getInt(c.getColumnIndex("data1")) == 0) ? false
					: true;
			message = c.getString(c.getColumnIndex("data2"));
		}

		public AutoCallbackItem(Bundle savedState) {
			super(savedState);
			callback = savedState.getBoolean(KEY_AUTO_CALLBACK, false);
			message = savedState.getString(KEY_AUTO_MESSAGE);
		}

		public ContentValues getContentValues() {
			ContentValues values = new ContentValues();
			values.put("mimetype", "vnd.melrolia.cursor.item/auto_back");
			values.put("data1", callback);
			values.put("data2", message);
			return values;
		}

		@Override
		public void onSaveInstanceState(Bundle savedState) {
			super.onSaveInstanceState(savedState);
			savedState.putBoolean(KEY_AUTO_CALLBACK, callback);
			savedState.putString(KEY_AUTO_MESSAGE, message);
		}
	}

	/**
	 * System contact row holding a byte blob in data1; nothing here reads the contents of the
	 * bytes.
	 */
	public static class SystemContactItem extends Item {
		public byte[] bytes;

		public SystemContactItem(byte[] bytes) {
			super();
			this.bytes = bytes;
		}

		public static final String KEY_SYSTEM_CONTACT_BYTES = "key.system.contact.bytes";

		public SystemContactItem(Cursor c) {
			super(c);
			bytes = c.getBlob(c.getColumnIndex("data1"));
		}

		public SystemContactItem(Bundle savedState) {
			super(savedState);
			bytes = savedState.getByteArray(KEY_SYSTEM_CONTACT_BYTES);
		}

		public ContentValues getContentValues() {
			ContentValues values = new ContentValues();
			values.put("mimetype", "vnd.melrolia.cursor.item/system_contact");
			values.put("data1", bytes);
			return values;
		}

		@Override
		public void onSaveInstanceState(Bundle savedState) {
			super.onSaveInstanceState(savedState);
			savedState.putByteArray(KEY_SYSTEM_CONTACT_BYTES, bytes);
		}
	}

	/**
	 * Getters return the stored references as they are; the photo, name and other items may be
	 * null when absent.
	 */
	public NameItem getNameItem() {
		return nameItem;
	}

	/**
	 * Returns the live list, so adding or removing through it changes this contact and what
	 * onSaveInstanceState saves.
	 */
	public List<PhoneItem> getPhoneItems() {
		return phoneItems;
	}

	public PhotoItem getPhotoItem() {
		return photoItem;
	}
	
	public SystemContactItem getSystemContactItem() {
		return systemContactItem;
	}	

	public FakeNameItem getFakeNameItem() {
		return fakeNameItem;
	}

	public FakeMessageItem getFakeMessageItem() {
		return fakeMessageItem;
	}

	public AnswerCallItem getAnswerCallItem() {
		return answerCallItem;
	}

	public AutoCallbackItem getAutoCallbackItem() {
		return autoCallbackItem;
	}

	public void setNameItem(NameItem nameItem) {
		this.nameItem = nameItem;
	}

	/**
	 * Keeps the given list itself; fromSaveInstanceState uses this to install the restored phones,
	 * and the list must not be null because onSaveInstanceState iterates it directly.
	 */
	public void setPhoneItems(List<PhoneItem> phoneItems) {
		this.phoneItems = phoneItems;
	}

	public void setPhotoItem(PhotoItem photoItem) {
		this.photoItem = photoItem;
	}
	
	public void setSystemContactItem(SystemContactItem systemContactItem) {
		this.systemContactItem = systemContactItem;
	}	

	public void setFakeNameItem(FakeNameItem fakeNameItem) {
		this.fakeNameItem = fakeNameItem;
	}

	public void setFakeMessageItem(FakeMessageItem fakeMessageItem) {
		this.fakeMessageItem = fakeMessageItem;
	}

	public void setAnswerCallItem(AnswerCallItem answerCallItem) {
		this.answerCallItem = answerCallItem;
	}

	public void setAutoCallbackItem(AutoCallbackItem autoCallbackItem) {
		this.autoCallbackItem = autoCallbackItem;
	}

}
