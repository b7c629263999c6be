/*
 * Shows a one-field dialog that either creates a new album or renames an existing one in the
 * Safebox album table. newInstance stores the mode, album ID and current name in the arguments,
 * and onCreateDialog reads them back, prefills the field and label for rename, and wires the OK
 * button. Create inserts a row with creation and edit times, then opens FileSelectActivity for the
 * new album. Rename updates the row by _id and closes the dialog.
 */
package com.melrolia.safebox.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.activity.FileSelectActivity;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.view.SafeEditText;

public class AlbumCreateDialog extends BaseDialogFragment {

	private static final String TAG = "AlbumCreateDialog";
	protected AlertDialog mCreateDialog;
	protected ArrayAdapter<String> mAdapterCreat;
	/**
	 * These mode values are stored under DIALOG_TYPE, and onCreateDialog falls back to
	 * DIALOG_CREATE when the key is absent.
	 */
	public static final int DIALOG_CREATE = 1;
	public static final int DIALOG_RENAME = 2;
	private static final String DIALOG_TYPE = "dialog_type"; // 1: create; 2: rename
	protected int mDialogType = DIALOG_CREATE; // create, rename
	/**
	 * Holds the album ID to rename; it is 0 when the fragment was created through the
	 * single-argument newInstance.
	 */
	protected long mRenameAlbumId = 0;
	protected String mAlbumName;

	/**
	 * Create-mode shortcut that stores album ID 0 and an empty name, since create mode uses
	 * neither.
	 */
	public static AlbumCreateDialog newInstance(int type) {
		int albumId = 0;
		String name = "";
		return newInstance(type, albumId, name);
	}

