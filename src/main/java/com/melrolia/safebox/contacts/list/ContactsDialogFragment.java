/*
 * Builds four kinds of dialog for the private contacts list, chosen by the dialog id that one of
 * the two static show methods stores in the fragment arguments. onCreateDialog reads that id back
 * and builds one of three things: a number picker for calling or texting, a per-contact options
 * menu, or an import-source menu. The options menu looks up the contact's phone numbers when an
 * item is tapped. With a single number it acts directly, and with several it reopens this fragment
 * as a number picker. Restore and delete go through ContactsUtil confirmations with a
 * RequestHandler that is created in onAttach and finished in onDestroy.
 */
package com.melrolia.safebox.contacts.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.contacts.SafeBoxMainActivity;
import com.melrolia.safebox.contacts.async.RequestHandler;
import com.melrolia.safebox.contacts.calllog.CallLogPinkActivity;
import com.melrolia.safebox.contacts.message.MessageDetailActivity;
import com.melrolia.safebox.contacts.message.SMessageActivity;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.contacts.utils.ContactsUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactsDialogFragment extends DialogFragment {
	public static final String TAG = "ContactsDialogFragment";

	/**
	 * Argument key for which dialog to build; onCreateDialog reads it with -1 as the default, and
	 * -1 matches no case.
	 */
	public static final String KEY_ID = "key_id";

	/**
	 * Argument key for the string array shown by the call and SMS number pickers.
	 */
	public static final String KEY_NUMBERS = "key_numbers";

	/**
	 * Argument key for the contact id read by the options dialog.
	 */
	public static final String KEY_CONTACT_ID = "key_contact_id";

	/**
	 * Dialog ids passed to show and switched on in onCreateDialog; any other value yields the
	 * default DialogFragment dialog.
	 */
	public static final int DIALOG_OPTION_CONTACT = 102;

	public static final int DIALOG_CALL_SELECT_NUMBER = 103;

	public static final int DIALOG_SMS_SELECT_NUMBER = 104;

	public static final int DIALOG_IMPORT_CONTACT = 105;

	/**
	 * Host activity, cast in onAttach; the cast throws ClassCastException if the host is not a
	 * BaseActivity.
	 */
	private BaseActivity mActivity;

	/**
	 * Handed to the restore and delete confirmations; it is built in onAttach and finished in
	 * onDestroy.
	 */
	private RequestHandler mRequestHandler;

	/**
	 * 显示对话框
	 */
	// 长按联系人，显示 操作 对话框
	public static void show(FragmentManager fm, long id, int dialogId) {
		// Used for the options dialog and the import dialog; callers pass -1 as the id for the
		// import dialog, which never reads it.
		ContactsDialogFragment df = new ContactsDialogFragment();
		Bundle b = new Bundle();
		b.putInt(KEY_ID, dialogId);
		b.putLong(KEY_CONTACT_ID, id);
		df.setArguments(b);
		df.show(fm, TAG);
	}

	// 发短信／打电话 有多个号码时，显示选择号码列码
	public static void show(FragmentManager fm, String[] numbers, int dialogId) {
		// Used when a contact has more than one number; every instance is added under the same
		// TAG.
		ContactsDialogFragment df = new ContactsDialogFragment();
		Bundle b = new Bundle();
		b.putInt(KEY_ID, dialogId);
		b.putStringArray(KEY_NUMBERS, numbers);
		df.setArguments(b);
		df.show(fm, TAG);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = (BaseActivity) activity;
		// The list fragment builds its own handler with this same action string.
		mRequestHandler = new RequestHandler(activity, "com.melrolia.safebox.contacts.deleteOrRestore");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int id = getArguments().getInt(KEY_ID, -1);
		switch (id) {
		case DIALOG_CALL_SELECT_NUMBER:
			final String numbers[] = getArguments().getStringArray(KEY_NUMBERS);
			// With a null or empty array the switch breaks and the default dialog is returned
			// instead of a picker.
			if (numbers == null || numbers.length <= 0) {
				break;
			}
			return new AlertDialog.Builder(getActivity()).setTitle(R.string.select_number_title).setItems(numbers, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the index of the tapped row, so it indexes the same array given to
					// setItems.
					startCallActivity(numbers[which]);
				}
			}).create();
		case DIALOG_SMS_SELECT_NUMBER:
			final String msgNumbers[] = getArguments().getStringArray(KEY_NUMBERS);
			if (msgNumbers == null || msgNumbers.length <= 0) {
				break;
			}
			return new AlertDialog.Builder(getActivity()).setTitle(R.string.select_number_title).setItems(msgNumbers, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startSmsActivity(msgNumbers[which]);
				}
			}).create();
		case DIALOG_OPTION_CONTACT:
			// Contact id stored by show, or -1 when absent; it is also used to look up the dialog
			// title.
			final long optionsId = getArguments().getLong(KEY_CONTACT_ID, -1);
			// 0: 呼叫
			// 1: 发消息
			// 2: 编辑
			// 3：移出到非密联系人
			// 4：永久删除
			return new AlertDialog.Builder(getActivity()).setTitle(ContactsUtil.getDisplayName(getActivity(), optionsId))
					.setItems(R.array.contact_option, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// Numbers are queried on tap, not when the dialog is built:
								// exactly one number calls at once, more than one opens a second
								// instance of this fragment as a picker, and none does nothing.
								String[] numbers = getPhoneNumber(getActivity(), optionsId);
								if (numbers != null && numbers.length == 1) {
									startCallActivity(numbers[0]);
								} else if (numbers != null && numbers.length > 1) {
									show(getFragmentManager(), numbers, DIALOG_CALL_SELECT_NUMBER);
								}
								break;
							case 1:
								// Same rule as calling: one number opens the message screen,
								// several open the SMS picker, none does nothing.
								numbers = getPhoneNumber(getActivity(), optionsId);
								if (numbers != null && numbers.length == 1) {
									startSmsActivity(numbers[0]);
								} else if (numbers != null && numbers.length > 1) {
									show(getFragmentManager(), numbers, DIALOG_SMS_SELECT_NUMBER);
								}
								break;
							case 2:
								// The editor is opened by action string, with the contact id in
								// the contact_id extra.
								Intent intent = new Intent("com.melrolia.safebox.contacts.editor.EDITOR");
								intent.putExtra("contact_id", optionsId);
								mActivity.startActivity2(intent);
								break;
							case 3:
								// Restore and delete each wrap the single id under contact_id; the
								// list's bulk delete uses contact_ids with a long array instead.
								Bundle restorebundle = new Bundle();
								restorebundle.putLong("contact_id", optionsId);
								ContactsUtil.restorePrivateContactsConfirm(getActivity(), mRequestHandler,  restorebundle, false);
								break;
							case 4:
								Bundle deletebundle = new Bundle();
								deletebundle.putLong("contact_id", optionsId);
								ContactsUtil.deletePrivateContactsConfirm(getActivity(), mRequestHandler,  deletebundle, false);
								break;
							}
						}
					}).create();
		case DIALOG_IMPORT_CONTACT:
			AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.add_contacts);
			builder.setItems(R.array.import_items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
		                // The picked contact comes back to the host activity under
		                // REQUEST_SELECT_FROM_CONTACTS, not to this fragment.
		                final Intent intent = new Intent(Intent.ACTION_PICK);
		                intent.setType("vnd.android.cursor.dir/contact");
		                intent.putExtra("filter_out_sim", true);
		                mActivity.startActivityForResult2(intent, SafeBoxMainActivity.REQUEST_SELECT_FROM_CONTACTS);
		                break;
		            case 1:
		            	final Intent calllogIntent = new Intent(getActivity(), CallLogPinkActivity.class);
		                // As with the other pickers, the result is delivered to the host activity
		                // by request code.
		                mActivity.startActivityForResult2(calllogIntent, 1012);
		                break;
		            case 2:
		            	final Intent it = new Intent(getActivity(), SMessageActivity.class);
		                mActivity.startActivityForResult2(it, SafeBoxMainActivity.REQUEST_SELECT_FROM_MMS);
		                break;
		            case 3:
		            	final Intent insertIntent = new Intent("com.melrolia.safebox.contacts.editor.INSERT");
		                mActivity.startActivity2(insertIntent);
		                break;
					}
				}
			});
			return builder.create();
		}
		// Reached for an unknown dialog id or an empty number array.
		return super.onCreateDialog(savedInstanceState);
	}

	public void startCallActivity(String number) {
		// Uri.fromParts encodes the number as the scheme-specific part, so characters such as #
		// are escaped; ACTION_CALL dials immediately and needs the CALL_PHONE permission.
		Uri uri = Uri.fromParts("tel", number, null);
		Intent it = new Intent(Intent.ACTION_CALL, uri);
		mActivity.startActivity(it);
	}

	public void startSmsActivity(String number) {
		// The number is passed to the message detail screen in the address extra.
		Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("address", number);
		intent.putExtras(bundle);

		mActivity.startActivity2(intent);
	}

	/**
	 * Returns null for a non-positive id, otherwise an array of the contact's non-empty phone
	 * numbers that may be empty; the options dialog treats both null and empty as no number.
	 */
	public String[] getPhoneNumber(Context context, long contactId) {
		String[] numbers = null;
		if (contactId > 0) {
			List<String> list = new ArrayList<String>();
			Cursor c = null;
			try {
				// Selects this contact's phone rows from the private data table; each number is
				// read from column data1.
				c = context.getContentResolver().query(SafeBoxContacts.Data.CONTENT_URI,
						null,
						"contact_id = ? AND mimetype = ?",
						new String[] { Long.toString(contactId), "vnd.melrolia.cursor.item/phone" },
						null);
				if (c != null && c.moveToFirst()) {
					do{
						String number = c.getString(c.getColumnIndex("data1"));
						// Blank numbers are skipped, so a contact whose only phone row is empty
						// yields an empty array.
						if (!TextUtils.isEmpty(number)) {
							list.add(number);
						}
					}while(c.moveToNext());
				}
			} finally {
				// The cursor is closed even if reading throws.
				if (c != null) {
					c.close();
				}
			}
			numbers = list.toArray(new String[list.size()]);
		}
		return numbers;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the handler created in onAttach.
		mRequestHandler.finish();
	}
}