	public static AlbumCreateDialog newInstance(int type, long albumId,
			String albumName) {
		AlbumCreateDialog frag = new AlbumCreateDialog();
		Bundle args = new Bundle();
		args.putInt(DIALOG_TYPE, type);
		args.putLong("album_id", albumId);
		args.putString("album_name", albumName);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle bundle = getArguments();
		final SafeEditText editTextView;
		if (bundle == null) {
			// With no arguments, no dialog is built and null is returned.
			return null;
		} else {
			mDialogType = getArguments()
					.getInt(DIALOG_TYPE, DIALOG_CREATE);
			mRenameAlbumId = getArguments().getLong("album_id", 0);
			mAlbumName = getArguments().getString("album_name", "");
		}
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.album_create_dialog, null);
		final TextView textview = (TextView) view.findViewById(R.id.nameText);
		editTextView = (SafeEditText) view.findViewById(R.id.nameEditText);
		editTextView.setMaxTextCnt(8);
		editTextView.setShowToast(true);
		int titleId= 0;
		// For rename, the label switches to album_rename_text and the field is prefilled with the
		// current name; create keeps the layout's default label and an empty field.
		if (mDialogType == DIALOG_CREATE) {
			titleId = R.string.album_create;
		} else if (mDialogType == DIALOG_RENAME) {
			titleId = R.string.album_edit;
			textview.setText(R.string.album_rename_text);
			editTextView.setText(mAlbumName);
		}
		mCreateDialog = new AlertDialog.Builder(getActivity()).setView(view)
				.setTitle(titleId)
				.setNegativeButton(R.string.pwb_account_menu_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dismiss();
							}
						})
				.setPositiveButton(R.string.fih_file_browser_okbtn_txt,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// close input method
								InputMethodManager imm = (InputMethodManager) getBaseContext()
										.getSystemService(
												Context.INPUT_METHOD_SERVICE);
								// The soft keyboard is hidden through the edit field's window
								// token before the input is read.
								imm.hideSoftInputFromWindow(
										editTextView.getWindowToken(), 0);

								String strNewName = editTextView.getText()
										.toString().trim();
								Uri uri = Safebox.Album.CONTENT_URI;
								ContentValues values = new ContentValues();
								// A trimmed name that is empty only shows album_name_empty;
								// nothing is inserted or updated.
								if (strNewName == null
										|| strNewName.equals("")) {
									SmartToast
											.makeText(getBaseContext(),
													R.string.album_name_empty,
													Toast.LENGTH_SHORT).show();
								} else {
									// Create mode inserts the name with both timestamps set to the
									// current time. A parsed ID of -1 shows album_repeat through
									// makeText_2 with the resolved string; any other ID opens file
									// selection for the new album.
									if (mDialogType == DIALOG_CREATE) {
										// create
										values.put("album_name",
												strNewName);
										values.put("creat_time",
												System.currentTimeMillis());
										values.put("edit_time",
												System.currentTimeMillis());
										Uri insertedUri = getBaseContext()
												.getContentResolver().insert(
														uri, values);
										// get insert id
										long album_id = ContentUris
												.parseId(insertedUri);
										if (album_id == -1) {
											SmartToast
													.makeText_2(
															getActivity(),
															getResources().getString(
																	R.string.album_repeat),
															Toast.LENGTH_SHORT)
													.show();
										} else {
											startFileSelect(album_id);
										}
									} else {
										// rename
										long albumId = 0;
										// Rename re-reads the ID from the arguments rather than
										// using the field set in onCreateDialog. Album ID 1 is
										// skipped and keeps its name, though the dialog still
										// closes.
										if (getArguments() != null) {
											albumId = getArguments().getLong(
													"album_id", 0);
											mRenameAlbumId = albumId;
											if (!(albumId == 1)) {
												values.put("album_name",
														strNewName);
												values.put(
														"edit_time",
														System.currentTimeMillis());
												int updateCount = getBaseContext()
														.getContentResolver()
														.update(uri,
																values,
																"_id=?",
																new String[] { String
																		.valueOf(mRenameAlbumId) });
												// Only an update count of -1 shows rename_fail; a
												// count of 0 shows no toast.
												if (updateCount == -1) {
													SmartToast.makeText(
															getBaseContext(),
															R.string.rename_fail,
															Toast.LENGTH_SHORT)
															.show();
												}
											}
											dismiss();
										}
									}
								}
							}
						}).create();
		mCreateDialog.show();
		return mCreateDialog;

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	// -------------------------------------------------------------------------------
	private void showCreatDialog() {
		// A separate create-only flow built on the activity. OK hides the keyboard, inserts the
		// trimmed name with both timestamps, and opens file selection for the new ID unless it
		// parses as -1.
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.album_create_dialog, null);
		final SafeEditText editTextView = (SafeEditText) view
				.findViewById(R.id.nameEditText);
		editTextView.setMaxTextCnt(8);
		editTextView.setShowToast(true);

		final AlertDialog creatDialog = new AlertDialog.Builder(getActivity())
				.setView(view)
				.setTitle(R.string.album_create)
				.setNegativeButton(R.string.pwb_account_menu_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dismiss();
							}
						})
				.setPositiveButton(R.string.fih_file_browser_okbtn_txt,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// close input method
								InputMethodManager imm = (InputMethodManager) getBaseContext()
										.getSystemService(
												Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										editTextView.getWindowToken(), 0);
								String strNewName = editTextView.getText()
										.toString().trim();

								Uri uri = Safebox.Album.CONTENT_URI;
								ContentValues values = new ContentValues();
								values.put("album_name", strNewName);
								values.put("creat_time",
										System.currentTimeMillis());
								values.put("edit_time",
										System.currentTimeMillis());
								Uri insertedUri = getActivity()
										.getContentResolver().insert(uri,
												values);
								// get insert id
								long album_id = ContentUris
										.parseId(insertedUri);
								if (album_id == -1) {
									SmartToast.makeText_2(getActivity(),
											getResources().getString(
													R.string.album_repeat),
											Toast.LENGTH_SHORT).show();
								} else {
									startFileSelect(album_id);
								}
							}
						}).create();
		creatDialog.show();

	}

	/**
	 * Unlike the launch in AlbumChooseDialog, this one sends only file_type 0 and the album ID,
	 * with no fragment type or album name extras.
	 */
	private void startFileSelect(long albumID) {
		Intent intent = new Intent(getActivity(), FileSelectActivity.class);
		intent.putExtra("file_type", 0);
		intent.putExtra("album_id", albumID);

		((BaseActivity)getActivity()).startActivity2(intent);
	}

}
